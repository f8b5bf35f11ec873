/*
 * Follows alarms from creation to ringing against the local backend. setUp seeds a DJ with one
 * public audio post and then the tester user. The main test makes an alarm through the arc menu
 * and the time dial, checks what AlarmScheduler stores and hands to AlarmManager, sends the
 * scheduled broadcast by hand to open the ringing screen, and checks the media it plays and the
 * wake-up record it writes. The other tests cover a random-list alarm with no list, a video alarm
 * whose music cannot be loaded, and the DJ chooser that saves the random list to shared
 * preferences.
 */
package com.galreno.toastic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.galreno.morningdj.R;
import com.galreno.toastic.alarm.AlarmDatabase;
import com.galreno.toastic.alarm.RandomAlarm;
import com.galreno.toastic.deskclock.Alarm;
import com.galreno.toastic.deskclock.AlarmAlertFullScreen;
import com.galreno.toastic.deskclock.AlarmScheduler;
import com.galreno.toastic.main.ActivityMain;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlarmTest {

    private Context app;

    @Before
    public void setUp() throws Exception {
        Backend.reset();
        app = RuntimeEnvironment.getApplication();
        Fixtures.user("2001", "DJ One");
        Fixtures.post("audio", "public", "wake up song");
        Fixtures.user("1000001", "Morning Tester");
    }

    /**
     * A down and an up 50 ms apart at one point make a tap at a chosen position, which the dial
     * needs and performClick cannot give.
     */
    private static void touch(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void newAlarmFromTheArcMenuIsSavedScheduledAndRings() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Screens.idleUntil(() -> true);
        // Two taps on the arc menu's children, index 0 then 4, lead to the alarm editor.
        main.arcMenu.getChildAt(0).performClick();
        main.arcMenu.getChildAt(4).performClick();
        Screens.idleUntil(() -> main.findViewById(R.id.editalarm_seekArc) != null);

        // 7:30 on the dial is 225 degrees clockwise from the top.
        View arc = main.findViewById(R.id.editalarm_seekArc);
        double angle = Math.toRadians(225);
        // Screen y grows downward, so a point 100 px out at angle a clockwise from the top sits at
        // centre x + 100 sin a and centre y − 100 cos a; at 225° that is about 71 px left of and
        // 71 px below the centre.
        touch(arc, (float) (arc.getWidth() / 2 + 100 * Math.sin(angle)), (float) (arc.getHeight() / 2 - 100 * Math.cos(angle)));
        assertEquals("07:30", ((TextView) main.findViewById(R.id.editalarm_time)).getText().toString());
        CheckBox pm = (CheckBox) main.findViewById(R.id.editalarm_pm_icon);
        // The PM box is ticked only when it is not already, so the time is 19:30 however the box
        // started.
        if (!pm.isChecked()) pm.performClick();
        ((CheckBox) main.findViewById(R.id.editalarm_mon_icon)).performClick();
        Screens.shot(main, "alarm_edit");
        shadowOf(main).clickMenuItem(R.id.edit_done);
        Screens.idleUntil(() -> true);

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Alarm set for"));
        Cursor alarms = AlarmScheduler.getAlarmsCursor(app);
        assertEquals(1, alarms.getCount());
        alarms.moveToFirst();
        Alarm alarm = new Alarm(alarms);
        assertEquals(19, alarm.hour);
        assertEquals(30, alarm.minutes);
        assertEquals(1, alarm.repeatDays.mask);
        Calendar rings = Calendar.getInstance();
        // The shadow's next entry holds both the trigger time checked here and the PendingIntent
        // sent by hand later on.
        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        rings.setTimeInMillis(scheduled.getTriggerAtMs());
        assertEquals(Calendar.MONDAY, rings.get(Calendar.DAY_OF_WEEK));
        assertEquals(19, rings.get(Calendar.HOUR_OF_DAY));

        // The DJ's post is fetched for the alarm.
        AlarmDatabase db = new AlarmDatabase(app);
        // The media URL is filled in only once the DJ's post has been fetched, so the test waits
        // until it ends in the post's file name.
        Screens.idleUntil(() -> db.getMediaUrl(alarm.id).endsWith("media.m4a"));
        assertEquals("2001", db.getUniqueId(alarm.id));
        Screens.shot(main, "alarm_list");

        // The time comes: the AlarmManager hands the alarm on, the ringing screen opens.
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first means the later getNextScheduledAlarm can only return what is scheduled
        // after the ring; the saved intent is then broadcast by hand as if the time had come.
        alarmManager.cancel(scheduled.operation);
        app.sendBroadcast(shadowOf(scheduled.operation).getSavedIntent());
        Intent ring = Screens.nextStarted(shadowOf(RuntimeEnvironment.getApplication()));
        assertEquals(AlarmAlertFullScreen.class.getName(), ring.getComponent().getClassName());
        AlarmAlertFullScreen ringing = Robolectric.buildActivity(AlarmAlertFullScreen.class, ring).setup().get();
        Screens.shot(ringing, "alarm_ringing");
        // It plays the DJ's post from the downloaded file and records that the post woke me.
        String media = db.getMediaUrl(alarm.id);
        assertTrue(new java.io.File(media).exists());
        // The media URL now names a downloaded local file, and the video view was given that same
        // path.
        assertEquals(media, shadowOf((android.widget.VideoView) ringing.findViewById(R.id.mediaView)).getVideoPath());
        ParseObject post = ParseQuery.getQuery("Media").whereEqualTo("description", "wake up song").getFirst();
        assertEquals(post.getObjectId(), db.getMediaObjectId(alarm.id));
        // The ring writes one UserWakeUp row pointing at the post that played.
        Screens.idleUntil(() -> ParseQuery.getQuery("UserWakeUp").whereEqualTo("media", post).count() == 1);
        // A repeating alarm is set again for next Monday.
        rings.setTimeInMillis(shadowOf(alarmManager).getNextScheduledAlarm().getTriggerAtMs());
        assertEquals(Calendar.MONDAY, rings.get(Calendar.DAY_OF_WEEK));
        assertEquals(19, rings.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, rings.get(Calendar.MINUTE));
    }

    /** A six o'clock alarm, scheduled and stored with its DJ and media as the editor stores one. */
    private Alarm sixOClock(String uniqueId, String mediaUrl, String musicUrl, String mediaType, String type) {
        Alarm alarm = new Alarm();
        alarm.hour = 6;
        alarm.repeatDays = new Alarm.RepeatDays(0);
        alarm.label = "";
        AlarmScheduler.addAlarm(app, alarm);
        AlarmDatabase db = new AlarmDatabase(app);
        // The id from addAlarm keys the database row, so the stored DJ and media belong to the
        // scheduled alarm.
        db.saveAlarm(alarm.id, uniqueId, mediaUrl, "", musicUrl, mediaType, type, "", "");
        db.close();
        return alarm;
    }

    @Test
    public void aRandomListAlarmWithNoListTakesARandomPost() throws Exception {
        Alarm alarm = sixOClock("", "", "", "", "randomlist");
        AlarmDatabase db = new AlarmDatabase(app);
        // With no saved list, the only post on the backend, DJ One's audio, is the one the alarm
        // is given.
        new RandomAlarm(app, alarm, "", "randomlist");
        Screens.idleUntil(() -> db.getMediaUrl(alarm.id).endsWith("media.m4a"));
        assertEquals("2001", db.getUniqueId(alarm.id));
    }

    @Test
    public void aVideoStreamAlarmWhoseMusicFailsShowsTheErrorPanel() throws Exception {
        java.io.File video = new java.io.File(app.getFilesDir(), "clip.mp4");
        // An empty file is enough for a video path; the music URL is one the test expects to fail
        // to load.
        new java.io.FileOutputStream(video).close();
        Alarm alarm = sixOClock("2001", video.getPath(), "http://127.0.0.1:1338/gone.m4a", "videoStream", "myfriend");
        AlarmAlertFullScreen ringing = Robolectric.buildActivity(AlarmAlertFullScreen.class,
                new Intent(app, AlarmAlertFullScreen.class).putExtra(AlarmScheduler.ALARM_ID, alarm)).setup().get();
        Screens.idleUntil(() -> true);
        Screens.shot(ringing, "alarm_ringing_error");
        // The failure shows as the media view being GONE.
        assertEquals(View.GONE, ringing.findViewById(R.id.mediaView).getVisibility());
    }

    @Test
    public void theDjChoiceListsMeAndWhomIFollowAndTheRandomListIsSaved() throws Exception {
        // I have no picture.
        ParseUser.getCurrentUser().remove("sticker");
        ParseUser.getCurrentUser().save();
        ParseUser dj = com.parse.ParseQuery.getUserQuery().whereEqualTo("uniqueId", "2001").getFirst();
        new com.galreno.toastic.media.RelationshipHandler().addRelationship(dj);
        // The follow must reach the backend before the app opens, so that the chooser can list the
        // followed DJ.
        Screens.idleUntil(() -> com.parse.ParseQuery.getQuery("UserRelationShip").count() == 1);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.arcMenu.getChildAt(0).performClick();
        main.arcMenu.getChildAt(4).performClick();
        Screens.idleUntil(() -> main.findViewById(R.id.editalarm_sticker) != null);
        main.findViewById(R.id.editalarm_sticker).performClick();
        Screens.idleUntil(() -> main.findViewById(R.id.expan_listview) != null);
        ExpandableListView djs = (ExpandableListView) main.findViewById(R.id.expan_listview);
        // Random, then my list: me and the DJ I follow.
        Screens.idleUntil(() -> djs.getExpandableListAdapter() != null && djs.getExpandableListAdapter().getChildrenCount(1) == 2);
        assertEquals("DJ One", ((TextView) djs.getExpandableListAdapter().getChildView(1, 1, false, null, djs)
                .findViewById(R.id.left_content_text)).getText().toString());
        Screens.shot(main, "alarm_djs");

        // A tap on the random row opens the random list.
        View random = djs.getChildAt(1);
        // The touch goes to the list at the row's centre, rather than clicking the row, so the
        // list's own touch handling picks the item.
        touch(djs, random.getWidth() / 2f, random.getTop() + random.getHeight() / 2f);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200)); // the list's press
        Screens.idleUntil(() -> main.findViewById(R.id.dj_listview) != null
                && ((ListView) main.findViewById(R.id.dj_listview)).getChildCount() == 1);
        ListView randomList = (ListView) main.findViewById(R.id.dj_listview);
        randomList.getChildAt(0).findViewById(R.id.right_content_checkbox).performClick();
        shadowOf(main).clickMenuItem(R.id.edit_done);
        // Ticking the only listed DJ and pressing done saves the pick as a JSON array of uniqueId
        // objects under the key id.
        assertEquals("[{\"uniqueId\":\"2001\"}]", app.getSharedPreferences("randomList", 0).getString("id", ""));
    }
}
