/*
 * Shows the alarms from AlarmScheduler's cursor in a SlideListView and routes the user's actions.
 * A swipe deletes the row at its position through the adapter. A tap loads that alarm and its
 * stored details, then swaps this tab for the alarm editor. The list queries a fresh cursor each
 * time the fragment is shown again, so changes made while it was hidden appear.
 */
package com.galreno.toastic.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.galreno.morningdj.R;
import com.galreno.toastic.alarm.AlarmDatabase;
import com.galreno.toastic.alarm.AlarmListAdapter;
import com.galreno.toastic.alarm.EditAlarmFragment;
import com.galreno.toastic.alarm.SlideListView;
import com.galreno.toastic.deskclock.Alarm;
import com.galreno.toastic.deskclock.AlarmScheduler;
import com.galreno.toastic.general.BaseFragment;
import com.galreno.toastic.general.FragmentArgs;

/**
 * The alarm list tab: every alarm with its time, days, note and DJ. Its sticker turns it on and
 * off, a swipe deletes it, a tap opens it in the editor.
 */
public class FragmentAlarmList extends BaseFragment {

	private SlideListView listView;
	private AlarmListAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.fragment_alarmlist, container, false);
		listView = (SlideListView) view.findViewById(R.id.alarmlist_listview);
		adapter = new AlarmListAdapter(getActivity(), AlarmScheduler.getAlarmsCursor(getActivity()));
		listView.setAdapter(adapter);
		listView.setRemoveListener(new SlideListView.OnItemRemoveListener() {
			@Override
			public void removeItem(SlideListView.SwipeDirection direction, int position) {
				adapter.deleteAlarm(position);
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The row id from the cursor is the alarm's id, narrowed to int for the scheduler
				// lookup.
				Alarm alarm = AlarmScheduler.getAlarm(getActivity(), (int) id);
				// The database is opened only to read the three extra fields the editor needs, and
				// it is closed before navigating away.
				AlarmDatabase db = new AlarmDatabase(getActivity());
				FragmentArgs args = new FragmentArgs(db.getUniqueId(alarm.id), alarm, db.getType(alarm.id),
						db.getMediaObjectId(alarm.id));
				db.close();
				// Hiding rather than removing keeps this fragment alive, so onHiddenChanged(false)
				// can refresh the list when it is shown again.
				hideSelf();
				callback.createFragment("com.galreno.toastic.alarm", EditAlarmFragment.class.getSimpleName(), args);
			}
		});
		return view;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			adapter.changeCursor(AlarmScheduler.getAlarmsCursor(getActivity()));
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The activity's items stay (hidden): the screens opened over this tab read them.
		for (int i = 0; i < menu.size(); i++) {
			menu.getItem(i).setVisible(false);
		}
	}
}
