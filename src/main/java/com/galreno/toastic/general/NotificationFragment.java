/*
 * Shows the current user's notifications newest first, and opens the sender's profile when a row
 * is tapped. onCreateView builds two image option sets, an empty notifications list and the click
 * listener, then load asks NotificationLoader for data. The Handler adds each delivered list to
 * notifications, re-sorts it and attaches the adapter. For each row, getView picks the detail text
 * and right-hand image from the object's Parse class name: MediaLike, MediaComment,
 * UserRelationShip or UserWakeUp. The menu keeps only the home button active, which goes back.
 */
package com.galreno.toastic.general;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galreno.morningdj.R;
import com.galreno.toastic.media.NotificationLoader;
import com.galreno.toastic.media.ObjectIdCache;
import com.galreno.toastic.main.FragmentProfile;
import com.galreno.toastic.widget.LogUtil;
import com.galreno.toastic.widget.RoundedBorderDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParseObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class NotificationFragment extends BaseFragment {
	private ListView listView;
	private ArrayList<ParseObject> notifications;
	private NotificationLoader notificationLoader;
	private DisplayImageOptions avatarOptions;
	private DisplayImageOptions mediaImageOptions;
	private boolean[] checkedStates;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		
		// Rounded, bordered options for the sender's avatar; mediaImageOptions below differs only
		// in having no rounded displayer, so media thumbnails keep their plain shape.
		avatarOptions = new DisplayImageOptions.Builder()
				.displayer(new RoundedBorderDisplayer(50, (float) 2.0, Color.WHITE))
				.showImageForEmptyUri(R.drawable.no_photo) // resource
				.showImageOnFail(R.drawable.ic_error) // resource
				.cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		
		mediaImageOptions = new DisplayImageOptions.Builder()
		.showImageForEmptyUri(R.drawable.no_photo) // resource
		.showImageOnFail(R.drawable.ic_error) // resource
		.cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
		.build();
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Created before load so that showNotifications can append to it and the click listener
		// can index it.
		notifications = new ArrayList<ParseObject>();
		View view = inflater.inflate(R.layout.fragment_notification, container, false);
		listView = (ListView) view.findViewById(R.id.notification_listview);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				  hideSelf();
		
				  String className = notifications.get(position).getClassName();
				  
				  FragmentArgs msg  = null;
				  // Both branches pass "user1", so a tap opens the sender's profile whatever the
				  // notification's class.
				  if (className.equals("MediaLike") || className.equals("MediaComment") || className.equals("UserRelationShip") ) {
					  msg = new FragmentArgs(notifications.get(position).getParseUser("user1"));
				  } else{
				  	msg = new FragmentArgs(notifications.get(position).getParseUser("user1"));
				  } 				  
				  callback.createFragment("com.galreno.toastic.main", FragmentProfile.class.getSimpleName(), msg);
			}
		});

		load();

		return view;
	}

	public void load() {
		loadNotifications();

	}

	private void loadNotifications() {
		notificationLoader = new NotificationLoader();
		// Created on the thread running onCreateView, so showNotifications and the adapter update
		// run on that thread.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.getData() != null) {
					ArrayList<ParseObject> nots = (ArrayList<ParseObject>) msg
							.getData().getSerializable("notificationData");
					if (nots != null) {
						showNotifications(nots);
					}
				}
				super.handleMessage(msg);
			}

		};

		// The loaded list comes back in the message bundle under "notificationData".
		notificationLoader.loadNotifications(handler);
	}

	private void showNotifications(ArrayList<ParseObject> objs) {
		// Appends rather than replaces, so each delivery adds to the rows already held, and the
		// whole list is sorted again.
		notifications.addAll(objs);
		// newest first
		Collections.sort(notifications, new Comparator<ParseObject>() {
			@Override
			public int compare(ParseObject first, ParseObject second) {
				// Example: for objects created at 09:00 and 10:00, compare(first=09:00,
				// second=10:00) returns 1, putting the later one first; equal times return 0 and
				// keep their order, since Collections.sort is stable.
				Date date1 = first.getCreatedAt();
				Date date2 = second.getCreatedAt();
				if (date1.after(date2)) {
					return -1;
				} else if (date2.after(date1)) {
					return 1;
				} else {
					return 0;
				}
			}
		});
		listView.setAdapter(adapter);
		listView.setClickable(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}

	@Override
	public void handleMessage() {
		Bundle bundle = getArguments();
		if (bundle != null) {
			FragmentArgs msg = (FragmentArgs) bundle
					.getSerializable(FragmentArgs.ACTIVITY_TO_FRAGMENT_KEY);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    super.onCreateOptionsMenu(menu, inflater);
	    menu.clear();
	    inflater.inflate(R.menu.done, menu);
	    final MenuItem item = menu.findItem(R.id.edit_done);
	    final Menu m = menu;
	    item.getActionView().setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            m.performIdentifierAction(item.getItemId(), 0);
	        }
	    });
	    // Hidden, so only the home button acts here; onOptionsItemSelected has no case for
	    // edit_done.
	    item.setVisible(false);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	  switch (item.getItemId()) {
    case android.R.id.home:
			getActivity().onBackPressed();
      return true;	    	    
	    default:
	      break;
	    }

	  return super.onOptionsItemSelected(item);		
	}

	private BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return notifications.size();
		}

		@Override
		public Object getItem(int position) {
			return notifications.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			NotificationHolder holder;
			String username = "";
			String url = "";

			// Class name and date strings are worked out on every call, before the row view is
			// reused or inflated.
			String className = notifications.get(position).getClassName();
			Date date = notifications.get(position).getCreatedAt();
			// Both formats use the device's default time zone; a createdAt at 7:05 pm yields
			// timeString "19:05".
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy/MM/dd");
			String dateString = sDateFormat.format(date);
			sDateFormat = new SimpleDateFormat("HH:mm");
			String timeString = sDateFormat.format(date);
			// The font is loaded from assets on every getView call and only applied to timeText.
			Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");

			if (className.equals("MediaLike") || className.equals("MediaComment") || className.equals("UserRelationShip") ) {
				username = notifications.get(position).getParseUser("user1").getString("userName");
				// A sender without a sticker keeps the empty url, shown as the empty picture.
				if (notifications.get(position).getParseUser("user1").getParseFile("sticker") != null) {
					url = notifications.get(position).getParseUser("user1").getParseFile("sticker").getUrl();
				}
			}
			else {
				username = notifications.get(position).getParseUser("user1").getString("userName");
				// A sender without a sticker keeps the empty url, shown as the empty picture.
				if (notifications.get(position).getParseUser("user1").getParseFile("sticker") != null) {
					url = notifications.get(position).getParseUser("user1").getParseFile("sticker").getUrl();
				}
			}
			
			
			if (convertView == null) {
				LayoutInflater layoutInflator = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				holder = new NotificationHolder();
				convertView = layoutInflator.inflate(
						R.layout.notification_list_child_item, null);
				holder.avatar = (ImageView) convertView
						.findViewById(R.id.left_content_image);
				holder.titleText = (TextView) convertView
						.findViewById(R.id.content_text1);
				holder.timeText = (TextView) convertView
						.findViewById(R.id.content_text2);
				holder.detailText = (TextView) convertView
						.findViewById(R.id.content_text3);
				holder.mediaImage = (ImageView) convertView
						.findViewById(R.id.right_content_image);
				
				convertView.setTag(holder);
			} else {
				holder = (NotificationHolder) convertView.getTag();
			}

			ImageLoader.getInstance().displayImage(url, holder.avatar,
					avatarOptions, new SimpleImageLoadingListener());

			holder.titleText.setText(username);
			holder.timeText.setTypeface(tf);

			if (className.equals("MediaLike")) {
				holder.detailText.setText(R.string.liked_you_creation);

				try {
					// A missing media object or image file throws here. The exception is logged
					// with the notification's objectId, and mediaImage shows the empty picture.
					ImageLoader.getInstance().displayImage(notifications.get(position).getParseObject("media").getParseFile("image").getUrl(), holder.mediaImage, mediaImageOptions, new SimpleImageLoadingListener());
				} catch (Exception e) {
					// A null URI shows mediaImageOptions' empty-URI drawable, which also replaces
					// any image left over from a reused row.
					ImageLoader.getInstance().displayImage(null, holder.mediaImage, mediaImageOptions);
					LogUtil.info("debug", "MediaLike " + notifications.get(position).getObjectId() + " is null");
				}
			} else if (className.equals("UserRelationShip")) {
				holder.detailText.setText(R.string.started_following_you);

				// A cache is built on the application context for every such row; hasUserObjectId
				// returning 1 for the sender selects the first of two local drawables, and any
				// other value selects the second.
				ObjectIdCache dbHelper = new ObjectIdCache(ToasticApplication.getInstance());
				
				if (dbHelper.hasUserObjectId(notifications.get(position).getParseUser("user1").getObjectId()) == 1) {
					ImageLoader.getInstance().displayImage("drawable://2130837750", holder.mediaImage, mediaImageOptions, new SimpleImageLoadingListener());
				}
				else {
					
					ImageLoader.getInstance().displayImage("drawable://2130837749", holder.mediaImage, mediaImageOptions, new SimpleImageLoadingListener());
				}

				
			} else if (className.equals("MediaComment")) {
				try {
					// The comment's "content" field becomes the detail text, and is set before the
					// media image is looked up.
					holder.detailText.setText(notifications.get(position).getString("content"));
					ImageLoader.getInstance().displayImage(notifications.get(position).getParseObject("media").getParseFile("image").getUrl(), holder.mediaImage, mediaImageOptions, new SimpleImageLoadingListener());
					
				} catch (Exception e) {
					ImageLoader.getInstance().displayImage(null, holder.mediaImage, mediaImageOptions);
					LogUtil.info("debug", "MediaComment " + notifications.get(position).getObjectId() + " is null");
				}
				
			} else if (className.equals("UserWakeUp")) {
				try {
					// The text is set before the image is loaded, so a missing media object still
					// leaves the "woke you up" text shown.
					holder.detailText.setText(getActivity().getResources().getString(R.string.woke_you_up) + " " + timeString + ".");
					// Same lookup chain as MediaLike: media object, then its "image" file, then
					// that file's URL.
					ImageLoader.getInstance().displayImage(notifications.get(position).getParseObject("media").getParseFile("image").getUrl(), holder.mediaImage, mediaImageOptions, new SimpleImageLoadingListener());
				} catch (Exception e) {
					ImageLoader.getInstance().displayImage(null, holder.mediaImage, mediaImageOptions);
					LogUtil.info("debug", "UserWakeUp " + notifications.get(position).getObjectId() + " is null");
				}
			}
			
			
			// timeText shows only the date; the time of day appears only inside the UserWakeUp
			// detail text.
			holder.timeText.setText(dateString);
			return convertView;
		}
	};

	/**
	 * Stored in the row view's tag, so findViewById runs only when a row is first inflated.
	 */
	class NotificationHolder {
		ImageView avatar;
		TextView titleText;
		TextView timeText;
		TextView detailText;
		ImageView mediaImage;
	}
}
