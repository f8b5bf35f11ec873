package com.galreno.toastic.notification;

import android.content.Context;
import android.content.Intent;

import com.galreno.toastic.general.EventTracker;
import com.galreno.toastic.main.ActivityMain;
import com.galreno.toastic.widget.LogUtil;
import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the "sendFrom" of the last push parsed by this instance; dismiss and open analytics name
 * the sender of the push they are about.
 */
public class CustomPushReceiver extends ParsePushBroadcastReceiver{
    private final String tag = CustomPushReceiver.class.getSimpleName();
    /**
     * Stays empty until a push is parsed, and keeps its old value when parsing fails.
     */
    private String sendFrom = "";

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        super.onPushReceive(context, intent);

        if (intent == null)
            return;

        try {
            JSONObject pushMessageContent = new JSONObject(intent.getExtras().getString("com.parse.Data"));

            sendFrom = pushMessageContent.getString("sendFrom");
        } catch (JSONException ex) {
            LogUtil.error("debug", tag + "Push message json exception: " + ex.getMessage());
        }
    }

    @Override
    protected void onPushDismiss(Context context, Intent intent) {
        super.onPushDismiss(context, intent);
        EventTracker analytics = new EventTracker(context);
        // Same event as onPushOpen; the last argument is 0 for dismiss and 1 for open.
        analytics.trackEvent(2, "收到一個推播鬧鐘", sendFrom(intent), 0);
    }
    @Override
    protected void onPushOpen(Context context, Intent intent){
        EventTracker analytics = new EventTracker(context);
        analytics.trackEvent(2, "收到一個推播鬧鐘", sendFrom(intent), 1);
        Intent mainIntent = new Intent(context, ActivityMain.class);
        // Starting an activity from a receiver context requires FLAG_ACTIVITY_NEW_TASK.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mainIntent.putExtra("CallFrom","Notification");
        context.startActivity(mainIntent);
    }

    /**
     * The sender named in this broadcast's push data: each broadcast may reach a new receiver, or
     * follow another push.
     */
    private String sendFrom(Intent intent) {
        try {
            return new JSONObject(intent.getExtras().getString("com.parse.Data")).getString("sendFrom");
        } catch (JSONException ex) {
            return sendFrom;
        }
    }
}
