/*
 * Shows a fixed settings list whose rows are the string ids in menuTitles, and acts on a tapped
 * row according to that row's string id. A tap can open a logout confirmation, a plain-text
 * feedback share intent, or a WebPageFragment for the privacy/terms page or the Q&A page. A
 * confirmed logout signs out of Parse and of the Facebook session, cancels every stored alarm,
 * deletes the local databases and restarts at the intro activity.
 */
package com.galreno.toastic.general;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galreno.morningdj.R;
import com.galreno.toastic.alarm.AlarmDatabase;
import com.galreno.toastic.deskclock.AlarmScheduler;
import com.galreno.toastic.init.ActivityIntro;
import com.galreno.toastic.media.ObjectIdCache;
import com.facebook.Session;
import com.parse.ParseUser;

import java.util.List;

public class SettingsFragment extends BaseFragment {
    
    private ListView listView;
    
    /**
     * The order here is the list order on screen. The click handler uses the same index, so
     * reordering this array changes both the display and the dispatch together.
     */
    private int[] menuTitles = { R.string.privacy_policy_terms_of_service, R.string.bug_report, R.string.q_and_a,
            R.string.logout_facebook };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setup();
    }
    
    private void setup() {
        
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.layout_setting, container, false);
        
        // setup data
        
        listView = (ListView) v.findViewById(R.id.setting_listview);
        
        // The adapter and the click listener are field initializers, so both already exist by the
        // time the view is created.
        listView.setAdapter(menuAdapter);
        listView.setOnItemClickListener(itemClickListener);
        
        return v;
    }
    
    private void logout() {
        // Parse sign-out comes first, then the Facebook token, then local data, and the intro
        // activity is started last.
        ParseUser.logOut();
        
        // Logout of facebook
        Session session = Session.getActiveSession();
        if (session != null) {
            session.closeAndClearTokenInformation();
        } else {
            // When no session is active, openActiveSession with false does not show login UI; it
            // only opens a cached session, if there is one, so its token can still be cleared.
            session = Session.openActiveSession(getActivity(), false, null);
            if (session != null) {
                session.closeAndClearTokenInformation();
            }
        }
        
        // Clearing the active session afterwards means later Session.getActiveSession calls start
        // from nothing.
        Session.setActiveSession(null);
        
        AlarmDatabase alarmDbHelper = new AlarmDatabase(getActivity());
        // Alarm ids are read from the database before it is deleted, because they are needed to
        // cancel each scheduled alarm. An empty list skips the loop.
        List<Integer> alarmIds = alarmDbHelper.getAlarmIds();
        for (int i = 0; i < alarmIds.size(); i++) {
            AlarmScheduler.cancelAlarm(getActivity(), alarmIds.get(i));
        }
        alarmDbHelper.deleteDatabase();
        alarmDbHelper.close();
        
        ObjectIdCache currentUserCacheDb = new ObjectIdCache(getActivity());
        currentUserCacheDb.deleteDatabase();
        currentUserCacheDb.close();
        // The database file named alarms.db is also removed through the activity.
        getActivity().deleteDatabase("alarms.db");
        
        // The current activity is finished after the intro starts, so Back cannot return into the
        // signed-out screens.
        Intent intent = new Intent(getActivity(), ActivityIntro.class);
        startActivity(intent);
        getActivity().finish();
    }
    
    private void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.logout_facebook);
        builder.setMessage(R.string.logout_message);
        
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        
        builder.setPositiveButton(R.string.Confirm, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // logout finishes the activity before dismiss is called on the dialog.
                logout();
                dialog.dismiss();
            }
        });
        
        AlertDialog dlg = builder.create();
        dlg.show();
    }
    
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            
            // Switching on the string id instead of pos keeps each action tied to its title if
            // menuTitles is reordered.
            switch (menuTitles[pos]) {
            case R.string.logout_facebook:
                showLogoutDialog();
                break;
            case R.string.bug_report:
                
                // ACTION_SEND with type text/plain lets the user pick any app that accepts the
                // share. The body is prefilled with the SDK level and the device model.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@mailbox.example" });
                i.putExtra(Intent.EXTRA_SUBJECT, "morningDJ feedback");
                i.setType("text/plain");
                i.putExtra(
                        Intent.EXTRA_TEXT,
                        "Android Version:" + android.os.Build.VERSION.SDK_INT + "\n" + "Device:" + android.os.Build.MODEL
                                + "\n");
                startActivity(i);
                
                break;
            
            case R.string.privacy_policy_terms_of_service:
                
                // This fragment is hidden before the web page fragment is created through the
                // callback, with the key ppts passed in FragmentArgs.
                hideSelf();
                
                FragmentArgs ma = new FragmentArgs("ppts");
                callback.createFragment("com.galreno.toastic.general", WebPageFragment.class.getSimpleName(), ma);
                
                break;
            
            case R.string.q_and_a:
                
                // Same flow as the privacy entry, but FragmentArgs carries the key QA.
                hideSelf();
                
                FragmentArgs ma1 = new FragmentArgs("QA");
                callback.createFragment("com.galreno.toastic.general", WebPageFragment.class.getSimpleName(), ma1);
                
                break;
            
            default:
                break;
            }
            
        }
    };
    
    private BaseAdapter menuAdapter = new BaseAdapter() {
        
        @Override
        public boolean areAllItemsEnabled() {
            // All rows are enabled, so each tap reaches itemClickListener.
            return true;
        }
        
        public int getCount() {
            return menuTitles.length;
        }
        
        public Object getItem(int position) {
            // Returns the boxed string resource id, not the text.
            return menuTitles[position];
        }
        
        public long getItemId(int position) {
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SettingItemHolder viewHolder;
            
            // Inflates and caches a holder only for a new view; a recycled view reuses the holder
            // stored in its tag.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.setting_list_item, null);
                
                viewHolder = new SettingItemHolder();
                viewHolder.label = (TextView) convertView.findViewById(R.id.left_content);
                viewHolder.rightText = (TextView) convertView.findViewById(R.id.right_content);
                viewHolder.rightImage = (ImageView) convertView.findViewById(R.id.right_content_image);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (SettingItemHolder) convertView.getTag();
            }
            
            // set data to the views in convertView
            viewHolder.label.setText(menuTitles[position]);
            
            return convertView;
        }
        
    };
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing leaves this fragment with no menu items, including any added by the activity.
        menu.clear();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only showing rereads the arguments; hiding does nothing beyond the base class.
        if (!hidden)
            handleMessage();
    }
    
    /**
     * Static, so a holder keeps no reference to the fragment.
     */
    static class SettingItemHolder {
        TextView label;
        TextView rightText;
        ImageView rightImage;
    }
}
