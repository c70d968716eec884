/*
 * Base activity that, on creation, registers the receiver a subclass returns once for each filter
 * it returns, and unregisters it on destroy. Both hooks return null by default, which skips
 * registration.
 */
package com.elvotia.catalogair;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import java.util.List;

public abstract class BaseActivity extends ActionBarActivity {

    protected BroadcastReceiver getIntentReceiver() {
        return null;
    }

    protected List<IntentFilter> getIntentFilter() {
        return null;
    }

    private void registerReceivers(BroadcastReceiver intentReceiver, List<IntentFilter> intentFilters) {
        if (intentReceiver != null && intentFilters != null && !intentFilters.isEmpty()) {
            for (IntentFilter intentFilter : intentFilters) {
                this.registerReceiver(intentReceiver, intentFilter);
            }
        }
    }

    private void unregisterReceivers(BroadcastReceiver intentReceiver) {
        if (intentReceiver != null) {
            unregisterReceiver(intentReceiver);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerReceivers(getIntentReceiver(), getIntentFilter());
    }

    @Override
    protected void onDestroy() {
        // getIntentReceiver is called again here, so it must return the same instance it returned
        // during onCreate for unregistration to match.
        unregisterReceivers(getIntentReceiver());
        super.onDestroy();
    }
}
