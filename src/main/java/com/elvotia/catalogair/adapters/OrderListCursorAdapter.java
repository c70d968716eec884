package com.elvotia.catalogair.adapters;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.elvotia.catalogair.R;
import com.elvotia.catalogair.dao.CommandDAO;
import com.elvotia.catalogair.fragments.OrderListFragment;
import com.elvotia.catalogair.helpers.DateHelper;
import com.elvotia.catalogair.helpers.PriceHelper;
import com.elvotia.catalogair.models.Command;
import com.elvotia.catalogair.models.Price;

import java.util.Date;

/**
 * Adapter for orders list driven by a cursor on database.
 */
public class OrderListCursorAdapter extends CursorAdapter implements IAdapter {

    /**
     * View holder for orders list.
     */
    public class ViewHolder {

        /**
         * The command date.
         */
        private TextView date;

        /**
         * The invoice number.
         */
        private TextView invoiceNumber;

        /**
         * The company name.
         */
        private TextView company;

        /**
         * The price without tax.
         */
        private TextView priceWithoutTax;

        /**
         * The price with tax.
         */
        private TextView priceWithTax;

        /**
         * The order type (quotation or order).
         */
        private TextView orderType;

        /**
         * The command.
         */
        private Command command;

        /**
         * The command position in the list.
         */
        private int position;

        /**
         * Instantiates a new view holder.
         * 
         * @param item
         *            the item view.
         */
        public ViewHolder(View item) {
            if (item != null) {
                this.date = item.findViewById(R.id.date);
                this.invoiceNumber = item.findViewById(R.id.invoiceNumber);
                this.company = item.findViewById(R.id.company);
                this.priceWithoutTax = item.findViewById(R.id.priceWithoutTax);
                this.priceWithTax = item.findViewById(R.id.priceWithTax);
                this.orderType = item.findViewById(R.id.orderType);
            }
        }

        /**
         * @return the command
         */
        public Command getCommand() {
            return command;
        }

        /**
         * @param command
         *            the command to set
         */
        public void setCommand(Command command) {
            this.command = command;
        }
    }

    /**
     * The layout inflater.
     */
    protected final LayoutInflater inflater;

    /**
     * The activity.
     */
    protected final Activity activity;

    /**
     * The order list fragment.
     */
    private final OrderListFragment orderListFragment;

    /**
     * The fragment manager.
     */
    protected final FragmentManager fragmentManager;

    /**
     * Instantiates a new order list cursor adapter.
     * 
     * @param activity
     *            the activity.
     * @param orderListFragment
     *            the order list fragment
     * @param fragmentManager
     *            the fragment manager
     * @param cursor
     *            the manipulated cursor.
     */
    public OrderListCursorAdapter(Activity activity, OrderListFragment orderListFragment,
            FragmentManager fragmentManager, Cursor cursor) {
        // Passing true makes the adapter requery automatically when the cursor content changes.
        super(activity, cursor, true);
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity = activity;
        this.orderListFragment = orderListFragment;
        this.fragmentManager = fragmentManager;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.CursorAdapter#newView(android.content.Context,
     * android.database.Cursor, android.view.ViewGroup)
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.order_list_fragment_item, parent, false);
        // Every view created here carries a ViewHolder, which bindView casts without checking.
        view.setTag(new ViewHolder(view));
        return view;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.CursorAdapter#bindView(android.view.View,
     * android.content.Context, android.database.Cursor)
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The command is built from the current cursor row, so this must run before the cursor
        // moves.
        final Command command = CommandDAO.getInstance().getFromCursor(cursor, false);

        final ViewHolder viewHolder = (ViewHolder) view.getTag();

        viewHolder.setCommand(command);
        // The row position is taken from the cursor, the same index used for the background parity
        // below.
        viewHolder.position = cursor.getPosition();
        String dateString = null;
        // Display localized date if available, otherwise display TZ.
        final Date lastUpdateDate = DateHelper.fromTZStringToDate(command.getLastUpdateDate());
        if (lastUpdateDate != null) {
            dateString = DateHelper.toString(lastUpdateDate);
        }
        if (TextUtils.isEmpty(dateString)) {
            dateString = command.getLastUpdateDate();
        }
        viewHolder.date.setText(dateString);

        viewHolder.invoiceNumber.setText(command.getOrderId());

        if (command.isQuotation()) {
            viewHolder.orderType.setText(context.getString(R.string.report_quotation_type));
            viewHolder.orderType.setBackgroundColor(context.getResources().getColor(R.color.blue));
        } else {
            viewHolder.orderType.setText(context.getString(R.string.report_order_type));
            viewHolder.orderType.setBackgroundColor(context.getResources().getColor(R.color.green));
        }

        viewHolder.company.setText(command.getCompany());

        // Compute order price.
        final Price price = CommandDAO.getInstance().getCommandPrice(command.getId());
        viewHolder.priceWithoutTax.setText(PriceHelper.displayDoubleTwoDecimals(price.getTotalWithoutTax(),
            PriceHelper.UnitEnum.CURRENCY));
        viewHolder.priceWithTax.setText(PriceHelper.displayDoubleTwoDecimals(price.getTotalWithTax(),
            PriceHelper.UnitEnum.CURRENCY));

        // Change background for the row.
        if (cursor.getPosition() % 2 != 0) {
            view.setBackgroundResource(R.drawable.delimiter_background_odd);
        } else {
            view.setBackgroundResource(R.drawable.delimiter_background_even);
        }
    }

}
