/*
 * Copies the current user's follows and likes from Parse into the local ObjectIdCache, and keeps a
 * running notification count in shared preferences. Both sync methods read rows newest first and
 * stop at the first id already cached. listenNotifications adds each loaded batch to the static
 * notificationTotal, and when the total passes the stored count it saves the new count and sets
 * the notification_new flag.
 */
package com.galreno.toastic.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.galreno.toastic.general.ToasticApplication;
import com.galreno.toastic.widget.LogUtil;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class SocialSync {
	/**
	 * Shared by every call in the process and only ever increased here, so each batch adds on top
	 * of the earlier ones.
	 */
	public static int notificationTotal = 0;

	public static void syncFollowing(final Context context) {// update local
																// following
																// from
																// network
		ParseRelation<ParseObject> relation = ParseUser.getCurrentUser()
				.getRelation("following");
		ParseQuery<ParseObject> query = relation.getQuery();
		query.include("user2");
		// Only following rows with status 3 are read; user2 is included so its fields are
		// available without another fetch.
		query.whereEqualTo("status", 3);
		query.orderByDescending("createdAt");
		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> objects, ParseException e) {
				if (e == null) {
					ObjectIdCache dbHelper = new ObjectIdCache(context);
					for (int i = 0; i < objects.size(); i++) {
						try {

							// save the followed user's objectId into local
							LogUtil.info("debug", objects.get(i)
									.getParseUser("user2").getString("userName"));
							String userObjectId = objects.get(i).getParseUser(
									"user2").getObjectId();
							// Because rows come newest first, the loop stops at the first followed
							// user already cached and leaves older rows unchecked. A row whose
							// user2 is missing throws inside the try and is skipped with a log
							// line.
							if (dbHelper.hasUserObjectId(userObjectId) == 1) {
								break;
							} else {
								dbHelper.saveUserObjectId(userObjectId);
							}

						} catch (Exception e2) {
							LogUtil.info("debug", "reference to useless user");
						}
					}
					dbHelper.close();
				} else {
					LogUtil.error("debug", "error queryFollowing from network"
							+ e);
				}
			}
		});
	}

	public static void syncLikes(final Context context) {// update local likes
															// from network
		ParseRelation<ParseObject> relation = ParseUser.getCurrentUser()
				.getRelation("like");
		ParseQuery<ParseObject> query = relation.getQuery();
		// The included media gives each row's media object, which the loop below reads for its
		// objectId.
		query.include("media");
		query.include("user1");
		query.orderByDescending("createdAt");
		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> objects, ParseException e) {
				if (e == null) {
					ObjectIdCache dbHelper = new ObjectIdCache(context);
					for (int i = 0; i < objects.size(); i++) {
						try {

							// save the liked media's objectId into local
							String mediaObjectId = objects.get(i)
									.getParseObject("media").getObjectId();
							// The same early stop as in syncFollowing applies: the first liked
							// media already cached ends the loop, and a row without media is
							// skipped.
							if (dbHelper.hasMediaObjectId(mediaObjectId) == 1) {
								// already have this media id in local
								break;
							} else {
								dbHelper.saveMediaObjectId(mediaObjectId);
							}

						} catch (Exception e2) {
							LogUtil.info("debug", "reference to useless media");
						}
					}
					dbHelper.close();
				} else {
					LogUtil.error("debug", "error queryUserLike from network"
							+ e);
				}
			}
		});
	}

	public static void listenNotifications() {
		NotificationLoader notificationLoader = new NotificationLoader();
		Handler notificationHandler = new Handler() {
			public void handleMessage(Message msg) {
				Bundle b = msg.getData();
				ArrayList<ParseObject> notificationObjects;
				if (b != null) {
					notificationObjects = (ArrayList<ParseObject>) b
							.getSerializable("notificationData");
					// The stored count only grows. The new total is written, and notification_new
					// set to 1, only when the total exceeds the saved value; an equal or smaller
					// total leaves both untouched. For example, a saved 5 and batches of 3 then 4
					// give totals 3 and 7, and only the 7 is stored.
					notificationTotal += notificationObjects.size();

					SharedPreferences settings = ToasticApplication
							.getInstance().getSharedPreferences("Toastic",
									Context.MODE_PRIVATE);
					int previousNotificationCount;
					previousNotificationCount = settings.getInt(
							"notification_count", 0);
					if (notificationTotal > previousNotificationCount) {
						// we have update!
						settings.edit()
								.putInt("notification_count",
										notificationTotal).commit();
						settings.edit().putInt("notification_new", 1).commit();
					}
				}
				super.handleMessage(msg);
			}
		};
		notificationLoader.loadNotifications(notificationHandler);
	}
}
