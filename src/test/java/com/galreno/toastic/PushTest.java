/*
 * Feeds pushes to the receivers the manifest declares and checks what they leave behind.
 * PUSH_ALARM intents with complete alarm data become rows in PushAlarmDatabase's table. Parse's
 * RECEIVE intent posts a notification, and its OPEN intent starts ActivityMain and records an
 * analytics event. Every push carries its payload as a JSON string in the com.parse.Data extra,
 * built by push.
 */
package com.galreno.toastic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galreno.toastic.a.PushAlarmDatabase;
import com.galreno.toastic.main.ActivityMain;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** Delivers the intent as the push service would: to the receivers the manifest names for it. */
    private void deliver(Intent intent) {
        // Receivers are resolved from the manifest; an empty list fails with the action in the
        // message. Each receiver gets its own explicit copy of the intent, and the main looper is
        // idled so every onReceive has run before the caller checks.
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertFalse("a receiver for " + intent.getAction(), receivers.isEmpty());
        for (ResolveInfo receiver : receivers) {
            Intent explicit = new Intent(intent).setClassName(app, receiver.activityInfo.name);
            app.sendBroadcast(explicit);
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static Intent push(String action, JSONObject data) {
        // Scoped to the app's package, with an empty channel and the data as text.
        return new Intent(action).setPackage("com.galreno.morningdj").putExtra("com.parse.Channel", "")
                .putExtra("com.parse.Data", data.toString());
    }

    private JSONObject alarmData() throws Exception {
        // Every value is a string, even hour, minute and vibrate; dayOfWeek is a seven-character
        // string.
        return new JSONObject().put("hour", "7").put("minute", "15").put("ampm", "AM").put("dayOfWeek", "1000001")
                .put("label", "rise").put("vibrate", "true").put("djType", "myfriend").put("userObjectId", "u1")
                .put("mediaObjectId", "m1").put("sendFrom", "Ann").put("notificationId", "n1");
    }

    private Cursor pushedAlarms() {
        SQLiteDatabase db = new PushAlarmDatabase(app).getReadableDatabase();
        return db.query(PushAlarmDatabase.TABLE, PushAlarmDatabase.COLUMNS, null, null, null, null, null);
    }

    @Test
    public void aPushedAlarmIsStoredAsSent() throws Exception {
        deliver(push("com.galreno.morningdj.PUSH_ALARM", alarmData()));
        Cursor rows = pushedAlarms();
        // Columns are read by index: 0 holds hour "7", 3 dayOfWeek, 9 sendFrom and 10
        // notificationId, in the order of PushAlarmDatabase.COLUMNS.
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals("7", rows.getString(0));
        assertEquals("1000001", rows.getString(3));
        assertEquals("Ann", rows.getString(9));
        assertEquals("n1", rows.getString(10));
    }

    @Test
    public void aPushedAlarmWithBadDataIsOnlyLogged() throws Exception {
        JSONObject missing = alarmData();
        // With label removed, nothing is stored.
        missing.remove("label");
        deliver(push("com.galreno.morningdj.PUSH_ALARM", missing));
        assertEquals(0, pushedAlarms().getCount());
    }

    @Test
    public void aPushNotificationShowsAndOpensTheMainScreen() throws Exception {
        Backend.reset();
        JSONObject data = new JSONObject().put("alert", "Ann woke up to your song").put("sendFrom", "Ann");
        deliver(push("com.parse.push.intent.RECEIVE", data));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals("Ann woke up to your song",
                shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence("android.text").toString());

        // Another push comes before the first is opened: the open still names the first's sender.
        deliver(push("com.parse.push.intent.RECEIVE", new JSONObject().put("alert", "Bob liked").put("sendFrom", "Bob")));
        // The open carries the first push's data, delivered after Bob's second RECEIVE. The
        // started activity must be ActivityMain with CallFrom set to "Notification".
        deliver(push("com.parse.push.intent.OPEN", data));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), opened.getComponent().getClassName());
        assertEquals("Notification", opened.getStringExtra("CallFrom"));
        // The open is recorded as an AnalyticsEvent whose dimensions value is "1". It is polled
        // because it lands asynchronously, and its label must be Ann, not Bob.
        ParseQuery<ParseObject> opens = ParseQuery.getQuery("AnalyticsEvent").whereEqualTo("dimensions.value", "1");
        Screens.idleUntil(() -> opens.count() == 1);
        assertEquals("Ann", opens.getFirst().getMap("dimensions").get("label"));
    }
}
