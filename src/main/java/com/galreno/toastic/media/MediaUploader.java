/*
 * Uploads a photo, and for audio and video types also a media file, to Parse, then saves a Media
 * object that points at the uploaded files. createHandler must run first: it makes a Handler and
 * registers an UploadJob in uploadJobs under that handler's hashCode(), the key every other method
 * uses to find the job. startUpload records the job in UploadJobDb and compresses the image twice.
 * It then chains the image upload, the media upload and saveMediaObject through Parse callbacks,
 * and each step reports back by sending a numbered message to the handler. The handler moves the
 * job's progress bar or cancels the job; on success it deletes the database row and asks the
 * screens to reload.
 */
package com.galreno.toastic.media;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galreno.toastic.general.FragmentArgs;
import com.galreno.toastic.general.ToasticApplication;
import com.galreno.toastic.video.ActivityVideoDescribe;
import com.galreno.toastic.widget.FileUtils;
import com.galreno.toastic.widget.LogUtil;
import com.galreno.toastic.widget.MediaScrollView;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.ProgressCallback;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

public class MediaUploader {

	/**
	 * Shared by all uploads and keyed by String.valueOf(handler.hashCode()), so a job can be found
	 * only through the handler that createHandler returned with it.
	 */
	public static HashMap<String, UploadJob> uploadJobs = new HashMap<String, UploadJob>();

	/**
	 * Per-upload state: the Parse files and object being saved, the progress range, and view
	 * references filled in elsewhere. The completion case checks progressBar and scrollView for
	 * null before using them.
	 */
	public static class UploadJob {

		public Handler handler;
		public ParseObject uploadPackage;
		public String state;
		public ParseFile smallPhoto;
		public ParseFile imageFile;
		public ParseFile mediaFile;
		/**
		 * Set on progressBar at each progress message: 100 for image-only types, 200 when a media
		 * file is uploaded as well.
		 */
		public int maxProgress;
		public TextView titleView;

		public ImageView imageView;
		public ImageView thumbView;

		public ProgressBar progressBar;
		public MediaScrollView.MediaActionListener scrollView;

		/**
		 * Set by startUpload; running it sends message 9 (cancel) to the job's handler.
		 */
		Runnable cancelAction;

	}

