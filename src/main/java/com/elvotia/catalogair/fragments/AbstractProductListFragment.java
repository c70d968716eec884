package com.elvotia.catalogair.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.elvotia.catalogair.OnProductSelectedListener;
import com.elvotia.catalogair.adapters.AbstractProductListCursorAdapter;
import com.elvotia.catalogair.adapters.IAdapter;
import com.elvotia.catalogair.dao.ProductDAO;
import com.elvotia.catalogair.helpers.BroadcastHelper;

import net.sqlcipher.DatabaseUtils;

/**
 * Abstract class for fragments that display a list of products.
 */
public abstract class AbstractProductListFragment extends Fragment implements IFragment, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Load id for this fragment.
     */
    final protected static int LOADER_ID = 200;


    protected AbsListView absListView;
    protected AbstractProductListCursorAdapter adapter;

    /**
     * Callback to transfer user input from this fragment to the activity
     */
    protected OnProductSelectedListener callback;

    private String searchPattern = null;
    private String categoryFilter = null;

    /**
     * The view of the current fragment
     */
    protected View currentView = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Callback listener passed from parent activity
        try {
            // Fails fast if the host activity cannot receive product selection callbacks.
            callback = (OnProductSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnProductSelectedListener");
        }
    }

    /**
     * Get the layout to display for this fragment.
     */
    protected abstract int getLayout();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentView = inflater.inflate(getLayout(), null);
        return currentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            long id = -1;
            if (savedInstanceState != null) {
                id = savedInstanceState.getLong("productId", -1);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // -1 means no product is selected, matching the adapter's default.
        long productId = -1;
        if (savedInstanceState != null) {
            productId = savedInstanceState.getLong("productId", -1);
        }

        initializeView(productId);
    }

    /**
     * Initialize the view components.
     *
     * @param productId The id of the selected product if there is one. -1 otherwise.
     */
    protected abstract void initializeView(long productId);

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (adapter != null) {
            // Stored under the key that onViewCreated reads back after recreation.
            outState.putLong("productId", adapter.getSelectedProductId());
        }
    }

    /**
     * Get the currently selected product's id if there is one.
     *
     * @return The id. -1 if there is none.
     */
    public long getSelectedProductId() {

        long productId = -1;

        if (adapter != null) {
            productId = adapter.getSelectedProductId();
        }
        return productId;
    }

    @Override
    public IAdapter getAdapter() {
        return adapter;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CatalogListLoader(getActivity(), searchPattern, categoryFilter);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Assumes adapter was set by initializeView before loading finishes.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    /**
     * Set a search pattern for the products.
     */
    public void updateSearchPattern(String pattern) {
        // The pattern is wrapped in % wildcards and then quoted, so the loader can append it
        // straight into a LIKE clause.
        searchPattern = pattern == null ? null : DatabaseUtils.sqlEscapeString("%" + pattern + "%");
        // Restarting the loader rebuilds it with the new filters, because onCreateLoader reads
        // these fields.
        getLoaderManager().restartLoader(LOADER_ID, null, this);
        // also call notifyDataSetChanged in case loader is not recreated and onLoadFinished() not called
        adapter.notifyDataSetChanged();
    }

    /**
     * Set a filter for the category.
     */
    public void updateCategoryFilter(String categoryFilter) {
        // Quoted here because the loader concatenates the value into the SQL text.
        this.categoryFilter = categoryFilter == null ? null : DatabaseUtils.sqlEscapeString(categoryFilter);
        getLoaderManager().restartLoader(LOADER_ID, null, this);
        // also call notifyDataSetChanged in case loader is not recreated and onLoadFinished() not called
        adapter.notifyDataSetChanged();
    }

    public static class CatalogListLoader extends CursorLoader {

        private static final String TAG = "CatalogListLoader";

        private DataUpdateIntentReceiver dataUpdateObserver;

        private final Context context;
        private String searchPattern = "";
        private String categoryFilter = "";

        public CatalogListLoader(Context context, String searchPattern, String categoryFilter) {
            super(context);
            this.context = context;
            this.searchPattern = searchPattern;
            this.categoryFilter = categoryFilter;
        }

        @Override
        protected void onStartLoading() {
            // Registered once per loader and unregistered in onReset, which avoids leaking the
            // receiver.
            if (dataUpdateObserver == null) {
                dataUpdateObserver = new DataUpdateIntentReceiver(this);
            }
            super.onStartLoading();
        }

        @Override
        protected void onReset() {
            super.onReset();

            // Ensure the loader is stopped
            onStopLoading();

            if (dataUpdateObserver != null) {
                // Unregistered through the loader's context, the same one used to register.
                getContext().unregisterReceiver(dataUpdateObserver);
                dataUpdateObserver = null;
            }
        }

        @Override
        public Cursor loadInBackground() {
            final StringBuilder selectClause = new StringBuilder();
            // If we have a search pattern, add it to query
            if (!TextUtils.isEmpty(searchPattern)) {
                // An empty or null pattern adds no condition.
                selectClause.append("searchable_content").append(" LIKE ").append(searchPattern);
            }
            // If there is a category filter, add it to query
            if (!TextUtils.isEmpty(categoryFilter)) {
                // Joins the two conditions with AND only when both are present; an empty clause
                // asks for all displayable products.
                if (selectClause.length() > 0) {
                    selectClause.append(" and ");
                }
                selectClause.append("category = ").append(categoryFilter);
            }

            return ProductDAO.getInstance().getDisplayableProducts(selectClause.toString());
        }

        public static class DataUpdateIntentReceiver extends BroadcastReceiver {

            private final CatalogListLoader loader;

            public DataUpdateIntentReceiver(CatalogListLoader loader) {
                this.loader = loader;
                IntentFilter filter = new IntentFilter(BroadcastHelper.CART_PRODUCT_QUANTITY_UPDATE);
                this.loader.getContext().registerReceiver(this, filter);
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                // Check that it is the correct action
                if (intent.getAction().equals(BroadcastHelper.CART_PRODUCT_QUANTITY_UPDATE)) {
                    // Makes the loader reload so cart quantities shown in the list stay current.
                    loader.onContentChanged();
                }
            }
        }
    }
}
