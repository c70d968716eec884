/*
 * Binds each cart line to a row showing its product, unit price, editable price, discount,
 * quantity and line total, and writes every edit straight back through CommandLineDAO. getView
 * reuses the CommandLineWrapper kept in the row tag and calls populate, which reloads the product,
 * refills the fields and rebinds the watchers and listeners. Price and discount edits recompute
 * the line total and ask OnOrderUpdateListener to refresh the order total, and quantity changes
 * report the product and its new quantity. Deleting a line is confirmed in a dialog and reported
 * through onLineDeleted.
 */
package com.elvotia.catalogair.adapters;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvotia.catalogair.OnOrderUpdateListener;
import com.elvotia.catalogair.R;
import com.elvotia.catalogair.dao.CommandLineDAO;
import com.elvotia.catalogair.dao.ProductDAO;
import com.elvotia.catalogair.helpers.ImageHelper;
import com.elvotia.catalogair.helpers.OrderHelper;
import com.elvotia.catalogair.helpers.PriceHelper;
import com.elvotia.catalogair.helpers.SettingsHelper;
import com.elvotia.catalogair.models.CommandLine;
import com.elvotia.catalogair.models.Product;
import com.elvotia.catalogair.view.QuantityControllerView;

/**
 * The cart adapter.
 */
public class OrderCartAdapter extends ArrayAdapter<CommandLine> implements IAdapter {

    /**
     * The layout inflater.
     */
    private final LayoutInflater inflater;

    /**
     * The context.
     */
    private final Context context;

    /**
     * The selected position.
     */
    private Integer selectedPosition;
    
    /**
     * The selected view.
     */
    private View selectedView;

    /**
     * The fragment manager.
     */
    private final FragmentManager fragmentManager;

    /**
     * The order update listener.
     */
    private final OnOrderUpdateListener onOrderUpdateListener;

    /**
     * The CommandLine wrapper
     */
    private class CommandLineWrapper implements QuantityControllerView.QuantityControllerCallback {

        /**
         * Child views of this row are looked up lazily by the getters and cached, so each
         * findViewById runs once per recycled row.
         */
        private final View row;
        /**
         * Replaced on each populate; the delete listener reads this field when clicked, so it acts
         * on the line bound last to this row.
         */
        private CommandLine commandLine;
        private Product product;
        private ImageView productThumbnail;
        private TextView productInfo;
        private TextView productPrice;
        private EditText discount;
        private ViewGroup discountLayout;
        private TextView totalPrice;
        private ImageButton deleteButton;
        private QuantityControllerView quantityController;
        private EditText editablePrice;
        /**
         * Kept so the next populate can detach them before attaching new ones.
         */
        private TextWatcher priceWatcher;
        private TextWatcher discountWatcher;

        private CommandLineWrapper(View row) {
            this.row = row;
        }

        public ImageButton getDeleteButton() {
            if (deleteButton == null) {
                deleteButton = row.findViewById(R.id.delete);
            }
            return deleteButton;
        }

        public ImageView getProductThumbnail() {
            if (productThumbnail == null) {
                productThumbnail = row.findViewById(R.id.product_image);
            }
            return productThumbnail;
        }

        public TextView getProductPrice() {
            if (productPrice == null) {
                productPrice = row.findViewById(R.id.product_price);
            }
            return productPrice;
        }

        public TextView getProductInfo() {
            if (productInfo == null) {
                productInfo = row.findViewById(R.id.product_info);
            }
            return productInfo;
        }

        public TextView getTotalPrice() {
            if (totalPrice == null) {
                totalPrice = row.findViewById(R.id.total_price);
            }
            return totalPrice;
        }

        public EditText getEditablePrice() {
            if (editablePrice == null) {
                editablePrice = row.findViewById(R.id.editable_price);
            }
            return editablePrice;
        }

