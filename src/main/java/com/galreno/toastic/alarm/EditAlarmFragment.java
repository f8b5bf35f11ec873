/*
 * Creates or edits one alarm. handleMessage reads the fragment arguments into alarm, alarmName,
 * stickerType and mediaObjectId. onCreateView then builds the views, loads a sticker image and
 * calls bindAlarm to copy the alarm into the controls. The seek arc sets the 12-hour time text in
 * 5-minute steps, and the AM/PM boxes keep each other opposite. Tapping Done reads the views back
 * with buildAlarmFromView, schedules the alarm, writes a row to AlarmDatabase, builds a
 * RandomAlarm and shows how long until the alarm rings. initViews dereferences alarm, alarmName
 * and stickerType, so handleMessage must have set them before the view is created.
 */
package com.galreno.toastic.alarm;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galreno.morningdj.R;
import com.galreno.toastic.deskclock.Alarm;
import com.galreno.toastic.deskclock.AlarmScheduler;
import com.galreno.toastic.deskclock.ToastHolder;
import com.galreno.toastic.general.BaseFragment;
import com.galreno.toastic.general.EventTracker;
import com.galreno.toastic.general.FragmentArgs;
import com.galreno.toastic.general.WakerListFragment;
import com.galreno.toastic.media.MediaRepository;
import com.galreno.toastic.media.UserDataHandler;
import com.galreno.toastic.showcase.ShowcaseHelper;
import com.galreno.toastic.widget.LogUtil;
import com.galreno.toastic.widget.RoundedBorderDisplayer;
import com.galreno.toastic.widget.ScreenLayoutHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.triggertrap.seekarc.SeekArc;

import java.util.ArrayList;

public class EditAlarmFragment extends BaseFragment {
	
	// models
	private Alarm alarm;
	/**
	 * Id of the alarm being edited; saveAlarm treats -1 as not yet scheduled and adds instead of
	 * updating.
	 */
	private int alarmId;
	private int hour;
	private int minute;
	/**
	 * Shared with the day checkbox listeners, which set bit i for checkbox i (Monday is 0 through
	 * Sunday at 6).
	 */
	private Alarm.RepeatDays repeatDays;
	private MenuItem doneItem;
	private String alarmName;
	/**
	 * Read as "allrandom", "randomlist" or "singlemedia"; any other value loads the sticker of the
	 * user named by alarmName.
	 */
	private String stickerType;
	/**
	 * Set only for "singlemedia"; saveAlarm stores it only in that case.
	 */
	private String mediaObjectId;
	
	// context
	private Context attachedContext;
	
	// data
	private DisplayImageOptions imageOptions;
	
	// view
	private CheckBox amCheckBox;
	private CheckBox pmCheckBox;
	private CheckBox vibrateCheckBox;
	private SeekArc seekArc;
	private ImageView stickerView;
	private ProgressBar stickerProgress;
	private EditText noteContent;
	private TextView ampmText;
	private TextView timeText;
	private ArrayList<CheckBox> dayCheckBoxes;
	
