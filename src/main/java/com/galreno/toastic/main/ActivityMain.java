/*
 * Runs the main tabbed screen. Four tab icons swap cached fragments inside the first container.
 * Deeper screens, created by class name, are stacked in a second container on the back stack. Tab
 * clicks go through onClick to switchFragment, which hides the fragment named by currentFragment
 * and adds or shows the target, so currentFragment must name the fragment on display. Back-stack
 * changes recolor the action bar, toggle the up button and set the title. onBackPressed restores
 * the tab bar, first container and arc menu once the stack is empty. At startup the user's data is
 * loaded and may lead to a dialog of new wakers.
 */
package com.galreno.toastic.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentManager.OnBackStackChangedListener;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galreno.morningdj.R;
import com.galreno.toastic.audio.ActivitySearchMusic;
import com.galreno.toastic.media.UserDataHandler;
import com.galreno.toastic.media.WakeListLoader;
import com.galreno.toastic.prefetch.ActivityPrefetcher;
import com.galreno.toastic.showcase.ShowcaseHelper;
import com.galreno.toastic.alarm.EditAlarmFragment;
import com.galreno.toastic.general.ToasticApplication;
import com.galreno.toastic.general.FragmentArgs;
import com.galreno.toastic.general.BaseFragment.AlarmCallback;
import com.galreno.toastic.general.EventTracker;
import com.galreno.toastic.general.CommentFragment;
import com.galreno.toastic.general.NotificationFragment;
import com.galreno.toastic.general.SettingsFragment;
import com.galreno.toastic.general.UserListFragment;
import com.galreno.toastic.general.WakerListFragment;
import com.galreno.toastic.globalsearch.FragmentSearchResult;
import com.galreno.toastic.globalsearch.FragmentSingleMediaPreview;
import com.galreno.toastic.profile.FragmentProfileEditor;
import com.galreno.toastic.video.ActivityVideoDescribe;
import com.galreno.toastic.widget.LogUtil;
import com.galreno.toastic.widget.ShareHelper;
import com.galreno.toastic.widget.RoundedBorderDisplayer;
import com.capricorn.ArcMenu;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;

public class ActivityMain extends ActionBarActivity implements OnBackStackChangedListener, OnClickListener, AlarmCallback {

	/**
	 * topLayout is the overlay that the arc menu callback and the overlay's own touch listener
	 * hide or show, depending on the menu's state.
	 */
	private RelativeLayout mask, topLayout;
	private LinearLayout tabLinearLayout;
	private FrameLayout firstFrame, secondFrame;
	private Menu menu;
	/**
	 * Assigned in initView before initArcMenu runs, because the arc menu callback reads this field
	 * rather than its parameter.
	 */
	public ArcMenu arcMenu;

	/**
	 * Tag of the fragment shown in the first container. It starts as global search because
	 * onCreate adds that fragment when not in the intro flow, and hideFragment uses it as the name
	 * to hide on the next switch.
	 */
	private String currentFragment = FragmentGlobalSearch.class.getSimpleName();
	/**
	 * Cache keyed by simple class name and filled by getFragment. hideFragment only acts on names
	 * present here.
	 */
	private HashMap<String, Fragment> nameToFragment = new HashMap<String, Fragment>();
	/**
	 * Tab icons keyed by fragment simple name and filled in initView. Any lookup before initView
	 * returns null.
	 */
	private HashMap<String, ImageView> fragmentToImageView = new HashMap<String, ImageView>();

	/**
	 * The order matches the switch cases in initArcMenu: index 0 records audio, 1 records video, 2
	 * searches music and 3 opens the alarm editor.
	 */
	public final int[] ITEM_DRAWABLES = { R.drawable.createaudio, R.drawable.createvideo, R.drawable.createstream, R.drawable.createalarm };

	/**
	 * Set by the intro flow in onCreate and by createAlarm. While true, setAndShowDialog never
	 * shows the new-wake dialog.
	 */
	private boolean isIntro = false;

	/**
	 * Holds the last list delivered by WakeListLoader. The avatar click listeners read it later to
	 * choose which profile to open.
	 */
	private ArrayList<ParseUser> newWakeList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		changeTitle("MorningDJ");

		new ActivityPrefetcher(this).prefetch();

