/*
 * Shows one user's profile page: a header with sticker, background, counts, name and description,
 * followed by that user's media, fetched page by page into a MediaScrollView. handleMessage reads
 * the shown ParseUser from the fragment arguments, and it must have set parseUser before
 * onCreateView runs, since queryMedia reads it. Each queryMedia call asks MediaRepository for page
 * session++, and its Handler appends the reply to mediaData and redraws through
 * scrollView.loadMedia. The flags isOnQuery, queryIsEnd and isRefresh are shared by scrolling,
 * pull-to-refresh and that Handler. Header clicks and menu items hide this fragment and ask
 * callback to create the next fragment with a FragmentArgs.
 */
package com.galreno.toastic.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galreno.morningdj.R;
import com.galreno.toastic.alarm.EditAlarmFragment;
import com.galreno.toastic.media.MediaRepository;
import com.galreno.toastic.media.ObjectIdCache;
import com.galreno.toastic.media.RelationshipHandler;
import com.galreno.toastic.deskclock.Alarm;
import com.galreno.toastic.general.BaseFragment;
import com.galreno.toastic.general.CommentFragment;
import com.galreno.toastic.general.EventTracker;
import com.galreno.toastic.general.FragmentArgs;
import com.galreno.toastic.general.NotificationFragment;
import com.galreno.toastic.general.SettingsFragment;
import com.galreno.toastic.general.ToasticApplication;
import com.galreno.toastic.general.UserListFragment;
import com.galreno.toastic.profile.FragmentProfileEditor;
import com.galreno.toastic.widget.MediaScrollView;
import com.galreno.toastic.widget.RoundedBorderDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class FragmentProfile extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Vertical container placed in scrollView; the header is child 0, and cleanView removes every
	 * child after it.
	 */
	private LinearLayout fatherView;
	private DisplayImageOptions stickerOptions, backgroundOptions;
	/**
	 * The user whose profile is shown; set only by handleMessage from the fragment arguments.
	 */
	private ParseUser parseUser;

	private MediaScrollView scrollView;
	private SwipeRefreshLayout swipeLayout;
	private boolean isRefresh = false;

	// profile header
	private Button use1;
	/**
	 * use1 is visible on the signed-in user's own profile and use2 on anyone else's; both lead to
	 * EditAlarmFragment.
	 */
	private Button use2;
	private ImageView addFriend;
	private TextView name,  describe, style;
	private TextView wake, follower, following;
	private ImageView profileSticker;
	private ImageView profileBackground;
	private ImageView blankSpace;

	// media
	private ArrayList<ParseObject> mediaData = new ArrayList<ParseObject>();
	/**
	 * Set from ObjectIdCache in queryRelationShip, then flipped locally by each addFriend click
	 * without waiting on RelationshipHandler.
	 */
	private boolean isFriend;
	/**
	 * Index of the next media page to request; queryMedia post-increments it and cleanView resets
	 * it to 0.
	 */
	private int session = 0;
	/**
	 * isOnQuery is true from a request until its reply; queryIsEnd becomes true once an empty page
	 * comes back.
	 */
	private boolean isOnQuery = false, queryIsEnd = false;

	private final static int REQUEST_CODE_STICKER = 1;
	private final static int REQUEST_CODE_BACKGROUND = 2;
	/**
	 * Either "sticker" or "background"; used as the ParseUser field name and as the upload's file
	 * name prefix.
	 */
	private String requestType;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Needed so onCreateOptionsMenu is called for this fragment.
		setHasOptionsMenu(true);

		Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
		// The sticker is drawn with a rounded white border, and the background unframed.
		stickerOptions = new DisplayImageOptions.Builder()
				.displayer(new RoundedBorderDisplayer(50.0f, 10.0f, 0xFFFFFFFF)).showImageOnLoading(R.drawable.no_photo)
				.showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error).cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).considerExifParams(true).bitmapConfig(Bitmap.Config.ALPHA_8)
				.build();
		// Unlike the sticker, the background shows no placeholder while loading and decodes as
		// RGB_565.
		backgroundOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		View view = inflater.inflate(R.layout.fragment_profile, container, false);
		swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.profile_swipeRefreshLayout);
		swipeLayout.setOnRefreshListener(this);

		// The refresh spinner cycles through these four colours.
		swipeLayout.setColorScheme(android.R.color.white, android.R.color.holo_green_light,
				android.R.color.holo_orange_light, android.R.color.holo_red_light);

		scrollView = (MediaScrollView) view.findViewById(R.id.profile_scrollView);
		scrollView.setOnScrollListener(new MediaScrollView.ScrollCallback() {
			@Override
			public void onTop() {
				Log.i("scrollView", "top");
			}

			@Override
			public void onScroll() {
				Log.i("scrollView", "onScroll");

			}

			@Override
			public void onBottom() {
				Log.i("scrollView", "bottom");
				// More pages are requested only while at most 50 items are held, no empty page
				// has arrived yet and no page is on its way.
				if ((mediaData == null || mediaData.size() <= 50) && !queryIsEnd && !isOnQuery) {
					queryMedia(false);
					Toast.makeText(getActivity(), "loading...", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onBottomTwice() {
				Log.i("scrollView", "bottomTwice");

			}
		});

		// profile header
		RelativeLayout header = (RelativeLayout) ((LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.profile_listview_header, null);

		use1 = (Button) header.findViewById(R.id.profile_use_button1);
		use2 = (Button) header.findViewById(R.id.profile_use_button2);
		addFriend = (ImageView) header.findViewById(R.id.profile_addfriend_button);
		RelativeLayout wakeTab = (RelativeLayout) header.findViewById(R.id.profile_wake_tab);
		RelativeLayout followerTab = (RelativeLayout) header.findViewById(R.id.profile_followers_tab);
		RelativeLayout followingTab = (RelativeLayout) header.findViewById(R.id.profile_following_tab);
		wake = (TextView) header.findViewById(R.id.profile_wake);
		follower = (TextView) header.findViewById(R.id.profile_followers);
		following = (TextView) header.findViewById(R.id.profile_following);
		wake.setTypeface(tf);
		follower.setTypeface(tf);
		following.setTypeface(tf);

		TextView textwake = (TextView) header.findViewById(R.id.profile_wake_text);
		TextView textfollower = (TextView) header.findViewById(R.id.profile_followers_text);
		TextView textfollowing = (TextView) header.findViewById(R.id.profile_following_text);
		textwake.setTypeface(tf);
		textfollower.setTypeface(tf);
		textfollowing.setTypeface(tf);


		profileSticker = (ImageView) header.findViewById(R.id.profile_sticker);
		profileBackground = (ImageView) header.findViewById(R.id.profile_background);
		profileSticker.setEnabled(false);
		profileBackground.setEnabled(false);

		style = (TextView) header.findViewById(R.id.profile_classify_style);
		blankSpace = (ImageView) header.findViewById(R.id.blank_space);
		name = (TextView) header.findViewById(R.id.profile_name);
		name.setTypeface(tf);
		describe = (TextView) header.findViewById(R.id.profile_self_describe);
		describe.setTypeface(tf);

		fatherView = new LinearLayout(getActivity());
		fatherView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		fatherView.setOrientation(LinearLayout.VERTICAL);
		fatherView.addView(header);
		scrollView.addView(fatherView);

		// Starts every new view with an empty list; the Handler in queryMedia appends each page to
		// it.
		mediaData = new ArrayList<ParseObject>(0);

		// header tabs and buttons
		wakeTab.setOnClickListener(this);
		followerTab.setOnClickListener(this);
		followingTab.setOnClickListener(this);
		use1.setOnClickListener(this);
		use2.setOnClickListener(this);
		addFriend.setOnClickListener(this);
		// query media
		if (!queryIsEnd) {
			queryMedia(false);
		}
		return view;
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {
		Log.i("fragmentProfile", "onActivityResult in");
		switch (requestCode) {
		case REQUEST_CODE_STICKER:
			requestType = "sticker";
			break;
		case REQUEST_CODE_BACKGROUND:
			requestType = "background";
			break;
		default:
			break;
		}

		if (resultCode == getActivity().RESULT_OK) {
			if (data != null) {
				Uri uri = data.getData();

				if (requestType.equals("sticker"))
					ImageLoader.getInstance().displayImage(uri.toString(), profileSticker, stickerOptions);
				else
					ImageLoader.getInstance().displayImage(uri.toString(), profileBackground, backgroundOptions);

				try {
					Bitmap myBitmapImage = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
					if (myBitmapImage != null) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						// PNG is lossless, so the quality value of 100 has no effect on the bytes.
						myBitmapImage.compress(Bitmap.CompressFormat.PNG, 100, baos);
						final ParseFile imageFile = new ParseFile(requestType + "Name.png", baos.toByteArray());

						imageFile.saveInBackground(new SaveCallback() {
							public void done(ParseException e) {
								if (e == null) {
									ParseUser currentUser = ParseUser.getCurrentUser();
									currentUser.put(requestType, imageFile);
									// saveEventually lets Parse hold the save and send it when it
									// can reach the server.
									currentUser.saveEventually();
									Log.i("fragmentProfile", "saveImage done");
								} else {
									e.printStackTrace();
								}
							}
						});
					} else {
						Log.i("FragmentProfile onActivityResult", "BitmapImage is null");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			else
				Log.i("FragmentProfile onActivityResult", "data is null");
		}

		else
			Log.i("FragmentProfile onActivityResult", "resultCode not OK");
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRefresh() {
		// isRefresh blocks repeated pulls, whose spinner stops at once; it goes back to false when
		// queryMedia's page arrives.
		if (!isRefresh) {
			isRefresh = true;
			// Waits 3000 ms, then reloads from the first page with fromLocal false and stops the
			// spinner.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					Log.i("profile onrefresh", "in");
					cleanView(false);
					swipeLayout.setRefreshing(false);
				}
			}, 3000);

		} else {
			swipeLayout.setRefreshing(false);
		}

	}

	/**
	 * Resets paging and reloads the media from the start. With the header plus five rows,
	 * getChildCount() is 6, so removeViews(1, 5) leaves only the header. queryIsEnd is cleared so
	 * later scrolling can page again.
	 */
	private void cleanView(boolean fromLocal) {
		session = 0;
		mediaData.clear();
		queryIsEnd = false;
		fatherView.removeViews(1, fatherView.getChildCount() - 1);
		queryMedia(fromLocal);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.d("debug", "onDestroyView");
	}

	/**
	 * An ObjectIdCache result of exactly 1 for parseUser's objectId marks a friend; any other
	 * value means not a friend. The helper is closed after the single lookup.
	 */
	private void queryRelationShip(boolean fromLocal) {
		ObjectIdCache dbHelper = new ObjectIdCache(ToasticApplication.getInstance());
		if (dbHelper.hasUserObjectId(parseUser.getObjectId()) == 1) {
			isFriend = true;
			setRelationShip();
		} 
		else {
			isFriend = false;
			setRelationShip();
		}
		dbHelper.close();
	}

	/**
	 * Chooses the header buttons, refills the header from parseUser, then asks for the current
	 * page. The uniqueId match with the signed-in user decides between the own-profile buttons and
	 * the friend buttons. The Handler is bound to the looper of the calling thread, so the reply
	 * is handled on that thread.
	 */
	private void queryMedia(final boolean fromLocal) {
		isOnQuery = true;
		Log.i("profile queryMedia", "in");
		if (parseUser.getString("uniqueId") != null && parseUser.getString("uniqueId").equals(ParseUser.getCurrentUser().getString("uniqueId"))) {
			use2.setVisibility(View.INVISIBLE);
			addFriend.setVisibility(View.INVISIBLE);
			use1.setVisibility(View.VISIBLE);
		}

		else
			queryRelationShip(fromLocal);

		setProfile(fromLocal);
		MediaRepository mediaTransmisiionHandler = new MediaRepository();
		Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				@SuppressWarnings("unchecked")
				ArrayList<ParseObject> temp = (ArrayList<ParseObject>) msg.getData().getSerializable("mediaData");
				// An empty page means there are no more items.
				if (temp.size() != 0) {
					for (int i = 0; i < temp.size(); i++) {
						mediaData.add(temp.get(i));
					}
					if (mediaData != null) {
						try {
						// loadMedia receives the whole accumulated list plus session - 1, the page
						// just requested: the first call sends 0 and leaves session at 1, so its
						// reply passes 0.
						scrollView.loadMedia(mediaData, fatherView, parseUser, fromLocal, "profile", session - 1);
						scrollView.getView();
						}
						catch (Exception e) {
							Log.i("debug", "unknow bug");
						}

						// Registers the item-action listener again after each page is loaded.
						setCallback();
					} else
						Log.i("debug", "guery media null");

					isRefresh = false;
					isOnQuery = false;
					super.handleMessage(msg);
				} else {
					// Marks the end, which stops both onBottom and onCreateView from asking again;
					// the refresh lock is also released.
					queryIsEnd = true;
					isRefresh = false;
					isOnQuery = false;
				}
			}

		};
		// The current session is passed, then incremented for the next request.
		mediaTransmisiionHandler.queryUserMedia(parseUser, handler, fromLocal, "profile", session++);
	}

	/**
	 * Shows the other-user buttons. The friend icon is set only when isFriend is true; otherwise
	 * addFriend keeps whatever image it already has.
	 */
	private void setRelationShip() {
		Log.i("Dana", "setRelationShip in " + Boolean.toString(isFriend));
		use1.setVisibility(View.INVISIBLE);
		use2.setVisibility(View.VISIBLE);
		
		if (isFriend) {
			addFriend.setImageResource(R.drawable.friend_confirm1);
		}

		addFriend.setVisibility(View.VISIBLE);
	}

	/**
	 * getParseFile yields null when the user has no such file, so getUrl throws; each catch keeps
	 * the rest of the header filling in.
	 */
	private void setProfile(boolean fromLocal) {
		try {
			ImageLoader.getInstance().displayImage(parseUser.getParseFile("background").getUrl(),
					profileBackground, backgroundOptions, new SimpleImageLoadingListener());
		} catch (Exception e) {
			Log.i("debug", "profile without bg ");
		}

		try {
			ImageLoader.getInstance().displayImage(parseUser.getParseFile("sticker").getUrl(), profileSticker,
					stickerOptions, new SimpleImageLoadingListener());
		} catch (Exception e) {
			Log.i("debug", "profile without sticker");
		}

		// getInt gives 0 for a missing count, so the tab shows "0".
		wake.setText(parseUser.getInt("wakeCount") + "");
		follower.setText(parseUser.getInt("followerCount") + "");
		following.setText(parseUser.getInt("followingCount") + "");
		name.setText(parseUser.getString("userName"));

		describe.setText(parseUser.getString("describe"));

		// TextView turns a null description into empty text, so a missing description also hides
		// blankSpace.
		if (describe.getText().toString().equals(""))
			blankSpace.setVisibility(View.GONE);
		else
			blankSpace.setVisibility(View.VISIBLE);

	}

	@Override
	public void onClick(View v) {
		RelationshipHandler relationshipHandler = new RelationshipHandler();
		String uniqueId = parseUser.getString("uniqueId");
		FragmentArgs msg;
		EventTracker analytics = new EventTracker(getActivity());
		switch (v.getId()) {
		case R.id.profile_wake_tab:
			hideSelf();
			msg = new FragmentArgs(parseUser, FragmentArgs.TYPE_WAKE);
			callback.createFragment("com.galreno.toastic.general", UserListFragment.class.getSimpleName(), msg);
			break;

		case R.id.profile_followers_tab:
			hideSelf();
			msg = new FragmentArgs(parseUser, FragmentArgs.TYPE_FOLLOWER);
			callback.createFragment("com.galreno.toastic.general", UserListFragment.class.getSimpleName(), msg);
			break;

		case R.id.profile_following_tab:
			hideSelf();
			msg = new FragmentArgs(parseUser, FragmentArgs.TYPE_FOLLOWING);
			callback.createFragment("com.galreno.toastic.general", UserListFragment.class.getSimpleName(), msg);
			break;

		case R.id.profile_use_button1:
			analytics.trackEvent(5,
					uniqueId, "從profile設定鬧鐘", 0);

			hideSelf();

			msg = new FragmentArgs(uniqueId, null, "myself", null);
			callback.createFragment("com.galreno.toastic.alarm", EditAlarmFragment.class.getSimpleName(), msg);
			break;

		case R.id.profile_addfriend_button:

			if (isFriend) {
				relationshipHandler.deleteRelationship(parseUser);

				addFriend.setImageResource(R.drawable.friend_add1);
				isFriend = false;
			} else {
				relationshipHandler.addRelationship(parseUser);
				addFriend.setImageResource(R.drawable.friend_confirm1);
				isFriend = true;
			}
			break;
			
		case R.id.profile_use_button2:
			analytics.trackEvent(5,
					uniqueId, "從profile設定鬧鐘", 0);

			hideSelf();
			
			// performClick re-enters onClick through the addFriend branch, adding the relationship
			// and setting isFriend before the alarm editor opens.
			if (!isFriend)
				addFriend.performClick();
				
			msg = new FragmentArgs(uniqueId , null , "myfriend" , null);
			callback.createFragment("com.galreno.toastic.alarm", EditAlarmFragment.class.getSimpleName(), msg);
			break;
	

		default:
			break;

		}

	}

	@Override
	public void handleMessage() {
		Bundle args = getArguments();
		if (args != null) {
			FragmentArgs msg = new FragmentArgs();
			msg = (FragmentArgs) args.getSerializable(FragmentArgs.ACTIVITY_TO_FRAGMENT_KEY);
			parseUser = msg.getUser();
			getSupportActionBar().setTitle(parseUser.getString("userName"));

		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Pauses the item the scroll view is currently playing when the fragment stops.
		scrollView.pauseCurrent();
		Log.d("debug", "onStop");

	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("debug", "onResme");

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		SharedPreferences pref = getActivity().getSharedPreferences("Toastic", Context.MODE_PRIVATE);
		int isNew = pref.getInt("notification_new", 0);

		MenuItem item0 = menu.getItem(0);
		MenuItem item1 = menu.getItem(1);
		MenuItem item2 = menu.getItem(2);

		item0.setVisible(true);
		item1.setVisible(true);
		item2.setVisible(true);


		if (isNew == 1) {
			item0.setIcon(R.drawable.nav_notification_new);
		} else {
			item0.setIcon(R.drawable.nav_notification);
		}

		item1.setIcon(R.drawable.nav_edit);
		item2.setIcon(R.drawable.more_btn);

		if (!parseUser.equals(ParseUser.getCurrentUser())) {
			item1.setVisible(false);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isReturn = true;

		FragmentArgs msg;

		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().onBackPressed();
			break;
		case R.id.action0:

			// 存到local
			SharedPreferences pref = ToasticApplication.getInstance().getSharedPreferences("Toastic", Context.MODE_PRIVATE);
			// commit writes the cleared flag before the notification screen opens, so the next
			// menu build shows the plain icon.
			pref.edit().putInt("notification_new", 0).commit();

			hideSelf();
			msg = new FragmentArgs();			
			callback.createFragment("com.galreno.toastic.general", NotificationFragment.class.getSimpleName(), msg);
			break;

		case R.id.action1:
			hideSelf();

			msg = new FragmentArgs();

			callback.createFragment("com.galreno.toastic.profile", FragmentProfileEditor.class.getSimpleName(), msg);
			break;

		case R.id.action2:
			hideSelf();		
			msg = new FragmentArgs();
			callback.createFragment("com.galreno.toastic.general", SettingsFragment.class.getSimpleName(), msg);
			break;
		
		default:

			isReturn = super.onOptionsItemSelected(item);
			break;
		}
		return isReturn;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);

		if (hidden) {
			scrollView.setNowCanStart(false);
			scrollView.pauseCurrent();
		}

		else {
			handleMessage();
			if (FragmentArgs.needRefresh) {
				cleanView(true);
				FragmentArgs.needRefresh = false;
				Log.i("ininder", "inin");
			}
			scrollView.setNowCanStart(true);
		}

	}

	/**
	 * Connects item actions in the scroll view to navigation. Each action except refresh hides
	 * this fragment first.
	 */
	public void setCallback() {
		scrollView.setCallback(new MediaScrollView.MediaActionListener() {

			@Override
			public void refresh(boolean fromLocal) {
				// The fromLocal argument is ignored; the reload always passes true.
				cleanView(true);
			}

			@Override
			public void addComment(ParseObject media) {
				hideSelf();				
				FragmentArgs msg = new FragmentArgs(media);
				callback.createFragment("com.galreno.toastic.general", CommentFragment.class.getSimpleName(), msg);
			}

			@Override
			public void goToProfile(ParseUser parseUser) {
				hideSelf();			
				FragmentArgs msg = new FragmentArgs(parseUser);
				// Opens another FragmentProfile for the tapped user, stacked above this one.
				callback.createFragment("com.galreno.toastic.main", FragmentProfile.class.getSimpleName(), msg);
			}

			@Override
			public void setAlarm(String uniqueId, Alarm foatherUse, String type, String mediaObjectId) {
				hideSelf();
				
				FragmentArgs msg = new FragmentArgs(uniqueId, null , type , mediaObjectId);
				callback.createFragment("com.galreno.toastic.alarm", EditAlarmFragment.class.getSimpleName(), msg);
			}
		});

	}
}
