/*
 * Drives a two-mode search screen for users ("1") or hashtags ("2"), switched by two tab labels.
 * onCreateOptionsMenu builds the SearchView, and every submit or text change calls startSearch.
 * startSearch sends the text to UserDataHandler.searchUsers or TagHandler.searchTags with a
 * Handler. A reply matching latestSearch replaces parseUsers or parseTagNames, then setListview
 * binds the adapter for the current mode. Tapping a row hides this fragment, closes the keyboard
 * and asks the callback for a profile or hashtag screen. changeSearchMode sets the hint on
 * svEditText, which exists only after the menu is created.
 */
package com.galreno.toastic.globalsearch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galreno.morningdj.R;
import com.galreno.toastic.media.TagHandler;
import com.galreno.toastic.media.UserDataHandler;
import com.galreno.toastic.general.BaseFragment;
import com.galreno.toastic.general.FragmentArgs;
import com.galreno.toastic.main.FragmentProfile;
import com.galreno.toastic.widget.RoundedBorderDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;

public class FragmentSearchResult extends BaseFragment {

private 	EditText svEditText;
	/**
	 * Each accepted reply swaps in a fresh list rather than editing this one, and the adapters and
	 * click listeners read whatever list the field holds at that moment.
	 */
	private ArrayList<ParseUser> parseUsers = new ArrayList<ParseUser>();
	private ArrayList<ParseObject> parseTagNames = new ArrayList<ParseObject>();
	private TextView userTextView, hashtagTextView;
	private ListView listView;
	private String searchMode = "1"; // 1 for user / 2 for tag;
	private String latestSearch; // the text of the newest search; older replies are dropped
	private DisplayImageOptions options;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		options = new DisplayImageOptions.Builder()
		.displayer(new RoundedBorderDisplayer(50.0F, 2.0F, Color.WHITE))
		.showImageForEmptyUri(R.drawable.no_photo)
		.showImageOnFail(R.drawable.ic_error).cacheOnDisk(true)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
		.build();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		View view = inflater.inflate(
				R.layout.fragment_search_result, container, false);
		listView = (ListView) view.findViewById(R.id.listview);
		userTextView = (TextView) view.findViewById(R.id.user_textview);
		hashtagTextView = (TextView) view.findViewById(R.id.hashtag_textview);

		View.OnClickListener tabOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.user_textview:
					changeSearchMode("1");
					break;

				case R.id.hashtag_textview:
					changeSearchMode("2");
					break;

