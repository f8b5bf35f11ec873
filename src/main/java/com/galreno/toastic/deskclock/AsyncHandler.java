/*
 * Runs posted Runnables one at a time, in the order they were posted, on a single background
 * thread named "AsyncHandler" that starts when the class loads and is never stopped.
 */
package com.galreno.toastic.deskclock;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * HandlerThread helper for detached asynchronous work
 */
final class AsyncHandler {
    private AsyncHandler() {
    }

    private static final HandlerThread handlerThread = new HandlerThread("AsyncHandler");
    private static final Handler handler;

    static {
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    public static void post(Runnable r) {
        handler.post(r);
    }
}
