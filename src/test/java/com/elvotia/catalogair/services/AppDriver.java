package com.elvotia.catalogair.services;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elvotia.catalogair.HomeActivity;
import com.elvotia.catalogair.R;
import com.elvotia.catalogair.SplashActivity;
import com.elvotia.catalogair.helpers.SettingsHelper;
import com.elvotia.catalogair.utils.Settings;
import com.elvotia.stubserver.CompanyServer;

import org.robolectric.Robolectric;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Drives the app under Robolectric the way a device would: the company server's stand-in is
 * started, AsyncTasks run at once, services the app starts run to their end on this thread, and
 * the main looper runs what they post.
 */
public final class AppDriver {

    public static final String LOGIN = "rep@acme.example";
    public static final String PASSWORD = "secret";

    private AppDriver() {
    }

    public static String startServer() {
        try {
            // AsyncTasks then run at once on the calling thread. This must be set before the app
            // starts any of them.
            ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
            // Started once and shared. The server's base address is returned, and an IOException
            // becomes unchecked.
            return CompanyServer.ensureStarted();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the main looper run what is due now. */
    public static void idle() {
        // Only what is due now runs. Delayed messages keep waiting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, letting the product loaders (support-v4's own thread pool) finish. */
    public static void idleLoaders() {
        try {
            // Throws IllegalStateException if support-v4's ModernAsyncTask or its public pool is
            // not on the class path.
            Field field = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
            ThreadPoolExecutor loads = (ThreadPoolExecutor) field.get(null);
            // Four rounds cover loads started by the results of earlier ones, up to four deep. In
            // each round the test waits for the pool to empty, then moves the looper 100 ms on so
            // the posted results run.
            for (int i = 0; i < 4; i++) {
                while (loads.getActiveCount() > 0 || !loads.getQueue().isEmpty()) {
                    Thread.sleep(5);
                }
                // Covers a task that has left the queue but is not yet counted as active.
                Thread.sleep(5);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the main looper run, then every service the app started, until nothing is left. */
    public static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        idle();
        Intent intent;
        // Robolectric only records started services. Each one is built here and its onHandleIntent
        // is run on this thread, in starting order. Other services' intents are taken and ignored.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String service = intent.getComponent().getClassName();
            if (service.equals(ImportService.class.getName())) {
                Robolectric.buildService(ImportService.class, intent).create().get().onHandleIntent(intent);
            } else if (service.equals(BackgroundService.class.getName())) {
                Robolectric.buildService(BackgroundService.class, intent).create().get().onHandleIntent(intent);
            }
            // Runs what the service posted, which may start further services that the loop then
            // picks up.
            idle();
        }
    }

    /**
     * Starts each test as a device would: shared storage mounted, and the settings caches that
     * SettingsHelper and Settings keep in static fields (they outlive a test's application here,
     * not on a device) pointing at this test's application.
     */
    public static void resetDevice() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try {
            // The field names must match SettingsHelper's and Settings'. Otherwise every test
            // fails here.
            for (String name : new String[] {"sharedPreferences", "editor", "context"}) {
                Field field = SettingsHelper.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
            Field settings = Settings.class.getDeclaredField("instance");
            settings.setAccessible(true);
            settings.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The launcher's screen, as the launcher starts it. */
    public static SplashActivity launch() {
        // Reset before anything reads the settings, and the server is started before the app can
        // call it.
        resetDevice();
        startServer();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    /** Types the credentials on the login screen and taps the login button. */
    public static void typeLogin(SplashActivity splash, String login, String password) {
        ((EditText) splash.findViewById(R.id.edit_login)).setText(login);
        ((EditText) splash.findViewById(R.id.edit_pass)).setText(password);
        ((Button) splash.findViewById(R.id.loginButton)).performClick();
        // The login is checked in a service, so its result and the next activity exist once this
        // returns.
        runServices();
    }

    /**
     * Picks an item of the activity's options menu as its XML made it: the window prepares the
     * menu (onCreateOptionsMenu inflating it, fragments' items included) and performs the item
     * as a tap on it does, if it is there and enabled (its group's check, then
     * onOptionsItemSelected). Robolectric's clickMenuItem would hand over an item of its own
     * instead. Whether the item was there and handled.
     */
    public static boolean menu(Activity activity, int id) {
        boolean handled = activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
        idle();
        return handled;
    }

    /** The text of a TextView (or EditText, Button) under the given view. */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The activity the given one started last, created and shown, or null. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // getNextStartedActivity takes the intent, so one of another class is dropped.
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            return null;
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Logs in from the launcher and returns the catalogue it opens. */
    public static HomeActivity login(String login, String password) {
        SplashActivity splash = launch();
        typeLogin(splash, login, password);
        return next(splash, HomeActivity.class);
    }

    public static HomeActivity login() {
        return login(LOGIN, PASSWORD);
    }
}
