/*
 * Stand-in for appcompat-v7's ActionBarActivity (com.android.support is not on Maven Central):
 * a support-v4 FragmentActivity; the action bar is the platform one given by the theme.
 */
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {
}
