/*
 * Builds the ongoing notification for a watched journey and creates its notification channel.
 * buildNotification finds the traveller's current step with findCurrentPart, then fills the title,
 * text and expanded text from buildSubtitle, getTitle and buildBigTextContent; the expanded text
 * is assembled by buildRideText and buildMoreSummary. The action buttons broadcast types 3, 4 and
 * 5 to NotificationsReceiver with the notification id, and tapping the notification opens
 * JourneyActivity. The static initializer reads the platform notification text color once and
 * creates the channel, so both exist before any notification is built.
 */
package cz.dalretra.pubtran.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import androidx.core.app.NotificationCompat;

import cz.dalretra.pubtran.App;
import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.activity.JourneyActivity;
import cz.dalretra.pubtran.domain.Delay;
import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.domain.JourneyPartWalk;

import app.util.TimeUtils;
import app.util.JourneyFormatter;

import java.util.ArrayList;
import java.util.Random;

// Handles creating of watched journeys notifications.
public abstract class PinnedJourneyNotifications {
    /**
     * True when each RGB channel of the notification title color exceeds 170; for example
     * 0xffe6e6e6 has 230 in each channel. Ride text then uses light gray instead of near-black.
     */
    private static final boolean isLightText;
    public static final String textColorHex;

    static {
        int[] attrs = new int[]{android.R.attr.textColor};
        TypedArray ta = App.getInstance().obtainStyledAttributes(
                android.R.style.TextAppearance_Material_Notification_Title,
                attrs
        );
        // Falls back to opaque black when the style defines no color.
        int textColor = ta.getColor(0, 0xff000000);
        ta.recycle();
        // Writes the full ARGB value in hex, for example "#ff000000" for the fallback color.
        textColorHex = "#" + Integer.toHexString(textColor);
        isLightText = (textColor & 0xff) > 170
                && ((textColor >> 8) & 0xff) > 170
                && ((textColor >> 16) & 0xff) > 170;

        // The channel id is a compile-time constant, so it can be used here although it is
        // declared further down.
        createChannel();
    }

    public static NotificationCompat.Builder buildNotification(JourneyWatchManager.WatchedJourney watchedJourney, int notificationId, long serverTimestamp, Context context) {
        // A builder already stored on the watched journey is reused, so actions from earlier
        // builds stay on it until they are cleared below.
        NotificationCompat.Builder builder = watchedJourney.builder != null ? watchedJourney.builder : new NotificationCompat.Builder(context, PINNED_JOURNEYS_CHANNEL_ID);
        Journey journey = watchedJourney.currentJourney();
        JourneyStep journeyStep = findCurrentPart(journey, serverTimestamp);
        boolean isFinalWalk = JourneyStep.getKind(journeyStep) == PartKind.FINAL_WALK;

        // The content title gets the time line from buildSubtitle, and the content text gets the
        // ride line from getTitle.
        builder.setContentTitle(buildSubtitle(journey, journeyStep, context));
        builder.setContentText(getTitle(journeyStep));
        // No expanded text is shown during the final walk. buildBigTextContent needs at least one
        // ride that has not yet arrived, and that is exactly the case when the step is not
        // FINAL_WALK.
        builder.setStyle(isFinalWalk ? null : PinnedJourneyNotifications.buildBigText(journey, serverTimestamp));
        builder.setSmallIcon(R.drawable.ic_stat_watch);
        builder.setShowWhen(false);
        builder.setColor(context.getResources().getColor(R.color.primary));
        builder.setSound(null);
        builder.setOngoing(true);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setOnlyAlertOnce(true);
        // Sorts by departure time in whole seconds, written as a string.
        builder.setSortKey("" + journey.getDepartureTime() / 1000);
        builder.setChannelId(PINNED_JOURNEYS_CHANNEL_ID);

        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        Random random = new Random();
        // For the final walk the activity is given the index of the last part; otherwise the part
        // index is null.
        Intent journeyActivityIntent = JourneyActivity.JourneyIntents.createIntentWithWalk(
                watchedJourney.options,
                journey,
                false,
                isFinalWalk ? journey.getPartCount() - 1 : null,
                false
        );
        journeyActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A random request code gives each rebuild its own PendingIntent instead of updating a
        // shared one.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                random.nextInt(),
                journeyActivityIntent,
                flags);
        builder.setContentIntent(pendingIntent);

