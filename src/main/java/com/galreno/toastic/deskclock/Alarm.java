package com.galreno.toastic.deskclock;

import android.database.Cursor;
import android.net.Uri;

import java.io.Serializable;
import java.util.Calendar;

/**
 * One alarm as AlarmScheduler stores it: id (-1 until it is stored), on or off, the time of day
 * (24-hour), the days it repeats on, vibrate, its note and its sound.
 */
public final class Alarm implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The columns of AlarmScheduler's table, in the order the cursor constructor reads them. */
    public static final String ID = "_id";
    public static final String HOUR = "hour";
    public static final String MINUTES = "minutes";
    public static final String DAYS_OF_WEEK = "daysofweek";
    public static final String ALARM_TIME = "alarmtime";
    public static final String ENABLED = "enabled";
    public static final String VIBRATE = "vibrate";
    public static final String MESSAGE = "message";
    public static final String ALERT = "alert";
    public static final String[] QUERY_COLUMNS = { ID, HOUR, MINUTES, DAYS_OF_WEEK, ALARM_TIME, ENABLED, VIBRATE, MESSAGE, ALERT };

    public int id = -1;
    public boolean enabled;
    public int hour;
    public int minutes;
    public RepeatDays repeatDays = new RepeatDays(0);
    public long time;
    public boolean vibrate;
    public String label = "";
    public transient Uri alert;

    public Alarm() {
        Calendar c = Calendar.getInstance();
        hour = c.get(Calendar.HOUR_OF_DAY);
        minutes = c.get(Calendar.MINUTE);
        vibrate = true;
    }

    public Alarm(Cursor c) {
        id = c.getInt(0);
        hour = c.getInt(1);
        minutes = c.getInt(2);
        repeatDays = new RepeatDays(c.getInt(3));
        time = c.getLong(4);
        enabled = c.getInt(5) == 1;
        vibrate = c.getInt(6) == 1;
        label = c.getString(7) == null ? "" : c.getString(7);
        alert = c.getString(8) == null ? null : Uri.parse(c.getString(8));
    }

    /**
     * The days an alarm repeats on: bit 0 is Monday, bit 6 Sunday. No bit set: it rings once.
     */
    public static final class RepeatDays implements Serializable {

        private static final long serialVersionUID = 1L;

        public int mask;

        public RepeatDays(int mask) {
            this.mask = mask;
        }

        public void set(int day, boolean set) {
            if (set) {
                mask |= (1 << day);
            } else {
                mask &= ~(1 << day);
            }
        }

        public boolean isRepeatSet() {
            return mask != 0;
        }

        /**
         * Days from the day of c to the next day in the mask, 0 when c's day is set; -1 when no
         * day is set.
         */
        public int getNextAlarm(Calendar c) {
            if (mask == 0) {
                return -1;
            }
            // Calendar's Monday is 2, Sunday 1: Monday becomes 0.
            int today = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            for (int dayCount = 0; dayCount < 7; dayCount++) {
                int day = (today + dayCount) % 7;
                if ((mask & (1 << day)) != 0) {
                    return dayCount;
                }
            }
            return -1;
        }
    }
}
