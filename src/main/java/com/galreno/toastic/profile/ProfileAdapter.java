/*
 * Binds a list of Parse media objects to rows that each show a thumbnail, a square video surface,
 * the poster's sticker and name, a privacy mark, like and comment counts, and a menu to delete or
 * report the media. Each position gets its own MediaPlayer, kept in a map keyed by position. A new
 * row prepares its player once its TextureView surface is ready, while a recycled row that moves
 * to another position prepares at bind time. Tapping a row toggles play and pause and pauses the
 * player started before it, which lastMediaPlayer tracks. Media plays from a local cache file when
 * one exists; otherwise it streams from the file URL while a download runs.
 */
package com.galreno.toastic.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.TextureView.SurfaceTextureListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galreno.morningdj.R;
import com.galreno.toastic.media.MediaLikeService;
import com.galreno.toastic.media.MediaReporter;
import com.galreno.toastic.media.MediaRepository;
import com.galreno.toastic.media.ObjectIdCache;
import com.galreno.toastic.general.ToasticApplication;
import com.galreno.toastic.widget.LogUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The context must be an Activity, since getView casts it to inflate rows and to read display
 * metrics.
 */
public class ProfileAdapter extends ArrayAdapter<ParseObject> {
	/**
	 * The same list handed to the superclass; every row reads its media from here by position.
	 */
	private ArrayList<ParseObject> mediaPackage = new ArrayList<ParseObject>();
	/**
	 * Shared by the sticker and thumbnail loads; built once in the constructor.
	 */
	private DisplayImageOptions options;
	private boolean fromLocal;
	private Context context;
	private int resourceId;
	/**
	 * One player per list position: added when a row is bound or its surface appears, replaced
	 * when a recycled row changes position, and all removed by releaseMediaPlayer.
	 */
	private HashMap<Integer, MediaPlayer> positionMap2MediaPlayer = new HashMap<Integer, MediaPlayer>();
	/**
	 * The player most recently started by a tap; it is paused when another row's player starts and
	 * cleared whenever that player is released.
	 */
	private MediaPlayer lastMediaPlayer;
	/**
	 * Owner of the profile being shown; its uniqueId is compared with the signed-in user's to
	 * choose between the delete and report menus.
	 */
	private ParseUser parseUser;
	private Callback mCallback;
	/**
	 * Liked state per media objectId, filled on first bind from ObjectIdCache and then flipped by
	 * the like button, so later binds show the toggled state without asking the cache again.
	 */
	private HashMap<String, Boolean> mediaLikedBooleanArray = new HashMap<String, Boolean>();

	public ProfileAdapter(Context context, int resourceId,
			ArrayList<ParseObject> objects, ParseUser parseUser,
			boolean fromLocal) {
		super(context, resourceId, objects);
		this.context = context;
		this.resourceId = resourceId;
		this.mediaPackage = objects;
		this.parseUser = parseUser;
		this.fromLocal = fromLocal;
		LogUtil.info("profileAdapter", "in");
		// RGB_565 stores 2 bytes per pixel instead of 4, and IN_SAMPLE_INT decodes at an integer
		// downscale, both cutting bitmap memory; a null or empty URI shows the ic_empty drawable.
		options = new DisplayImageOptions.Builder()
	      .showImageOnLoading(R.drawable.audio_record_preset)
	      .showImageForEmptyUri(R.drawable.ic_empty)
	      .showImageOnFail(R.drawable.ic_error)
	      .cacheOnDisk(true)
	      .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
	      .considerExifParams(true)
	      .bitmapConfig(Bitmap.Config.RGB_565)
	      .build();
	}

