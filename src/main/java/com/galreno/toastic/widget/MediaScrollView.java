/*
 * A ScrollView that renders a list of media records as stacked cells, each with a square
 * TextureView for playback, a thumbnail, owner details, counts and action buttons. loadMedia
 * stores the list and display options, then renderPage builds one vertical layout per session and
 * appends it to the caller's container; on session 0, pending uploads are first inserted as null
 * entries at the front and drawn as progress cells. Playback uses small pools of MediaPlayer keyed
 * by position modulo POOL_SIZE, plus a second "support" player that plays preview audio alongside
 * a videoStream video, and playerPositions maps each player back to the cell it serves. Scroll
 * edge detection works only after getView has captured the content child; a touch release then
 * schedules a check that reports top, bottom, bottom twice or plain scroll to the ScrollCallback.
 * Comment, alarm, profile and refresh actions are forwarded to the MediaActionListener given to
 * setCallback.
 */
package com.galreno.toastic.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galreno.morningdj.R;
import com.galreno.toastic.deskclock.Alarm;
import com.galreno.toastic.general.EventTracker;
import com.galreno.toastic.general.FragmentArgs;
import com.galreno.toastic.general.ToasticApplication;
import com.galreno.toastic.media.MediaLikeService;
import com.galreno.toastic.media.MediaReporter;
import com.galreno.toastic.media.MediaRepository;
import com.galreno.toastic.media.MediaUploader;
import com.galreno.toastic.media.ObjectIdCache;
import com.galreno.toastic.media.RelationshipHandler;
import com.galreno.toastic.media.TagHandler;
import com.galreno.toastic.media.UploadJobDb;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

public class MediaScrollView extends ScrollView {
	
	// define interface
	private ScrollCallback scrollListener;
	/**
	 * Receives comment, alarm, profile and refresh requests and is also handed to upload jobs; the
	 * cell handlers call it without a null check, so setCallback must run before those buttons are
	 * tapped.
	 */
	private MediaActionListener mediaListener;
	
	// data structures
	private ArrayList<ParseObject> mediaList;
	/**
	 * ViewHolder per rendered media cell, keyed by the cell's index in mediaList (upload
	 * placeholders included); pauseCurrent and the error listeners use it to reach a cell's play
	 * button and surface.
	 */
	private HashMap<Integer, ViewHolder> holders = new HashMap<Integer, ViewHolder>(); 
	/**
	 * Main players keyed by slot = position % POOL_SIZE, so positions 1, 5 and 9 all share slot 1
	 * and a rebuild for one of them replaces the player the others used.
	 */
	private HashMap<Integer, MediaPlayer> mediaPlayers = new HashMap<Integer, MediaPlayer>();
	/**
	 * Support players in the same slots as mediaPlayers; each plays the previewUrl audio together
	 * with a videoStream video.
	 */
	private HashMap<Integer, MediaPlayer> supportPlayers = new HashMap<Integer, MediaPlayer>();
	/**
	 * Reverse map from a player to the position it was last bound to; the texture click compares
	 * it with the clicked position. For example, with slot 1 bound to position 1, a tap on
	 * position 5 finds 1 != 5 and rebuilds the slot instead of toggling.
	 */
	private HashMap<MediaPlayer, Integer> playerPositions = new HashMap<MediaPlayer, Integer>();
	/**
	 * Media cells only, in render order, without upload cells; changePrivacy indexes it by
	 * position minus the number of null placeholders. Cleared when session 0 loads.
	 */
	private ArrayList<RelativeLayout> cells = new ArrayList<RelativeLayout>();
	/**
	 * Number of player slots; also the bound below which a cell gets players created as soon as
	 * its surface becomes available.
	 */
	private final int POOL_SIZE=4;	
	private Context context;
	private String listType;
	private ParseUser currentUser;
	/**
	 * Position of the cell last prepared or started; pauseCurrent and progressUpdater act on the
	 * slot of this position.
	 */
	private int currentIndex;
	private boolean isLocal;
	/**
	 * Seek bar that progressUpdater moves every 100 ms; switched to the clicked or prepared cell's
	 * bar.
	 */
	private SeekBar currentSeekBar;
	/**
	 * Parent supplied by the caller; each renderPage call appends at most one new child layout
	 * here.
	 */
	private LinearLayout container;
	
	// define handler and UI
	private Handler scrollHandler;
	/**
	 * First child of this scroll view, captured by getView; its measured height is compared with
	 * scrollY + height to detect the bottom.
	 */
	private View contentView;
	/**
	 * Scroll offset seen at the previous check; finding the same offset while at the bottom is
	 * what distinguishes onBottomTwice from onBottom.
	 */
	private int lastScrollY=0;
	
	// caller config
	private boolean canAutoStart = true;
	
	// media display helers
	private DisplayImageOptions imageOptions;
	private DisplayImageOptions thumbnailOptions;
	/**
	 * Whether the current user has liked each media, keyed by objectId; seeded from ObjectIdCache
	 * at render time and flipped by like clicks. Recreated on session 0.
	 */
	private HashMap<String, Boolean> likeStates;
	
	// handling hashtag
	private Pattern hashtagPattern = Pattern.compile("[#]+[A-Za-z\u4e00-\u9fa50-9-_]+\\b");
	
	/**
	 * Hash codes of stored upload jobs, in the same order as the null placeholders at the front of
	 * mediaList, so placeholder i belongs to pendingUploads.get(i).
	 */
	private ArrayList<String> pendingUploads;
	/**
	 * Hash codes that got a freshly created handler in this session because no in-memory job
	 * existed for them; their cells open in the retry state rather than showing progress.
	 */
	private ArrayList<String> reloadedUploads;
	
	/**
	 * Each constructor keeps the context; renderPage casts it to Activity to read display metrics,
	 * so it must be an Activity.
	 */
	public MediaScrollView(Context context) {
		super(context);
		this.context = context;
	}

	public MediaScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public MediaScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
	
	// set callback 
	public void setCallback(MediaActionListener callback) {
		mediaListener = callback;
	}
	
