/*
 * Stores pending upload jobs in a local SQLite table, one row per job keyed by a hash code string,
 * with the job's paths, track name, privacy, media type and description held as text. Each method
 * opens the database for one operation and closes it. Jobs are added only under a hash code not
 * yet stored, read back as a list of strings, rekeyed and removed by that code.
 */
package com.galreno.toastic.media;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galreno.toastic.widget.LogUtil;

import java.util.ArrayList;

public class UploadJobDb extends SQLiteOpenHelper {

	private static final String DB_NAME = "upload.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE_NAME = "job";
	private Context context;
	/**
	 * The order here is the contract for the whole class: insertJob writes by these indexes, and
	 * cursors from queries using this array return _hashCode at index 0 and _description at index
	 * 7.
	 */
	String[] COLUMNS = {"_hashCode", "_mediaPath", "_imagePath", "_musicPath", "_trackName", "_privacy", "_mediaType",
		"_description"};

	public UploadJobDb(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String SQL = "CREATE TABLE IF NOT EXISTS job( "
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "_hashCode TEXT,"
				+ "_mediaPath TEXT,"
				+ "_imagePath TEXT,"
				+ "_musicPath TEXT,"
				+ "_trackName TEXT,"
				+ "_privacy TEXT,"
				+ "_mediaType TEXT,"
				+ "_description TEXT);";
		db.execSQL(SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Runs only when DB_VERSION is raised; dropping and recreating the table discards every
		// queued job.
		String dropSql = "DROP TABLE job";
		db.execSQL(dropSql);
		onCreate(db);
	}

	public void deleteDatabase() {
		context.deleteDatabase(DB_NAME);
	}
	
	public void insertJob(
		String hashCode, 
		String mediaPath, 
		String imagePath, 
		String musicPath,
		String trackName,
		String privacy,
		String mediaType,
		String description
		) {
		
		// A hash code already present makes this call do nothing, so the first job stored under a
		// code is kept and later ones with the same code are ignored.
		if (hasJob(hashCode) == 0) {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(COLUMNS[0], hashCode);
			values.put(COLUMNS[1], mediaPath);
			values.put(COLUMNS[2], imagePath);
			values.put(COLUMNS[3], musicPath);
			values.put(COLUMNS[4], trackName);
			values.put(COLUMNS[5], privacy);
			values.put(COLUMNS[6], mediaType);
			values.put(COLUMNS[7], description);
			db.insert(TABLE_NAME, null, values);
			db.close();
		}
	}

	/**
	 * Any exception while opening or deleting is logged and not passed to the caller.
	 */
	public void deleteJob(String hashCode) {
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			String[] selectionArgs = { hashCode };
			db.delete(TABLE_NAME, "_hashCode=?", selectionArgs);
			db.close();
		} catch (Exception e) {
			LogUtil.info("debug", "no this row");
		}

	}
	
	/**
	 * Only the key changes; the other fields of the job stay as they were.
	 */
	public void updateHashCode(String oldHashCode, String newHashCode) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		String[] selectionArgs = { oldHashCode };
		values.put(COLUMNS[0], newHashCode);
		db.update(TABLE_NAME, values, "_hashCode=?", selectionArgs);
		db.close();
	}
	
	/**
	 * Gives 1 when at least one row has this code and 0 otherwise.
	 */
	public int hasJob(String hashCode) {
		String[] selectionArgs = { hashCode };
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.query(TABLE_NAME, COLUMNS, "_hashCode=?",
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
	
	public void logAllJobs() {
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.query(TABLE_NAME, COLUMNS, null,
				null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			LogUtil.info("debug", "the _hashCode is " + cursor.getString(0));
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
	}
	
	
	public ArrayList<String> getAllHashCodes() {
		ArrayList<String> arrayList = new ArrayList<String>();
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.query(TABLE_NAME, COLUMNS, null,
				null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			arrayList.add(cursor.getString(0));
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		return arrayList;
	}
	
	/**
	 * Returns the seven fields after the hash code, _mediaPath first and _description last, from
	 * the first matching row; a code with no row yields an empty list, so callers must check the
	 * size before indexing.
	 */
	public ArrayList<String> getJob(String hashCode) {
		ArrayList<String> arrayList = new ArrayList<String>();
		String[] selectionArgs = { String.valueOf(hashCode) };
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.query(TABLE_NAME, COLUMNS,
				"_hashCode=?", selectionArgs, null, null, null);
		if (cursor.getCount() == 0) {
		} else {
			cursor.moveToFirst();
			arrayList.add(cursor.getString(1));
			arrayList.add(cursor.getString(2));
			arrayList.add(cursor.getString(3));
			arrayList.add(cursor.getString(4));
			arrayList.add(cursor.getString(5));
			arrayList.add(cursor.getString(6));
			arrayList.add(cursor.getString(7));
		}
		cursor.close();
		db.close();
		return arrayList;
	}
}
