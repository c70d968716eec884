package com.elvotia.catalogair.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.elvotia.catalogair.dao.ProductDAO;

/**
 * The cart tab: the products of the current basket, shown like the product list.
 */
public class CartProductListFragment extends ProductListFragment {

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CartListLoader(getActivity());
    }

    /**
     * Reloads on the same cart broadcast as the catalogue list, keeping the products with a
     * quantity in the current basket.
     */
    public static class CartListLoader extends CatalogListLoader {

        public CartListLoader(Context context) {
            super(context, null, null);
        }

        @Override
        public Cursor loadInBackground() {
            return ProductDAO.getInstance().getDisplayableProducts("L.quantity > 0");
        }
    }
}
