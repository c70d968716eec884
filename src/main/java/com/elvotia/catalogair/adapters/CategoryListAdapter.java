/*
 * Lists categories with their name and item count, recycling rows through a wrapper kept in the
 * view tag and alternating backgrounds by position parity. Tapping a row passes that category's
 * raw name to the listener.
 */
package com.elvotia.catalogair.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elvotia.catalogair.R;
import com.elvotia.catalogair.data.Category;
import com.elvotia.catalogair.fragments.CategoryListFragment;
import com.elvotia.catalogair.utils.StringUtils;

import java.util.List;

/**
 * Categories list adapter
 */
public class CategoryListAdapter extends ArrayAdapter<Category> implements IAdapter {

    private final Activity activity;
    /**
     * The click handler reads this list by position; it is the same list the ArrayAdapter was
     * built on.
     */
    private final List<Category> categories;
    private final LayoutInflater inflater;
    private final CategoryListFragment.OnCategorySelectedListener categorySelectedListener;

    public CategoryListAdapter(final Activity activity, final CategoryListFragment.OnCategorySelectedListener listener, final List<Category> data) {
        super(activity, R.layout.category_list_item, data);
        this.activity = activity;
        this.categories = data;
        this.categorySelectedListener = listener;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        MyWrapper wrapper = null;
        View row = convertView;
        if (row != null && row.getTag() != null) {
            wrapper = (MyWrapper) row.getTag();
        } else {
            row = inflater.inflate(R.layout.category_list_item, parent, false);
            wrapper = new MyWrapper(row);
            row.setTag(wrapper);
        }

        // Example: position 1 gets the odd background and position 0 the even one.
        if (position % 2 != 0) {
            row.setBackgroundResource(R.drawable.delimiter_background_odd);
        } else {
            row.setBackgroundResource(R.drawable.delimiter_background_even);
        }

        final Category category = getItem(position);
        wrapper.populate(category);

        row.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The raw name is passed to the listener, not the display text, which may be the
                // empty-name default.
                categorySelectedListener.onCategorySelected(categories.get(position).getName());
            }
        });

        return row;
    }

    private class MyWrapper {
        private TextView name;
        private TextView quantity;
        private final View row;

        private MyWrapper(View row) {
            this.row = row;
        }

        public TextView getName() {
            if (name == null) {
                name = row.findViewById(R.id.categoryName);
            }
            return name;
        }

        public TextView getQuantity() {
            if (quantity == null) {
                quantity = row.findViewById(R.id.quantity);
            }
            return quantity;
        }

        public void populate(Category category) {
            // A null item leaves the row's texts unchanged.
            if (category != null) {
                // The name goes through StringUtils.getStringOrDefault with
                // R.string.emptyCategoryName as the default.
                getName().setText(StringUtils.getStringOrDefault(activity, category.getName(), R.string.emptyCategoryName));
                // The count is turned into a string, because TextView.setText(int) would treat a
                // number as a resource id.
                getQuantity().setText("" + category.getQuantity());
            }
        }
    }
}
