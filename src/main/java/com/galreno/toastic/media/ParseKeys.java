/*
 * Column names used by the Parse queries and saves in this package, so each field is spelled the
 * same way everywhere they are used.
 */
package com.galreno.toastic.media;

public class ParseKeys {
	public static final String UNIQUE_ID = "uniqueId";
	public static final String USER_NAME = "userName";
	public static final String STICKER = "sticker";
	public static final String BACKGROUND = "background";
	public static final String DESCRIBE = "describe";
	public static final String TAG = "tag";
	public static final String LOGIN_TYPE = "loginType";
	public static final String PRIVATE_MEDIA_COUNT = "privateMediaCount";
	public static final String PUBLIC_MEDIA_COUNT = "publicMediaCount";
	/**
	 * Holds the same string as UNIQUE_ID, so either name reads and writes the same column.
	 */
	public static final String UNIQUE_ID_KEY = "uniqueId";
	public static final String USER = "user";
	public static final String TYPE = "type";
	public static final String MEDIA = "media";
	public static final String IMAGE = "image";
	public static final String IS_ONLINE = "isOnline";
	public static final String PRIVACY = "privacy";
	public static final String MD5_HASH = "MD5";
	/**
	 * In the notification queries, user2 is matched to the current user and user1 is the other
	 * party whose details are shown.
	 */
	public static final String USER1 = "user1";
	public static final String USER2 = "user2";
	public static final String STATUS = "status";
	public static final String WAKE_COUNT = "wakeCount";
	public static final String LAST_WAKE_UP_DATE = "lastWakeUpDate";
}
