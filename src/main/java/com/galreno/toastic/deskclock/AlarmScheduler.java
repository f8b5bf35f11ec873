package com.galreno.toastic.deskclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.Calendar;

/**
 * Keeps the alarms (alarms.db) and sets each enabled one with the AlarmManager, which fires
 * AlarmAlertReceiver at its next time.
 */
public final class AlarmScheduler {

    public static final String ALARM_ID = "alarm_id";
    /** Cursors of the alarms follow this address: each change is announced on it. */
    public static final Uri CONTENT_URI = Uri.parse("content://com.galreno.morningdj/alarm");
    private static final String TABLE = "alarms";

    private AlarmScheduler() {
    }

    private static class AlarmStore extends SQLiteOpenHelper {
        AlarmStore(Context context) {
            super(context, "alarms.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (" + Alarm.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Alarm.HOUR + " INTEGER, " + Alarm.MINUTES + " INTEGER, " + Alarm.DAYS_OF_WEEK + " INTEGER, "
                    + Alarm.ALARM_TIME + " INTEGER, " + Alarm.ENABLED + " INTEGER, " + Alarm.VIBRATE + " INTEGER, "
                    + Alarm.MESSAGE + " TEXT, " + Alarm.ALERT + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private static SQLiteDatabase db(Context context) {
        return new AlarmStore(context.getApplicationContext()).getWritableDatabase();
    }

    private static ContentValues values(Alarm alarm) {
        ContentValues values = new ContentValues();
        values.put(Alarm.HOUR, alarm.hour);
        values.put(Alarm.MINUTES, alarm.minutes);
        values.put(Alarm.DAYS_OF_WEEK, alarm.repeatDays.mask);
        values.put(Alarm.ALARM_TIME, alarm.time);
        values.put(Alarm.ENABLED, alarm.enabled ? 1 : 0);
        values.put(Alarm.VIBRATE, alarm.vibrate ? 1 : 0);
        values.put(Alarm.MESSAGE, alarm.label);
        values.put(Alarm.ALERT, alarm.alert == null ? null : alarm.alert.toString());
        return values;
    }

    /** Stores a new alarm, gives it its id, sets it and returns when it rings next. */
    public static long addAlarm(Context context, Alarm alarm) {
        alarm.time = alarm.enabled ? calculateAlarm(alarm.hour, alarm.minutes, alarm.repeatDays).getTimeInMillis() : 0;
        alarm.id = (int) db(context).insert(TABLE, null, values(alarm));
        schedule(context, alarm);
        context.getContentResolver().notifyChange(CONTENT_URI, null);
        return alarm.time;
    }

    public static long updateAlarm(Context context, Alarm alarm) {
        alarm.time = alarm.enabled ? calculateAlarm(alarm.hour, alarm.minutes, alarm.repeatDays).getTimeInMillis() : 0;
        db(context).update(TABLE, values(alarm), Alarm.ID + "=?", new String[] { Integer.toString(alarm.id) });
        schedule(context, alarm);
        context.getContentResolver().notifyChange(CONTENT_URI, null);
        return alarm.time;
    }

    public static void enableAlarm(Context context, int id, boolean enabled) {
        Alarm alarm = getAlarm(context, id);
        if (alarm != null) {
            alarm.enabled = enabled;
            updateAlarm(context, alarm);
        }
    }

    public static void deleteAlarm(Context context, int id) {
        cancelAlarm(context, id);
        db(context).delete(TABLE, Alarm.ID + "=?", new String[] { Integer.toString(id) });
        context.getContentResolver().notifyChange(CONTENT_URI, null);
    }

    /** Takes the alarm off the AlarmManager; the stored alarm stays. */
    public static void cancelAlarm(Context context, int id) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent(context, id));
    }

    public static Alarm getAlarm(Context context, int id) {
        Cursor c = db(context).query(TABLE, Alarm.QUERY_COLUMNS, Alarm.ID + "=?", new String[] { Integer.toString(id) },
                null, null, null);
        try {
            return c.moveToFirst() ? new Alarm(c) : null;
        } finally {
            c.close();
        }
    }

    /** All alarms, by time of day: the alarm list's cursor. */
    public static Cursor getAlarmsCursor(Context context) {
        Cursor cursor = db(context).query(TABLE, Alarm.QUERY_COLUMNS, null, null, null, null,
                Alarm.HOUR + ", " + Alarm.MINUTES + ", " + Alarm.ID);
        cursor.setNotificationUri(context.getContentResolver(), CONTENT_URI);
        return cursor;
    }

    /** The alarm rang: a repeating one is set for its next day, a one-time one is turned off. */
    public static void alarmFired(Context context, Alarm alarm) {
        if (!alarm.repeatDays.isRepeatSet()) {
            alarm.enabled = false;
        }
        updateAlarm(context, alarm);
    }

    private static PendingIntent pendingIntent(Context context, int id) {
        Intent intent = new Intent(context, AlarmAlertReceiver.class);
        intent.putExtra(ALARM_ID, id);
        return PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void schedule(Context context, Alarm alarm) {
        if (!alarm.enabled) {
            cancelAlarm(context, alarm.id);
            return;
        }
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, alarm.time, pendingIntent(context, alarm.id));
        AlarmLog.logInfo("alarm " + alarm.id + " set for " + AlarmLog.formatTime(alarm.time));
    }

    /** The next time after now at hour:minute on one of the days (any day when none is set). */
    static Calendar calculateAlarm(int hour, int minute, Alarm.RepeatDays repeatDays) {
        Calendar c = Calendar.getInstance();
        int nowHour = c.get(Calendar.HOUR_OF_DAY);
        int nowMinute = c.get(Calendar.MINUTE);
        if (hour < nowHour || (hour == nowHour && minute <= nowMinute)) {
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        int addDays = repeatDays.getNextAlarm(c);
        if (addDays > 0) {
            c.add(Calendar.DAY_OF_WEEK, addDays);
        }
        return c;
    }
}
