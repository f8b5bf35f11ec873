/*
 * Shows a paged feed of media objects in a scroll view inside a pull-to-refresh layout. queryMedia
 * asks MediaRepository for one page, tagged with a rising session number. Its main-thread handler
 * appends the page to mediaData and passes the whole list to the scroll view, or adds a
 * placeholder when nothing has loaded. Scrolling to the bottom requests further pages until a page
 * comes back empty or more than 50 items are held. Pull-to-refresh, a pending reload and the
 * scroll view's refresh action all go through cleanView, which resets paging and reloads. Media
 * actions and menu items hide this fragment and ask the shared callback to open another fragment
 * with a FragmentArgs payload.
 */
package com.galreno.toastic.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galreno.morningdj.R;
import com.galreno.toastic.alarm.EditAlarmFragment;
import com.galreno.toastic.general.BaseFragment;
import com.galreno.toastic.general.CommentFragment;
import com.galreno.toastic.general.FragmentArgs;
import com.galreno.toastic.general.NotificationFragment;
import com.galreno.toastic.general.RecommendedFollowFragment;
import com.galreno.toastic.general.SettingsFragment;
import com.galreno.toastic.media.MediaRepository;
import com.galreno.toastic.media.RecommendLoader;
import com.galreno.toastic.showcase.ShowcaseHelper;
import com.galreno.toastic.deskclock.Alarm;
import com.galreno.toastic.general.ToasticApplication;
import com.galreno.toastic.widget.MediaScrollView;
import com.galreno.toastic.widget.RoundedBorderDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;

public class FragmentHome extends BaseFragment implements OnRefreshListener{
	
	private MediaScrollView scrollView;
	private SwipeRefreshLayout swipeLayout;

	private LinearLayout fatherView;
	/**
	 * Set by onRefresh so further pulls are ignored; cleared only when a query's handler finishes.
	 */
	private boolean isRefresh = false;
	private ParseUser parseUser;
	/**
	 * Holds every page loaded since the last cleanView; it is created here and only ever cleared,
	 * so it is never null.
	 */
	private ArrayList<ParseObject> mediaData = new ArrayList<ParseObject>();
	/**
	 * Page counter handed to the repository; queryMedia post-increments it, so the first query
	 * sends 0 and leaves 1.
	 */
	private int session = 0;
	/**
	 * Set when a page arrives empty; blocks further bottom loads until cleanView resets it.
	 */
	private boolean queryIsEnd = false;
	/**
	 * True while a query is in flight; only the bottom-scroll path checks it, which keeps two page
	 * loads from overlapping there.
	 */
	private boolean isOnQuery = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	private void init(){
		
		}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Log.i("onCreateView","in");
		setHasOptionsMenu(true);
		
