/*
 * Exercises the alarm list and the scheduler behind it. setUp resets the backend and creates the
 * tester user; each test then stores alarms through AlarmScheduler and their DJ and media details
 * through AlarmDatabase, keyed by the same alarm id, before opening the list from the main
 * activity. The checks cover the on/off sticker and the AlarmManager entry it adds or removes,
 * deletion by swipes built from raw touch events, the name each row shows for different alarm
 * kinds, including a view rebound while a lookup is still pending, and the ring times the
 * scheduler computes.
 */
package com.galreno.toastic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.TextView;

import com.galreno.morningdj.R;
import com.galreno.toastic.alarm.AlarmDatabase;
import com.galreno.toastic.alarm.SlideListView;
import com.galreno.toastic.deskclock.Alarm;
import com.galreno.toastic.deskclock.AlarmScheduler;
import com.galreno.toastic.main.ActivityMain;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlarmListTest {

    private Context app;
    /**
     * Robolectric's shadow records what is handed to AlarmManager, so getNextScheduledAlarm tells
     * whether any alarm is still pending.
     */
    private ShadowAlarmManager alarmManager;

    @Before
    public void setUp() throws Exception {
        Backend.reset();
        app = RuntimeEnvironment.getApplication();
        alarmManager = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Fixtures.user("1000001", "Morning Tester");
    }

    /**
     * Builds an enabled alarm that is not yet stored; a days mask of 0 makes it ring once, which
     * the last test confirms through alarmFired.
     */
    private Alarm alarm(int hour, int minutes, int daysMask) {
        Alarm alarm = new Alarm();
        alarm.enabled = true;
        alarm.hour = hour;
        alarm.minutes = minutes;
        alarm.repeatDays = new Alarm.RepeatDays(daysMask);
        alarm.label = "stand up";
        return alarm;
    }

    @Test
    public void theListTurnsAnAlarmOffAndOnAndASwipeDeletesIt() throws Exception {
        Alarm alarm = alarm(6, 45, 0);
        // addAlarm gives the alarm its id, which then keys the database row so the list can show
        // this alarm's DJ.
        AlarmScheduler.addAlarm(app, alarm);
        AlarmDatabase db = new AlarmDatabase(app);
        db.saveAlarm(alarm.id, "1000001", "", "", "", "audio", "myself", "", "");
        db.close();

        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.alarmlist).performClick();
        Screens.idleUntil(() -> main.findViewById(R.id.alarmlist_cell_sticker) != null);
        Screens.shot(main, "alarm_list_one");

        // One tap on the sticker takes effect at once: the stored alarm turns off, the
        // AlarmManager entry goes and the block overlay shows, all checked before any waiting.
        main.findViewById(R.id.alarmlist_cell_sticker).performClick();
        assertFalse(AlarmScheduler.getAlarm(app, alarm.id).enabled);
        assertNull(alarmManager.getNextScheduledAlarm());
        assertEquals(View.VISIBLE, main.findViewById(R.id.alarmlist_cell_block).getVisibility());
        // The wait between taps lets anything the first toggle left pending run before the second
        // tap turns the alarm back on and schedules it again.
        Screens.idleUntil(() -> true);
        main.findViewById(R.id.alarmlist_cell_sticker).performClick();
        assertTrue(AlarmScheduler.getAlarm(app, alarm.id).enabled);
        assertNotNull(alarmManager.getNextScheduledAlarm());

        SlideListView list = (SlideListView) main.findViewById(R.id.alarmlist_listview);
        // Drags row 0 from x 300 to 40 over 400 ms; the slide deletes the alarm and clears its
        // scheduled entry.
        swipe(list, 0, 300, 40, 400);
        assertNull(AlarmScheduler.getAlarm(app, alarm.id));
        assertNull(alarmManager.getNextScheduledAlarm());
    }

    /**
     * Drags the row sideways from one x to another over the given time, with a move every 40 px,
     * and lets the list slide it out.
     */
    private void swipe(SlideListView list, int rowIndex, int fromX, int toX, int millis) throws Exception {
        View row = list.getChildAt(rowIndex);
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // One move every 40 px: from 300 to 40 gives 260 / 40 = 6 moves at x 260, 220, 180, 140,
        // 100 and 60, and from 300 to 220 gives 2; a remainder is dropped, so the last stretch
        // comes only with the up event.
        int steps = (fromX - toX) / 40;
        for (int i = 1; i <= steps; i++) {
            // Event times split the span into steps + 1 equal parts, leaving a gap before the up:
            // 400 ms with 6 moves puts them at 57, 114, up to 342 ms after the down.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + millis * i / (steps + 1), MotionEvent.ACTION_MOVE,
                    fromX - 40 * i, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, toX, y, 0));
        // Thirty 100 ms steps move the main looper's clock on three seconds, with a picture drawn
        // after each step, before the caller checks what the slide did.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Screens.shot(list.getRootView(), "alarm_list_swiped"); // the display draws the sliding row
        }
    }

    @Test
    public void eachRowShowsItsOwnDjAndAQuickFlingDeletesIt() throws Exception {
        ParseUser plain = Fixtures.user("3001", "No Picture");
        plain.remove("sticker");
        plain.save();
        Fixtures.user("1000001", "Morning Tester");
        ParseObject post = Fixtures.post("audio", "public", "rise");
        Alarm fromPost = alarm(6, 0, 0);
        AlarmScheduler.addAlarm(app, fromPost);
        Alarm random = alarm(7, 0, 0);
        AlarmScheduler.addAlarm(app, random);
        Alarm friend = alarm(8, 0, 0);
        AlarmScheduler.addAlarm(app, friend);
        Alarm gone = alarm(9, 0, 0);
        AlarmScheduler.addAlarm(app, gone);
        // Each alarm gets a different DJ source: one of the tester's posts, a random pick, a
        // followed user without a picture, and a user id that matches no seeded account.
        AlarmDatabase db = new AlarmDatabase(app);
        db.saveAlarm(fromPost.id, "1000001", "", "", "", "audio", "singlemedia", "", post.getObjectId());
        db.saveAlarm(random.id, "", "", "", "", "", "allrandom", "", "");
        db.saveAlarm(friend.id, "3001", "", "", "", "", "myfriend", "", "");
        db.saveAlarm(gone.id, "9999", "", "", "", "", "myfriend", "", ""); // a DJ who has left
        db.close();

        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.alarmlist).performClick();
        Screens.idleUntil(() -> main.findViewById(R.id.alarmlist_listview) != null
                && ((SlideListView) main.findViewById(R.id.alarmlist_listview)).getChildCount() >= 3);
        SlideListView list = (SlideListView) main.findViewById(R.id.alarmlist_listview);
        // The DJ without a picture shows with the empty picture.
        Screens.idleUntil(() -> rowName(list, friend.id).equals("No Picture"));
        Screens.shot(main, "alarm_list_rows");

        // A row bound to the post's alarm and at once reused for the random one, as a scroll does,
        // keeps the random one's name when the post's lookup lands.
        CursorAdapter adapter = (CursorAdapter) list.getAdapter();
        // A null convertView makes the adapter build a new row and start its lookup; the next call
        // hands that same view back rebound to the random alarm, so a late result for the post
        // must not overwrite it.
        View reused = adapter.getView(position(adapter, fromPost.id), null, list);
        adapter.getView(position(adapter, random.id), reused, list);
        // A second, separate row for the post's alarm shows when its lookup has landed, since the
        // reused row itself must never change.
        View fresh = adapter.getView(position(adapter, fromPost.id), null, list);
        // Binding the alarm whose DJ has no account too must not throw while the other lookups are
        // still running.
        adapter.getView(position(adapter, gone.id), null, list);
        Screens.idleUntil(() -> name(fresh).equals("Morning Tester"));
        Screens.settle(1000);
        assertEquals("All Random", name(reused));

        // A short quick fling slides the row out.
        swipe(list, 0, 300, 220, 40);
        assertEquals(3, AlarmScheduler.getAlarmsCursor(app).getCount());
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.alarmlist_cell_name)).getText().toString();
    }

    /**
     * Finds a position by reading the alarm id from each cursor row in turn; an AssertionError
     * names the id when no row has it.
     */
    private static int position(CursorAdapter adapter, int alarmId) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (new Alarm((Cursor) adapter.getItem(i)).id == alarmId) return i;
        }
        throw new AssertionError("no row for alarm " + alarmId);
    }

    private static String rowName(SlideListView list, int alarmId) {
        // Adapter positions count from the top of the data, child indexes from the first visible
        // row, so the difference picks the view on screen.
        return name(list.getChildAt(position((CursorAdapter) list.getAdapter(), alarmId) - list.getFirstVisiblePosition()));
    }

    @Test
    public void ringTimesFollowTheDayTheHourAndTheRepeatDays() {
        // Times two minutes either side of now: the later one should ring today, the earlier one
        // only tomorrow.
        Calendar now = Calendar.getInstance();
        Calendar later = (Calendar) now.clone();
        later.add(Calendar.MINUTE, 2);
        Calendar earlier = (Calendar) now.clone();
        earlier.add(Calendar.MINUTE, -2);

        Calendar rings = Calendar.getInstance();
        rings.setTimeInMillis(AlarmScheduler.addAlarm(app, alarm(later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE), 0)));
        assertEquals(later.get(Calendar.DAY_OF_YEAR), rings.get(Calendar.DAY_OF_YEAR));
        assertTrue(rings.getTimeInMillis() > now.getTimeInMillis());

        rings.setTimeInMillis(AlarmScheduler.addAlarm(app, alarm(earlier.get(Calendar.HOUR_OF_DAY), earlier.get(Calendar.MINUTE), 0)));
        // Whole hours ahead: a time two minutes gone rings a little under 23 h 58 min later, which
        // integer division turns into 23.
        long hours = (rings.getTimeInMillis() - now.getTimeInMillis()) / 3600000;
        assertTrue("rings the next day, " + hours + " h ahead", hours >= 23 && hours < 24);

        // Bit 0 is Monday, bit 6 Sunday: only Sunday.
        rings.setTimeInMillis(AlarmScheduler.addAlarm(app, alarm(7, 0, 1 << 6)));
        // Whatever weekday the test runs on, a Sunday-only alarm lands on a Sunday at 7, no more
        // than a week ahead.
        assertEquals(Calendar.SUNDAY, rings.get(Calendar.DAY_OF_WEEK));
        assertEquals(7, rings.get(Calendar.HOUR_OF_DAY));
        assertTrue(rings.getTimeInMillis() - now.getTimeInMillis() <= 7L * 24 * 3600000);

        // A one-time alarm that rang is off; a repeating one stays on.
        Alarm once = alarm(8, 0, 0);
        AlarmScheduler.addAlarm(app, once);
        // Calling alarmFired directly turns the mask-0 alarm off but leaves the mask-1 alarm on.
        AlarmScheduler.alarmFired(app, once);
        assertFalse(AlarmScheduler.getAlarm(app, once.id).enabled);
        Alarm weekly = alarm(8, 0, 1);
        AlarmScheduler.addAlarm(app, weekly);
        AlarmScheduler.alarmFired(app, weekly);
        assertTrue(AlarmScheduler.getAlarm(app, weekly.id).enabled);
    }
}
