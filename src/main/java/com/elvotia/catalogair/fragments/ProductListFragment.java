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
			listView = (ListView) currentView.findViewById(R.id.listView);
			listView.setDividerHeight(0);
			gridView = (GridView) currentView.findViewById(R.id.gridView);
			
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
					
					int padding = (int) getResources().getDimension(R.dimen.grid_large_horizontal_padding);
					// Multiplying by 1.0f and casting back leaves the value unchanged: a padding
					// of 12 gives 12.0f and then 12 again.
					@SuppressWarnings("RedundantCast") float resizedPadding = (padding * 1.0f);
					int verticalPadding = (int) getResources().getDimension(R.dimen.grid_large_vertical_padding);
					@SuppressWarnings("RedundantCast") float resizedVerticalPadding = (verticalPadding * 1.0f);
					int horizontalSpacing = (int) getResources().getDimension(R.dimen.grid_large_horizontal_spacing);
					@SuppressWarnings("RedundantCast") float resizedHorizontalSpacing = (horizontalSpacing * 1.0f);
					
					// On gère le cas du padding.    	
					gridView.setPadding((int) resizedPadding, (int) resizedVerticalPadding, (int) resizedPadding, (int) resizedVerticalPadding);
					// On spécifie l'horizzontal de grid.
					gridView.setHorizontalSpacing((int) resizedHorizontalSpacing);
					break;
				case SMALL_GRID:
					absListView = gridView;
					adapter = gridAdapter;
					
					gridView.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
					
					gridView.setColumnWidth((int) getActivity().getResources().getDimension(R.dimen.grid_small_column_width));
					
					int padding2 = (int) getResources().getDimension(R.dimen.grid_small_horizontal_padding);
					@SuppressWarnings("RedundantCast") float resizedPadding2 = (padding2 * 1.0f);
					int verticalPadding2 = (int) getResources().getDimension(R.dimen.grid_small_vertical_padding);
					@SuppressWarnings("RedundantCast") float resizedVerticalPadding2 = (verticalPadding2 * 1.0f);
					int horizontalSpacing2 = (int) getResources().getDimension(R.dimen.grid_small_horizontal_spacing);
					@SuppressWarnings("RedundantCast") float resizedHorizontalSpacing2 = (horizontalSpacing2 * 1.0f);
					
					// On gère le cas du padding.    	
					gridView.setPadding((int) resizedPadding2, (int) resizedVerticalPadding2, (int) resizedPadding2, (int) resizedVerticalPadding2);
					// On spécifie l'horizzontal de grid.
					gridView.setHorizontalSpacing((int) resizedHorizontalSpacing2);
					break;
				// Every mode other than the two grid modes falls back to the list view.
				default:
					absListView = listView;
					adapter = listAdapter;
					
					gridView.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					break;
			}
			
		    // The adapters start with a null cursor, so rows appear only once loader 200 delivers
		    // its data through this fragment's callbacks.
		    getLoaderManager().initLoader(200, null, this);
		    
			// Assign adapter to ListView
			absListView.setAdapter(adapter);
		}
	}
}