	/**
	 * setHasOptionsMenu is needed for onCreateOptionsMenu and onOptionsItemSelected to be called.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		this.setHasOptionsMenu(true);
		
		LogUtil.info("EditAlarm", "onCreateView");
		
		View view = inflater.inflate(R.layout.fragment_editalarm, container, false);
		
		// The rounded white border is drawn on every sticker. RGB_565 stores 2 bytes per pixel,
		// with no alpha channel.
		imageOptions = new DisplayImageOptions.Builder().displayer(new RoundedBorderDisplayer(1000.0F, 10.0F, Color.WHITE)).showImageOnLoading(R.drawable.no_photo) 
				.showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error)
				.cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		
		initViews(view);
		
		return view;
	}
	
	private void initViews(View view) {
		
		// Stores the screen size and density in ScreenLayoutHelper's static fields before layout
		// params are created from them.
		updateScreenMetrics();
		
		final String[] AM_PM_STRING = {"AM", "PM"};
		
		RelativeLayout circularSeekBarLaout = (RelativeLayout) view.findViewById(R.id.editalarm_circularseekbar_laout);
		circularSeekBarLaout.setLayoutParams(ScreenLayoutHelper.createLayoutParams(0.95, 0.65, 0.75, 0.05, 1));
		
		amCheckBox = (CheckBox) view.findViewById(R.id.editalarm_am_icon);
		// Each AM/PM listener sets the other box to the opposite state, which fires that box's
		// listener. The chain stops because setChecked does not notify when the state is
		// unchanged. For example, checking AM sets the text to "AM" and unchecks PM. PM's listener
		// then sets "AM" again and calls setChecked(true) on AM, which is already checked.
		amCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					ampmText.setText(AM_PM_STRING[0]);
					pmCheckBox.setChecked(false);
				} else {
					ampmText.setText(AM_PM_STRING[1]);
					pmCheckBox.setChecked(true);
				}
			}
		});
		
		pmCheckBox = (CheckBox) view.findViewById(R.id.editalarm_pm_icon);
		pmCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					ampmText.setText(AM_PM_STRING[1]);
					amCheckBox.setChecked(false);
				} else {
					ampmText.setText(AM_PM_STRING[0]);
					amCheckBox.setChecked(true);
				}
			}
		});
		
		seekArc = (SeekArc) view.findViewById(R.id.editalarm_seekArc);
		seekArc.setArcWidth(12);
		seekArc.setProgressWidth(12);
		
		seekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekArc seekArc) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekArc seekArc) {
			}
			
			// progress counts 5-minute steps, and hour 0 is shown as 12. For example, 100 gives
			// 100/12 = 8 and 100%12 = 4, so "08:20". Zero gives "12:00". AM/PM is not touched
			// here.
			@Override
			public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
				
				String h;
				String m;
				
				// each hour spans 12 steps of 5 minutes
				if (progress/12 % 12 == 0) h = "12";
				else if (progress/12 % 12 >= 10) h = Integer.toString(progress/12 % 12);
				else h = "0"+Integer.toString(progress/12 % 12);
				
				if ((progress % 12)*5 >= 10) m = Integer.toString((progress % 12)*5);
				else m = "0"+Integer.toString((progress % 12)*5);
				
				timeText.setText(h+":"+m);
			}
		});
		
		stickerProgress = (ProgressBar) view.findViewById(R.id.editalarm_sticker_progress);
		stickerView = (ImageView) view.findViewById(R.id.editalarm_sticker);
		noteContent = (EditText) view.findViewById(R.id.editalarm_note_content);
		timeText = (TextView) view.findViewById(R.id.editalarm_time);
		Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
		timeText.setTypeface(tf);
		ampmText = (TextView) view.findViewById(R.id.editalarm_ampm);
		vibrateCheckBox = (CheckBox) view.findViewById(R.id.editalarm_vibrate_circle);
		
		// Tapping the sticker is handled by onClick.
		stickerView.setOnClickListener(this);
		
		//check stickerType to define default loadingImage in the sticker view
		String stickerPath = "";
		// The placeholder shown depends on the sticker type. The last two branches also start a
		// fetch whose handler calls loadSticker again with the real image URL.
		if(stickerType.equals("allrandom")) {
			stickerPath = "drawable://" + R.drawable.alarm_pic_unknow;
		} 
		else if(stickerType.equals("randomlist")){
			stickerPath = "drawable://" + R.drawable.alarm_pic_unknow_list;
		} 
		else if(stickerType.equals("singlemedia")){
			stickerPath = "drawable://" + R.drawable.no_photo;
			loadMediaSticker();
		}
		else {
			stickerPath = "drawable://" + R.drawable.no_photo;
			loadUserSticker();
		}
		loadSticker(stickerPath);
		
		//day check box initialization
		dayCheckBoxes = new ArrayList<CheckBox> ();
		// The order of these adds fixes the mapping from checkbox index to day bit, used both here
		// and in bindAlarm.
		dayCheckBoxes.add((CheckBox) view.findViewById(R.id.editalarm_mon_icon));
		dayCheckBoxes.add((CheckBox) view.findViewById(R.id.editalarm_tue_icon));
		dayCheckBoxes.add((CheckBox) view.findViewById(R.id.editalarm_wed_icon));
		dayCheckBoxes.add((CheckBox) view.findViewById(R.id.editalarm_thr_icon));
		dayCheckBoxes.add((CheckBox) view.findViewById(R.id.editalarm_fri_icon));
		dayCheckBoxes.add((CheckBox) view.findViewById(R.id.editalarm_sat_icon));
		dayCheckBoxes.add((CheckBox) view.findViewById(R.id.editalarm_sun_icon));
		// Starts empty. bindAlarm checks the boxes from the alarm's mask, and those listeners
		// rebuild this mask.
		repeatDays = new Alarm.RepeatDays(0);
		for(int i=0; i<7; i++) {
			dayCheckBoxes.get(i).setTag(i);
			// The tag holds the index, so one listener body can serve all seven boxes.
			dayCheckBoxes.get(i).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked) repeatDays.set((Integer)buttonView.getTag(), true);
					else repeatDays.set((Integer)buttonView.getTag(), false);
				}
			});
		}
		
		// The sticker showcase appears only when alarmName is empty; the Done-button showcase
		// appears only when it is not.
		if(alarmName.equals("")) ShowcaseHelper.showShowcase(getActivity(), "FragmentEditAlarm", stickerView, true);
		
		// Runs last, because it needs every view and listener assigned above.
		bindAlarm(alarm);
	}
	
	/**
	 * Shows the spinner while the image loads and hides it on success or failure; the progress
	 * callback does nothing.
	 */
	private void loadSticker(String stickerPath) {
		ImageLoader.getInstance().displayImage(stickerPath, stickerView, imageOptions, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				stickerProgress.setVisibility(View.VISIBLE);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				stickerProgress.setVisibility(View.GONE);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				stickerProgress.setVisibility(View.GONE);
			}
		}, new ImageLoadingProgressListener() {
			@Override
			public void onProgressUpdate(String imageUri, View view, int current, int total) {
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		
		// hideSelf runs for any click, before the id is checked.
		hideSelf();

		switch(v.getId()) {
		case R.id.editalarm_sticker: callback.createFragment("com.galreno.toastic.general", WakerListFragment.class.getSimpleName(), null);
		break;
		}
	}
	
	/**
	 * Fetches the user named by alarmName. The handler takes the "userData" entry and loads that
	 * user's "sticker" file URL; a null entry leaves the placeholder.
	 */
	private void loadUserSticker() {
		Handler userDataHandler = new Handler(){
			
			@Override
			public void handleMessage(Message msg) {
				FragmentArgs communication = new FragmentArgs();
				communication = (FragmentArgs)msg.getData().getSerializable("userData");
				if(communication != null) loadSticker(communication.getUser().getParseFile("sticker").getUrl());
			}
		};

		UserDataHandler user = new UserDataHandler();
		user.getUserData(alarmName, userDataHandler, true);
	}
	
	/**
	 * Queries the media object by alarmName and mediaObjectId. The handler loads "smallPhoto", and
	 * if reading it throws, it loads "image" instead.
	 */
	private void loadMediaSticker() {
		LogUtil.info("debug", "the mediaObjectId is "+mediaObjectId);
		Handler userDataHandler = new Handler(){
			
			@Override
			public void handleMessage(Message msg) {
				FragmentArgs communication = new FragmentArgs();
				communication = (FragmentArgs)msg.getData().getSerializable("mediaData");
				if(communication != null) {
					try {
						loadSticker(communication.getParseObject().getParseFile("smallPhoto").getUrl());
					} catch(Exception e1 ){
						loadSticker(communication.getParseObject().getParseFile("image").getUrl());
					}
				}
			}
		};

		MediaRepository mediaTransmissionHandler = new MediaRepository();

		mediaTransmissionHandler.queryMediaById(alarmName, mediaObjectId, userDataHandler, true, 0);
	}
	
	/**
	 * A null argument means the alarm is built from the current views. Returns the time from
	 * AlarmScheduler, which showRemainingToast treats as epoch milliseconds.
	 */
	private long saveAlarm(Alarm alarm) {
		if (alarm == null) {
			alarm = buildAlarmFromView();
		}
		long time;
		if(alarm.id == -1) {
			time = AlarmScheduler.addAlarm(getActivity(), alarm);
			// alarmId is copied back after addAlarm, so a later save from this fragment uses
			// whatever id the add left on the alarm.
			alarmId = alarm.id;
		} else {
			time = AlarmScheduler.updateAlarm(getActivity(), alarm);
		}
		
		//update database
		AlarmDatabase alarmDatabase = new AlarmDatabase(getActivity());
		
	    // For "allrandom" the app name replaces alarmName, both in the stored row and in the field
	    // itself.
	    if(stickerType.equals("allrandom")) {
	    	alarmName = getActivity().getResources().getString(R.string.app_name);
	    }
		// The stored media URL is always the system default alarm ringtone, whatever sticker type
		// is chosen.
		String mediaUrl = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString();
		if(stickerType.equals("singlemedia")) alarmDatabase.saveAlarm(alarm.id, alarmName, mediaUrl, "", "", "audio", stickerType, "", mediaObjectId);
		else alarmDatabase.saveAlarm(alarm.id, alarmName, mediaUrl, "", "", "audio", stickerType, "", "");
		alarmDatabase.close();
		
		new RandomAlarm(attachedContext, alarm, alarmName, stickerType);
		
		return time;
	}
	
	/**
	 * Converts the 12-hour "hh:mm" text to 24-hour time. With AM, 12 becomes 0. With PM, 12 stays
	 * 12 and other hours gain 12, so "08:20" PM becomes 20:20. The built alarm is always enabled
	 * and plays the bundled raw alarm_sound.
	 */
	private Alarm buildAlarmFromView() {
		Alarm alarm = new Alarm();

		alarm.id = alarmId;
		
		String[] tmp = timeText.getText().toString().split(":");
		hour = Integer.valueOf(tmp[0]);
		if(amCheckBox.isChecked()) {
			if(Integer.valueOf(tmp[0]) == 12) {
				hour = 0;
			}
		} else if(!amCheckBox.isChecked()) {
			if(Integer.valueOf(tmp[0]) == 12) {
				hour = 12;
			} else {
				hour += 12;
			}
		}
		minute = Integer.valueOf(tmp[1]);

		alarm.enabled = true;
		alarm.hour = hour;
		alarm.minutes = minute;
		alarm.repeatDays = repeatDays;
		alarm.vibrate = vibrateCheckBox.isChecked();
		alarm.label = noteContent.getText().toString();
		alarm.alert = Uri.parse("android.resource://" + attachedContext.getPackageName() + "/" + R.raw.alarm_sound);

		return alarm;
	}
	
	/**
	 * Reverses buildAlarmFromView. For example, 20:23 gives PM, 8 and "08:23". The arc progress is
	 * then 8*12 + 23/5 = 100, which drops the 3 minutes. Hour 12 is placed at progress minutes/5,
	 * because the arc shows 12 at zero.
	 */
	private void bindAlarm(Alarm alarm) {

		alarmId = alarm.id;
		noteContent.setText(alarm.label);
		
		hour = alarm.hour;
		minute = alarm.minutes;

		if (hour < 12) {
			ampmText.setText("AM");
			amCheckBox.setChecked(true);
			pmCheckBox.setChecked(false);
			hour = hour == 0 ? 12 : hour;
		} else {
			amCheckBox.setChecked(false);
			pmCheckBox.setChecked(true);
			hour = hour == 12 ? 12 : hour - 12;
		}

		String sh;
		if (hour < 10) {
			if (hour == 0)
				sh = "00";
			else
				sh = "0" + String.valueOf(hour);
		} else {
			sh = String.valueOf(hour);
		}
		String sm;
		if (minute < 10) {
			if (minute == 0)
				sm = "00";
			else
				sm = "0" + String.valueOf(minute);
		} else {
			sm = String.valueOf(minute);
		}
		timeText.setText(sh + ":" + sm);
		if (Integer.valueOf(sh) == 12) {
			seekArc.setProgress(Integer.valueOf(sm)/5);
		} else {
			seekArc.setProgress(Integer.valueOf(sh)*12+Integer.valueOf(sm)/5);
		}
		
		// Bit i of the mask checks box i. Checking a box fires its listener, which copies the bit
		// into the fresh repeatDays.
		for(int i=0; i<7; i++) {
			if((alarm.repeatDays.mask & (1<<i)) != 0) dayCheckBoxes.get(i).setChecked(true);
			else dayCheckBoxes.get(i).setChecked(false);
		}
		
		vibrateCheckBox.setChecked(alarm.vibrate);
		noteContent.setText(alarm.label);
	}
	
	/**
	 * Formats the remaining time and shows it as a long toast, first handing it to ToastHolder.
	 */
	static void showRemainingToast(Context context, long timeInMillis) {
		String toastText = formatRemainingTime(context, timeInMillis);
		Toast toast = Toast.makeText(context, toastText, Toast.LENGTH_LONG);
		ToastHolder.show(toast);
		toast.show();
	}
	
	/**
	 * Splits the time left into whole days, hours and minutes, dropping seconds. Bits 1, 2 and 4
	 * mark which of the three are non-zero, and that number picks one of eight format strings in
	 * alarm_set. For example, 26h 5m gives 1+2+4 = 7. Under a minute, or a time in the past, gives
	 * 0. All three strings are passed on every call, with an empty string for each zero part.
	 */
	static String formatRemainingTime(Context context, long timeInMillis) {

        long delta = timeInMillis - System.currentTimeMillis();
        long hours = delta / (1000 * 60 * 60);
        long minutes = delta / (1000 * 60) % 60;
        long days = hours / 24;
        hours = hours % 24;

        String daySeq = (days == 0) ? "" :
                (days == 1) ? context.getString(R.string.day) :
                        context.getString(R.string.days, Long.toString(days));

        String minSeq = (minutes == 0) ? "" :
                (minutes == 1) ? context.getString(R.string.minute) :
                        context.getString(R.string.minutes, Long.toString(minutes));

        String hourSeq = (hours == 0) ? "" :
                (hours == 1) ? context.getString(R.string.hour) :
                        context.getString(R.string.hours, Long.toString(hours));

        boolean dispDays = days > 0;
        boolean dispHour = hours > 0;
        boolean dispMinute = minutes > 0;

        int index = (dispDays ? 1 : 0) |
                (dispHour ? 2 : 0) |
                (dispMinute ? 4 : 0);

        String[] formats = context.getResources().getStringArray(R.array.alarm_set);
        return String.format(formats[index], daySeq, hourSeq, minSeq);

    }
	
	/**
	 * Looks up the platform "status_bar_height" dimension; returns 0 when the id is not found.
	 */
	private int getStatusBarHeight() { 
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	} 
	
	/**
	 * The stored height excludes the status bar.
	 */
	private void updateScreenMetrics() {
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		ScreenLayoutHelper.screenWidth = display.getWidth();
		ScreenLayoutHelper.screenHeight = display.getHeight()-getStatusBarHeight();
		
		DisplayMetrics metrics = getResources().getDisplayMetrics(); 
		ScreenLayoutHelper.density = metrics.densityDpi;
	}
	
	/**
	 * Keeps the activity as the context later used by buildAlarmFromView, RandomAlarm and
	 * EventTracker.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		attachedContext = activity;
	}
	
	/**
	 * An alarm in the message is edited as it stands. Without one a new Alarm is made, and a null
	 * unique id becomes an empty alarmName, which the showcases in initViews and
	 * onCreateOptionsMenu test.
	 */
	@Override
	public void handleMessage() {
		Bundle args = getArguments();

		if (args != null) {
			FragmentArgs msg = (FragmentArgs) args
					.getSerializable(FragmentArgs.ACTIVITY_TO_FRAGMENT_KEY);
			
			if(msg.getAlarm() != null) {
				alarm = msg.getAlarm();
				this.alarmName = msg.getUniqueId();
				LogUtil.info("EditAlarm handleMessage", "1");
			} else {
				alarm = new Alarm();
				if(msg.getUniqueId() == null) {
					LogUtil.info("EditAlarm handleMessage", "2 4");
					this.alarmName = "";
				} else {
					this.alarmName = msg.getUniqueId();
				}
				LogUtil.info("EditAlarm handleMessage", "3 5 6");
			}
			
			// mediaObjectId is kept only for "singlemedia" with a non-null id.
			this.stickerType = msg.getType();
			
			if(stickerType.equals("singlemedia") && msg.getMediaObjectId() != null) this.mediaObjectId = msg.getMediaObjectId();
		} else {
			LogUtil.info("debug", "something wrong in FragmentEditAlarm!!!!!");
			alarm = new Alarm();
		}	
	}
	
	@Override
	public void onCreateOptionsMenu(Menu m, MenuInflater inflater) {
		super.onCreateOptionsMenu(m, inflater);
		// Clears any items already in the menu before inflating the single Done item.
		m.clear();
		inflater.inflate(R.menu.done, m);
		Menu menu = m;
		doneItem = m.findItem(R.id.edit_done);
		// Clicks on the custom action view do not reach onOptionsItemSelected on their own, so
		// they are forwarded as the edit_done item.
		doneItem.getActionView().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				menu.performIdentifierAction(doneItem.getItemId(), 0);
			}
		});
		if(!alarmName.equals("")) ShowcaseHelper.showShowcase(getActivity(), "EditAlarmActionBar", doneItem.getActionView(), false);
		LogUtil.info("EditAlarm", "onCreateMenu");
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            	getActivity().onBackPressed();
                break;
            case R.id.edit_done:
            	// In intro flow 1 the repeat dialog replaces the analytics events. The alarm is
            	// saved, the toast shown and alarmIsCreated called in both cases.
            	if(ShowcaseHelper.getIntroFlow(getActivity()) == 1) {
            		ShowcaseHelper.showRepeatDialog(getActivity(), callback);
            	} else {
            		String noteText = noteContent.getText().toString();
                	EventTracker analytics = new EventTracker(attachedContext);
                	// matches("") is true only for an empty note; event 6 records whether a note
                	// was left.
                	if(noteText.matches("")) analytics.trackEvent(6, "備註", "是", 0);
                	else analytics.trackEvent(6, "備註", "否", 0);
                	analytics.trackEvent(5, alarmName, "完成鬧鐘設定", 0);
            	}
                showRemainingToast(getActivity(), saveAlarm(null));
                callback.alarmIsCreated();
                break;
                
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
