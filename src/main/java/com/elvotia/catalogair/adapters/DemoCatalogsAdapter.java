package com.elvotia.catalogair.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvotia.catalogair.OnCatalogSelected;
import com.elvotia.catalogair.R;
import com.elvotia.catalogair.helpers.ImageHelper;
import com.elvotia.catalogair.models.Catalog;

import java.util.List;

/**
 * The demo catalogs adapter.
 */
public class DemoCatalogsAdapter extends ArrayAdapter<Catalog> {

    /**
     * The context.
     */
    private final Context context;

    /**
     * The layout inflater.
     */
    private final LayoutInflater inflater;

    /**
     * The onCatalogSelectedCallback, listener for catalog selection action.
     */
    private final OnCatalogSelected onCatalogSelectedCallback;

    /**
     * The catalog view holder
     */
    private class ViewHolder {
        private ImageView thumbnail;
        private TextView name;
        private Catalog catalog;
        private View gridItem;

        /**
         * Instantiates a new catalog view holder.
         *
         * @param v
         *            the view which created by this holder.
         */
        public ViewHolder(View v) {
            if (v != null) {
                thumbnail = v.findViewById(R.id.thumbnail);
                name = v.findViewById(R.id.name);
                gridItem = v;
            }
        }
    }

    /**
     * The demo catalogs adapter, responsible to manage the link between a
     * catalogs list and the view of the list.
     *
     * @param context
     *            the context
     * @param catalogs
     *            the catalogs list
     * @param onCatalogSelectedCallback
     *            the listener for catalog selection.
     */
    public DemoCatalogsAdapter(Context context, List<Catalog> catalogs, OnCatalogSelected onCatalogSelectedCallback) {
        super(context, R.layout.demo_catalog_grid_fragment_item, catalogs);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.onCatalogSelectedCallback = onCatalogSelectedCallback;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.ArrayAdapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        View gridForm = convertView;
        // A recycled view without a tag has no holder, so it is inflated afresh rather than cast;
        // every view this adapter returns carries a ViewHolder tag.
        if (gridForm == null || gridForm.getTag() == null) {
            gridForm = inflater.inflate(R.layout.demo_catalog_grid_fragment_item, parent, false);
            viewHolder = new ViewHolder(gridForm);
            gridForm.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) gridForm.getTag();
        }
        final Catalog catalog = getItem(position);
        // The holder is reused across positions, so the catalog is overwritten on every bind to
        // match the row now shown.
        viewHolder.catalog = catalog;

        viewHolder.name.setText(catalog.getName());

        // Display thumbnail.
        ImageHelper.displayImageFromFile(context, viewHolder.thumbnail, null, catalog.getThumbnailId());
        // The listener is replaced on each bind so a recycled row never logs in with the
        // credentials of the catalog it showed before.
        gridForm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Selecting a demo catalog logs in with that catalog's own login and password
                // rather than opening it directly.
                onCatalogSelectedCallback.login(catalog.getLogin(), catalog.getPassword());
            }
        });
        return gridForm;
    }
}
