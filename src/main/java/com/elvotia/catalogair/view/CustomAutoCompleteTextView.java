package com.elvotia.catalogair.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AutoCompleteTextView;

/**
 * Auto-complete field that offers its whole list as soon as it gets the focus, even when empty.
 */
public class CustomAutoCompleteTextView extends AutoCompleteTextView {

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean enoughToFilter() {
        // True even for empty text, so the list filters and shows before any character is typed.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Base focus handling runs first; without an adapter there is no list to show.
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // The drop-down needs a shown window.
        if (focused && getAdapter() != null && getWindowVisibility() == View.VISIBLE) {
            showDropDown();
        }
    }
}
