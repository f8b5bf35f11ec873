/*
 * Shows one of three tabs of public media in a grid, fetched through MediaRepository by tab index.
 * Starting the fragment, choosing a tab and pulling to refresh each call queryMedia, whose handler
 * swaps in a new adapter once results arrive. The tab field is shared state that lets late answers
 * for a tab no longer shown be dropped. Tapping a cell or the search menu item hides this fragment
 * and asks the callback for a preview or a search fragment.
 */
package com.galreno.toastic.main;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.galreno.morningdj.R;
import com.galreno.toastic.general.BaseFragment;
import com.galreno.toastic.general.FragmentArgs;
import com.galreno.toastic.globalsearch.FragmentSearchResult;
import com.galreno.toastic.globalsearch.FragmentSingleMediaPreview;
import com.galreno.toastic.globalsearch.GlobalSearchImageAdapter;
import com.galreno.toastic.media.MediaRepository;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.parse.ParseObject;

import java.util.ArrayList;

/**
 * The global search tab: public posts of one kind (official, video, audio) in a grid; a tap
 * opens the post, the search item opens the search of people and hashtags.
 */
public class FragmentGlobalSearch extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

	/**
	 * A tab's index in this array is the value passed to queryMediaByTab, and tabs[] is sized from
	 * this array.
	 */
	private static final int[] TAB_IDS = { R.id.globalsearch_tab0, R.id.globalsearch_tab1, R.id.globalsearch_tab2 };

	private GridView gridView;
	private SwipeRefreshLayout swipeLayout;
	private TextView[] tabs = new TextView[TAB_IDS.length];
	private GlobalSearchImageAdapter adapter;
	private DisplayImageOptions options;
	private int tab = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		// Cells show the placeholder drawable while loading and when a post has no image URI.
		// RGB_565 and sampled scaling keep each grid bitmap small in memory.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.audio_record_preset)
				.showImageForEmptyUri(R.drawable.audio_record_preset).showImageOnFail(R.drawable.ic_error)
				.cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		View view = inflater.inflate(R.layout.fragment_globalsearch, container, false);
		for (int i = 0; i < TAB_IDS.length; i++) {
			tabs[i] = (TextView) view.findViewById(TAB_IDS[i]);
			tabs[i].setOnClickListener(this);
		}
		swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.globalsearch_swipeRefreshLayout);
		swipeLayout.setOnRefreshListener(this);
		gridView = (GridView) view.findViewById(R.id.globalsearch_cell);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				hideSelf();
				callback.createFragment("com.galreno.toastic.globalsearch", FragmentSingleMediaPreview.class.getSimpleName(),
						new FragmentArgs(adapter.getMedia(position)));
			}
		});
		// Starting on tab 0 both colours the labels and issues the first query.
		showTab(0);
		return view;
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < TAB_IDS.length; i++) {
			if (v.getId() == TAB_IDS[i]) {
				showTab(i);
			}
		}
	}

	private void showTab(int tab) {
		this.tab = tab;
		for (int i = 0; i < tabs.length; i++) {
			tabs[i].setTextColor(i == tab ? getResources().getColor(R.color.toastic_blue) : Color.GRAY);
		}
		queryMedia(false);
	}

	private void queryMedia(boolean fromLocal) {
		// The tab is captured when the call is made. If the user switches from tab 1 to tab 2
		// before tab 1's answer arrives, queried is 1 and tab is 2, so that answer is ignored.
		final int queried = tab;
		// A Handler made with no Looper binds to the calling thread's Looper, here the main
		// thread's, so handleMessage may touch views.
		new MediaRepository().queryMediaByTab(new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				ArrayList<ParseObject> medias = (ArrayList<ParseObject>) msg.getData().getSerializable("mediaData");
				// The refresh spinner stops for every answer, even one that is dropped or empty.
				swipeLayout.setRefreshing(false);
				// A null list leaves the previous grid in place; getActivity() is null once the
				// fragment is detached.
				if (medias != null && queried == tab && getActivity() != null) {
					adapter = new GlobalSearchImageAdapter(getActivity(), medias, options);
					gridView.setAdapter(adapter);
				}
			}
		}, fromLocal, queried);
	}

	@Override
	public void onRefresh() {
		queryMedia(false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// The activity's items stay (hidden): the screens opened over this tab read them.
		for (int i = 0; i < menu.size(); i++) {
			menu.getItem(i).setVisible(false);
		}
		inflater.inflate(R.menu.search_menu, menu);
		menu.findItem(R.id.action_search).setIcon(R.drawable.tab_globalsearch);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_search) {
			hideSelf();
			callback.createFragment("com.galreno.toastic.globalsearch", FragmentSearchResult.class.getSimpleName(), null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
