/*
 * Shows the cart lines of the order being edited and its totals, with an editable global discount
 * in percent. Cart lines and base prices come from the CommandDAO singleton; the Command comes
 * from the OrderActivity host and receives the discount. The line adapter calls back through
 * OnOrderUpdateListener, and each update recomputes the totals and broadcasts the quantity change.
 * onCreateView must run before onActivityCreated, which builds the adapter, loads the lines and
 * computes the first totals.
 */
package com.elvotia.catalogair.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvotia.catalogair.OnOrderUpdateListener;
import com.elvotia.catalogair.OrderActivity;
import com.elvotia.catalogair.PagerFragment;
import com.elvotia.catalogair.R;
import com.elvotia.catalogair.adapters.OrderCartAdapter;
import com.elvotia.catalogair.dao.CommandDAO;
import com.elvotia.catalogair.helpers.BroadcastHelper;
import com.elvotia.catalogair.helpers.KeyboardHelper;
import com.elvotia.catalogair.helpers.PriceHelper;
import com.elvotia.catalogair.helpers.SettingsHelper;
import com.elvotia.catalogair.models.Command;
import com.elvotia.catalogair.models.Price;

public class OrderCartFragment extends Fragment implements OnOrderUpdateListener, PagerFragment {
    private static final String TAG = "OrderViewFragment";

    private OrderCartAdapter adapter = null;
    private ListView listView = null;
    private EditText globalDiscount = null;
    private ViewGroup globalDiscountLayout = null;
    private ViewGroup discountLayout = null;
    private TextView total_rebate = null;
    private TextView total_without_tax = null;
    private TextView tax = null;
    private TextView total_with_tax = null;


    /**
     * Cached from the host on the first getCommand call.
     */
    private Command command = null;

    public static OrderCartFragment newInstance() {
        return new OrderCartFragment();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.order_cart_product_list_fragment, container, false);

        listView = view.findViewById(R.id.listView);

        globalDiscountLayout = view.findViewById(R.id.discountLayout);
        // Both discount layouts show only when discounts are allowed; INVISIBLE keeps their space
        // in the layout.
        globalDiscountLayout.setVisibility(SettingsHelper.isDiscountAllowed() ? View.VISIBLE : View.INVISIBLE);

        discountLayout = view.findViewById(R.id.discounted_price_layout);
        discountLayout.setVisibility(!SettingsHelper.isDiscountAllowed() ? View.INVISIBLE : View.VISIBLE);

