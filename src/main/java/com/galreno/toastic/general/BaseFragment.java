package com.galreno.toastic.general;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

/**
 * The app's fragments: the activity that holds them is their AlarmCallback, the arguments are
 * read in handleMessage before the view is made, and hideSelf hides the fragment before the
 * next screen opens over it.
 */
public class BaseFragment extends Fragment implements View.OnClickListener {

	/** What a fragment asks of the activity that holds it (ActivityMain). */
	public interface AlarmCallback {
		void createFragment(String packagename, String className, FragmentArgs communication);

		void createActivity(String packagename, String className, FragmentArgs communication);

		void createAlarm(String classname, FragmentArgs communication);

		void alarmIsCreated();

		void mediaIsUpload(String classname, FragmentArgs communication);
	}

	/** Hears the path of an image that was picked or made. */
	public interface ImagePathListener {
		void onImagePathReceived(String path);
	}

	protected AlarmCallback callback;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof AlarmCallback)
			callback = (AlarmCallback) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handleMessage();
	}

	/** Reads the fragment's arguments; runs before onCreateView. */
	public void handleMessage() {
	}

	/** The holding activity's action bar (appcompat's: the platform one is null there). */
	protected ActionBar getSupportActionBar() {
		return ((ActionBarActivity) getActivity()).getSupportActionBar();
	}

	public void hideSelf() {
		if (getFragmentManager() != null)
			getFragmentManager().beginTransaction().hide(this).commitAllowingStateLoss();
	}

	@Override
	public void onClick(View v) {
	}
}