	// pass media files to this custom view and build UI
	// session tells which part of the result is going to be shown
	public void loadMedia(ArrayList<ParseObject> mediaData, LinearLayout father, ParseUser parseUser, boolean fromLocal, String type, int session) {
		// The list is kept by reference, and on session 0 getUploadStatus inserts null
		// placeholders into this same list, so the caller's list grows by one entry per pending
		// upload.
		mediaList = mediaData;
		container = father;
		currentUser = parseUser;
		isLocal = fromLocal;
		listType = type;

		// Session 0 builds the display options and resets like states and cells; later sessions
		// reuse them, so a nonzero session loaded before any session 0 would find them null.
		if (session == 0) {
			// set image display options
			imageOptions = new DisplayImageOptions.Builder()
			.displayer(new RoundedBorderDisplayer(50, 0, Color.WHITE))
			.showImageOnLoading(R.drawable.no_photo)
			.showImageForEmptyUri(R.drawable.ic_empty)
			.showImageOnFail(R.drawable.ic_error)
			.cacheOnDisk(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.ALPHA_8)
			.build();
			
			// Thumbnail options also cache in memory, unlike the rounded sticker options above.
			thumbnailOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.audio_record_preset)
			.showImageForEmptyUri(R.drawable.ic_empty)
			.showImageOnFail(R.drawable.ic_error)
			.cacheOnDisk(true)
			.cacheInMemory(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.ALPHA_8)
			.build();
			
			likeStates = new HashMap<String, Boolean>();
			cells.clear();
		}
		
