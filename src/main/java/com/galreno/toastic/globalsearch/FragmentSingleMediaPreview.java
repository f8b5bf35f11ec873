/*
 * Shows one media object inside a MediaScrollView. handleMessage takes the media from the fragment
 * arguments. onCreateView puts an empty vertical LinearLayout into the scroll view. Each onResume
 * calls setView, which wraps the media in a one-item list, has the scroll view load it into that
 * container, and titles the action bar with the poster's "userName". onStop and the refresh
 * callback remove the loaded child before a reload, so copies do not pile up. Hiding and showing
 * the fragment pause and allow playback.
 */
package com.galreno.toastic.globalsearch;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.galreno.morningdj.R;
import com.galreno.toastic.alarm.EditAlarmFragment;
import com.galreno.toastic.deskclock.Alarm;
import com.galreno.toastic.general.BaseFragment;
import com.galreno.toastic.general.CommentFragment;
import com.galreno.toastic.general.FragmentArgs;
import com.galreno.toastic.main.FragmentProfile;
import com.galreno.toastic.widget.MediaScrollView;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;

public class FragmentSingleMediaPreview extends BaseFragment {

	private LinearLayout fatherView;
	private MediaScrollView scrollView;
	private ArrayList<ParseObject> mediaData;
	private ParseObject media;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.fragment_singlemediapreview,
				container, false);
		scrollView = (MediaScrollView) view
				.findViewById(R.id.singlemediapreview_scrollView);
		// The container that loadMedia fills, and the only child added to the scroll view.
		fatherView = new LinearLayout(getActivity());
		fatherView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		fatherView.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(fatherView);


		return view;
	}

	private void setView() {
		mediaData = new ArrayList<ParseObject>();
		mediaData.add(media);
		setCallback();
		// Resets the listener before each load so the scroll view's actions route to this
		// fragment.
		scrollView.loadMedia(mediaData, fatherView, ParseUser.getCurrentUser(), true, "single", 0);
		getSupportActionBar().setTitle(media.getParseUser("user").getString("userName"));
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Takes the third item of the menu already in place, so the menu must hold at least three
		// items. It is made visible, given an icon, then hidden again, so it ends hidden.
		MenuItem item2 = (MenuItem) menu.getItem(2);
		item2.setVisible(true);
		item2.setIcon(R.drawable.nav_add_friend);
		item2.setVisible(false);
	}

	public void setCallback() {
		scrollView.setCallback(new MediaScrollView.MediaActionListener() {
			@Override
			public void refresh(boolean fromLocal) {
				// Drops the currently loaded media view before setView loads it again, keeping
				// only one copy in the container.
				if (fatherView.getChildCount() != 0) {
					fatherView.removeViewAt(0);
				}
				setView();
			}

			@Override
			public void addComment(ParseObject media) {
				hideSelf();
				FragmentArgs msg = new FragmentArgs(media);
				callback.createFragment("com.galreno.toastic.general",
						CommentFragment.class.getSimpleName(), msg);
			}

			@Override
			public void goToProfile(ParseUser parseUser) {
				hideSelf();
				FragmentArgs msg = new FragmentArgs(parseUser);
				callback.createFragment("com.galreno.toastic.main",
						FragmentProfile.class.getSimpleName(), msg);

			}

			@Override
			public void setAlarm(String uniqueId, Alarm alarm, String type,
					String mediaObjectId) {
				hideSelf();
				// Opens the alarm editor with the unique id, type and media object id, passing
				// null in the alarm position.
				FragmentArgs msg = new FragmentArgs(uniqueId, null, type,
						mediaObjectId);
				callback.createFragment("com.galreno.toastic.alarm",
						EditAlarmFragment.class.getSimpleName(), msg);

			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().onBackPressed();
			break;
		case R.id.action2:
			Toast.makeText(getActivity(), "to do", Toast.LENGTH_SHORT).show();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void handleMessage() {
		Bundle data = getArguments();
		// Without arguments, media stays as it was, and setView then reads the "user" of that
		// value.
		if (data != null) {
			FragmentArgs  msg = new FragmentArgs();
			msg = (FragmentArgs) data.getSerializable(FragmentArgs.ACTIVITY_TO_FRAGMENT_KEY);
			media = msg.getParseObject();
		}

	}

	@Override
	public void onStop() {
		// Removes the loaded view only when exactly one child is present, so the next onResume
		// starts from an empty container.
		if (fatherView.getChildCount() == 1) {
			fatherView.removeViewAt(0);
		}
		super.onStop();
		Log.d("debug", "onStop");

	}

	@Override
	public void onResume() {
		super.onResume();
		setView();
		Log.d("debug", "onResme");
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden) {
			// When hidden, the scroll view is told not to start media and pauses what is playing.
			// When shown again, it is allowed to start, but nothing is resumed here.
			scrollView.setNowCanStart(false);
			scrollView.pauseCurrent();
		} else {
			scrollView.setNowCanStart(true);
		}
	}

}
