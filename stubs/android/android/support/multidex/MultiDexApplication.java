/*
 * Stand-in for multidex's MultiDexApplication (com.android.support is not on Maven Central): on this
 * host every class is on one class path, so it is a plain Application.
 */
package android.support.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
