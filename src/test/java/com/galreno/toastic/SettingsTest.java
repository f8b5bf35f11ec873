/*
 * Exercises the settings page, reached from the home tab and the action2 menu item. Rows 0 and 2
 * load help pages into an in-app WebView, row 1 starts a plain-text mail for a bug report, and row
 * 3 logs out after a confirmation dialog. tapRow clicks a row by position and runs the main looper
 * once so the result can be checked straight away.
 */
package com.galreno.toastic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.galreno.morningdj.R;
import com.galreno.toastic.alarm.AlarmDatabase;
import com.galreno.toastic.deskclock.Alarm;
import com.galreno.toastic.deskclock.AlarmScheduler;
import com.galreno.toastic.init.ActivityIntro;
import com.galreno.toastic.main.ActivityMain;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    private ActivityMain main;

    @Before
    public void setUp() throws Exception {
        Backend.reset();
        Fixtures.user("1000001", "Morning Tester");
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The home tab is clicked and the looper run once before the menu item is used.
        main.findViewById(R.id.home).performClick();
        Screens.idleUntil(() -> true);
        shadowOf(main).clickMenuItem(R.id.action2);
        Screens.idleUntil(() -> main.findViewById(R.id.setting_listview) != null);
    }

    private void tapRow(int position) throws Exception {
        ListView list = (ListView) main.findViewById(R.id.setting_listview);
        // The child index doubles as the list position, which holds only while the list shows its
        // first rows unscrolled.
        list.performItemClick(list.getChildAt(position), position, position);
        Screens.idleUntil(() -> true);
    }

    @Test
    public void thePagesOpenInTheAppAndTheBugReportIsAMail() throws Exception {
        Screens.shot(main, "settings");
        tapRow(0);
        WebView page = (WebView) main.findViewById(R.id.webview);
        assertEquals("http://docs.example/help/Policy.html", shadowOf(page).getLastLoadedUrl());
        // Going back closes the page and shows the list again, which the next tapRow needs to find
        // its rows.
        main.onBackPressed();
        Screens.idleUntil(() -> true);
        tapRow(2);
        page = (WebView) main.findViewById(R.id.webview);
        assertEquals("http://docs.example/help/QA.html", shadowOf(page).getLastLoadedUrl());
        main.onBackPressed();
        Screens.idleUntil(() -> true);
        tapRow(1);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/plain", mail.getType());
        assertEquals("feedback@mailbox.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The mail body starts with the device's Android version line.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Android Version:"));
    }

    @Test
    public void logOutSignsOutCancelsEveryAlarmAndReturnsToTheIntro() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // One enabled alarm is both scheduled and saved in AlarmDatabase for the current user, so
        // logging out has something to cancel and delete.
        Alarm alarm = new Alarm();
        alarm.enabled = true;
        AlarmScheduler.addAlarm(app, alarm);
        AlarmDatabase db = new AlarmDatabase(app);
        db.saveAlarm(alarm.id, "1000001", "", "", "", "audio", "myself", "", "");
        db.close();

        tapRow(3);
        AlertDialog confirm = null;
        // The last AlertDialog among the shown dialogs is taken as the confirmation. If none was
        // shown, confirm stays null and the click throws.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof AlertDialog) confirm = (AlertDialog) shown;
        }
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idleUntil(() -> true);

        // After confirming, there is no current user, no scheduled alarm and no saved alarm, the
        // intro screen has been started and the main screen is finishing.
        assertNull(ParseUser.getCurrentUser());
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        assertTrue(new AlarmDatabase(app).getAlarmIds().isEmpty());
        assertEquals(ActivityIntro.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
