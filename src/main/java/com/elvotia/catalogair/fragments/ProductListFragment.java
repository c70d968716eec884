package com.elvotia.catalogair.fragments;

import android.database.Cursor;
import android.support.v4.app.LoaderManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.elvotia.catalogair.R;
import com.elvotia.catalogair.adapters.ProductGridCursorAdapter;
import com.elvotia.catalogair.adapters.ProductListCursorAdapter;
import com.elvotia.catalogair.utils.Settings;

/**
 * A list fragment representing a list of Products, shown as a list or a grid
 * depending on the display mode setting.
 */
public class ProductListFragment extends AbstractProductListFragment implements IFragment, LoaderManager.LoaderCallbacks<Cursor> {
	private ListView listView = null;
	private GridView gridView = null;
	
	private ProductListCursorAdapter listAdapter = null;
	private ProductGridCursorAdapter gridAdapter = null;
	
	@Override
	protected int getLayout() {
		return R.layout.product_list_fragment;
	}

    @Override
	protected void initializeView(long currentCategoryHashCode) {
		if (currentView != null) {
			listView = currentView.findViewById(R.id.listView);
			listView.setDividerHeight(0);
			gridView = currentView.findViewById(R.id.gridView);
			
		    // Initialisation de la liste des produits
			listAdapter = new ProductListCursorAdapter(getActivity(), getActivity().getFragmentManager(), this.callback, null, currentCategoryHashCode);
			gridAdapter = new ProductGridCursorAdapter(getActivity(), getActivity().getFragmentManager(), this.callback, null, currentCategoryHashCode);
			
			switch(Settings.getInstance().getProductDisplayMode()) {
				case LARGE_GRID:
					absListView = gridView;
					adapter = gridAdapter;
					
					gridView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
					
					gridView.setColumnWidth((int) getActivity().getResources().getDimension(R.dimen.grid_large_column_width));
					
					int largePadding = (int) getResources().getDimension(R.dimen.grid_large_horizontal_padding);
					int largeVerticalPadding = (int) getResources().getDimension(R.dimen.grid_large_vertical_padding);
					int largeHorizontalSpacing = (int) getResources().getDimension(R.dimen.grid_large_horizontal_spacing);
					
					// On gère le cas du padding.    	
					gridView.setPadding(largePadding, largeVerticalPadding, largePadding, largeVerticalPadding);
					// On spécifie l'horizzontal de grid.
					gridView.setHorizontalSpacing(largeHorizontalSpacing);
					break;
				case SMALL_GRID:
					absListView = gridView;
					adapter = gridAdapter;
					
					gridView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
					
					gridView.setColumnWidth((int) getActivity().getResources().getDimension(R.dimen.grid_small_column_width));
					
					int smallPadding = (int) getResources().getDimension(R.dimen.grid_small_horizontal_padding);
					int smallVerticalPadding = (int) getResources().getDimension(R.dimen.grid_small_vertical_padding);
					int smallHorizontalSpacing = (int) getResources().getDimension(R.dimen.grid_small_horizontal_spacing);
					
					// On gère le cas du padding.    	
					gridView.setPadding(smallPadding, smallVerticalPadding, smallPadding, smallVerticalPadding);
					// On spécifie l'horizzontal de grid.
					gridView.setHorizontalSpacing(smallHorizontalSpacing);
					break;
				// Every mode other than the two grid modes falls back to the list view.
				default:
					absListView = listView;
					adapter = listAdapter;
					
					gridView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					break;
			}
			
		    // The adapters start with a null cursor, so rows appear only once the loader delivers
		    // its data through this fragment's callbacks.
		    getLoaderManager().initLoader(LOADER_ID, null, this);
		    
			// Assign adapter to ListView
			absListView.setAdapter(adapter);
		}
	}
}
