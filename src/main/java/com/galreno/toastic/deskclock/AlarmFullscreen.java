/*
 * Drives the alarm's fullscreen media screen. setUpMedia reads the alarm's stored media record
 * from AlarmDatabase, sizes the image and video views, and starts playback in a VideoView chosen
 * by media type; for video streams a separate MediaPlayer carries the audio. A missing URL or a
 * player error falls back to showMediaError, which hides the video and shows the clock panel.
 * raiseVolume maxes the music stream and keeps the old level in public fields, and releasePlayer
 * frees the separate audio player. setUpMedia looks views up by id, so it must run after the
 * activity's layout is set.
 */
package com.galreno.toastic.deskclock;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.galreno.morningdj.R;
import com.galreno.toastic.alarm.AlarmDatabase;
import com.galreno.toastic.alarm.RandomAlarm;
import com.galreno.toastic.media.RelationshipHandler;
import com.galreno.toastic.media.WakeUpHandler;
import com.parse.ParseUser;

public class AlarmFullscreen {

    private Activity activity;
    private Alarm alarm;
    /**
     * Created only by playStreamAudio, for "videoStream" alarms; it stays null for every other
     * media type, which releasePlayer checks for.
     */
    private android.media.MediaPlayer mediaPlayer;
    private android.widget.VideoView videoView;
    private android.widget.ImageView imageView;
    public AudioManager audioManager;
    /**
     * Set by raiseVolume to the music-stream level read just before it was raised to the maximum,
     * so a caller can restore it.
     */
    public int previousVolume;
    private com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;

