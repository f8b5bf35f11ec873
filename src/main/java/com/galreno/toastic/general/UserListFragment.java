/*
 * Shows one of three user lists (wake, follower or following) for a given user, with a follow
 * checkbox on each row; tapping a row opens that user's profile. handleMessage reads the list type
 * and the target user from the fragment arguments and sets the title. loadFriendships fetches the
 * relationship rows for that type, takes the other user from each row, drops incomplete rows and
 * seeds statusMap. loadFriendStatus then merges in the signed-in user's follow statuses and
 * attaches the adapter. friendships and users are kept index-aligned, because wake rows read their
 * count and date from friendships at the same position.
 */
package com.galreno.toastic.general;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class UserListFragment extends BaseFragment {
    
    private ListView listView;
    
    // shared data
    private String listType;
    /**
     * Relationship rows in the same order as users; index i in one always matches index i in the
     * other.
     */
    private ArrayList<ParseObject> friendships;
    private ArrayList<ParseUser> users;
    /**
     * Maps uniqueId to follow status: 1 for the signed-in user, 2 for not followed, or the queried
     * value, where 3 or more shows as checked.
     */
    private HashMap<String, Integer> statusMap;
    private ParseUser user;
    private DisplayImageOptions imageOptions;
    private RelationshipHandler friendshipService;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        setHasOptionsMenu(true);

        // Avatars are drawn with a rounded border and fallback drawables. RGB_565 with in-sample
        // scaling keeps the decoded bitmaps small.
        imageOptions = new DisplayImageOptions.Builder()
        .displayer(new RoundedBorderDisplayer(50f,2f,-1))
        .showImageOnLoading(R.drawable.no_photo)
        .showImageForEmptyUri(R.drawable.ic_empty)
        .showImageOnFail(R.drawable.ic_error)
        .cacheOnDisk(true)
        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
        .considerExifParams(true)
        .bitmapConfig(Bitmap.Config.RGB_565)
        .build();
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_socialcount, container, false);
        listView = (ListView) v.findViewById(R.id.follow_listview);
        
        // shared data objects
        friendshipService = new RelationshipHandler();
        
        // The load reads listType and user, so handleMessage must have set them before this runs.
        loadList();
        return v;
    }
    
    @Override
    public void handleMessage() {
        LogUtil.info("fragmentFollow", "handleMessage");
        FragmentArgs ma = new FragmentArgs();
        ma = (FragmentArgs) getArguments().getSerializable(FragmentArgs.ACTIVITY_TO_FRAGMENT_KEY);
        this.listType = ma.getWakerListType();
        this.user = ma.getUser();
        // The title depends on the list type; a type matching none of the three leaves the title
        // unchanged.
        if (listType.equals(FragmentArgs.TYPE_WAKE)) {
            getSupportActionBar().setTitle("Wake up list");
        } else if (listType.equals(FragmentArgs.TYPE_FOLLOWER)) {
            getSupportActionBar().setTitle("Follower");
        } else if (listType.equals(FragmentArgs.TYPE_FOLLOWING)) {
            getSupportActionBar().setTitle("Following");
        }
        
    }
    
    private void loadList() {
        
        // async load the friendship list, then check the follow status of the
        // listed users from its handler
        
        loadFriendships();
        
    }
    
    @SuppressWarnings("unchecked")
    private void loadFriendships() {
        
        UserDataHandler userTableHandler = new UserDataHandler();
        
        // Bound to the creating thread's Looper, so the reply is handled on that thread.
        Handler handler = new Handler() {
            
            public void handleMessage(Message msg) {
                
                if (msg.getData() != null) {

                    // The result is stored in the bundle under the list type itself, for example
                    // following.
                    friendships = (ArrayList<ParseObject>) msg.getData().getSerializable(listType);
                    // A null list stops the chain here, so no adapter is attached and the list
                    // stays empty.
                    if (friendships != null) {
                        statusMap = new HashMap<String, Integer>();
                        users = new ArrayList<ParseUser>(friendships.size());
                        for (int i = 0; i < friendships.size(); i++) {
                            if(listType.equals("following"))
                            {
                                // For following the listed user is user2, otherwise user1. An
                                // incomplete row is removed and i is stepped back so the next row
                                // is not skipped: for [A, B, C] with B missing a name, B goes at
                                // i=1, i drops to 0 then rises to 1, and C is checked next,
                                // leaving users [A, C] aligned with friendships [A, C].
                                if(friendships.get(i).getParseUser("user2").getString("userName")!=null&&friendships.get(i).getParseUser("user2").getString("uniqueId")!=null)
                                    users.add(friendships.get(i).getParseUser("user2"));
                                else
                                    friendships.remove(i--); // rows stay at the same position as users
                            }
                            else {
                                if(friendships.get(i).getParseUser("user1").getString("userName")!=null&&friendships.get(i).getParseUser("user1").getString("uniqueId")!=null)
                                    users.add(friendships.get(i).getParseUser("user1"));
                                else
                                    friendships.remove(i--);
                            }
                        }
                        
                        // Seeds every remaining user, so getView always finds an entry, even if
                        // the status query returns nothing for a user.
                        for (int i = 0; i < users.size(); i++) {
                            if (users.get(i).getString("uniqueId").equals(
                                    ParseUser.getCurrentUser().getString("uniqueId"))) {
                                statusMap.put(users.get(i).getString("uniqueId"), 1);
                            } else {
                                statusMap.put(users.get(i).getString("uniqueId"), 2);
                            }
                        }

                        
                        // The status query starts only after users is built, because it takes that
                        // list.
                        loadFriendStatus();
                    }
                }
                super.handleMessage(msg);
            }
        };
        
        // The fetch is for the target user from the arguments, not necessarily the signed-in user,
        // and the rows come back through the handler above.
        userTableHandler.getSocialData(user, handler, true, listType, 2);
    }
    
    // check friendship status
    @SuppressWarnings("unchecked")
    public void loadFriendStatus() {
        
        Handler handler = new Handler() {
            
            public void handleMessage(Message msg) {
                msg.getData().getIntArray("friendshipList");
                
                if (msg.getData() != null) {
                    
                    ArrayList<ParseObject> status = (ArrayList<ParseObject>) msg.getData().getSerializable("status");
                    // Entries are keyed by user2's uniqueId and overwrite the seed values.
                    for (int i = 0; i < status.size(); i++) {
                        
                        statusMap.put(status.get(i).getParseUser("user2").getString("uniqueId"),
                                status.get(i).getInt("status"));
                    }
                    
                    // The adapter and the row click listener are set only after the statuses are
                    // merged.
                    listView.setAdapter(listAdapter);
                    listView.setClickable(true);
                    
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Hides this fragment, then opens FragmentProfile for the tapped row's
                            // user.
                            hideSelf();
                            FragmentArgs ma = new FragmentArgs(users.get(position));
                            callback.createFragment("com.galreno.toastic.main", FragmentProfile.class.getSimpleName(), ma);
                        }
                    });
                } else {
                    LogUtil.info("queryMultiUserData", "==null");
                }
                super.handleMessage(msg);
            }
        };
        
        friendshipService.queryFollowingStatus(users, handler);
        
    }
    
    
    private BaseAdapter listAdapter = new BaseAdapter() {
        @Override
        public boolean areAllItemsEnabled() {
            // Unlike the recommended list, these rows are enabled, so the row click listener set
            // in loadFriendStatus fires.
            return true;
        }
        
        @Override
        public int getCount() {
            return users.size();
        }
        
        @Override
        public Object getItem(int position) {
            return users.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            String objectId = users.get(position).getString("uniqueId");
            String userName = users.get(position).getString("userName");
            // Stays empty when the user has no sticker; the image options then show the empty-URI
            // drawable.
            String stickerUrl = "";
            if (users.get(position).getParseFile("sticker") != null) {
                stickerUrl = users.get(position).getParseFile("sticker").getUrl();
            }
            int status = statusMap.get(objectId);
            
            UserItemHolder viewHolder;
            
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                viewHolder = new UserItemHolder();
                
                // The layout is picked only when a view is inflated. A recycled view keeps the
                // layout it was created with, and the holder fields of the other layout stay null.
                if (listType.equals("wake")) {
                    convertView = vi.inflate(R.layout.socialcount_wakelist_child_item, null);
                    
                    viewHolder.wakeNameText = (TextView) convertView.findViewById(R.id.left_content_text1);
                    viewHolder.wakeTimeText = (TextView) convertView.findViewById(R.id.left_content_text2);
                    viewHolder.wakeCountText = (TextView) convertView.findViewById(R.id.left_content_text3);
                    
                } else {
                    convertView = vi.inflate(R.layout.socialcount_followlist_child_item, null);
                    viewHolder.nameText = (TextView) convertView.findViewById(R.id.left_content_text);
                }
                viewHolder.image = (ImageView) convertView.findViewById(R.id.left_content_image);
                viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.right_content_checkbox);
                
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (UserItemHolder) convertView.getTag();
            }
            
            // set data to the views in convertView
            
            // The row's last listener goes first, so setting the box below sends nothing.
            viewHolder.checkBox.setOnCheckedChangeListener(null);
            // 3 or more is checked, 1 is the signed-in user with the box hidden but its space
            // kept, and anything else is unchecked.
            if (status >= 3) {
                viewHolder.checkBox.setVisibility(View.VISIBLE);
                viewHolder.checkBox.setChecked(true);
            } else {
                if (status == 1) {
                    viewHolder.checkBox.setVisibility(View.INVISIBLE);
                    LogUtil.info("FragmentFollow", "myself");
                } else {
                    viewHolder.checkBox.setVisibility(View.VISIBLE);
                    viewHolder.checkBox.setChecked(false);
                }
            }
            
            if (listType.equals("wake")) {
                // Reads friendships at the same position as users; this relies on the paired
                // removal in loadFriendships.
                int wakeCount = friendships.get(position).getInt("wakeCount");
                Date date = friendships.get(position).getDate("lastWakeUpDate");
                // The pattern prints the AM/PM marker before a 24-hour hour and the minutes,
                // separated by spaces.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd a HH mm");
                String time = formatter.format(date);
                viewHolder.wakeNameText.setText(userName);
                viewHolder.wakeTimeText.setText(time);
                // Singular only for exactly one: a count of 1 shows "1 time", while 0 or 5 show "0
                // times" or "5 times".
                if(wakeCount!=1)
                viewHolder.wakeCountText.setText(wakeCount+" times");
                else
                    viewHolder.wakeCountText.setText(wakeCount+" time");

            } else {
                viewHolder.nameText.setText(userName);
            }
            
            // A fresh listener each bind captures this row's objectId and position. The map update
            // means a rebound row shows the toggle the user made.
            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    statusMap.put(objectId, isChecked ? 3 : 2); // a row bound again shows the toggle
                    if (isChecked) {
                        friendshipService.addRelationship(users.get(position));
                    } else {
                        friendshipService.deleteRelationship(users.get(position));
                    }
                    
                }
                
            });
            
            
            // Loads asynchronously; an empty stickerUrl resolves to the empty-URI placeholder.
            ImageLoader.getInstance().displayImage(stickerUrl, viewHolder.image, imageOptions);
            return convertView;
        }
        
        class UserItemHolder {
            TextView nameText;
            TextView wakeNameText;
            TextView wakeTimeText;
            TextView wakeCountText;
            ImageView image;
            CheckBox checkBox;
        }
        
    };
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        
        default:
            break;
        }
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            // Detaching stops binding while the fragment is hidden.
            listView.setAdapter(null);
        }
        else
        {
            // Rereads the type and target user, then reloads from the friendship fetch; the
            // adapter comes back once both replies have arrived.
            handleMessage();
            loadFriendships();
        }
    }
    
}