	public static Handler createHandler() {
		// Inside handleMessage, hashCode() is this Handler's own, so String.valueOf(hashCode())
		// matches the key createHandler stores the job under.
		final Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// Codes: 0 done, 1 and 2 small or large image compression failed, 3 and 4 their
				// uploads failed, 5 media file unreadable, 6 media upload failed, 7 Media object
				// save failed, 8 progress, 9 cancel. The error codes do nothing here but break.
				switch (msg.what) {
				case 0:// "upload done"
					// A job that ended while Home drew no cell for it has no bar and no listener.
					UploadJob done = uploadJobs.get(String.valueOf(hashCode()));
					if (done.progressBar != null)
						done.progressBar.setVisibility(View.GONE);
					UploadJobDb uploadJobDb = new UploadJobDb(
							ToasticApplication.getInstance());
					// Removes the row startUpload inserted under the same key, so a finished job
					// is no longer stored.
					uploadJobDb.deleteJob(Integer.toString(hashCode()));
					FragmentArgs.needsReload = true;

					FragmentArgs.needRefresh = true;
					// Clears the flag that startUpload set to true when the upload began.
					FragmentArgs.skipLocalPin = false;
					if (done.scrollView != null)
						done.scrollView.refresh(false);
					else // the main screen takes the upload broadcast to Home, which reloads
						ToasticApplication.getInstance().sendBroadcast(
								new Intent(ActivityVideoDescribe.class.getSimpleName()));
					break;
				case 1:
					// compress small photo error
					break;
				case 3:
					// upload small photo error
					break;
				case 2:
					// compress image error
					break;
				case 4:
					// upload image error
					break;
				case 5:
					// read media file error
					break;
				case 6:
					// upload media error
					break;
				case 7:
					// cannot save object to Parse error
					break;
				case 8:
					// progress
					int status = msg.arg1;
					// Any failure here, such as a job with no progress bar, is caught and only
					// logged.
					try {
						if (uploadJobs.size() != 0) {

							int progress = uploadJobs.get(String.valueOf(hashCode())).progressBar
									.getProgress();
							// The max is applied again on each message, so the bar always uses the
							// maxProgress that startUpload chose.
							uploadJobs
									.get(String.valueOf(hashCode()))
									.progressBar
									.setMax(uploadJobs.get(
											String.valueOf(hashCode())).maxProgress);

							uploadJobs.get(String.valueOf(hashCode())).progressBar
									.setProgress(progress + 1);

							LogUtil.info("debug",
									"the hashcode is " + String.valueOf(hashCode()));
						}
					} catch (Exception e) {
						LogUtil.info("debug", "progressBar is null" + e);
					}
					break;

				case 9:
					// cancel
					try {
						uploadJobs.get(String.valueOf(hashCode())).smallPhoto
								.cancel();
					} catch (Exception e) {

					}
					try {
					uploadJobs.get(String.valueOf(hashCode())).imageFile
							.cancel();
					} catch (Exception e) {

					}
					try {
					uploadJobs.get(String.valueOf(hashCode())).mediaFile
							.cancel();
					} catch (Exception e) {

					}
					try {
					uploadJobs.get(String.valueOf(hashCode())).uploadPackage
							.deleteInBackground();
					} catch (Exception e) {

					}

					break;

				default:
					break;
				}
				super.handleMessage(msg);
			}
		};

		// The job starts in state "ready"; startUpload moves it to "uploading".
		UploadJob job = new UploadJob();
		job.handler = handler;
		job.state = "ready";
		uploadJobs.put(String.valueOf(handler.hashCode()), job);
		return handler;
	}

	/**
	 * Needs a handler from createHandler, because its job is looked up with no null check. Both
	 * compressImage calls run on the caller's thread; the method then returns while the Parse
	 * saves go on in the background.
	 */
	public static void startUpload(final String mediaPath,
			final String imagePath, final String musicPath,
			final String trackName, final Handler handler,
			final String privacy, final String mediaType,
			final String description) {

		// One Message is shared by the error paths and the cancel action. Each send goes through
		// Message.obtain(msg), which sends a copy, so the shared instance is never queued itself
		// and can take another code later.
		final Message msg = new Message();
		try {
			// Audio, video and videoStream upload a media file after the image, so they get a
			// 200-step bar; every other type gets 100. Any exception here falls back to 100.
			if (!mediaType.equals("audio") && !mediaType.equals("video")
					&& !mediaType.equals("videoStream")) {
				uploadJobs.get(String.valueOf(handler.hashCode()))
						.maxProgress = 100;
			} else {
				uploadJobs.get(String.valueOf(handler.hashCode()))
						.maxProgress = 200;
			}
		} catch (Exception e) {
			uploadJobs.get(String.valueOf(handler.hashCode())).maxProgress = 100;
		}

		uploadJobs.get(String.valueOf(handler.hashCode())).state = "uploading";
		uploadJobs.get(String.valueOf(handler.hashCode())).cancelAction = new Runnable() {
			@Override
			public void run() {
				msg.what = 9;
				handler.sendMessage(Message.obtain(msg));

			}
		};
		// Stays true until message 0 sets it back to false.
		FragmentArgs.skipLocalPin = true;
		// save data to db
		UploadJobDb uploadJobDb = new UploadJobDb(
				ToasticApplication.getInstance());
		// The row uses the same handler-hash key as uploadJobs; the done case deletes it by that
		// key.
		uploadJobDb.insertJob(Integer.toString(handler.hashCode()), mediaPath,
				imagePath, musicPath, trackName, privacy, mediaType,
				description);
		uploadJobDb.close();

		// Size 0 gives the 240-pixel square. If compression fails, compressImage has already sent
		// code 1 and returns null.
		byte[] smallPhotoData = compressImage(handler, 0, imagePath);
		final ParseFile smallPhoto = new ParseFile("small", smallPhotoData);
		uploadJobs.get(String.valueOf(handler.hashCode())).smallPhoto = smallPhoto;
		// This save is not chained to the rest. Only the image save below leads on to the media
		// upload and saveMediaObject, and the small photo's progress is only logged.
		smallPhoto.saveInBackground(new SaveCallback() {

			@Override
			public void done(ParseException e) {
				if (e != null) {
					LogUtil.info("debug", e + "");
					msg.what = 3;
					handler.sendMessage(Message.obtain(msg));
				}
			}
		}, new ProgressCallback() {

			@Override
			public void done(Integer percentDone) {
				LogUtil.error("debug", "small progress: " + percentDone);
			}
		});

		// Size 1 gives the 1020-pixel square at JPEG quality 100.
		byte[] photoData = compressImage(handler, 1, imagePath);
		// The upload keeps the file's own name: "/sdcard/DCIM/a.jpg" gives "a.jpg". A path with no
		// '/' keeps the whole string, since lastIndexOf returns -1 and -1 + 1 is 0.
		String photoName = imagePath.substring(imagePath.lastIndexOf('/') + 1);
		final ParseFile imageFile = new ParseFile(photoName, photoData);
		uploadJobs.get(String.valueOf(handler.hashCode())).imageFile = imageFile;
		imageFile.saveInBackground(new SaveCallback() {

			@Override
			public void done(ParseException e) {
				if (e == null) {
					// These are the same three types that got maxProgress 200: the whole media
					// file is read into memory and uploaded before the Media object is saved.
					if (mediaType.equals("audio") || mediaType.equals("video")
							|| mediaType.equals("videoStream")) {
						byte[] mediaData;
						try {
							mediaData = FileUtils.readFileBytes(mediaPath);
						} catch (Exception e1) {
							msg.what = 5;
							handler.sendMessage(Message.obtain(msg));
							e1.printStackTrace();
							return;
						}
						String mediaName = mediaPath
								.substring(mediaPath.lastIndexOf('/') + 1);
						final ParseFile mediaFile = new ParseFile(mediaName,
								mediaData);
						// Stored before the save starts, so a cancel message can reach it.
						uploadJobs.get(String.valueOf(handler.hashCode())).mediaFile = mediaFile;

						mediaFile.saveInBackground(new SaveCallback() {

							@Override
							public void done(ParseException e) {
								if (e == null) {
									saveMediaObject(mediaPath, handler,
											privacy, mediaType, mediaFile,
											imageFile, smallPhoto, musicPath,
											trackName, description);
								} else {
									msg.what = 6;
									LogUtil.info("debug", e + "");
									handler.sendMessage(Message.obtain(msg));

								}
							}

						}, new ProgressCallback() {

					@Override
					public void done(Integer percentDone) {
						LogUtil
								.error("debug", "media progress: "
										+ percentDone);
						// A new Message for each callback, with arg1 carrying percentDone.
						Message msg = new Message();
						msg.what = 8;
						msg.arg1 = percentDone;
						handler.sendMessage(Message.obtain(msg));
					}
						});

					} else {
						// Other types save the Media object right after the image, with no media
						// file.
						saveMediaObject(mediaPath, handler, privacy, mediaType,
								null, imageFile, smallPhoto, musicPath,
								trackName, description);
					}
				} else {
					LogUtil.info("debug", e + "");
					msg.what = 4;
					handler.sendMessage(Message.obtain(msg));

				}
			}
		}, new ProgressCallback() {

			@Override
			public void done(Integer percentDone) {
				LogUtil.error("debug", "image progress: " + percentDone);
				Message msg = new Message();
				msg.what = 8;
				msg.arg1 = percentDone;
				handler.sendMessage(Message.obtain(msg));
			}
		});
	}

	/**
	 * previewUrl and musicId receive startUpload's musicPath and trackName. mediaFile is null for
	 * types that upload no media file. Needs a logged-in current user, whose uniqueId is copied
	 * onto the object.
	 */
	private static void saveMediaObject(String mediaPath, final Handler handler,
			final String privacy, final String mediaType,
			final ParseFile mediaFile, final ParseFile imageFile,
			ParseFile smallPhoto, String previewUrl, String musicId,
			String description) {

		final String profileMediaKey = new StringBuilder()
				.append("Media")
				.append(ParseUser.getCurrentUser().getString(ParseKeys.UNIQUE_ID))
				.append("profile").toString();
		final String homeMediaKey = new StringBuilder()
				.append("Media")
				.append(ParseUser.getCurrentUser().getString(ParseKeys.UNIQUE_ID))
				.append("home").toString();

		final ParseObject uploadPackage = new ParseObject("Media");
		uploadPackage.put(ParseKeys.USER, ParseUser.getCurrentUser());
		uploadPackage.put(
				ParseKeys.UNIQUE_ID,
				ParseUser.getCurrentUser()
						.getString(ParseKeys.UNIQUE_ID));
		// audio and video store the media file; stream stores only previewUrl; videoStream stores
		// both; any other type stores neither and keeps just the two images.
		if (mediaType.equals("audio") || mediaType.equals("video")) {
			uploadPackage.put(ParseKeys.MEDIA, mediaFile);
		} else if (mediaType.equals("stream")) {
			uploadPackage.put("previewUrl", previewUrl);
		} else if (mediaType.equals("videoStream")) {
			uploadPackage.put("previewUrl", previewUrl);
			uploadPackage.put(ParseKeys.MEDIA, mediaFile);
		}
		uploadPackage.put(ParseKeys.IMAGE, imageFile);
		uploadPackage.put("smallPhoto", smallPhoto);
		uploadPackage.put(ParseKeys.TYPE, mediaType);
		uploadPackage.put(ParseKeys.PRIVACY, privacy);
		uploadPackage.put(ParseKeys.IS_ONLINE, true);
		uploadPackage.put("musicName", musicId);
		uploadPackage.put("description", description);
		LogUtil.info("uploadPackage.getObjectId()",
				uploadPackage.getObjectId() + "   ");
		// Stored before saving, so a cancel can delete it.
		uploadJobs.get(String.valueOf(handler.hashCode())).uploadPackage = uploadPackage;
		uploadPackage.saveInBackground(new SaveCallback() {

			@Override
			public void done(ParseException e) {
				LogUtil.info("uploadPackage.getObjectId()",
						uploadPackage.getObjectId() + "   ");
				Message msg = new Message();
				if (e == null) {
					msg.what = 0;

					ParseUser currentUser = ParseUser.getCurrentUser();

					// Any privacy value other than "private" counts toward the public total.
					if (privacy.equals("private")) {
						currentUser.increment(ParseKeys.PRIVATE_MEDIA_COUNT);
					} else {
						currentUser.increment(ParseKeys.PUBLIC_MEDIA_COUNT);
					}

					// saveEventually queues the counter update, so it is not lost if the device is
					// offline now.
					currentUser.saveEventually();

					LogUtil.info("upload Done", "upload done");
					TagHandler tagHandler = new TagHandler();
					tagHandler.saveMediaTags(uploadPackage);
				} else {
					msg.what = 7;
					LogUtil.info("debug", e + "");
				}
				// This Message is new, so it is sent directly. Code 0 runs the done case; code 7
				// only reaches the handler's break.
				handler.sendMessage(msg);
			}
		});

	}

	/**
	 * Returns JPEG bytes of the image's top-left square, rotated per its EXIF orientation and
	 * scaled so the side is 240 (size 0) or 1020 (size 1). On any failure it sends code 1 or 2 to
	 * the handler and returns null.
	 */
	private static byte[] compressImage(Handler handler, int size, String image) {
		Bitmap bs = null;
		byte[] data = null;
		try {
			BitmapFactory.Options op = new BitmapFactory.Options();

			// Options are left at their defaults, so the full-size bitmap is decoded. A file that
			// can't be decoded gives null, and the first getWidth below then throws into the
			// catch.
			bs = BitmapFactory.decodeFile(image, op);
			Matrix matrix = new Matrix();
			try {

				// A failure to read the orientation is only logged and leaves the matrix
				// unrotated.
				ExifInterface exif = new ExifInterface(image);
				int orientation = exif.getAttributeInt(
						ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);

				if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
					matrix.postRotate(90);

				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
					matrix.postRotate(180);

				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
					matrix.postRotate(270);

				}
			} catch (Exception e) {

				LogUtil.info("debug", "get orientation error " + e);
			}
			// Size 0 example: a 3000x4000 photo is scaled by 240/3000 = 0.08.
			if (size == 0) {

				// The scale comes from the shorter edge, which is also the crop side, so both a
				// 3000x4000 and a 4000x3000 image at size 1 give 1020x1020.
				matrix.postScale((float) 240 / Math.min(bs.getWidth(), bs.getHeight()), (float) 240
						/ Math.min(bs.getWidth(), bs.getHeight()));
			} else if (size == 1) {

				matrix.postScale((float) 1020 / Math.min(bs.getWidth(), bs.getHeight()), (float) 1020
						/ Math.min(bs.getWidth(), bs.getHeight()));
			}

			LogUtil.info("debug", "width" + bs.getWidth());
			LogUtil.info("debug", "height" + bs.getHeight());
			// The crop is the top-left square whose side is the shorter edge, taken before the
			// matrix applies. A square rotated by 90, 180 or 270 stays square, so size 0 gives
			// 240x240 in every orientation.
			if (bs.getWidth() < bs.getHeight()) {
				bs = Bitmap.createBitmap(bs, 0, 0, bs.getWidth(),
						bs.getWidth(), matrix, true);
			} else {
				bs = Bitmap.createBitmap(bs, 0, 0, bs.getHeight(),
						bs.getHeight(), matrix, true);
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Quality 90 for the small photo, 100 for the large one. Any other size value writes
			// nothing and returns an empty array.
			if (size == 0) {

				bs.compress(Bitmap.CompressFormat.JPEG, 90, baos);
			} else if (size == 1) {
				bs.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			}

			data = baos.toByteArray();

			// Recycled only after its bytes are copied out, which frees the bitmap's memory.
			bs.recycle();
			baos.close();
		} catch (Exception e) {
			Message msg = new Message();
			if (size == 0) {
				msg.what = 1;
			} else if (size == 1) {
				msg.what = 2;
			}
			handler.sendMessage(msg);
			e.printStackTrace();
		}
		return data;
	}

}
