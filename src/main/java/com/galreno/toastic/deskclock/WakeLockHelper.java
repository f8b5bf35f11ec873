/*
 * Holds one shared partial wake lock, which keeps the CPU running while the screen may be off.
 * Acquiring while a lock is held does nothing, and releasing nulls the field so the next acquire
 * creates and takes a fresh lock.
 */
package com.galreno.toastic.deskclock;

import android.content.Context;
import android.os.PowerManager;

class WakeLockHelper {
    private static PowerManager.WakeLock wakeLock;

    static PowerManager.WakeLock createWakeLock(Context context) {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AlarmClock");
    }

    static void acquireWakeLock(Context context) {
        if (wakeLock == null) {
            wakeLock = createWakeLock(context);
            wakeLock.acquire();
        }
    }

    static void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }
}
