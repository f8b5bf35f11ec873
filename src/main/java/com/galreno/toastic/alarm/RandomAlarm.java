/*
 * Chooses one media post for an alarm and records it in AlarmDatabase under alarm.id. The
 * constructor starts the work at once: dispatchByDjType sends "randomlist" to a random saved user
 * id, "singlemedia" to the post already stored for the alarm, and every other type to a filtered
 * random query. Each path ends in a Parse callback that writes the post's id, type, music name and
 * URLs, and starts downloadMedia for any file not yet on disk. The uniqueId field is shared state:
 * it is set by the list pick, by the online fallback, or for "allrandom" by the chosen post,
 * before the callbacks use it in local file paths.
 */
package com.galreno.toastic.alarm;

import android.content.Context;
import android.content.SharedPreferences;

import com.galreno.toastic.deskclock.Alarm;
import com.galreno.toastic.general.ToasticApplication;
import com.galreno.toastic.widget.LogUtil;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RandomAlarm {

	/**
	 * User id that selects the posts and names the local folder; callbacks may overwrite it before
	 * it is read.
	 */
	private String uniqueId;
	private String djType;
	
	private Alarm alarm;
	private Context context;
	private String pendingMediaTag;
	

	public RandomAlarm(Context context,  Alarm alarm, String uniqueId,  String djType) {
		this.context = context;
		this.alarm = alarm;
		this.uniqueId = uniqueId;
		this.djType = djType;
		LogUtil.info("RandomAlarm Alex djType = ", djType + " ");
		
		// All work starts here, and the constructor returns before any Parse result arrives, so
		// the database rows change later, on the callbacks.
		dispatchByDjType();

	}

	/**
	 * Unknown types, such as "myfriend", fall to the same query as "allrandom";
	 * queryAndApplyRandomMedia then tells them apart by djType.
	 */
	private void dispatchByDjType() {
		if (djType.equals("allrandom")) {
			queryAndApplyRandomMedia();
		} else if (djType.equals("randomlist")) {
			pickFromRandomList();
		} else if (djType.equals("singlemedia")) {
			LogUtil.info("debug", "random " + djType);
			applySingleMedia();
		} else {
			queryAndApplyRandomMedia();
		}
	}

	/**
	 * Reached only from an empty random list. It picks one online Media row at random and keeps
	 * its uniqueId; since djType is still "randomlist", the follow-up query keeps to that user's
	 * online posts. With no online rows nothing is written.
	 */
	private void fetchRandomOnlineUniqueId() {

		ParseQuery<ParseObject> query = ParseQuery.getQuery("Media");
		query.whereEqualTo("isOnline", true);

		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> objects, ParseException e1) {
				if (e1 == null) {

					if (objects.size() != 0) {

						Random rand = new Random();
						int n = rand.nextInt(objects.size());
						uniqueId = objects.get(n).getString("uniqueId");
						queryAndApplyRandomMedia();

					}

				} else {
					LogUtil.error("debug", "getUniquId has ParseException");
					e1.printStackTrace();

				}
			}
		});
	}

	private void pickFromRandomList() {

		SharedPreferences mpreferences = context.getSharedPreferences("randomList", 0);

		JSONArray mArray = null;
		try {
			// Stored as a JSON array of objects that each hold "uniqueId"; a missing key reads as
			// "[]" and takes the empty branch.
			mArray = new JSONArray((mpreferences.getString("id", "[]")));

			if (mArray.length() == 0) {

				// An empty list takes the id of a random online post's maker instead.
				uniqueId = "";
				fetchRandomOnlineUniqueId();
				return;

			}
		} catch (JSONException e1) {

			e1.printStackTrace();
		}

		String[] uniqueIds;
		uniqueIds = new String[mArray.length()];

		for (int j = 0; j < mArray.length(); j++) {

			try {

				JSONObject object = mArray.getJSONObject(j);
				uniqueIds[j] = object.getString("uniqueId");

				LogUtil.info("Alex RandomAlarm uniqueIds" + j, uniqueIds[j]);

			} catch (JSONException e1) {

				e1.printStackTrace();
			}
		}

		// Example: three saved entries give nextInt(3), a value from 0 to 2, so each saved id is
		// equally likely.
		Random rand = new Random();
		int n = rand.nextInt(uniqueIds.length);

		LogUtil.info("Alex RandomAlarm n = ", Integer.toString(n));

		uniqueId = uniqueIds[n];

		queryAndApplyRandomMedia();

	}

	/**
	 * Re-fetches the one post already stored for this alarm, found by its objectId in
	 * AlarmDatabase, and refreshes its rows and files; local paths still use the uniqueId passed
	 * to the constructor.
	 */
	private void applySingleMedia() {

		AlarmDatabase mAlarmDatabase = new AlarmDatabase(context);

		String mediaObjectId = mAlarmDatabase.getMediaObjectId(alarm.id);

		// Closed before the query starts, because the callback opens its own instance when the
		// result arrives.
		mAlarmDatabase.close();

		ParseQuery<ParseObject> query = ParseQuery.getQuery("Media");

		LogUtil.info("debug", "!!!editalarm uniqueid is " + uniqueId);
		LogUtil.info("debug", "!!!editalarm media objectId is " + mediaObjectId);

		query.include("user");

		query.getInBackground(mediaObjectId, new GetCallback<ParseObject>() {
			public void done(ParseObject object, ParseException e) {
				if (e == null) {
					// Cache the media object locally
					object.unpinInBackground("Mediaalarm");
					object.pinInBackground("Mediaalarm");

					String type = object.getString("type");
					String mediaPath = ToasticApplication.ROOT_DIR_PATH + uniqueId + "/" + type + "/";
					String previewUrl = object.getString("previewUrl");

					AlarmDatabase mAlarmDatabase = new AlarmDatabase(context);
					mAlarmDatabase.updateUniqueId(alarm.id, uniqueId);
					mAlarmDatabase.updateMediaType(alarm.id, type);

					String mObjectId = object.getObjectId();
					mAlarmDatabase.updateMediaObjectId(alarm.id, mObjectId);
					// A failed read of musicName stores an empty name rather than leaving the
					// previous one in place.
					try {
						String musicName = object.getString("musicName");
						mAlarmDatabase.updateMusicName(alarm.id, musicName);
					} catch (Exception e2) {
						mAlarmDatabase.updateMusicName(alarm.id, "");
					}

					// A "stream" post keeps no media file: only its previewUrl is stored as the
					// music URL. Every other type saves a file, and "videoStream" also stores
					// previewUrl as the music URL.
					if (type.equals("stream")) {
						mAlarmDatabase.updateMusicUrl(alarm.id, previewUrl);

					} else {
						final ParseFile mediaFile = (ParseFile) object.get("media");
						// A file already under ROOT_DIR_PATH/uniqueId/type/ is reused; otherwise
						// downloadMedia writes it and sets the media URL once the bytes are saved.
						if (ToasticApplication.fileExists(mediaPath + mediaFile.getName())) {

							try {
								if (type.equals("videoStream")) {

									mAlarmDatabase.updateMediaUrl(alarm.id, mediaPath + mediaFile.getName());
									mAlarmDatabase.updateMusicUrl(alarm.id, previewUrl);
								} else {

									mAlarmDatabase.updateMediaUrl(alarm.id, mediaPath + mediaFile.getName());

								}
							} catch (Exception e2) {
								LogUtil.info("debug", e2.toString());
							}

						} else {

							downloadMedia(alarm, mediaFile, mediaPath, false);
						}
					}

					final ParseFile imageFile = (ParseFile) object.get("image");
					String imagePath = ToasticApplication.ROOT_DIR_PATH + uniqueId + "/" + "image" + "/";

					if (ToasticApplication.fileExists(imagePath + imageFile.getName())) {
						mAlarmDatabase.updateImageUrl(alarm.id, imagePath + imageFile.getName());
					} else {
						downloadMedia(alarm, imageFile, imagePath, true);
					}

					mAlarmDatabase.close();

				} else {

					LogUtil.error("debug", "getModelVideo has ParseException");
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Builds the filter from djType: "allrandom" takes public online posts from any user,
	 * "randomlist" and other types take online posts of uniqueId, and "myfriend" adds the public
	 * filter. One match is picked at random and applied the same way applySingleMedia applies its
	 * post.
	 */
	private void queryAndApplyRandomMedia() {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Media");

		LogUtil.info("debug", "!!!editalarm uniqueid is " + uniqueId);

		query.whereEqualTo("isOnline", true);
		query.include("user");

		if (djType.equals("allrandom")) {

			query.whereEqualTo("privacy", "public");

		} else if (djType.equals("randomlist")) {

			query.whereEqualTo("uniqueId", uniqueId);
		}

		else {
			query.whereEqualTo("uniqueId", uniqueId);

			if (djType.equals("myfriend")) {
				query.whereEqualTo("privacy", "public");}

		}

		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> objects, ParseException e) {
				if (e == null) {

					// No match leaves the alarm's rows as they were.
					if (objects.size() == 0) {
						LogUtil.error("debug", "00000000000000");

					} else {
						Random rand = new Random();
						int n = rand.nextInt(objects.size());

						// Only "allrandom" had no user filter, so the id is taken from the chosen
						// post to file its media under that user's folder.
						if (djType.equals("allrandom")) {
							uniqueId = objects.get(n).getString("uniqueId");
						}

						// Cache the media object locally
						objects.get(n).unpinInBackground("Mediaalarm");
						objects.get(n).pinInBackground("Mediaalarm");

						String type = objects.get(n).getString("type");
						// Example: uniqueId "u1" and type "video" give ROOT_DIR_PATH +
						// "u1/video/", and the file's name is appended after it.
						String mediaPath = ToasticApplication.ROOT_DIR_PATH + uniqueId + "/" + type + "/";
						String previewUrl = objects.get(n).getString("previewUrl");

						AlarmDatabase mAlarmDatabase = new AlarmDatabase(context);
						mAlarmDatabase.updateUniqueId(alarm.id, uniqueId);
						mAlarmDatabase.updateMediaType(alarm.id, type);

						String mObjectId = objects.get(n).getObjectId();
						mAlarmDatabase.updateMediaObjectId(alarm.id, mObjectId);
						try {
							String musicName = objects.get(n).getString("musicName");
							mAlarmDatabase.updateMusicName(alarm.id, musicName);
						} catch (Exception e2) {
							mAlarmDatabase.updateMusicName(alarm.id, "");
						}

						if (type.equals("stream")) {
							mAlarmDatabase.updateMusicUrl(alarm.id, previewUrl);

						} else {
							final ParseFile mediaFile = (ParseFile) objects.get(n).get("media");
							if (ToasticApplication.fileExists(mediaPath + mediaFile.getName())) {

								try {
									if (type.equals("videoStream")) {

										mAlarmDatabase.updateMediaUrl(alarm.id, mediaPath + mediaFile.getName());
										mAlarmDatabase.updateMusicUrl(alarm.id, previewUrl);
									} else {

										mAlarmDatabase.updateMediaUrl(alarm.id, mediaPath + mediaFile.getName());

									}
								} catch (Exception e2) {
									LogUtil.info("debug", e2.toString());
								}

							} else {

								downloadMedia(alarm, mediaFile, mediaPath, false);
							}
						}

						final ParseFile imageFile = (ParseFile) objects.get(n).get("image");
						String imagePath = ToasticApplication.ROOT_DIR_PATH + uniqueId + "/" + "image" + "/";

						if (ToasticApplication.fileExists(imagePath + imageFile.getName())) {
							mAlarmDatabase.updateImageUrl(alarm.id, imagePath + imageFile.getName());
						} else {
							downloadMedia(alarm, imageFile, imagePath, true);
						}

						mAlarmDatabase.close();

					}

				} else {

					LogUtil.error("debug", "getModelVideo has ParseException");
					e.printStackTrace();
				}

			}

		});

	}

	/**
	 * Fetches the file bytes in the background, writes them to savePath plus the file's name, and
	 * only after the write sets the image or media URL, so a failed download or write leaves that
	 * URL unchanged. It opens its own AlarmDatabase because the caller's instance may already be
	 * closed when this callback runs.
	 */
	private void downloadMedia(final Alarm alarm, final ParseFile media, final String savePath, final boolean isImage) {

		media.getDataInBackground(new GetDataCallback() {
			public void done(byte[] data, ParseException err) {
				if (err == null) {
					try {

						File mOutputFile = new File(savePath);
						// mkdirs creates the whole user and type folder chain on the first
						// download.
						if (!mOutputFile.exists()) {
							mOutputFile.mkdirs();

						}
						FileOutputStream fos = new FileOutputStream(savePath + media.getName());
						try {
							fos.write(data);
						} finally {
							fos.close();
						}

						try {
							AlarmDatabase mAlarmDatabase = new AlarmDatabase(context);
							if (isImage) {
								mAlarmDatabase.updateImageUrl(alarm.id, savePath + media.getName());
							} else {

								mAlarmDatabase.updateMediaUrl(alarm.id, savePath + media.getName());
							}
							mAlarmDatabase.close();

						} catch (Exception e) {
							LogUtil.info("debug", e.toString());
						}

					} catch (IOException e) {
						e.printStackTrace();
					}

				} else {
					LogUtil.debugLog("debug", "There was a problem downloading the media.");
				}
			}
		});
	}

}
