/*
 * Binds each cursor row to a list row showing a product's name, short description, optional price,
 * thumbnail and a cart button, with alternating background stripes. newView inflates a row once
 * and caches its child views in a ViewHolder tag. bindView runs for every row shown, including
 * recycled ones, so it reads the product from the cursor and resets each view. Tapping the row
 * reports the product through the inherited onProductSelected, and the cart button opens the cart
 * dialog for that product.
 */
package com.elvotia.catalogair.adapters;

import android.app.FragmentManager;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvotia.catalogair.OnProductSelectedListener;
import com.elvotia.catalogair.R;
import com.elvotia.catalogair.dao.ProductDAO;
import com.elvotia.catalogair.fragments.CartDialogFragment;
import com.elvotia.catalogair.helpers.ButtonHelper;
import com.elvotia.catalogair.helpers.ImageHelper;
import com.elvotia.catalogair.helpers.PriceHelper;
import com.elvotia.catalogair.helpers.SettingsHelper;
import com.elvotia.catalogair.models.Product;

public class ProductListCursorAdapter extends AbstractProductListCursorAdapter implements IAdapter {
    /** Constructeur */
    public ProductListCursorAdapter(Context context, FragmentManager fragmentManager, OnProductSelectedListener productSelectedEventListener, Cursor c, long productId) {
        super(context, fragmentManager, productSelectedEventListener, c, productId);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = inflater.inflate(R.layout.product_list_fragment_item, parent, false);
        v.setTag(new ViewHolder(v));
        return v;
    }


    @Override
    public void bindView(final View view, Context context, Cursor cursor) {
        // The product read here is stored in the holder so the row's click listener uses the
        // product currently bound, not one from an earlier position.
        final Product product = ProductDAO.getInstance().getLightProductFromCursor(cursor, false);

        final ViewHolder viewHolder = (ViewHolder) view.getTag();
        viewHolder.product = product;
        viewHolder.name.setText(product.getName());
        viewHolder.shortDescription.setText(product.getShortDescription());
        if (SettingsHelper.displayPrice()) {
            viewHolder.price.setText(PriceHelper.displayDoubleTwoDecimals(product.getPrice(), PriceHelper.UnitEnum.CURRENCY));
            viewHolder.price.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the price's space, so rows line up whether or not prices are
            // displayed.
            viewHolder.price.setVisibility(View.INVISIBLE);
        }
        /* Image */
        ImageHelper.displayImageFromFile(this.context, viewHolder.image, product.getThumbnail(), -1);

        /* Quantité */
        int quantity = cursor.getInt(cursor.getColumnIndex("quantity"));
        // The quantity comes from the cursor's quantity column rather than from the product, and
        // the helper updates the cart button's display from it.
        ButtonHelper.updateCartButtonDisplay(context, viewHolder.cartBtn, quantity);
        /* Listener */
        viewHolder.cartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Button cartButton = (Button) v;
                // The dialog receives the tapped button itself, where the grid adapter passes
                // null. The product is the one captured at this bind, and the listener is replaced
                // on the next bind.
                CartDialogFragment cartDialogFragment = new CartDialogFragment(product, cartButton);
                cartDialogFragment.show(fragmentManager, CartDialogFragment.TAG);
            }
        });

        // Both colours are set explicitly because a recycled row may have been highlighted before.
        // The row showing the selected product is recorded in the inherited selectedView.
        if (selectedProduct != product.getId()) {
            viewHolder.name.setTextColor(this.context.getResources().getColor(R.color.list_item_title_color));
        } else {
            selectedView = view;
            viewHolder.name.setTextColor(this.context.getResources().getColor(R.color.list_item_mark_title_color));
        }

        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The id is read from the holder at click time, so a recycled row reports the
                // product it shows now.
                ProductListCursorAdapter.this.onProductSelected(v, ((ViewHolder) v.getTag()).product.getId());
            }
        });

        // Rayures
        if (cursor.getPosition()%2 != 0) {
            // Both stripes are set explicitly so a recycled row never keeps its former position's
            // background: positions 1 and 3 get the odd stripe, and positions 0 and 2 the even
            // one.
            view.setBackgroundResource(R.drawable.delimiter_background_odd);
        } else {
            view.setBackgroundResource(R.drawable.delimiter_background_even);
        }
    }

    /**
     * Caches the row's child views, including the cart button, and the product last bound to it.
     * This lets bindView and the listeners reach them through the view's tag.
     */
    private class ViewHolder {
        private View row;
        private ImageView image;
        private TextView name;
        private TextView shortDescription;
        private TextView price;
        private Button cartBtn;
        private Product product;

        public ViewHolder(View view) {
            if (view != null) {
                this.image = view.findViewById(R.id.product_image);
                this.name = view.findViewById(R.id.product_title);
                this.shortDescription = view.findViewById(R.id.product_short_description);
                this.price = view.findViewById(R.id.price);
                this.cartBtn = view.findViewById(R.id.cart_btn);
            }
        }

    }
}
