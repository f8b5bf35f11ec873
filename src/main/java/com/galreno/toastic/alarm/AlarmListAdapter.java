/*
 * Shows stored alarms as list rows, one cell per cursor row. newView inflates a cell once and
 * keeps its child views in a ViewHolder stored as the view's tag. bindView reuses that holder to
 * fill in the 12-hour time, the label and the repeat-day icons, then calls bindStickerAndName.
 * bindStickerAndName picks a fixed picture for the two random types, or starts a background lookup
 * whose Handler fills the picture and name later. Tapping the sticker switches the alarm on or off
 * through AlarmScheduler, and deleteAlarm removes the alarm at a position and requeries the shared
 * cursor.
 */
package com.galreno.toastic.alarm;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galreno.morningdj.R;
import com.galreno.toastic.deskclock.AlarmScheduler;
import com.galreno.toastic.deskclock.Alarm;
import com.galreno.toastic.general.FragmentArgs;
import com.galreno.toastic.media.MediaRepository;
import com.galreno.toastic.media.UserDataHandler;
import com.galreno.toastic.widget.LogUtil;
import com.galreno.toastic.widget.RoundedBorderDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParseFile;

import java.util.ArrayList;

public class AlarmListAdapter extends CursorAdapter{
	private Context context;
	private Cursor sourceCursor;
	public ImageView stickerView;

