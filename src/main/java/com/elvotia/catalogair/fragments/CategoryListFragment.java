package com.elvotia.catalogair.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.elvotia.catalogair.CatalogAirApplication;
import com.elvotia.catalogair.adapters.CategoryListAdapter;

/**
 * The categories tab: each category with its product count; a tap is passed to the activity.
 */
public class CategoryListFragment extends Fragment {

    /**
     * Implemented by the activity: told which category the user tapped.
     */
    public interface OnCategorySelectedListener {
        void onCategorySelected(String category);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        listView.setDividerHeight(0);

        // The counts are read again each time the tab is built.
        CatalogAirApplication.getInstance().initializeCategoriesCache();
        listView.setAdapter(new CategoryListAdapter(getActivity(), (OnCategorySelectedListener) getActivity(),
                CatalogAirApplication.getInstance().getCategoryList()));
        return listView;
    }
}
