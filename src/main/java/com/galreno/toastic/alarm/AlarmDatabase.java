/*
 * Stores one row of media settings per alarm in a single SQLite table and reads them back by alarm
 * id. saveAlarm checks alarmExists first, then either inserts a full row or hands off to
 * updateAlarm. The single-column updaters rewrite one field each. Each getter queries by _alarmId
 * and reads its field by position in projection, falling back to a fixed value when no row
 * matches. Each query or update method opens the database itself and closes it before returning,
 * so no connection is kept between calls.
 */
package com.galreno.toastic.alarm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galreno.toastic.widget.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Android calls onCreate when the file does not yet exist and onUpgrade when the stored version is
 * below DATABASE_VERSION, both on the first getWritableDatabase call.
 */
public class AlarmDatabase extends SQLiteOpenHelper {

    /**
     * Used only by deleteDatabase, which needs a Context to remove the file by name.
     */
    private Context appContext;

    /**
     * Raising this makes onUpgrade drop the table, so every saved alarm's media settings are lost
     * on the next open.
     */
    private static final int DATABASE_VERSION = 5;
    private static final String DATABASE_NAME = "AlarmDb.db";

    /**
     * _alarmId has no UNIQUE constraint, so one row per alarm holds only because saveAlarm checks
     * before inserting.
     */
    private static final String TABLE_NAME = "AlarmIdToMedia";

    /**
     * Column order is the index contract for every getter and for logAllAlarms: 0 _alarmId, 1
     * _uniqueId, 2 _mediaUrl, 3 _imageUrl, 4 _musicUrl, 5 _mediaType, 6 _type, 7 _musicName, 8
     * _mediaObjectId. The autoincrement _id is left out, and reordering entries shifts what each
     * getString(n) returns.
     */
    String[] projection = {

            "_alarmId " ,
            "_uniqueId",
            "_mediaUrl",
            "_imageUrl",
            "_musicUrl",
            "_mediaType",
            "_type",
            "_musicName",
            "_mediaObjectId"
    };


    public AlarmDatabase(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        appContext = context;

    }





