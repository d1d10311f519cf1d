/*
 * Receives broadcasts whose intents carry an integer type and a notification id, and hands each to
 * JourneyWatchManager to refresh all watches, move a watched journey backward or forward, or stop
 * watching it. ReceiverIntents builds the PendingIntents that target this receiver and reads the
 * two extras back, so the extra keys used when writing and reading must stay the same.
 */
package cz.dalretra.pubtran.notification;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import cz.dalretra.pubtran.App;

import java.util.Random;

public class NotificationsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Integer type = ReceiverIntents.getType(intent);
        Integer notificationId = ReceiverIntents.getNotificationId(intent);

        // A missing type extra is treated like type 0 or 1 and refreshes everything; type 2 and
        // any other value fall through and do nothing.
        if (type == null || type == 0 || type == 1) {
            JourneyWatchManager.instance.updateAll();
        } else if (type == 4) {
            JourneyWatchManager.instance.moveWatchedJourney(false, notificationId);
        } else if (type == 3) {
            JourneyWatchManager.instance.moveWatchedJourney(true, notificationId);
        } else if (type == 5) {
            JourneyWatchManager.instance.unwatch(notificationId);
        }
    }

    public abstract static class ReceiverIntents {
        private static Random random = new Random();

        public static PendingIntent createForType(int type) {
            // Passes -1 as the notification id, so the id extra is present even on broadcasts that
            // are not tied to a notification.
            return createBroadcast(type, -1);
        }

        public static PendingIntent createBroadcast(int type, int notificationId) {
            boolean useCode = type == 0 || type == 1 || type == 2;

            Intent intent = new Intent(App.getInstance(), NotificationsReceiver.class);
            intent.putExtra("type", type);
            intent.putExtra("notification_id", notificationId);

            // Types 0 to 2 each use a fixed request code equal to the type, and with
            // FLAG_UPDATE_CURRENT a repeat call reuses that PendingIntent with fresh extras. Other
            // types get a random code so that actions for different notifications are not merged,
            // because PendingIntent matching ignores extras.
            int requestCode = useCode ? type : random.nextInt();
            int flags = 0;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }

            if (useCode) {
                flags |= PendingIntent.FLAG_UPDATE_CURRENT;
            }

            return PendingIntent.getBroadcast(App.getInstance(), requestCode, intent, flags);
        }

        /**
         * Returns null rather than -1 when the extra is absent, so callers can tell a missing id
         * from the -1 set by createForType.
         */
        public static Integer getNotificationId(Intent intent) {
            if (intent.hasExtra("notification_id")) {
                return intent.getIntExtra("notification_id", -1);
            } else {
                return null;
            }
        }

        public static Integer getType(Intent intent) {
            if (intent.hasExtra("type")) {
                return intent.getIntExtra("type", -1);
            } else {
                return null;
            }
        }
    }
}
