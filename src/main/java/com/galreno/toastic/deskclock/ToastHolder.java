/*
 * Keeps at most one Toast. Storing a new one cancels the toast held before it, and cancel empties
 * the slot, so a later call has nothing to cancel.
 */
package com.galreno.toastic.deskclock;

import android.widget.Toast;

public class ToastHolder {

    private static Toast toast = null;

    private ToastHolder() {
    }

    public static void show(Toast toast) {
        if (ToastHolder.toast != null)
            ToastHolder.toast.cancel();
        ToastHolder.toast = toast;
    }

    public static void cancel() {
        if (toast != null)
            toast.cancel();
        toast = null;
    }
}
