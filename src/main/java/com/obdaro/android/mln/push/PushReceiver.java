/*
 * Forwards each GCM broadcast it receives to PushIntentService and keeps the device awake while
 * the service works. onReceive starts the service through startWakefulService, which tags the
 * intent with an id and stores a partial wake lock under that id in a static map. The service then
 * hands the same intent to completeWakefulIntent, which looks up the id, releases the lock and
 * removes it. The map and the id counter are shared by all calls and are only touched inside the
 * map's monitor.
 */
package com.obdaro.android.mln.push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;
import android.util.SparseArray;

/**
 * Receives the GCM broadcasts and hands them to {@link PushIntentService}, keeping the device awake
 * until the service calls {@link #completeWakefulIntent(Intent)}.
 */
public class PushReceiver extends BroadcastReceiver {
    private static final String TAG = PushReceiver.class.getSimpleName();
    /**
     * Extra that carries the wake lock id on the service intent; completeWakefulIntent reads it
     * back with 0 as its default, so 0 means no lock.
     */
    private static final String EXTRA_WAKE_LOCK_ID = TAG + ".WAKE_LOCK_ID";
    /**
     * Upper bound on how long a lock stays held, 60 s, even if completeWakefulIntent is never
     * called.
     */
    private static final long WAKE_LOCK_TIMEOUT = 60 * 1000L;

    private static final SparseArray<PowerManager.WakeLock> sActiveWakeLocks = new SparseArray<PowerManager.WakeLock>();
    private static int sNextWakeLockId = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Copies the broadcast, with its action and extras, and only retargets it to the service
        // in this app's package.
        Intent serviceIntent = new Intent(intent).setComponent(new ComponentName(context.getPackageName(),
                PushIntentService.class.getName()));
        startWakefulService(context, serviceIntent);
        // Only ordered broadcasts carry a result code, so it is set just for them.
        if (isOrderedBroadcast()) {
            setResultCode(Activity.RESULT_OK);
        }
    }

    private static void startWakefulService(Context context, Intent intent) {
        synchronized (sActiveWakeLocks) {
            // The id after Integer.MAX_VALUE overflows to a negative value and is reset to 1, so 0
            // is never issued.
            int id = sNextWakeLockId++;
            if (sNextWakeLockId <= 0) {
                sNextWakeLockId = 1;
            }
            intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
            ComponentName service = context.startService(intent);
            // When the service could not be started, no lock is taken and nothing is stored, so a
            // later completeWakefulIntent with this id returns false.
            if (service == null) {
                Log.w(TAG, "Could not start " + intent.getComponent());
                return;
            }
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "mln:" + service.flattenToShortString());
            // Not reference counted, so the single release in completeWakefulIntent frees it.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(WAKE_LOCK_TIMEOUT);
            // Stored while still holding the monitor, so completeWakefulIntent for this id cannot
            // run before the lock is in the map.
            sActiveWakeLocks.put(id, wakeLock);
        }
    }

    /**
     * Releases the wake lock taken when the intent was handed to the service.
     *
     * @return true if a wake lock was held for the intent
     */
    public static boolean completeWakefulIntent(Intent intent) {
        int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        if (id == 0) {
            return false;
        }
        synchronized (sActiveWakeLocks) {
            PowerManager.WakeLock wakeLock = sActiveWakeLocks.get(id);
            if (wakeLock == null) {
                return false;
            }
            wakeLock.release();
            sActiveWakeLocks.remove(id);
            return true;
        }
    }
}
