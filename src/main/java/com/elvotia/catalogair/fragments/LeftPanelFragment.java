/*
 * Runs a side panel of swipeable tabs (a ViewPager filled by ListViewPagerAdapter and mirrored by
 * a TabPageIndicator) plus buttons for display mode, contacts, orders and logout. Page 0 holds the
 * product list, page 1 the category list and page 2 the cart content. Category filters and search
 * patterns go to the page-0 fragment, and the panel then switches to that page. The adapter only
 * exists once onStart has run, so every method that reaches a page needs a started fragment. The
 * filter text and the last selected tab live in fields that persist because the instance is
 * retained.
 */
package com.elvotia.catalogair.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elvotia.catalogair.ContactListActivity;
import com.elvotia.catalogair.OrderListActivity;
import com.elvotia.catalogair.R;
import com.elvotia.catalogair.SplashActivity;
import com.elvotia.catalogair.adapters.ListViewPagerAdapter;
import com.elvotia.catalogair.data.DisplayModeEnum;
import com.elvotia.catalogair.helpers.SettingsHelper;
import com.elvotia.catalogair.utils.Settings;
import com.elvotia.catalogair.utils.StringUtils;
import com.viewpagerindicator.TabPageIndicator;

public class LeftPanelFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private TabPageIndicator tabPageIndicator = null;
    private ViewPager viewPager = null;
    private ListViewPagerAdapter listViewPagerAdapter = null;
    private ViewGroup categoryFilterLayout = null;
    private ImageButton clearCategoryFilter = null;
    private TextView categoryName = null;

    /**
     * Current category filter; when null or empty, the filter bar stays hidden even on page 0.
     */
    private String categoryNameFilter = null;
    /**
     * Tab applied at each onStart. onPageSelected overwrites it with every selection, so a value
     * from setDefaultTabPosition holds only until the user changes tab.
     */
    private int defaultTabPosition = 0;
    /** True while onStart gives the pager its adapter. */
    private boolean starting = false;

    private ImageButton displayModeButton = null;
    private ImageButton contactsButton = null;
    private ImageButton orderListButton = null;
    private ImageButton logoutButton = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps categoryNameFilter and defaultTabPosition across activity recreation, while the
        // views and adapter are rebuilt in onCreateView and onStart.
        setRetainInstance(true);
    }

    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.left_panel_fragment, container, false);
        initViews(rootView);

        return rootView;
    }

    private void initViews(final View view) {
        tabPageIndicator = view.findViewById(R.id.indicator);
        viewPager = view.findViewById(R.id.viewpager);

        categoryFilterLayout = view.findViewById(R.id.categoryFilterLayout);
        categoryName = view.findViewById(R.id.categoryName);

        clearCategoryFilter = view.findViewById(R.id.clearCategoryFilter);
        clearCategoryFilter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A null filter clears the list fragment's category filter and selects page 0.
                displayCategory(null);
                // Called directly because the clear button only shows on page 0, so selecting page
                // 0 again may not reach onPageSelected to hide the bar.
                updateCategoryFilterLayoutDisplay(0);
            }
        });

        logoutButton = view.findViewById(R.id.logout);
        logoutButton.setOnClickListener(this);

        displayModeButton = view.findViewById(R.id.displayMode);
        displayModeButton.setOnClickListener(this);
        // Sets the icon from the stored mode so it is right before any click.
        updateDisplayModeIcon();

        contactsButton = view.findViewById(R.id.contacts);
        contactsButton.setOnClickListener(this);

        orderListButton = view.findViewById(R.id.orders);
        orderListButton.setOnClickListener(this);
        updateOrderListButtonDisplay();
    }

    /**
     * Public so callers can refresh it when the ordering setting changes; the null check covers
     * calls made before onCreateView.
     */
    public void updateOrderListButtonDisplay() {
        if (orderListButton != null) {
            orderListButton.setVisibility(SettingsHelper.isOrderingEnabled() ? View.VISIBLE : View.GONE);
        }
    }

    public void onStart() {
        super.onStart();
        // The pages live in the activity's fragment manager: replacing the adapter runs their
        // transactions, which start this fragment again before this start is over.
        if (starting) {
            return;
        }
        starting = true;
        // A new adapter on each start, built on this fragment's own fragment manager rather than a
        // child one.
        listViewPagerAdapter = new ListViewPagerAdapter(getActivity(), getFragmentManager());

        viewPager.setAdapter(listViewPagerAdapter);

        // The indicator reads its tab titles from the pager's adapter, so it must be bound only
        // after setAdapter.
        tabPageIndicator.setViewPager(viewPager);
        // Set on the indicator, which takes the pager's listener and forwards page events here.
        tabPageIndicator.setOnPageChangeListener(this);

        // Restores the last selected (or externally set) tab.
        tabPageIndicator.setCurrentItem(defaultTabPosition);
        starting = false;
    }

    /// Public APIs

    public void displayCategory(final String categoryName) {
        // Stored so updateCategoryFilterLayoutDisplay can show the name in the filter bar.
        this.categoryNameFilter = categoryName;
        getCatalogListFragment().updateCategoryFilter(categoryName);
        displayProductList();
    }

    public void onPageScrollStateChanged(int state) {}

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    public void onPageSelected(int position) {
        // Remembered so the next onStart reopens this tab.
        this.defaultTabPosition = position;
        updateCategoryFilterLayoutDisplay(position);
    }

    /**
     * Shows the filter bar only on page 0 with a non-empty filter. For example, position 0 with
     * filter "Shoes" shows "Shoes", position 0 with null hides it, and position 2 hides it
     * whatever the filter.
     */
    private void updateCategoryFilterLayoutDisplay(final int position) {
        if (position == 0) {
            categoryName.setText(StringUtils.safe(categoryNameFilter));
            categoryFilterLayout.setVisibility(!TextUtils.isEmpty(categoryNameFilter) ? View.VISIBLE : View.GONE);
        }
        else {
            categoryFilterLayout.setVisibility(View.GONE);
        }
    }

    public AbstractProductListFragment getCatalogListFragment() {
        // Needs listViewPagerAdapter from onStart; before that the field is null.
        return (AbstractProductListFragment) listViewPagerAdapter.instantiateItem(viewPager, 0);
    }

    public void displayProductList() {
        tabPageIndicator.setCurrentItem(0);
    }

    public void displayCategoryList() {
        tabPageIndicator.setCurrentItem(1);
    }

    public void displayCartContent() {
        tabPageIndicator.setCurrentItem(2);
    }

    /**
     * Switches tab immediately, unlike setDefaultTabPosition, which only affects the next onStart.
     */
    public void setTabPosition(final int position) {
        tabPageIndicator.setCurrentItem(position);
    }

    public void updateSearchPattern(final String searchPattern) {
        // Filters the list on page 0 and brings that page forward.
        getCatalogListFragment().updateSearchPattern(searchPattern);
        displayProductList();
    }

    public void setDefaultTabPosition(int tabPosition) {
        this.defaultTabPosition = tabPosition;
    }

    /**
     * Dispatches the panel's four buttons by view id; any other id is ignored.
     */
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.displayMode:
                    ///// Change display mode
                    switch (Settings.getInstance().getProductDisplayMode()){
                        case SMALL_GRID:
                            Settings.getInstance().setProductDisplayMode(DisplayModeEnum.LIST);
                            break;
                        case LARGE_GRID:
                            Settings.getInstance().setProductDisplayMode(DisplayModeEnum.SMALL_GRID);
                            break;
                        default:
                            Settings.getInstance().setProductDisplayMode(DisplayModeEnum.LARGE_GRID);
                            break;
                    }

                    // Refresh fragments
                    final ProductListFragment productListFragment = ((ProductListFragment) listViewPagerAdapter.instantiateItem(viewPager, 0));
                    productListFragment.initializeView(productListFragment.getSelectedProductId());
                    final ProductListFragment cartContentFragment = (ProductListFragment) listViewPagerAdapter.instantiateItem(viewPager, 2);
                    cartContentFragment.initializeView(cartContentFragment.getSelectedProductId());

                    // update the display mode icon
                    updateDisplayModeIcon();
                    break;

                case R.id.contacts:
                    Intent contactIntent = new Intent(getActivity(), ContactListActivity.class);
                    contactIntent.putExtra("leftPanelTabPosition", 0);
                    contactIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(contactIntent);
                    break;
                case R.id.orders:
                    Intent orderIntent = new Intent(getActivity(), OrderListActivity.class);
                    orderIntent.putExtra("leftPanelTabPosition", 0);
                    orderIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(orderIntent);
                    break;
                case R.id.logout:
                    logout();
                    break;
            }
        }
    }

    /**
     * Returns to the splash screen and finishes the host activity so Back does not come back here.
     * overridePendingTransition applies right after startActivity.
     */
    private void logout() {
        Intent intent = new Intent(getActivity(), SplashActivity.class);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        getActivity().finish();
    }

    /**
     * Updates the display mode button icon.
     */
    protected void updateDisplayModeIcon() {
        // LIST and any unlisted mode show the list icon.
        switch (Settings.getInstance().getProductDisplayMode()){
            case SMALL_GRID:
                displayModeButton.setImageResource(R.drawable.ic_action_tiles_small);
                break;
            case LARGE_GRID:
                displayModeButton.setImageResource(R.drawable.ic_action_tiles_large);
                break;
            default:
                displayModeButton.setImageResource(R.drawable.ic_action_list);
                break;
        }
    }

    /**
     * Rebuilds the tabs from the adapter's current titles; the null check allows calls before the
     * views exist.
     */
    public void updateTabs() {
        if (tabPageIndicator != null) {
            tabPageIndicator.notifyDataSetChanged();
        }
    }

}
