package com.galreno.toastic;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import android.content.Intent;

import org.robolectric.shadows.ShadowContextWrapper;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/** The host's part in runs and tests: waiting on the main looper, and pictures of windows. */
public final class Screens {

    private Screens() {
    }

    /** The next activity the context starts, once it has started one. */
    public static Intent nextStarted(ShadowContextWrapper context) throws Exception {
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = context.getNextStartedActivity()) != null);
        return next[0];
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Lets time pass on the main looper as it passes outside, so delayed work runs and the answers
     * already on their way arrive.
     */
    public static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    /** The view as it draws itself at its present size. */
    public static Bitmap drawn(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Scrolls the list to its last row and back to the top, so the rows that leave are bound again,
     * and shows each box where its tick animation ends (that animation does not run on this host).
     */
    public static void scrollDownAndBack(android.widget.ListView list) throws Exception {
        // A finger's scroll: the rows that leave at one edge are reused at the other.
        while (list.getLastVisiblePosition() < list.getCount() - 1) {
            list.scrollListBy(list.getHeight() / 4);
            settle(50);
        }
        while (list.getFirstVisiblePosition() > 0 || list.getChildAt(0).getTop() < 0) {
            list.scrollListBy(-list.getHeight() / 4);
            settle(50);
        }
        settle(1500);
        list.jumpDrawablesToCurrentState();
    }

    /** Writes the view as drawn to target/screens/<name>.png. */
    public static File shot(View view, String name) throws Exception {
        ShadowLooper.idleMainLooper();
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 480, 800);
        }
        Bitmap bitmap = drawn(view);
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    public static File shot(Activity activity, String name) throws Exception {
        return shot(activity.getWindow().getDecorView(), name);
    }
}
