/*
 * Inflates its own layout into this horizontal LinearLayout and handles the clicks of the minus,
 * plus and reset buttons itself. onClick works out the new quantity and raises it to minValue.
 * Only when the result differs from the current value does it store that result and pass it to the
 * callback.
 */
package com.elvotia.catalogair.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvotia.catalogair.R;

/**
 * Quantity picker: minus, the quantity, plus and an optional button resetting it to 0. The
 * callback hears each change the user makes, never a value below the minimum; setQuantity does
 * not call it.
 */
public class QuantityControllerView extends LinearLayout implements View.OnClickListener {

    public interface QuantityControllerCallback {
        void call(int newQuantity);
    }

    private final TextView quantityText;
    private final Button resetButton;

    private int quantity = 0;
    private int minValue = 0;
    private QuantityControllerCallback callback = null;

    public QuantityControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.quantity_controller_view, this, true);

        quantityText = findViewById(R.id.quantityValue);
        resetButton = findViewById(R.id.quantityReset);
        findViewById(R.id.quantityMinus).setOnClickListener(this);
        findViewById(R.id.quantityPlus).setOnClickListener(this);
        resetButton.setOnClickListener(this);

        // The reset button starts hidden, and the shown quantity starts at 0.
        setResetButtonEnabled(false);
        setQuantity(quantity);
    }

    /**
     * Takes effect only on the next click; the current quantity is not raised to the new minimum.
     */
    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public void setResetButtonEnabled(boolean enabled) {
        resetButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
        quantityText.setText(String.valueOf(quantity));
    }

    public int getQuantity() {
        return quantity;
    }

    public void registerCallback(QuantityControllerCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        // The reset button matches no case, so newQuantity stays 0 and the next line lifts it to
        // minValue; with minValue 2, reset gives 2.
        int newQuantity = 0;
        switch (view.getId()) {
            case R.id.quantityMinus:
                newQuantity = quantity - 1;
                break;
            case R.id.quantityPlus:
                newQuantity = quantity + 1;
                break;
        }
        // Example: with quantity 0 and minValue 0, minus gives -1, which is lifted back to 0; that
        // equals the current quantity, so nothing happens.
        newQuantity = Math.max(newQuantity, minValue);

        if (newQuantity != quantity) {
            setQuantity(newQuantity);
            if (callback != null) {
                callback.call(newQuantity);
            }
        }
    }
}
