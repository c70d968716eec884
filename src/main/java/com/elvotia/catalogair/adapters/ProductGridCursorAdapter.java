/*
 * Binds each cursor row to a grid cell showing a product's name, an optional price, a thumbnail
 * and a cart-quantity badge, and sets up taps on the cell. newView inflates a cell once and caches
 * its child views in a ViewHolder stored as the view's tag. bindView runs for every row shown,
 * including recycled cells, so it reads the product again from the cursor's current row and
 * rewrites every view. The selected product, inflater, context and fragment manager come from the
 * inherited adapter base.
 */
package com.elvotia.catalogair.adapters;

import android.app.FragmentManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvotia.catalogair.OnProductSelectedListener;
import com.elvotia.catalogair.R;
import com.elvotia.catalogair.dao.ProductDAO;
import com.elvotia.catalogair.fragments.CartDialogFragment;
import com.elvotia.catalogair.helpers.ImageHelper;
import com.elvotia.catalogair.helpers.PriceHelper;
import com.elvotia.catalogair.helpers.SettingsHelper;
import com.elvotia.catalogair.models.Product;

public class ProductGridCursorAdapter extends AbstractProductListCursorAdapter implements IAdapter {
    /** Constructeur */
    public ProductGridCursorAdapter(Context context, FragmentManager fragmentManager, OnProductSelectedListener productSelectedEventListener, Cursor c, long productId) {
        super(context, fragmentManager, productSelectedEventListener, c, productId);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Passing false uses the parent only for layout params without attaching the view, because
        // the adapter returns it and the grid adds it itself.
        View v = inflater.inflate(R.layout.product_grid_fragment_item, parent, false);
        // The holder is built once per inflated cell and reused on each later bindView, so child
        // views are not looked up again.
        v.setTag(new ViewHolder(v));
        return v;
    }


    @Override
    public void bindView(final View view, Context context, Cursor cursor) {
        // Storing the freshly read product in the holder lets the click listener read the product
        // last bound to this cell, not one from an earlier row.
        final Product product = ProductDAO.getInstance().getLightProductFromCursor(cursor, false);
        final ViewHolder viewHolder = (ViewHolder) view.getTag();
        viewHolder.product = product;
        viewHolder.name.setText(product.getName());

        if (SettingsHelper.displayPrice()) {
            viewHolder.price.setText(PriceHelper.displayDoubleTwoDecimals(product.getPrice(), PriceHelper.UnitEnum.CURRENCY));
            viewHolder.price.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE, unlike GONE, keeps the price's space, so cells keep the same layout
            // whether or not prices are displayed.
            viewHolder.price.setVisibility(View.INVISIBLE);
        }
        /* Image */
        ImageHelper.displayImageFromFile(this.context, viewHolder.ivCard, product.getThumbnail(), -1);

        // Both branches set the colour because cells are recycled: without the reset, a cell that
        // once showed the selected product would keep the mark colour. The matching cell is
        // recorded in the inherited selectedView.
        if (selectedProduct != product.getId()) {
            viewHolder.name.setTextColor(this.context.getResources().getColor(R.color.list_item_title_color));
        }
        else {
            selectedView = view;
            viewHolder.name.setTextColor(this.context.getResources().getColor(R.color.list_item_mark_title_color));
        }

        /* Quantités */
        int quantity = cursor.getInt(cursor.getColumnIndex("quantity"));
        // The cursor must include a quantity column, since getColumnIndex returns -1 when the
        // column is absent.
        if (quantity > 0) {
            // The badge holds one character: a quantity of 4 shows "4", while 10 or more shows
            // "+".
            if (quantity > 9) {
                viewHolder.quantity.setText("+");
            } else {
                viewHolder.quantity.setText(String.valueOf(quantity));
            }

            if (quantity == 0) {
                viewHolder.quantity.setBackgroundColor(Color.TRANSPARENT);
            } else {
                viewHolder.quantity.setBackgroundResource(R.drawable.quantity_flag);
            }
            viewHolder.quantity.setVisibility(View.VISIBLE);
        } else {
            // Zero or negative quantities hide the badge but keep its space.
            viewHolder.quantity.setVisibility(View.INVISIBLE);

        }
        /* Listener */
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onProductSelected(v, ((ViewHolder) v.getTag()).product.getId());
            }
        });
        /*
         * Affiche la boîte de dialogue du panier
         * lors d'un clic long sur un produit.
         */
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                CartDialogFragment cartDialogFragment = new CartDialogFragment(product, null);
                cartDialogFragment.show(fragmentManager, CartDialogFragment.TAG);
                // Returning true consumes the long press, so the plain click listener does not
                // also fire. The dialog gets null where the list adapter passes its cart button.
                return true;
            }
        });
    }

    /**
     * Caches the cell's child views and the product last bound to it, so listeners and later binds
     * can reach them through the view's tag.
     */
    private class ViewHolder {
        private View row;
        private ImageView ivCard;
        @SuppressWarnings("unused")
        private ViewGroup captionLayout;
        private TextView quantity;
        private TextView name;
        private TextView price;
        private Product product;

        public ViewHolder(View view) {
            if (view != null) {
                this.ivCard = view.findViewById(R.id.product_image);
                this.captionLayout = view.findViewById(R.id.captionLayout);
                this.name = view.findViewById(R.id.product_title);
                this.price = view.findViewById(R.id.product_price);
                this.quantity = view.findViewById(R.id.quantityText);
            }
        }
    }


}