        public void populate(final CommandLine commandLine) {
            this.commandLine = commandLine;
            // The previous bind's watchers go before the fields are refilled, so they neither fire
            // on the new values nor pile up.
            getEditablePrice().removeTextChangedListener(priceWatcher);
            getDiscount().removeTextChangedListener(discountWatcher);

            // The product is reloaded from the database for every bind; a line whose product is no
            // longer in the catalogue shows no name.
            product = ProductDAO.getInstance().getById(commandLine.getProductId());
            getProductInfo().setText(product != null ? product.getName() : "");
            // A new price of zero or more overrides the catalogue price; a negative one means
            // none, so the product price is shown, e.g. new price -1 with product price 12.5 shows
            // 12.50.
            if (commandLine.getNewPrice() >= 0) {
                getProductPrice().setText(
                    PriceHelper.displayDoubleTwoDecimals(commandLine.getNewPrice(), PriceHelper.UnitEnum.CURRENCY));
                getEditablePrice().setText(String.valueOf(commandLine.getNewPrice()));
            } else if (product != null) {
                getProductPrice().setText(
                    PriceHelper.displayDoubleTwoDecimals(product.getPrice(), PriceHelper.UnitEnum.CURRENCY));
                getEditablePrice().setText(String.valueOf(product.getPrice()));
            }

            // One watcher per bind; the previous one was removed above.
            getEditablePrice().addTextChangedListener(priceWatcher = new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Empty text counts as a price of 0.
                    final double newPrice = s != null && !s.toString().isEmpty()
                        ? PriceHelper.toDouble(s.toString()) : 0;

                    if (product != null) {
                        // Only the loaded product object is changed; the line stores the new
                        // price, which updateTotalPrice then uses because it is not negative.
                        product.setPrice(newPrice);
                    }
                    commandLine.setNewPrice(newPrice);
                    CommandLineDAO.getInstance().update(CommandLineWrapper.this.commandLine);

                    getProductPrice().setText(
                        PriceHelper.displayDoubleTwoDecimals(commandLine.getNewPrice(), PriceHelper.UnitEnum.CURRENCY));
                    updateTotalPrice();
                    updateGlobalTotal();
                }
            });
            updateTotalPrice();
            getDiscountLayout().setVisibility(SettingsHelper.isDiscountAllowed() ? View.VISIBLE : View.INVISIBLE);
            // Set before the discount watcher is attached, so this text triggers no update.
            getDiscount().setText(String.valueOf(commandLine.getDiscount()));

