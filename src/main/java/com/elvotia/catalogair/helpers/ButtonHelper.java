/*
 * Sets a cart button's label and colors from the cart quantity: a positive count is added to the
 * label with the orange style, otherwise the bare label uses the grey style.
 */
package com.elvotia.catalogair.helpers;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;

import com.elvotia.catalogair.R;

public class ButtonHelper {

  /**
   * With quantity 3 the text becomes the label followed by " (3)". Zero or a negative quantity
   * shows the bare label, and a null context or button changes nothing.
   */
  public static void updateCartButtonDisplay(Context ctx, Button btn, int quantity) {
    if (ctx != null && btn != null) {
      final String btnName = ctx.getResources().getString(R.string.cart_button);
      if (quantity > 0) {
        btn.setText(btnName + " (" + quantity + ")");
        setBtnStyle(btn);
      }
      else {
        btn.setText(btnName);
        setDefaultBtnStyle(btn);
      }
    }
  }
  
  public static void setBtnStyle(final Button btn) {
    btn.setBackgroundResource(R.drawable.themed_button_orange);
    btn.setGravity(Gravity.CENTER);
    btn.setTextColor(Color.WHITE);
  }
  
  public static void setDefaultBtnStyle(final Button btn) {
    btn.setBackgroundResource(R.drawable.themed_button_grey);
    btn.setGravity(Gravity.CENTER);
    btn.setTextColor(Color.BLACK);
  }

}
