package com.elvotia.catalogair;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import com.elvotia.catalogair.fragments.CategoryListFragment;
import com.elvotia.catalogair.fragments.LeftPanelFragment;
import com.elvotia.catalogair.fragments.ProductDetailFragment;
import com.elvotia.catalogair.fragments.ShareDialogFragment;
import com.elvotia.catalogair.helpers.BroadcastHelper;
import com.elvotia.catalogair.helpers.OrderHelper;
import com.elvotia.catalogair.helpers.SettingsHelper;

import java.util.Collections;
import java.util.List;

/**
 * The catalogue: the left panel (products, categories and cart tabs) beside the product detail.
 * Its options menu holds the search box, checkout, sharing the cart, the settings and the
 * re-syncs.
 */
public class HomeActivity extends BaseActivity implements OnProductSelectedListener,
        CategoryListFragment.OnCategorySelectedListener, SearchView.OnQueryTextListener {

    private LeftPanelFragment leftPanelFragment = null;
    private ProductDetailFragment productDetailFragment = null;

    private final BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (leftPanelFragment != null) {
                if (BroadcastHelper.CART_PRODUCT_QUANTITY_UPDATE.equals(intent.getAction())) {
                    // The cart tab's title shows the number of lines.
                    leftPanelFragment.updateTabs();
                } else if (BroadcastHelper.SETTINGS_UPDATE_EVENT.equals(intent.getAction())) {
                    leftPanelFragment.updateOrderListButtonDisplay();
                }
            }
        }
    };

    @Override
    protected BroadcastReceiver getIntentReceiver() {
        return intentReceiver;
    }

    @Override
    protected List<IntentFilter> getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter(BroadcastHelper.CART_PRODUCT_QUANTITY_UPDATE);
        intentFilter.addAction(BroadcastHelper.SETTINGS_UPDATE_EVENT);
        return Collections.singletonList(intentFilter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);

        leftPanelFragment = (LeftPanelFragment) getSupportFragmentManager().findFragmentById(R.id.leftPanel);
        if (leftPanelFragment == null) {
            leftPanelFragment = new LeftPanelFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.leftPanel, leftPanelFragment).commit();
        }
        // A platform fragment: it goes through the platform's fragment manager.
        productDetailFragment = (ProductDetailFragment) getFragmentManager().findFragmentById(R.id.productDetail);
        if (productDetailFragment == null) {
            productDetailFragment = new ProductDetailFragment();
            getFragmentManager().beginTransaction().add(R.id.productDetail, productDetailFragment).commit();
        }
    }

    @Override
    public void onProductSelected(long productId) {
        if (productId == -1) {
            productDetailFragment.clearView();
        } else {
            productDetailFragment.loadProduct(productId);
        }
    }

    @Override
    public void onCategorySelected(String category) {
        leftPanelFragment.displayCategory(category);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_menu, menu);
        ((SearchView) menu.findItem(R.id.search).getActionView()).setOnQueryTextListener(this);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.checkout:
                OrderHelper.checkout(this);
                return true;
            case R.id.share:
                new ShareDialogFragment().show(getFragmentManager(), ShareDialogFragment.TAG);
                return true;
            case R.id.settings:
                SettingsHelper.displaySettings(this);
                return true;
            case R.id.resync_full:
                resync(SplashActivity.FULL_IMPORT);
                return true;
            case R.id.resync_with_images:
                resync(SplashActivity.WITH_IMG_IMPORT);
                return true;
            case R.id.resync_without_images:
                resync(SplashActivity.WITHOUT_IMG_IMPORT);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * SplashActivity syncs the catalogue again and comes back here when it is done.
     */
    private void resync(int importType) {
        Intent intent = new Intent(this, SplashActivity.class);
        intent.putExtra(SplashActivity.ACTION_IMPORT, importType);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        leftPanelFragment.updateSearchPattern(newText);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        leftPanelFragment.updateSearchPattern(query);
        return true;
    }
}