    @Override
    public void onCreate(SQLiteDatabase db) {

        // Schema is an autoincrement _id key, an INTEGER _alarmId and eight TEXT columns matching
        // projection entries 1 to 8; IF NOT EXISTS makes a repeat call a no-op.
        String SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "("
                +" _id INTEGER PRIMARY KEY AUTOINCREMENT, _alarmId INTEGER" + ", "
                +"_uniqueId" + " TEXT" + ","
                +"_mediaUrl"+ " TEXT" + ","
                +"_imageUrl" +" TEXT" + ","
                +"_musicUrl" +" TEXT" + ","
                +"_mediaType" +" TEXT" + ","
                +"_type" +" TEXT" + ","
                +"_musicName" +" TEXT" + ","
                +"_mediaObjectId" +" TEXT" + ");";

        db.execSQL(SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Drops the whole table whatever the old and new versions are and rebuilds it empty
        // through onCreate; no rows are migrated.
        String SQL1 = "DROP TABLE " + TABLE_NAME;

        db.execSQL(SQL1);

        onCreate(db);

    }

    /**
     * Removes the database file itself rather than clearing rows; the next getWritableDatabase
     * creates it again through onCreate.
     */
    public void deleteDatabase()
    {
        appContext.deleteDatabase(DATABASE_NAME);
    }

    /**
     * Upserts by alarm id. Example: the first saveAlarm(7, ...) finds alarmExists(7) == 0 and
     * inserts a row; a second call finds 1 and goes to updateAlarm. That call overwrites all eight
     * text columns, so passing null for a field stores NULL instead of keeping the old value.
     */
    public void saveAlarm(int alarmId, String uniqueId, String mediaUrl, String imageUrl ,String musicUrl,
                         String mediaType, String type, String musicName, String mediaObjectId)
    {

        boolean alarmFound = alarmExists(alarmId) != 0;

        if (alarmFound)
        {
            updateAlarm(alarmId,uniqueId,mediaUrl,imageUrl,musicUrl,mediaType,type,musicName,mediaObjectId);
        }
        else
        {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("_alarmId", alarmId);
            values.put("_uniqueId", uniqueId);
            values.put("_mediaUrl", mediaUrl);
            values.put("_imageUrl", imageUrl);
            values.put("_musicUrl", musicUrl); // music url
            values.put("_mediaType",mediaType);
            values.put("_type",type);
            values.put("_musicName",musicName);
            values.put("_mediaObjectId",mediaObjectId);

            // Inserting Row
            db.insert(TABLE_NAME, null, values);
            db.close();
        }
    }

    /**
     * Returns _alarmId from every row. On an empty table isAfterLast is already true after
     * moveToFirst, so the loop never runs and the list is empty. An id stored in two rows appears
     * twice.
     */
    public  List<Integer> getAlarmIds()
    {
        ArrayList<Integer> alarmId = new ArrayList<Integer>();

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.query(TABLE_NAME, projection, null, null, null, null, null);

        cursor.moveToFirst();
        while (! cursor.isAfterLast())
        {
            alarmId.add(cursor.getInt(0));
            cursor.moveToNext();
        }
        cursor.close();

        db.close();

        return alarmId;
    }

    /**
     * Rewrites every media field of all rows whose _alarmId matches, without touching the key.
     * With no matching row, zero rows change and nothing is inserted.
     */
    public void updateAlarm(int alarmId, String uniqueId,String mediaUrl, String imageUrl, String musicUrl,
                           String mediaType, String type, String musicName, String mediaObjectId)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        String whereClause = "_alarmId=?";
        String [] whereArgs = {String.valueOf(alarmId)};


        values.put("_uniqueId", uniqueId);
        values.put("_mediaUrl", mediaUrl);
        values.put("_imageUrl", imageUrl);
        values.put("_musicUrl", musicUrl);
        values.put("_mediaType",mediaType);
        values.put("_type",type);
        values.put("_musicName",musicName);
        values.put("_mediaObjectId",mediaObjectId);

        db.update(TABLE_NAME, values, whereClause, whereArgs);
        db.close();

    }

    /**
     * This and the single-field updaters below follow updateAlarm's pattern but write only one
     * column and leave the others as they were. An unknown alarmId is a silent no-op.
     */
    public void updateUniqueId (int alarmId, String uniqueId)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        String whereClause = "_alarmId=?";
        String [] whereArgs = {String.valueOf(alarmId)};

        values.put("_uniqueId", uniqueId);

