/*
 * Supplies the three tabs of the catalog pager: products, categories and cart, in that order. When
 * the fragment manager asks for a page, getItem creates the matching list fragment by class name,
 * and getPageTitle builds its title from string resources. The cart title also shows how many
 * lines the current command holds, counted fresh on each call, so it changes only when the pager
 * asks for titles again.
 */
package com.elvotia.catalogair.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.elvotia.catalogair.CatalogAirApplication;
import com.elvotia.catalogair.R;
import com.elvotia.catalogair.dao.CommandLineDAO;
import com.elvotia.catalogair.fragments.CartProductListFragment;
import com.elvotia.catalogair.fragments.CategoryListFragment;
import com.elvotia.catalogair.fragments.ProductListFragment;

/**
 * The pager adapter for catalog choice (products, categories and cart).
 */
public class ListViewPagerAdapter extends FragmentPagerAdapter {

    /**
     * The list fragments count.
     */
    private static final int LIST_FRAGMENTS_COUNT = 3;

    /**
     * The manipulated context.
     */
    private final Context context;

    /**
     * Instantiates the pager adapter.
     * 
     * @param context
     *            the manipulated context.
     * @param fm
     *            the fragment manager.
     */
    public ListViewPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.FragmentPagerAdapter#getItem(int)
     */
    @Override
    public Fragment getItem(int position) {
        // A position outside 0 to 2 returns null; getCount reports 3, so the pager only requests
        // positions 0, 1 and 2.
        Fragment fragment = null;
        switch (position) {
        case 0:
            fragment = Fragment.instantiate(context, ProductListFragment.class.getName());
            break;
        case 1:
            fragment = Fragment.instantiate(context, CategoryListFragment.class.getName());
            break;
        case 2:
            fragment = Fragment.instantiate(context, CartProductListFragment.class.getName());
            break;
        default:
            break;
        }
        return fragment;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.view.PagerAdapter#getPageTitle(int)
     */
    @Override
    public CharSequence getPageTitle(int position) {
        String res = "";
        switch (position) {
        case 0:
            res = context.getString(R.string.catalog_tab_products);
            break;
        case 1:
            res = context.getString(R.string.catalog_tab_categories);
            break;
        case 2:
            res = context.getString(R.string.catalog_tab_cart);
            // Counts the lines of the command held by the application; for example 4 lines gives
            // the cart label followed by " (4)", while 0 lines leaves the label bare.
            final long itemsTotal = CommandLineDAO.getInstance().countLines(
                CatalogAirApplication.getInstance().getCurrentCommandId());
            if (itemsTotal > 0) {
                res += " (" + itemsTotal + ")";
            }
            break;
        default:
            break;
        }
        return res;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.view.PagerAdapter#getCount()
     */
    @Override
    public int getCount() {
        // Must match the three cases handled in getItem and getPageTitle.
        return LIST_FRAGMENTS_COUNT;
    }
}
