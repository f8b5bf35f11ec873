package com.galreno.toastic.deskclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * What the AlarmManager fires at an alarm's time: holds the device awake, sets the alarm's next
 * time and opens the ringing screen.
 */
public class AlarmAlertReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        final int id = intent.getIntExtra(AlarmScheduler.ALARM_ID, -1);
        WakeLockHelper.acquireWakeLock(context);
        final PendingResult result = goAsync();
        AsyncHandler.post(new Runnable() {
            @Override
            public void run() {
                Alarm alarm = AlarmScheduler.getAlarm(context, id);
                if (alarm == null || !alarm.enabled) {
                    AlarmLog.logError("alarm " + id + " is gone or off");
                    WakeLockHelper.releaseWakeLock();
                } else {
                    AlarmScheduler.alarmFired(context, alarm);
                    Intent ring = new Intent(context, AlarmAlertFullScreen.class);
                    ring.putExtra(AlarmScheduler.ALARM_ID, alarm);
                    ring.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                    context.startActivity(ring);
                }
                result.finish();
            }
        });
    }
}