    public AlarmFullscreen(Activity activity, Alarm mAlarm) {
        this.activity = activity;
        alarm = mAlarm;

        // Images that are missing or fail to load show the audio_record_preset drawable;
        // IN_SAMPLE_INT decodes with an integer sample size and RGB_565 uses two bytes per pixel,
        // keeping bitmaps small.
        imageOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.audio_record_preset)
                .showImageOnFail(R.drawable.audio_record_preset)
                .cacheOnDisk(true)
                .imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_INT)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    /**
     * An early return on an empty URL closes the database but skips the listeners and the
     * RandomAlarm setup below.
     */
    public void setUpMedia() {
        final AlarmDatabase db = new AlarmDatabase(activity);
        final RelationshipHandler relationShipHandler = new RelationshipHandler();
        // When the alarm's stored uniqueId differs from the signed-in user's, the wake count is
        // updated for that stored id; the same check below also records a wake-up on the alarm's
        // media object.
        if (!db.getUniqueId(alarm.id).equals(ParseUser.getCurrentUser().get("uniqueId"))) {
            relationShipHandler.updateWakeCount(db.getUniqueId(alarm.id));
        }

        //get name of iTunes song and set textView to visible
        LinearLayout mLinearLayout = (LinearLayout) activity.findViewById(R.id.iTuneNameView);
        TextView iTunesName = (TextView) activity.findViewById(R.id.iTuneName);
        String musicName = db.getMusicName(alarm.id);
        // The name panel stays hidden when the stored name is null or empty.
        if (musicName != null && !musicName.equals("")) {
            mLinearLayout.setVisibility(android.view.View.VISIBLE);
            mLinearLayout.bringToFront();
            iTunesName.setText(musicName);
        }

        /**setup media stream**/
        videoView = (VideoView) activity.findViewById(R.id.mediaView);
        imageView = (ImageView) activity.findViewById(R.id.imageView);

        //sets height and width of image and video views to screen width
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // Both views become a square as wide as the screen, e.g. a 1080-pixel-wide display gives
        // 1080 by 1080; the same params object is applied to both views.
        params.height = displaymetrics.widthPixels;
        params.width = displaymetrics.widthPixels;
        imageView.setLayoutParams(params);
        videoView.setLayoutParams(params);

        //set wakeUp Count
        if (!db.getUniqueId(alarm.id).equals(ParseUser.getCurrentUser().get("uniqueId"))) {
            WakeUpHandler helper = new WakeUpHandler();
            helper.createWakeUp(db.getMediaObjectId(alarm.id));
        }

        // Captured as final because the listeners below read it after the database is closed. A
        // type other than the four handled here sets no video path.
        final String mediaType = db.getMediaType(alarm.id);
        //for audio media show imageview with background image and cached audio record
        //for streaming alarms show imageview with background image
        if (mediaType.equals("stream") || mediaType.equals("audio")) {
            //toggle imageView visibility
            imageView.setVisibility(android.view.View.VISIBLE);
            videoView.setBackgroundResource(R.color.black);

            //display image
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage("file:///" + db.getImageUrl(alarm.id), imageView, imageOptions, new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener());

            if (mediaType.equals("stream")) {
                String mediaUrl = db.getMusicUrl(alarm.id);
                if (mediaUrl.equals("")) {
                    showMediaError();
                    db.close();
                    return;
                }
                videoView.setVideoPath(mediaUrl);
            } else {
                String mediaUrl = db.getMediaUrl(alarm.id);
                if (mediaUrl.equals("")) {
                    showMediaError();
                    db.close();
                    return;
                }
                videoView.setVideoPath(mediaUrl);
            }

        }
        //for video stream and video media show videoview
        else if (mediaType.equals("videoStream") || mediaType.equals("video")) {
            // Clearing the background and hiding the image leaves the video itself visible.
            videoView.setBackgroundResource(0);
            imageView.setVisibility(android.view.View.INVISIBLE);

            //for video stream, play audio separately
            if (mediaType.equals("videoStream")) {
                //get audio file and video file urls
                String uri = db.getMusicUrl(alarm.id);
                String mediaUrl = db.getMediaUrl(alarm.id);
                // Both URLs are required, because the video only starts once the separate audio is
                // prepared.
                if (uri.equals("") || mediaUrl.equals("")) {
                    showMediaError();
                    db.close();
                    return;
                }
                //play audio for video stream
                playStreamAudio(uri);
                //play video
                videoView.setVideoPath(mediaUrl);
            }//play video for video media alarms
            else {
                String mediaUrl = db.getMediaUrl(alarm.id);
                if (mediaUrl.equals("")) {
                    showMediaError();
                    db.close();
                    return;
                }
                videoView.setVideoPath(mediaUrl);
            }

        }

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // A videoStream is not started here; playStreamAudio's prepared listener starts
                // audio and video together.
                if (!mediaType.equals("videoStream")) {
                    mp.start();
                }
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                showMediaError();
                // Returning true marks the error handled, so the completion listener is not called
                // afterwards.
                return true;
            }

        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Restarting on completion loops the media; for a videoStream the separate audio
                // is rewound too, so both restart.
                if (mediaType.equals("videoStream")) {
                    loopPlayback();
                }
                mp.start();
            }
        });

        videoView.requestFocus();

        Log.i("debug", db.getMediaUrl(alarm.id));

        // The RandomAlarm instance is not kept. It takes the alarm's stored uniqueId and type, and
        // the database is closed only after these last reads.
        new RandomAlarm(activity, alarm, db.getUniqueId(alarm.id), db.getType(alarm.id));
        db.close();
    }

    //show error message if media cannot be played
    private void showMediaError() {
        // Called from early returns and from both players' error listeners; hiding the video and
        // showing the top panel and digital clock leaves a plain clock on screen.
        Log.i("debug", "alarm fullscreen media error");
        LinearLayout mLinearLayout = (LinearLayout) activity.findViewById(R.id.topPanel);
        DigitalClock mDigitalClock = (DigitalClock) activity.findViewById(R.id.digitalClock);
        mLinearLayout.setVisibility(android.view.View.VISIBLE);
        videoView.setVisibility(android.view.View.GONE);
        mDigitalClock.setVisibility(android.view.View.VISIBLE);
    }

    //set volume to max
    public void raiseVolume() {

        //fullscreen volume
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The old level is saved before raising. Flag 0 changes the volume without showing the
        // system volume UI.
        previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        int sb2value = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, sb2value, 0);
    }

    //restart the separate audio playback for streamed videos
    private void loopPlayback() {
        // Any exception from the audio player is only logged, so the video's own restart still
        // goes ahead.
        try {
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
        } catch (Exception e) {
            Log.i("debug", "looping support media error" + e);
        }
    }

    /**
     * Preparation is asynchronous, so this returns before any playback begins.
     */
    private void playStreamAudio(String uri) {

        mediaPlayer = new MediaPlayer();
        // The video waits for this audio, so an audio error shows the error panel; returning true
        // marks it handled.
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                showMediaError();
                return true;
            }

        });

        try {
            mediaPlayer.setDataSource(activity, Uri.parse(uri));
            // The stream type is set before preparing and matches the STREAM_MUSIC stream that
            // raiseVolume turns up.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Starting the video only here, once the audio is ready, is what makes a
                    // videoStream's two parts start together.
                    mp.start();
                    videoView.start();
                }

            });

        } catch (Exception e) {
            // A bad URI or player state fails here synchronously and shows the same error panel as
            // the error listener.
            Log.i("debug", "support media error" + e);
            showMediaError();
        }

    }

    /**
     * Only the separate audio player is released, and only if one was created; the VideoView is
     * left as it is.
     */
    public void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

}
