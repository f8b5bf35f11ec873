package com.galreno.toastic.deskclock;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.WindowManager;

import com.galreno.morningdj.R;

/**
 * The ringing screen: over the lock screen, it plays the alarm's post through AlarmFullscreen at
 * full volume (and vibrates when the alarm says so) until it is closed with Back.
 */
public class AlarmAlertFullScreen extends Activity {

    private AlarmFullscreen fullscreen;
    private Vibrator vibrator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.alarm_alert);
        Alarm alarm = (Alarm) getIntent().getSerializableExtra(AlarmScheduler.ALARM_ID);
        fullscreen = new AlarmFullscreen(this, alarm);
        fullscreen.raiseVolume();
        fullscreen.setUpMedia();
        if (alarm.vibrate) {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(new long[] { 500, 500 }, 0);
        }
        WakeLockHelper.releaseWakeLock();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (vibrator != null) vibrator.cancel();
        fullscreen.releasePlayer();
        fullscreen.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, fullscreen.previousVolume, 0);
    }
}
