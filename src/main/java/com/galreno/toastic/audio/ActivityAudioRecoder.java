/*
 * Records a voice take of at most 30 seconds and hands it to ActivityVideoRecoder. The record
 * checkbox starts or pauses AudioRecorder together with a one-second Handler timer that counts
 * down the budget in recordedMillis; pausing saves the file, stores its path and reveals the Next
 * action. Next demands a song name, opens ActivityVideoRecoder with the file path and name, then
 * resets for a new take. A broadcast whose action is ActivityVideoDescribe's simple name closes
 * the screen.
 */
package com.galreno.toastic.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galreno.morningdj.R;
import com.galreno.toastic.general.BaseFragment;
import com.galreno.toastic.general.ToasticApplication;
import com.galreno.toastic.video.ActivityVideoDescribe;
import com.galreno.toastic.video.ActivityVideoRecoder;

import java.io.File;

public class ActivityAudioRecoder extends ActionBarActivity
		implements View.OnClickListener, BaseFragment.ImagePathListener {
	private int spareCounter;
	private CheckBox recordButton;
	private TextView statusText;

	private TextView timeText;
	private EditText songNameEdit;
	
	private Handler timerHandler;
	/**
	 * Milliseconds recorded so far across pauses; only resetRecorder sets it back to zero, so
	 * resuming keeps drawing on the same 30000 budget.
	 */
	private int recordedMillis;
	private final int maxRecordMillis = 30000;
	private AudioRecorder recorder;
	/**
	 * Set by the pause callback and read by the Next action.
	 */
	private String lastFilePath;
	private MenuItem nextMenuItem;
	private boolean nameEdited = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		getSupportActionBar().setTitle(getResources().getString(R.string.title1));
		setContentView(R.layout.activity_audiorecoder);

		recordButton = (CheckBox) findViewById(R.id.audio_record_center_button);

		timeText = (TextView) findViewById(R.id.audio_record_time);

		Typeface tf = Typeface.createFromAsset(getAssets(),
				"fonts/" + "Roboto-Light.ttf");
		timeText.setTypeface(tf);

		statusText = (TextView) findViewById(R.id.audio_record_status);

		tf = Typeface.createFromAsset(getAssets(), "fonts/"
				+ "Roboto-Regular.ttf");
		statusText.setTypeface(tf);

		songNameEdit = (EditText) findViewById(R.id.audio_record_songname);
		songNameEdit.setHint(getResources().getString(R.string.naming));
		songNameEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				nameEdited = true;

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		timerHandler = new Handler();
		// Runs before any click; recorder is still null here, so nothing is released.
		resetRecorder();
		recordButton.setOnClickListener(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ActivityVideoDescribe.class.getSimpleName());
		registerReceiver(stopReceiver, filter);
	}

	/**
	 * Unregisters itself before finishing; onDestroy tries again inside a try block, since
	 * unregistering a receiver twice throws.
	 */
	private BroadcastReceiver stopReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(ActivityVideoDescribe.class.getSimpleName())) {
				unregisterReceiver(stopReceiver);
				finish();
			}
		}
	};

	/**
	 * Each run counts one more second. The run that reaches the limit stops the timer and pauses
	 * the recorder; the saved take shows the next button.
	 */
	private Runnable timerTask = new Runnable() {

		@Override
		public void run() {
			// Example: after 29 runs recordedMillis is 29000, so the 30th run sees 30000 and takes
			// the stop branch, showing "00 Sec".
			if (recordedMillis + 1000 >= maxRecordMillis) {
				updateTimerDisplay();

				recordButton.setChecked(false);
				statusText.setText(R.string.start);

				pauseRecording();

				timerHandler.removeCallbacks(timerTask);

			} else {
				timerHandler.postDelayed(timerTask, 1000);
				updateTimerDisplay();
			}
		}
	};

	/**
	 * Adds one second, then shows what is left: 5000 recorded gives (30000 - 5000) / 1000 = 25,
	 * shown as "25 Sec".
	 */
	private void updateTimerDisplay() {
		recordedMillis += 1000;

		int remainingSeconds = ((maxRecordMillis - recordedMillis) / 1000) % 60;
		int remainingMinutes = ((maxRecordMillis - recordedMillis) / (60 * 1000)) % 60;

		timeText.setText(String.format("%02d Sec", remainingSeconds));
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.audio_record_center_button:
			// The checkbox has already flipped when onClick runs, so checked means the user asked
			// to record.
			if (recordButton.isChecked()) {
				// A used-up budget undoes the flip and refuses to start.
				if (recordedMillis >= maxRecordMillis) {
					recordButton.setChecked(false);
					
					Toast.makeText(ActivityAudioRecoder.this,
							"Time limit : 30 sec", Toast.LENGTH_LONG).show();
					return;
				}

				// The first tick comes one second after starting, matching the one-second step in
				// updateTimerDisplay.
				timerHandler.postDelayed(timerTask, 1000);
				startRecording();
				statusText.setText(R.string.pause);
				// Next stays hidden while recording, and shows once a pause has saved the file to
				// lastFilePath.
				nextMenuItem.setVisible(false);

			} else {
				// Unchecking pauses and stops the countdown; recordedMillis keeps its value for
				// the next resume.
				pauseRecording();
				statusText.setText(R.string.start);
				timerHandler.removeCallbacks(timerTask);
			}

			break;

		}
	}

	/**
	 * The current time in the name gives each take its own file.
	 */
	private String buildOutputPath() {
		return ToasticApplication.ROOT_DIR_PATH + File.separator + "Record_"
				+ System.currentTimeMillis() + ".mp4";
	}

	/**
	 * Starts a fresh take: clears the budget and binds a new recorder to a new output file.
	 */
	private void resetRecorder() {
		recordedMillis = 0;
		// A take still running is dropped with its timer, so the old recorder frees the microphone.
		timerHandler.removeCallbacks(timerTask);
		if (recorder != null) {
			recorder.release();
		}
		recorder = AudioRecorder.create(this, buildOutputPath());
		recordButton.setVisibility(View.VISIBLE);
		recordButton.setChecked(false);
		timeText.setText("30 Sec");
	}

	private void startRecording() {
	 
		recorder.start(new AudioRecorder.StartCallback() {

			@Override
			public void onStarted() {

			}

			@Override
			public void onError(Exception error) {

				Toast.makeText(ActivityAudioRecoder.this,
						"error when start", Toast.LENGTH_SHORT).show();
			}
		});

	}

	private void pauseRecording() {

		recorder.pause(new AudioRecorder.PauseCallback() {
			@Override
			public void onFileSaved(String fileName) {
				// Next uses whatever path the recorder reports for the saved file.
				lastFilePath = fileName;
				nextMenuItem.setVisible(true);

			}

			@Override
			public void onError(Exception error) {
				Toast.makeText(ActivityAudioRecoder.this,
						"error when pause", Toast.LENGTH_SHORT).show();
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.next, menu);

		nextMenuItem = menu.findItem(R.id.next);
		final Menu optionsMenu = menu;
		// Clicks on the custom action view do not reach onOptionsItemSelected by themselves, so
		// this listener checks for a song name and then forwards the click through
		// performIdentifierAction to the R.id.next case.
		nextMenuItem.getActionView().setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						if (songNameEdit.getText().length() == 0) {
							Toast.makeText(
									ActivityAudioRecoder.this,
									getResources().getString(
											R.string.please_naming),
									Toast.LENGTH_LONG).show();

						} else {
							optionsMenu.performIdentifierAction(
									nextMenuItem.getItemId(), 0);
						}

					}
				});

		// Hidden until a pause has saved a file.
		nextMenuItem.setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.next:
			FragmentManager mFragmentManager = getSupportFragmentManager();
			mFragmentManager.beginTransaction();

			new Bundle();

			// Rebuilds the path from its folder and its name without extension, adding ".mp4"
			// back; for example ".../Record_123.mp4" gives originName "Record_123".
			String[] tmp = lastFilePath.split("/");
			int last = lastFilePath.lastIndexOf("/") + 1;

			String originName = tmp[tmp.length - 1].split("\\.")[0];
			String newName = songNameEdit.getText().toString();

			File dir = new File(lastFilePath.substring(0, last));

			Intent videoIntent = new Intent(this, ActivityVideoRecoder.class);
			videoIntent.putExtra("callFrom", "ActivityAudioRecoder");
			videoIntent.putExtra("musicPath", dir + "//" + originName + ".mp4");
			videoIntent.putExtra("trackName", newName);
			videoIntent.putExtra("musicSource", "local");
			startActivityForResult(videoIntent, 123);

			// Hides Next and starts a fresh take, so the file just sent is not offered again and
			// the budget returns to 30 seconds.
			item.setVisible(false);
			resetRecorder();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onImagePathReceived(String path) {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			unregisterReceiver(stopReceiver);
		} catch (Exception e) {

		}

		// Stops further ticks so timerTask no longer updates the views once the activity is
		// destroyed.
		timerHandler.removeCallbacks(timerTask);
		// Leaving while recording ends the take, which frees the microphone.
		if (recordButton.isChecked()) {
			pauseRecording();
		}

	}
}
