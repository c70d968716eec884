/*
 * Hides the soft keyboard: the Dialog and Activity variants set the window's soft-input state to
 * hidden, and the Activity variant also dismisses it from the focused view through
 * InputMethodManager.
 */
package com.elvotia.catalogair.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public class KeyboardHelper {

	public static void hideKeyboard(Dialog dialog) {
		if (dialog != null) {
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
	}

	public static void hideKeyboard(Activity activity) {
		if (activity != null) {
			activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			// Dismisses a keyboard already open for the focused view; getCurrentFocus may return
			// null, which hideKeyboardForView ignores.
			KeyboardHelper.hideKeyboardForView(activity, activity.getCurrentFocus());
		}
	}

	public static void hideKeyboardForView(Context context, View view) {
		if (context != null && view != null) {
			InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The window token ties the request to the window holding the view; flags 0 hides the
			// keyboard unconditionally.
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}	
}
