/*
 * Builds an expandable list with a fixed "random" group and a "my list" group made of the current
 * user plus the users they follow. onCreate fills the group labels and starts fetchFollowing,
 * whose Handler callback filters the fetched records, fills the second row of childNames and only
 * then attaches the adapter and expands every group. childNames, groupNames and followingUsers are
 * shared by the adapter and the click listeners, so child positions in group 1 index
 * followingUsers directly. Row clicks open a DJ list or a profile, side-image clicks open the
 * alarm editor, and a one-time showcase highlight points at a side image.
 */
package com.galreno.toastic.general;

import android.app.Activity;
import android.content.Context;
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
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galreno.morningdj.R;
import com.galreno.toastic.alarm.EditAlarmFragment;
import com.galreno.toastic.media.UserDataHandler;
import com.galreno.toastic.main.FragmentProfile;
import com.galreno.toastic.showcase.ShowcaseHelper;
import com.galreno.toastic.widget.RoundedBorderDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;

public class WakerListFragment extends BaseFragment {

	private ExpandableListView listView;
	/**
	 * The literal labels are overwritten with string resources in loadGroupNames; the array length
	 * of two fixes the adapter's group count.
	 */
	private String[] groupNames = { "Random", "MyList" };
	/**
	 * One row per group: row 0 holds a single entry, and row 1 is filled only when the following
	 * fetch returns.
	 */
	private String[][] childNames;
	/**
	 * After filtering, index 0 holds the current user and each later index holds a follow record
	 * whose followed user sits under "user2".
	 */
	private ArrayList<ParseObject> followingUsers;
	private WakerListAdapter adapter;
	private ImageView targetImage;
	private Handler handler;
	/**
	 * Cleared once the showcase has been shown, which stops further scheduling from getChildView.
	 */
	private boolean needsHighlight = true;
	/**
	 * Posted 100 ms after a child row is bound; the showcase fires only once the target image has
	 * been laid out with a nonzero height, otherwise this run does nothing and waits for the next
	 * bind to post again.
	 */
	private Runnable highlightRunnable = new Runnable () {
		public void run () {
			if (needsHighlight) {
				if (targetImage != null && targetImage.getHeight() != 0) {
					ShowcaseHelper.showShowcase(getActivity(), 
							"FragmentWakerList", targetImage, true);
					needsHighlight = false;
				}
			}
			else {
				handler.removeCallbacks(highlightRunnable);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		loadGroupNames();
	}	
	
	/**
	 * Uses getResources, so it needs the fragment to be attached, which holds by the time onCreate
	 * runs.
	 */
	private void loadGroupNames() {
		groupNames[0] = getResources().getString(R.string.random);
		groupNames[1] = getResources().getString(R.string.mylist);	

		
		// The second row is left null here and filled in by the fetchFollowing callback.
		childNames = new String[groupNames.length][];
		childNames[0] = new String[] { "Global Random" };
		childNames[0][0] = getResources().getString(R.string.random);
		fetchFollowing();
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.setHasOptionsMenu(true);
		
		View view = inflater.inflate(R.layout.fragment_wakerlist, container, false);
		
		this.listView = (ExpandableListView) view.findViewById(R.id.expan_listview);
		// A transparent drawable as the group indicator hides the expand arrow.
		listView.setGroupIndicator(getResources().getDrawable(R.color.transparent));
		
		adapter = new WakerListAdapter(getActivity());
		
		// getChildView posts highlightRunnable on this handler, so it has to exist before any row
		// is bound.
		handler = new Handler ();
		
		//need to hide self when any child is clicked
		listView.setClickable(true);
		
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				
				hideSelf();
				
				// Group 0 opens the DJ list; in group 1, child 0 opens the current user's profile
				// and any other child opens the profile of that follow record's "user2".
				if (groupPosition == 0) {
					callback.createFragment("com.galreno.toastic.general", DjListFragment.class.getSimpleName(), null);
				}
				else {
					FragmentArgs msg;
					if (childPosition == 0) {
						msg = new FragmentArgs (ParseUser.getCurrentUser());
					}
					else {
						msg = new FragmentArgs(followingUsers.get(childPosition).getParseUser("user2"));
					}
					
					callback.createFragment("com.galreno.toastic.main", FragmentProfile.class.getSimpleName(),
							msg);
				}
			
			// Returning false reports the click as not handled to the list view.
			return false;
			}
		});
		
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
			
	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);
		
		// Assumes the inherited menu already has at least three items; otherwise getItem throws.
		MenuItem item2 = menu.getItem(2);
		item2.setVisible(true);
		
		//set button image
		item2.setIcon(R.drawable.nav_add_friend);
		
		item2.setVisible(false);
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ret = true;
		
		switch (item.getItemId()) {
		case android.R.id.home: 

			getActivity().onBackPressed();
			break;
			
		case R.id.action2:
			//Add Friend
			Toast.makeText (getActivity(), "to do", Toast.LENGTH_SHORT).show();
			break;

		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	/**
	 * Requests the current user's "following" data and handles the reply on a Handler tied to the
	 * calling thread's looper, which is the UI thread when called from onCreate or
	 * onHiddenChanged.
	 */
	private void fetchFollowing() {
		UserDataHandler userTableHandler = new UserDataHandler();
		Handler handler = new Handler() {			
			public void handleMessage(Message msg) {				
				if (msg.getData() != null) {
					followingUsers = (ArrayList<ParseObject>)msg.getData().getSerializable("following");
					
					// Capacity is one more than the fetched count because the current user is put
					// first.
					ArrayList<ParseObject> tmp = new ArrayList<ParseObject> (followingUsers.size()+1);
					tmp.add(ParseUser.getCurrentUser());
					for (int i =0; i < followingUsers.size(); i++) {
						// Entries whose followed user has no userName or uniqueId are dropped, so
						// positions refer to the filtered list, not the fetched one.
						if (followingUsers.get(i).getParseUser("user2").getString("userName") == null || followingUsers.get(i).getParseUser("user2").getString("uniqueId") == null) {
							continue;
						}
						tmp.add(followingUsers.get(i));
					}
					followingUsers = tmp;
					
					int i;
					
					if (followingUsers != null) {
						childNames[1] = new String[followingUsers.size()];
						// Child 0 of group 1 stands for the current user and is labelled with
						// ToasticApplication.parseUserId rather than a user name.
						childNames[1][0] = ToasticApplication.parseUserId; 
						// Starts at 1 to skip the current user; for example, three fetched records
						// with one dropped give a size of 3 and labels at indices 1 and 2.
						for (i =1; i <  followingUsers.size(); i++) {
							childNames[1][i] = followingUsers.get(i).getParseUser("user2").getString("userName");
						}

						// The adapter is attached only after childNames[1] is filled, since
						// getChildrenCount would read a null row before that.
						listView.setAdapter(adapter);
						for (i = 0; i < groupNames.length; i++) {
							listView.expandGroup(i);
						}
					}	
					else {
						childNames[1] = new String[0];
						listView.setAdapter(adapter);
						for (i = 0; i < groupNames.length; i++) {
							listView.expandGroup(i);
						}
					}
				}
				
				super.handleMessage(msg);
			}
		};
		
		// The reply arrives through the handler above, with the list stored in the bundle under
		// "following".
		userTableHandler.getSocialData(ParseUser.getCurrentUser(), handler, true, "following", 2);
		return;
	}
	
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
 
        // Each time the fragment becomes visible again it reruns handleMessage and refetches,
        // rebuilding group 1 and reattaching the adapter.
        if (!hidden) {
            handleMessage();
            fetchFollowing();
        }
    }
    
    /**
     * Caches a child row's views in the row's tag so recycled rows skip findViewById.
     */
    private class ViewHolder {
    	TextView label;
		ImageView photo;
		ImageView sideImage;
		ProgressBar progress;
		String imageUrl;
	}
    
	public class WakerListAdapter extends BaseExpandableListAdapter {


		private Context context;
		/**
		 * Built once per adapter: rounded white-bordered images, placeholder drawables for
		 * loading, empty URI and failure, disk caching and RGB_565 bitmaps.
		 */
		private DisplayImageOptions imageOptions;
		
		public WakerListAdapter(Context context) {
			this.context = context;
			imageOptions = new DisplayImageOptions.Builder()
			.displayer(new RoundedBorderDisplayer(50.0F, 1.0F, Color.WHITE))
			.showImageOnLoading(R.drawable.no_photo)
			.showImageForEmptyUri(R.drawable.ic_empty)
			.showImageOnFail(R.drawable.ic_error)
			.cacheOnDisk(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
		}
		
		@Override
		public int getGroupCount() {
			return groupNames.length;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Reads childNames directly, so the list must not bind group 1 before its row exists.
			return childNames[groupPosition].length;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return groupNames[groupPosition];
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return childNames[groupPosition][childPosition];
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are positions only, which is why hasStableIds returns false.
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			View v = convertView;
			if (convertView == null)
			{
				v = ((LayoutInflater) context
			     .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
			     inflate (R.layout.wakerist_group_item, null);
			}
			TextView groupText = (TextView) v.findViewById(R.id.left_content);
			String gname = groupNames[groupPosition];

			groupText.setText(gname);
			return v;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null)
			{
				convertView = ((LayoutInflater) context
			     .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
			     inflate (R.layout.wakerlist_child_item, null);
				
				holder = new ViewHolder();
				holder.label = (TextView) convertView.findViewById(R.id.left_content_text);
				holder.photo = (ImageView)convertView.findViewById(R.id.left_content_image);
				holder.progress = (ProgressBar) convertView.findViewById(R.id.left_content_iage_progress);
				holder.sideImage = (ImageView) convertView.findViewById(R.id.right_content_image);
				convertView.setTag(holder);
				
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Every bind while the highlight is pending retargets it to this row's side image and
			// schedules another check.
			if (needsHighlight) {
				targetImage = holder.sideImage;
				handler.postDelayed(highlightRunnable, 100);
			}
			
			// A new listener is set on each bind so the captured positions match the row the
			// recycled view now shows.
			holder.sideImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideSelf();
						
					FragmentArgs msg;
					
					// Group 0 edits an alarm for all random DJs; in group 1, child 0 targets the
					// current user's uniqueId and other children target that follow record's
					// "user2" uniqueId.
					if (groupPosition == 0) {
						msg = new FragmentArgs (null, null, "allrandom", null);
					}
					else {
						if (childPosition == 0) {
							msg = new FragmentArgs(ParseUser.getCurrentUser().getString("uniqueId"), null, "myself", null);						
						}
						else {
							msg = new FragmentArgs(followingUsers.get(childPosition).getParseUser("user2").getString("uniqueId"), null, "myfriend", null); 
						}
					}
					
					callback.createFragment("com.galreno.toastic.alarm", EditAlarmFragment.class.getSimpleName(),
							msg);
				}
			});
			
			// Hides the divider under the last child of each group, e.g. with three children only
			// position 2 gets INVISIBLE.
			if (childPosition == childNames[groupPosition].length-1)
				convertView.findViewById(R.id.line).setVisibility(View.INVISIBLE);
			else
				convertView.findViewById(R.id.line).setVisibility(View.VISIBLE);
			
			holder.label.setText(childNames[groupPosition][childPosition]);
			

			
			if (groupPosition == 0) {
				// The random row always shows a fixed drawable resource through the image loader.
				holder.imageUrl = "drawable://2130837594";
			}
			else if (groupPosition == 1) {
				ParseFile sticker;
				if (childPosition == 0) {
					sticker = ParseUser.getCurrentUser().getParseFile("sticker");
				}
				else {
					sticker = followingUsers.get(childPosition).getParseUser("user2").getParseFile("sticker");
				}
				// A user without a picture shows the empty one.
				holder.imageUrl = sticker == null ? null : sticker.getUrl();
			}
			
			// A final copy lets the loading listener toggle this row's progress bar.
			final ViewHolder capturedHolder = holder;
			
			ImageLoader.getInstance().displayImage(holder.imageUrl, holder.photo, this.imageOptions,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							capturedHolder.progress.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							capturedHolder.progress.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view,
								Bitmap loadedImage) {
							capturedHolder.progress.setVisibility(View.GONE);
						}
					}, new ImageLoadingProgressListener() {
						@Override
						public void onProgressUpdate(String imageUri, View view, int current,
								int total) {
						}
					});
			
			
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Every row is selectable; the single random row opens the random DJ list.
			return true;
		}
		
	}
}
