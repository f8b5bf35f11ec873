/*
 * Shows each share target in the chooser dialog as a row of the given layout, with the owning
 * app's name and icon read through the PackageManager.
 */
package com.galreno.toastic.widget;

import android.app.Activity;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galreno.morningdj.R;

public class ShareTargetAdapter extends ArrayAdapter {
    private Activity activity;
    private Object[] items;
    private int layoutId;
    private boolean[] flags;

    /**
     * items must hold ResolveInfo objects, since getView casts each one.
     */
    public ShareTargetAdapter(Activity context, int resourceId, Object[] items) {
        super(context, resourceId, items);
        this.activity = context;
        this.items = items;
        this.layoutId = resourceId;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View row;
        row = inflater.inflate(layoutId, null);

        // The label and icon come from applicationInfo, not from the activity, so two targets from
        // the same app show the same name and icon.
        TextView label = (TextView) row.findViewById(R.id.intent_name);
        label.setText( ((ResolveInfo)items[pos]).activityInfo.applicationInfo.loadLabel(activity.getPackageManager()).toString());

        ImageView image=(ImageView)row.findViewById(R.id.intent_icon);
        image.setImageDrawable(((ResolveInfo)items[pos]).activityInfo.applicationInfo.loadIcon(activity.getPackageManager()));

        return (row);
    }
}