		renderPage(session);
	}
	
	/**
	 * For the "home" list only, inserts one null entry at index i of mediaList for each stored
	 * upload job. A job with no in-memory entry in MediaUploader.uploadJobs gets a new handler,
	 * and its stored hash code is rewritten to that handler's hashCode in the database,
	 * pendingUploads and reloadedUploads. Example: stored jobs "a" and "b" with only "b" in memory
	 * turn "a" into handler code h, giving pendingUploads [h, "b"], reloadedUploads [h] and two
	 * nulls at the front of mediaList.
	 */
	private void getUploadStatus() {
		reloadedUploads = new ArrayList<String>();
		UploadJobDb backgroundUploadDb = new UploadJobDb(ToasticApplication.getInstance());
		pendingUploads = backgroundUploadDb.getAllHashCodes();
		// For other list types pendingUploads is still read but no placeholder is inserted, so
		// renderPage never meets a null entry.
		if (pendingUploads!=null && listType.equals("home")) {
			for (int i=0;i<pendingUploads.size();i++) {
				ParseObject o=null;
				final String hashCode = pendingUploads.get(i);
				try {
					if (MediaUploader.uploadJobs.get(hashCode)==null) {
						Log.i("debug", "reload");
						Handler handler = MediaUploader.createHandler();
						backgroundUploadDb.updateHashCode(hashCode, String.valueOf(handler.hashCode()));
						pendingUploads.set(i, String.valueOf(handler.hashCode()));
						reloadedUploads.add(String.valueOf(handler.hashCode()));
					} else if (MediaUploader.uploadJobs.get(hashCode).handler!=null) {
						Log.i("debug", "donothing");
					}
					// Inserting at i, not at the end, keeps placeholder i aligned with
					// pendingUploads.get(i), which addUploadCell relies on.
					mediaList.add(i, o);
				} catch (Exception e) {
					
				}				
			}
		}
		// The database helper is closed once all jobs are processed, after any hash code rewrites.
		backgroundUploadDb.close();
	}
	
	
	/**
	 * Builds the progress cell for the placeholder at position, using the hash code at the same
	 * index of pendingUploads. It returns true even when an exception is logged and no cell is
	 * added, so renderPage always skips the null entry instead of treating it as media.
	 */
	private boolean addUploadCell(final int position, LayoutInflater inflator, final LinearLayout child) {
		try {
			final String hashCode = pendingUploads.get(position);
			
			final RelativeLayout cell = (RelativeLayout) inflator.inflate(R.layout.media_scrollview_progressbar, null);
			final ProgressBar progressBar = (ProgressBar) cell.findViewById(R.id.mediascroll_progress);
			final ImageView reload = (ImageView) cell.findViewById(R.id.mediascroll_reload);
			final ImageView cancel = (ImageView) cell.findViewById(R.id.mediascroll_cancel);
			final TextView textView = (TextView) cell.findViewById(R.id.mediascroll_text);
			
			// Retry reads the stored job arguments for this hash code, restarts the upload with
			// the job's existing handler, and puts the cell back into the progress state.
			reload.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					UploadJobDb backgroundUploadDb = new UploadJobDb(ToasticApplication.getInstance());
					ArrayList<String> arg = new ArrayList<String>();
					arg = backgroundUploadDb.getJob(hashCode);
					Handler handler = MediaUploader.uploadJobs.get(hashCode).handler;
					
					
					// The seven stored values are passed positionally, so the order returned by
					// getJob must match startUpload's parameter order.
					MediaUploader.startUpload(
							arg.get(0), arg.get(1), arg.get(2),
							arg.get(3),
							handler,
							arg.get(4),
							arg.get(5),
							arg.get(6));
					progressBar.setVisibility(View.VISIBLE);
					textView.setVisibility(View.GONE);
					cancel.setVisibility(View.GONE);
					reload.setVisibility(View.GONE);
				}
			});
			// Cancel deletes the stored job and removes only this cell from the page layout; the
			// null entry stays in mediaList, so later index arithmetic still counts it.
			cancel.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					UploadJobDb backgroundUploadDb = new UploadJobDb(ToasticApplication.getInstance());
					backgroundUploadDb.deleteJob(hashCode);
					child.removeView(cell);
				}
			});
			// The retry state is shown for jobs given a new handler in this session or whose state
			// is "ready"; the contains check runs first, so uploadJobs is only consulted for the
			// others.
			if (reloadedUploads.contains(hashCode) || MediaUploader.uploadJobs.get(hashCode).state.equals("ready")) {
				progressBar.setVisibility(View.GONE);
				cancel.setVisibility(View.VISIBLE);
				textView.setVisibility(View.VISIBLE);
				reload.setVisibility(View.VISIBLE);
			}
			// Attaching this cell's progress bar and the listener to the job lets the upload code
			// update this cell and call back into the listener.
			MediaUploader.uploadJobs.get(hashCode).progressBar=progressBar;
			MediaUploader.uploadJobs.get(hashCode).scrollView = mediaListener;
			
			child.addView(cell);
			Log.i("debug", "hahahah"+hashCode);
		} catch (Exception e) {
			Log.i("debug", "hello where are you"+e);
		}
		return true;
	}
	
	private void renderPage(int session) {
		// One vertical layout per session; it is appended to the container only if at least one
		// cell was added.
		final LinearLayout child = new LinearLayout(context);
		child.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		child.setOrientation(LinearLayout.VERTICAL);
		// Upload placeholders go in front once, with the first page.
		if (session == 0)
			getUploadStatus();
		// Each session renders from index session*10 onward, after the placeholders. For example,
		// session 2 starts at entry 20, so mediaList must still hold the earlier pages. Each call
		// appends a new child layout to the container, and only a non-empty one is added.
		for (int i = session == 0 ? 0 : session*10 + Collections.frequency(mediaList, null); i < mediaList.size(); i++) {
			// A fresh holder and a final copy of the index per iteration let every listener below
			// act on its own cell's entry.
			final ViewHolder viewHolder = new ViewHolder();
			final int position = i;
			LayoutInflater inflator = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Null entries are upload placeholders; since addUploadCell returns true, the loop
			// moves on without inflating a media cell for them.
			if (mediaList.get(position)==null) {
				if (addUploadCell(i, inflator, child)) continue;
			}
			final RelativeLayout cell = (RelativeLayout) inflator.inflate(R.layout.profile_listview_cell, null);
			
			// set media panel size
			TextureView textureView = (TextureView) cell.findViewById(R.id.profile_cell_textureview);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)textureView.getLayoutParams();
			DisplayMetrics displaymetrics = new DisplayMetrics();
			((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		    // The playback panel is a square whose side equals the screen width in pixels, e.g.
		    // 1080 x 1080 on a 1080-pixel-wide display.
		    params.height = displaymetrics.widthPixels;
			params.width = displaymetrics.widthPixels;
			
			// create holder
			viewHolder.texture = textureView;
			viewHolder.texture.setLayoutParams(params);
			viewHolder.texture.setVisibility(View.VISIBLE);
			// If the slot's player is already bound to this position, the tap toggles play and
			// pause, also toggling the support player for videoStream and the thumbnail for any
			// type containing "video". Otherwise the slot's players are rebuilt and the source
			// prepared, and playback begins in onPrepared. If the slot has no player yet,
			// getPosition unboxes null, and the resulting exception is only logged.
			viewHolder.texture.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {					
					try {
						
						if (getPosition(getMediaPlayer(position))==position) {
							// if the current is same as new click position
							if (!getMediaPlayer(position).isPlaying()) {
								// pause the current and then play my player
								pauseCurrent();
								getMediaPlayer(position).start();
								// Only types ending in "videoStream" have a separate audio player
								// to start alongside the video.
								if(mediaList.get(position).getString("type").endsWith("videoStream")) {
									// start support 
									getSupportPlayer(position).start();
								}
								
								currentIndex = position;
								currentSeekBar = viewHolder.progressBar;
								viewHolder.playButton.setVisibility(View.INVISIBLE);
								// contains("video") matches both "video" and "videoStream", so the
								// thumbnail is hidden for either kind of video.
								if (mediaList.get(position).getString("type").contains("video")) {
									viewHolder.thumbnail.setVisibility(View.INVISIBLE);
								}
							} else {
								getMediaPlayer(position).pause();
								if(mediaList.get(position).getString("type").endsWith("videoStream")) {
									// pause support 
									getSupportPlayer(position).pause();
								}
								viewHolder.playButton.setVisibility(View.VISIBLE);
								if (mediaList.get(position).getString("type").contains("video")) {
									viewHolder.thumbnail.setVisibility(View.VISIBLE);
								}
							}
							
						} else {
							// adjust current player to the right state
							viewHolder.playButton.setVisibility(View.INVISIBLE);
							// Rebuilding releases the slot's current players, which stops any
							// other cell sharing this slot.
							rebuildPlayers(position, viewHolder);
							if (mediaList.get(position).getString("type").contains("video")) {
								viewHolder.thumbnail.setVisibility(View.INVISIBLE);
							}
							prepareSource(position, getMediaPlayer(position), viewHolder);
						}
						
					} catch (Exception e) {
						Log.i("debug", "onClick error "+e);
					} 
				}
			});
			
			
			// Each surface is stored in the holder for later setSurface calls. Players are created
			// on availability only for positions below POOL_SIZE; other cells rely on
			// rebuildPlayers releasing and replacing a slot that a lower position filled.
			viewHolder.texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

				@Override
				public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
						int height) {
					viewHolder.surface=surface;
					if (position<MediaScrollView.this.POOL_SIZE) {
						setupPlayers(position, viewHolder);
						if (listType.equals("single")) {
							viewHolder.playButton.setVisibility(View.INVISIBLE);
							// In a "single" list the cell starts itself by simulating a tap, which
							// goes through the same click logic as a user tap.
							viewHolder.texture.performClick();
						}
					}
				}

				@Override
				public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
					// Destroying any one cell's surface releases every pooled player and empties
					// both pools, not just the players of that cell.
					releaseAll();
					return true;
				}

				@Override
				public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
						int height) {
				}

				@Override
				public void onSurfaceTextureUpdated(SurfaceTexture surface) {
				}
				
			});
			
			viewHolder.loading = (ProgressBar) cell.findViewById(R.id.profile_cell_media_progressbar);
			viewHolder.thumbnail = (ImageView) cell.findViewById(R.id.profile_cell_image_thumbnail);
			viewHolder.playButton = (ImageView) cell.findViewById(R.id.profile_cell_playbutton);
			viewHolder.sticker = (ImageView) cell.findViewById(R.id.profile_cell_sticker);
			viewHolder.privateIcon = (ImageView) cell.findViewById(R.id.profile_cell_private);
			viewHolder.addFriendBox = (CheckBox) cell.findViewById(R.id.profile_cell_addfriend);
			viewHolder.alarmButton = (ImageView) cell.findViewById(R.id.profile_cell_setalarm);
			viewHolder.likeCountView = (TextView) cell.findViewById(R.id.like_count);
			viewHolder.likeButton = (ImageView) cell.findViewById(R.id.content_like);
			viewHolder.commentCountView = (TextView) cell.findViewById(R.id.comment_count);
			viewHolder.commentButton = (ImageView) cell.findViewById(R.id.content_comment);
			viewHolder.shareCountView = (TextView) cell.findViewById(R.id.share_count);
			viewHolder.shareButton = (ImageView) cell.findViewById(R.id.content_share);
			viewHolder.moreButton = (ImageView) cell.findViewById(R.id.content_more);
			viewHolder.musicLayout = (LinearLayout) cell.findViewById(R.id.iTuneNameView);
			viewHolder.musicNameView = (TextView) cell.findViewById(R.id.iTuneName);
			viewHolder.progressBar = (SeekBar) cell.findViewById(R.id.mediaprogress);
			viewHolder.progressBar.setFocusable(false);
			viewHolder.textLayout = (RelativeLayout) cell.findViewById(R.id.profile_cell_text);
			
			// getMusicName yields "" on an exception and may return null for a missing field, so
			// both are checked before showing the music label.
			final String musicName = getMusicName(position);
			if(musicName!=null && !musicName.equals("")){
				viewHolder.musicLayout.setVisibility(View.VISIBLE);
				viewHolder.musicLayout.bringToFront();
				viewHolder.musicNameView.setText(musicName);
			}
			
			String url = "";
			try {
				// The sticker URL is read through the media's user; if any step of that chain
				// throws, the URL stays at its initial value.
				url = mediaList.get(position).fetchIfNeeded().getParseUser("user").getParseFile("sticker").getUrl();
			} catch (Exception e) {
				
			}
			// set this media sticker
			ImageLoader.getInstance().displayImage(url, viewHolder.sticker, imageOptions, new SimpleImageLoadingListener());
			
			// Both typefaces are created from assets once per cell and shared by its name, time,
			// description and count labels.
			Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
			Typeface tf_regular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
			viewHolder.nameView = (TextView) cell.findViewById(R.id.profile_cell_name);
			viewHolder.nameView.setTypeface(tf);
			String name = mediaList.get(position).getParseUser("user").getString("userName");
			viewHolder.nameView.setText(name);
			
			viewHolder.timeView = (TextView) cell.findViewById(R.id.profile_cell_time);
			viewHolder.timeView.setTypeface(tf);
			viewHolder.descriptionView = (TextView) cell.findViewById(R.id.description);
			viewHolder.descriptionView.setTypeface(tf_regular);
			Date date = mediaList.get(position).getCreatedAt();
			// The pattern shows an AM/PM marker together with a 24-hour hour field.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd a HH:mm"); 
			String time = formatter.format(date);
			viewHolder.timeView.setText(time);
			if (mediaList.get(position).getString("description")!=null) {
				viewHolder.descriptionView.setVisibility(View.VISIBLE);
				viewHolder.descriptionView.setText(mediaList.get(position).getString("description"));
				// add linkify
				Log.i("1", "1");
		        String myUrl = "";
				// Linkify wraps each hashtag match in a URLSpan, and removeLinkUnderline then
				// replaces those spans with non-underlined ones.
				Linkify.addLinks(viewHolder.descriptionView, hashtagPattern, myUrl);
		        removeLinkUnderline(viewHolder.descriptionView);

			} else {
				viewHolder.descriptionView.setVisibility(View.GONE);
			}
			viewHolder.descriptionView.setEnabled(false);
			
			// The loading spinner covers the thumbnail download; on success the play button
			// appears, except in "single" lists, where playback starts without a tap.
			ImageLoader.getInstance().displayImage(mediaList.get(position).getParseFile("image").getUrl(), viewHolder.thumbnail, thumbnailOptions, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					viewHolder.loading.setVisibility(View.VISIBLE);
					
				}
				@Override
				public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
					viewHolder.loading.setVisibility(View.GONE);
				}
				@Override
				public void onLoadingComplete(String imageUri,
						View view, Bitmap loadedImage) {
					viewHolder.loading.setVisibility(View.GONE);
					viewHolder.playButton.setVisibility(View.VISIBLE);
					if (listType.equals("single") ) {
						viewHolder.playButton.setVisibility(View.INVISIBLE);
					}
				}
				}, new ImageLoadingProgressListener() {

					@Override
					public void onProgressUpdate(String imageUri, View view,
							int current, int total) {
					}
			});
			
			// The add-friend box is shown only in "single" lists, though its listener is attached
			// in every case.
			if (!listType.equals("single")) viewHolder.addFriendBox.setVisibility(View.GONE);
			viewHolder.addFriendBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Checking the box adds a relationship with the media's owner and unchecking
					// deletes it, each through a new RelationshipHandler.
					RelationshipHandler relationshipHandler = new RelationshipHandler();
					if (isChecked) {
						relationshipHandler.addRelationship(mediaList.get(position).getParseUser("user"));
					} else {
						relationshipHandler.deleteRelationship(mediaList.get(position).getParseUser("user"));
					}
				}
			});
			
			// Before asking the listener to set an alarm, adds a relationship with the owner when
			// ObjectIdCache returns 0 for the owner's object id.
			viewHolder.alarmButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					ParseUser user = mediaList.get(position).getParseUser("user");
					ObjectIdCache dbHelper = new ObjectIdCache(ToasticApplication.getInstance());
					if (dbHelper.hasUserObjectId(user.getObjectId())==0) {
						RelationshipHandler relationshipHandler = new RelationshipHandler();
						relationshipHandler.addRelationship(user);
					}
					dbHelper.close();
					
					mediaListener.setAlarm(mediaList.get(position).getString("uniqueId"), null, "singlemedia", mediaList.get(position).getObjectId());
				}
			});
			
			// The private icon reflects the privacy value at render time; changePrivacy updates it
			// later through the cells list.
			if (mediaList.get(position).get("privacy").equals("private")) {
				// this cell is private
				viewHolder.privateIcon.setVisibility(View.VISIBLE);
			} else {
				viewHolder.privateIcon.setVisibility(View.INVISIBLE);
			}
			
			// The count is captured at render time, without my own like, so the label toggles
			// between that count and that count plus one. For example, 7 others' likes show "8
			// Like" after my like and "7 Like" after an unlike.
			final int likeCount = mediaList.get(position).getInt("likeCount");
			viewHolder.likeCountView.setText(likeCount+" Like");
			viewHolder.likeCountView.setTypeface(tf);
			viewHolder.commentCountView.setText(mediaList.get(position).getInt("commentCount")+" Comment");
			viewHolder.commentCountView.setTypeface(tf);
			final int shareCount = mediaList.get(position).getInt("shareCount");
			viewHolder.shareCountView.setText(shareCount+" Share");
			viewHolder.shareCountView.setTypeface(tf);
			
			final String objectId = mediaList.get(position).getObjectId();
			ObjectIdCache dbHelper = new ObjectIdCache(context);
			if (dbHelper.hasMediaObjectId(objectId)==1) {
				viewHolder.likeButton.setVisibility(View.VISIBLE);
				viewHolder.likeButton.setImageResource(R.drawable.content_liked);
				likeStates.put(objectId, true);
			} else {
				viewHolder.likeButton.setVisibility(View.VISIBLE);
				viewHolder.likeButton.setImageResource(R.drawable.content_like);
				likeStates.put(objectId, false);
			}
			dbHelper.close();
			// When the cache marks this media as liked, the server count already contains that
			// like and is reduced by one, so a cached like with likeCount 8 gives othersLikes 7.
			final int othersLikes = likeCount - (likeStates.get(objectId) ? 1 : 0);
			
			// The liked state comes from likeStates, not the database; each tap sends the like or
			// unlike and sets the label from othersLikes, so repeated taps only ever show
			// othersLikes or othersLikes + 1.
			viewHolder.likeButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					MediaLikeService mediaLikeHandler = new MediaLikeService();
					ObjectIdCache dbHelper = new ObjectIdCache(context);
					if (!likeStates.get(objectId)) {
						viewHolder.likeButton.setImageResource(R.drawable.content_liked);
						mediaLikeHandler.likeMedia(mediaList.get(position), context);
						viewHolder.likeCountView.setText((othersLikes+1)+" Like");
						likeStates.put(objectId, true);
					} else {
						viewHolder.likeButton.setImageResource(R.drawable.content_like);
						mediaLikeHandler.unlikeMedia(mediaList.get(position), context);
						viewHolder.likeCountView.setText(othersLikes+" Like");
						likeStates.put(objectId, false);
					}
					dbHelper.close();
				}
			});
			
			// Stream types share their previewUrl and "video" or "audio" share with an empty
			// argument. The label shows shareCount + 1 from render time, so repeated shares keep
			// showing the same number.
			viewHolder.shareButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String mediaType = mediaList.get(position).getString("type");
					try {
						if (mediaType.equals("videoStream") || mediaType.equals("stream")) {
							ShareHelper.shareRemote(context, mediaList.get(position), mediaList.get(position).getString("previewUrl"));
						} else if (mediaType.equals("video") || mediaType.equals("audio")) {
							ShareHelper.shareRemote(context, mediaList.get(position), "");
						} 
						
						viewHolder.shareCountView.setText((shareCount+1)+" Share");
						
					} catch (Exception e) {
						Log.i("debug", "share video error");
					}
				}
			});
			
			viewHolder.commentButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mediaListener.addComment(mediaList.get(position));
				}
			});
			
			// Own media lists delete, a store entry only when there is a music name, then set
			// private or set public; other media list report and the optional store entry. The
			// dialog maps by index, so for own media without music [delete, set private] makes
			// item 1 a privacy change.
			viewHolder.moreButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					String delete = context.getResources().getString(R.string.delete_media);
					String report = context.getResources().getString(R.string.report_media);
					String goStore = context.getResources().getString(R.string.go_music_store);
					String switchToPrivate = context.getResources().getString(R.string.set_private);
					String switchToPublic = context.getResources().getString(R.string.set_public);
					
					ArrayList<CharSequence> itemList = new ArrayList<CharSequence>();
					// Ownership is decided by comparing the media's uniqueId with the current
					// user's uniqueId.
					if (mediaList.get(position).getString("uniqueId").equals(ParseUser.getCurrentUser().getString("uniqueId"))) {
						// own cell
						if (musicName != null && musicName.length() != 0) {
							itemList.add(delete);
							itemList.add(goStore);
						} else {
							itemList.add(delete);
						}
						// check current privacy
						if (mediaList.get(position).getString("privacy").equals("public")) {
							itemList.add(switchToPrivate);
						} else {
							itemList.add(switchToPublic);
						}
						
						
					} else {
						if (musicName != null && musicName.length() != 0) {
							itemList.add(report);
							itemList.add(goStore);
						} else {
							itemList.add(report);
						}
						
					}
					
					
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					CharSequence [] items = new CharSequence[itemList.size()];
					for (int i=0; i<itemList.size(); i++) {
						items[i] = itemList.get(i);
					}
										
					builder.setItems(items, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int item) {
					       if (item==0) {
					    	   if (mediaList.get(position).getString("uniqueId").equals(ParseUser.getCurrentUser().getString("uniqueId"))) {
					    		   // Deleting deactivates the media, removes its tags, sets both
					    		   // reload flags and asks the listener to refresh with a progress
					    		   // bar.
					    		   MediaRepository.deactivateMedia(mediaList.get(position));
					    		   TagHandler tagHandler = new TagHandler();
					    		   tagHandler.removeMediaTags(mediaList.get(position));
					    		   FragmentArgs.needsReload = true;
					    		   FragmentArgs.needRefresh = true;
					    		   mediaListener.refresh(true);
					    	   } else {
					    		   reportMedia(position);	
					    	   }
					    	   
					       } else if (item==1) {
					    	   if (musicName != null && musicName.length() != 0) {
					    		   // go to music store
					    		   String url = "http://www.amazon.com/s/ref=nb_sb_noss_2?url=search-alias%3Ddigital-music&field-keywords=";
					    		   // The music name is appended directly to the search URL, and
					    		   // the result is opened with an ACTION_VIEW intent.
					    		   url += musicName;
					    		   Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					    		   context.startActivity(i);
					    	   } else {
					    		   // switch privacy
					    		   changePrivacy(position);
					    	   }
					    	   
					       } else if (item==2) {
					    	    // Index 2 exists only for own media that has a music name, where
					    	    // it is the privacy entry.
					    	    changePrivacy(position);
				    	   }
					    }
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			});
			
			viewHolder.sticker.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mediaListener.goToProfile(mediaList.get(position).getParseUser("user"));
				}
			});
			viewHolder.textLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mediaListener.goToProfile(mediaList.get(position).getParseUser("user"));
				}
			});
			
			child.addView(cell);
			// save objects
			cells.add(cell);
			holders.put(position, viewHolder);

		}
		if(child.getChildCount()!=0)
			container.addView(child);
	}
	
	/**
	 * Rebuilds each URLSpan as a URLSpanNoUnderline over the same range and sets the text again,
	 * so the links keep their URLs but are drawn without an underline.
	 */
	private void removeLinkUnderline(TextView textView){

		  SpannableString spannableText = new SpannableString(textView.getText());

		  URLSpan[] spans = spannableText.getSpans(0, spannableText.length(),URLSpan.class);

		  for(URLSpan span:spans){
		    int start = spannableText.getSpanStart(span);
		    int end = spannableText.getSpanEnd(span);
		    spannableText.removeSpan(span);
		    span = new URLSpanNoUnderline(span.getURL());
		    spannableText.setSpan(span,start, end, 0);
		  }
		  textView.setText(spannableText);
	}
	/**
	 * Draws like a normal URL span but turns the underline off after the default styling is
	 * applied.
	 */
	public class URLSpanNoUnderline extends URLSpan {
		 
        public URLSpanNoUnderline(String url) {
            super(url);
        }
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
 }

	
	/**
	 * Toggles privacy through MediaRepository; the handler receives 0 on failure, which shows a
	 * toast, and 1 on success, which re-reads privacy from the same media object and sets the icon
	 * of the matching entry in cells. Example: with 2 upload placeholders, position 5 maps to
	 * cells index 3. Any exception while updating the icon is ignored.
	 */
	private void changePrivacy(final int position) {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					Toast.makeText(context, "change fail", Toast.LENGTH_SHORT).show();
					break;
				case 1:
					try {
						// cells holds no upload cells, which come first in mediaList.
						int cell = position - Collections.frequency(mediaList, null);
						if(mediaList.get(position).get("privacy").equals("private"))
							cells.get(cell).findViewById(R.id.profile_cell_private).setVisibility(View.VISIBLE);
						else
							cells.get(cell).findViewById(R.id.profile_cell_private).setVisibility(View.INVISIBLE);
					}catch (Exception e){
						
					}
					
					break;
				}
				// Unhandled values reach the default Handler behaviour after the switch.
				super.handleMessage(msg);
		    }
		};
		MediaRepository.toggleMediaPrivacy(mediaList.get(position), handler);
	}
	
	/**
	 * Returns "" when reading the field throws; callers therefore handle both an empty and a null
	 * name.
	 */
	private String getMusicName(int position) {
	 String musicName="";
	 try{
		 musicName = mediaList.get(position).getString("musicName"); 
	 }catch (Exception e){
		 
	 }
	return musicName;
	}

	/**
	 * Shows a non-cancelable report dialog; only its two buttons close it, and okay sends the
	 * report with the category chosen in the radio group.
	 */
	private void reportMedia(final int position) {
		
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_report);
		
		dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.findViewById(R.id.okay).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
				RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.radio_group);
				String type = "";
				// With no radio button checked, none of the cases matches and the report is sent
				// with an empty type.
				switch (radioGroup.getCheckedRadioButtonId()) {
				case R.id.radio_stan:
					type= "stan";
					break;
				case R.id.radio_sex:
					type="sex";
					break;
				case R.id.radio_3:
					type="3";
					break;
				case R.id.radio_4:
					type="4";
					break;
				}
				
				// send this report to server
				MediaReporter mediaReportHandler = new MediaReporter();
				mediaReportHandler.reportMedia(mediaList.get(position), type);
				Toast.makeText(context, context.getResources().getString(R.string.thank_report), Toast.LENGTH_SHORT).show();
				
			}
		});
		
		dialog.setCancelable(false);
		dialog.show();
	}
	
	
	/* player management */
	
	/* define player pool getter and setter */
	private MediaPlayer getMediaPlayer(int position) {
		// Slot lookup: position 6 with POOL_SIZE 4 reads slot 2, the same slot as position 2.
		return mediaPlayers.get(position%POOL_SIZE);
	}
	
	private void setMediaPlayer(int position, MediaPlayer mediaPlayer) {
		mediaPlayers.put(position%POOL_SIZE, mediaPlayer);
	}
	
	private MediaPlayer getSupportPlayer(int position) {
		return supportPlayers.get(position%POOL_SIZE);
	}
	
	private void setSupportPlayer(int position, MediaPlayer mediaPlayer) {
		supportPlayers.put(position%POOL_SIZE, mediaPlayer);
	}
	
	/**
	 * Unboxes the stored Integer, so a player that was never bound throws a NullPointerException,
	 * which the callers catch.
	 */
	private int getPosition(MediaPlayer mediaPlayer) {
		return playerPositions.get(mediaPlayer);
	}
	
	private void setPosition(MediaPlayer mediaPlayer, int position) {
		playerPositions.put(mediaPlayer, position);
	}
	
	
	/**
	 * Creates a fresh main and support player for the position's slot and binds the main one to
	 * this position; no data source is set here, since prepareSource does that. A main player
	 * error retries by reattaching the holder's surface and preparing again, while support errors
	 * are swallowed.
	 */
	public void setupPlayers(final int position, final ViewHolder viewHolder) {
			
			final MediaPlayer mediaPlayer = new MediaPlayer();
			
			setMediaPlayer(position, mediaPlayer);
			setPosition(mediaPlayer, position);
			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					mediaPlayer.setSurface(new Surface(holders.get(position).surface));
					prepareSource(position, mediaPlayer, viewHolder);
					Log.i("debug", "media 0 error "+what+"-"+extra);
					return true;
				}
			});
			
			// Returning true from the support error listener marks the error as handled, so no
			// completion callback follows it.
			MediaPlayer supportMediaPlayer = new MediaPlayer();
			supportMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					return true;
				}
			});
			setSupportPlayer(position, supportMediaPlayer);
	}
	

	// reset the players of this position before a new source is prepared
	private void rebuildPlayers (final int position, final ViewHolder viewHolder) {
		// rebuild media player
		Log.i("debug", "adjustMediaPlayer " + position);
		// The slot's old player is released before being replaced, which frees it even if another
		// position was using it.
		getMediaPlayer(position).release();
		final MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				mediaPlayer.setSurface(new Surface(holders.get(position).surface));
				prepareSource(position, mediaPlayer, viewHolder);
				Log.i("debug", "media 0 error "+what+"-"+extra);
				return true;
			}
		});
		// The new player is bound in playerPositions only in onPrepared, so until then a tap finds
		// no binding for it.
		setMediaPlayer(position, mediaPlayer);
		
		// rebuild support media player
		getSupportPlayer(position).release();
		MediaPlayer supportMediaPlayer = new MediaPlayer();
		supportMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				return true;
			}
		});
		setSupportPlayer(position, supportMediaPlayer);
		// Only the main player gets the surface; the support player produces audio alone.
		mediaPlayer.setSurface(new Surface(holders.get(position).surface));
	}
	
	// pause current playing player
	public void pauseCurrent() {
		// Pauses both players in the slot of currentIndex if the main one is playing, then shows
		// the play button of the cell that player is bound to; any exception is logged.
		try {
			if (getMediaPlayer(currentIndex).isPlaying()) {
				getMediaPlayer(currentIndex).pause();
				getSupportPlayer(currentIndex).pause();

				// show play button
				holders.get(getPosition(getMediaPlayer(currentIndex))).playButton.setVisibility(View.VISIBLE);
			}
		} catch (Exception ex) {
			Log.i("debug", "pause perevious error");
		}
	}
	
	private void prepareSource(final int position, final MediaPlayer mediaPlayer, final ViewHolder viewHolder) {
		// A "stream" plays its previewUrl. Other types play the local file ROOT_DIR_PATH + owner
		// uniqueId + "/" + type + "/" + file name if it exists, for example ".../u1/video/a.mp4";
		// otherwise they play the remote file URL and start a background download so a local copy
		// can be used later.
		final String mediaType = mediaList.get(position).getString("type");
		
		
		// set media source
		try { 
			// the preview should keep playing online
			if (mediaType.equals("stream")) {
				mediaPlayer.setDataSource(context, Uri.parse(mediaList.get(position).getString("previewUrl")));
			} else {
				// play local medias
				String uniqueId = mediaList.get(position).getParseUser("user").getString("uniqueId");
				String mediaName = mediaList.get(position).getParseFile("media").getName();
				String fullPath = ToasticApplication.ROOT_DIR_PATH+uniqueId+"/"+mediaType+"/"+mediaName;
				if (ToasticApplication.fileExists(fullPath)) {
					// file exist
					mediaPlayer.setDataSource(context, Uri.parse(fullPath));
				} else {
					Log.i("debug", "the name "+mediaList.get(position).getParseFile("media").getName());
					mediaPlayer.setDataSource(context, Uri.parse(mediaList.get(position).getParseFile("media").getUrl()));
					downloadMedia(position);
				}
			}
			
		} catch (Exception exception) {
			Log.i("debug!!!1", ""+exception);
		}
		
		// prepare this media for play
		try {
			// Preparation is asynchronous; the spinner stays visible until onPrepared hides it.
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.prepareAsync();
			viewHolder.loading.setVisibility(View.VISIBLE);
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				public void onPrepared(MediaPlayer mp) {
					
					// When ready, the player is bound to this position and the previous one
					// paused. A videoStream waits for its support audio to be ready, while other
					// types start only if canAutoStart is true and otherwise show the play button.
					setPosition(getMediaPlayer(position), position);
					pauseCurrent();
					if (mediaType.equals("videoStream")) {
						playSupportPreview(position);
					} else {
						if (canAutoStart) {
							mp.start();
						} else {
							viewHolder.playButton.setVisibility(View.VISIBLE);
						}
						
					}
					
					// base adjustments
					viewHolder.loading.setVisibility(View.GONE);
					currentIndex = position;
					
					// Duration is in milliseconds, matching getCurrentPosition, which
					// progressUpdater writes into the same bar.
					viewHolder.progressBar.setMax(mp.getDuration());
					currentSeekBar = viewHolder.progressBar;  
					// feed the seekbar
					currentSeekBar.postDelayed(progressUpdater, 100);
					Log.i("debug", "media prepared position is "+position);
				}
			});
			
			// On completion, records a media play and a user play, restarts the support audio from
			// the start for videoStream when auto start is allowed, and starts the main player
			// again, so media loops.
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					
					String mediaId = mediaList.get(position).getObjectId();
					String ownerId = mediaList.get(position).getParseUser("user").getString("uniqueId");
					// get plays
					EventTracker analytics = new EventTracker(context);
					// get media play
					analytics.trackEvent(1, mediaId, ownerId, 0);
					// get user play
					analytics.trackEvent(5, ownerId, mediaId, 0);
					
					if (mediaType.equals("videoStream")) {
						// loop support
						if (canAutoStart) {
							loopSupportPlayer(position);
						} else {
							viewHolder.playButton.setVisibility(View.VISIBLE);
						}
					} 
					mp.start();
				}
			});
			
		} catch (Exception e) {
			Log.i("debug!!!2", ""+e);
		}
	}
	
	/**
	 * Restarts the support audio from position 0; errors, for example from a released player, are
	 * only logged.
	 */
	private void loopSupportPlayer(int position) {
		try {
			MediaPlayer supportMediaPlayer = getSupportPlayer(position);
			supportMediaPlayer.pause();
			supportMediaPlayer.seekTo(0);
			supportMediaPlayer.start();
			
		} catch (Exception e) {
			Log.i("debug", "looping support media error"+e);
		}
	}
	
	// play the preview sound together with a prepared videoStream media
	private void playSupportPreview(final int position) {
		// Loads the previewUrl into the slot's support player and, when it is ready, starts the
		// main player and the audio together so both begin at the same moment.
		final MediaPlayer supportMediaPlayer = getSupportPlayer(position);
		
		try {
			supportMediaPlayer.setDataSource(context, Uri.parse(mediaList.get(position).getString("previewUrl")));
			supportMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			supportMediaPlayer.prepareAsync();
			supportMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					public void onPrepared(MediaPlayer mp) {
						// play both media and sound
						getMediaPlayer(position).start();
						mp.start();

					}
			});
		} catch (Exception e) {
			Log.i("debug", "support media error"+e);
		}
	}
	
	/**
	 * Releases every pooled main and support player and removes its entry through the iterator,
	 * leaving both pools empty for setupPlayers to refill.
	 */
	public void releaseAll() {
		Iterator<Map.Entry<Integer, MediaPlayer>> it = mediaPlayers.entrySet().iterator();
	    while (it.hasNext()) {
	        Map.Entry<Integer, MediaPlayer> pair = (Map.Entry<Integer, MediaPlayer>)it.next();
	        System.out.println(pair.getKey());
	        pair.getValue().release();
	        it.remove(); // avoids a ConcurrentModificationException
	    }
	    
	    it = supportPlayers.entrySet().iterator();
	    while (it.hasNext()) {
	        Map.Entry<Integer, MediaPlayer> pair = (Map.Entry<Integer, MediaPlayer>)it.next();
	        System.out.println(pair.getKey());
	        pair.getValue().release();
	        it.remove(); // avoids a ConcurrentModificationException
	    }
	}
	
	/* cache the media file locally if not exists */
	private void downloadMedia(final int position) {
		// The handler passed to the download ignores its messages; the download only fills the
		// local cache that prepareSource checks next time.
		MediaRepository mediaRepository = new MediaRepository();
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
		    }
		};
		
		mediaRepository.downloadMediaFile(mediaList.get(position), handler);
	}
	
	
	
	/* scroll view related */
	
	private void bindScrollListener() {
		// Installs the touch listener and the handler that classifies the scroll position when
		// message 1 arrives.
		this.setOnTouchListener(touchListener);
		
		scrollHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Log.i("handler", "msg.what:" + msg.what);
				switch (msg.what) {
				case 1:
					// The order of checks matters: bottom-twice is tested before bottom. Example:
					// content height 3000, view height 800, scrollY 2200 gives 3000 <= 3000, so
					// onBottom; if lastScrollY was also 2200, onBottomTwice instead.
					if (lastScrollY ==  MediaScrollView.this.getScrollY()
						&& (contentView.getMeasuredHeight() <= getScrollY() + getHeight())) {
						//滚动到底部两次
						if (scrollListener != null) {
							scrollListener.onBottomTwice();
						}
					} else if (contentView.getMeasuredHeight() <= getScrollY() + getHeight()) {
						//滚动到底
						if (scrollListener != null) {
							scrollListener.onBottom();
						}
					} else if (getScrollY() == 0) {
						//滚动到顶部
						if (scrollListener != null) {
							scrollListener.onTop();
						}
					} else {
						//正常滚动
						if (scrollListener != null) {
							scrollListener.onScroll();
						}
					}
					lastScrollY = MediaScrollView.this.getScrollY();
					break;
				}
			}
		};
	}
	
	/**
	 * Must run after the content child is attached; if there is no child, no touch listener or
	 * scroll handler is installed and scroll callbacks never fire.
	 */
	public void getView() {
		contentView = this.getChildAt(0);
		if (contentView != null) {
            bindScrollListener();
        } else {
        	Log.i("getView", "fail");
        }
	}

	/**
	 * On finger release, posts a position check 200 ms later, only when content and a scroll
	 * listener exist. Returning false leaves the touch to the ScrollView, so scrolling itself is
	 * unaffected.
	 */
	View.OnTouchListener touchListener = new OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				break;
			case MotionEvent.ACTION_UP:
				if (contentView != null && scrollListener!=null) {
					scrollHandler.sendMessageDelayed(scrollHandler.obtainMessage(1), 200);
				}
				break;
			default:
				break;
			}
			return false;
		}
	};
	
	public void setOnScrollListener(ScrollCallback scrollListener) {
		this.scrollListener = scrollListener;
	}

	
    /**
     * Copies the playing position of the current slot into the current seek bar every 100 ms,
     * rescheduling even when the read throws.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
        	try {
        		if (getMediaPlayer(currentIndex).isPlaying())
        			currentSeekBar.setProgress(getMediaPlayer(currentIndex).getCurrentPosition());
        	} catch (Exception ex) {}
        	
        	currentSeekBar.postDelayed(progressUpdater, 100);
        }
    };
	
	/**
	 * When false, prepared media and videoStream loops wait for a tap, showing the play button
	 * instead of starting.
	 */
	public void setNowCanStart(boolean canStart) {
		canAutoStart = canStart;
	}
	
	/**
	 * Per-cell view references plus the surface captured when the cell's TextureView becomes
	 * available.
	 */
	private class ViewHolder {
		private TextureView texture;
		private SurfaceTexture surface;
		private ImageView thumbnail;
		private ProgressBar loading;
		private ImageView playButton;
		private ImageView sticker;
		private TextView nameView;
		private TextView descriptionView;
		private TextView timeView;
		private TextView likeCountView;
		private ImageView likeButton;
		private TextView commentCountView;
		private ImageView commentButton;
		private TextView shareCountView;
		private ImageView shareButton;
		private ImageView moreButton;
		private ImageView privateIcon;
		private CheckBox addFriendBox;
		private ImageView alarmButton;
		private LinearLayout musicLayout;
		private TextView musicNameView;
		private SeekBar progressBar;
		private RelativeLayout textLayout;
		private int savedScrollY;
		private int pendingState = 0;
	}
	
	
    /**
     * Receives the scroll position classification made 200 ms after a touch release.
     */
    public interface ScrollCallback {
    	
		public void onBottom();

		public void onTop();

		public void onScroll();

		public void onBottomTwice();
		
    }
    
    /**
     * Receives the actions a cell cannot complete itself: refreshing after deletion, commenting,
     * setting an alarm from a media and opening the owner's profile.
     */
    public interface MediaActionListener {
    	
    	public void refresh(boolean withProgressBar);
    	
    	public void addComment(ParseObject mediaObject);
    	
    	public void setAlarm(String uniqueId, Alarm alarm, String whatSession, String objectId);
    	
    	public void goToProfile(ParseUser user);
    }
}