		View view = inflater.inflate(R.layout.fragment_home, container, false);
		
		
		swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.home_swipeRefreshLayout);
		swipeLayout.setOnRefreshListener(this);
 
		swipeLayout.setColorScheme(android.R.color.white, 
		        android.R.color.holo_green_light, 
		        android.R.color.holo_orange_light, 
		        android.R.color.holo_red_light);
		
		scrollView = (MediaScrollView) view.findViewById(R.id.home_scrollView);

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
				// More than 50 held items stops paging. At 50 or fewer, the next page is read from
				// the network (fromLocal false), unless the end is reached or a query is already
				// running.
				if(mediaData != null){
					if(mediaData.size() > 50){
						
						}
					else{
							if(!queryIsEnd){
								if(isOnQuery == false){
									queryMedia(false,false);
									Toast.makeText(getActivity(), "loading...", Toast.LENGTH_SHORT).show();
								}
							}
					}
					
				}else{
					if(!queryIsEnd){
						if(isOnQuery == false){
							queryMedia(false,false);
							Toast.makeText(getActivity(), "loading...", Toast.LENGTH_SHORT).show();
						}
					}
				}
				
			}
			
			@Override
			public void onBottomTwice() {
				Log.i("scrollView", "bottomTwice");
			}
		});
		
		// A vertical container becomes the scroll view's child; loadMedia and the empty
		// placeholder both put their views into it, and cleanView empties it.
		fatherView = new LinearLayout(getActivity());
		fatherView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		fatherView.setOrientation(LinearLayout.VERTICAL);
		
		scrollView.addView(fatherView);
	
		// Intro flow value 1 shows the alarm dialog and loads from local with isIntro set, which
		// suppresses the recommend dialog. Otherwise a pending reload forces a network read. The
		// flag is not cleared on this path.
		if(ShowcaseHelper.getIntroFlow(getActivity()) == 1){
			//引导流程
			ShowcaseHelper.showSetAlarmDialog(getActivity(),callback);
			queryMedia(true,true);
		}else{
			if(FragmentArgs.needsReload)
				queryMedia(false,false);
			else
				queryMedia(true,false);
				}
		
		return view;

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}


	private void queryMedia(final boolean fromLocal,final boolean isIntro){
		isOnQuery = true;
		MediaRepository mediaTransmisiionHandler = new MediaRepository();

		// The no-argument Handler binds to the calling thread's looper, so the result is handled
		// on the UI thread, where views may be touched.
		Handler handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				@SuppressWarnings("unchecked")
				ArrayList<ParseObject> temp = (ArrayList<ParseObject>) msg.getData().getSerializable("mediaData");
				// An empty page marks the end of the feed, but the rest of the handler still runs.
				if(temp.size() == 0){
					queryIsEnd = true;
					}
				for(int i=0;i < temp.size();i++)
					mediaData.add(temp.get(i));
				// loadMedia gets the whole accumulated list, not just the new page, plus session -
				// 1. After the first query sends 0, session is 1, so 0 is passed here.
				if(mediaData != null && mediaData.size() != 0){
					try{
						setCallback();
						scrollView.loadMedia(mediaData,	fatherView, parseUser,fromLocal,"home",session - 1);

						scrollView.getView();
					}catch(Exception e){
						Log.i("debug", "unknow bug" + e);
						}
					 
				}else{
					// Reached only when no item has loaded at all; tapping the placeholder clicks
					// the activity's global search view.
					LayoutInflater inflater =getActivity().getLayoutInflater();
					View root = inflater.inflate(R.layout.layout_no_follow_user, fatherView,false);
					RelativeLayout layoutNoFollowUser = (RelativeLayout) root.findViewById(R.id.layout_no_follow_user);
					layoutNoFollowUser.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							getActivity().findViewById(R.id.globalsearch).performClick();
						}
					});
					fatherView.addView(root);
					Log.i("debug","guery media null");
				}
				// This runs after every page, but shouldRecommend stores a flag once it returns
				// true, so the dialog appears at most once.
				if(shouldRecommend() && !isIntro){
					RecommendLoader recommendHandler = new RecommendLoader();
					Handler myHandler = new Handler() {

				        @Override
				        public void handleMessage(Message msg) {
				            Bundle data = msg.getData();
				            @SuppressWarnings("unchecked")
				            ArrayList<ParseUser> recommendList = (ArrayList<ParseUser>) data.getSerializable("recommend");
				            setAndShowDialog(recommendList);
				            super.handleMessage(msg);
				        }	
				    };
					recommendHandler.loadRecommendUsers(myHandler);
					}
				// Clearing both flags re-enables pull-to-refresh and bottom-scroll loading.
				isRefresh = false;
				isOnQuery = false;
				super.handleMessage(msg);
				
			}
			
		};
		
		
		// The post-increment sends the current session and advances it before the handler runs.
		mediaTransmisiionHandler.queryUserMedia(parseUser, handler,fromLocal,"home",session++);
	}
	
	/**
	 * Re-registered on every page load. Refresh goes to cleanView with the given source; the other
	 * actions hide this fragment and open the comment, profile or alarm-edit fragment.
	 */
	public void setCallback(){
		// set callback 
				scrollView.setCallback(new MediaScrollView.MediaActionListener() {
					
					@Override
					public void refresh(boolean fromLocal){
						cleanView(fromLocal);
						}
					
					@Override
					public void addComment(ParseObject media) {
						hideSelf();
						
						// put msg
						FragmentArgs msg = new FragmentArgs(media);
						// create fragment
						callback.createFragment("com.galreno.toastic.general", CommentFragment.class.getSimpleName(), msg);
					}

					@Override
					public void goToProfile(ParseUser parseUser) {
						hideSelf();
						// put msg
						FragmentArgs msg = new FragmentArgs(parseUser);
						// create fragment
						callback.createFragment("com.galreno.toastic.main", FragmentProfile.class.getSimpleName(), msg);
					}

					@Override
					public void setAlarm(String uniqueId, Alarm alarm ,String type,String mediaObjectId) {
						hideSelf();
						// put msg
						FragmentArgs msg = new FragmentArgs(uniqueId,null,type,mediaObjectId);
						// create fragment
						callback.createFragment("com.galreno.toastic.alarm", EditAlarmFragment.class.getSimpleName(), msg);
					}
					
				});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		SharedPreferences settings = getActivity().getSharedPreferences("Toastic", Context.MODE_PRIVATE);
		
		// A stored value of 1 means unseen notifications and selects the "new" icon; a missing key
		// reads as 0.
		int isNew = settings.getInt("notification_new", 0); 
		
		// Assumes the menu already holds at least three items; only the first stays visible after
		// the two setVisible(false) calls below.
		MenuItem item0 = menu.getItem(0);
		MenuItem item1 = menu.getItem(1);
		MenuItem item2 = menu.getItem(2);
		
		item0.setVisible(true);
		item1.setVisible(true);
		item2.setVisible(true);
		
		if(isNew == 1){
			item0.setIcon(R.drawable.nav_notification_new);
		}else{
			item0.setIcon(R.drawable.nav_notification);
		}
		item1.setIcon(R.drawable.nav_edit);
		item2.setIcon(R.drawable.more_btn);

		item1.setVisible(false);
		item2.setVisible(false);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action0:
			// Opening notifications resets the unseen flag, so the next menu build shows the plain
			// icon; commit writes synchronously.
			SharedPreferences settings = ToasticApplication.getInstance().getSharedPreferences("Toastic", Context.MODE_PRIVATE);
			settings.edit().putInt("notification_new", 0).commit();
			
			hideSelf();
	        // put msg
	        FragmentArgs msg0 = new FragmentArgs();
	        // create fragment
	        callback.createFragment("com.galreno.toastic.general", NotificationFragment.class.getSimpleName(), msg0);
			
			return true;
		case R.id.action1:
			Toast.makeText(getActivity(), "to do1", Toast.LENGTH_SHORT).show();
			return true;
		case R.id.action2:
			hideSelf();
	        // put msg
	        FragmentArgs msg = new FragmentArgs();
	        // create fragment
	        callback.createFragment("com.galreno.toastic.general", SettingsFragment.class.getSimpleName(), msg);
			return true;
		case android.R.id.home:
			getActivity().onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	
	@Override
	public void handleMessage() {
		// Without arguments, parseUser keeps whatever value it already had.
		Bundle data = this.getArguments();
		if (data != null) {
			FragmentArgs msg = new FragmentArgs();
			msg = (FragmentArgs) data.getSerializable((FragmentArgs.ACTIVITY_TO_FRAGMENT_KEY));
			parseUser = msg.getUser();

		}
		getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
	}

	
	@Override
	public void onStop() {
		super.onStop();
		// Stops playback when the fragment leaves the screen.
		scrollView.pauseCurrent();
		Log.i("debug","onStop");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("debug","onResme");
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		Log.i("FragmentHome OnHidden","in");
		// When hidden, playback is paused and new starts are refused; when shown again, starting
		// is allowed only after the optional reload has begun.
		if(hidden == true){
			scrollView.setNowCanStart(false);
			scrollView.pauseCurrent();
		}else{
			handleMessage();
			// The user is re-read from the arguments before any reload, and needsReload is cleared
			// only after the reload has started, so it runs once per showing. Like a start with a
			// pending reload, it reads the network.
			if(FragmentArgs.needsReload){
				cleanView(false);
				FragmentArgs.needsReload = false;
				}
			scrollView.setNowCanStart(true);
		}
	}


	@Override
	public void onRefresh() {
		// Pulls arriving while a refresh is pending are dropped. After 3000 ms the feed reloads
		// from the network, and the spinner is stopped as soon as the query starts, not when it
		// returns.
		if(!isRefresh){
			isRefresh = true;
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					cleanView(false);
					
					swipeLayout.setRefreshing(false);
				}
			}, 3000l);
		}
		
		
	}
	/**
	 * State is reset before querying so the handler appends to an empty list and the repository is
	 * asked for page 0.
	 */
	private void cleanView(boolean fromLocal){
		session = 0;
		mediaData.clear();
	 	queryIsEnd = false;
		fatherView.removeAllViews();
		queryMedia(fromLocal,false);
	}
	
	/**
	 * Recommends users to follow only once, and only when the loaded media
	 * holds nothing from other users.
	 */

	private boolean shouldRecommend(){
		SharedPreferences sharedPref = getActivity().getSharedPreferences("Toastic",Context.MODE_PRIVATE);
		// Once stored, the flag makes every later call return false.
		boolean hadRecommended = sharedPref.getBoolean("HadRecommended", false);
		if(hadRecommended){
			return false;
		}
		// An empty feed counts as holding no media from others. The flag is written before
		// returning true.
		if(mediaData == null || mediaData.size() == 0){
			sharedPref.edit().putBoolean("HadRecommended", true).commit();
			return true;
			}
		// Null entries are skipped. The first item whose "user" differs from parseUser returns
		// false without writing the flag, so the check repeats on later pages. Example: three
		// items all by parseUser give true and set the flag; one item by someone else gives false.
		for(int i=0;i < mediaData.size();i++){
			if(mediaData.get(i) == null){
				//do nothing
			}else if(!mediaData.get(i).getParseUser("user").getObjectId().equals(parseUser.getObjectId())){
				return false;
				}
			}
		sharedPref.edit().putBoolean("HadRecommended", true).commit();
		return true;
	}

	/**
	 * Shows a dialog with up to six recommended users' "sticker" images; the pick button hands the
	 * full list to the follow fragment.
	 */
	private void setAndShowDialog(final ArrayList<ParseUser> recommendList){
    	DisplayImageOptions options;
    	    // RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888, halving bitmap memory;
    	    // images are rounded with a white border.
    	    options = new DisplayImageOptions.Builder()
    		.displayer(new RoundedBorderDisplayer(50, 1, Color.WHITE))
    		.showImageOnLoading(R.drawable.no_photo)
    		.showImageForEmptyUri(R.drawable.ic_empty)
    		.showImageOnFail(R.drawable.ic_error)
    		.cacheOnDisk(true)
    		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
    		.considerExifParams(true)
    		.bitmapConfig(Bitmap.Config.RGB_565)
    		.build();
					
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A transparent window background lets the layout's own shape show instead of the default
		// dialog frame.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_recommend);
		ImageView img1 = (ImageView) dialog.findViewById(R.id.image1);
		// Each slot has its own try, so a list shorter than six, a null list or a user without a
		// sticker only leaves that slot unloaded.
		try{
			ImageLoader.getInstance().displayImage(recommendList.get(0).getParseFile("sticker").getUrl(),img1,options,new SimpleImageLoadingListener());
			}catch(Exception e){
				Log.i("debug","profile without bg ");
			}
			
		ImageView img2 = (ImageView) dialog.findViewById(R.id.image2);
		try{
			ImageLoader.getInstance().displayImage(recommendList.get(1).getParseFile("sticker").getUrl(),img2,options,new SimpleImageLoadingListener());
			}catch(Exception e){
				Log.i("debug","profile without bg ");
			}
		ImageView img3 = (ImageView) dialog.findViewById(R.id.image3);
		try{
			ImageLoader.getInstance().displayImage(recommendList.get(2).getParseFile("sticker").getUrl(),img3,options,new SimpleImageLoadingListener());
			}catch(Exception e){
				Log.i("debug","profile without bg ");
			}
		ImageView img4 = (ImageView) dialog.findViewById(R.id.image4);
		try{
		ImageLoader.getInstance().displayImage(recommendList.get(3).getParseFile("sticker").getUrl(),img4,options,new SimpleImageLoadingListener());
			}catch(Exception e){
				Log.i("debug","profile without bg ");
			}
		ImageView img5 = (ImageView) dialog.findViewById(R.id.image5);
		try{
			ImageLoader.getInstance().displayImage(recommendList.get(4).getParseFile("sticker").getUrl(),img5,options,new SimpleImageLoadingListener());
			}catch(Exception e){
				Log.i("debug","profile without bg ");
			}
		ImageView img6 = (ImageView) dialog.findViewById(R.id.image6);
		try{
			ImageLoader.getInstance().displayImage(recommendList.get(5).getParseFile("sticker").getUrl(),img6,options,new SimpleImageLoadingListener());
			}catch(Exception e){
				Log.i("debug","profile without bg ");
			}
	
		dialog.findViewById(R.id.image_cancel).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.button_now_pick).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				hideSelf();
		        // put msg
		        FragmentArgs msg = new FragmentArgs(recommendList);
		        // create fragment
				callback.createFragment("com.galreno.toastic.general", RecommendedFollowFragment.class.getSimpleName(), msg);
				
			}
		});
		// Back and outside taps cannot close the dialog; only the cancel image or the pick button
		// dismiss it.
		dialog.setCancelable(false);
		dialog.show();
		
		}
	
}
