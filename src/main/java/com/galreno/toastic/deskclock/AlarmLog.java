/*
 * Wraps android.util.Log so every alarm message goes out under the single tag "AlarmClock" at
 * verbose, info, error or wtf level. formatTime turns epoch milliseconds into a clock-time string
 * for log text.
 */
package com.galreno.toastic.deskclock;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helper class for logging
 */
class AlarmLog {
    public static final String TAG = "AlarmClock";

    static void logVerbose(String logMe) {
        android.util.Log.v(TAG, logMe);
    }

    static void logInfo(String logMe) {
        android.util.Log.i(TAG, logMe);
    }

    static void logError(String logMe) {
        android.util.Log.e(TAG, logMe);
    }

    static void logException(String logMe, Exception ex) {
        android.util.Log.e(TAG, logMe, ex);
    }

    static void logWtf(String logMe) {
        android.util.Log.wtf(TAG, logMe);
    }

    static final boolean DEBUG = false;

    /**
     * Builds a new formatter on each call, using the default time zone and locale.
     */
    static String formatTime(long millis) {
        return new SimpleDateFormat("HH:mm:ss.SSS aaa").format(new Date(millis));
    }
}
