/*
 * Reacts to network broadcasts by comparing the connection state NetworkHelper reports with the
 * last state kept in CatalogAirApplication. It starts the queued order upload only when the device
 * goes from disconnected to connected.
 */
package com.elvotia.catalogair.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elvotia.catalogair.CatalogAirApplication;
import com.elvotia.catalogair.helpers.NetworkHelper;
import com.elvotia.catalogair.helpers.OrderHelper;

/**
 * Receiver that get triggered when network change
 */
public class CatalogairNetworkChangeReceiver extends BroadcastReceiver {
    private static final String TAG = "CatalogairNetworkChangeReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean previousNetworkConnectionStatus = CatalogAirApplication.getInstance().getLastNetworkConnectionStatus();
        boolean newNetworkConnectionStatus = NetworkHelper.isConnected(context);

        // Update previous status and start queue processing only
        // if connection status change
        if (previousNetworkConnectionStatus != newNetworkConnectionStatus) {
            Log.d(TAG, "Network connection status changed from : " + previousNetworkConnectionStatus + " to " + newNetworkConnectionStatus);
            CatalogAirApplication.getInstance().setLastNetworkConnectionStatus(newNetworkConnectionStatus);
            if (newNetworkConnectionStatus) {
                Log.d(TAG, "Start uploading queued orders");
                OrderHelper.sendOrderToServer(context);
            }
        }
    }
}
