package com.galreno.toastic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.galreno.morningdj.R;
import com.galreno.toastic.alarm.AlarmDatabase;
import com.galreno.toastic.alarm.SlideListView;
import com.galreno.toastic.deskclock.Alarm;
import com.galreno.toastic.deskclock.AlarmScheduler;
import com.galreno.toastic.main.ActivityMain;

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
    private ShadowAlarmManager alarmManager;

    @Before
    public void setUp() throws Exception {
        Backend.reset();
        app = RuntimeEnvironment.getApplication();
        alarmManager = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Fixtures.user("1000001", "Morning Tester");
    }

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
        AlarmScheduler.addAlarm(app, alarm);
        AlarmDatabase db = new AlarmDatabase(app);
        db.saveAlarm(alarm.id, "1000001", "", "", "", "audio", "myself", "", "");
        db.close();

        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.alarmlist).performClick();
        Screens.idleUntil(() -> main.findViewById(R.id.alarmlist_cell_sticker) != null);
        Screens.shot(main, "alarm_list_one");

        main.findViewById(R.id.alarmlist_cell_sticker).performClick();
        assertFalse(AlarmScheduler.getAlarm(app, alarm.id).enabled);
        assertNull(alarmManager.getNextScheduledAlarm());
        assertEquals(View.VISIBLE, main.findViewById(R.id.alarmlist_cell_block).getVisibility());
        Screens.idleUntil(() -> true);
        main.findViewById(R.id.alarmlist_cell_sticker).performClick();
        assertTrue(AlarmScheduler.getAlarm(app, alarm.id).enabled);
        assertNotNull(alarmManager.getNextScheduledAlarm());

        SlideListView list = (SlideListView) main.findViewById(R.id.alarmlist_listview);
        View row = list.getChildAt(0);
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
        for (int x = 280; x >= 40; x -= 40) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 - x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 40, y, 0));
        for (int i = 0; i < 50 && AlarmScheduler.getAlarm(app, alarm.id) != null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Screens.shot(main, "alarm_list_swiped"); // the display draws the sliding row
        }
        assertNull(AlarmScheduler.getAlarm(app, alarm.id));
        assertNull(alarmManager.getNextScheduledAlarm());
    }

    @Test
    public void ringTimesFollowTheDayTheHourAndTheRepeatDays() {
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
        long hours = (rings.getTimeInMillis() - now.getTimeInMillis()) / 3600000;
        assertTrue("rings the next day, " + hours + " h ahead", hours >= 23 && hours < 24);

        // Bit 0 is Monday, bit 6 Sunday: only Sunday.
        rings.setTimeInMillis(AlarmScheduler.addAlarm(app, alarm(7, 0, 1 << 6)));
        assertEquals(Calendar.SUNDAY, rings.get(Calendar.DAY_OF_WEEK));
        assertEquals(7, rings.get(Calendar.HOUR_OF_DAY));
        assertTrue(rings.getTimeInMillis() - now.getTimeInMillis() <= 7L * 24 * 3600000);

        // A one-time alarm that rang is off; a repeating one stays on.
        Alarm once = alarm(8, 0, 0);
        AlarmScheduler.addAlarm(app, once);
        AlarmScheduler.alarmFired(app, once);
        assertFalse(AlarmScheduler.getAlarm(app, once.id).enabled);
        Alarm weekly = alarm(8, 0, 1);
        AlarmScheduler.addAlarm(app, weekly);
        AlarmScheduler.alarmFired(app, weekly);
        assertTrue(AlarmScheduler.getAlarm(app, weekly.id).enabled);
    }
}