            getDiscount().addTextChangedListener(discountWatcher = new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    final String newValue = s.toString();
                    // Resetting the text fires this watcher again: empty or unparsable input
                    // becomes 0, and 150 becomes "100.00", which is then stored as 100 if
                    // different. Only a changed value in 0 to 100 is stored, so re-entry with the
                    // same value does not write again.
                    if (TextUtils.isEmpty(newValue)) {
                        discount.setText("0.00");
                    } else {
                        final double discountPercent;
                        try {
                            discountPercent = Double.parseDouble(newValue);
                        } catch (Exception e) {
                            discount.setText("0.00");
                            return;
                        }
                        if (discountPercent < 0) {
                            discount.setText("0.00");
                        } else if (discountPercent > 100) {
                            discount.setText("100.00");
                        } else if (discountPercent != CommandLineWrapper.this.commandLine.getDiscount()) {
                            CommandLineWrapper.this.commandLine.setDiscount(discountPercent);
                            CommandLineDAO.getInstance().update(CommandLineWrapper.this.commandLine);
                            updateTotalPrice();
                            updateGlobalTotal();
                        }
                    }
                }
            });

            // The product is looked up again for the dialog title; confirming deletes the line by
            // id and lets the host reload through onLineDeleted.
            getDeleteButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Product product = ProductDAO.getInstance()
                        .getById(CommandLineWrapper.this.commandLine.getProductId());
                    final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(product != null ? product.getName() : "")
                        .setMessage(R.string.commandLineDeletionMessage).setCancelable(false)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                CommandLineDAO.getInstance().delete(CommandLineWrapper.this.commandLine.getId());
                                onOrderUpdateListener.onLineDeleted();
                                dialog.dismiss();
                            }
                        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).create();
                    dialog.show();
                }
            });
            final String path = product != null ? product.getThumbnail() : null;
            // With no product the path is null and the list placeholder drawable is passed
            // instead.
            ImageHelper.displayImageFromFile(context, getProductThumbnail(), path, R.drawable.list_placeholder);
            getQuantityController().setQuantity(commandLine.getQuantity());
        }

        public QuantityControllerView getQuantityController() {
            // On the first lookup the wrapper registers itself as the quantity callback and sets
            // the minimum to 1; later calls reuse the cached view.
            if (quantityController == null) {
                quantityController = row.findViewById(R.id.quantityController);
                quantityController.registerCallback(this);
                quantityController.setMinValue(1);
            }
            return quantityController;
        }

        public void updateTotalPrice() {
            double totalPrice = 0d;
            try {
                // For example price 20, discount 10 and quantity 3 give (100 - 10) * 20 / 100 * 3
                // = 54. With no new price and no product the lookup throws, and the total shown is
                // 0.
                double price = commandLine.getNewPrice() >= 0 ? commandLine.getNewPrice() : product.getPrice();
                totalPrice = (100 - commandLine.getDiscount()) * price / 100 * commandLine.getQuantity();
            } catch (Exception e) {
                getTotalPrice().setText(
                    context.getString(R.string.totalProductPrice,
                        PriceHelper.displayDoubleTwoDecimals(0, PriceHelper.UnitEnum.CURRENCY)));
            }

            getTotalPrice().setText(
                Html.fromHtml(context.getString(R.string.totalProductPrice,
                    OrderHelper.getHTMLColoredText(
                        PriceHelper.displayDoubleTwoDecimals(totalPrice, PriceHelper.UnitEnum.CURRENCY), true))));
        }

        public void setQuantityController(QuantityControllerView quantityController) {
            this.quantityController = quantityController;
        }

        @Override
        public void call(int newQuantity) {
            // Updates the in-memory line and its displayed total, stores it, then reports the
            // product id and new quantity; the order total refresh is left to the listener.
            commandLine.setQuantity(newQuantity);
            updateTotalPrice();
            CommandLineDAO.getInstance().update(commandLine);

            // Notify the order cart change.
            if (onOrderUpdateListener != null) {
                onOrderUpdateListener.onProductQuantityUpdate(commandLine.getProductId(), newQuantity);
            }
        }

        /**
         * Updates the global total.
         */
        private void updateGlobalTotal() {
            // The listener may be null, in which case nothing is refreshed.
            if (onOrderUpdateListener != null) {
                onOrderUpdateListener.onOrderUpdate();
            }

        }

        public EditText getDiscount() {
            if (discount == null) {
                discount = row.findViewById(R.id.discount);
            }
            return discount;
        }

        public ViewGroup getDiscountLayout() {
            if (discountLayout == null) {
                discountLayout = row.findViewById(R.id.discountLayout);
            }
            return discountLayout;
        }

        public void setDiscount(EditText discount) {
            this.discount = discount;
        }

    }

    /**
     * Instantiates the cart adapter which is responsible to manage the link
     * between the cart products list and the view of the list.
     * 
     * @param context
     *            the context
     * @param onOrderUpdateListener
     *            the order update listener
     * @param fragmentManager
     *            the manager
     */
    public OrderCartAdapter(Context context, OnOrderUpdateListener onOrderUpdateListener, FragmentManager fragmentManager) {
        super(context, R.layout.product_list_fragment_item);
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.fragmentManager = fragmentManager;
        this.onOrderUpdateListener = onOrderUpdateListener;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.ArrayAdapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        CommandLineWrapper holder = null;
        // A recycled row without a wrapper tag is treated like a new one and inflated again.
        if (row == null || row.getTag() == null) {
            row = inflater.inflate(R.layout.order_cart_product_list_item, parent, false);
            holder = new CommandLineWrapper(row);
            row.setTag(holder);
        } else {
            holder = (CommandLineWrapper) row.getTag();
        }

        // Change background for the row.
        if (position % 2 != 0) {
            row.setBackgroundResource(R.drawable.delimiter_background_odd);
        } else {
            row.setBackgroundResource(R.drawable.delimiter_background_even);
        }

        final CommandLine line = getItem(position);

        // Populate data for the wrapper.
        holder.populate(line);
        
        // Handle the new selected line.
        if(selectedPosition != null) {
	        // Only the row whose position equals the selection gets the mark colour; every other
	        // row is reset to the normal title colour.
	        if (!selectedPosition.equals(position)) {
	            ((TextView) row.findViewById(R.id.product_title)).setTextColor(context.getResources().getColor(
	                R.color.list_item_title_color));
	        } else {
	            ((TextView) row.findViewById(R.id.product_title)).setTextColor(context.getResources().getColor(
	                R.color.list_item_mark_title_color));
	        }
        }
        return row;
    }

    /**
     * @return the selectedPosition
     */
    public Integer getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Clears the selectedPosition.
     */
    public void clearSelectedPosition() {
        // Set to -1 rather than null, so getView still runs the colour branch and, as no position
        // equals -1, resets every title to the normal colour.
        this.selectedPosition = -1;
        this.selectedView = null;
    }
}
