/*
 * Records a square portrait video from camera preview frames and microphone audio into an FFmpeg
 * frame recorder, or takes a single square photo, and then hands the result to the describe
 * screen. onCreate wires views and starts openCameraAsync, which opens the camera, builds and
 * starts the recorder and its audio thread once, and then attaches a CameraPreview. Holding the
 * record button posts message 3 to start or resume and releasing it posts 4 to pause, while
 * onPreviewFrame and AudioRecordingThread each write to the shared frameRecorder, using the audio
 * sample count as the common clock. stopRecording runs FinishRecordingTask, which saves a cover
 * frame, releases the recorder, registers the file, adds a watermark and opens the next screen.
 */
package com.galreno.toastic.video;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galreno.morningdj.R;
import com.galreno.toastic.audio.ActivityAudioRecoder;
import com.galreno.toastic.audio.ActivitySearchMusic;
import com.galreno.toastic.main.ActivityMain;
import com.galreno.toastic.showcase.ShowcaseHelper;
import com.galreno.toastic.widget.FfmpegProcessor;
import com.galreno.toastic.widget.LogUtil;
import com.media.path.util.MediaUtils;
import com.googlecode.javacv.FrameRecorder;
import com.googlecode.javacv.cpp.opencv_core;
import com.soundcloud.android.crop.Crop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 视频录制界面,主要思路是通过2个线程,分别进行IplImage帧(UI线程)和Buffer音频(blocking
 * audio thread)的捕获,并分别record()。对于音频,我们只用start()和stop() actions来控制录制。
 */
