/*
 * Receives a push broadcast whose "com.parse.Data" extra holds a JSON alarm description, reads
 * eleven string fields from it, logs them, and stores them as one row through PushAlarmDatabase.
 * Parsing and storing run inside one try block, so a failure at any step ends in the catch and no
 * row is written. An Alarm object is also filled from the same fields before the insert runs.
 */
package com.galreno.toastic.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.galreno.toastic.a.PushAlarmDatabase;
import com.galreno.toastic.deskclock.Alarm;
import com.galreno.toastic.general.ToasticApplication;
import com.galreno.toastic.widget.LogUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {

    private static final String TAG = "debug";
    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            String action = intent.getAction();
            String channel = intent.getExtras().getString("com.parse.Channel");
            // getExtras() or the data string being null, or malformed JSON, throws here and skips
            // everything below.
            JSONObject json = new JSONObject(intent.getExtras().getString(
                    "com.parse.Data"));
            LogUtil.info(TAG, "got action " + action + " on channel " + channel + " with:");
            Intent i = new Intent(Intent.ACTION_MAIN);
            context.sendBroadcast(i);
            // The list exists only for the log loop below and keeps the same order as the insert
            // arguments.
            ArrayList<String> infoArray = new ArrayList<String>();
            // getString throws JSONException when a key is missing, so every one of the eleven
            // keys must be present for the insert to be reached.
            String hour = json.getString("hour");
            String minute = json.getString("minute");
            String ampm = json.getString("ampm");
            String dayOfWeek = json.getString("dayOfWeek");
            String label = json.getString("label");
            String vibrate = json.getString("vibrate");
            String djType = json.getString("djType");
            String userObjectId = json.getString("userObjectId");
            String mediaObjectId = json.getString("mediaObjectId");
            String sendFrom = json.getString("sendFrom");
            String notificationId = json.getString("notificationId");
            infoArray.add(hour);
            infoArray.add(minute);
            infoArray.add(ampm);
            infoArray.add(dayOfWeek);
            infoArray.add(label);
            infoArray.add(vibrate);
            infoArray.add(djType);
            infoArray.add(userObjectId);
            infoArray.add(mediaObjectId);
            infoArray.add(sendFrom);
            infoArray.add(notificationId);
            for(int j=0;j<infoArray.size();j++) {
                LogUtil.info(TAG, "info " + infoArray.get(j));
            }
            Alarm alarm = new Alarm();
            alarm.enabled = true;
            // Integer.valueOf throws NumberFormatException on a value such as "7a", which also
            // aborts before the database insert.
            alarm.hour = Integer.valueOf(hour);
            alarm.minutes = Integer.valueOf(minute);

            // dayOfWeek is a string of seven '0'/'1' flags
            for (int j = 0; j < 7; j++) {
                if(dayOfWeek.charAt(j) == '1') {
                    LogUtil.info(TAG, "dayOfWeek true");
                    alarm.repeatDays.set(j, true);
                }else{
                    LogUtil.info(TAG, "dayOfWeek false");
                    alarm.repeatDays.set(j, false);
                }

            }
            // Only the exact string "true" enables vibration; "TRUE" or "1" gives false.
            if(vibrate.equals("true")) {
                alarm.vibrate = true;
            }else {
                alarm.vibrate = false;
            }
            alarm.label = label;
            alarm.alert = Uri.parse("android.resource://"
                    + ToasticApplication.getInstance().getPackageName() + "/2131099651");

            PushAlarmDatabase alarmDb = new PushAlarmDatabase(ToasticApplication.getInstance());
            // The values go in as the strings read from the JSON, so ampm and the seven-flag
            // dayOfWeek are not converted.
            alarmDb.insert(hour, minute, ampm, dayOfWeek, label, vibrate, djType, userObjectId, mediaObjectId, sendFrom, notificationId);
            alarmDb.close();
        }catch(Exception ex) {
            LogUtil.info(TAG, "receive alarm error: " + ex.getMessage());
        }
    }

}
