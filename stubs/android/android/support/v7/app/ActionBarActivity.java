/*
 * Stand-in for appcompat-v7's ActionBarActivity (com.android.support is not on Maven Central):
 * a support-v4 FragmentActivity; the action bar is the platform one given by the theme.
 * Like the support library that goes with appcompat, it lets layouts' <fragment> tags build
 * support fragments: the platform would otherwise hand them to its own fragment manager.
 */
package android.support.v7.app;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;

/**
 * Lacks appcompat's getSupportActionBar; only the platform action bar exists.
 */
public class ActionBarActivity extends FragmentActivity {

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        if ("fragment".equals(name)) {
            return onCreateView(name, context, attrs);
        }
        return super.onCreateView(parent, name, context, attrs);
    }
}
