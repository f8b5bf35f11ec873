/*
 * Shows the DJs the current user follows as a checkable list, and saves the checked ones to
 * preferences. onCreateView builds the image options and the list, then load asks UserDataHandler
 * for the "following" data. When it arrives, the Handler fills djs, rebuilds checkedStates from
 * the saved "randomList" preferences through restoreChecked, and attaches the adapter. The adapter
 * writes each row's checkbox into checkedStates by position, and the done menu item turns the
 * checked rows into a JSON array of "uniqueId" objects. Tapping a row instead opens that DJ's
 * profile.
 */
package com.galreno.toastic.general;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galreno.morningdj.R;
import com.galreno.toastic.media.RelationshipHandler;
import com.galreno.toastic.media.UserDataHandler;
import com.galreno.toastic.main.FragmentProfile;
import com.galreno.toastic.widget.LogUtil;
import com.galreno.toastic.widget.RoundedBorderDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DjListFragment extends BaseFragment {
	private ListView listView;
	private String userId;
	private RelationshipHandler helper;
	/**
	 * Each element is a relationship object whose "user2" user is the followed DJ; name, avatar
	 * and uniqueId are all read from that user.
	 */
	private ArrayList<ParseObject> djs;
	/**
	 * Parallel to djs by index, true where that row is checked; it is only assigned in
	 * restoreChecked, with length djs.size().
	 */
	private boolean[] checkedStates;
	private DisplayImageOptions imageOptions;

	public DjListFragment() {
		// Stays empty unless handleMessage finds a FragmentArgs argument with a non-null type.
		userId = "";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		// Avatars get a rounded white border, empty URLs and failed loads fall back to local
		// drawables, and RGB_565 with in-sample scaling keeps decoded bitmaps small.
		imageOptions = new DisplayImageOptions.Builder()
				.displayer(new RoundedBorderDisplayer(50, (float) 2.0, Color.WHITE))
				.showImageForEmptyUri(R.drawable.no_photo) // resource
				.showImageOnFail(R.drawable.ic_error) // resource
				.cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		View view = inflater.inflate(R.layout.fragment_djlist, container, false);
		listView = (ListView) view.findViewById(R.id.dj_listview);
		helper = new RelationshipHandler();
		load();
		return view;
	}

	public void load() {
		loadFollowing();
	}

	private void loadFollowing() {
		UserDataHandler userDataHandler = new UserDataHandler();
		// The Handler is created on the thread running onCreateView, so handleMessage runs there
		// and can touch listView directly.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.getData() != null) {
					djs = (ArrayList<ParseObject>) msg.getData().getSerializable(
							"following");
					if (djs != null) {
						// restoreChecked must run before the adapter is attached, because getView
						// indexes checkedStates by the same positions as djs.
						restoreChecked();
						listView.setAdapter(adapter);
						listView.setClickable(true);
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
								  hideSelf();
								  // The row's "user2" user is passed on, so the profile opened is
								  // the followed DJ's.
								  FragmentArgs msg = new FragmentArgs(djs.get(position).getParseUser("user2"));
								  callback.createFragment("com.galreno.toastic.main", FragmentProfile.class.getSimpleName(), msg);
							}
						});
					}
				}
				super.handleMessage(msg);
			}
		};
		// The handler above reads the result from the message bundle under the same "following"
		// key.
		userDataHandler.getSocialData(ParseUser.getCurrentUser(), handler, true,
				"following", 2);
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
			if (msg != null && msg.getType() != null) {
				userId = msg.getType();
			}
		}
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    super.onCreateOptionsMenu(menu, inflater);
	    // Clearing first drops items added by others, so only the inflated done item remains.
	    menu.clear();
	    inflater.inflate(R.menu.done, menu);
	    final MenuItem item = menu.findItem(R.id.edit_done);
	    final Menu m = menu;
	    // A custom action view does not route clicks to onOptionsItemSelected by itself, so this
	    // listener forwards them as a selection of the same item id.
	    item.getActionView().setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            m.performIdentifierAction(item.getItemId(), 0);
	        }
	    });
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	  switch (item.getItemId()) {
	    case android.R.id.home:
				getActivity().onBackPressed();
	      return true;	    	
	    case R.id.edit_done:
	    	// Example: with three DJs and checkedStates {true, false, true}, a two-element array
	    	// of {"uniqueId": ...} objects for rows 0 and 2 is saved under "id", replacing any
	    	// earlier list.
	    	try {
		    	SharedPreferences preferences = getActivity().getSharedPreferences("randomList", Context.MODE_PRIVATE);
		    	JSONArray groupArray = new JSONArray();
		    	for (int i = 0; i < checkedStates.length; i++) {
		    		if (checkedStates[i]) {
		    			try {
		    				LogUtil.info( "Dev", "find22");
		    				JSONObject jsonObject =  new JSONObject();		    				
		    				jsonObject.put("uniqueId", djs.get(i).getParseUser("user2").getString("uniqueId"));
		    				groupArray.put(jsonObject);
		    			} catch (JSONException e1) {
		    				e1.printStackTrace();
		    			}
		    		}
		    	}
		    	// commit writes synchronously, so the list is stored before the back navigation
		    	// that follows.
		    	preferences.edit().putString("id", groupArray.toString()).commit();
	    		getActivity().onBackPressed();
	    	    return true;
	    	} catch (Exception e) {
	    		LogUtil.info("debug",	"djlist still need fix");
	    	}
	    default:
	      break;
	    }

	  return super.onOptionsItemSelected(item);
	}	
	
	/**
	 * Row count and items come straight from djs, so the adapter is only attached after djs is
	 * set; item ids are simply positions.
	 */
	private BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return djs.size();
		}

		@Override
		public Object getItem(int position) {
			return djs.get(position);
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
		public View getView(final int position, View convertView, ViewGroup parent) {
		  DjListHolder holder;
		  String userName = djs.get(position).getParseUser("user2").getString("userName");
		  String url = djs.get(position).getParseUser("user2").getParseFile("sticker").getUrl();
		  if (convertView == null) {
		    LayoutInflater layoutInflator = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    holder = new DjListHolder();
		    convertView = layoutInflator.inflate(R.layout.random_list_child_item, null);
		    holder.avatar = (ImageView) convertView.findViewById(R.id.left_content_image);
		    holder.nameText = (TextView) convertView.findViewById(R.id.left_content_text);
		    holder.checkBox = (CheckBox) convertView.findViewById(R.id.right_content_checkbox);
		    convertView.setTag(holder);
		  } else {
		    holder = (DjListHolder) convertView.getTag();
		  }
		  ImageLoader.getInstance().displayImage(url, holder.avatar, imageOptions,	new SimpleImageLoadingListener());
		  holder.nameText.setText(userName);		  
		  // The new listener captures this call's position and replaces any listener left from the
		  // row's earlier position.
		  holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			      checkedStates[position] = isChecked;
			    }
			  });
		  // set after the listener so a recycled row does not write into its old position
		  holder.checkBox.setChecked(checkedStates[position]);
		  return convertView;
		}
	};
	class DjListHolder {
		ImageView avatar;
		TextView nameText;
		TextView subtitleText;
		CheckBox checkBox;
	}
	
	/**
	 * Marks a row checked when its DJ's uniqueId appears in the saved JSON array. Example: stored
	 * [{"uniqueId":"b"}] and DJs with uniqueIds a, b, c give {false, true, false}. An empty saved
	 * array returns right after allocation, leaving every row unchecked.
	 */
	private void restoreChecked() {
  	try {
  		checkedStates = new boolean[djs.size()];
	  	SharedPreferences preferences = getActivity().getSharedPreferences("randomList", Context.MODE_PRIVATE);
	  	JSONArray groupArray = null;
	  	try {
				// The "[]" default makes a first run behave like an empty saved list.
				groupArray = new JSONArray(preferences.getString("id", "[]"));
				if (groupArray.length() == 0) {
					return;
				}
			} catch (JSONException e1) {
				e1.printStackTrace();				
			}
    	for( int i = 0; i < djs.size(); i++) {
    		checkedStates[i] = false;
    		for(int j = 0; j < groupArray.length(); j++) {
    			// An entry without uniqueId leaves this null, and equals(null) is false, so that
    			// entry matches no row.
    			String uniqueId = null;
    			try {
						uniqueId = groupArray.getJSONObject(j).getString("uniqueId");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
    			if (djs.get(i).getParseUser("user2").getString("uniqueId").equals(uniqueId)) {
    				checkedStates[i] = true;
    				// Stops at the first match, so duplicate entries in the saved array change
    				// nothing.
    				break;
    			}
    		}
    	}
	} catch (Exception e) {
		LogUtil.info("debug",	"djlist still need fix");
	}
	}
}
