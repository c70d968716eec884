/*
 * Base for cursor-backed product lists that tracks one selected product id and highlights its row
 * title. The constructor picks the starting selection: the given id, or the first cursor row's
 * product when -1 is given, and reports it to the listener right away when the cursor has rows.
 * Subclasses call onProductSelected on a click to recolor the new and previous rows and report the
 * id again.
 */
package com.elvotia.catalogair.adapters;

import android.app.FragmentManager;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.elvotia.catalogair.OnProductSelectedListener;
import com.elvotia.catalogair.R;
import com.elvotia.catalogair.dao.ProductDAO;
import com.elvotia.catalogair.models.Product;

public abstract class AbstractProductListCursorAdapter extends CursorAdapter implements IAdapter {
    /**
     * -1 means no product is selected.
     */
    protected long selectedProduct = -1;
    protected final LayoutInflater inflater;
    protected final Context context;
    protected final OnProductSelectedListener productSelectedListener;
    protected final FragmentManager fragmentManager;
    protected View selectedView;

    public AbstractProductListCursorAdapter(final Context context, final FragmentManager fragmentManager, final OnProductSelectedListener listener, Cursor c, long initialSelection) {
        // The true flag is CursorAdapter's autoRequery argument.
        super(context, c, true);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.productSelectedListener = listener;
        this.fragmentManager = fragmentManager;
        setSelectedProductId(c, initialSelection);
    }

    /**
     * Example: initialSelection 42 keeps 42, while -1 with a first row of id 7 selects 7. With a
     * null or empty cursor the listener is not called and the selection stays initialSelection.
     */
    private void setSelectedProductId(Cursor c, long initialSelection){
        selectedProduct = initialSelection;
        if(c != null && c.moveToFirst()) {
            Product firstProduct = ProductDAO.getInstance().getLightProductFromCursor(c, false);
            // The first product is selected only when no initial selection is given.
            if(firstProduct != null && initialSelection == -1) {
                selectedProduct = firstProduct.getId();
            }
            // Puts the cursor back on its first row after the first product has been read.
            c.moveToFirst();

            productSelectedListener.onProductSelected(selectedProduct);
        }
    }
    
    public Cursor swapCursor (Cursor c) {
        return super.swapCursor(c);
    }

    protected void onProductSelected(View row, long id) {
        ((TextView)row.findViewById(R.id.product_title)).setTextColor(context.getResources().getColor(R.color.list_item_mark_title_color));
        // Only the row view remembered from the last click is reset; other rows keep the color
        // they were bound with.
        if (selectedView != null && selectedView != row) {
            ((TextView) selectedView.findViewById(R.id.product_title)).setTextColor(context.getResources().getColor(R.color.list_item_title_color));
        }
        this.selectedProduct = id;
        this.selectedView = row;
        this.productSelectedListener.onProductSelected(selectedProduct);
    }
    
    public long getSelectedProductId() {
        return selectedProduct;
    }
}