		// The global search instance is cached first so that the add below and later switches find
		// it through nameToFragment.
		nameToFragment.put(FragmentGlobalSearch.class.getSimpleName(), new FragmentGlobalSearch());

		// Must run before the intro branch, because it fills fragmentToImageView, which that
		// branch reads.
		initView();

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// In the intro flow (value 1) no fragment is added and only two tab icons are styled, so
		// the commit below commits an empty transaction.
		if (ShowcaseHelper.getIntroFlow(this) == 1) {
			isIntro = true;
			fragmentToImageView.get(FragmentGlobalSearch.class.getSimpleName()).setBackgroundResource(R.color.dark);
			fragmentToImageView.get(FragmentHome.class.getSimpleName()).setAlpha(1f);
		} else {
			transaction.add(R.id.activity_main_container, nameToFragment.get(FragmentGlobalSearch.class.getSimpleName()),
					FragmentGlobalSearch.class.getSimpleName());
		}

		transaction.commit();
		// The support library reports a push before it adds the fragment: the listener runs once
		// the transaction is done, when the top fragment can be read.
		fm.addOnBackStackChangedListener(new OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				tabLinearLayout.post(new Runnable() {
					@Override
					public void run() {
						ActivityMain.this.onBackStackChanged();
					}
				});
			}
		});

		ToasticApplication.resetDataCaches();

		final UserDataHandler userTableHandler = new UserDataHandler();
		// get User data and Dialog
		Handler setAndShowDialogHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				FragmentArgs communication = new FragmentArgs();
				communication = (FragmentArgs) msg.getData().getSerializable("userData");
				// A null payload means no user data arrived, and no dialog is attempted.
				if (communication != null)
					setAndShowDialog(communication);
				super.handleMessage(msg);
			}
		};
		// The reply comes back as a Message on setAndShowDialogHandler. That handler was created
		// in onCreate, so it runs on the main thread and can build the dialog.
		userTableHandler.getUserData(ParseUser.getCurrentUser().getString("uniqueId"), setAndShowDialogHandler, false);

		IntentFilter filter = new IntentFilter();
		// The action is ActivityVideoDescribe's simple name, and a broadcast must use that exact
		// string to reach mReceiver. Registered once, while the screen lives, since the upload
		// screen sends it while this one is in the background.
		filter.addAction(ActivityVideoDescribe.class.getSimpleName());
		registerReceiver(mReceiver, filter);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// super is not called, so no instance state is saved
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate, so the receiver stops getting broadcasts once
		// the screen is destroyed.
		unregisterReceiver(mReceiver);
	}

	/**
	 * On the upload broadcast, this sets two static FragmentArgs flags, switches to the home tab
	 * through mediaIsUpload, then shares media named by the intent extras. Any exception from
	 * reading the extras or sharing, for example when getExtras returns null, is logged and
	 * ignored, so the tab switch has already happened.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			LogUtil.info("debug", "hahahaha i am here");
			if (action.equals(ActivityVideoDescribe.class.getSimpleName())) {
				ParseUser currentUser = ParseUser.getCurrentUser();
				FragmentArgs loginAndSignupToActivityMain = new FragmentArgs(currentUser);
				// Both static flags are set before mediaIsUpload, so they already hold when the
				// home tab is switched to.
				FragmentArgs.needsReload = true;
				FragmentArgs.skipLocalPin = true;
				mediaIsUpload(FragmentHome.class.getSimpleName(), loginAndSignupToActivityMain);
				try {
					ShareHelper.shareLocal(intent.getExtras().getString("mediaType"), intent.getExtras().getString("videoPath"),
							intent.getExtras().getString("musicPath"), intent.getExtras().getString("imagePath"), ActivityMain.this);
				} catch (Exception e) {
					LogUtil.info("debug", "share video error");

				}
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only defers to super. Request code 123, sent by createActivity, gets no handling of its
		// own here.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public void createAlarm(String classname, FragmentArgs communication) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.hide(getFragment(currentFragment));
		transaction.commit();
		isIntro = true;
		ShowcaseHelper.showShowcase(this, ActivityMain.class.getName(), fragmentToImageView.get(FragmentAlarmList.class.getSimpleName()), false);
	}

	public void initArcMenu(ArcMenu menu, int[] itemDrawables) {

		// The callback is set on the arcMenu field while items are added to the menu parameter;
		// initView passes the same object for both. A true state hides the overlay and a false
		// state shows it.
		arcMenu.setCallback(new ArcMenu.Callback() {

			@Override
			public void setAlpha() {
				if (arcMenu.getState()) {
					topLayout.setVisibility(View.INVISIBLE);
				} else {
					topLayout.setVisibility(View.VISIBLE);

				}
			}
		});
		final int itemCount = itemDrawables.length;
		for (int i = 0; i < itemCount; i++) {
			final ImageView item = new ImageView(this);
			item.setImageResource(itemDrawables[i]);

			// Copied to a final local because the anonymous listener must capture a fixed value,
			// while i keeps changing.
			final int position = i;
			menu.addItem(item, new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Each item hides the overlay before acting, whichever entry was chosen.
					topLayout.setVisibility(View.INVISIBLE);
					EventTracker analytics = new EventTracker(ActivityMain.this);
					switch (position) {
					case 0:
						analytics.trackEvent(4, "錄音", "", 0);
						// Activities are resolved from a package plus a simple class name by
						// createActivity. Case 3 instead pushes the alarm editor into the second
						// container, with "allrandom" as the third FragmentArgs value.
						createActivity("com.galreno.toastic.audio", "ActivityAudioRecoder", null);
						break;
					case 1:
						analytics.trackEvent(4, "錄影", "", 0);
						createActivity("com.galreno.toastic.video", "ActivityVideoRecoder", null);
						break;
					case 2:
						analytics.trackEvent(4, "iTunes", "", 0);

						createActivity("com.galreno.toastic.audio", ActivitySearchMusic.class.getSimpleName(), null);
						break;
					case 3:
						FragmentArgs communication = new FragmentArgs(null, null, "allrandom", null);
						createFragment("com.galreno.toastic.alarm", EditAlarmFragment.class.getSimpleName(), communication);
						break;
					}
				}
			});
		}
	}

	public void initView() {
		mask = (RelativeLayout) findViewById(R.id.main_layout);
		topLayout = (RelativeLayout) findViewById(R.id.main_top_layout);

		topLayout.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// While the arc menu state is true, a touch on the overlay hides it and calls
				// switchState().
				// Returning false leaves the touch unconsumed.
				if (arcMenu.getState()) {
					topLayout.setVisibility(View.INVISIBLE);
					arcMenu.switchState();
				} else {
					topLayout.setVisibility(View.VISIBLE);
				}
				return false;

			}
		});
		// Must be assigned before initArcMenu, since the callback set there dereferences this
		// field.
		arcMenu = (ArcMenu) findViewById(R.id.arc_menu);
		arcMenu.setVisibility(View.VISIBLE);
		initArcMenu(arcMenu, ITEM_DRAWABLES);
		tabLinearLayout = (LinearLayout) findViewById(R.id.tab);
		firstFrame = (FrameLayout) findViewById(R.id.activity_main_container);
		secondFrame = (FrameLayout) findViewById(R.id.activity_main_container_second);
		fragmentToImageView.put(FragmentHome.class.getSimpleName(), (ImageView) findViewById(R.id.home));
		fragmentToImageView.put(FragmentGlobalSearch.class.getSimpleName(), (ImageView) findViewById(R.id.globalsearch));
		fragmentToImageView.put(FragmentAlarmList.class.getSimpleName(), (ImageView) findViewById(R.id.alarmlist));
		fragmentToImageView.put(FragmentProfile.class.getSimpleName(), (ImageView) findViewById(R.id.myprofile));

		// All four icons share this activity as listener, and onClick tells them apart by view id.
		fragmentToImageView.get(FragmentHome.class.getSimpleName()).setOnClickListener(this);
		fragmentToImageView.get(FragmentGlobalSearch.class.getSimpleName()).setOnClickListener(this);
		fragmentToImageView.get(FragmentAlarmList.class.getSimpleName()).setOnClickListener(this);
		fragmentToImageView.get(FragmentProfile.class.getSimpleName()).setOnClickListener(this);
	}

	/**
	 * Hides only when the name is both cached and found as a tag in the manager; otherwise nothing
	 * is committed. commitAllowingStateLoss lets it run even after state would have been saved.
	 */
	public void hideFragment(String fragmentName) {
		final FragmentManager fm = getSupportFragmentManager();
		final FragmentTransaction transaction = fm.beginTransaction();
		if (nameToFragment.get(fragmentName) != null && fm.findFragmentByTag(fragmentName) != null) {
			transaction.hide(fm.findFragmentByTag(fragmentName));
			transaction.commitAllowingStateLoss();
		}
	}

	/**
	 * Example, first switch from search to home: "FragmentGlobalSearch" is hidden. The
	 * "FragmentHome" tag is not found, so getFragment creates it, it gets its arguments, and it is
	 * added under its tag. currentFragment becomes "FragmentHome". On a later switch the tag is
	 * found and it is only shown, so communication is applied only on the first add. Any exception
	 * is logged and currentFragment keeps its old value.
	 */
	public void switchFragment(String hideFragmentName, String showFragmentName, FragmentArgs communication) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		hideFragment(hideFragmentName);
		try {
			if (fm.findFragmentByTag(showFragmentName) == null) {
				// Flushes the hide from hideFragment and any earlier adds, so isAdded and the tag
				// lookup see them and one instance is never added twice.
				fm.executePendingTransactions();
				if (!getFragment(showFragmentName).isAdded()) {
					transaction.add(R.id.activity_main_container, getFragment(showFragmentName), showFragmentName);
					// Arguments are set before the commit, because a fragment's arguments cannot
					// be replaced once it is active.
					sendMessage(getFragment(showFragmentName), communication);
					transaction.commitAllowingStateLoss();
					currentFragment = showFragmentName;
					LogUtil.info("debug", "第0頁!! " + showFragmentName);

				}
			} else if (fm.findFragmentByTag(showFragmentName) != null) {
				transaction.show(fm.findFragmentByTag(showFragmentName));
				transaction.commitAllowingStateLoss();
				currentFragment = showFragmentName;
				LogUtil.info("debug", "第0頁!! " + showFragmentName);

			}
		} catch (Exception e) {
			LogUtil.info("debug", "switch fragment still need fix");
		}
	}

	/**
	 * Matches by simple class name. Anything not listed falls back to app_name, including the
	 * string passed from onCreate and from the home tab click.
	 */
	private void changeTitle(String classname) {
		if (classname.equals(EditAlarmFragment.class.getSimpleName())) {
			getSupportActionBar().setTitle(getResources().getString(R.string.title6));
		} else if (classname.equals(FragmentSearchResult.class.getSimpleName())) {
			getSupportActionBar().setTitle("");
		} else if (classname.equals(WakerListFragment.class.getSimpleName())) {
			getSupportActionBar().setTitle(getResources().getString(R.string.title7));
		} else if (classname.equals(SettingsFragment.class.getSimpleName())) {
			getSupportActionBar().setTitle(getResources().getString(R.string.about));
		} else if (classname.equals(CommentFragment.class.getSimpleName())) {
			getSupportActionBar().setTitle(getResources().getString(R.string.comment));
		} else if (classname.equals(ActivityVideoDescribe.class.getSimpleName())) {
			getSupportActionBar().setTitle("Share");
		} else if (classname.equals(NotificationFragment.class.getSimpleName())) {
			getSupportActionBar().setTitle(getResources().getString(R.string.notification));
		} else if (classname.equals(FragmentProfileEditor.class.getSimpleName())) {
			getSupportActionBar().setTitle(getResources().getString(R.string.profile_editor));
		} else if (classname.equals(FragmentSingleMediaPreview.class.getSimpleName()) || classname.equals(FragmentProfile.class.getSimpleName())
				|| classname.equals(UserListFragment.class.getSimpleName())) {
			// title is left unchanged for these
		} else {
			getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
		}
	}

	/**
	 * Returns the cached instance for a simple class name, creating it once by reflection from
	 * com.galreno.toastic.main. A tab fragment must live in that package and have a public no-arg
	 * constructor. If lookup or creation fails, this logs and returns null.
	 */
	public Fragment getFragment(String fragmentName) {
		if (nameToFragment.get(fragmentName) == null) {
			try {
				// For example, "FragmentHome" becomes the class FragmentHome in the main package.
				// On failure nothing is cached, so the next call tries again.
				Class<?> object = Class.forName("com.galreno.toastic.main" + "." + fragmentName);
				Fragment temp = (Fragment) object.newInstance();
				nameToFragment.put(fragmentName, temp);
			} catch (Exception e) {
				LogUtil.debugLog("debug", "getFragment not found anything");
			}
		}
		return nameToFragment.get(fragmentName);
	}

	/**
	 * Runs after each back-stack change, posted by the listener registered in onCreate. An empty
	 * stack means tab mode: blue bar, no up button, and the first container's fragment is logged.
	 * A non-empty stack means a pushed screen: black bar, up button, and a title taken from the
	 * fragment in the second container.
	 */
	public void onBackStackChanged() {

		FragmentManager fm = getSupportFragmentManager();

		if (fm.getBackStackEntryCount() == 0) {

			LogUtil.info("debug onBackStackChanged()", "第" + getSupportFragmentManager().getBackStackEntryCount() + "頁 "
					+ fm.findFragmentById(R.id.activity_main_container).getClass().getSimpleName());
			ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.toastic_blue));
			getSupportActionBar().setBackgroundDrawable(colorDrawable);
		} else {
			LogUtil.info("debug onBackStackChanged()", "第" + getSupportFragmentManager().getBackStackEntryCount() + "頁 "
					+ fm.findFragmentById(R.id.activity_main_container_second).getClass().getSimpleName());
			ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.black));
			getSupportActionBar().setBackgroundDrawable(colorDrawable);
		}

		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			getSupportActionBar().setHomeButtonEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		} else {

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);

			// For example, a pushed EditAlarmFragment sets title6, while a pushed FragmentProfile
			// leaves the current title as it is.
			changeTitle(fm.findFragmentById(R.id.activity_main_container_second).getClass().getSimpleName());

		}

	}

	@Override
	public void onBackPressed() {
		// During the intro flow (value 1), back does nothing at all.
		if (ShowcaseHelper.getIntroFlow(this) != 1) {
			// Pops the top back-stack entry, or finishes the activity when the stack is empty, so
			// the counts read below already reflect the pop.
			super.onBackPressed();
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();
			Fragment f;
			// After the pop, an empty stack means tab mode, so the first container's fragment is
			// examined; otherwise the fragment still in the second container is.
			if (fm.getBackStackEntryCount() == 0) {
				f = fm.findFragmentById(R.id.activity_main_container);
			} else {
				f = fm.findFragmentById(R.id.activity_main_container_second);
			}

			if (f != null) {
				// A fragment hidden before a screen was pushed, such as by an avatar click in the
				// wake dialog, is shown again. On an empty stack the one re-shown is the fragment
				// named by currentFragment.
				if (f.isHidden()) {
					if (fm.getBackStackEntryCount() == 0) {
						tabLinearLayout.setVisibility(View.VISIBLE);
						secondFrame.setVisibility(View.GONE);
						firstFrame.setVisibility(View.VISIBLE);
						arcMenu.setVisibility(View.VISIBLE);
						transaction.show(getFragment(currentFragment)).commit();
					} else {
						transaction.show(f).commit();
					}
				} else {
					// A visible fragment needs no show, and on an empty stack only the tab bar,
					// containers and arc menu are restored.
					if (fm.getBackStackEntryCount() == 0) {
						tabLinearLayout.setVisibility(View.VISIBLE);
						secondFrame.setVisibility(View.GONE);
						firstFrame.setVisibility(View.VISIBLE);
						arcMenu.setVisibility(View.VISIBLE);
					}
				}

			}

		}
	}

	/**
	 * Dims all four icons to half alpha and resets them to the plain drawables, so the caller can
	 * then highlight just one.
	 */
	private void setTabImageNotClick() {
		fragmentToImageView.get(FragmentHome.class.getSimpleName()).setAlpha(0.5f);
		fragmentToImageView.get(FragmentGlobalSearch.class.getSimpleName()).setAlpha(0.5f);
		fragmentToImageView.get(FragmentAlarmList.class.getSimpleName()).setAlpha(0.5f);
		fragmentToImageView.get(FragmentProfile.class.getSimpleName()).setAlpha(0.5f);
		fragmentToImageView.get(FragmentHome.class.getSimpleName()).setImageResource(R.drawable.tab_home);
		fragmentToImageView.get(FragmentGlobalSearch.class.getSimpleName()).setImageResource(R.drawable.tab_globalsearch);
		fragmentToImageView.get(FragmentAlarmList.class.getSimpleName()).setImageResource(R.drawable.tab_alarmlist);
		fragmentToImageView.get(FragmentProfile.class.getSimpleName()).setImageResource(R.drawable.tab_myprofile);
	}

	public void onClick(View v) {

		setTabImageNotClick();
		ParseUser currentUser = ParseUser.getCurrentUser();
		// The current user goes to home and profile. Search and alarm list get null, and
		// sendMessage leaves null arguments unset.
		FragmentArgs loginAndSignupToActivityMain = new FragmentArgs(currentUser);
		switch (v.getId()) {
		case R.id.home:
			switchFragment(currentFragment, FragmentHome.class.getSimpleName(), loginAndSignupToActivityMain);
			// Only the home tab sets a title here; the other tabs keep whatever title is already
			// shown.
			changeTitle("MorningDJ");
			fragmentToImageView.get(FragmentHome.class.getSimpleName()).setImageResource(R.drawable.tab_home_blue);
			fragmentToImageView.get(FragmentHome.class.getSimpleName()).setAlpha(1f);
			break;

		case R.id.globalsearch:
			switchFragment(currentFragment, FragmentGlobalSearch.class.getSimpleName(), null);
			fragmentToImageView.get(FragmentGlobalSearch.class.getSimpleName()).setImageResource(R.drawable.tab_globalsearch_blue);
			fragmentToImageView.get(FragmentGlobalSearch.class.getSimpleName()).setAlpha(1f);
			break;

		case R.id.alarmlist:
			switchFragment(currentFragment, FragmentAlarmList.class.getSimpleName(), null);
			fragmentToImageView.get(FragmentAlarmList.class.getSimpleName()).setImageResource(R.drawable.tab_alarmlist_blue);
			fragmentToImageView.get(FragmentAlarmList.class.getSimpleName()).setAlpha(1f);
			break;
		case R.id.myprofile:
			switchFragment(currentFragment, FragmentProfile.class.getSimpleName(), loginAndSignupToActivityMain);
			fragmentToImageView.get(FragmentProfile.class.getSimpleName()).setImageResource(R.drawable.tab_myprofile_blue);
			fragmentToImageView.get(FragmentProfile.class.getSimpleName()).setAlpha(1f);
			break;
		}
	}

	/**
	 * A null communication leaves the fragment's existing arguments untouched. Otherwise the value
	 * is stored under ACTIVITY_TO_FRAGMENT_KEY.
	 */
	public void sendMessage(Fragment fm, FragmentArgs communication) {
		if (communication != null) {
			Bundle bundle = new Bundle();
			bundle.putSerializable(FragmentArgs.ACTIVITY_TO_FRAGMENT_KEY, communication);
			fm.setArguments(bundle);
		}
	}

	@Override
	public void alarmIsCreated() {
		tabLinearLayout.setVisibility(View.VISIBLE);
		arcMenu.setVisibility(View.VISIBLE);
		firstFrame.setVisibility(View.VISIBLE);

		FragmentManager fm = getSupportFragmentManager();
		int c = fm.getBackStackEntryCount();
		// popBackStack only enqueues, so the count and entries stay unchanged during the loop.
		// Popping entry 0 inclusively already removes every entry above it.
		for (int i = 0; i < c; i++) {
			int id = fm.getBackStackEntryAt(i).getId();
			fm.popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		setTabImageNotClick();
		switchFragment(currentFragment, FragmentAlarmList.class.getSimpleName(), null);

		fragmentToImageView.get(FragmentAlarmList.class.getSimpleName()).setAlpha(1f);

		// Set again here, so currentFragment names the alarm list even when switchFragment caught
		// an exception and left it unchanged.
		currentFragment = FragmentAlarmList.class.getSimpleName();

	}

	@Override
	public void createFragment(String packagename, String className, FragmentArgs communication) {
		tabLinearLayout.setVisibility(View.GONE);
		firstFrame.setVisibility(View.GONE);
		secondFrame.setVisibility(View.VISIBLE);
		arcMenu.setVisibility(View.GONE);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		Fragment fragment = null;
		try {
			Class<?> object = Class.forName(packagename + "." + className);
			fragment = (Fragment) object.newInstance();
			if (fragment != null) {
				transaction.add(R.id.activity_main_container_second, fragment);
				sendMessage(fragment, communication);
				// The unnamed back-stack entry makes back pop this fragment, and it drives
				// onBackStackChanged to the black bar and the up button.
				transaction.addToBackStack(null);
				transaction.commit();
				LogUtil.info("debug", "createFragment");

			}
		} catch (Exception e) {
			LogUtil.debugLog("debug", "createFragment faile");
		}
	}

	@Override
	public void createActivity(String packagename, String className, FragmentArgs communication) {
		try {
			Class<?> object = Class.forName(packagename + "." + className);
			Activity fragment = (Activity) object.newInstance();
			if (fragment != null) {
				Intent intent = new Intent(this, fragment.getClass());
				intent.putExtra("callFrom", "ActivityMain");
				startActivityForResult(intent, 123);
			}
		} catch (Exception e) {
			LogUtil.debugLog("debug", "createActivity faile");
		}
	}

	@Override
	public void mediaIsUpload(String classname, FragmentArgs communication) {
		fragmentToImageView.get(FragmentHome.class.getSimpleName()).performClick();
	}

	/**
	 * Compares the user's "wakeCount" with "count" stored in the "wakeCount" preferences, default
	 * 0. Example: stored 3 and server 5, not in intro, so 5 is saved, the "wake" relation is
	 * loaded and the dialog shows "5". The count is saved before loading, so each increase shows
	 * the dialog at most once.
	 */
	private void setAndShowDialog(final FragmentArgs communication) {
		SharedPreferences sharePres = getSharedPreferences("wakeCount", Context.MODE_PRIVATE);
		final int newWakeCount = communication.getUser().getInt("wakeCount");
		if (newWakeCount > sharePres.getInt("count", 0) && !isIntro) {
			sharePres.edit().putInt("count", newWakeCount).commit();
			ParseQuery<ParseObject> parseQuery = communication.getUser().getRelation("wake").getQuery();
			WakeListLoader wakeListLoader = new WakeListLoader();
			Handler newWakeHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// The list arrives as a Serializable in the message data and is cast back to a
					// list of users.
					newWakeList = (ArrayList<ParseUser>) msg.getData().getSerializable("newWakeList");
					if (newWakeList != null) {
						try {

							final Dialog dialog = new Dialog(ActivityMain.this);
							dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
							dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
							dialog.setContentView(R.layout.dialog_wake_up_count);

							View imageCancel = dialog.findViewById(R.id.image_cancel);
							imageCancel.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									dialog.dismiss();
								}
							});

							TextView t = (TextView) dialog.findViewById(R.id.text_wake_count);
							t.setText(Integer.toString(newWakeCount));

							ImageView img1 = (ImageView) dialog.findViewById(R.id.image1);
							ImageView img2 = (ImageView) dialog.findViewById(R.id.image2);
							ImageView img3 = (ImageView) dialog.findViewById(R.id.image3);
							LinearLayout layout = (LinearLayout) dialog.findViewById(R.id.layout_image_profile);

							DisplayImageOptions options = new DisplayImageOptions.Builder().displayer(new RoundedBorderDisplayer(50, 1, Color.WHITE))
									.showImageOnLoading(R.drawable.no_photo).showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error)
									.cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).considerExifParams(true)
									.bitmapConfig(Bitmap.Config.RGB_565).build();

							// Up to three avatars are shown. One user hides img2 and img3, two
							// users hide img3, and three or more show only the first three. An
							// empty list returns before show, so no dialog appears.
							if (newWakeList.size() == 0) {
								LogUtil.info("ActivityMain", "something wrong");
								return;
							} else if (newWakeList.size() == 1) {
								img2.setVisibility(View.GONE);
								img3.setVisibility(View.GONE);
								// fetchIfNeeded is a blocking Parse call. A ParseException from
								// it, or a missing "sticker" file, lands in the outer catch, which
								// prints the trace and skips the dialog.
								ImageLoader.getInstance().displayImage(
										newWakeList.get(0).fetchIfNeeded().getParseFile("sticker").getUrl(), img1, options, new SimpleImageLoadingListener());
								// Each avatar click dismisses the dialog, hides the current tab
								// fragment and pushes FragmentProfile for that user. Because of
								// the hide, onBackPressed later finds the tab fragment hidden and
								// shows it again.
								img1.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										dialog.dismiss();
										FragmentManager fm = getSupportFragmentManager();

										FragmentTransaction transaction = fm.beginTransaction();
										transaction.hide(getFragment(currentFragment));
										transaction.commit();
										FragmentArgs com1 = new FragmentArgs(newWakeList.get(0));

										createFragment("com.galreno.toastic.main", FragmentProfile.class.getSimpleName(), com1);

									}
								});

							} else if (newWakeList.size() == 2) {
								img3.setVisibility(View.GONE);

								ImageLoader.getInstance().displayImage(
										newWakeList.get(0).fetchIfNeeded().getParseFile("sticker").getUrl(), img1, options, new SimpleImageLoadingListener());
								ImageLoader.getInstance().displayImage(
										newWakeList.get(1).fetchIfNeeded().getParseFile("sticker").getUrl(), img2, options, new SimpleImageLoadingListener());
								img1.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										dialog.dismiss();
										FragmentManager fm = getSupportFragmentManager();

										FragmentTransaction transaction = fm.beginTransaction();
										transaction.hide(getFragment(currentFragment));
										transaction.commit();
										FragmentArgs com1 = new FragmentArgs(newWakeList.get(0));

										createFragment("com.galreno.toastic.main", FragmentProfile.class.getSimpleName(), com1);

									}
								});
								img2.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										dialog.dismiss();
										FragmentManager fm = getSupportFragmentManager();

										FragmentTransaction transaction = fm.beginTransaction();
										transaction.hide(getFragment(currentFragment));
										transaction.commit();
										FragmentArgs com2 = new FragmentArgs(newWakeList.get(1));

										createFragment("com.galreno.toastic.main", FragmentProfile.class.getSimpleName(), com2);

									}
								});

							} else {
								ImageLoader.getInstance().displayImage(
										newWakeList.get(0).fetchIfNeeded().getParseFile("sticker").getUrl(), img1, options, new SimpleImageLoadingListener());
								ImageLoader.getInstance().displayImage(
										newWakeList.get(1).fetchIfNeeded().getParseFile("sticker").getUrl(), img2, options, new SimpleImageLoadingListener());
								ImageLoader.getInstance().displayImage(
										newWakeList.get(2).fetchIfNeeded().getParseFile("sticker").getUrl(), img3, options, new SimpleImageLoadingListener());

								img1.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										dialog.dismiss();
										FragmentManager fm = getSupportFragmentManager();

										FragmentTransaction transaction = fm.beginTransaction();
										transaction.hide(getFragment(currentFragment));
										transaction.commit();
										FragmentArgs com1 = new FragmentArgs(newWakeList.get(0));

										createFragment("com.galreno.toastic.main", FragmentProfile.class.getSimpleName(), com1);

									}
								});
								img2.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										dialog.dismiss();
										FragmentManager fm = getSupportFragmentManager();

										FragmentTransaction transaction = fm.beginTransaction();
										transaction.hide(getFragment(currentFragment));
										transaction.commit();
										FragmentArgs com2 = new FragmentArgs(newWakeList.get(1));

										createFragment("com.galreno.toastic.main", FragmentProfile.class.getSimpleName(), com2);

									}
								});
								img3.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										dialog.dismiss();
										FragmentManager fm = getSupportFragmentManager();

										FragmentTransaction transaction = fm.beginTransaction();
										transaction.hide(getFragment(currentFragment));
										transaction.commit();
										FragmentArgs com3 = new FragmentArgs(newWakeList.get(2));

										createFragment("com.galreno.toastic.main", FragmentProfile.class.getSimpleName(), com3);

									}
								});
							}

							// Not cancelable, so back or an outside touch will not close it; only
							// the cancel image or an avatar dismisses it.
							dialog.setCancelable(false);
							dialog.show();

						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					super.handleMessage(msg);
				}
			};
			wakeListLoader.loadWakeList(parseQuery, newWakeHandler);

		}
	}

}
