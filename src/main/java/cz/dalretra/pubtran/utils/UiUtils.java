/*
 * Fills a journey row's time and duration views and formats platform labels. The time text comes
 * from TimeUtils.formatDateTimeRelative and the duration from formatDuration. Both views turn gray
 * and lose bold once the departure has passed. The two journey methods differ in which departure
 * they use: one uses the scheduled time, the other uses the delayed time plus an optional delay
 * note.
 */
package cz.dalretra.pubtran.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import cz.dalretra.pubtran.App;
import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.domain.Journey;

public class UiUtils {
    /**
     * Whether the journey is past is decided from the scheduled departure with the same
     * floored-seconds rule formatDateTimeRelative uses, so the gray styling and the elapsed-time
     * text switch at the same moment.
     */
    public static void updateJourneyTimesDontIncludeDelay(Journey journey, TextView timeView, TextView durationView) {
        Context context = timeView.getContext();
        int gray = context.getResources().getColor(R.color.text_gray_2);

        int secondsAgo = (int) Math.floor((journey.getDepartureTime() - System.currentTimeMillis()) / 1000d);
        boolean isPast = secondsAgo < 0;

        timeView.setText(TimeUtils.formatDateTimeRelative(journey.getDepartureTime(), true, false));
        timeView.setTextColor(isPast ? gray : Color.BLACK);
        timeView.setTypeface(null, isPast ? Typeface.NORMAL : Typeface.BOLD);

        int duration = journey.getDuration();
        durationView.setText(context.getString(R.string.duration, TimeUtils.formatDuration(duration)));
        durationView.setTextColor(isPast ? gray : Color.BLACK);
        // A negative duration hides the view instead of showing a formatted negative value.
        durationView.setVisibility(duration < 0 ? View.GONE : View.VISIBLE);
    }

    public static void updateJourneyTimes(Journey journey, TextView timeView, TextView durationView) {
        Context context = timeView.getContext();
        int gray = context.getResources().getColor(R.color.text_gray_2);

        // Uses the delayed departure, so a late journey counts as upcoming until its delayed time
        // has passed.
        int secondsAgo = (int) Math.floor((journey.getDelayedDepartureTime() - System.currentTimeMillis()) / 1000d);
        boolean isPast = secondsAgo < 0;

        int color = isPast ? gray : Color.BLACK;
        int typeface = isPast ? Typeface.NORMAL : Typeface.BOLD;

        SpannableStringBuilder sb = new SpannableStringBuilder();

        sb.append(TimeUtils.formatDateTimeRelative(journey.getDelayedDepartureTime(), true, false));
        // These spans cover only the time text. The note appended after it gets its own spans, so
        // it keeps the same color but stays normal weight.
        sb.setSpan(new ForegroundColorSpan(color), 0, sb.length(), 0);
        sb.setSpan(new StyleSpan(typeface), 0, sb.length(), 0);

        int start = sb.length();

        // Only the first ride's delay label is checked, and a journey with no rides gets no note.
        // The note is added only for an upcoming journey whose label's second element is "red".
        String[] delayLabel = journey.getRideCount() > 0 ?
                DelayUtils.label(journey.getRide(0)) : null;
        if (!isPast && delayLabel != null && delayLabel[1].equals("red")) {
            sb.append(" " + App.get().getString(R.string.including_delay));
        }

        // When no note was appended, start equals the length and these spans cover an empty range.
        sb.setSpan(new ForegroundColorSpan(color), start, sb.length(), 0);
        sb.setSpan(new StyleSpan(Typeface.NORMAL), start, sb.length(), 0);

        timeView.setText(sb);

        int duration = journey.getDuration();
        durationView.setText(context.getString(R.string.duration, TimeUtils.formatDuration(duration)));
        durationView.setTextColor(color);
        durationView.setVisibility(duration < 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Splits the text on "/" and uses only the first two parts. For example, "3 / 5" becomes
     * platform "3 / 5" with thin spaces, "- / 5" becomes rail 5, "3 / -" becomes platform 3, and a
     * lone "3" is passed through untrimmed.
     */
    public static String formatPlatform(String platform) {
        String[] splat = platform.split("/");
        if (splat.length == 1) {
            return App.get().getString(R.string.platform_x, splat[0]);
        } else {
            splat[0] = splat[0].trim();
            splat[1] = splat[1].trim();
            if (splat[0].equals("-")) {
                return App.get().getString(R.string.rail_x, splat[1]);
            } else if (splat[1].equals("-")) {
                return App.get().getString(R.string.platform_x, splat[0]);
            } else {
                return App.get().getString(R.string.platform_x, splat[0] + "\u2009/\u2009" + splat[1]);
            }
        }
    }
}
