/*
 * Shows cart command lines as product rows, fetching each product by id to fill the title,
 * reference, price, thumbnail and a cart button showing the line quantity. Rows are recycled
 * through a wrapper stored in the view tag, and the background alternates by position parity.
 * Tapping a row highlights its title, remembers the position and reports the product id to the
 * listener. The cart button opens CartDialogFragment with this adapter and the line's current
 * position.
 */
package com.elvotia.catalogair.adapters;

import android.app.FragmentManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvotia.catalogair.OnProductSelectedListener;
import com.elvotia.catalogair.R;
import com.elvotia.catalogair.dao.ProductDAO;
import com.elvotia.catalogair.fragments.CartDialogFragment;
import com.elvotia.catalogair.helpers.ButtonHelper;
import com.elvotia.catalogair.helpers.ImageHelper;
import com.elvotia.catalogair.models.CommandLine;
import com.elvotia.catalogair.models.Product;

public class CartAdapter extends ArrayAdapter<CommandLine> implements IAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Null until the first click; clearSelectedPosition sets -1, which matches no position, so
     * every bound row gets the normal title color.
     */
    private Integer selectedPosition;
    private View selectedView;
    private final OnProductSelectedListener productSelectedListener;
    private final FragmentManager fragmentManager;

    public CartAdapter(final Context context, final OnProductSelectedListener listener, final FragmentManager fragmentManager) {
        super(context, R.layout.product_list_fragment_item);
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.fragmentManager = fragmentManager;
        this.productSelectedListener = listener;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        MyWrapper wrapper = null;

        View row = convertView;

        // A recycled row that already carries a wrapper skips inflation and keeps its cached child
        // views.
        if (row != null && row.getTag() != null) {
            wrapper = (MyWrapper) row.getTag();
        } else {
            row = inflater.inflate(R.layout.product_list_fragment_item, parent, false);
            wrapper = new MyWrapper(row);
            row.setTag(wrapper);
        }

        // Example: position 3 is odd and gets the odd delimiter background, and position 4 gets
        // the even one.
        if (position % 2 != 0) {
            row.setBackgroundResource(R.drawable.delimiter_background_odd);
        } else {
            row.setBackgroundResource(R.drawable.delimiter_background_even);
        }

        final CommandLine commandLine = getItem(position);

        wrapper.populate(commandLine);

        // The title color is set again on each bind because a recycled row may still carry the
        // highlight of the position it showed before.
        if (selectedPosition != null) {
            if (!selectedPosition.equals(position)) {
                ((TextView) row.findViewById(R.id.product_title)).setTextColor(context.getResources().getColor(R.color.list_item_title_color));
            } else {
                ((TextView) row.findViewById(R.id.product_title)).setTextColor(context.getResources().getColor(R.color.list_item_mark_title_color));
            }
        }

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TextView) v.findViewById(R.id.product_title)).setTextColor(context.getResources().getColor(R.color.list_item_mark_title_color));
                // selectedView is non-null only after a click has set selectedPosition, so
                // comparing it with the int position unboxes a real value.
                if (selectedView != null && selectedPosition != position) {
                    ((TextView) selectedView.findViewById(R.id.product_title)).setTextColor(context.getResources().getColor(R.color.list_item_title_color));
                }
                selectedView = v;
                selectedPosition = position;
                // The listener receives the product id of the line, not its position in the cart.
                productSelectedListener.onProductSelected(commandLine.getProductId());
            }
        });
        return row;
    }

    /**
     * Caches each child view of one row on first access, so findViewById runs once per view per
     * row.
     */
    private class MyWrapper {

        private TextView title;

        private TextView shortDescription;

        private TextView price;

        private Button cartBtn;

        private ImageView image;


        private final View row;

        private MyWrapper(View row) {
            this.row = row;
        }

        public TextView getTitle() {
            if (title == null) {
                title = row.findViewById(R.id.product_title);
            }
            return title;
        }

        public TextView getShortDescription() {
            if (shortDescription == null) {
                shortDescription = row.findViewById(R.id.product_short_description);
            }
            return shortDescription;
        }

        public TextView getPrice() {
            if (price == null) {
                price = row.findViewById(R.id.price);
            }
            return price;
        }

        public Button getCartBtn() {
            if (cartBtn == null) {
                cartBtn = row.findViewById(R.id.cart_btn);
            }
            return cartBtn;
        }

        public ImageView getImage() {
            if (image == null) {
                image = row.findViewById(R.id.product_image);
            }
            return image;
        }

        public void populate(final CommandLine content) {
            // The product is looked up through ProductDAO on every bind, since a command line
            // holds only the product id.
            final Product product = ProductDAO.getInstance().getById(content.getProductId());
            getTitle().setText(product.getName());
            getShortDescription().setText(product.getReference());
            getPrice().setText(String.valueOf(product.getPrice()));

            ImageHelper.displayImageFromFile(context, getImage(), product.getThumbnail(), R.drawable.list_placeholder);

            ButtonHelper.updateCartButtonDisplay(context, getCartBtn(), content.getQuantity());

            getCartBtn().setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // getPosition(content) finds the line's index when the button is clicked,
                    // rather than using the position captured at bind time.
                    CartDialogFragment cartDialogFragment = new CartDialogFragment(product, getCartBtn(), CartAdapter.this, getPosition(content));
                    cartDialogFragment.show(fragmentManager, CartDialogFragment.TAG);
                }
            });
        }
    }

    public Integer getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Also drops the remembered view, so the next click does not recolor a row from the old
     * selection.
     */
    public void clearSelectedPosition() {
        this.selectedPosition = -1;
        this.selectedView = null;
    }
}
