/*
 * Loads Media rows from Parse or the local pin store and hands them to callers through Android
 * Handler messages, downloads media files into a per-user folder, and changes media visibility and
 * privacy along with the user counters. Query methods take a fromLocal flag: they first test the
 * local store synchronously and, when it holds nothing, call themselves again with fromLocal false
 * to reach the network. Results travel in a Bundle under the key mediaData, either as a list or as
 * a FragmentArgs wrapper. Download and privacy results use msg.what 1 for success and 0 for
 * failure.
 */
package com.galreno.toastic.media;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.galreno.toastic.general.FragmentArgs;
import com.galreno.toastic.general.ToasticApplication;
import com.galreno.toastic.widget.LogUtil;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class MediaRepository {
	/**
	 * Up to 408 rows, four pages of 102, are fetched so the shuffle in queryMediaByTab draws its
	 * single page from a wider pool.
	 */
	private final int queryLimit = 102 * 4;
	private final int pageSize = 102;

	/**
	 * Query Media information by tab number, 0 is home tab, 1 is video tab, and
	 * 2 is audio tab
	 */
	public void queryMediaByTab(final Handler mediaHandler,
			final boolean fromLocal, int tabNum) {
		ParseQuery<ParseObject> querymedia = ParseQuery.getQuery("Media");
		ParseQuery<ParseObject> queryCheck = null;

		// Case 0 wraps one condition, officialNumber greater than 0, in an or query, so the home
		// tab shows only rows with a positive officialNumber. Cases 1 and 2 filter on type, and
		// any other tab number adds no filter.
		switch (tabNum) {
		case 0:
			queryCheck = ParseQuery.getQuery("Media");// "or" query for check
			queryCheck.whereGreaterThan("officialNumber", 0);
			List<ParseQuery<ParseObject>> queries1 = new ArrayList<ParseQuery<ParseObject>>();
			queries1.add(queryCheck);
			querymedia = ParseQuery.or(queries1);
			querymedia.orderByDescending("updatedAt");
			break;
		case 1:
			querymedia.whereContainedIn("type",
					Arrays.asList("videoStream", "video"));
			break;
		case 2:
			querymedia.whereContainedIn("type",
					Arrays.asList("audio", "stream"));
			break;
		default:
			break;
		}

		// These filters, the createdAt ordering, the limit and the user include apply to every
		// tab, including the or query built for tab 0.
		querymedia.whereNotEqualTo("privacy", "private");// private filter
		querymedia.whereEqualTo("isOnline", true);
		querymedia.orderByDescending("createdAt");

		querymedia.setLimit(queryLimit);
		querymedia.include("user");

		// The local check runs find() synchronously on the calling thread. An empty Mediaall pin
		// restarts the method against the network and returns, while an exception leaves the
		// pinned query in place for the background find.
		if (fromLocal) {
			querymedia.fromPin("Mediaall");
			try {
				if (querymedia.find().size() == 0) {
					this.queryMediaByTab(mediaHandler, false, tabNum);
					return;
				}
			} catch (Exception e1) {
			}
		}

		querymedia.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> objects, ParseException e) {
				if (e == null) {
					Message m = new Message();
					// A fresh nanoTime seed gives a different order on each call, and at most
					// pageSize rows are then copied. For example, 408 results are shuffled and the
					// first 102 sent, while 50 results are all sent in random order.
					long seed = System.nanoTime();
					int batchSize = pageSize;
					if (objects.size() < batchSize) {
						batchSize = objects.size();
					}
					Collections.shuffle(objects, new Random(seed));
					List<ParseObject> tmp = new ArrayList<ParseObject>(pageSize);

					for (int i = 0; i < batchSize; i++) {
						tmp.add(objects.get(i));
					}
					Bundle b = new Bundle();
					// The cast holds because tmp was created as an ArrayList, which gives the
					// Bundle a Serializable value.
					b.putSerializable("mediaData", (ArrayList<ParseObject>) tmp);
					m.setData(b);
					mediaHandler.sendMessage(m);
				} else {
					LogUtil.error("debug", "queryMedia has ParseException" + e);
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Query user Media information(include local)
	 */
	public void queryUserMedia(final ParseUser parseUser,
			final Handler mediaHandler, final boolean fromLocal,
			final String type, final int session) {
		// The pin tag joins Media, the user's uniqueId and the type, so each user and type pair
		// keeps its own pinned set.
		final String pinTag = "Media" + parseUser.getString("uniqueId") + type;
		ParseQuery<ParseObject> query = buildUserMediaQuery(parseUser, type,
				session);

		LogUtil.info("debug", "pinTag " + pinTag);
		if (fromLocal) {
			LogUtil.info("debug", "queryMedia1");
			query.fromPin(pinTag);
			try {
				if (query.find().isEmpty()) {
					LogUtil.info("debug", "queryMedia2");
					this.queryUserMedia(parseUser, mediaHandler, false, type,
							session);
					return;
				}
			} catch (Exception e1) {
				LogUtil.info("debug", "query media from local error");
			}
		}

		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(final List<ParseObject> objects, ParseException e) {
				if (e == null) {
					Message m = new Message();
					// Network results refresh the pin: the returned rows are unpinned from the tag
					// and, once that succeeds, pinned again. This is skipped when the rows came
					// from the pin itself or FragmentArgs.skipLocalPin is set, and the message
					// below is sent without waiting for it.
					if (!fromLocal && !FragmentArgs.skipLocalPin) {
						LogUtil.info("debug", "queryMedia3");
						ParseObject.unpinAllInBackground(pinTag, objects,
								new DeleteCallback() {
									public void done(ParseException es) {
										if (es == null) {
											ParseObject.pinAllInBackground(
													pinTag, objects,
													new SaveCallback() {
														public void done(
																ParseException es) {
															if (es == null) {
																LogUtil.info(
																		"debug",
																		"queryMedia4");
															}
														}
													});
										} else {
											LogUtil.info("debug", "error media"
													+ es);
										}
									}
								});
					}
					List<ParseObject> tmp = new ArrayList<ParseObject>();
					for (int i = 0; i < objects.size(); i++) {
						tmp.add(objects.get(i));
					}
					Bundle b = new Bundle();
					b.putSerializable("mediaData", (ArrayList<ParseObject>) tmp);
					m.setData(b);
					mediaHandler.sendMessage(m);
				} else {
					LogUtil.error("debug", "queryMedia has ParseException" + e);
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * queryCount limits retries. A network failure with queryCount 0 starts one more network
	 * attempt with queryCount 1, and a call that starts at 1 or more does not retry. Falling back
	 * from an empty local store also raises the count, so that path gets no retry after it.
	 */
	public void queryMediaById(final String uniqueId,
			final String mediaObjectId, final Handler mediaHandler,
			final boolean fromLocal, final int queryCount) {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Media");

		if (fromLocal) {
			LogUtil.info("debug", "queryMedia1");
			// The emptiness test checks whether the local datastore holds any Media row at all,
			// not the requested id; the get below then looks up mediaObjectId in that store.
			query.fromLocalDatastore();
			try {
				if (query.find().isEmpty()) {
					LogUtil.info("debug", "queryMedia2");
					this.queryMediaById(uniqueId, mediaObjectId, mediaHandler,
							false, queryCount + 1);
					return;
				}
			} catch (Exception e1) {
				LogUtil.info("debug", "query media from local error");
			}
		}

		query.getInBackground(mediaObjectId, new GetCallback<ParseObject>() {
			public void done(final ParseObject object, ParseException e) {
				if (e == null) {
					Message m = new Message();
					if (!fromLocal && !FragmentArgs.skipLocalPin) {
						object.unpinInBackground(new DeleteCallback() {
							public void done(ParseException e) {
								if (e == null) {
									object.pinInBackground(new SaveCallback() {
										public void done(ParseException e) {
											if (e == null) {
												LogUtil.info("debug",
														"queryMedia3");
											}
										}
									});
								} else {
									LogUtil.info("debug", "error media" + e);
								}
							}
						});
					}

					// A single row is sent wrapped in FragmentArgs under mediaData, unlike the
					// lists sent by the other queries.
					FragmentArgs media = new FragmentArgs(object);
					Bundle b = new Bundle();
					b.putSerializable("mediaData", media);
					m.setData(b);
					mediaHandler.sendMessage(m);
				}

				else {
					if(queryCount == 0)
					{
						queryMediaById(uniqueId,mediaObjectId,mediaHandler,false,queryCount + 1);
					}
					LogUtil.error("debug", "queryMedia has ParseException" + e);
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Builds a query paged ten rows at a time, newest first. Session n skips 10 times n rows, so
	 * session 2 returns rows 21 to 30.
	 */
	private ParseQuery<ParseObject> buildUserMediaQuery(ParseUser parseUser,
			String type, int session) {
		ParseQuery<ParseObject> query1 = ParseQuery.getQuery("Media");
		query1.whereEqualTo("isOnline", true);
		// Viewing another user's media restricts the query to public rows; the user's own media
		// keeps every privacy value.
		if (!parseUser.getString("uniqueId").equals(
				ParseUser.getCurrentUser().getString("uniqueId")))
			query1.whereEqualTo("privacy", "public");
		ParseQuery<ParseObject> query2 = null;
		// The home type builds a feed: public online media from users whose ids are cached in
		// ObjectIdCache, or-ed with all online media of the current user whatever its privacy.
		if (type.equals("home")) {

			ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
			ObjectIdCache dbHelper = new ObjectIdCache(ToasticApplication
					.getInstance());
			userQuery.whereContainedIn("objectId", dbHelper.getUserObjectIds());
			query1.whereMatchesQuery("user", userQuery);
			dbHelper.close();
			query1.whereEqualTo("privacy", "public");

			ParseQuery<ParseObject> queryCheck = ParseQuery.getQuery("Media");
			queryCheck.whereEqualTo("isOnline", true);
			queryCheck.whereEqualTo("user", ParseUser.getCurrentUser());
			List<ParseQuery<ParseObject>> queries1 = new ArrayList<ParseQuery<ParseObject>>();
			queries1.add(query1);
			queries1.add(queryCheck);
			query2 = ParseQuery.or(queries1);
			query2.orderByDescending("createdAt");
			query2.setLimit(10);
			query2.setSkip(session * 10);
			query2.include("user");
		} else {
			// Any other type lists only the given user's online media.
			query1.orderByDescending("createdAt");
			query1.whereEqualTo("user", parseUser);
			query1.setLimit(10);
			query1.setSkip(session * 10);
			query1.include("user");
			query2 = query1;
		}
		return query2;
	}

	public void downloadMediaFile(final ParseObject mediaData,
			final Handler handler) {
		// The file bytes arrive in memory and are written to ROOT_DIR_PATH followed by the owner's
		// uniqueId, the media type and the file's name.
		mediaData.getParseFile("media").getDataInBackground(
				new GetDataCallback() {
					@Override
					public void done(byte[] result, ParseException e) {
						Message msg = new Message();
						if (e == null) {
							// Any IOException from resolving paths or from opening or writing the
							// file reports what 0.
							try {
								String uniqueId = mediaData.getParseUser(
										"user").getString("uniqueId");
								String name = mediaData.getParseFile("media")
										.getName();
								String type = mediaData.getString("type");
								String MEDIA_DIR_PATH = ToasticApplication.ROOT_DIR_PATH
										+ uniqueId + "/" + type + "/";
								File rootDirectory = new File(
										ToasticApplication.ROOT_DIR_PATH);
								File videoDirectory = new File(MEDIA_DIR_PATH);
								File mediaFile = new File(MEDIA_DIR_PATH + name);
								// Both the folder and the file must resolve to a place under
								// ROOT_DIR_PATH. A uniqueId, type or name whose .. segments lead
								// outside it gives what 0 and writes nothing.
								if (!isInsideDirectory(rootDirectory,
										videoDirectory)
										|| !isInsideDirectory(rootDirectory,
												mediaFile)) {
									msg.what = 0;
								} else {
									if (!videoDirectory.exists())
										videoDirectory.mkdirs();
									FileOutputStream outputstream = new FileOutputStream(
											mediaFile);
									outputstream.write(result);
									outputstream.close();
									msg.what = 1; // Result was a success
								}
							} catch (IOException ae) {
								ae.printStackTrace();
								msg.what = 0;
							}
						} else {
							LogUtil.debugLog("debug",
									"There was a problem downloading the media.");
							msg.what = 0;
						}
						handler.sendMessage(msg);
					}
				});
	}

	/**
	 * Canonical paths resolve . and .. segments and symbolic links before the prefix test.
	 */
	private static boolean isInsideDirectory(File base, File target)
			throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The trailing separator stops sibling folders from passing: with base /a/b, the path
		// /a/bc starts with /a/b but not with /a/b/. The base path itself also fails the test.
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return targetPath.startsWith(basePath);
	}

	/**
	 * Makes a media object invisible online (does not delete anything, and
	 * changes can be reversed
	 * 
	 * @param media
	 *            ParseObject that represents the media id by its object id
	 */
	public static void deactivateMedia(ParseObject media) {
		// Both saves use saveEventually, so they are queued and may reach the server later. The
		// privacy value must be set, and it picks which of the current user's counters drops by
		// one.
		media.put("isOnline", false);
		media.saveEventually();
		if (media.getString("privacy").equals("public")) {
			ParseUser.getCurrentUser().increment("publicMediaCount", -1);
		} else {
			ParseUser.getCurrentUser().increment("privateMediaCount", -1);
		}
		ParseUser.getCurrentUser().saveEventually();
	}

	/**
	 * Toggle the privacy setting for the media, and updates the count on the
	 * user media appropriately
	 * 
	 * @param media
	 *            The ParseObject that represents the media to change
	 * @param h
	 *            Handler where result message will go
	 */
	public static void toggleMediaPrivacy(ParseObject media, final Handler h) {
		ParseUser user = null;
		try {
			user = media.getParseUser("user").fetchIfNeeded();
		} catch (ParseException e) {
			// Without its owner the counts cannot move: the change fails (what 0).
			e.printStackTrace();
			h.sendEmptyMessage(0);
			return;
		}
		// One unit moves between the owner's counters. Public becomes private with
		// publicMediaCount -1 and privateMediaCount +1, and any other privacy value counts as
		// private and is flipped the reverse way.
		if (media.getString("privacy").equals("public")) {
			media.put("privacy", "private");
			user.increment("publicMediaCount", -1);
			user.increment("privateMediaCount", 1);
		} else {
			media.put("privacy", "public");
			user.increment("publicMediaCount", 1);
			user.increment("privateMediaCount", -1);
		}
		// Only the media save reports back: what 1 on success, 0 on failure.
		media.saveEventually(new SaveCallback() {
			@Override
			public void done(ParseException e) {
				Message msg = new Message();
				if (e == null) {
					msg.what = 1;
				} else {
					msg.what = 0;
				}
				h.sendMessage(msg);
			}
		});
	}

}
