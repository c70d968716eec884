/*
 * Stand-in for Fabric's io.fabric.sdk.android.Fabric (crash-reporting service, not served by any
 * registry): with() only logs which kits the application asked for.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.i("Fabric", "kit " + kit.getClass().getSimpleName() + " started (local log only)");
        }
    }
}