@SuppressLint("HandlerLeak")
public class ActivityVideoRecoder extends ActionBarActivity implements
		SensorEventListener, View.OnClickListener, View.OnTouchListener {

	private TextView titleText;

	private CheckBox flashlightCheck;
	private ImageView chooseButton;
	private ImageView pressButton;
	private ImageView cancelButton;
	private CheckBox muteCheck;
	private CheckBox changeModeCheck;
	// progressDialog
	private ProgressDialog prepareDialog;
	// create FFmpegFrameRecorder obj
	private volatile FFmpegFrameRecorder frameRecorder;
	/**
	 * Camera the preview and all parameter changes act on; the CameraPreview constructor assigns
	 * it from openedCamera.
	 */
	private Camera camera;
	private AudioRecord audioRecord;
	private Handler uiHandler;

	private String callSource;
	private MediaPlayer musicPlayer;
	private String musicPath;
	private SeekBar musicProgressBar;

	private SensorManager sensorManager;
	private Sensor accelerometer;
	private AudioRecordingThread audioRunnable;

	// audioThread
	private Thread audioWorker;
	/**
	 * Camera handle returned by openCamera; it is handed to CameraPreview, and onDestroy clears
	 * its preview callback and releases it.
	 */
	private Camera openedCamera;

	// Camera preview
	private CameraPreview preview;
	// save progressDialog
	private Dialog saveDialog;
	/**
	 * System.nanoTime() taken when audioTimestamp last changed; onPreviewFrame adds the time
	 * elapsed since then to the audio clock.
	 */
	private volatile long lastSampleNanos;

	private ProgressView progressView;
	private MenuItem nextMenuItem;
	private PowerManager.WakeLock wakeLock;
	private TextView statusText;
	// the path of capturedVideo
	private String videoPath = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "rec_video.mp4";
	/**
	 * Output file of the recorder, created in initRecorder; exitWithResult deletes it when the
	 * recording is abandoned.
	 */
	private File videoFile = null; // user capture's video

	/**
	 * Content URI from insertVideoToMedia, returned as the activity result data on success; it
	 * stays null if the insert failed.
	 */
	private Uri videoUri = null;
	/**
	 * True while the record button is held (after the 300 ms delay); frames and audio are written
	 * only when both this and recordingActive are true.
	 */
	private boolean recording = false;
	/**
	 * Set by startRecording on the first hold and cleared when recording ends, so later holds
	 * resume instead of restarting the clock.
	 */
	private boolean recordingActive = false;// it starts to record;

	/**
	 * Decides whether stopRecording saves the recording or simply leaves the screen.
	 */
	private boolean recordingStarted = false;
	/**
	 * Torch state; configureCamera turns the torch back on when the rear camera is reopened with
	 * this set.
	 */
	boolean flashOn = false;
	// front camera button
	private ImageView frontCameraButton = null;
	private RelativeLayout surfaceParent = null;
	private LinearLayout optionLayout = null;

	/**
	 * Set once elapsedMillis reaches minDuration, revealing the next menu item and cancel button
	 * once and enabling message 5 from later frames.
	 */
	boolean watermarkShown = false;

	/**
	 * lastAccelX to lastAccelZ hold the previous accelerometer reading, so onSensorChanged
	 * compares each event with the one before it.
	 */
	private float lastAccelX = 0.0F;
	private float lastAccelY = 0.0F;
	private float lastAccelZ = 0.0F;

	/**
	 * True only when the current camera offers the "auto" focus mode; it gates motion-triggered
	 * refocusing and is cleared on each camera switch.
	 */
	private boolean autoFocusSupported = false;
	/**
	 * Flipped on every camera switch; selects the 270-degree rotation and right-edge crop for
	 * still photos.
	 */
	private boolean frontCameraFlipped = false;
	/**
	 * Shared by stopPreview, startPreviewSafe and stopPreviewSafe so repeated start or stop calls
	 * on the camera are skipped.
	 */
	private boolean previewRunning = false;// Preview started
	/**
	 * Passed to VideoUtils.getRecorderParameters to choose the encoder configuration.
	 */
	private int qualityLevel = 1;
	// video size
	private int frameWidth = 480;
	/**
	 * screenWidth and screenHeight are replaced by the display size in onCreate; screenWidth sets
	 * the preview's width and the height of the visible square.
	 */
	private int screenWidth = 480;
	private int frameHeight = 480;
	private int screenHeight = 640;
	/**
	 * Replaced from the encoder config in initRecorder before AudioRecordingThread is built,
	 * because that class reads it in its field initializers.
	 */
	private int sampleRate = 44100;
	/**
	 * Volatile because the audio thread polls it; clearing it lets the audio loop end once audio
	 * has caught up with the video.
	 */
	volatile boolean keepRecording = true;
	/**
	 * Camera parameters fetched in the CameraPreview constructor; they are edited in place and
	 * re-applied with setParameters after each change.
	 */
	Camera.Parameters cp = null;
	/**
	 * Reused image buffer that each preview frame is copied into before record(); releaseRecorder
	 * nulls it under both locks.
	 */
	private opencv_core.IplImage frameImage = null;
	/**
	 * Index of the last camera whose facing equals facingMode; while it is -1, openCamera uses
	 * Camera.open() with no index.
	 */
	int cameraId = -1;
	/**
	 * -1 lets configureCamera pick a preview size itself; any other value is an index into the
	 * sorted size list, clamped to its last entry.
	 */
	int previewIndex = -1;
	/**
	 * Compared with Camera.CameraInfo.facing: 0 selects the back camera and 1 the front one.
	 */
	int facingMode = 0;
	private Dialog secondaryDialog = null;

	// recording duration
	long startTime = 0;
	long pauseTime = 0;
	long pauseOffset = 0;
	/**
	 * Sum of all pause lengths in milliseconds, subtracted from wall-clock time to get
	 * elapsedMillis.
	 */
	long totalPause = 0;
	long resumeTime = 0;
	/**
	 * Recorded time in milliseconds excluding pauses, refreshed per frame and compared with
	 * minDuration, successDuration and maxDuration.
	 */
	long elapsedMillis = 0;
	private int frameRate = 30;
	/**
	 * Upper limit in milliseconds; onTouch stops recording once elapsedMillis reaches it, and the
	 * audio loop checks it in microseconds.
	 */
	private int maxDuration = 30000;
	private int successDuration = 0;
	/**
	 * After this many recorded milliseconds the next button appears and a pause may switch
	 * recordState to CHANGE.
	 */
	private int minDuration = 3000;
	/**
	 * Set when saving starts; onTouch then swallows all further touches.
	 */
	boolean finishing = false;

	/**
	 * Audio clock in microseconds derived from the number of samples written; it stays constant
	 * while paused because paused audio is not counted.
	 */
	private volatile long audioTimestamp = 0;
	/**
	 * frameLock and audioLock are zero-length arrays used only as monitors: one guards frame
	 * writes, the other audio writes, and releaseRecorder takes both.
	 */
	private final int[] frameLock = new int[0];
	private final int[] audioLock = new int[0];
	/**
	 * The audioTimestamp seen by the previous preview frame, used to spot an audio clock that has
	 * not advanced between frames.
	 */
	private long lastFrameTimestamp = 0;
	/**
	 * Microseconds per frame, 1000000 / frameRate; at 30 fps this is 33333.
	 */
	private long frameIntervalMicros = 0;
	// saved frame
	private SavedFrames savedFrame = new SavedFrames(null, 0);
	/**
	 * Running video timestamp in microseconds, advanced by one frame interval per written frame;
	 * the audio loop keeps writing after stop until audioTimestamp reaches it.
	 */
	private long recordedTimestamp = 0;

	/**
	 * Once set, stopRecording starts no further FinishRecordingTask; releaseRecorder also sets it.
	 */
	private boolean stopping = false;
	private boolean saving = false;
	private static final int defaultLimit = 6384;
	/**
	 * Cover image handed to the describe screen; set from a cropped pick, the saved first frame or
	 * a taken photo.
	 */
	private String imagePath = null;

	/**
	 * State after a hold or pause: PRESS before minDuration, LOOSEN once it is reached while
	 * recording, CHANGE or SUCCESS after a pause.
	 */
	public static enum RecordState {
		/**
		 * 当前状态
		 */
		PRESS(1), LOOSEN(2), CHANGE(3), SUCCESS(4);

		private int value;

		RecordState(int value) {
			this.value = value;
		}

		int getValue() {
			return value;
		}

		/**
		 * Linear search over the constants; any value with no match maps to PRESS.
		 */
		static RecordState fromInt(int value) {
			for (RecordState state : values()) {
				if (value == state.getValue()) {
					return state;
				}
			}
			return PRESS;
		}
	}

	private RecordState recordState = RecordState.PRESS;

	/**
	 * Raw, unrotated NV21 bytes of the first recorded frame, later turned into the cover JPEG.
	 */
	private byte[] firstFrameData = null;
	private boolean sensorInitialized = false;

	private boolean motionDetected = false;
	private boolean autoFocusReady = true;

	private boolean mediaPrepared = false;

	/**
	 * Set by the player's completion listener; after that, touches no longer start or pause the
	 * music.
	 */
	private boolean playbackCompleted = false;

	/**
	 * Set on the first press when the front camera is active; the cover frame is then rotated 270
	 * degrees and cropped from its right edge.
	 */
	private boolean reverseOrientation = false;

	private boolean pressedOnce = false;

	/**
	 * Set on the background thread after the recorder and audio thread are started;
	 * dispatchTouchEvent drops all touches until then.
	 */
	private boolean initialized = false;

	// 是否还需要保存首帧作为封面
	private boolean needFirstFrame = true;

	private static final String logTag = "RecordActivity";
	private static final String wakeLockTag = "RecordActivity";
	static {
		System.loadLibrary("checkneon");
	}

	/**
	 * native method,check neon
	 */
	public static native int checkNeonFromJNI();

	/**
	 * A successful pick goes to the crop screen and the crop result is handled by
	 * handleCropResult; results with other request codes, or a pick that did not return RESULT_OK,
	 * are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent result) {

		if (requestCode == 9162 && resultCode == RESULT_OK) {
			// Select photo, open the crop activity
			cropImage(result.getData());
			return;
		}

		if (requestCode == 6709) {
			// Back from crop interface
			handleCropResult(resultCode, result);
			return;
		}

	}

	// 截取
	private void cropImage(Uri source) {
		// Each crop writes to a new cache file named with the current time in milliseconds, and
		// asSquare forces a 1:1 crop.
		final Uri dest = Uri.fromFile(new File(getCacheDir(), "cropped"
				+ System.currentTimeMillis()));

		// Open the crop interface
		final Crop crop = Crop.of(source, dest).asSquare();
		crop.start(this);
	}

	// 处理剪裁后返回的数据
	private void handleCropResult(final int resultCodeCrop, final Intent result) {
		// On success the cropped file path becomes the cover and openDescribe(true) finishes this
		// screen; result code 404 is read as a crop error and its message is shown, and any other
		// code leaves the screen as it is.
		if (resultCodeCrop == RESULT_OK) {
			imagePath = MediaUtils.getPath(this, Crop.getOutput(result));
			openDescribe(true);
			return;
		}

		if (resultCodeCrop == 404) {
			Toast.makeText(this, Crop.getError(result).getMessage(),
					Toast.LENGTH_SHORT).show();
			return;
		}

	}

	/**
	 * Message codes used across the class: 3 when a hold lasts 300 ms, 4 when the button is
	 * released while recording, and 5 when recorded time reaches successDuration.
	 */
	private void initHandler() {
		// 初始化handler
		uiHandler = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				switch (msg.what) {
				// The first hold starts the clock through startRecording; later holds add the gap
				// since pauseTime (less the frame term) to totalPause, so a pause from 10000 ms to
				// 12500 ms adds about 2500 ms.
				case 3:
					if (!ActivityVideoRecoder.this.recordingActive) {
						startRecording(true);
					} else {
						resumeTime = System.currentTimeMillis();
						pauseOffset = resumeTime - pauseTime
								- (long) (1.d / frameRate) * 1000L;
						totalPause += pauseOffset;
					}
					ActivityVideoRecoder.this.recording = true;
					ActivityVideoRecoder.this.progressView
							.setCurrentState(ProgressView.ProgressState.START);

					break;
				// Marks the pause position on the progress bar at the current recorded time before
				// recording stops.
				case 4:
					ActivityVideoRecoder.this.progressView
							.setCurrentState(ProgressView.ProgressState.PAUSE);
					progressView.addPausePoint((int) ActivityVideoRecoder.this.elapsedMillis);

					recording = false;
					pauseTime = System.currentTimeMillis();

					// SUCCESS is checked before CHANGE, so a pause past successDuration never
					// becomes CHANGE; below minDuration recordState is left unchanged.
					if (elapsedMillis >= successDuration) {
						recordState = RecordState.SUCCESS;
						ActivityVideoRecoder.this.uiHandler.sendEmptyMessage(2);
					} else if (elapsedMillis >= minDuration) {
						// 3秒后可以切换录制模式
						recordState = RecordState.CHANGE;
						ActivityVideoRecoder.this.uiHandler.sendEmptyMessage(2);
					}
					break;
				// SAVE:
				case 5:
					recordState = RecordState.SUCCESS;
					ActivityVideoRecoder.this.uiHandler.sendEmptyMessage(2);

					break;

				default:
					break;
				}
			}
		};
	}

	/**
	 * 初始化
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// initHandler must run before onResume, which posts to uiHandler, and before any touch;
		// the display size stored here later sizes the preview.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_videorecorder);
		// 初始化传感器
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;

		initHandler();
		findViews();

	}

	/**
	 * Returning false until initialized means no press can reach the recorder before
	 * openCameraAsync has started it.
	 */
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (!this.initialized) {
			return false;
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * 在OnResume()执行代码
	 */
	protected void onResume() {
		// The wake lock keeps the screen bright while recording; it is created only when none is
		// held, and onPause and onDestroy release it.
		super.onResume();

		uiHandler.sendEmptyMessage(2);
		sensorManager.registerListener(this, accelerometer, 2);
		if (wakeLock == null) {
			wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
					.newWakeLock(
							PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "RecordActivity");
			wakeLock.acquire();
		}
	}

	protected void onPause() {
		super.onPause();
		sensorManager.unregisterListener(this);
		if (this.wakeLock != null) {
			this.wakeLock.release();
			this.wakeLock = null;
		}
	}

	/**
	 * Clearing both flags lets the audio loop exit, and the preview callback is removed before
	 * releasing the camera so no frame arrives on a released camera.
	 */
	protected void onDestroy() {
		super.onDestroy();
		this.recordingActive = false;
		this.keepRecording = false;
		releaseRecorder();
		if (this.preview != null) {
			this.preview.stopPreviewSafe();
			if (this.openedCamera != null) {
				this.openedCamera.setPreviewCallback(null);
				this.openedCamera.release();
			}
			this.openedCamera = null;

		}
		this.firstFrameData = null;
		this.camera = null;
		this.preview = null;

		if (this.wakeLock != null) {
			this.wakeLock.release();
			this.wakeLock = null;
		}
		if ((this.prepareDialog != null) && (this.prepareDialog.isShowing())) {
			this.prepareDialog.dismiss();
		}

	}

	/**
	 * prepare media player
	 */
	private void prepareMusicPlayer() {
		// Returning true from the error listener marks errors as handled. When preparation
		// finishes, the progress bar maximum becomes the track length in milliseconds, the record
		// button appears and the preparing dialog closes; if setup throws, the error is only
		// logged and the dialog stays open.
		this.musicPlayer = new MediaPlayer();
		this.musicPlayer
				.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					public boolean onError(MediaPlayer mp,
							int what, int extra) {
						return true;
					}
				});

		this.musicPlayer
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						ActivityVideoRecoder.this.playbackCompleted = true;
					}
				});
		try {
			this.musicPlayer.setDataSource(this, Uri.parse(musicPath));
			this.musicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			this.musicPlayer.prepareAsync();
			this.musicPlayer
					.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						public void onPrepared(MediaPlayer mp) {
							ActivityVideoRecoder.this.musicProgressBar
									.setMax(ActivityVideoRecoder.this.musicPlayer
											.getDuration());
							ActivityVideoRecoder.this.pressButton
									.setVisibility(View.VISIBLE);
							ActivityVideoRecoder.this.prepareDialog
									.dismiss();
						}
					});
		} catch (Exception e) {
			LogUtil.info("debug",
					"support media error" + e);
		}
	}

	/**
	 * release player
	 */
	private void releasePlayer() {
		// Stops the 100 ms progress polling before releasing the player, so progressUpdater does
		// not keep being rescheduled on the bar.
		if (this.musicProgressBar != null) {
			this.musicProgressBar.removeCallbacks(this.progressUpdater);
		}
		if (this.musicPlayer != null) {
			this.musicPlayer.release();
		}
	}

	/**
	 * The "callFrom" extra selects the mode. Any caller other than ActivityMain loads the music
	 * track given by "musicPath", shows the header and hides the record button until the player is
	 * prepared; cancelling the preparing dialog closes the screen.
	 */
	private void findViews() {
		surfaceParent = (RelativeLayout) findViewById(R.id.recorder_surface_parent);
		optionLayout = (LinearLayout) findViewById(R.id.recorder_option);
		this.cancelButton = (ImageView) findViewById(R.id.recorder_cancel);
		this.pressButton = ((ImageView) findViewById(R.id.recorder_press));
		this.chooseButton = ((ImageView) findViewById(R.id.recorder_choose));
		this.changeModeCheck = ((CheckBox) findViewById(R.id.recorder_change_mode));
		this.flashlightCheck = ((CheckBox) findViewById(R.id.recorder_flashlight));
		this.frontCameraButton = ((ImageView) findViewById(R.id.recorder_frontcamera));

		this.progressView = ((ProgressView) findViewById(R.id.recorder_progress));
		this.muteCheck = ((CheckBox) findViewById(R.id.recorder_mute));
		this.pressButton.setOnTouchListener(this);
		ShowcaseHelper.showShowcase(this, "ActivityVideoRecoder",
				pressButton, true);

		cancelButton.setOnClickListener(this);
		chooseButton.setOnClickListener(this);

		this.flashlightCheck.setOnClickListener(this);
		RelativeLayout header = (RelativeLayout) findViewById(R.id.recorder_header);
		if (getIntent().getExtras() != null) {
			callSource = getIntent().getExtras().getString("callFrom");
			if (!callSource.equals(ActivityMain.class.getSimpleName())) {
				musicPath = getIntent().getExtras().getString("musicPath");
				header.setVisibility(View.VISIBLE);
				pressButton.setVisibility(View.INVISIBLE);
				prepareDialog = ProgressDialog.show(ActivityVideoRecoder.this,
						"",
						getResources().getString(R.string.preparing), true);
				prepareDialog.show();
				prepareDialog.setCancelable(true);
				prepareDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(
									DialogInterface dialog) {
								ActivityVideoRecoder.this.finish();
							}
						});

				prepareMusicPlayer();
				this.musicProgressBar = ((SeekBar) findViewById(R.id.recorder_musicprogress));

				// The thumb is made transparent and the bar disabled so it only displays playback;
				// mutate keeps the alpha change off other bars sharing the drawable.
				this.musicProgressBar.getThumb().mutate()
						.setAlpha(0);
				this.musicProgressBar.setEnabled(false);

				this.musicProgressBar.postDelayed(this.progressUpdater, 100L);

				TextView trackName = (TextView) findViewById(R.id.recorder_trackname);
				trackName.setText(getIntent().getExtras().getString(
						"trackName"));
			}
		}
		// Checked means photo mode, where a touch takes a picture; it hides the progress bar and
		// mute box and shows the image picker, and unchecking restores video mode.
		this.changeModeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					ActivityVideoRecoder.this.progressView
							.setVisibility(View.INVISIBLE);
					ActivityVideoRecoder.this.muteCheck
							.setVisibility(View.INVISIBLE);
					ActivityVideoRecoder.this.chooseButton
							.setVisibility(View.VISIBLE);
					ActivityVideoRecoder.this
							.getSupportActionBar()
							.setTitle(
									ActivityVideoRecoder.this.getResources()
											.getString(R.string.title3));
				} else {
					ActivityVideoRecoder.this.progressView
							.setVisibility(View.VISIBLE);
					if (callSource
							.equals(ActivitySearchMusic.class.getSimpleName())) {
						ActivityVideoRecoder.this.muteCheck
								.setVisibility(View.VISIBLE);
					}
					ActivityVideoRecoder.this.chooseButton
							.setVisibility(View.INVISIBLE);
					ActivityVideoRecoder.this
							.getSupportActionBar()
							.setTitle(
									ActivityVideoRecoder.this.getResources()
											.getString(R.string.title2));
				}
			}
		});
		// ActivityMain gets video only with the mode toggle hidden; ActivityAudioRecoder keeps the
		// toggle but hides mute; every other caller starts in photo mode.
		if (callSource.equals(ActivityMain.class.getSimpleName())) {
			this.changeModeCheck.setChecked(false);
			this.changeModeCheck.setVisibility(View.INVISIBLE);
			getSupportActionBar().setTitle(
					getResources().getString(R.string.title2));
		} else if (callSource.equals(ActivityAudioRecoder.class.getSimpleName())) {
			this.muteCheck.setVisibility(View.INVISIBLE);
			getSupportActionBar().setTitle(
					getResources().getString(R.string.title3));
		} else {
			this.changeModeCheck.setChecked(true);
			getSupportActionBar().setTitle(
					getResources().getString(R.string.title3));
		}
		if (getPackageManager().hasSystemFeature("android.hardware.camera.front")) {
			this.frontCameraButton.setVisibility(View.VISIBLE);
		}
		openCameraAsync();

	}

	/**
	 * Called again on every camera switch; the recorder and audio thread are created only the
	 * first time, guarded by initialized.
	 */
	private void openCameraAsync() {
		new AsyncTask<String, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(final String... params) {
				boolean opened = ActivityVideoRecoder.this.openCamera();
				if (!ActivityVideoRecoder.this.initialized) {
					ActivityVideoRecoder.this.initRecorder();
					ActivityVideoRecoder.this.startRecorder();
					ActivityVideoRecoder.this.initialized = true;
				}
				return opened;
			}

			@Override
			protected void onPostExecute(final Boolean aBoolean) {
				if ((aBoolean) && (ActivityVideoRecoder.this.openedCamera != null)) {

					if ((ActivityVideoRecoder.this.surfaceParent != null)
							&& (ActivityVideoRecoder.this.surfaceParent
									.getChildCount() > 0)) {
						ActivityVideoRecoder.this.surfaceParent.removeAllViews();
					}
					ActivityVideoRecoder.this.preview = new CameraPreview(
							ActivityVideoRecoder.this,
							ActivityVideoRecoder.this.openedCamera);
					// configureCamera runs after the preview constructor, because it uses the
					// camera and parameters that constructor assigns.
					ActivityVideoRecoder.this.configureCamera();
					// The preview is screen-wide and as tall as the rotated frame aspect requires;
					// a 640x480 preview on a 720 px wide screen gives 720 * 640 / 480 = 960 px.
					RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
							screenWidth, (int) (screenWidth * (frameWidth / (frameHeight * 1.f))));
					params1.addRule(RelativeLayout.ALIGN_PARENT_TOP,
							RelativeLayout.TRUE);
					RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT,
							RelativeLayout.LayoutParams.MATCH_PARENT);
					// A black view starting one screen width from the top covers everything below
					// the square, so only the top square of the preview shows.
					params2.topMargin = screenWidth;
					View view = new View(ActivityVideoRecoder.this);
					view.setFocusable(false);
					view.setBackgroundColor(Color.BLACK);
					view.setFocusableInTouchMode(false);
					ActivityVideoRecoder.this.preview
							.setOnClickListener(ActivityVideoRecoder.this.emptyClickListener);

					ActivityVideoRecoder.this.surfaceParent.addView(preview, params1);
					ActivityVideoRecoder.this.surfaceParent.addView(view,
							params2);
					// optionLayout
					int[] tmpArr = new int[2];
					surfaceParent.getLocationInWindow(tmpArr);
					int hight1 = tmpArr[1];
					progressView.getLocationInWindow(tmpArr);
					int hight2 = tmpArr[1];
					int optionsHight = hight2 - (hight1 + surfaceParent.getWidth());
					ActivityVideoRecoder.this.optionLayout.getLayoutParams().height = optionsHight;

					ActivityVideoRecoder.this.frontCameraButton.setOnClickListener(ActivityVideoRecoder.this);
					// Front-facing mode (1) hides the torch control.
					if (ActivityVideoRecoder.this.facingMode == 1) {
						// disable flash
						ActivityVideoRecoder.this.flashlightCheck
								.setVisibility(View.INVISIBLE);
					} else {
						ActivityVideoRecoder.this.flashlightCheck.setVisibility(View.VISIBLE);
					}

				} else {
					// When no camera could be opened, the screen closes.
					ActivityVideoRecoder.this.finish();
				}
			}
		}.execute(new String[] { "start" });
	}

	/**
	 * open camera
	 */
	private boolean openCamera() {
		// Scans every camera and keeps the last index whose facing equals facingMode; with no
		// match cameraId keeps its earlier value. The current preview is stopped and the old
		// camera released before opening, and any exception makes the method return false.
		try {
			int cameraNum = 0;
			if (Build.VERSION.SDK_INT > 8) {
				cameraNum = Camera.getNumberOfCameras();
				Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
				for (int i = 0; i < cameraNum; i++) {
					Camera.getCameraInfo(i, cameraInfo);

					if (cameraInfo.facing == facingMode) {
						cameraId = i;
					}
				}
			}
			stopPreview();
			if (this.camera != null) {
				this.camera.release();
			}
			if (cameraId >= 0) {
				this.openedCamera = Camera.open(cameraId);
			} else {
				this.openedCamera = Camera.open();
			}
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * 初始化recorder
	 */
	private void initRecorder() {
		// Rates must be read from the config before AudioRecordingThread is built, since its
		// AudioRecord and buffer are sized from sampleRate when the object is created.
		videoPath = VideoUtils.getVideoPath(this);// 初始化路径
		VideoEncoderConfig config = VideoUtils.getRecorderParameters(qualityLevel);
		sampleRate = config.getAudioSamplingRate();// 音频采样率
		frameRate = config.getVideoFrameRate();// 视频帧率
		this.frameIntervalMicros = (1000000L / this.frameRate);
		videoFile = new File(this.videoPath);
		// The 480x480 image size given here is replaced by the preview size in configureCamera
		// through setImageWidth and setImageHeight.
		frameRecorder = new FFmpegFrameRecorder(videoPath, 480, 480, 1);
		frameRecorder.setFormat(config.getVideoOutputFormat());// 输出格式
		frameRecorder.setSampleRate(config.getAudioSamplingRate());// 音频采样率
		frameRecorder.setFrameRate(config.getVideoFrameRate());// 视频帧率
		frameRecorder.setVideoCodec(config.getVideoCodec());// 视频编解码器
		frameRecorder.setVideoQuality(config.getVideoQuality());// 视频质量
		frameRecorder.setAudioQuality(config.getVideoQuality());// 音频质量
		frameRecorder.setAudioCodec(config.getAudioCodec());// 音频编解码器
		frameRecorder.setVideoBitrate(config.getVideoBitrate());// 视频比特率
		frameRecorder.setAudioBitrate(config.getAudioBitrate());// 音频比特率
		audioRunnable = new AudioRecordingThread();
		audioWorker = new Thread(audioRunnable);

	}

	/**
	 * 启动线程
	 */
	public void startRecorder() {
		// The recorder is started before the audio thread so the first audio buffer has an open
		// recorder; if start throws, the audio thread is never started.
		try {
			frameRecorder.start();
			audioWorker.start();

		} catch (FrameRecorder.Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * cancel recording
	 */
	private void cancelRecording() {
		exitWithResult(false);
	}

	/**
	 * 退出
	 */
	public void onBackPressed() {
		// While ShowcaseHelper.getIntroFlow returns 1 the back key does nothing; otherwise the
		// screen closes without a result and the recording file is deleted.
		if (ShowcaseHelper.getIntroFlow(this) != 1) {
			if (recordingActive) {
				cancelRecording();
			} else {
				exitWithResult(false);
			}
		}
	}

	/**
	 * Handle touch events
	 */
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// In photo mode a touch takes a picture and returns false; pictureCallback then saves it
		// and moves on.
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (changeModeCheck.isChecked()) {
			try {
				Camera.Parameters p = ActivityVideoRecoder.this.camera.getParameters();
				ActivityVideoRecoder.this.camera.setParameters(p);
				ActivityVideoRecoder.this.camera.takePicture(null, null,
						this.pictureCallback);
			} catch (Exception e) {
				LogUtil.info("debug", "takePicture error");
			}
			changeModeCheck.setVisibility(View.INVISIBLE);
			return false;

		}
		if (finishing) {
			return true;
		}
		// Once the maximum length is reached, any touch ends recording and starts saving.
		if (elapsedMillis >= maxDuration) {
			recording = false;
			stopRecording();
			return true;
		}
		switch (motionEvent.getAction()) {
		// The start is posted 300 ms later, so a tap released sooner removes message 3 before it
		// fires and records nothing. The first press with the front camera sets reverseOrientation
		// for the cover frame.
		case MotionEvent.ACTION_DOWN:
			if ((!callSource.equals(ActivityMain.class.getSimpleName()))
					&& (!playbackCompleted)) {
				if (muteCheck.isChecked()) {
					audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
				}
				musicPlayer.start();
			}
			if ((!pressedOnce)
					&& (facingMode != 0)) {
				reverseOrientation = true;
			}
			pressedOnce = true;

			uiHandler.removeMessages(3);
			uiHandler.removeMessages(4);
			uiHandler.sendEmptyMessageDelayed(3, 300L);
			pressButton.setBackgroundResource(R.drawable.video_record_press);
			changeModeCheck.setVisibility(View.INVISIBLE);
			break;
		// Removing pending 3 and 4 cancels a start that has not fired yet; message 4 is sent only
		// if recording had actually begun.
		case MotionEvent.ACTION_UP:
			if ((!callSource.equals("ActivityMain"))
					&& (!playbackCompleted)) {
				musicPlayer.pause();
			}
			if (muteCheck.isChecked()) {
				audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
			}

			// 清除之前的pressed动作
			uiHandler.removeMessages(3);
			uiHandler.removeMessages(4);
			pressButton.setBackgroundResource(R.drawable.video_record_press);
			if (recording) {
				uiHandler.sendEmptyMessage(4);
			}
			break;
		default:
			break;
		}
		return true;

	}

	/**
	 * stop preview
	 */
	public void stopPreview() {
		if ((this.previewRunning) && (this.camera != null)) {
			this.previewRunning = false;
			this.camera.stopPreview();
		}
	}

	/**
	 * 初始化相机参数
	 */
	private void configureCamera() {
		// With 640x480 among the sorted sizes it is chosen; otherwise the middle entry is, so
		// seven sizes give index 3. The chosen size is applied to both the preview and the
		// recorder so frame buffers match the encoder.
		if (this.camera == null) {
			finish();
			return;
		}
		List<Camera.Size> sizes = VideoUtils.getResolutionList(this.camera);
		if ((sizes != null) && (sizes.size() > 0)) {

			Collections.sort(sizes, new VideoUtils.ResolutionComparator());
			Camera.Size size = null;
			if (previewIndex == -1) {
				int i = 0;
				Iterator<Camera.Size> iterator = sizes.iterator();
				while (iterator.hasNext()) {
					Camera.Size candidate = iterator.next();
					if ((candidate != null) && (candidate.width == 640)
							&& (candidate.height == 480)) {
						size = candidate;
						i = 1;
						break;
					}
				}
				if (i == 0) {
					int j = sizes.size() / 2;
					if (j >= sizes.size()) {
						j = sizes.size() - 1;
					}
					size = sizes.get(j);
				}
			} else {
				if (previewIndex >= sizes.size()) {
					previewIndex = sizes.size() - 1;
				}
				size = sizes.get(previewIndex);

			}
			if (size != null) {
				this.frameWidth = size.width;
				this.frameHeight = size.height;
				this.cp.setPreviewSize(this.frameWidth, this.frameHeight);
				if (this.frameRecorder != null) {
					this.frameRecorder.setImageWidth(this.frameWidth);
					this.frameRecorder.setImageHeight(this.frameHeight);
				}
			}
		}
		// Android fps ranges are scaled by 1000, so 30 fps asks for 1000 to 30000; if the camera
		// rejects it, the first supported range is used instead.
		try {
			cp.setPreviewFpsRange(1000, frameRate * 1000);
			camera.setParameters(cp);
		} catch (Exception e) {
			List<int[]> supportedFps = cp.getSupportedPreviewFpsRange();
			LogUtil.info("debug", "range:" + supportedFps.size());
			// 只取第一组支持的帧率范围
			if (supportedFps.size() > 0) {
				int[] fps = supportedFps.get(0);
				if (fps.length > 0) {
					cp.setPreviewFpsRange(fps[0], fps[1]);
					LogUtil.info("debug", "" + fps[0]);
				}
			}
			camera.setParameters(cp);
		}

		// Width and height are swapped because frames are rotated 90 degrees before recording; for
		// 640x480 previews the image is 480 wide and 640 tall.
		this.frameImage = opencv_core.IplImage.create(this.frameHeight, this.frameWidth, 8,
				2);
		// Display orientation comes from VideoUtils for the chosen camera on newer platforms and
		// is fixed at 90 degrees on older ones; the "auto" focus mode turns on sensor-triggered
		// refocusing.
		if (Build.VERSION.SDK_INT > 8) {
			this.camera.setDisplayOrientation(VideoUtils.getDisplayOrientation(this, cameraId));
			List<String> focusList = this.cp.getSupportedFocusModes();
			for (int i = 0; i < focusList.size(); i++) {
			}
			if ((focusList != null)
					&& (focusList.contains("auto"))) {
				this.cp.setFocusMode("auto");
				this.autoFocusSupported = true;
			}
		} else {
			this.camera.setDisplayOrientation(90);
		}
		// A torch that was on before switching cameras comes back on with the rear camera.
		if (this.flashOn && this.facingMode == 0) {
			this.cp.setFlashMode("torch");
		}
		// A single final setParameters applies the focus and torch settings made above.
		this.camera.setParameters(this.cp);

	}

	/**
	 * The torch toggles only on devices reporting a flash; autofocus is cancelled before the new
	 * flash mode is applied.
	 */
	public void onClick(View view) {
		if (view.getId() == R.id.recorder_flashlight) {
			PackageManager packageManager = getPackageManager();
			if (!packageManager
					.hasSystemFeature("android.hardware.camera.flash")) {
				LogUtil.info("debug", "flash1");
				return;
			} else {
				LogUtil.info("debug", "flash2");
				if (this.flashOn) {
					flashOn = false;
					flashlightCheck.setSelected(false);
					this.cp.setFlashMode("off");
				} else {
					flashOn = true;
					flashlightCheck.setSelected(true);
					this.cp.setFlashMode("torch");
				}
				this.camera.cancelAutoFocus();
				this.camera.setParameters(this.cp);
			}

		} else if (view.getId() == R.id.recorder_frontcamera) {
			// Switching flips facingMode and reopens asynchronously; openCamera looks up the
			// matching camera and frontCameraFlipped tracks the switch for still photos.
			if (this.facingMode == 0) {
				this.facingMode = 1;
			} else {
				this.facingMode = 0;
			}
			this.autoFocusSupported = false;
			openCameraAsync();
			if (this.frontCameraFlipped) {
				this.frontCameraFlipped = false;
			} else {
				this.frontCameraFlipped = true;
			}

			if (this.facingMode == 1) {
				this.flashlightCheck.setVisibility(View.INVISIBLE);
			} else {
				// configureCamera turns the torch back on for the new camera.
				this.flashlightCheck.setVisibility(View.VISIBLE);

			}

		} else if (view.getId() == R.id.recorder_cancel) {
			// Both branches close the screen without a result, deleting any recorded file.
			if (this.recordingActive) {
				cancelRecording();
			} else {
				exitWithResult(false);
			}

		} else if (view.getId() == R.id.recorder_choose) {
			// Opens the image picker; its result returns through onActivityResult, and a missing
			// picker is only logged.
			try {
				Crop.pickImage(this);
			} catch (ActivityNotFoundException e) {
				LogUtil.info("debug",
						"hahahaha" + e);
			}
		}
	}

	/**
	 * 释放
	 * 
	 * @param success
	 */
	public void exitWithResult(boolean success) {
		// The recorder is released first so the file is closed before it is deleted; openDescribe
		// then finishes the screen in every case.
		releaseRecorder();
		if ((this.videoFile != null) && (this.videoFile.exists())
				&& (!success)) {
			this.videoFile.delete();
		}
		openDescribe(success);
	}

	/**
	 * open VideoDescribe activity
	 */
	private void openDescribe(boolean success) {
		// setResult must come before finish. finish runs in every case, even on failure or when
		// success is false.
		try {
			// On success the describe screen receives the video and cover paths. mediaType depends
			// on the mode and "musicSource": photo with "itune" gives stream, photo with "local"
			// sends the music as videoPath with audio, video with "itune" gives videoStream, and
			// video with "local" gives video with voice audio.
			setResultCode(success);
			if (success) {
				Intent intent = new Intent(this, ActivityVideoDescribe.class);
				intent.putExtra("videoPath", videoPath);
				intent.putExtra("imagePath", imagePath);
				intent.putExtra("trackName", getIntent().getExtras()
						.getString("trackName", ""));
				if (callSource.equals(ActivityMain.class.getSimpleName())) {
					intent.putExtra("mediaType", "video");
					intent.putExtra("mediaTypeVoice",
							"video");
				} else {
					String musicSource = getIntent().getExtras().getString(
							"musicSource", "musicSource");
					intent.putExtra("musicPath", musicPath);
					if (changeModeCheck.isChecked()
							&& musicSource
									.equals("itune")) {
						intent.putExtra("mediaType", "stream");
					} else if (changeModeCheck.isChecked()
							&& musicSource
									.equals("local")) {
						intent.putExtra("videoPath", musicPath);
						intent.putExtra("mediaType", "audio");
					} else if (!changeModeCheck.isChecked()
							&& musicSource
									.equals("itune")) {
						intent.putExtra("mediaType", "videoStream");
					} else if (!changeModeCheck.isChecked()
							&& musicSource
									.equals("local")) {
						intent.putExtra("mediaType", "video");
						intent.putExtra("mediaTypeVoice", "audio");
					}
				}
				startActivity(intent);
				musicProgressBar.removeCallbacks(progressUpdater);

			}
		} catch (Throwable e) {
			LogUtil.info("debug", e.toString());
		}finally{
			finish();
		}
	}

	/**
	 * add watermark
	 */
	@SuppressLint("HandlerLeak")
	private void addWatermark() {
		// The watermark is read from the app's drawable resources and overlaid into a copy next to
		// the video; message 1 from FfmpegProcessor swaps the copy in.
		String musicSource = getIntent().getExtras().getString(
				"musicSource", "musicSource");
		String waterMarkPath = ("android.resource://"
				+ getPackageName() + "/res/drawable/watermark.png");
		try {
			if ((!callSource.equals(ActivityMain.class.getSimpleName()))
					&& (!this.changeModeCheck.isChecked())) {
				musicSource.equals("itune");
			}
			Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
					case 0:
					default:
						break;
					case 1:
						// 用加了水印的视频替换原视频
						try {
							// The original is deleted and the marked copy renamed into its place
							// only if the copy exists; any failure is only logged.
							File video = new File(
									ActivityVideoRecoder.this.videoPath);
							video.delete();
							File marked = new File(ActivityVideoRecoder.this.videoPath
									.substring(0, videoPath.lastIndexOf('.')) + "mark.mp4");
							File target = new File(ActivityVideoRecoder.this.videoPath);
							if (marked.exists()) {
								marked.renameTo(target);
							}
						} catch (Exception e) {
							LogUtil.info(
									"debug",
									"video change name error");
						}
						break;
					}

				}
			};
			// The marked copy sits next to the video, cut at the last dot in the path. For
			// example, "/a/v.mp4" gives "/a/vmark.mp4".
			String pathWithoutExtension = videoPath
					.substring(0, videoPath.lastIndexOf('.'));
			String markedPath = pathWithoutExtension + "mark.mp4";
			FfmpegProcessor util = new FfmpegProcessor();
			util.overlayWatermark(videoPath, markedPath,
					waterMarkPath, handler);
		} catch (Exception e) {
			LogUtil.info("debug",
					"error when add watermark");
		}
	}

	/**
	 * A result of 0 equals RESULT_CANCELED; only success sets RESULT_OK and attaches videoUri as
	 * the data.
	 */
	private void setResultCode(boolean success) {
		Intent intent = new Intent();
		int result = 0;
		if (success) {
			result = RESULT_OK;
			intent.setData(this.videoUri);
		}
		setResult(result, intent);
	}

	/**
	 * Gives the preview a click listener that does nothing.
	 */
	private View.OnClickListener emptyClickListener = new View.OnClickListener() {
		public void onClick(final View view) {
		}
	};

	/**
	 * save video to media
	 */
	private void insertVideoToMedia() {
		// The file size is added to the shared static VideoUtils.videoContentValues, which is
		// nulled afterwards, so these values serve a single insert; a failed insert nulls videoUri
		// and videoPath.
		Uri destUri = Uri.parse("content://media/external/video/media");
		VideoUtils.videoContentValues.put("_size", new File(videoPath)
				.length());
		try {
			videoUri = getContentResolver().insert(destUri, VideoUtils.videoContentValues);
		} catch (Throwable e) {
			videoUri = null;
			videoPath = null;
			e.printStackTrace();
		}
		VideoUtils.videoContentValues = null;

	}

	/**
	 * onPreExecute on the UI thread blocks input and shows progress, doInBackground saves the
	 * cover and releases the recorder off the UI thread, and onPostExecute registers the video,
	 * adds the watermark and leaves the screen.
	 */
	public class FinishRecordingTask extends AsyncTask<Void, Integer, Void> {
		private ProgressBar progressBar;
		private TextView progressText;

		/**
		 * 准备存储相关变量
		 */
		protected void onPreExecute() {
			// Clearing keepRecording here lets the audio thread finish its catch-up writes while
			// the cover is being saved.
			saving = true;
			finishing = true;
			keepRecording = false;
			saveDialog = new Dialog(ActivityVideoRecoder.this,
					R.style.Dialog_loading_noDim);
			Window window = saveDialog.getWindow();
			WindowManager.LayoutParams params = window
					.getAttributes();
			// The dialog is 240 by 80 dp converted to pixels; at density 2.0 it is 480 by 160 px.
			params.width = ((int) (240.0F * ActivityVideoRecoder.this
					.getResources().getDisplayMetrics().density));
			params.height = ((int) (80.0F * ActivityVideoRecoder.this
					.getResources().getDisplayMetrics().density));
			params.gravity = Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL;
			window.setAttributes(params);
			saveDialog.setCanceledOnTouchOutside(false);
			saveDialog.setContentView(R.layout.videorecoder_progress);
			progressText = ((TextView) saveDialog
					.findViewById(R.id.recorder_progress_progresstext));
			progressBar = ((ProgressBar) saveDialog
					.findViewById(R.id.recorder_progress_progressbar));
			saveDialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progressText.setText(values[0] + "%");
			progressBar.setProgress(values[0]);
		}

		/**
		 * 保存第一帧图片到本地
		 * 
		 * @param data
		 */
		private void saveFrame(byte[] data) {
			// The raw NV21 frame is JPEG-encoded at full preview size, decoded, then cropped to a
			// square of side frameHeight and rotated upright. For a 640x480 frame the square
			// starts at x = 160 when reverseOrientation is set, otherwise at x = 0.
			publishProgress(10);
			String capturePath = VideoConfig.RECORD_DIR;
			String captureBitmapPath = VideoUtils.getCaptureImagePath(ActivityVideoRecoder.this);
			YuvImage yuvImage = new YuvImage(data,
					ImageFormat.NV21, ActivityVideoRecoder.this.frameWidth,
					ActivityVideoRecoder.this.frameHeight, null);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			publishProgress(50);
			try {
				File file = new File(captureBitmapPath);
				if (!file.exists()) {
					file.createNewFile();
				}
				yuvImage.compressToJpeg(new Rect(0, 0,
						ActivityVideoRecoder.this.frameWidth,
						ActivityVideoRecoder.this.frameHeight), // 截取的区域
						100, bos);
				Bitmap frame = BitmapFactory.decodeByteArray(
						bos.toByteArray(), 0, bos.toByteArray().length);
				bos.close();
				Matrix matrix = new Matrix();
				Bitmap square;
				if (ActivityVideoRecoder.this.reverseOrientation) {
					matrix.setRotate(270.0F);
					square = Bitmap.createBitmap(frame,
							frame.getWidth() - frame.getHeight(),
							0, frame.getHeight(),
							frame.getHeight(), matrix, true);
				} else {
					matrix.setRotate(90.0F);
					square = Bitmap.createBitmap(frame, 0, 0,
							frame.getHeight(),
							frame.getHeight(), matrix, true);
				}

				publishProgress(70);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				square.compress(Bitmap.CompressFormat.JPEG, 100, stream);
				FileOutputStream outStream = new FileOutputStream(
						captureBitmapPath);
				outStream.write(stream.toByteArray());
				outStream.close();
				frame.recycle();
				square.recycle();
				publishProgress(90);
				// Success records the path as the cover; a file error sets needFirstFrame again
				// and leaves imagePath as it was.
				ActivityVideoRecoder.this.needFirstFrame = false;
				ActivityVideoRecoder.this.imagePath = captureBitmapPath;
			} catch (FileNotFoundException e) {
				ActivityVideoRecoder.this.needFirstFrame = true;
				e.printStackTrace();
				return;
			} catch (IOException e) {
				ActivityVideoRecoder.this.needFirstFrame = true;
				e.printStackTrace();
			}

		}

		/**
		 * 保存首帧并停止录制
		 */
		protected Void processRecording(Void[] params) {
			// The recorder is released only if recording is still active, so a second release does
			// not happen after an earlier one.
			if (ActivityVideoRecoder.this.firstFrameData != null) {
				saveFrame(firstFrameData);
			}
			ActivityVideoRecoder.this.saving = false;
			if ((ActivityVideoRecoder.this.frameRecorder != null)
					&& ActivityVideoRecoder.this.recordingActive) {
				ActivityVideoRecoder.this.recordingActive = false;
				ActivityVideoRecoder.this.releaseRecorder();
			}
			return null;
		}

		/**
		 * save video and finish record
		 */
		protected void finishSave(Void result) {
			// The video is registered before the watermark copy is made; the watermark finishes
			// later through its handler while openDescribe closes this screen.
			insertVideoToMedia();
			addWatermark();
			publishProgress(95);
			publishProgress(100);
			saveDialog.dismiss();
			ActivityVideoRecoder.this.openDescribe(true);
			ActivityVideoRecoder.this.frameRecorder = null;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return processRecording(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			finishSave(result);
		}
	}

	/**
	 * Built in initRecorder after sampleRate is set; the mono 16-bit AudioRecord and its read
	 * buffer are created with the object.
	 */
	class AudioRecordingThread implements Runnable {
		int bufferReadResult;
		public volatile boolean readyToRecordAudio;
		private int samples = 0;
		int bufferSize = AudioRecord.getMinBufferSize(sampleRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		private final AudioRecord audioRecord = new AudioRecord(
				MediaRecorder.AudioSource.MIC, sampleRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
				bufferSize);
		short[] audioData = new short[bufferSize];

		private AudioRecordingThread() {
		}

		/**
		 * 录制音频样本
		 */
		private void recordSamples(ShortBuffer buffer) {
			// Holding audioLock and testing frameRecorder for null means no buffer is written once
			// releaseRecorder has cleared it; samples counts the shorts written, which drives the
			// audio clock.
			try {

				synchronized (audioLock) {
					if (frameRecorder != null) {
						samples += buffer.limit();
						frameRecorder.record(0, new Buffer[] { buffer });
					}
				}

			} catch (FrameRecorder.Exception e) {
			}
		}

		/**
		 * 更新时间戳
		 */
		private void updateTimestamp() {
			// The sample count is converted to a timestamp by VideoUtils; the nanoTime is
			// refreshed only when that value changes, giving frames a fixed reference point.
			if (frameRecorder != null) {
				int i = VideoUtils.getTimeStampFromSamples(samples);
				if (audioTimestamp != i) {
					audioTimestamp = i;
					lastSampleNanos = System.nanoTime();
				}
			}
		}

		/**
		 * start 音频录制
		 */
		public void run() {
			// Waits in 100 ms steps until the AudioRecord is initialized, then reads continuously.
			// Only written buffers advance the audio clock, so it pauses whenever recording
			// pauses.
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

			this.readyToRecordAudio = false;
			if (audioRecord == null) {
				return;
			}
			while (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {
				}
			}
			this.readyToRecordAudio = true;
			audioRecord.startRecording();
			// The loop keeps running after keepRecording is cleared until audio has caught up with
			// the recorded video, or the recorder is released. It stops once maxDuration is
			// reached, in microseconds (30000 ms gives 30000000).
			while (((keepRecording) || (recordedTimestamp > audioTimestamp && frameRecorder != null))
					&& (audioTimestamp < maxDuration * 1000)) {
				updateTimestamp();
				bufferReadResult = audioRecord.read(audioData, 0,
						audioData.length);
				// 从搜索列表页面进来而且需要静音
				if ((!muteCheck.isChecked())
						&& (callSource.equals(ActivitySearchMusic.class
								.getSimpleName()))) {
					Arrays.fill(audioData, (short) 0);
				}
				// Buffers are written while the button is held during an active recording, or
				// after stop while audio still trails recordedTimestamp.
				if (bufferReadResult > 0) {
					if (((recordingActive) && (recording))
							|| (recordedTimestamp > audioTimestamp)) {
						recordSamples(ShortBuffer
								.wrap(audioData, 0, bufferReadResult));
					}
				}
			}

			// The microphone is released only after the loop ends.
			this.audioRecord.stop();
			this.audioRecord.release();
		}
	}

	/**
	 * Camera preview class
	 */
	class CameraPreview extends SurfaceView implements Camera.PreviewCallback,
			SurfaceHolder.Callback {
		/**
		 * The constructor makes this camera the activity's active camera, fetches its parameters
		 * and registers for both surface and preview-frame callbacks.
		 */
		private SurfaceHolder holder;

		public CameraPreview(Context context, Camera camera) {
			super(context);
			ActivityVideoRecoder.this.camera = camera;
			cp = camera.getParameters();
			holder = getHolder();
			holder.addCallback(this);
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			camera.setPreviewCallback(this);
		}

		@Override
		public void surfaceCreated(SurfaceHolder surfaceHolder) {
			// Stops any running preview before attaching the new surface; if attaching fails, the
			// camera is released and dropped.
			try {
				stopPreviewSafe();
				camera.setPreviewDisplay(surfaceHolder);
			} catch (IOException e) {
				camera.release();
				camera = null;
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		}

		@Override
		public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width,
				int height) {
			// Each surface change stops the preview, reapplies the camera settings, restarts it
			// and requests one autofocus, logging any autofocus error.
			if (previewRunning) {
				camera.stopPreview();
			}
			configureCamera();
			startPreviewSafe();
			try {
				camera.autoFocus(null);
			} catch (Exception e) {
				LogUtil.info("debug", "auto error");
			}
		}

		/**
		 * start preview
		 */
		public void startPreviewSafe() {
			if ((previewRunning) || (camera == null)) {
				return;
			}
			previewRunning = true;
			camera.startPreview();

		}

		/**
		 * stop preview
		 */
		public void stopPreviewSafe() {
			if ((!previewRunning) || (camera == null)) {
				return;
			}
			previewRunning = false;
			camera.stopPreview();
		}

		/**
		 * preview orientation
		 */
		private byte[] rotateYuv90(byte[] src, int imageWidth, int imageHeight) {
			// Rotates an NV21 frame 90 degrees clockwise: each source column, read bottom to top,
			// becomes an output row, so a 4x2 frame's first output bytes are src[4] then src[0].
			// The interleaved chroma is filled backwards from the buffer's end, keeping each byte
			// pair in order.
			byte[] dst = new byte[imageWidth * imageHeight * 3 / 2];
			int i = 0;
			for (int x = 0; x < imageWidth; x++) {
				for (int y = imageHeight - 1; y >= 0; y--) {
					dst[i] = src[y * imageWidth + x];
					i++;
				}
			}
			i = imageWidth * imageHeight * 3 / 2 - 1;
			for (int x = imageWidth - 1; x > 0; x = x - 2) {
				for (int y = 0; y < imageHeight / 2; y++) {
					dst[i] = src[(imageWidth * imageHeight) + (y * imageWidth)
							+ x];
					i--;
					dst[i] = src[(imageWidth * imageHeight) + (y * imageWidth)
							+ (x - 1)];
					i--;
				}
			}
			return dst;
		}

		/**
		 * Reverses the Y plane byte by byte and the chroma plane pair by pair, so the output is
		 * the input turned 180 degrees in its own layout.
		 */
		private byte[] rotateYuv270(byte[] src, int imageWidth, int imageHeight) {
			byte[] dst = new byte[imageWidth * imageHeight * 3 / 2];
			int i = 0;
			for (int y = imageWidth * imageHeight - 1; y >= 0; y--) {
				dst[i] = src[y];
				i++;
			}
			int last = imageWidth * imageHeight * 3 / 2 - 1;
			for (int y = imageWidth * imageHeight * 3 / 2 - 1; y >= imageWidth
					* imageHeight; y -= 2) {
				dst[i++] = src[y - 1];
				dst[i++] = src[y];
			}
			return dst;
		}

		/**
		 * Transposes the frame: output row i is source column i read top to bottom, and the chroma
		 * pairs are gathered column by column from the Y-plane size onward. The result is then
		 * passed through rotateYuv270.
		 */
		private byte[] convertNv21Rotate(byte[] data, int imageWidth,
				int imageHeight) {
			byte[] yuv = new byte[imageWidth * imageHeight * 3 / 2];
			int nWidth = 0, nHeight = 0;
			int wh = 0;
			int uvHeight = 0;
			if (imageWidth != nWidth || imageHeight != nHeight) {
				wh = imageWidth * imageHeight;
				uvHeight = imageHeight >> 1; // uvHeight = height / 2
			}
			int k = 0;

			for (int i = 0; i < imageWidth; i++) {
				int nPos = 0;
				for (int j = 0; j < imageHeight; j++) {
					yuv[k] = data[nPos + i];
					k++;
					nPos += imageWidth;
				}
			}

			for (int i = 0; i < imageWidth; i += 2) {
				int nPos = wh;
				for (int j = 0; j < uvHeight; j++) {
					yuv[k] = data[nPos + i];
					yuv[k + 1] = data[nPos + i + 1];
					k += 2;
					nPos += imageWidth;
				}
			}
			return rotateYuv270(yuv, imageWidth, imageHeight);
		}

		public byte[] cropYuv(byte[] data, int imageW, int imageH,
				int newImageH) {
			byte[] yuv = new byte[imageW * newImageH * 3 / 2];
			int count = 0;
			int cropH = (imageH - newImageH) / 2;

			for (int i = cropH; i < cropH + newImageH; i++) {
				for (int j = 0; j < imageW; j++) {
					yuv[count++] = data[i * imageW + j];
				}
			}

			int tmp = imageH + cropH / 2;
			for (int i = tmp; i < newImageH / 2 + tmp; i++) {
				for (int j = 0; j < imageW; j++) {
					yuv[count++] = data[i * imageW + j];
				}
			}
			return yuv;
		}

		/**
		 * 获取时间戳，并录制视频
		 */
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			// Frame time in microseconds: before any audio it is wall time since startTime; when
			// the audio clock has not moved since the last frame it is one interval past it;
			// otherwise it is audioTimestamp plus the time since lastSampleNanos, such as 500000
			// plus 12 ms giving 512000.
			long frameTimeStamp = 0L;
			if ((audioTimestamp == 0L) && (startTime > 0L)) {
				frameTimeStamp = 1000L * (System.currentTimeMillis() - startTime);
			} else if (lastFrameTimestamp == audioTimestamp) {
				frameTimeStamp = audioTimestamp + frameIntervalMicros;
			} else {
				long l2 = (System.nanoTime() - lastSampleNanos) / 1000L;
				frameTimeStamp = l2 + audioTimestamp;
				lastFrameTimestamp = audioTimestamp;
			}
			// Each callback writes the frame saved by the previous callback, then stores the
			// current one, so video runs one frame behind the preview.
			synchronized (frameLock) {
				if ((recordingActive) && (recording) && (savedFrame != null)
						&& (savedFrame.getFrameData() != null)
						&& (frameImage != null)) {
					if (needFirstFrame) {
						needFirstFrame = false;
						firstFrameData = data;
					}
					// Recorded time excludes every pause accumulated in totalPause.
					elapsedMillis = System.currentTimeMillis() - startTime
							- totalPause - (long) (1.d / frameRate) * 1000L;
					if (!watermarkShown && elapsedMillis >= minDuration) {
						watermarkShown = true;
						// 显示下一步菜单和取消按钮
						nextMenuItem.setVisible(true);
						cancelButton.setVisibility(View.VISIBLE);
					}
					if (watermarkShown && elapsedMillis >= successDuration) {
						uiHandler.sendEmptyMessage(5);
					}
					if (recordState == RecordState.PRESS
							&& elapsedMillis >= minDuration) {
						recordState = RecordState.LOOSEN;
						ActivityVideoRecoder.this.uiHandler.sendEmptyMessage(2);
					}

					// recordedTimestamp advances one interval per frame but never falls behind the
					// written frame's own timestamp.
					recordedTimestamp += frameIntervalMicros;

					if (savedFrame.getTimestamp() > recordedTimestamp) {
						recordedTimestamp = savedFrame.getTimestamp();
					}
					try {
						frameImage.getByteBuffer().put(
								savedFrame.getFrameData());
						frameRecorder.setTimestamp(savedFrame.getTimestamp());
						frameRecorder.record(frameImage);
					} catch (FrameRecorder.Exception e) {
					}
				}

				// Back-camera frames are rotated 90 degrees; front-camera frames are replaced by
				// the convertNv21Rotate output.
				byte[] tempData = rotateYuv90(data, frameWidth,
						frameHeight);
				if (facingMode == 1) {
					tempData = convertNv21Rotate(data, frameWidth,
							frameHeight);
				}
				savedFrame = new SavedFrames(tempData, frameTimeStamp);
			}
		}
	}

	/**
	 * Polls the player every 100 ms and keeps rescheduling itself until releasePlayer or
	 * openDescribe removes it.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (musicPlayer.isPlaying()) {
				musicProgressBar.setProgress(musicPlayer
						.getCurrentPosition());
			}
			musicProgressBar.postDelayed(progressUpdater, 100L);
		}
	};
	final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success,
				Camera camera) {
			autoFocusReady = true;
		}
	};

	/**
	 * 拍照后裁成正方形保存，并进入描述页面
	 */
	private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
		// The JPEG is decoded, copied as RGB_565 and cut to a square of side equal to its height,
		// rotated 270 degrees from the right edge when frontCameraFlipped or 90 degrees from the
		// left edge otherwise. A 1600x1200 photo therefore uses x = 160 0... x = 400 or x = 0,
		// then is saved and handed to openDescribe.
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			try {
				Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
				Bitmap shrink = bmp.copy(Bitmap.Config.RGB_565, true);
				Matrix mat = new Matrix();
				Bitmap newBmp;
				if (frontCameraFlipped) {
					mat.postRotate(270.0F);
					newBmp = Bitmap.createBitmap(shrink,
							shrink.getWidth() - shrink.getHeight(), 0,
							shrink.getHeight(), shrink.getHeight(), mat, true);
				} else {
					mat.postRotate(90.0F);
					newBmp = Bitmap.createBitmap(shrink, 0, 0,
							shrink.getHeight(), shrink.getHeight(), mat, true);
				}
				imagePath = VideoUtils.getCaptureImagePath(ActivityVideoRecoder.this);
				FileOutputStream fop = new FileOutputStream(imagePath);
				newBmp.compress(Bitmap.CompressFormat.JPEG, 100, fop);
				fop.close();
				LogUtil.info("debug", "\u62cd\u7167\u6210\u529f");
				openDescribe(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private Camera.AutoFocusCallback emptyAutoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean autoFocusSuccess, Camera camera) {
		}
	};

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Only active when auto focus is supported; the first event seeds the stored reading. A
		// change above 0.6 m/s² on any axis since the previous event triggers autofocus, and
		// autofocus errors are ignored.
		if (this.autoFocusSupported) {
			if(motionDetected){
				motionDetected=false;
			}
			
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			
			if (!this.sensorInitialized) {
				this.lastAccelX = x;
				this.lastAccelY = y;
				this.lastAccelZ = z;
				this.sensorInitialized = true;
			}
			float deltaX = Math.abs(this.lastAccelX - x);
			float deltaY = Math.abs(this.lastAccelY - y);
			float deltaZ = Math.abs(this.lastAccelZ - z);
			try {
				if ((deltaX > 0.6D) && (this.autoFocusReady)) {
					this.camera.autoFocus(this.autoFocusCallback);
				} else if ((deltaY > 0.6D) && (this.autoFocusReady)) {
					this.camera.autoFocus(this.autoFocusCallback);
				} else if ((deltaZ > 0.6D) && (this.autoFocusReady)) {
					this.camera.autoFocus(this.autoFocusCallback);
				}
			} catch (Exception e) {
			}
			this.lastAccelX = x;
			this.lastAccelY = y;
			this.lastAccelZ = z;

		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * The next item stays hidden until recorded time reaches minDuration; its action view forwards
	 * clicks to the menu so onOptionsItemSelected handles them.
	 */
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.next, menu);
		this.nextMenuItem = menu.findItem(R.id.next);
		this.nextMenuItem.getActionView().setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						menu.performIdentifierAction(
								ActivityVideoRecoder.this.nextMenuItem
										.getItemId(), 0);
					}
				});
		this.nextMenuItem.setVisible(false);
		return true;
	}

	/**
	 * Next saves a started recording; otherwise it only starts the recording clock.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.next:
			if (recordingStarted) {
				recording = false;
				stopRecording();
			} else {
				startRecording(false);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * start recording
	 * 
	 * @param fromPress
	 */
	private void startRecording(boolean fromPress) {

		// Resets the recording clock and both pause totals, so elapsedMillis counts from this
		// call.
		this.recordingStarted = true;
		this.startTime = System.currentTimeMillis();
		this.recordingActive = true;
		this.pauseOffset = 0;
		this.totalPause = 0;

	}

	/**
	 * stop recording
	 */
	private void stopRecording() {
		// A started recording is saved by a single FinishRecordingTask; if nothing was ever
		// recorded, the screen closes without a result.
		if (this.recordingStarted) {
			this.keepRecording = false;
			if (!this.stopping) {
				this.stopping = true;
				new FinishRecordingTask().execute();
			}
		} else {
			exitWithResult(false);
		}
	}

	/**
	 * release recorder
	 */
	private void releaseRecorder() {
		// Setting stopping first blocks a later FinishRecordingTask, and the recorder is stopped
		// and released after both locks are let go, so the locks are not held during those calls.
		stopping = true;
		// frameRecorder is cleared under both locks, so that the audio and frame paths, which
		// test for null, stop writing before it is stopped and released.
		FFmpegFrameRecorder released;
		synchronized (audioLock) {
			synchronized (frameLock) {
				released = frameRecorder;
				frameImage = null;
				frameRecorder = null;
			}
		}
		try {
			if (released != null) {
				released.stop();
				released.release();
			}
		} catch (FrameRecorder.Exception e) {
			e.printStackTrace();
		}
		this.savedFrame = null;
		// The progress bar is shown as paused and the music player released together with the
		// recorder.
		progressView.setCurrentState(ProgressView.ProgressState.PAUSE);
		releasePlayer();
	}
}
