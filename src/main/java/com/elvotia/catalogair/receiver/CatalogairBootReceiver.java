/*
 * On every broadcast it receives, which the class comment ties to device boot, it asks OrderHelper
 * to upload queued orders. It does not check the intent's action.
 */
package com.elvotia.catalogair.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elvotia.catalogair.helpers.OrderHelper;

/**
 * Receiver that get triggered when device is booted<br>
 */
public class CatalogairBootReceiver extends BroadcastReceiver {

    private static final String TAG = "CatalogairBootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Start uploading queued orders");
        OrderHelper.sendOrderToServer(context);
    }
}
