/*
 * Shows the media tagged with one hashtag as a grid of images. handleMessage takes the hashtag
 * ParseObject from the fragment arguments. onCreateView builds the grid and calls queryMediaData.
 * TagHandler.getTagMedia replies through a Handler with a "mediaData" list, which becomes the
 * grid's adapter. Tapping a cell hides this fragment and asks the host callback to open a
 * single-media preview of that cell's media.
 */
package com.galreno.toastic.globalsearch;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.galreno.morningdj.R;
import com.galreno.toastic.general.FragmentArgs;
import com.galreno.toastic.media.TagHandler;
import com.galreno.toastic.widget.LogUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.parse.ParseObject;

import java.util.ArrayList;

public class FragmentHashtagSearch extends FragmentAbsListViewBase
implements SwipeRefreshLayout.OnRefreshListener {

	private SwipeRefreshLayout swipeLayout;
	/**
	 * Shared with every adapter built from a reply: placeholder while loading or for an empty URI,
	 * error image on failure, disk caching, and RGB_565 bitmaps, which use 2 bytes per pixel
	 * instead of 4.
	 */
	private DisplayImageOptions options;
	/**
	 * Stays null until the first non-null query reply arrives, and the click listener reads media
	 * from it.
	 */
	GlobalSearchImageAdapter globalSearchImageAdapter;
	private ParseObject hashtagObject;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.audio_record_preset)
				// resource or drawable
				.showImageForEmptyUri(R.drawable.audio_record_preset)
				// resource or drawable
				.showImageOnFail(R.drawable.ic_error) // resource or drawable
				.cacheOnDisk(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
				.build();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.fragment_globalsearch_tag,
				container, false);
		// 刷新动作监听器
		swipeLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.globalsearch_swipeRefreshLayout);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setColorScheme(android.R.color.white,
				android.R.color.holo_green_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_red_light);

		listView = (GridView) view.findViewById(R.id.globalsearch_cell);
		((GridView) listView)
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// 当前fragment hide
						hideSelf();
						// The grid position indexes the same list the adapter was built from, so
						// cell 3 opens the fourth media object in the reply.
						FragmentArgs media = new FragmentArgs(
								globalSearchImageAdapter.getMedia(position));
						callback.createFragment("com.galreno.toastic.globalsearch",
								FragmentSingleMediaPreview.class.getSimpleName(),
								media);
					}
				});
		// Runs on every view creation, so returning to this fragment refetches and rebuilds the
		// adapter.
		queryMediaData();
		return view;
	}

	@Override
	public void handleMessage() {
		LogUtil.info("fragmentHashtag", "handleMessage");
		FragmentArgs msg = new FragmentArgs();
		Bundle data = getArguments();
		msg = (FragmentArgs) data
				.getSerializable(FragmentArgs.ACTIVITY_TO_FRAGMENT_KEY);
		// queryMediaData sends this object to TagHandler, and only this method assigns it, so this
		// must run before onCreateView for the query to name a hashtag.
		hashtagObject = msg.getParseObject();

	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			//向后返回父folder
			case android.R.id.home:
				// The action bar's up button acts like the back key.
				getActivity().onBackPressed();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	public void queryMediaData(){
		// A no-argument Handler binds to the looper of the thread that creates it, here the thread
		// running onCreateView, so the reply is handled there and can set the grid adapter.
		Handler handler = new Handler() {
			@SuppressWarnings("unchecked")
			public void handleMessage(Message msg) {
				ArrayList<ParseObject> medias = (ArrayList<ParseObject>) msg
						.getData().getSerializable("mediaData");
				// A null list leaves the grid as it was and only logs.
				if (medias != null) {
					globalSearchImageAdapter=
							new GlobalSearchImageAdapter(getActivity(), medias,
									options);
					((GridView) listView).setAdapter(globalSearchImageAdapter);
				} else {
					LogUtil.info("queryUserData", "==null");

				}
				super.handleMessage(msg);
			}
		};
		TagHandler.getTagMedia(hashtagObject, handler);
	}
}
