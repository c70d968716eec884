/*
 * Dialog for setting how many units of one product are in the current command. init looks up the
 * command line for the current command id and the product, then presets the quantity controller.
 * The positive button runs execute, which updates, deletes or inserts that line depending on
 * whether it exists and on the chosen quantity. It then refreshes the cart button and the cart
 * adapter row, and broadcasts the new quantity. The product, button, adapter and position are
 * fixed by the constructor and read throughout execute.
 */
package com.elvotia.catalogair.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.elvotia.catalogair.CatalogAirApplication;
import com.elvotia.catalogair.R;
import com.elvotia.catalogair.adapters.CartAdapter;
import com.elvotia.catalogair.adapters.ProductListCursorAdapter;
import com.elvotia.catalogair.dao.CommandLineDAO;
import com.elvotia.catalogair.helpers.BroadcastHelper;
import com.elvotia.catalogair.helpers.ButtonHelper;
import com.elvotia.catalogair.helpers.KeyboardHelper;
import com.elvotia.catalogair.models.CommandLine;
import com.elvotia.catalogair.models.Product;
import com.elvotia.catalogair.view.QuantityControllerView;

import java.util.Collections;

/**
 * Short Dialog to ask the user for the quantity of product added to the cart.
 */
@SuppressLint("ValidFragment")
public class CartDialogFragment extends DialogFragment {

    public final static String TAG = "fragment_cart_dialog";
    public final static String CART = "cart";

    /**
     * Product which is concerned by the dialog
     */
    private final Product product;

    /**
     * Button that was clicked to show the dialog
     */
    private final Button button;

    private final CartAdapter adapter;

    /**
     * Index of the row in adapter that the dialog edits; it is only read when adapter is non-null.
     */
    private final int position;

    private IFragment iFragment;

    /**
     * Quantity chosen for the product by the user
     */
    private QuantityControllerView quantityController = null;

    private CommandLine commandLine;

    /**
     * The cart list passes its adapter and the row position, so that execute can replace or remove
     * that row in place.
     */
    public CartDialogFragment(Product product, Button button, CartAdapter adapter, int position) {
        this.product = product;
        this.button = button;
        this.adapter = adapter;
        this.position = position;
    }

    /**
     * Used where there is no cart list row: adapter is null, so execute skips the row updates and
     * only changes the stored line and the button.
     */
    public CartDialogFragment(Product product, Button button) {
        this(product, button, null, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.cart_dialog, null);

        quantityController = view.findViewById(R.id.quantityController);
        // A minimum of 0 lets the user choose zero, which execute treats as removing the product
        // from the command.
        quantityController.setMinValue(0);
        quantityController.setResetButtonEnabled(true);


        KeyboardHelper.hideKeyboard(getDialog());

        // Must run after quantityController is found above, because init writes the preset
        // quantity into it.
        init();

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.cart_dialog_title)
                .setView(view)
                .setPositiveButton(R.string.cart_dialog_positive_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        KeyboardHelper.hideKeyboard(getDialog());
                        execute();
                    }
                })
                .setNegativeButton(R.string.cart_dialog_negative_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        KeyboardHelper.hideKeyboard(getDialog());
                    }
                })
                .create();
    }

    /**
     * Initialise the view componants
     */
    private void init() {

        // A null result means the product is not yet in the current command; commandLine then
        // stays null and execute takes the insert branch.
        commandLine = CommandLineDAO.getInstance().getLineByCommandAndProduct(CatalogAirApplication.getInstance().getCurrentCommandId(), product.getId());
        if (commandLine != null) {
            quantityController.setQuantity(commandLine.getQuantity());
        } else {
            // A product not yet in the cart starts at quantity 1.
            quantityController.setQuantity(1);
        }
    }

    /**
     * Execute Dialog informations
     */
    private void execute() {

        int quantity = quantityController.getQuantity();

        // Four cases: existing line with quantity above 0 is updated; existing line with 0 is
        // deleted; no line with quantity above 0 is inserted; no line with 0 changes nothing in
        // the database, but the broadcast below is still sent.
        if (commandLine != null) {
            if (quantity > 0) {
                commandLine.setQuantity(quantity);
                CommandLineDAO.getInstance().update(commandLine);
                // Update cart button with new value
                if (button != null) {
                    ButtonHelper.updateCartButtonDisplay(getActivity(), button, commandLine.getQuantity());
                    if (adapter != null) {
                        // Replaces the item of the cart list's row the dialog was opened from, at the
                        // same position so the list order is preserved.
                        adapter.remove(adapter.getItem(position));
                        adapter.insert(commandLine, position);
                    }
                }
            } else {
                // The line is deleted by its id; when the dialog was opened from the cart list,
                // the matching row is removed from the adapter as well.
                CommandLineDAO.getInstance().delete(commandLine.getId());
                if (adapter != null) {
                    // The position given at construction identifies the row to remove from the
                    // cart list.
                    // The selection is cleared before removal so it does not point at a shifted
                    // row.
                    adapter.clearSelectedPosition();
                    adapter.remove(adapter.getItem(position));
                } else {
                    // Without a cart adapter, the button is reset to show 0, and any cart list
                    // shown through iFragment drops its selected row instead of a given position.
                    if (button != null) {
                        ButtonHelper.updateCartButtonDisplay(getActivity(), button, 0);
                        if (iFragment != null &&
                                iFragment.getAdapter() instanceof CartAdapter) {
                            CartAdapter cartAdapter = (CartAdapter) iFragment.getAdapter();
                            // The cart's selected position is read before clearing it, because
                            // clearing it first would lose which row to remove.
                            int pos = cartAdapter.getSelectedPosition();
                            cartAdapter.clearSelectedPosition();
                            cartAdapter.remove(cartAdapter.getItem(pos));
                            cartAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        } else {
            // A quantity of 0 for a product that is not in the cart leaves the database and the
            // button unchanged.
            if (quantity > 0) {
                commandLine = new CommandLine();
                commandLine.setCommandId(CatalogAirApplication.getInstance().getCurrentCommandId());
                commandLine.setProductId(product.getId());
                commandLine.setQuantity(quantity);
                // Wrapped in a singleton list because the DAO insert takes a list.
                CommandLineDAO.getInstance().insert(Collections.singletonList(commandLine));
                // Update cart button
                ButtonHelper.updateCartButtonDisplay(getActivity(), button, commandLine.getQuantity());
            }
        }

        // Update current fragment
        if (iFragment != null &&
                iFragment.getAdapter() instanceof ProductListCursorAdapter) {
            iFragment.getAdapter().notifyDataSetChanged();
        }
        // Sent on every confirm with the chosen quantity, including 0, so listeners hear about
        // both removals and unchanged choices.
        BroadcastHelper.notifyProductQuantityUpdate(getActivity(), product.getId(), quantity);
    }
}
