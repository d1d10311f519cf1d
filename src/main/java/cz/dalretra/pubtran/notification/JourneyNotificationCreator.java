/*
 * Builds the status-bar notification for one watched journey. It shows a title and a line for the
 * next transport action, and an expanded text listing up to three upcoming ride parts. Tapping it
 * opens the journey screen, and dismissing it sends an unwatch request to JourneyWatchReceiver.
 * buildNotification is the entry point. The clock is read once for the next action and again in
 * the helpers that pick the upcoming parts, so each call reflects the moment it runs.
 */
package cz.dalretra.pubtran.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import cz.dalretra.pubtran.App;
import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.activity.JourneyActivity;
import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.JourneyPart;
import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.domain.TransportAction;
import cz.dalretra.pubtran.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class JourneyNotificationCreator {

    /**
     * Cap on ride parts listed in the expanded text; when more remain, a summary line points the
     * user to the detail screen.
     */
    private final static int MAX_DISPLAYED_PARTS = 3;

    public static Notification buildNotification(Context context, Journey journey) {
        Intent notificationIntent = JourneyActivity.JourneyIntents.createIntent(null, journey, false);
        // If a journey screen is already in the task, the activities above it are closed and it is
        // brought forward rather than stacked again.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        JourneyPartRide nextAction = journey.getNextTransportAction(System.currentTimeMillis());
        String title = getTitle(nextAction);
        String content = getContent(nextAction);

        // A fresh random request code gives each build its own PendingIntent, so the tap intent of
        // one journey does not overwrite another's that differs only in extras.
        int requestCode = new Random().nextInt();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, notificationIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder
            .setContentTitle(title)
            .setSmallIcon(R.drawable.ic_stat_watch)
            .setContentText(content)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setWhen(0)
            .setColor(context.getResources().getColor(R.color.primary))
            .setContentIntent(pendingIntent)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setStyle(prepareBigNotification(journey, title));

        Intent deleteIntent = new Intent(context, JourneyWatchReceiver.class);
        // The receiver gets the journey's hashCode, the same value the service uses as this
        // notification's id.
        deleteIntent.putExtra("hashToUnwatch", journey.hashCode());
        // A data URI built from the current time makes this intent unequal to earlier ones. That
        // way FLAG_UPDATE_CURRENT with the fixed request code does not rewrite the extra held by
        // another journey's pending delete intent.
        deleteIntent.setData(
            Uri.fromParts(String.valueOf(System.currentTimeMillis()), "", ""));
        PendingIntent pendingIntentUnwatch = PendingIntent.getBroadcast(
            context, 12345, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setDeleteIntent(pendingIntentUnwatch);

        return builder.build();
    }

    /**
     * Maps the action to a verb string followed by a relative time. Departures and transfer
     * departures share one string, and any other action type throws AssertionError.
     */
    private static String getTitle(JourneyPart part) {
        int restId;
        TransportAction actionType = part.getAction();

        if (actionType == TransportAction.DEPARTURE || actionType == TransportAction.TRANSFER_DEPARTURE) {
            restId = R.string.departs;
        } else if (actionType == TransportAction.TRANSFER_ARRIVAL) {
            restId = R.string.transfer;
        } else if (actionType == TransportAction.ARRIVAL) {
            restId = R.string.arrives;
        } else {
            throw new AssertionError();
        }

        return App.get().getString(restId) + " " + TimeUtils.formatDateTimeRelative(part.getActionTime());
    }

    /**
     * Produces "line name + from/to + stop": departures read "from" the stop, arrivals and
     * transfer arrivals "to" it, and any other action falls back to "from".
     */
    private static String getContent(JourneyPartRide part) {
        int to;

        switch (part.getAction()) {
            case DEPARTURE: case TRANSFER_DEPARTURE:
                to = R.string.from_2;
                break;
            case ARRIVAL: case TRANSFER_ARRIVAL:
                to = R.string.to_2;
                break;
            default:
                to = R.string.from_2;
        }

        return part.getLongName() + " " + App.get().getString(to) + " " + part.getActionStopName();
    }

    /**
     * Renders one ride part as three lines: the name with the ride duration, the start stop with
     * the departure time, and the end stop with the arrival time. A trailing newline is added
     * unless this is the journey's final part.
     */
    private static Spannable getJourneyPartText(JourneyPartRide part, boolean isLast) {
        SpannableStringBuilder sb = new SpannableStringBuilder();

        String name = part.getLongName();
        sb.append(name);

        String duration = TimeUtils.formatDuration(part.getDurationMinutes());
        sb
            .append(" " + App.get().getString(R.string.ride) + " ")
            .append(duration)
            .append("\n");

        sb.append(part.getStartStopName()).append(" ");
        sb.append(TimeUtils.formatTime(part.getDepartureTime())).append("\n");

        sb.append(part.getEndStopName()).append(" ");
        sb.append(TimeUtils.formatTime(part.getArrivalTime()));

        if (!isLast)
            sb.append("\n");

        // ARGB colours for the body text and the muted duration text; before Lollipop a different
        // pair is used.
        int dark = 0xff222222;
        int light = 0xff999999;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            dark = 0xffE6E6E6;
            light = 0xff888888;
        }

        // The whole text gets the body colour first. The name is then bolded, and the span right
        // after the name gets the lighter colour, which overrides the body colour there.
        sb.setSpan(new ForegroundColorSpan(dark), 0, sb.length(), 0);
        sb.setSpan(new StyleSpan(Typeface.BOLD),  0, name.length(), 0);
        sb.setSpan(
            new ForegroundColorSpan(light), name.length(), name.length() + duration.length() + 7, 0);

        return sb;
    }

    private static NotificationCompat.Style prepareBigNotification(Journey journey, String title) {
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(getBigNotificationText(journey));
        style.setBigContentTitle(title);

        // Counts ride parts remaining from the index getPartAt returns. For example, 6 parts and
        // index 2 give 4, which is above the cap of 3, so the summary text is shown.
        int rest = journey.getRideParts().size() - journey.getPartAt(System.currentTimeMillis(), true);
        if (rest > MAX_DISPLAYED_PARTS)
            style.setSummaryText(App.get().getString(R.string.click_for_detail));

        return style;
    }

    private static CharSequence getBigNotificationText(Journey journey) {
        ArrayList<Spannable> lines = getBigNotificationParts(journey.getRideParts());

        CharSequence res = lines.get(0);
        for (int i = 1; i < Math.min(lines.size(), MAX_DISPLAYED_PARTS); i++)
            res = TextUtils.concat(res, TextUtils.concat("\n", lines.get(i)));

        return res;
    }

    /**
     * Skips leading parts whose arrival time is not after now, then renders every remaining part.
     * isLast is checked against the full list, so only the journey's final part lacks a trailing
     * newline.
     */
    private static ArrayList<Spannable> getBigNotificationParts(List<JourneyPartRide> parts) {
        int firstUpcoming = 0;
        long now = System.currentTimeMillis();
        while (firstUpcoming < parts.size() && parts.get(firstUpcoming).getArrivalTime() <= now)
            firstUpcoming++;

        ArrayList<Spannable> spannables = new ArrayList<Spannable>();
        for (int i = firstUpcoming; i < parts.size(); i++) {
            boolean isLast = i == parts.size() - 1;
            spannables.add(getJourneyPartText(parts.get(i), isLast));
        }

        return spannables;
    }
}
