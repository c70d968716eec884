/*
 * Shows saved orders in a list backed by a cursor loader and filtered by an OrderListFilterEnum,
 * along with the totals without and with tax for the same filter. The loader reads its cursor from
 * CommandDAO and reloads when an ORDER_FILTER_UPDATE_EVENT broadcast arrives. Changing the filter,
 * deleting an order or resuming the fragment restarts the loader and recomputes the totals. A long
 * press on a row offers delete and email actions, and a tap replaces the fragment container with
 * the invoice preview of that order.
 */
package com.elvotia.catalogair.fragments;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.elvotia.catalogair.R;
import com.elvotia.catalogair.adapters.IAdapter;
import com.elvotia.catalogair.adapters.OrderListCursorAdapter;
import com.elvotia.catalogair.dao.CommandDAO;
import com.elvotia.catalogair.dao.CommandLineDAO;
import com.elvotia.catalogair.helpers.EmailHelper;
import com.elvotia.catalogair.helpers.OrderHelper;
import com.elvotia.catalogair.helpers.PriceHelper;
import com.elvotia.catalogair.models.Command;
import com.elvotia.catalogair.models.OrderListFilterEnum;
import com.elvotia.catalogair.models.Price;

import java.io.IOException;

public class OrderListFragment extends Fragment implements IFragment, LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {
    public static final String TAG = "OrderListFragment";

    private View view = null;
    private ListView listView = null;
    private TextView priceWithoutTax = null;
    private TextView priceWithTax = null;

    private OrderListCursorAdapter adapter = null;
    /**
     * Read by both onCreateLoader and updateTotalPrice, so the list and the totals always follow
     * the same filter.
     */
    private OrderListFilterEnum filter = OrderListFilterEnum.ALL;

