package com.elvotia.catalogair;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.elvotia.catalogair.fragments.OrderListFragment;
import com.elvotia.catalogair.models.OrderListFilterEnum;

/**
 * Past orders and quotations: hosts the platform OrderListFragment in the container it replaces
 * with the invoice preview, and offers the list filter in the options menu.
 */
public class OrderListActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_list_activity);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.fragmentContainer, new OrderListFragment(), OrderListFragment.TAG).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.order_list_filter_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        OrderListFilterEnum filter;
        switch (item.getItemId()) {
            case R.id.filterAll:
                filter = OrderListFilterEnum.ALL;
                break;
            case R.id.filterOrders:
                filter = OrderListFilterEnum.ORDER;
                break;
            case R.id.filterQuotations:
                filter = OrderListFilterEnum.QUOTATION;
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        item.setChecked(true);
        ((OrderListFragment) getFragmentManager().findFragmentByTag(OrderListFragment.TAG)).updateFilter(filter);
        return true;
    }
}