        // Without this clear, each rebuild of a reused builder would append another set of
        // buttons.
        builder.mActions.clear();

        // The receiver treats type 5 as unwatch for this notification id.
        PendingIntent stopWatchingIntent = NotificationsReceiver.ReceiverIntents.createBroadcast(5, notificationId);
        builder.addAction(new NotificationCompat.Action(0, context.getString(R.string.cancel), stopWatchingIntent));

        // Previous (type 4) and Next (type 3) appear only when a neighbouring journey exists in
        // watchedJourney.journeys. For example, with three journeys at index 2 only Previous is
        // added.
        if (!isFinalWalk && watchedJourney.journeyIndex > 0) {
            PendingIntent showPreviousIntent = NotificationsReceiver.ReceiverIntents.createBroadcast(4, notificationId);
            builder.addAction(new NotificationCompat.Action(0, context.getString(R.string.previous), showPreviousIntent));
        }

        if (!isFinalWalk && watchedJourney.journeys.size() > watchedJourney.journeyIndex + 1) {
            PendingIntent showNextIntent = NotificationsReceiver.ReceiverIntents.createBroadcast(3, notificationId);
            builder.addAction(new NotificationCompat.Action(0, context.getString(R.string.next), showNextIntent));
        }

        return builder;
    }

    /**
     * Goes through the rides in order and returns the first one not fully past. It is WAIT if the
     * ride's delayed departure is still ahead, otherwise a ride step if its delayed arrival is
     * ahead, marked FINAL_RIDE for the last ride. For example, at 10:10, with the first of two
     * rides leaving at 10:00 and arriving at 10:20, the result is NONFINAL_RIDE. Once all rides
     * have arrived, the last part is cast to a walk, which throws ClassCastException if it is not
     * a JourneyPartWalk.
     */
    private static JourneyStep findCurrentPart(Journey journey, long serverTimestamp) {
        for (int ride = 0; ride < journey.getRideCount(); ride++) {
            JourneyPartRide rideRide = journey.getRide(ride);

            if (rideRide.getDelayedDepartureTime() > serverTimestamp) {
                return new JourneyStep(PartKind.WAIT, rideRide, null);
            }

            if (rideRide.getDelayedArrivalTime() > serverTimestamp) {
                PartKind kind = ride == journey.getRideCount() - 1 ?
                        PartKind.FINAL_RIDE : PartKind.NONFINAL_RIDE;
                return new JourneyStep(kind, rideRide, null);
            }
        }

        JourneyPartWalk walk = (JourneyPartWalk) journey.getPart(journey.getPartCount() - 1);
        return new JourneyStep(PartKind.FINAL_WALK, null, walk);
    }

    private static int getDelayColor(Delay.DelayLabel label) {
        // A null label means no delay badge is shown, so its color does not matter; an unknown
        // color throws AssertionError.
        if (label == null) {
            return 0xff000000;
        } else if (label.color == Delay.DelayColor.GREEN) {
            return 0xff4caf50;
        } else if (label.color == Delay.DelayColor.RED) {
            return 0xffdd2222;
        } else if (label.color == Delay.DelayColor.GRAY) {
            return 0xff888888;
        } else {
            throw new AssertionError();
        }
    }

    private static NotificationCompat.Style buildBigText(Journey journey, long serverTimestamp) {
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(buildBigTextContent(journey, serverTimestamp));
        return style;
    }

    private static final String PINNED_JOURNEYS_CHANNEL_ID = "pinned_journeys";

    private static void createChannel() {
        Context context = App.getInstance();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(
                    PINNED_JOURNEYS_CHANNEL_ID,
                    context.getString(R.string.pinned_journeys),
                    importance
            );
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setSound(null, null);

            NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Produces three lines: the ride name with an optional delay badge, plus "*" when the delay
     * comes from the user's location; the start stop, optional platform and departure time; the
     * end stop and arrival time.
     */
    private static Spannable buildRideText(JourneyPartRide ride) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        String firstLine = ride.getLongName();
        builder.append(firstLine);
        Delay.DelayLabel label = ride.getDelay().label();
        if (label != null) {
            builder.append(" (")
                    .append(label.text)
                    .append(")");
            if (ride.getDelay().fromUserLocation) {
                builder.append("*");
            }
        }
        builder.append("\n");
        // Points at the newline, so the badge span stops just before it. For "Bus 5 (+2 min)\n"
        // this gives 14, and the badge span covers indices 5 to 14, which is " (+2 min)".
        int platformBeginning = builder.length() - 1;
        builder.append(ride.getStartStopName());
        // Marks the end of the stop name, so the platform suffix and trailing space after it can
        // be grayed.
        int platformEnding = builder.length();
        if (ride.getStartPlatform() != null) {
            String platform = JourneyFormatter.formatPlatform(ride.getStartPlatform());
            builder.append(" (")
                    .append(platform)
                    .append(")");
        }
        builder.append(" ");

        int timeBeginning = builder.length();
        builder.append(TimeUtils.formatTime(ride.getDepartureTime(), false)).append("\n");
        builder.append(ride.getEndStopName()).append(" ");
        builder.append(TimeUtils.formatTime(ride.getArrivalTime(), true));

        // Chooses a body color that contrasts with the background implied by the title color.
        int textColor = isLightText ? 0xffe6e6e6 : 0xff222222;
        int badgeColor = getDelayColor(label);
        builder.setSpan(new ForegroundColorSpan(ride.getColor(App.getInstance())), 0, firstLine.length(), 0);
        builder.setSpan(new ForegroundColorSpan(badgeColor), firstLine.length(), platformBeginning, 0);
        // Everything from the first newline onward gets the body color; the gray span below
        // overlaps it on the platform part.
        builder.setSpan(new ForegroundColorSpan(textColor), platformBeginning, builder.length(), 0);
        builder.setSpan(new StyleSpan(Typeface.BOLD), 0, firstLine.length(), 0);
        builder.setSpan(new ForegroundColorSpan(0xff888888), platformEnding, timeBeginning, 0);
        return builder;
    }

    // Builds up to 2 rides starting from current one (included), followed by a summary of the rest.
    private static CharSequence buildBigTextContent(Journey journey, long serverTimestamp) {
        // Example: with four rides where the first has already arrived, rides two and three are
        // added, the loop breaks at ride index 3, and the summary covers one remaining ride.
        ArrayList<CharSequence> result = new ArrayList<>();
        int ride;
        // Becomes true at the first ride whose delayed arrival is still ahead and stays true, so
        // that ride and the ones after it are collected.
        boolean skippedSome = false;

        for (ride = 0; ride < journey.getRideCount(); ride++) {
            if (!skippedSome && serverTimestamp < journey.getRide(ride).getDelayedArrivalTime()) {
                skippedSome = true;
            }

            if (skippedSome) {
                if (result.size() / 2 == 2) { // /2 due to interleaved "\n\n"s.
                    break;
                }

                result.add(buildRideText(journey.getRide(ride)));
                result.add("\n\n");
            }
        }

        // A ride index below the count means the loop broke after two rides. Otherwise the
        // trailing separator is removed, which requires at least one ride to have been added.
        if (ride < journey.getRideCount()) {
            result.add(buildMoreSummary(journey, ride));
        } else {
            // Remove "\n\n" added as the last element at the end of last iteration.
            result.remove(result.size() - 1);
        }

        return TextUtils.concat(result.toArray(new CharSequence[result.size()]));
    }

    /**
     * The final walk prompts the user to open the map. A wait names the ride and its start stop,
     * with the platform if known. A ride in progress names the ride and its end stop.
     */
    private static String getTitle(JourneyStep journeyStep) {
        if (JourneyStep.getKind(journeyStep) == PartKind.FINAL_WALK) {
            return App.getInstance().getString(R.string.tap_to_open_map);
        }

        JourneyPartRide ride = JourneyStep.getRide(journeyStep);
        if (JourneyStep.getKind(journeyStep) == PartKind.WAIT) {
            String title =
                    ride.getLongName() + " " + App.getInstance().getString(R.string.from_2) + " " + ride.getStartStopName();
            if (ride.getStartPlatform() != null) {
                title += " (" + JourneyFormatter.formatPlatform(ride.getStartPlatform()) + ")";
            }
            return title;
        } else {
            return ride.getLongName() + " " + App.getInstance().getString(R.string.to_2) + " " + ride.getEndStopName();
        }
    }

    private static Spannable buildMoreSummary(Journey journey, int fromRide) {
        JourneyPartRide lastRide = journey.getRide(journey.getRideCount() - 1);
        SpannableStringBuilder buffer = new SpannableStringBuilder();

        // Counts the rides from fromRide through the last and picks a format string for 1, 2 to 4,
        // or 5 or more. The last ride's end stop and its scheduled arrival time are passed as the
        // other arguments.
        int moreCount = journey.getRideCount() - fromRide;
        String lastStop = lastRide.getEndStopName();
        String arrivalTime = TimeUtils.formatTime(lastRide.getArrivalTime(), true);
        int formatId;

        if (moreCount == 1) {
            formatId = R.string.pinned_summary_1_more;
        } else if (moreCount < 5) {
            formatId = R.string.pinned_summary_2_to_4_more;
        } else {
            formatId = R.string.pinned_summary_5_or_more;
        }

        buffer.append(App.getInstance().getString(formatId, moreCount, lastStop, arrivalTime));

        return buffer;
    }

    private enum PartKind {
        NONFINAL_RIDE, FINAL_RIDE, WAIT, FINAL_WALK
    }

    /**
     * The final walk gives the walk's distance and duration to the journey's end stop. Every other
     * step shows the time until the current ride's next event.
     */
    private static CharSequence buildSubtitle(Journey journey, JourneyStep journeyStep, Context context) {
        int formatId;
        long time;
        boolean isDeparture;

        PartKind partKind = JourneyStep.getKind(journeyStep);
        if (partKind == PartKind.FINAL_WALK) {
            JourneyPartWalk walk = JourneyStep.getWalk(journeyStep);
            String walkDistance = walk.formatDistanceAndDuration();
            return App.getInstance().getString(R.string.walk_to, walkDistance, journey.getEndStopName());
        }

        JourneyPartRide ride = JourneyStep.getRide(journeyStep);

        // While waiting, the delayed departure is formatted with isDeparture false; during a ride,
        // the delayed arrival is formatted with isDeparture true.
        if (partKind == PartKind.WAIT) {
            time = ride.getDelayedDepartureTime();
            formatId = R.string.departs;
            isDeparture = false;
        } else if (partKind == PartKind.NONFINAL_RIDE) {
            time = ride.getDelayedArrivalTime();
            formatId = R.string.transfer;
            isDeparture = true;
        } else if (partKind == PartKind.FINAL_RIDE) {
            time = ride.getDelayedArrivalTime();
            formatId = R.string.arrives;
            isDeparture = true;
        } else {
            throw new AssertionError();
        }

        SpannableStringBuilder buffer = new SpannableStringBuilder();

        buffer.append(App.getInstance().getString(formatId));
        buffer.append(" ");
        buffer.append(TimeUtils.formatDepartureIn(time, true, isDeparture));

        Delay.DelayLabel label = ride.getDelay().label();
        // A green label or no label adds nothing; any other label adds a note that the time
        // includes the delay.
        if (label != null && label.color != Delay.DelayColor.GREEN) {
            buffer.append(" " + App.getInstance().getString(R.string.including_delay));
        }

        // The destination arrival time is appended in gray only when more travel follows the
        // current ride.
        if (JourneyStep.getKind(journeyStep) == PartKind.NONFINAL_RIDE
                || JourneyStep.getKind(journeyStep) == PartKind.WAIT) {
            int beg = buffer.length();
            String destinationArrival = ", " + context.getString(R.string.in_destination) + " "
                    + TimeUtils.formatDepartureIn(journey.getDelayedArrivalTime(), true, true);
            buffer.append(destinationArrival);
            int end = buffer.length();
            buffer.setSpan(new ForegroundColorSpan(0xff888888), beg, end, 0);
        }

        return buffer;
    }

    // Describes a state in which user is during journey's consideration.
    private static class JourneyStep {
        /**
         * Exactly one of ride and walk is set: walk for FINAL_WALK, and ride for the other kinds.
         */
        private PartKind kind;
        private JourneyPartRide ride;
        private JourneyPartWalk walk;

        public JourneyStep(PartKind kind, JourneyPartRide ride, JourneyPartWalk walk) {
            this.kind = kind;
            this.ride = ride;
            this.walk = walk;
        }

        /**
         * These accessors take the step as an argument. findCurrentPart never returns null, so the
         * callers here always pass a real step.
         */
        static JourneyPartRide getRide(JourneyStep j) {
            return j.ride;
        }

        static JourneyPartWalk getWalk(JourneyStep j) {
            return j.walk;
        }

        static PartKind getKind(JourneyStep j) {
            return j.kind;
        }
    }
}