				default:
					break;
				}
			}
		};
		userTextView.setOnClickListener(tabOnClickListener);
		hashtagTextView.setOnClickListener(tabOnClickListener);
		init();
		return view;
	}

	private void changeSearchMode(String newMode) {
		// Tapping the tab that is already selected does nothing. A switch recolors the tabs, with
		// the selected tab in blue3, changes the hint, and rebinds the list. It does not search
		// again, so the list shows the last stored results of the new mode.
		if (!searchMode.equals(newMode)) {
			searchMode = newMode;
			if (searchMode.equals("1")) {
				userTextView.setTextColor(getActivity().getResources()
						.getColor(R.color.blue3));
				hashtagTextView.setTextColor(getActivity().getResources()
						.getColor(R.color.white));
				svEditText.setHint(getActivity().getResources().getString(
						R.string.search_user_hint));
			} else {
				userTextView.setTextColor(getActivity().getResources()
						.getColor(R.color.white));
				hashtagTextView.setTextColor(getActivity().getResources()
						.getColor(R.color.blue3));
				svEditText.setHint(getActivity().getResources().getString(
						R.string.search_hashtag_hint));
			}
			setListview();
		}
	}

	public void init() {

	}

	@Override
	public void handleMessage() {

	}
	
	/**
	 * Rows for parseUsers, each showing the "userName" string and an avatar loaded from the
	 * "sticker" file URL.
	 */
	private BaseAdapter MyUserAdapter = new BaseAdapter() {

		class ViewHolder {
			TextView leftContentText;
			ImageView leftContentImage;
		}

		@Override
		public int getCount() {
			return parseUsers.size();
		}

		@Override
		public Object getItem(int position) {
			return parseUsers.get(position);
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
		public View getView(int position, View convertView, ViewGroup parent) {
			String userName = parseUsers.get(position).getString("userName");
			String stickerUrl = "";
			// A missing sticker file throws NullPointerException in the chained call. The catch
			// turns that into an empty URL, which, with these options, makes ImageLoader show
			// no_photo.
			try {
				stickerUrl = parseUsers.get(position).getParseFile("sticker").getUrl();
			} catch (NullPointerException ex) {
				stickerUrl = "";
			}

			ViewHolder holder;
			// A row is inflated only when the list has no recycled view. Its child views are
			// cached in a holder stored as the tag, and recycled rows reuse that holder without
			// another findViewById.
			if (convertView == null) {
				LayoutInflater mLayoutInflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				holder = new ViewHolder();
				convertView = mLayoutInflater.inflate(
						R.layout.search_user_child_item, null);
				holder.leftContentText = (TextView) convertView
						.findViewById(R.id.left_content_text);
				holder.leftContentImage = (ImageView) convertView.findViewById(R.id.left_content_image);
		
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.leftContentText.setText(userName);
			ImageLoader.getInstance().displayImage(stickerUrl,
					holder.leftContentImage, options);
			return convertView;
		}

	};
	/**
	 * Rows for parseTagNames, each showing only the "tagName" string.
	 */
	private BaseAdapter MyHashtagAdapter = new BaseAdapter() {

		class ViewHolder {
			TextView leftContentText;
		}

		@Override
		public int getCount() {
			return parseTagNames.size();
		}

		@Override
		public Object getItem(int position) {
			return parseTagNames.get(position);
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
		public View getView(int position, View convertView, ViewGroup parent) {
			String tagName = parseTagNames.get(position).getString("tagName");
			int tagMediaCount = parseTagNames.get(position).getInt("mediaCount");
			ViewHolder holder;
			if (convertView == null) {
				LayoutInflater mLayoutInflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				holder = new ViewHolder();
				convertView = mLayoutInflater.inflate(
						R.layout.search_hashtag_child_item, null);
				holder.leftContentText = (TextView) convertView
						.findViewById(R.id.left_content_text);
		
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.leftContentText.setText(tagName);
		
			return convertView;
		}

	};

	/**
	 * Sets the adapter again on each call, so the list redraws from the current list field. The
	 * click listener looks up the tapped position in that same field when the click happens.
	 */
	private void setListview() {
		if (searchMode.equals("1")) {
			listView.setAdapter(MyUserAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					hideSelf();
					closeKeyboard();
					FragmentArgs com1 = new FragmentArgs(
							parseUsers.get(position));
					// The tapped ParseUser travels to the profile screen inside FragmentArgs.
					callback.createFragment("com.galreno.toastic.main", FragmentProfile.class.getSimpleName(), com1);
				}
			});
		} else {
			listView.setAdapter(MyHashtagAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					hideSelf();
					closeKeyboard();
					FragmentArgs com1 = new FragmentArgs(parseTagNames.get(position));
					// The tapped tag object becomes the argument that
					// FragmentHashtagSearch.handleMessage reads as its hashtagObject.
					callback.createFragment("com.galreno.toastic.globalsearch", FragmentHashtagSearch.class.getSimpleName(), com1);
				}
				
			});
		}
	}

	/**
	 * Hides the soft keyboard using the window token of this fragment's root view.
	 */
	private void closeKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.search_menu, menu);
		MenuItem item = menu.findItem(R.id.action_search);
		item.setIcon(R.drawable.tab_alarmlist);
		// Built in code with the action bar's themed context so it matches the bar. Its inner
		// EditText is found by the appcompat search_src_text id so the text and hint colors can be
		// styled.
		SearchView sv = new SearchView(getSupportActionBar()
				.getThemedContext());
		svEditText = (EditText) sv.findViewById(R.id.search_src_text);
		svEditText.setTextColor(Color.WHITE);
		svEditText.setHint(getActivity().getResources().getString(
				R.string.search_user_hint));
		svEditText.setHintTextColor(getActivity().getResources().getColor(
				R.color.gray));
 		 
		// Expands the search box at once and forces the keyboard up, so the user can type as soon
		// as the menu appears.
		sv.setIconified(false);
		sv.requestFocusFromTouch();
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
	
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 
				InputMethodManager.HIDE_IMPLICIT_ONLY);
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		// The SearchView replaces the menu item's own view and is always shown in the action bar.
		MenuItemCompat.setActionView(item, sv);
		sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String text) {
				closeKeyboard();
				startSearch(text);
				// Returning false leaves the default submit handling to SearchView.
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				System.out.println("tap");
				// Each keystroke issues a search. Only the newest search's reply sets the list.
				startSearch(newText);
				return false;

			}

		});
	}

	/**
	 * Which list a reply fills depends on the mode when the search starts, but setListview binds
	 * the mode current when the reply arrives. For example, typing "a" then "ab" sets latestSearch
	 * to "ab". A late reply for "a" fails text.equals(latestSearch) and is dropped.
	 */
	private void startSearch(final String text) {
		latestSearch = text;
		if (searchMode.equals("1")) {
			
			Handler handler = new Handler() {
				@SuppressWarnings("unchecked")
				public void handleMessage(Message msg) {
					// 在此接收返回的数据，实现你想要的功能
					System.out.println("handler in ");
					ArrayList<ParseUser> user = (ArrayList<ParseUser>) msg
							.getData().getSerializable("user");
					if (user != null && text.equals(latestSearch)) {
						// Copies the reply into a new list sized to match, so 5 users give a list
						// of capacity 5.
						parseUsers = new ArrayList<ParseUser>(user.size());
						for (int i = 0; i < user.size(); i++) {
							parseUsers.add(user.get(i));
						}
						setListview();
					} else {
						System.out.println("user == null");
					}
					super.handleMessage(msg);
				}
			};
			UserDataHandler.searchUsers(text, handler);
		} else {
			
			Handler handler = new Handler() {
				@SuppressWarnings("unchecked")
				public void handleMessage(Message msg) {
					ArrayList<ParseObject> tagNames = (ArrayList<ParseObject>) msg
							.getData().getSerializable("tagNames");
					if (tagNames != null && text.equals(latestSearch)) {
						parseTagNames = new ArrayList<ParseObject>(tagNames.size());
						for (int i = 0; i < tagNames.size(); i++) {
							parseTagNames.add(tagNames.get(i));
						}
						setListview();
					} else {
						System.out.println("tag == null");

					}
					super.handleMessage(msg);
				}
			};
			TagHandler.searchTags(text, handler);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// 向后返回父folder
		case android.R.id.home:
			closeKeyboard();
			getActivity().onBackPressed();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	@Override
	public void onStop() {
		// Hides any keyboard left open by the search box before the fragment stops.
		closeKeyboard();
		super.onStop();
	}

	class ViewHolder {
		ImageView leftContentImage;
		TextView leftContentText;
		TextView leftContentText2;
	}

}
