/*
 * Resolves which activity answers a launcher intent for this package, builds that activity from
 * its class name with the same intent, waits until it is idle and saves a picture of its window.
 */
package com.galreno.toastic;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start: does what Android does to open the app (the manifest's launcher activity,
 * through its Application) and writes a picture of the window to target/screens/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, PackageManager.MATCH_ALL).get(0);
        main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(launcher.activityInfo.name);
        // setup() takes the activity through create, start, resume and making it visible, as
        // launching it would.
        Activity activity = Robolectric.buildActivity(activityClass, main).setup().get();
        Screens.idleUntil(() -> true);
        File picture = Screens.shot(activity, "start");
        System.out.println("started " + activity.getClass().getName() + "; window: " + picture.getAbsolutePath());
    }
}
