/*
 * Fetches four kinds of notifications for the current user from Parse and delivers each list to
 * one Handler. loadNotifications starts all four queries at once and returns. Each query reports
 * separately when it finishes, so the four messages can arrive in any order; msg.what tells them
 * apart: 0 likes, 1 comments, 2 wake-ups, 3 relationships. Each message carries an ArrayList of
 * ParseObjects under "notificationData", keeping only rows whose user1 has both a userName and a
 * uniqueId. A failed query is only logged, so the handler gets no message for that kind.
 */
package com.galreno.toastic.media;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.galreno.toastic.widget.LogUtil;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class NotificationLoader {

	public void loadNotifications(Handler handler) {
		queryMediaLikes(handler);
		queryMediaComments(handler);
		queryUserWakeUps(handler);
		queryRelationships(handler);
	}

	/**
	 * Likes on the current user's media (user2 is the current user), leaving out the user's own
	 * likes. user1 and media are fetched with each row, so their fields can be read without
	 * another query.
	 */
	private void queryMediaLikes(final Handler handler) {

		ParseQuery<ParseObject> query = ParseQuery.getQuery("MediaLike");
		query.include("user1");
		query.include("media");
		query.whereEqualTo(ParseKeys.USER2, ParseUser.getCurrentUser());
		query.whereNotEqualTo(ParseKeys.USER1, ParseUser.getCurrentUser());
		query.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				Message msg = new Message();
				if (e == null) {
					Bundle bundle = new Bundle();
					ArrayList<ParseObject> tmp = new ArrayList<ParseObject>();
					for (int i = 0; i < objects.size(); i++) {
						// Rows whose user1 lacks a userName or uniqueId are dropped, so the list
						// can be shorter than objects.
						if (objects.get(i).getParseUser("user1").getString(ParseKeys.USER_NAME) != null && objects.get(i).getParseUser("user1").getString(ParseKeys.UNIQUE_ID) != null) {
							tmp.add(objects.get(i));
						}
					}
					bundle.putSerializable("notificationData", tmp);
					msg.setData(bundle);
					msg.what = 0;
					handler.sendMessage(msg);
				} else {
					LogUtil.error("debug", "queryLike has ParseException" + e);
				}
			}

		});
	}

	/**
	 * Same shape as the likes query, run on MediaComment and reported as code 1.
	 */
	private void queryMediaComments(final Handler handler) {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("MediaComment");
		query.include("user1");
		query.include("media");
		query.whereEqualTo(ParseKeys.USER2, ParseUser.getCurrentUser());
		query.whereNotEqualTo(ParseKeys.USER1, ParseUser.getCurrentUser());
		query.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				Message msg = new Message();
				if (e == null) {
					Bundle bundle = new Bundle();
					
					ArrayList<ParseObject> tmp = new ArrayList<ParseObject>();
					for (int i = 0; i < objects.size(); i++) {
						ParseUser parseUser = objects.get(i).getParseUser("user1");
						if (parseUser.getString(ParseKeys.USER_NAME) != null && parseUser.getString(ParseKeys.UNIQUE_ID) != null) {
							tmp.add(objects.get(i));
						}
					}
					bundle.putSerializable("notificationData", tmp);
					msg.setData(bundle);
					msg.what = 1;
					handler.sendMessage(msg);
				} else {
					LogUtil.error("debug", "MediaComment has ParseException" + e);
				}
			}

		});
	}

	/**
	 * Unlike likes and comments, rows whose user1 is the current user are not excluded here.
	 */
	private void queryUserWakeUps(final Handler handler) {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("UserWakeUp");
		query.include("user1");
		query.include("media");
		query.whereEqualTo(ParseKeys.USER2, ParseUser.getCurrentUser());
		query.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				Message msg = new Message();
				if (e == null) {
					Bundle bundle = new Bundle();
					
					ArrayList<ParseObject> tmp = new ArrayList<ParseObject>();
					for (int i = 0; i < objects.size(); i++) {
						if (objects.get(i).getParseUser("user1").getString(ParseKeys.USER_NAME) != null && objects.get(i).getParseUser("user1").getString(ParseKeys.UNIQUE_ID) != null) {
							tmp.add(objects.get(i));
						}
					}
					bundle.putSerializable("notificationData", tmp);
					msg.setData(bundle);
					msg.what = 2;
					handler.sendMessage(msg);
				} else {
					LogUtil.error("debug", "UserWakeUp has ParseException" + e);
				}
			}
		});
	}

	/**
	 * Relationships in which the current user is user2. Only user1 is fetched with each row, not
	 * media.
	 */
	private void queryRelationships(final Handler handler) {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("UserRelationShip");
		query.include("user1");
		query.whereEqualTo("user2", ParseUser.getCurrentUser());
		query.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				Message msg = new Message();
				if (e == null) {
					Bundle bundle = new Bundle();

					ArrayList<ParseObject> tmp = new ArrayList<ParseObject>();
					for (int i = 0; i < objects.size(); i++) {
						if (objects.get(i).getParseUser("user1").getString(ParseKeys.USER_NAME) != null && objects.get(i).getParseUser("user1").getString(ParseKeys.UNIQUE_ID) != null) {
							tmp.add(objects.get(i));
						}
					}

					bundle.putSerializable("notificationData", tmp);
					msg.setData(bundle);
					msg.what = 3;
					handler.sendMessage(msg);
				} else {
					LogUtil.error("debug", "queryRelationShip has ParseException" + e);
				}
			}
		});
	}

}
