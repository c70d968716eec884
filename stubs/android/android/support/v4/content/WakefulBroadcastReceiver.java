/*
 * Stand-in for support-v4's WakefulBroadcastReceiver, which support-v4 r7 (the newest on Maven
 * Central) lacks. CatalogairWakeFullReceiver starts ImportService and BackgroundService through
 * startWakefulService; each service hands its intent back through completeWakefulIntent when it
 * is done with it. In between, a partial wake lock keeps the device awake.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {

    /** The extra that ties a service intent to the lock taken for it. */
    private static final String LOCK_NUMBER = "catalogair.wakeful.lock";

    private static final Map<Integer, PowerManager.WakeLock> held = new HashMap<Integer, PowerManager.WakeLock>();
    private static int lastNumber;

    /** Takes a lock, then starts the service the intent names; the lock is let go if it does not start. */
    public static void startWakefulService(Context context, Intent intent) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock lock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "catalogair:service");
        // Unlike support-v4, which acquires with a 60-second timeout, this lock stays held until
        // completeWakefulIntent.
        lock.acquire();
        synchronized (held) {
            intent.putExtra(LOCK_NUMBER, ++lastNumber);
            held.put(lastNumber, lock);
        }
        if (context.startService(intent) == null) {
            completeWakefulIntent(intent);
        }
    }

    /** Lets go of the lock taken for this intent, if it still holds one. */
    public static void completeWakefulIntent(Intent intent) {
        PowerManager.WakeLock lock;
        synchronized (held) {
            lock = held.remove(intent.getIntExtra(LOCK_NUMBER, 0));
        }
        if (lock != null) {
            lock.release();
        }
    }
}
