package com.galreno.toastic.a;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The alarms that reach the app as pushes, stored as they were sent (AlarmReceiver), one row a
 * push.
 */
public class PushAlarmDatabase extends SQLiteOpenHelper {

	public static final String TABLE = "PushAlarm";
	public static final String[] COLUMNS = { "hour", "minute", "ampm", "dayOfWeek", "label", "vibrate", "djType",
			"userObjectId", "mediaObjectId", "sendFrom", "notificationId" };

	public PushAlarmDatabase(Context context) {
		super(context, "pushAlarm.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT");
		for (String column : COLUMNS) {
			sql.append(", ").append(column).append(" TEXT");
		}
		db.execSQL(sql.append(")").toString());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Stores one pushed alarm; the values come in the order of COLUMNS. */
	public void insert(String hour, String minute, String ampm, String dayOfWeek, String label, String vibrate, String djType,
			String userObjectId, String mediaObjectId, String sendFrom, String notificationId) {
		String[] fields = { hour, minute, ampm, dayOfWeek, label, vibrate, djType, userObjectId, mediaObjectId, sendFrom,
				notificationId };
		ContentValues values = new ContentValues();
		for (int i = 0; i < COLUMNS.length; i++) {
			values.put(COLUMNS[i], fields[i]);
		}
		getWritableDatabase().insert(TABLE, null, values);
	}
}
