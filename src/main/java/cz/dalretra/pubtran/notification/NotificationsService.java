/*
 * Runs as a sticky service that posts the notification passed in its start intent. On each start
 * it calls startForeground with that notification and id, then drops foreground state again unless
 * the id matches JourneyWatchManager's foreground id. A restart with a null intent only refreshes
 * all watches. The static instance is non-null only between onCreate and onDestroy.
 */
package cz.dalretra.pubtran.notification;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class NotificationsService extends Service {
    public static NotificationsService instance;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A START_STICKY restart can deliver a null intent, and then there is no notification to
        // post.
        if (intent == null) {
            JourneyWatchManager.instance.updateAll();
            return START_STICKY;
        }

        Notification notification = ServiceIntents.getNotification(intent);
        int notificationId = ServiceIntents.getNotificationId(intent);

        startForeground(notificationId, notification);

        // startForeground runs first on every start. Comparing through Integer.equals treats a
        // null foreground id as a mismatch instead of throwing, and stopForeground(true) then also
        // removes the notification posted above.
        if (!Integer.valueOf(notificationId).equals(JourneyWatchManager.instance.getForegroundId())) {
            stopForeground(true /* removeNotification */);
        }
        return START_STICKY;
    }

    public abstract static class ServiceIntents {
        public static Intent createIntent(Notification notification, int notificationId, Context context) {
            Intent intent = new Intent(context, NotificationsService.class);
            intent.putExtra("notification", notification);
            intent.putExtra("notification_id", notificationId);
            return intent;
        }

        public static Notification getNotification(Intent intent) {
            return intent.getParcelableExtra("notification");
        }

        public static int getNotificationId(Intent intent) {
            // Yields -1 when the intent has no id extra.
            return intent.getIntExtra("notification_id", -1);
        }
    }
}