	/**
	 * Must be called before a comment tap, a delete or a failed prepare reaches mCallback, since
	 * those call it without a null check.
	 */
	public void setCallback(Callback callback){
		mCallback = callback;
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;

		if (convertView == null) {
			LogUtil.info("debug", "null");
			holder = new ViewHolder();
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();

			convertView = inflater.inflate(resourceId, parent, false);
			holder.textureView = (TextureView) convertView
					.findViewById(R.id.profile_cell_textureview);
			holder.progressBar = (ProgressBar) convertView
					.findViewById(R.id.profile_cell_media_progressbar);
			holder.thumbnail = (ImageView) convertView
					.findViewById(R.id.profile_cell_image_thumbnail);
			holder.centerButton = (ImageView) convertView
					.findViewById(R.id.profile_cell_playbutton);
			holder.sticker = (ImageView) convertView
					.findViewById(R.id.profile_cell_sticker);
			holder.isPrivate = (ImageView) convertView
					.findViewById(R.id.profile_cell_private);
			holder.likeCount = (TextView)convertView
					.findViewById(R.id.like_count);
			holder.like = (ImageView)convertView
					.findViewById(R.id.content_like);
			holder.commentCount = (TextView)convertView
					.findViewById(R.id.comment_count);
			holder.comment = (ImageView)convertView
					.findViewById(R.id.content_comment);
			holder.more = (ImageView)convertView
					.findViewById(R.id.content_more);
			
			holder.name = (TextView) convertView.findViewById(R.id.profile_cell_name);
			holder.time = (TextView) convertView.findViewById(R.id.profile_cell_time);
			
			// A new row normally finds no player for its position and creates one here.
			if (positionMap2MediaPlayer.get(position) == null) {
				MediaPlayer mediaPlayer = new MediaPlayer();
				holder.mediaPlayer = mediaPlayer;
				positionMap2MediaPlayer.put(position, mediaPlayer);
			}
			// A position that already has a player keeps it for the new row.
			holder.mediaPlayer = positionMap2MediaPlayer.get(position);
			// Marking the row as already on this position keeps the bind-time check further down
			// from preparing it; preparation waits for the surface callback instead.
			holder.currentPlayingNumber = position;
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.textureView
					.getLayoutParams();
			DisplayMetrics displaymetrics = new DisplayMetrics();// receives the screen metrics
		    ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);// Context has no getWindowManager, so go through the Activity
		    // Both sides take the screen width, making the video area square: a 1080-pixel-wide
		    // display gives 1080 by 1080.
		    params.height = displaymetrics.widthPixels;
		    params.width = displaymetrics.widthPixels;
			holder.textureView.setLayoutParams(params);
			final ViewHolder holder2 = holder;
			holder2.textureView.setSurfaceTextureListener(new SurfaceTextureListener() {

				@Override
				public void onSurfaceTextureAvailable(SurfaceTexture surface,
						int width, int height) {
					// The position the row shows now, which a recycled row has changed.
					int shown = holder2.tag;
					LogUtil.info("debug", "surface available" + shown);
					// Stored so that onPrepared in prepareMedia can wrap it in a Surface for the
					// player.
					holder2.surfaceTexture = surface;
					// Creates a player again if releaseMediaPlayer emptied the map while the
					// surface was gone.
					isMediaPlayerDie(shown, holder2);
					// If the row was recycled to another position before its surface arrived, the
					// old player is swapped for a fresh one before preparing; otherwise the
					// existing player is prepared.
					if(holder2.currentPlayingNumber != shown){
						amendMediaPlayer(holder2, shown);
						prepareMedia(shown, holder2);
					}else{
						prepareMedia(shown, holder2);
					}
				}

				@Override
				public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
					LogUtil.info("debug", "SurfaceTexture 被銷毀" + position);
					// Releases every player in the adapter, not just this row's, and empties the
					// map so that later binds and taps create new ones.
					releaseMediaPlayer();
					// Returning true lets the TextureView release the SurfaceTexture itself.
					return true;
				}

				@Override
				public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
						int width, int height) {
				}

				@Override
				public void onSurfaceTextureUpdated(SurfaceTexture surface) {
				}

			});
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			LogUtil.info("debug", "not null");
		}
		// The row's position, for the surface callback of a recycled row.
		holder.tag = position;
		// load sticker; a user without one shows the empty picture
		ParseFile stickerFile = mediaPackage.get(position)
				.getParseUser("user").getParseFile("sticker");
		String stickerUrl = stickerFile == null ? null : stickerFile.getUrl();
		ImageLoader.getInstance().displayImage(stickerUrl, holder.sticker,
				options, new SimpleImageLoadingListener());
		String name = mediaPackage.get(position)
				.getParseUser("user").getString("userName");
		holder.name.setText(name);
		// set privateTag to show or not
		if (mediaPackage.get(position).get("privacy").equals("private")) {
			holder.isPrivate.setVisibility(View.VISIBLE);
		} else {
			holder.isPrivate.setVisibility(View.INVISIBLE);
		}
		
		// set likeCount and commentCount
		final int likeCount = mediaPackage.get(position)
				.getInt("likeCount");
		holder.likeCount.setText(likeCount + " Like");
		holder.commentCount.setText(mediaPackage.get(position)
				.getInt("commentCount")+" Comment");
		// set liked or not
		final String objectId = mediaPackage.get(position).getObjectId();
		// The liked state comes from the media the user has liked, as in the feed.
		if (mediaLikedBooleanArray.get(objectId) == null) {
			// A cache result of 1 counts as liked; any other value counts as not liked.
			mediaLikedBooleanArray.put(objectId, new ObjectIdCache(context).hasMediaObjectId(objectId) == 1);
		}
		if(mediaLikedBooleanArray==null){
			holder.like.setVisibility(View.INVISIBLE);
		}else{	
			holder.like.setVisibility(View.VISIBLE);
			if (mediaLikedBooleanArray.get(objectId)!=null && mediaLikedBooleanArray.get(objectId)) {
				holder.like.setImageResource(R.drawable.content_liked);
			}else
				holder.like.setImageResource(R.drawable.content_like);
		}
		
		// like content
		final ViewHolder holder3 = holder;
		// Flips the cached state and calls the like service. The count is computed from the bound
		// likeCount, so with a stored 5 a like shows "6 Like" and a following unlike shows "5
		// Like" again.
		holder.like.setOnClickListener(new OnClickListener(){	
			@Override
			public void onClick(View v) {
				MediaLikeService mediaLikeHandler = new MediaLikeService();
				if (mediaLikedBooleanArray.get(objectId)!=null && mediaLikedBooleanArray.get(objectId)) {
					holder3.like.setImageResource(R.drawable.content_like);
					mediaLikeHandler.unlikeMedia(mediaPackage.get(position),context);
					holder3.likeCount.setText(likeCount+" Like");
					mediaLikedBooleanArray.put(objectId, false);
				}else{
					holder3.like.setImageResource(R.drawable.content_liked);
					mediaLikeHandler.likeMedia(mediaPackage.get(position),context);	
					holder3.likeCount.setText((likeCount+1)+" Like");
					mediaLikedBooleanArray.put(objectId, true);
				}
			}
			
		});
		holder.comment.setOnClickListener(new OnClickListener(){  
			@Override
			public void onClick(View v) {
				// Hands the row's media object to the host through the callback.
				mCallback.addComment(mediaPackage.get(position));
			}
			
		});
		// Matching uniqueIds give the profile owner a delete option; anyone else gets a report
		// option.
		if(parseUser.getString("uniqueId").equals(ParseUser.getCurrentUser().getString("uniqueId"))){
			holder.more.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					final CharSequence[] items = {"Delete this media","Cancel" }; 
					 
					AlertDialog.Builder builder = new AlertDialog.Builder(context); 
					builder.setItems(items, new DialogInterface.OnClickListener() {   
					    @Override
					    public void onClick(DialogInterface dialog, int item) {   
					        // Echoes the tapped item's label, Cancel included, as a short toast.
					        Toast.makeText(context, items[item], Toast.LENGTH_SHORT).show();
					        if(item == 0){
					        	// Calls deactivateMedia on the row's media, then asks the host to
					        	// refresh the list.
					        	MediaRepository.deactivateMedia(mediaPackage.get(position));
					        	mCallback.refresh();
					        }
					    }   
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
				
			});
		}else{
			holder.more.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					final CharSequence[] items = {"Report this media","Cancel" }; 
					
					AlertDialog.Builder builder = new AlertDialog.Builder(context); 
					builder.setItems(items, new DialogInterface.OnClickListener() {   
					    @Override
					    public void onClick(DialogInterface dialog, int item) {   
					        // The choice list closes first, so the report dialog opens on its own.
					        dialog.dismiss();
					        if(item == 0){
					        	final Dialog dialog2 = new Dialog(context);
								// Titleless with a transparent background, so only the
								// dialog_report layout is drawn.
								dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
								dialog2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
								dialog2.setContentView(R.layout.dialog_report);
								
								dialog2.findViewById(R.id.image_cancel).setOnClickListener(new OnClickListener(){
						
									@Override
									public void onClick(View v) {
										dialog2.dismiss();
									}
								});
								dialog2.findViewById(R.id.okay).setOnClickListener(new OnClickListener(){
	
									@Override
									public void onClick(View v) {
										dialog2.dismiss();
										
										RadioGroup radioGroup = ((RadioGroup) dialog2.findViewById(R.id.radio_group));
										// With no button checked this is -1, which matches no case
										// and leaves the reason as an empty string.
										int radioButtonInt = radioGroup.getCheckedRadioButtonId();
										String radioButtonText = "";
										switch(radioButtonInt){
										 case R.id.radio_stan:
											 radioButtonText = "stan";
											 break;
										 case R.id.radio_sex:
											 radioButtonText = "sex";
											 break;
										 case R.id.radio_3:
									   		 radioButtonText = "3";
									   		 break;
									   	 case R.id.radio_4:
									   		 radioButtonText = "4";
									   		 break;	 
										}
										// The report is sent whether or not a reason was chosen.
										MediaReporter mediaReportHandler = new MediaReporter();
										mediaReportHandler.reportMedia(mediaPackage.get(position),radioButtonText);
									} 
									
								});
								// Not cancelable, so only the cancel image or the okay button
								// closes it.
								dialog2.setCancelable(false);
								dialog2.show();
					        }
					    }   
					});  
					AlertDialog alert = builder.create();  
					alert.show();
				}
				
			});
		}
		
		// A recycled row whose player belongs to another position gets a new player and starts
		// preparing it now, using the surface texture it already holds.
		if (holder.currentPlayingNumber != position) {
			amendMediaPlayer(holder, position);
			prepareMedia(position, holder);
		}
		holder.thumbnail.setVisibility(View.VISIBLE);
		// Replaces any click listener left from the row's previous position.
		convertView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps are ignored while the progress bar shows, whether a thumbnail is loading or
				// media is preparing.
				if (!holder.progressBar.isShown()) {
					// A player released with another row's surface is made and prepared anew.
					if (positionMap2MediaPlayer.get(position) == null) {
						// This tap only creates and prepares the player; playback starts on the
						// next tap.
						isMediaPlayerDie(position, holder);
						prepareMedia(position, holder);
						return;
					}
					// Pauses the player started before, so that starting this row stops the
					// previous one.
					pauseLastMediaPlayer(positionMap2MediaPlayer
							.get(position));
					LogUtil.info("debug", "now you presss " + position);
					if (positionMap2MediaPlayer
							.get(position).isPlaying()) {
						positionMap2MediaPlayer.get(position).pause();
						// Pausing shows the play button again and, for video, puts the thumbnail
						// back over the stopped frame.
						holder.centerButton.setVisibility(View.VISIBLE);
						if (mediaPackage.get(position).getString("type")
								.equals("video")) {
							holder.thumbnail.setVisibility(View.VISIBLE);
						}
					} else {
						positionMap2MediaPlayer.get(position).start();
						holder.centerButton.setVisibility(View.INVISIBLE);
						if (mediaPackage.get(position).getString("type")
								.equals("video")) {
							holder.thumbnail.setVisibility(View.INVISIBLE);
						}
						// Remembered so that a later tap on another row can pause it.
						lastMediaPlayer = positionMap2MediaPlayer
								.get(position);
					}
					LogUtil.info("debug", "current " + holder.currentPlayingNumber);
				} else {
					LogUtil.info("debug", "downloading");
				}
			}
		});
		// The thumbnail load also drives the progress bar: shown at start and hidden on success or
		// failure. The play button appears only after a successful load.
		ImageLoader.getInstance().displayImage(
				mediaPackage.get(position).getParseFile("image").getUrl(),
				holder.thumbnail, options, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						holder.progressBar.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						holder.progressBar.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						holder.progressBar.setVisibility(View.GONE);
						holder.centerButton.setVisibility(View.VISIBLE);
					}
				}, new ImageLoadingProgressListener() {
					@Override
					public void onProgressUpdate(String imageUri, View view,
							int current, int total) {
					}
				});

		Date date = mediaPackage.get(position).getCreatedAt();
		

		// Year/month/day, then the locale's AM/PM marker, then the 24-hour hour and the minutes,
		// separated by spaces; a new formatter is built on every bind.
		SimpleDateFormat formatter   =   new SimpleDateFormat ("yyyy/MM/dd a HH mm"); 
		
		String time = formatter.format(date); 

		holder.time.setText(time);

		return (convertView);
	}

	/**
	 * Creates and maps a new player only when the position has none; when one exists, the holder's
	 * player is left as it is.
	 */
	private void isMediaPlayerDie(int position, ViewHolder holder) {
		if (positionMap2MediaPlayer.get(position) == null) {
			LogUtil.info("debug", "position " + position + "resume");
			MediaPlayer mediaPlayer = new MediaPlayer();
			holder.mediaPlayer = mediaPlayer;
			positionMap2MediaPlayer.put(position, mediaPlayer);
		}
	}

	/**
	 * Releases the holder's player from its previous position and clears lastMediaPlayer if it
	 * pointed there, so a released player is never paused later. A fresh player is then mapped to
	 * the new position.
	 */
	private void amendMediaPlayer(ViewHolder holder, int position) {
		LogUtil.info("debug", "cuttent " + holder.currentPlayingNumber
				+ " position " + position);
		holder.mediaPlayer.release();
		if(lastMediaPlayer== holder.mediaPlayer){
			lastMediaPlayer = null;
		}
		MediaPlayer mediaPlayer = new MediaPlayer();
		holder.mediaPlayer = mediaPlayer;
		positionMap2MediaPlayer.put(position, mediaPlayer);
	}

	/**
	 * Does nothing when no player was started before or when it is the one being tapped; otherwise
	 * pauses it if it is playing.
	 */
	private void pauseLastMediaPlayer(MediaPlayer currentMediaPlayer) {
		if (lastMediaPlayer != null && currentMediaPlayer != lastMediaPlayer) {
			if (lastMediaPlayer.isPlaying()) {
				lastMediaPlayer.pause();
			}
		}
		return;
	}

	/**
	 * Sets the data source and starts an asynchronous prepare; the surface is attached and the
	 * progress bar hidden only in onPrepared.
	 */
	private void prepareMedia(final int position, final ViewHolder holder) {

		try {
			String uniqueId = mediaPackage.get(position)
					.getParseUser("user").getString("uniqueId");
			String mediaName = mediaPackage
					.get(position).getParseFile("media").getName();
			String mediaType = mediaPackage.get(position)
					.getString("type");
			// Built as root, owner uniqueId, media type, then file name; user u1's video clip.mp4
			// maps to root + "u1/video/clip.mp4".
			String mediaLocalCache = ToasticApplication.ROOT_DIR_PATH
					+ uniqueId + "/" + mediaType + "/" + mediaName;
			if (ToasticApplication.fileExists(mediaLocalCache)) {
				holder.mediaPlayer.setDataSource(mediaLocalCache);
			} else {
				LogUtil.info("debug", "the name " + 
							mediaPackage.get(position)
							.getParseFile("media").getName());
				// With no cached file the player streams from the file URL, and downloadMedia is
				// called at the same time.
				holder.mediaPlayer.setDataSource(context,Uri.parse(mediaPackage
						.get(position).getParseFile("media").getUrl()));
				downloadMedia(position, holder);
			}
		} catch (Exception e) {
			LogUtil.info("debug!!!", "" + e);
		}
		try{
			holder.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			holder.progressBar.setVisibility(View.VISIBLE);
			holder.mediaPlayer.prepareAsync();
			holder.mediaPlayer
					.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

						@Override
						public void onPrepared(MediaPlayer mp) {
							mp.setSurface(new Surface(holder.surfaceTexture));
							holder.progressBar.setVisibility(View.GONE);
							holder.currentPlayingNumber = position;
							LogUtil.info("profile ", "media prepared");
						}
					});
			holder.mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							// Restarting on completion makes every clip loop until it is paused or
							// released.
							mp.start();
						}
					});
		}catch(Exception e){
			// If preparing throws, for example from a player left in a state where prepareAsync is
			// not allowed, the host is asked to refresh.
			mCallback.refresh();
		}

	}

	/**
	 * Calls downloadMediaFile for the row's media, with a Handler bound to the calling thread's
	 * looper.
	 */
	private void downloadMedia(int position, ViewHolder holder) {
		MediaRepository mediaTransmissionHandler = new MediaRepository();

		Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Every message goes to the default handling, so nothing here acts on the
				// download's messages.
				switch (msg.what) {
				default:
					super.handleMessage(msg);
				}
			}
		};

		mediaTransmissionHandler.downloadMediaFile(mediaPackage.get(position),
				mHandler);
	}

	/**
	 * Releases every player and empties the map; after this, a row's tap or surface callback
	 * creates a new player. Public, so the host can call it too.
	 */
	public void releaseMediaPlayer() {
		Iterator<Map.Entry<Integer, MediaPlayer>> it = positionMap2MediaPlayer.entrySet().iterator();
	    while (it.hasNext()) {
	        Map.Entry<Integer, MediaPlayer> pair = (Map.Entry<Integer, MediaPlayer>)it.next();
	        System.out.println(pair.getKey());
	        pair.getValue().release();
	        it.remove(); // avoids a ConcurrentModificationException
	    }
	    // Cleared because the player it pointed to has just been released.
	    lastMediaPlayer = null;
		LogUtil.info("debug", "the size of mediaPlayer "+positionMap2MediaPlayer.size());
	};

	/**
	 * Per-row view references plus playback state: the player, the last surface texture, the
	 * position the player was prepared for and the position the row shows.
	 */
	private class ViewHolder {
		private MediaPlayer mediaPlayer;
		private ProgressBar progressBar;
		private TextureView textureView;
		private ImageView thumbnail;
		/**
		 * Position the holder's player belongs to; compared with the bound position to decide
		 * whether to replace and prepare the player again.
		 */
		private int currentPlayingNumber;
		private ImageView centerButton;
		/**
		 * Position the row shows, set on every bind and read by the surface callback.
		 */
		private int tag = 0;
		private SurfaceTexture surfaceTexture;
		private ImageView sticker;
		private TextView name;
		private TextView time;
		private ImageView isPrivate;
		private TextView likeCount;
		private ImageView like;
		private TextView commentCount;
		private ImageView comment;
		private ImageView more;
	}
	
	/**
	 * Implemented by the host: refresh after a delete or a failed prepare, and addComment when a
	 * row's comment button is tapped.
	 */
	public interface Callback {
		void refresh();
		void addComment(ParseObject media);
	};
}
