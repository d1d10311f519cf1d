package cz.dalretra.pubtran.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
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
import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.domain.JourneyPartWalk;
import cz.dalretra.pubtran.utils.DelayUtils;
import cz.dalretra.pubtran.utils.TimeUtils;
import cz.dalretra.pubtran.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class NotificationCreator {

    private enum CurrentStateType { NONFINAL_RIDE, FINAL_RIDE, WAIT, FINAL_WALK }
    private enum ActionType { DEPARTURE, TRANSFER, ARRIVAL }

    private static final int MAX_DISPLAYED_PARTS = 2;

    private static final String NOTIFICATION_CHANNEL_ID = "pinned_journeys";

    /**
     * Current/next part of a journey.
     */
    private static class CurrentState {

        private CurrentStateType type;

        /**
         * Can be null!
         */
        private JourneyPartRide currentOrNextRide;

        /**
         * Can be null!
         */
        private JourneyPartWalk currentWalk;

        public CurrentState(CurrentStateType type, JourneyPartRide currentOrNextRide, JourneyPartWalk currentWalk) {
            this.type = type;
            this.currentOrNextRide = currentOrNextRide;
            this.currentWalk = currentWalk;
        }
    }

    private static class NextAction {

        private ActionType type;

        private JourneyPartRide ride;

        private long time;

        public NextAction(ActionType type, JourneyPartRide ride, long time) {
            this.type = type;
            this.ride = ride;
            this.time = time;
        }
    }

    /**
     * Determines whether the user uses dark or bright notification design.
     */
    private static final boolean isDarkBackground;

    static {
        // Runs once, when the class is loaded, so App.get() must already be usable. The channel is
        // registered once per process, before any builder uses its ID.
        Context ctx = App.get();
        int attr = android.R.attr.textColor;
        TypedArray typedArray = ctx.obtainStyledAttributes(android.R.style.TextAppearance_Material_Notification_Title, new int[] {attr});
        int titleTextColor = typedArray.getColor(0, Color.BLACK);
        typedArray.recycle();

        // A light title color means the notification background is dark.
        isDarkBackground = (titleTextColor & 0xff) > 170 && ((titleTextColor >> 8) & 0xff) > 170 && ((titleTextColor >> 16) & 0xff) > 170;

        // Initialize notification channel at the same time
        initNotificationChannel();
    }

    // region Public methods to create notification contents

    /**
     * Creates Android notification builder for the given
     * notification information.
     *
     * @param notificationInfo Information object containing whole
     *      journey, its data, as well as currently applicable part
     *      number (just the ordinal, not the whole object).
     * @param identifier notification identifier passed to the action intents
     * @param ti current time
     * @param context the context
     *
     * @return Resulting notification builder object.
     */
    public static NotificationCompat.Builder create(Notifications.NotificationInfo notificationInfo, int identifier, long ti, Context context) {
        // The builder may be reused from an earlier update, so every field set below overwrites
        // the previous state.
        NotificationCompat.Builder builder = notificationInfo.builder;

        if (builder == null) {
            builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        }

        Journey journey = notificationInfo.currentJourney();

        CurrentState state = currentState(journey, ti);
        boolean finalWalk = (state.type == CurrentStateType.FINAL_WALK);

        // Notification builder methods are fluent, but I prefer
        // this format for readability.
        builder.setContentTitle(title(journey, state, notificationInfo.nextStop));
        builder.setContentText(subtitle(state));

        // If there's just the final walk, don't expand the notification.
        builder.setStyle(finalWalk ? null : expendedContent(journey, ti));
        builder.setSmallIcon(R.drawable.ic_stat_watch);
        builder.setShowWhen(false);
        builder.setColor(context.getResources().getColor(R.color.primary));
        builder.setSound(null);
        builder.setOngoing(true);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // Updates of the notification shall not alert the user again.
        builder.setOnlyAlertOnce(true);

        // Make sure that journey notifications with sooner or later departure time
        // will be shown accordingly in countdown list. This should prevent situation
        // when journeys will be shown in such sorting that the later journey is
        // listed in the countdown list first, making it difficult to read remaining
        // times for all the journeys.
        builder.setSortKey("" + (journey.getDepartureTime() / 1000));

        builder.setChannelId(NOTIFICATION_CHANNEL_ID);

        // Intent shall start when the notification is tapped.
        Random random = new Random();
        // The last part is the final walk, so tapping focuses it. Null leaves the focus to
        // JourneyActivity.
        Integer partToFocus = finalWalk ? journey.getPartCount() - 1 : null;
        Intent intent = JourneyActivity.JourneyIntents.createIntentWithWalk(notificationInfo.options, journey, false, partToFocus, false);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A random request code keeps this PendingIntent from matching an earlier one with the
        // same intent. With flags 0 such a match would be reused with its old extras, showing the
        // wrong journey.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, random.nextInt(), intent, 0);
        builder.setContentIntent(pendingIntent);

        // Remove all the action buttons ; this makes sure that at this object is
        // used more than once (this is a builder object), we really set in all
        // the parameters we need.
        builder.mActions.clear();

        // Always add the stop button.
        PendingIntent stopIntent = NotificationsReceiver.Intents.create(5, identifier);
        builder.addAction(new NotificationCompat.Action(0, context.getString(R.string.cancel), stopIntent));

        // In case of final walk, don't show "previous".
        if (!finalWalk && notificationInfo.currentJourneyIndex > 0) {
            PendingIntent prevIntent = NotificationsReceiver.Intents.create(4, identifier);
            builder.addAction(new NotificationCompat.Action(0, context.getString(R.string.previous), prevIntent));
        }

        // In case of final walk, don't show "next" either.
        if (!finalWalk && notificationInfo.journeys.size() > notificationInfo.currentJourneyIndex + 1) {
            PendingIntent nextIntent = NotificationsReceiver.Intents.create(3, identifier);
            builder.addAction(new NotificationCompat.Action(0, context.getString(R.string.next), nextIntent));
        }

        return builder;
    }

    // endregion

    // region Notification content text creation

    private static CharSequence title(Journey journey, CurrentState state, String nextStop) {
        if (state.type == CurrentStateType.FINAL_WALK) {
            // "Walk to X", because we're walking to the destination stop,
            // not continuing the journey.
            JourneyPartWalk walk = state.currentWalk;

            String timeEstimate = TimeUtils.formatDuration(walk.getDuration());
            String distanceEstimate = walk.distanceString();
            return App.get().getString(R.string.walk_to, timeEstimate, distanceEstimate, journey.getEndStopName());
        }

        JourneyPartRide ride = state.currentOrNextRide;
        CurrentStateType stateType = state.type;

        int timeTypeLabel;
        long time;
        boolean includeDate;

        // Waiting shows the departure time without a date. Riding shows the arrival, with the date
        // included.
        if (stateType == CurrentStateType.WAIT) {
            timeTypeLabel = R.string.departs;
            time = ride.getDelayedDepartureTime();
            includeDate = false;
        } else if (stateType == CurrentStateType.NONFINAL_RIDE) {
            timeTypeLabel = R.string.transfer;
            time = ride.getDelayedArrivalTime();
            includeDate = true;
        } else if (stateType == CurrentStateType.FINAL_RIDE) {
            timeTypeLabel = R.string.arrives;
            time = ride.getDelayedArrivalTime();
            includeDate = true;
        } else {
           // FINAL_WALK returned earlier, so only the three ride states can reach this point.
           throw new AssertionError();
        }

        String timeTypeText = App.get().getString(timeTypeLabel);

        SpannableStringBuilder result = new SpannableStringBuilder();
        // Make sure, that the "arrives at" or "departs at" part
        // is always shown.
        result.append(timeTypeText).append(" ").append(TimeUtils.formatDateTimeRelative(time, true, includeDate));

        String[] delayLabel = DelayUtils.label(ride);

        // Element 1 of the label is a color name. "red" marks a delay that is already counted in
        // the displayed time.
        if (delayLabel != null && delayLabel[1].equals("red")) {
            result.append(" " + App.get().getString(R.string.including_delay));
        }

        if (nextStop != null) {
            // The next-stop suffix is marked by its start and end offsets so that only it turns
            // gray and non-bold.
            int nextStopStart = result.length();
            result.append(", " + App.get().getString(R.string.next_station) + " " + nextStop);
            int nextStopEnd = result.length();
            result.setSpan(new ForegroundColorSpan(Color.GRAY), nextStopStart, nextStopEnd, 0);
            result.setSpan(new StyleSpan(Typeface.NORMAL), nextStopStart, nextStopEnd, 0);
        }

        return result;
    }

    private static String subtitle(CurrentState state) {
        if (state.type == CurrentStateType.FINAL_WALK) {
            return App.get().getString(R.string.tap_to_open_map);
        } else {
            JourneyPartRide ride = state.currentOrNextRide;
            if (state.type == CurrentStateType.WAIT) {
                return ride.getLongName() + " " + App.get().getString(R.string.from_2) + " " + ride.getStartStopName();
            } else {
                return ride.getLongName() + " " + App.get().getString(R.string.to_2) + " " + ride.getEndStopName();
            }
        }

    }

    private static NotificationCompat.Style expendedContent(Journey journey, long ti) {
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        CharSequence text = rideTexts(journey, ti);
        style.bigText(text);
        return style;
    }

    /**
     * Creates full description of the journey (list of rides
     * betwen transfer points), using correct formatting.
     *
     * @param journey The journey object to be described-
     *
     * @param ti reference time for which the summary is created
     *
     * @return Resulting formatted string.
     */
    private static CharSequence rideTexts(Journey journey, long ti) {
        List<CharSequence> result = new ArrayList<>();

        int i = 0;

        boolean reachedCurrentPoint = false;

        // Starting with the first ride that hasn't arrived yet, list up to
        // MAX_DISPLAYED_PARTS rides.

        while (i < journey.getRideCount()) {
            JourneyPartRide ride = journey.getRide(i);
            // Once set, this flag stays true. Rides before the first one still to arrive are
            // skipped, and every later ride is a candidate, whatever its times.
            if (ti < ride.getDelayedArrivalTime() && !reachedCurrentPoint) reachedCurrentPoint = true;
            // Each listed ride adds two entries (its text and a delimiter), so size / 2 is the
            // number of rides listed. Breaking here leaves i at the first ride that is not shown.
            if (reachedCurrentPoint && result.size() / 2 == MAX_DISPLAYED_PARTS) break;
            if (reachedCurrentPoint) {
                result.add(rideText(journey.getRide(i)));
                result.add("\n\n");
            }
            i++;
        }

        // create() builds expanded content only when the state is not FINAL_WALK, so at least one
        // ride is still to arrive and the result is never empty here. After an early break, the
        // summary follows the last delimiter. Otherwise the trailing delimiter is dropped.
        if (i < journey.getRideCount()) {
            result.add(summaryLine(journey, i));
        } else {
            // Remove last delimiter
            result.remove(result.size() - 1);
        }

        return TextUtils.concat(result.toArray(new CharSequence[result.size()]));
    }

    private static Spannable rideText(JourneyPartRide ride) {
        SpannableStringBuilder builder = new SpannableStringBuilder();

        String title = ride.getLongName();
        builder.append(title);

        String[] delayLabel = DelayUtils.label(ride);

        if (delayLabel != null) {
            builder.append(" (").append(delayLabel[0]).append(")");
            if (ride.getDelay().fromUserLocation) {
                builder.append("*");
            }
        }

        builder.append("\n");
        // Index of the newline just appended. When there is no delay label it equals
        // title.length(), so the first-line color span below is empty.
        int firstLinePos = builder.length() - 1;

        builder.append(ride.getStartStopName());
        // The offsets from here to thirdPartPos cover the platform text and the trailing space,
        // which are shown in gray.
        int secondPartPos = builder.length();

        if (ride.getStartPlatform() != null) {
            String formattedPlatform = UiUtils.formatPlatform(ride.getStartPlatform());
            builder.append(" (").append(formattedPlatform).append(")");
        }

        builder.append(" ");

        int thirdPartPos = builder.length();

        // Scheduled times are shown here, not the delayed ones. The delay appears only in the
        // label.
        String departureTime = TimeUtils.formatTime(ride.getDepartureTime(), false);
        builder.append(departureTime).append("\n");

        builder.append(ride.getEndStopName()).append(" ");

        String arrivalTime = TimeUtils.formatTime(ride.getArrivalTime(), true);
        builder.append(arrivalTime);

        int secondLineColor = isDarkBackground ? 0xffe6e6e6 : 0xff222222; // light or dark gray
        // Any label that is not green is drawn red. A null label only ever colors an empty range.
        int firstLineColor = delayLabel != null && delayLabel[1].equals("green") ? 0xff4caf50 : 0xffdd2222; // green or red delay label
        builder.setSpan(new ForegroundColorSpan(ride.getColor()), 0, title.length(), 0);
        builder.setSpan(new ForegroundColorSpan(firstLineColor), title.length(), firstLinePos, 0);
        // Everything from the first newline to the end, both stop lines, gets the gray that
        // contrasts with the background.
        builder.setSpan(new ForegroundColorSpan(secondLineColor), firstLinePos, builder.length(), 0);
        builder.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), 0);
        builder.setSpan(new ForegroundColorSpan(Color.GRAY), secondPartPos, thirdPartPos, 0);

        return builder;
    }

    private static Spannable summaryLine(Journey journey, int firstMissingIndex) {
        // Counts the rides left out of the expanded text. Example: 5 rides with firstMissingIndex
        // 3 gives moreRidesCount 2, which selects the "2 to 4" string.
        JourneyPartRide lastRide = journey.getRide(journey.getRideCount() - 1);

        SpannableStringBuilder builder = new SpannableStringBuilder();

        int moreRidesCount = journey.getRideCount() - firstMissingIndex;
        String destination = lastRide.getEndStopName();
        String arrivalTime = TimeUtils.formatTime(lastRide.getArrivalTime(), true);

        int messageResource;

        // The three resources split counts into 1, 2 to 4, and 5 or more.
        if (moreRidesCount == 1) {
            messageResource = R.string.pinned_summary_1_more;
        } else if (moreRidesCount < 5) {
            messageResource = R.string.pinned_summary_2_to_4_more;
        } else {
            messageResource = R.string.pinned_summary_5_or_more;
        }

        builder.append(App.get().getString(messageResource, moreRidesCount, destination, arrivalTime));

        return builder;
    }

    // endregion

    // region Special calculations

    private static CurrentState currentState(Journey journey, long ti) {
        // Find current part state (or the next one if context ti is between two)
        for (int i = 0; i < journey.getRideCount(); i++) {
            JourneyPartRide ride = journey.getRide(i);

            // If the departure is after current context date & time, then currently
            // we are waiting (or walking, or anything else).
            if (ride.getDelayedDepartureTime() > ti) {
                return new CurrentState(CurrentStateType.WAIT, ride, null);
            } else if (ride.getDelayedArrivalTime() > ti) {
                // Else, if not until reached destination stop, we are currently in the ride.
                CurrentStateType stateType = (i == journey.getRideCount() - 1) ? CurrentStateType.FINAL_RIDE : CurrentStateType.NONFINAL_RIDE;
                return new CurrentState(stateType, ride, null);
            }
        }

        // OK, so we have finished all rides, what's now?
        JourneyPartWalk walk = (JourneyPartWalk) journey.getPart(journey.getPartCount() - 1);
        return new CurrentState(CurrentStateType.FINAL_WALK, null, walk);
    }

    // endregion

    // region Android Oreo notification channels

    private static void initNotificationChannel() {
        Context ctx = App.get();
        // Notification channels exist only from Android O. Older versions ignore the channel ID
        // set on the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, ctx.getString(R.string.pinned_journeys), NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setSound(null, null);
            NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    // endregion
}