    /**
     * Identifies this list's loader in the fragment's LoaderManager for initLoader and
     * restartLoader.
     */
    protected static final int LOADER_ID = 300;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.order_list_fragment, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initializeView();
    }

    protected void initializeView() {
        listView = view.findViewById(R.id.listView);
        listView.setDividerHeight(0);
        // Created without a cursor; rows appear once onLoadFinished swaps in the loader's result.
        adapter = new OrderListCursorAdapter(getActivity(),this,getActivity().getFragmentManager(),null);

        priceWithoutTax = view.findViewById(R.id.total_without_tax);
        priceWithTax = view.findViewById(R.id.total_with_tax);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Long presses on rows open the context menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    public IAdapter getAdapter() { return adapter; }

	/////////
    //Loader
	/////////
 
    @Override
    public Loader<Cursor> onCreateLoader(int id, final Bundle args) {
        // A new loader is built on each restart, which is how a changed filter reaches the query.
        return new OrderListLoader(getActivity(), filter);
    }
    
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Removes the cursor from the adapter so the list stops reading from the cursor the loader
        // is releasing.
        adapter.swapCursor(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarting the loader here refreshes the list and the totals when the fragment comes
        // back, for example after the invoice preview is popped off the back stack.
        notifyAdapterUpdate();
    }

    /**
	* Loader pour la liste des commandes
	*/
	public static class OrderListLoader extends CursorLoader {
    	private static final String TAG = "OrderListLoader";
		private final Context context;
        private OrderListFilterEnum filter = OrderListFilterEnum.ALL;
        private OrderFilterUpdateIntentReceiver dataUpdateObserver;
   
    	/**
    	 * The filter is fixed for each loader instance. A new filter needs a new loader, which
    	 * notifyAdapterUpdate gets by restarting.
    	 */
    	public OrderListLoader(Context context, OrderListFilterEnum filter) {
        	super(context);
        this.context = context;
        this.filter = filter;
    	}
    
    	@Override
    	protected void onStartLoading() {
        	// The receiver registers itself when constructed, so creating it only once keeps a
        	// single registration across repeated starts.
        	if (dataUpdateObserver == null) {
            	dataUpdateObserver = new OrderFilterUpdateIntentReceiver(this);
        	}
			super.onStartLoading();
    	}
    
    	@Override
    	protected void onReset() {
        	super.onReset();
        
        	// Stops loading before the receiver is unregistered and cleared, so a later start
        	// registers a fresh receiver.
        	onStopLoading();
        
        	if (dataUpdateObserver != null) {
            	getContext().unregisterReceiver(dataUpdateObserver);
            	dataUpdateObserver = null;
        	}
    	}
    
    	@Override
    	public Cursor loadInBackground() {
        	// Runs on a background thread and takes its cursor from CommandDAO instead of a
        	// content provider query.
        	return CommandDAO.getInstance().getByType(filter);
    	}
    
    	public static class OrderFilterUpdateIntentReceiver extends BroadcastReceiver {
        	private final OrderListLoader loader;
    
        	public static final String ORDER_FILTER_UPDATE_EVENT = "com.elvotia.catalogair.intent.action.ORDER_FILTER_UPDATE_EVENT";
        	
        	public OrderFilterUpdateIntentReceiver(OrderListLoader loader) {
        		this.loader = loader;
        		IntentFilter updateIntentFilter = new IntentFilter(ORDER_FILTER_UPDATE_EVENT);
            // Registered with the loader's context, the same context onReset uses to unregister
            // it.
            this.loader.getContext().registerReceiver(this, updateIntentFilter);                          
        	}
        
        	@Override
        	public void onReceive(Context context, Intent intent) {            
            	final String action = intent.getAction();
            	if (action.equals(ORDER_FILTER_UPDATE_EVENT)) {
                	// Marks the loader's data as changed, which reloads it at once while started,
                	// or on the next start otherwise.
                	loader.onContentChanged();
            	}
        	}
    	}
	}

    public void updateFilter(OrderListFilterEnum newFilter) {
        filter = newFilter;
        notifyAdapterUpdate();
    }

    /**
     * Restarting builds a new loader with the current filter. The totals are computed here on the
     * calling thread, not by the loader.
     */
    private void notifyAdapterUpdate() {
        getLoaderManager().restartLoader(LOADER_ID, null, this);
        adapter.notifyDataSetChanged();
        updateTotalPrice();
    }

    private void updateTotalPrice() {
        // Skipped until initializeView has found both total views.
        if(priceWithoutTax != null && priceWithTax != null) {
            Price price = CommandLineDAO.getInstance().getGlobalPrice(filter);

            double priceWithoutTaxDouble = 0;
            double priceWithTaxDouble = 0;

            // When there is no price for the filter, both totals show zero.
            if(price != null) {
                priceWithoutTaxDouble = price.getTotalWithoutTax();
                priceWithTaxDouble = price.getTotalWithTax();
            }
            priceWithoutTax.setText(PriceHelper.displayDoubleTwoDecimals(priceWithoutTaxDouble,PriceHelper.UnitEnum.CURRENCY));
            priceWithTax.setText(PriceHelper.displayDoubleTwoDecimals(priceWithTaxDouble,PriceHelper.UnitEnum.CURRENCY));
        }
    }

    public OrderListFilterEnum getFilter() {
        return filter;
    }

    @Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);    	
    	MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.order_list_context_menu, menu);
	}
    
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean retVal = false;
		// Context item selections are offered to each fragment in turn. Returning false while this
		// fragment is not visible lets another fragment handle the item.
		if(getUserVisibleHint()){
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			// The row's cursor is turned into a Command before the chosen action is applied.
			Cursor cursor = (Cursor) adapter.getItem(info.position);
            Command command = CommandDAO.getInstance().getFromCursor(cursor, false);
			switch (item.getItemId()) {
			case R.id.delete:
                OrderHelper.deleteOrder(command);
                // Reloads the list and the totals without the deleted order.
                notifyAdapterUpdate();
				break;
			case R.id.send:
				try {
					EmailHelper.sendHTMLMail(getActivity(), command);
				} catch (IOException ex) {
					// A failed mail is only logged, and the menu still reports the item as
					// handled.
					Crashlytics.logException(ex);
				}
				break;
			default :
				break;
			}
			retVal = true;
		}
		return retVal;
	}

	////////////////////////////
	//AdapterView.OnItemClickListener
	////////////////////////////

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row view's tag holds the ViewHolder set by OrderListCursorAdapter, which supplies
        // the order id.
        OrderListCursorAdapter.ViewHolder holder = (OrderListCursorAdapter.ViewHolder) view.getTag();

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.fragmentContainer, InvoicePreviewFragment.newInstance(holder.getCommand().getId()), "InvoicePreviewFragment");
        // Adding the transaction to the back stack lets the back button return to this list.
        ft.addToBackStack(null);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commit();
    }
}
