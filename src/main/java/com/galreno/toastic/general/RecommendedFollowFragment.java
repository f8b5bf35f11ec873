/*
 * Shows a list of recommended users with a follow checkbox on each row, and follows or unfollows a
 * user when its box is toggled. handleMessage takes the user list from the fragment arguments.
 * buildStatusMap seeds a status for each user, then loadFriendStatus asks the relationship service
 * for follow statuses in the background and merges the replies into the same map, keyed by
 * uniqueId. The adapter is attached only after that merge, and every row bind reads both users and
 * statusMap. Hiding the fragment detaches the adapter; showing it again rereads the arguments and
 * repeats the whole load.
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galreno.morningdj.R;
import com.galreno.toastic.media.RelationshipHandler;
import com.galreno.toastic.widget.LogUtil;
import com.galreno.toastic.widget.RoundedBorderDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;

public class RecommendedFollowFragment extends BaseFragment {
    
    private String title;
    private ListView listView;
    
    // shared data
    private ArrayList<ParseUser> users;
    /**
     * Maps each listed user's uniqueId to a follow status: 1 for the signed-in user, 2 for not
     * followed, or the value returned by the relationship query. The adapter shows 3 or more as a
     * checked box.
     */
    private HashMap<String, Integer> statusMap;
    private ParseUser user;
    private DisplayImageOptions imageOptions;
    private RelationshipHandler friendshipService;
    /**
     * Kept in a field so the action view's click listener can forward taps using this item's id.
     */
    private MenuItem doneMenuItem;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        // Without this, onCreateOptionsMenu is not called and the done item never appears.
        setHasOptionsMenu(true);

        // Avatars are drawn with a rounded border, with separate drawables for loading, a missing
        // URL and a failed load. RGB_565 uses 2 bytes per pixel instead of 4, and in-sample
        // scaling decodes at a reduced size, so long lists hold less bitmap memory.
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
        
        //shared data objects
        friendshipService = new RelationshipHandler();
        
        // users must already hold the list from handleMessage at this point, because
        // buildStatusMap loops over it directly.
        buildStatusMap();
        
        return v;
    }
    
    @Override
    public void handleMessage() {
        LogUtil.info("fragmentFollow", "handleMessage");
        FragmentArgs ma = new FragmentArgs();
        // The FragmentArgs built on the line above is replaced by the object serialized under
        // ACTIVITY_TO_FRAGMENT_KEY.
        ma = (FragmentArgs) getArguments().getSerializable(FragmentArgs.ACTIVITY_TO_FRAGMENT_KEY);
        // Replacing users changes what getCount, getView and buildStatusMap all see, so the status
        // map has to be rebuilt after this runs.
        this.users = ma.getRecommendList();
        LogUtil.info("recomendList.size()", users.size() + " ");
    }
    
    private void buildStatusMap() {
        statusMap = new HashMap<String, Integer>();
        // Example: for users [a, me, c], where me carries the signed-in user's uniqueId, the map
        // becomes {a:2, me:1, c:2} before any query result arrives. Users that share a uniqueId
        // collapse into one entry.
        for (int i = 0; i < users.size(); i++) {
            if (users.get(i).getString("uniqueId").equals(
                    ParseUser.getCurrentUser().getString("uniqueId"))) {
                statusMap.put(users.get(i).getString("uniqueId"), 1);
            } else {
                statusMap.put(users.get(i).getString("uniqueId"), 2);
            }
        }
        // Seeding comes first so that every row has an entry even if the query returns nothing for
        // it; getView unboxes statusMap.get and needs a value there.
        loadFriendStatus();
    }
    
    // check friendship
    @SuppressWarnings("unchecked")
    public void loadFriendStatus() {
        
        // A Handler made with no Looper argument is bound to the thread that creates it, so
        // handleMessage runs on that thread and may touch listView.
        Handler handler = new Handler() {
            
            public void handleMessage(Message msg) {
                msg.getData().getIntArray("friendshipList");
                
                if (msg.getData() != null) {
                    
                    // Each returned object overwrites the seed value for user2's uniqueId. For
                    // example, a row with status 3 for user c changes c's entry from 2 to 3, so
                    // c's box renders checked.
                    ArrayList<ParseObject> status = (ArrayList<ParseObject>) msg.getData().getSerializable("status");
                    LogUtil.info("status.size", status.size() + " ");
                    
                    for (int i = 0; i < status.size(); i++) {
                        
                        statusMap.put(status.get(i).getParseUser("user2").getString("uniqueId"),
                                status.get(i).getInt("status"));
                    }
                    
                    // The adapter is set only after the merge, so the first bind already shows the
                    // queried states rather than the seed values.
                    listView.setAdapter(listAdapter);
                } else {
                    LogUtil.info("queryMultiUserData", "==null");
                }
                super.handleMessage(msg);
            }
        };
        
        // The query covers the whole users list, and its result comes back through the handler
        // above.
        friendshipService.queryFollowingStatus(users, handler);
        
    }
    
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
        // Clearing drops items added by the activity or by other fragments, so only the done item
        // is shown.
        menu.clear();
        inflater.inflate(R.menu.done, menu);
        final Menu optionsMenu = menu;
        
        doneMenuItem = menu.findItem(R.id.edit_done);
        
        // Because the item uses a custom action view, taps land on that view. This listener sends
        // them through performIdentifierAction so that onOptionsItemSelected handles them like a
        // normal item tap.
        doneMenuItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionsMenu.performIdentifierAction(doneMenuItem.getItemId(), 0);
            }
        });
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        
        switch (item.getItemId()) {
        // Respond to the action bar's Up/Home button
        case android.R.id.home:
            // Both Up and Done simply go back. Follow changes have already been sent one by one as
            // each box was toggled.
            getActivity().onBackPressed();
            break;
        case R.id.edit_done:
            getActivity().onBackPressed();
            break;
        default:
            ret = super.onOptionsItemSelected(item);
            break;
        }
        
        return ret;
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            // Detaching stops the list from binding rows while the fragment is hidden.
            listView.setAdapter(null);
        } else {
            // Rereading the arguments before rebuilding means a new recommendation list is picked
            // up; the adapter is attached again once the status query replies.
            handleMessage();
            buildStatusMap();
        }
        
    }
    
    private BaseAdapter listAdapter = new BaseAdapter() {
        @Override
        public boolean areAllItemsEnabled() {
            // Rows are disabled, so tapping a row does nothing; only the checkbox responds.
            return false;
        }
        
        @Override
        public boolean isEnabled(int position) {
            return false;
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
            String stickerUrl = users.get(position).getParseFile("sticker").getUrl();
            int status = statusMap.get(objectId);
            
            FollowItemHolder viewHolder;
            
            // convertView is inflated only when no recycled view is offered; a recycled view
            // carries its holder in its tag, so the findViewById lookups are skipped.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                viewHolder = new FollowItemHolder();
                convertView = vi.inflate(R.layout.socialcount_followlist_child_item, null);
                
                viewHolder.nameText = (TextView) convertView.findViewById(R.id.left_content_text);
                viewHolder.image = (ImageView) convertView.findViewById(R.id.left_content_image);
                viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.right_content_checkbox);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (FollowItemHolder) convertView.getTag();
            }
            
            // set data to the views in convertView
            
            // The row's last listener goes first, so setting the box below sends nothing.
            viewHolder.checkBox.setOnCheckedChangeListener(null);
            // Status decides the box: 3 or more is checked, 1 is the signed-in user and hides the
            // box while keeping its space, and any other value is unchecked.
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
            viewHolder.nameText.setText(userName);
            
            // A new listener is set on each bind, capturing this row's objectId and position, so a
            // recycled box never acts on the user it showed before.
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
            
            // The image load runs asynchronously into the holder's ImageView, using the shared
            // round-border options.
            ImageLoader.getInstance().displayImage(stickerUrl, viewHolder.image, imageOptions);
            return convertView;
        }
        
        /*
         * this class is to hold the views
         */
        class FollowItemHolder {
            TextView nameText;
            TextView textD;
            TextView textC;
            TextView textE;
            ImageView image;
            CheckBox checkBox;
        }
    };
    
}
