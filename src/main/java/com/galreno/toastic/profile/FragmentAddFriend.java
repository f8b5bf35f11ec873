/*
 * Lists users in a ListView, first the recommended users and then the results of each search typed
 * into a SearchView built in the action bar. The list, both loaders and the adapter share
 * parseUsers: the Handler callbacks replace it with a fresh copy of the delivered list and call
 * setListView so the ListView reads it again. Each row shows the user's name and sticker, plus a
 * checkbox whose state comes from ObjectIdCache and whose taps add or delete a relationship with
 * RelationshipHandler. Tapping a row opens that user's profile through the callback, and a header
 * row opens a Messenger share dialog with the store link.
 */
package com.galreno.toastic.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galreno.morningdj.R;
import com.galreno.toastic.media.RecommendLoader;
import com.galreno.toastic.media.RelationshipHandler;
import com.galreno.toastic.media.UserDataHandler;
import com.galreno.toastic.general.ToasticApplication;
import com.galreno.toastic.general.FragmentArgs;
import com.galreno.toastic.general.BaseFragment;
import com.galreno.toastic.widget.LogUtil;
import com.facebook.messenger.MessengerThreadParams;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.parse.ParseUser;

import java.util.ArrayList;

public class FragmentAddFriend extends BaseFragment {
    /**
     * Replaced as a whole, never edited in place, by the search and recommend handlers; the
     * adapter reads it on every getCount and getView.
     */
    private ArrayList<ParseUser> parseUsers = new ArrayList<ParseUser>();
    private ListView listView;
    private TextView noResult;
    /**
     * Built in onCreateView before any list data arrives, so getView can rely on it being set.
     */
    private DisplayImageOptions options;
    private RelativeLayout facebookAddFriend;
    private MessengerThreadParams mThreadParams;
    private EditText searchViewEditText;
    private boolean mPicking;
    /**
     * One row per user in parseUsers, with the list position used as the item id.
     */
    private BaseAdapter adapter = new BaseAdapter() {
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            String stickerUrl="";
            String itemText = parseUsers.get(position).getString("userName");
            // getParseFile returns null for a user without a sticker, so getUrl throws and
            // stickerUrl keeps its initial value.
            try {
                stickerUrl = parseUsers.get(position).getParseFile("sticker").getUrl();
            }catch(NullPointerException ne) {
                // user has no sticker; an empty url shows the placeholder image
            }
            ViewHolder viewHolder;
            // A new row is inflated only when there is no view to reuse; its views are kept in a
            // ViewHolder in the tag so findViewById runs once per inflated row.
            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                viewHolder = new ViewHolder();
                convertView = infalInflater.inflate(R.layout.search_user_child_item,
                        null);
                viewHolder.leftContentText = (TextView) convertView.findViewById(R.id.left_content_text);
                viewHolder.leftContentImage = (ImageView) convertView
                        .findViewById(R.id.left_content_image);
                viewHolder.rightCheckBox = (CheckBox) convertView
                        .findViewById(R.id.right_content_checkbox);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.leftContentText.setText(itemText);


            // Resetting the image first stops a reused row from showing the previous user's
            // picture until the new load finishes.
            viewHolder.leftContentImage.setImageResource(R.drawable.no_photo);

            // hasUserObjectId returning 1 marks the user as followed; any other value leaves the
            // box unchecked.
            com.galreno.toastic.media.ObjectIdCache dbHelper = new com.galreno.toastic.media.ObjectIdCache(ToasticApplication.getInstance());
            if(dbHelper.hasUserObjectId(parseUsers.get(position).getObjectId()) == 1) {
                viewHolder.rightCheckBox.setChecked(true);
            }else {
                viewHolder.rightCheckBox.setChecked(false);
            }
            viewHolder.rightCheckBox.setVisibility(View.VISIBLE);

            // The tag holds the state before the tap. So onClick sees the pre-click value:
            // unchecked follows, checked unfollows, and the tag then takes the new state.
            viewHolder.rightCheckBox.setTag(viewHolder.rightCheckBox.isChecked());

            // The listener is replaced on every bind, so it always uses the position and user of
            // the current binding, even in a reused row.
            viewHolder.rightCheckBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Example: a followed user's row binds with tag true; the first tap deletes
                    // the relationship and stores false, and a second tap adds it again and stores
                    // true.
                    boolean checked = (Boolean)view.getTag();
                    LogUtil.info("debug", "the objectId is " + parseUsers.get(position).getObjectId());

                    RelationshipHandler relationshipHandler = new RelationshipHandler();
                    if(!checked) {
                        relationshipHandler.addRelationship(parseUsers.get(position));
                    }else {
                        relationshipHandler.deleteRelationship(parseUsers.get(position));
                    }
                    view.setTag(!checked);
                }
            });
            // Per the options, an empty url shows no_photo, a failed load shows ic_error, and the
            // result is drawn with a rounded white border.
            ImageLoader.getInstance().displayImage(stickerUrl, viewHolder.leftContentImage, options);

            return convertView;
        }

        class ViewHolder
        {
            TextView leftContentText;
            ImageView leftContentImage;
            CheckBox rightCheckBox;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without this the fragment's onCreateOptionsMenu would not be called and no search view
        // would appear.
        setHasOptionsMenu(true);
        options = new DisplayImageOptions.Builder()
                .displayer(new com.galreno.toastic.widget.RoundedBorderDisplayer(50,2,Color.WHITE))
                .showImageForEmptyUri(R.drawable.no_photo)
                .showImageOnFail(R.drawable.ic_error)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        View view = inflater.inflate(R.layout.fragment_addfriend, container, false);

        noResult = (TextView)view.findViewById(R.id.no_result);
        facebookAddFriend = (RelativeLayout)view.findViewById(R.id.layout1);
        // Logs an invite event and then opens the Messenger share dialog with the app's store
        // link.
        facebookAddFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                com.galreno.toastic.general.EventTracker analytics = new com.galreno.toastic.general.EventTracker(getActivity());
                analytics.trackEvent(4, "邀請好友", "從FragmentAddFriend", 0);
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.galreno.morningdj"))
                        .build();
                MessageDialog.show(getActivity(), content);
            }
        });
        listView = (ListView)view.findViewById(R.id.listview);
        // Attached while parseUsers is still empty, so the list is blank until the recommend
        // handler fills it.
        setListView();

        getRecommend();
        return view;
    }

    @Override
    public void handleMessage() {

    }


    /**
     * Shows the list, hides the no-result text and sets the adapter again so the ListView rebuilds
     * from the current parseUsers.
     */
    private void setListView() {
        noResult.setVisibility(View.INVISIBLE);
        listView.setVisibility(View.VISIBLE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                hideSelf();

                closeKeyboard();
                // The chosen user is wrapped in FragmentArgs and passed with the package name and
                // the FragmentProfile class name the callback uses to build the screen.
                FragmentArgs selectedUser = new FragmentArgs(parseUsers.get(position));
                callback.createFragment("com.galreno.toastic.main", com.galreno.toastic.main.FragmentProfile.class.getSimpleName(), selectedUser);
            }
        });
    }

    /**
     * Needs the fragment's view to exist, since the window token comes from getView().
     */
    private void closeKeyboard() {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.search_menu, menu);

        final MenuItem item = menu.findItem(R.id.action_search);

        // The SearchView is made with the action bar's themed context and its inner text field is
        // found by search_src_text so the text and hint colors can be set.
        SearchView sv = new SearchView(getSupportActionBar().getThemedContext());
        searchViewEditText = (EditText)sv.findViewById(R.id.search_src_text);
        searchViewEditText.setTextColor(Color.WHITE);
        searchViewEditText.setHint(getActivity().getResources().getString(R.string.search_user_hint));
        searchViewEditText.setHintTextColor(getActivity().getResources().getColor(R.color.gray));
        // Expanded at once and given focus, and the soft keyboard is forced open, so typing can
        // start without tapping the search icon.
        sv.setIconified(false);


        sv.requestFocusFromTouch();
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setActionView(item, sv);
        // Returning false from both callbacks leaves the SearchView's own handling in place.
        sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                closeKeyboard();
                startSearch(query);

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every non-empty change sends a query, one per keystroke; clearing the text sends
                // none and leaves the last results shown.
                if(newText.length() !=0 ) {
                    startSearch(newText);
                }
                return false;
            }
        });



    }
    private void startSearch(String query) {
        // Created on the UI thread, so handleMessage runs there and may touch the views directly.
        Handler myHandler = new Handler() {

            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message msg) {
                ArrayList<ParseUser> user = (ArrayList<ParseUser>)msg.getData().getSerializable("user");
                // Only a non-empty result replaces the list; on null or empty, the no-result text
                // is shown and parseUsers keeps its old contents behind the hidden list.
                if(user != null && user.size() != 0) {
                    parseUsers  = new ArrayList<ParseUser>(user.size());
                    for(int i=0;i<user.size();i++) {
                        parseUsers.add(user.get(i));
                    }
                    setListView();
                }else {
                    noResult.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.INVISIBLE);
                }
                super.handleMessage(msg);
            }
        };
        UserDataHandler.searchUsers(query, myHandler);
    }
    /**
     * Loads the initial recommended users delivered under the "recommend" key.
     */
    private void getRecommend() {
        RecommendLoader recommendHandler = new RecommendLoader();
        Handler myHandler = new Handler() {

            @SuppressWarnings("unchecked")
            @Override
            public void handleMessage(Message msg) {
                ArrayList<ParseUser> recommendList = (ArrayList<ParseUser>)msg.getData().getSerializable("recommend");
                // Unlike search, an empty recommendation list is still shown as an empty list and
                // the no-result text stays hidden.
                if(recommendList != null) {
                    parseUsers  = new ArrayList<ParseUser>(recommendList.size());
                    for(int i=0;i<recommendList.size();i++) {
                        parseUsers.add(recommendList.get(i));
                    }
                    setListView();
                }
                super.handleMessage(msg);
            }
        };
        recommendHandler.loadRecommendUsers(myHandler);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handle = true;
        switch (item.getItemId()) {
            // The up button closes the keyboard first and then runs the activity's back handling;
            // other items go to the superclass.
            case android.R.id.home: //ActionBar back button

                closeKeyboard();
                getActivity().onBackPressed();
                break;
            default:
                handle = super.onOptionsItemSelected(item);
        }

        return handle;
    }

    @Override
    public void onStop() {

        // Closes the keyboard while the view still exists, before the superclass stops the
        // fragment.
        closeKeyboard();
        super.onStop();
    }
}
