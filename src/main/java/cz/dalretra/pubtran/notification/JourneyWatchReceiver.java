/*
 * Handles both the notification delete intent and the scheduled watch alarms. It unwatches a
 * dismissed journey and announces that with a "journey_unwatched" broadcast. It then sets one
 * alarm for the earliest future watch time, and starts JourneyNotificationService if any watch
 * time has already come.
 */
package cz.dalretra.pubtran.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cz.dalretra.pubtran.db.WatchedJourneysTable;

import java.util.ArrayList;

public class JourneyWatchReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.hasExtra("hashToUnwatch")) {
            WatchedJourneysTable.unwatchJourney(intent.getIntExtra("hashToUnwatch", 0));

            Intent broadcast = new Intent("journey_unwatched");
            context.sendBroadcast(broadcast);
        }

        boolean atLeastOneActive = false;
        Long alarmTime = null;
        ArrayList<Long> times = WatchedJourneysTable.getWatchedTimes();
        for (Long whenNotify : times) {

            if (whenNotify > System.currentTimeMillis()) {
                if (alarmTime == null || alarmTime > whenNotify)
                    alarmTime = whenNotify;

            } else
                atLeastOneActive = true;
        }

        if (alarmTime != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent broadcastIntent = new Intent(context, JourneyWatchReceiver.class);
            // Reusing request code 0 with the same intent yields the same PendingIntent, so set
            // replaces the receiver's previous alarm instead of adding another one.
            PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, 0, broadcastIntent, 0);
            alarmManager.set(AlarmManager.RTC, alarmTime, pendingIntent);
        }

        if (atLeastOneActive) {
            Intent serviceIntent = new Intent(context, JourneyNotificationService.class);
            context.startService(serviceIntent);
        }
    }
}