	public AlarmListAdapter(Context context, Cursor c ) {
	    super(context, c);
	    this.context = context;
	    // The options are built once and shared by every sticker load. Loading, empty-URI and
	    // failed loads each show their own placeholder, and each picture gets a rounded white
	    // border.
	    this.displayOptions = new DisplayImageOptions.Builder()
        .displayer(new RoundedBorderDisplayer(50.0F, 0.0F, Color.WHITE))
		.showImageOnLoading(R.drawable.no_photo)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_error)
		.cacheOnDisk(true)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
	    sourceCursor = c;
	}
	
	@Override
	public void bindView(View view, Context context, final Cursor cursor) {
	    // Reads the alarm from the cursor's current row, which CursorAdapter has already moved to
	    // this cell's position.
	    final Alarm alarm = new Alarm(cursor);
	    final ViewHolder holder = (ViewHolder)view.getTag();
	    String hour_text = null;
	    String min_text = null;
	    // The block overlay and switch text are shown only while the alarm is off, so a reused
	    // cell must set both states explicitly.
	    if (!alarm.enabled){
	    	holder.toggleBlock.setVisibility(View.VISIBLE);
	    	holder.switchText.setVisibility(View.VISIBLE);
	    }else{
	    	holder.toggleBlock.setVisibility(View.GONE);
	    	holder.switchText.setVisibility(View.GONE);
	    }
	    
	    // Pads minutes to two digits, so 5 becomes "05" and 42 stays "42".
	    if(alarm.minutes<10){
	    	min_text = "0"+String.valueOf(alarm.minutes);
	    }else{
	    	min_text = String.valueOf(alarm.minutes);
	    }
    	// Hours 0 to 11 are AM. Hour 0 shows as "12", so 0:05 becomes "12:05" AM, while 9:30
    	// becomes "09:30" AM.
    	if (alarm.hour<=11) {
			if ((alarm.hour<10)){
				hour_text = "0"+String.valueOf(alarm.hour);
			}else{
				hour_text = String.valueOf(alarm.hour);
			}
    		holder.amPmText.setText(this.context.getResources().getString(R.string.am));
    		if (alarm.hour==0) {
    			holder.timeText.setText("12"+":"+min_text);
			}else{
				holder.timeText.setText(hour_text+":"+min_text);
			}
		}else{
			holder.amPmText.setText(this.context.getResources().getString(R.string.pm));
			// For PM hours the 24-hour value is reduced by 12, so 13:30 gives "01:30" PM. Hour 12
			// would give "00" here, which is why the check below shows "12" instead.
			if ((alarm.hour-12)<10){
				hour_text = "0"+String.valueOf(alarm.hour-12);
			}else{
				hour_text = String.valueOf(alarm.hour-12);
			}
			if (alarm.hour==12) {
				holder.timeText.setText("12"+":"+min_text);
			}else{
				holder.timeText.setText(hour_text+":"+min_text);
			}
		}
		
		// An empty label hides both the message text and its background. A reused cell would
		// otherwise keep the previous row's message visible.
		if (alarm.label.length()==0) {
			holder.messageBackground.setVisibility(View.GONE);
			holder.messageText.setVisibility(View.GONE);
		}else{
			holder.messageBackground.setVisibility(View.VISIBLE);
			holder.messageText.setVisibility(View.VISIBLE);
			holder.messageText.setText(alarm.label);
		}
		// Runs on every bind, so a reused cell gets a new row tag and a new lookup each time.
		bindStickerAndName(alarm.id, holder.stickerView, holder.nameText, holder.progressBar);
		// Mark the days of the week on which the alarm repeats
		for (int i = 0; i < 7; i++) {
			// Bit i of the mask maps to dayIcons index i, with index 0 being Monday as wired in
			// newView. A mask of 5 (bits 0 and 2) marks Monday and Wednesday and leaves the other
			// five days unmarked.
			if ((alarm.repeatDays.mask & (1 << i)) != 0) {
				holder.dayIcons.get(i).setImageResource(R.drawable.alarmlist_listview_cell_repeat1);
			}
			else {
				holder.dayIcons.get(i).setImageResource(R.drawable.alarmlist_listview_cell_repeat2);
			}
		}
		// The listener captures the alarm as read at bind time and decides on/off from its enabled
		// value. It updates the overlay at once and then asks AlarmScheduler to store the new
		// state.
		holder.stickerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!alarm.enabled) {
					holder.toggleBlock.setVisibility(View.GONE);
					holder.switchText.setVisibility(View.GONE);
					AlarmScheduler.enableAlarm(AlarmListAdapter.this.context, alarm.id, true);
				}
				else {
					holder.toggleBlock.setVisibility(View.VISIBLE);
					holder.switchText.setVisibility(View.VISIBLE);
					AlarmScheduler.enableAlarm(AlarmListAdapter.this.context, alarm.id, false);
				}
			}
		});
	}
	
	public void refresh(String name, String phoneNumber, String uri){
		this.notifyDataSetChanged();
	}
	
	public void deleteAlarm(int position){
		// Moves the adapter's own cursor to the row, so the Alarm built next is the one shown at
		// that position.
		mCursor.moveToPosition(position);
		Alarm alarm = new Alarm(mCursor);
		final int alarmid = alarm.id;
		AlarmScheduler.deleteAlarm(context, alarmid);
		LogUtil.verbose("littleflyer","hour "+alarm.hour+" minutes "+alarm.minutes+" the position is "+position+" the cursor's size "+mCursor.getCount());
		// Requery is needed so the deleted row disappears from the cursor before the list is told
		// to redraw.
		mCursor.requery(); 
		this.notifyDataSetChanged();
	}
	
	// Intentionally does nothing
	public void setAlarmEnabled(int position, boolean gate){
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Views are looked up once here and cached in the holder, so bindView never calls
		// findViewById.
		View v = inflater.inflate(R.layout.alarmlist_listview_cell, null);
		ViewHolder holder = new ViewHolder();
		holder.stickerView = (ImageView) v.findViewById(R.id.alarmlist_cell_sticker);
		holder.toggleBlock = (ImageView) v.findViewById(R.id.alarmlist_cell_block);
		holder.switchText = (TextView) v.findViewById(R.id.alarmlist_cell_switch);
		// Loads the Roboto Light font from assets each time a cell is inflated, then applies it to
		// the name and both time fields.
		Typeface tf = Typeface.createFromAsset(this.context.getAssets(), "fonts/Roboto-Light.ttf");
		holder.nameText = (TextView) v.findViewById(R.id.alarmlist_cell_name);
		holder.nameText.setTypeface(tf);
		holder.amPmText = (TextView) v.findViewById(R.id.alarmlist_cell_time1);
		holder.amPmText.setTypeface(tf);
		holder.timeText = (TextView) v.findViewById(R.id.alarmlist_cell_time2);
		holder.timeText.setTypeface(tf);
		holder.messageText = (TextView) v.findViewById(R.id.alarmlist_cell_msg);
		holder.messageBackground = (ImageView) v.findViewById(R.id.alarmlist_cell_msgbg);
		holder.progressBar = (ProgressBar) v.findViewById(R.id.alarmlist_progress);
		// Fills both lists with seven nulls first, because ArrayList.set needs the index to
		// already exist. The capacity given in ViewHolder does not create elements.
		for (int i = 0; i < 7; i++) {
			holder.dayIcons.add(null);
			holder.dayTexts.add(null);
		}
		holder.dayIcons.set(0, (ImageView)v.findViewById(R.id.mon_icon));
		holder.dayIcons.set(1, (ImageView)v.findViewById(R.id.tue_icon));
		holder.dayIcons.set(2, (ImageView)v.findViewById(R.id.wed_icon));
		holder.dayIcons.set(3, (ImageView)v.findViewById(R.id.thr_icon));
		holder.dayIcons.set(4, (ImageView)v.findViewById(R.id.fri_icon));
		holder.dayIcons.set(5, (ImageView)v.findViewById(R.id.sat_icon));
		holder.dayIcons.set(6, (ImageView)v.findViewById(R.id.sun_icon));
		holder.dayTexts.set(0, (TextView)v.findViewById(R.id.mon_text));
		holder.dayTexts.set(1, (TextView)v.findViewById(R.id.tue_text));
		holder.dayTexts.set(2, (TextView)v.findViewById(R.id.wed_text));
		holder.dayTexts.set(3, (TextView)v.findViewById(R.id.thr_text));
		holder.dayTexts.set(4, (TextView)v.findViewById(R.id.fri_text));
		holder.dayTexts.set(5, (TextView)v.findViewById(R.id.sat_text));
		holder.dayTexts.set(6, (TextView)v.findViewById(R.id.sun_text));
		v.setTag(holder);
		return v;
		
	}
	
	public class ViewHolder {
		public ImageView toggleBlock;
		public TextView switchText;
		public TextView nameText;
		public TextView timeText;
		public TextView amPmText;
		public TextView messageText;
		public ImageView messageBackground;
		public ImageView stickerView;
		public ProgressBar progressBar;
		public ArrayList<ImageView> dayIcons = new ArrayList<ImageView>(7);
		public ArrayList<TextView> dayTexts = new ArrayList<TextView>(7);
	}
	
	/**
	 * Built in the constructor and used by every loadSticker call.
	 */
	private DisplayImageOptions displayOptions;
	
	/**
	 * Hands the URI to the shared ImageLoader instance. The progress bar is shown when loading
	 * starts and hidden on either failure or completion.
	 */
	private void loadSticker(String uri, ImageView imageView, final ProgressBar progressBar) {
		ImageLoader.getInstance().displayImage(uri, imageView, displayOptions, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				progressBar.setVisibility(View.VISIBLE);
			}
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				progressBar.setVisibility(View.GONE);
			}
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				progressBar.setVisibility(View.GONE);
			}
		}, new ImageLoadingProgressListener() {
			@Override
			public void onProgressUpdate(String imageUri, View view, int current, int total) {
			}
		});
	}
	
	private void bindStickerAndName(final int alarmId, final ImageView sticker, final TextView name, final ProgressBar progressBar) {
		// Each bind opens a new database helper, and it is closed at the end of this method.
		AlarmDatabase alarmDbHelper = new AlarmDatabase(this.context);
		// The row names the alarm it shows now; a lookup that lands after the row was bound to
		// another alarm leaves it alone.
		name.setTag(alarmId);
		// The stored type string picks the branch. Only "allrandom", "randomlist" and
		// "singlemedia" are matched by name, and any other type falls through to the user lookup.
		if (alarmDbHelper.getType(alarmId).equals("allrandom")) {
			loadSticker("drawable://2130837594", sticker, progressBar);
			name.setText("All Random");
		}
		else if (alarmDbHelper.getType(alarmId).equals("randomlist")) {
			loadSticker("drawable://2130837595", sticker, progressBar);
			name.setText("Random List");
		}
		else if (alarmDbHelper.getType(alarmId).equals("singlemedia")) {
			// A Handler made with no arguments is tied to the looper of the thread that creates
			// it. Here that is the thread running bindView, so the callback's view updates happen
			// on that thread.
			Handler userDataHandler = new Handler() {
	            @Override
	            public void handleMessage(final Message msg) {
	            	FragmentArgs communication = new FragmentArgs();
	            	Bundle data = msg.getData();
	            	communication = (FragmentArgs) data.getSerializable("mediaData");
	            	try {
		            	// Skips the update if the cell was rebound to another alarm before this
		            	// reply arrived. Any exception thrown while reading the media object is
		            	// caught, which leaves the row as it was.
		            	if (communication != null && name.getTag().equals(alarmId)) {
		            		// Prefers the "smallPhoto" file and falls back to the full "image"
		            		// file when there is no small photo.
		            		if (communication.getParseObject().getParseFile("smallPhoto") != null) {
		            			loadSticker(communication.getParseObject().getParseFile("smallPhoto").getUrl(), sticker, progressBar);
							}else{
								loadSticker(communication.getParseObject().getParseFile("image").getUrl(), sticker, progressBar);
							}
		            		name.setText(communication.getParseObject().getParseUser("user").getString("userName"));
						}
	            	} catch(Exception e) {
	            	}
	            }
	        };
	        MediaRepository mediaTransmissionHandler = new MediaRepository();
	        // Looks up the media record by the alarm's stored unique id and media object id. The
	        // reply arrives later through userDataHandler.
	        mediaTransmissionHandler.queryMediaById(alarmDbHelper.getUniqueId(alarmId), alarmDbHelper.getMediaObjectId(alarmId), userDataHandler, true, 0);
		}
		else {
			UserDataHandler userTableHandler = new UserDataHandler();
	        Handler handler = new Handler() {
	            @Override
	            public void handleMessage(final Message msg) {
	            	FragmentArgs communication = new FragmentArgs();
	            	Bundle data = msg.getData();
	            	communication = (FragmentArgs) data.getSerializable("userData");
	            	// The same stale-row check as in the media branch keeps a late reply from
	            	// overwriting a reused cell.
	            	if (communication!=null && name.getTag().equals(alarmId)) {
	            		// A user without a sticker shows the empty picture.
	            		ParseFile stickerFile = communication.getUser().getParseFile("sticker");
	            		loadSticker(stickerFile == null ? null : stickerFile.getUrl(), sticker, progressBar);
	            		name.setText(communication.getUser().getString("userName"));
					}
	            	super.handleMessage(msg);
	            }
	        };
	        LogUtil.info("debug", "id is "+alarmDbHelper.getUniqueId(alarmId));
	        // The user record is fetched by the alarm's stored unique id, and the result arrives
	        // later through the handler above.
	        userTableHandler.getUserData(alarmDbHelper.getUniqueId(alarmId), handler, false);
		}
		// Neither handler reads from this helper, so closing it before their replies arrive leaves
		// them unaffected.
		alarmDbHelper.close();
	}
}