        db.update(TABLE_NAME, values, whereClause, whereArgs);
        db.close();

    }

    public void updateMediaUrl (int alarmId, String mediaUrl)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        String whereClause = "_alarmId=?";
        String [] whereArgs = {String.valueOf(alarmId)};

        values.put("_mediaUrl", mediaUrl);

        db.update(TABLE_NAME, values, whereClause, whereArgs);
        db.close();

    }

    public void updateImageUrl (int alarmId, String imageUrl)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        String whereClause = "_alarmId=?";
        String [] whereArgs = {String.valueOf(alarmId)};

        values.put("_imageUrl", imageUrl);

        db.update(TABLE_NAME, values, whereClause, whereArgs);
        db.close();

    }
    public void updateMusicUrl (int alarmId, String musicUrl)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        String whereClause = "_alarmId=?";
        String [] whereArgs = {String.valueOf(alarmId)};

        values.put("_musicUrl", musicUrl);

        db.update(TABLE_NAME, values, whereClause, whereArgs);
        db.close();

    }
    public void updateMediaType (int alarmId, String mediaType)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        String whereClause = "_alarmId=?";
        String [] whereArgs = {String.valueOf(alarmId)};

        values.put("_mediaType",mediaType);

        db.update(TABLE_NAME, values, whereClause, whereArgs);
        db.close();


    }
    public void updateMusicName (int alarmId, String musicName)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        String whereClause = "_alarmId=?";
        String [] whereArgs = {String.valueOf(alarmId)};

        values.put("_musicName",musicName);

        db.update(TABLE_NAME, values, whereClause, whereArgs);
        db.close();


    }
    public void updateMediaObjectId (int alarmId, String mediaObjectId)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        String whereClause = "_alarmId=?";
        String [] whereArgs = {String.valueOf(alarmId)};

        values.put("_mediaObjectId",mediaObjectId);

        db.update(TABLE_NAME, values, whereClause, whereArgs);
        db.close();

    }
    /**
     * Returns 1 if any row has this _alarmId and 0 otherwise, judged by the cursor's row count.
     * saveAlarm treats any non-zero value as found.
     */
    public int alarmExists(int alarmId)
    {
        String[] whereArgs = { String.valueOf(alarmId) };
        String whereClause = "_alarmId=?";
        int alarmExists = 0;

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.query(TABLE_NAME, projection, whereClause, whereArgs, null, null, null);

        if (cursor.getCount()!=0)
        {
            alarmExists = 1;
            cursor.close();
            db.close();
        }
        else
        {
            alarmExists=0;
            cursor.close();
            db.close();
        }



        return alarmExists;
    }

    /**
     * Logs each row's nine projected columns under one fixed tag, using the same indexes as the
     * getters; an empty table logs nothing.
     */
    public void logAllAlarms()
    {
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.query(TABLE_NAME, projection, null, null, null, null, null);
        cursor.moveToFirst();

        while (! cursor.isAfterLast())
        {
            LogUtil.debugLog("littleflyer", "the alarmId is "+cursor.getInt(0));
            LogUtil.debugLog("littleflyer", "the uniqueId is "+cursor.getString(1));
            LogUtil.debugLog("littleflyer", "the mediaUrl is "+cursor.getString(2));
            LogUtil.debugLog("littleflyer", "the imageUrl is "+cursor.getString(3));
            LogUtil.debugLog("littleflyer", "the musicUrl is "+cursor.getString(4));
            LogUtil.debugLog("littleflyer", "the mediaType is "+cursor.getString(5));
            LogUtil.debugLog("littleflyer", "the type is "+cursor.getString(6));
            LogUtil.debugLog("littleflyer", "the musicName is "+cursor.getString(7));
            LogUtil.debugLog("littleflyer", "the mediaObjectId is "+cursor.getString(8));
            cursor.moveToNext();
        }

        cursor.close();
        db.close();

    }

    /**
     * Reads _uniqueId, index 1, from the first matching row. With no row it returns the marker
     * "allrandom", the same fallback getType uses; a stored NULL comes back as null.
     */
    public String getUniqueId(int alarmId)
    {
        String result;

        String[] whereArgs = { String.valueOf(alarmId) };
        String whereClause = "_alarmId=?";

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.query(TABLE_NAME, projection, whereClause, whereArgs, null, null, null);


        if (cursor.getCount()!=0)
        {
            // A fresh cursor sits before the first row, so it must be moved before getString can
            // read.
            cursor.moveToFirst();
            result = cursor.getString(1);

            cursor.close();
            db.close();
        }

        else
        {
            result = "allrandom";
            cursor.close();
            db.close();

        }
        return result;
    }

    /**
     * Unlike the other getters, returns null when no row matches, and also when the stored
     * _mediaUrl is NULL, so callers must null-check.
     */
    public String getMediaUrl (int alarmId)
    {
        String result;

        String[] whereArgs = { String.valueOf(alarmId) };
        String whereClause = "_alarmId=?";

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.query(TABLE_NAME, projection, whereClause, whereArgs, null, null, null);


        if (cursor.getCount()!=0)
        {
            cursor.moveToFirst();
            result = cursor.getString(2);

            cursor.close();
            db.close();
            return result;
        }
        else
        {
            cursor.close();
            db.close();
            return null;
        }

    }

    /**
     * Never returns null: when no row matches or the stored _imageUrl is NULL, it substitutes the
     * same fixed android.resource URI in this app's package.
     */
    public String getImageUrl (int alarmId)
    {
        String result;

        String[] whereArgs = { String.valueOf(alarmId) };
        String whereClause = "_alarmId=?";

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.query(TABLE_NAME, projection, whereClause, whereArgs, null, null, null);


        if (cursor.getCount()!=0)
        {
            cursor.moveToFirst();
            result = cursor.getString(3);

            if (result==null)
            {
                result = "android.resource://com.galreno.toastic/2130837606";
            }
            cursor.close();
            db.close();
        }

        else
        {
            result = "android.resource://com.galreno.toastic/2130837606";
            cursor.close();
            db.close();
        }

        return result;

    }
    /**
     * Returns an empty string when no row matches, but null when the row exists with a NULL
     * _musicUrl, so callers must treat both as missing. getMediaType, getMusicName and
     * getMediaObjectId follow the same rule for indexes 5, 7 and 8.
     */
    public String getMusicUrl (int alarmId)
    {
        String result;

        String[] whereArgs = { String.valueOf(alarmId) };
        String whereClause = "_alarmId=?";

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.query(TABLE_NAME, projection, whereClause, whereArgs, null, null, null);


        if (cursor.getCount()!=0)
        {
            cursor.moveToFirst();
            result = cursor.getString(4);


            cursor.close();
            db.close();
        }

        else
        {
            result = "";
            cursor.close();
            db.close();
        }

        return result;

    }
    public String getMediaType (int alarmId)
    {
        String result;

        String[] whereArgs = { String.valueOf(alarmId) };
        String whereClause = "_alarmId=?";

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.query(TABLE_NAME, projection, whereClause, whereArgs, null, null, null);


        if (cursor.getCount()!=0)
        {
            cursor.moveToFirst();
            result = cursor.getString(5);


            cursor.close();
            db.close();
        }

        else
        {
            result = "";
            cursor.close();
            db.close();
        }

        return result;

    }
    /**
     * Reads _type, index 6, and like getUniqueId falls back to "allrandom" when no row matches.
     */
    public String getType (int alarmId)
    {
        String result;

        String[] whereArgs = { String.valueOf(alarmId) };
        String whereClause = "_alarmId=?";

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.query(TABLE_NAME, projection, whereClause, whereArgs, null, null, null);


        if (cursor.getCount()!=0)
        {
            cursor.moveToFirst();
            result = cursor.getString(6);


            cursor.close();
            db.close();
        }

        else
        {
            result = "allrandom";
            cursor.close();
            db.close();
        }

        return result;

    }
    public String getMusicName (int alarmId)
    {
        String result;

        String[] whereArgs = { String.valueOf(alarmId) };
        String whereClause = "_alarmId=?";

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.query(TABLE_NAME, projection, whereClause, whereArgs, null, null, null);


        if (cursor.getCount()!=0)
        {
            cursor.moveToFirst();
            result = cursor.getString(7);


            cursor.close();
            db.close();
        }

        else
        {
            result ="";
            cursor.close();
            db.close();
        }

        return result;

    }
    public String getMediaObjectId (int alarmId)
    {
        String result;

        String[] whereArgs = { String.valueOf(alarmId) };
        String whereClause = "_alarmId=?";

        SQLiteDatabase db = this.getWritableDatabase();

        Cursor cursor = db.query(TABLE_NAME, projection, whereClause, whereArgs, null, null, null);


        if (cursor.getCount()!=0)
        {
            cursor.moveToFirst();
            result = cursor.getString(8);


            cursor.close();
            db.close();
        }

        else
        {
            result= "";
            cursor.close();
            db.close();
        }

        return result;

    }
}
