/*
 * Records and removes the current user's like of a media object on Parse and mirrors liked media
 * ids in the local ObjectIdCache. A like is a MediaLike row keyed by user1 (the liker) and media.
 * likeMedia looks for an existing row and creates one through saveLike only when that lookup
 * fails, while unlikeMedia deletes the row it finds. All server work runs in background callbacks,
 * so each public method returns before anything is stored.
 */
package com.galreno.toastic.media;

import android.content.Context;

import com.galreno.toastic.widget.LogUtil;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;
import com.parse.SaveCallback;

public class MediaLikeService {
	public void likeMedia(final ParseObject media, final Context context) {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("MediaLike");
		query.whereEqualTo("user1", ParseUser.getCurrentUser());
		query.whereEqualTo("media", media);
		// getFirstInBackground reports an error when no row matches, so the else branch is the
		// not-yet-liked path; any other failure, such as a network error, also leads to saveLike.
		query.getFirstInBackground(new GetCallback<ParseObject>() {
			public void done(ParseObject object, ParseException e) {
				if (e == null) {
					// Object was found
					LogUtil.debugLog("debug", "object has already exist");
				} else {
					// Object doesn't exist
					saveLike(media, context);
					LogUtil.debugLog("debug", "save relation");
				}
			}
		});
	}

	private void saveLike(final ParseObject media, final Context context) {
		final ParseObject like = new ParseObject("MediaLike");
		like.put("user1", ParseUser.getCurrentUser());
		like.put("user2", media.getParseUser("user"));
		like.put("media", media);
		// The two relation updates start only after the MediaLike row is saved, and they then run
		// side by side with no order between them.
		like.saveInBackground(new SaveCallback() {
			public void done(ParseException e) {
				if (e == null) {
					LogUtil.info("debug", "save scusess");
					ParseRelation<ParseObject> relation1 = media
							.getRelation("like");
					relation1.add(like);
					media.saveInBackground(new SaveCallback() {
						public void done(ParseException e) {
							if (e == null) {
								LogUtil.info("debug", " relation1 save scusess");
								// The media id is cached locally only once the media's relation
								// save succeeds.
								ObjectIdCache dbHelper = new ObjectIdCache(
										context);
								dbHelper.saveMediaObjectId(media.getObjectId());
								dbHelper.close();
							} else {
								LogUtil.info("debug", "error" + e);

							}
						}

					});
					ParseRelation<ParseObject> relation2 = ParseUser
							.getCurrentUser().getRelation("like");
					relation2.add(like);
					ParseUser.getCurrentUser().saveInBackground(
							new SaveCallback() {
								public void done(ParseException e) {
									if (e == null) {
										LogUtil.info("debug",
												" relation2 save scusess");
									} else {
										LogUtil.info("debug", "error" + e);

									}
								}

							});
				} else {
					LogUtil.info("debug", "save MediaLike error");
				}

			}

		});

	}

	public void unlikeMedia(final ParseObject media, final Context context) {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("MediaLike");
		query.whereEqualTo("user1", ParseUser.getCurrentUser());
		query.whereEqualTo("media", media);
		query.getFirstInBackground(new GetCallback<ParseObject>() {
			public void done(ParseObject object, ParseException e) {
				if (e == null) {
					// The local id is dropped before the server delete, which runs with no
					// callback, so the cache shows the unlike even if that delete fails.
					ObjectIdCache dbHelper = new ObjectIdCache(context);
					dbHelper.deleteMediaObjectId(media.getObjectId());
					dbHelper.close();
					object.deleteInBackground();
				} else {
					LogUtil.debugLog("debug", "error unLikeMedia");
				}
			}
		});
	}
}
