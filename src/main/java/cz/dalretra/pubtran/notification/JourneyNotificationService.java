/*
 * Keeps one notification per watched journey whose watch time has come, re-reading the watched
 * journeys table on each start command. A start without the cancel extra runs updateNotifications,
 * which unwatches finished journeys, posts or refreshes notifications and may play a transfer
 * sound. It then schedules the next update, either through an in-process Handler or through an
 * alarm to JourneyWatchReceiver, which starts the service again. ongoingNotifs and
 * notifiedTransfers hold per-journey state keyed by the journey's hashCode, which is also the
 * notification id. The service stops itself once no notification is tracked.
 */
package cz.dalretra.pubtran.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;

import cz.dalretra.pubtran.db.WatchedJourneysTable;
import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.JourneyPart;
import cz.dalretra.pubtran.domain.TransportAction;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class JourneyNotificationService extends Service {

    /**
     * Intent extra holding the hash of the journey whose notification should be removed.
     */
    public static String EXTRA_CANCEL = "cancel_notification";
    private static final int MINUTE = 60000;

    private NotificationManager notificationManager;
    /**
     * Hashes of journeys that have a posted notification; a hash in this list makes later
     * refreshes of that journey silent.
     */
    private ArrayList<Integer> ongoingNotifs = new ArrayList<Integer>();
    /**
     * Maps each journey hash to the action time last recorded by notifyActionIfRequested, which is
     * checked before replaying the transfer sound.
     */
    private HashMap<Integer, Long> notifiedTransfers = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        notificationManager.cancelAll();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onHandleIntent(intent);
        // Asks the system to restart the service with the last intent if the process is killed.
        return START_REDELIVER_INTENT;
    }

    protected void onHandleIntent(Intent intent) {

        if (intent.hasExtra(EXTRA_CANCEL)) {

            int journeyHash = intent.getIntExtra(EXTRA_CANCEL, -1);
            if (ongoingNotifs.contains(journeyHash)) {
                notificationManager.cancel(journeyHash);
                // Removes by index because remove(journeyHash) with an int would pick the
                // remove(int index) overload instead of removing the value.
                ongoingNotifs.remove(ongoingNotifs.indexOf(journeyHash));
                notifiedTransfers.remove(journeyHash);
            }

        } else
            updateNotifications();

        if (ongoingNotifs.size() == 0)
            stopSelf();
    }

    private void updateNotifications() {
        long alarmTime = Long.MAX_VALUE;
        // journeys and times are read as parallel lists, so index i pairs a journey with its watch
        // start time; null journeys are skipped.
        ArrayList<Journey> journeys = WatchedJourneysTable.getWatchedJourneys();
        ArrayList<Long> times = WatchedJourneysTable.getWatchedTimes();

        long now = System.currentTimeMillis();

        for (int i = 0; i < journeys.size(); i++) {

            Journey journey = journeys.get(i);
            if (journey == null)
                continue;

            // A journey that has already arrived is unwatched. One whose watch time is reached
            // gets its notification refreshed and offers its next alarm time, and the earliest of
            // these wins. If no journey offers one, Long.MAX_VALUE is passed on.
            if (journey.getArrivalTime() < now) {
                WatchedJourneysTable.unwatchJourney(journey.hashCode());

            } else if (times.get(i) <= now) {
                JourneyPart action = journey.getNextTransportAction(now);
                if (action == null)
                    WatchedJourneysTable.unwatchJourney(journey.hashCode());
                else {
                    notifyActionIfRequested(journey, action);
                    updateNotification(journey);
                    long newAlarmTime = getNextAlarmTime(action);
                    if (newAlarmTime < alarmTime)
                        alarmTime = newAlarmTime;
                }
            }
        }

        scheduleNewUpdate(alarmTime);
    }

    /**
     * Updates come more often as the action nears. Within a minute it is every 0.5 s, and under 3
     * minutes every 5 s. Under an hour it is the next full clock minute, so 13:10:42 gives
     * 13:11:00. Otherwise it is an hour before the action, so an action at 14:30 gives 13:30.
     */
    private long getNextAlarmTime(JourneyPart nextAction) {

        long nextAlarmTime;
        double minutesToNextAction = getMinutesToAction(nextAction);

        if (minutesToNextAction <= 1)
            nextAlarmTime = System.currentTimeMillis() + 500;
        else if (minutesToNextAction < 3)
            nextAlarmTime = System.currentTimeMillis() + 5000;
        else if (minutesToNextAction < 60) {

            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            nextAlarmTime = calendar.getTimeInMillis() + MINUTE;

        } else
            nextAlarmTime = nextAction.getActionTime() - (MINUTE * 60);

        return nextAlarmTime;
    }

    /**
     * Does nothing until the action is within getMinutesBeforeNotifyingTransfer minutes. For a
     * journey with no posted notification it only records the action time, since the first
     * notification carries its own sound. Otherwise, a TRANSFER_ARRIVAL flagged by shouldNotify
     * plays a sound when the map has no entry for the journey or the stored value fails the !=
     * test against this action time. The time is then stored.
     */
    private void notifyActionIfRequested(Journey journey, JourneyPart nextAction) {
        double minutesToNextAction = getMinutesToAction(nextAction);
        if (minutesToNextAction > nextAction.getMinutesBeforeNotifyingTransfer())
            return;

        if (!ongoingNotifs.contains(journey.hashCode()))
            notifiedTransfers.put(journey.hashCode(), nextAction.getActionTime());
        else if ( nextAction.shouldNotify() &&
            nextAction.getAction() == TransportAction.TRANSFER_ARRIVAL &&
            (!notifiedTransfers.containsKey(journey.hashCode()) ||
                notifiedTransfers.get(journey.hashCode()) != nextAction.getActionTime())) {

            notifiedTransfers.put(journey.hashCode(), nextAction.getActionTime());
            playNotificationSound();
        }
    }

    /**
     * Fractional minutes until the action, negative once it has passed; 90,000 ms ahead gives 1.5.
     */
    private double getMinutesToAction(JourneyPart nextAction) {
        return (double) (nextAction.getActionTime() - System.currentTimeMillis()) / MINUTE;
    }

    /**
     * If the update is under a second away, a Handler reruns it after one second inside this
     * process; otherwise an RTC alarm fires the receiver. Request code 1 keeps this PendingIntent
     * apart from the receiver's own alarm with code 0, so both can be pending at once.
     */
    private void scheduleNewUpdate(long when) {
        if (when - System.currentTimeMillis() < 1000)
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateNotifications();
                }
            }, 1000);
        else {
            Intent broadcastIntent = new Intent(this, JourneyWatchReceiver.class);
            PendingIntent pendingIntent =
                PendingIntent.getBroadcast(this, 1, broadcastIntent, 0);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC, when, pendingIntent);
        }
    }

    private void updateNotification(Journey journey) {
        Notification notification = JourneyNotificationCreator.buildNotification(this, journey);
        // Assigning to flags replaces any flags the builder set.
        notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;

        // The first post for a journey keeps the builder's sound and registers the hash; later
        // refreshes clear the sound so they are silent.
        if (!ongoingNotifs.contains(journey.hashCode()))
            ongoingNotifs.add(journey.hashCode());
        else
            notification.sound = null;

        notificationManager.notify(journey.hashCode(), notification);
    }

    /**
     * Plays the default notification sound directly; any exception is printed and ignored.
     */
    private void playNotificationSound() {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