        globalDiscount = view.findViewById(R.id.total_discount);
        // Filled before the watcher is added, so loading the stored discount does not run the
        // watcher.
        globalDiscount.setText(String.valueOf(getCommand().getDiscount()));
        //If the discount ratio is changed we have to update the command price
        globalDiscount.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            // Empty text means 0 % without rewriting the field. "abc" becomes 0.0, "-5" becomes
            // 0.0 and "150" becomes 100.0, each written back. "12.5" is kept as is.
            public void afterTextChanged(Editable s) {
                //If value is not correct it's correctly fixed
                String newValue = s.toString();
                double discountPercent = 0.0;
                boolean needValueFix = false;
                if (!TextUtils.isEmpty(newValue)) {
                    try {
                        discountPercent = Double.parseDouble(newValue);
                    } catch (Exception e) {
                        needValueFix = true;
                    }
                    if (discountPercent < 0.0) {
                        discountPercent = 0.0;
                        needValueFix = true;
                    }
                    if (discountPercent > 100.0) {
                        discountPercent = 100.0;
                        needValueFix = true;
                    }
                }
                if (needValueFix) {
                    // Written with a '.' whatever the locale, so that parseDouble reads the fixed
                    // value back when this watcher runs again.
                    globalDiscount.setText(String.valueOf(discountPercent));
                }
                // The clamped value goes to the command even while the field is empty.
                getCommand().setDiscount(discountPercent);
                updateOrderPrice();
            }
        });
        total_rebate = view.findViewById(R.id.total_rebate);
        total_without_tax = view.findViewById(R.id.total_without_tax);
        tax = view.findViewById(R.id.tax);
        total_with_tax = view.findViewById(R.id.total_with_tax);

        return view;
    }

    /**
     * Replaces the adapter's contents with the current cart lines; needs the adapter from
     * onActivityCreated.
     */
    public void loadCommandLines() {
        adapter.clear();
        adapter.addAll(CommandDAO.getInstance().getCartLines());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loads the command cache before the adapter and the totals are built.
        getCommand();
        // The adapter gets this fragment as its update listener, and the host's framework fragment
        // manager rather than the support one.
        adapter = new OrderCartAdapter(getActivity(), this, getActivity().getFragmentManager());
        listView.setAdapter(adapter);
        listView.setDividerHeight(0);
        loadCommandLines();

        updateOrderPrice();
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        KeyboardHelper.hideKeyboard(getActivity());
    }

    /**
     * Reads the discount from the text field, not the command. If the text does not parse, the
     * factor stays 1 (no discount). With 20 %, the factor is 0.8: a cart of 100 before tax, 120
     * after and 5 of line rebates shows 80.00, tax 16.00, rebate 25.00 and total 96.00.
     */
    private void updateOrderPrice() {
        double discountFactor = 1;
        try {
            discountFactor = Double.parseDouble(globalDiscount.getText().toString());
            // Runs only when parsing succeeded; turns a percent into a price multiplier.
            discountFactor = (100 - discountFactor) / 100;
        } catch (Exception e) {
            //Ignore if discount value is wrong
        }
        //Get the cart price and display it
        Price totalPrice = CommandDAO.getInstance().getCartPrice();
        double totalWithoutTax = totalPrice.getTotalWithoutTax();
        // The part of the pre-tax total removed by the global discount, added to the line rebates
        // below.
        double globalRebate = totalWithoutTax * (1 - discountFactor);

        total_without_tax.setText(PriceHelper.displayDoubleTwoDecimals((totalWithoutTax * discountFactor), PriceHelper.UnitEnum.CURRENCY));
        tax.setText(PriceHelper.displayDoubleTwoDecimals(((totalPrice.getTotalWithTax() - totalWithoutTax) * discountFactor), PriceHelper.UnitEnum.CURRENCY));
        total_rebate.setText(PriceHelper.displayDoubleTwoDecimals((totalPrice.getTotalRebate() + globalRebate), PriceHelper.UnitEnum.CURRENCY));
        total_with_tax.setText(PriceHelper.displayDoubleTwoDecimals((totalPrice.getTotalWithTax() * discountFactor), PriceHelper.UnitEnum.CURRENCY));
    }

    @Override
    public void onDestroy() {
        freeResources();
        super.onDestroy();
    }


    private void freeResources() {
    }

    /**
     * .
     *
     * @see com.elvotia.catalogair.OnOrderUpdateListener#onLineDeleted()
     */
    @Override
    public void onLineDeleted() {
        // Reloads the lines before the totals so the removed line disappears from the list.
        loadCommandLines();
        onOrderUpdate();
    }

    /**
     * .
     *
     * @see com.elvotia.catalogair.OnOrderUpdateListener#onOrderUpdate()
     */
    @Override
    public void onOrderUpdate() {
        // Passes -1 as both product id and quantity, since no single product changed.
        onProductQuantityUpdate(-1L, -1);
    }

    /**
     * Gets the command.
     *
     * @return the command
     */
    public Command getCommand() {
        // Requires an OrderActivity host. The command is cached after the first call, so later
        // calls do not ask the host again.
        if (command == null) {
            command = ((OrderActivity) getActivity()).getCommand();
        }
        return command;
    }

    /**
     * .
     *
     * @see com.elvotia.catalogair.PagerFragment#saveModifications()
     */
    @Override
    public void saveModifications() {
        //Nothing to do
    }

    /**
     * .
     *
     * @see com.elvotia.catalogair.PagerFragment#updateDisplay()
     */
    @Override
    public void updateDisplay() {
        // nothing
    }

    @Override
    public void onProductQuantityUpdate(long productId, int newQuantity) {
        // Totals are refreshed before other screens are told about the quantity change.
        updateOrderPrice();
        BroadcastHelper.notifyProductQuantityUpdate(getActivity(), productId, newQuantity);
    }

}
