/*
 * Keeps two local SQLite lists of object id strings, one for media and one for users, in separate
 * tables of the same shape. Each method opens the database, does one query or write and closes it
 * again, so the save methods run their has-check first, and that check has closed the database
 * before the write reopens it. Saving an id that is already stored does not add a second row.
 */
package com.galreno.toastic.media;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galreno.toastic.widget.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class ObjectIdCache extends SQLiteOpenHelper {

	private static final String DB_NAME = "Cache.db";
	private static final int DB_VERSION = 1;
	private final static String MEDIA_TABLE = "MediaObjectId";
	private final static String USER_TABLE = "UserObjectId";

	private Context context;
	/**
	 * Both queries read only the _objectId column, so index 0 in every cursor here is that id.
	 */
	String[] mediaColumns = {"_objectId"};
	String[] userColumns = {"_objectId"};
	
	public ObjectIdCache(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id is the autoincrement key that getMediaObjectId looks rows up by; _objectId holds the
		// stored string.
		String SQL = "CREATE TABLE IF NOT EXISTS MediaObjectId( "
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "_objectId TEXT);";
		db.execSQL(SQL);
		
		SQL = "CREATE TABLE IF NOT EXISTS UserObjectId( "
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "_objectId TEXT);";
		db.execSQL(SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Runs only when DB_VERSION is raised above the stored version; both tables end up dropped
		// and rebuilt empty, so every cached id is lost.
		String dropSql = "DROP TABLE MediaObjectId";
		db.execSQL(dropSql);
		onCreate(db);
		dropSql = "DROP TABLE UserObjectId";
		db.execSQL(dropSql);
		onCreate(db);
	}

	/**
	 * Removes the whole database file, both tables included; the next getWritableDatabase call
	 * runs onCreate again.
	 */
	public void deleteDatabase() {
		context.deleteDatabase(DB_NAME);
	}

	
	/*
	 * table MediaObjectId
	 */
	public void saveMediaObjectId(String object_id) {
		// hasMediaObjectId returns 1 when any row matches, so a known id goes to the update path
		// and only a new id is inserted.
		if (hasMediaObjectId(object_id) != 0) {
			updateMediaObjectId(object_id);
		} else {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("_objectId", object_id);
			db.insert(MEDIA_TABLE, null, values);
			db.close();
		}
	}

	/**
	 * Deletes every row holding this id; an exception from opening or deleting is logged and not
	 * thrown to the caller.
	 */
	public void deleteMediaObjectId(String object_id) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			String[] selectionArgs = { object_id };
			db.delete(MEDIA_TABLE, "_objectId=?", selectionArgs);
			db.close();
		} catch (Exception e) {
			LogUtil.info("debug", "no this row");
		}

	}

	public void updateMediaObjectId(String object_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		String[] selectionArgs = { object_id };
		values.put("_objectId", object_id);
		db.update(MEDIA_TABLE, values, "_objectId=?", selectionArgs);
		db.close();
	}
	
	/**
	 * Returns 1 if any row matches and 0 if none, never a count; two rows with the same id still
	 * give 1.
	 */
	public int hasMediaObjectId(String object_id) {
		String[] selectionArgs = { object_id };
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.query(MEDIA_TABLE, mediaColumns, "_objectId=?",
				selectionArgs, null, null, null);
		if (cursor.getCount() == 0) {
			cursor.close();
			db.close();
			return 0;
		} else {
			cursor.close();
			db.close();
			return 1;
		}
	}
	
	public void logMediaObjectIds() {
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.query(MEDIA_TABLE, mediaColumns, null,
				null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			LogUtil.info("debug", "the _objectId is " + cursor.getString(0));
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
	}
	
	/**
	 * Looks the row up by its autoincrement _id rather than by object id, so 1 means the first row
	 * inserted since the table was made. Returns an empty string when no row has that _id.
	 */
	public String getMediaObjectId(int id) {
		String object_id = "";
		String[] selectionArgs = { String.valueOf(id) };
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.query(MEDIA_TABLE, mediaColumns,
				"_id=?", selectionArgs, null, null, null);
		if (cursor.getCount() == 0) {
			cursor.close();
			db.close();
		} else {
			cursor.moveToFirst();
			object_id = cursor.getString(0);
			cursor.close();
			db.close();
		}
		return object_id;
	}
	
	/*
	 * table UserObjectId
	 */
	
	public void saveUserObjectId(String object_id) {
		// Same save rule as the media table: an id already in UserObjectId is updated in place, a
		// new one is inserted.
		if (hasUserObjectId(object_id) != 0) {
			updateUserObjectId(object_id);
		} else {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("_objectId", object_id);
			db.insert(USER_TABLE, null, values);
			db.close();
		}
	}

	public void deleteUserObjectId(String object_id) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			String[] selectionArgs = { object_id };
			db.delete(USER_TABLE, "_objectId=?", selectionArgs);
			db.close();
		} catch (Exception e) {
			LogUtil.info("debug", "no this row");
		}

	}

	public void updateUserObjectId(String object_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		String[] selectionArgs = { object_id };
		values.put("_objectId", object_id);
		db.update(USER_TABLE, values, "_objectId=?", selectionArgs);
		db.close();
	}
	
	public int hasUserObjectId(String object_id) {
		String[] selectionArgs = { object_id };
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.query(USER_TABLE, userColumns, "_objectId=?",
				selectionArgs, null, null, null);
		if (cursor.getCount() == 0) {
			cursor.close();
			db.close();
			return 0;
		} else {
			cursor.close();
			db.close();
			return 1;
		}
	}
	
	public void logUserObjectIds() {
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.query(USER_TABLE, userColumns, null,
				null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			LogUtil.info("debug", "the _objectId is " + cursor.getString(0));
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
	}
	
	/**
	 * Collects every stored user id in the order the query returns them; on an empty table the
	 * cursor starts past the end, giving an empty list.
	 */
	public List<String> getUserObjectIds() {
		List<String> object_ids = new ArrayList<String>();
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.query(USER_TABLE, userColumns, null, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			object_ids.add(cursor.getString(0));
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		return object_ids;
	}	
}
