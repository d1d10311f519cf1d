/*
 * Turns journey data into display text: platform labels, localized prices and the departure and
 * duration lines of a journey row. bindJourneyViews combines TimeUtils formatting with color and
 * weight spans chosen by whether the departure has already passed. Text comes from the App
 * singleton's resources.
 */
package app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import cz.dalretra.pubtran.App;
import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.JourneyPartWalk;

import java.text.NumberFormat;
import java.util.Currency;

public abstract class JourneyFormatter {

    /**
     * Input is split on '/', and a single part is a plain platform. With two parts, a '-' on the
     * left shows only the rail and a '-' on the right only the platform; otherwise both are joined
     * by a slash padded with thin spaces. '- / 2' gives rail 2, and parts beyond the second are
     * ignored.
     */
    public static String formatPlatform(String platform) {
        var split = platform.split("/");
        if (split.length == 1) {
            return App.getInstance().getString(R.string.platform_x, split[0]);
        } else {
            split[0] = split[0].trim();
            split[1] = split[1].trim();
            if (split[0].equals("-")) {
                return App.getInstance().getString(R.string.rail_x, split[1]);
            } else if (split[1].equals("-")) {
                return App.getInstance().getString(R.string.platform_x, split[0]);
            } else {
                return App.getInstance().getString(R.string.platform_x, split[0] + "\u2009/\u2009" + split[1]);
            }
        }
    }

    /**
     * Zero prints the free text, and an unknown currency code falls back to the raw number and
     * code. The currency format follows the default locale, and whole amounts lose their decimals,
     * so 25.0 shows no fraction digits while 25.5 keeps them.
     */
    public static String formatPrice(double price, String currencyCode) {
        if (price == 0) {
            return App.getInstance().getString(R.string.free);
        }
        Currency currency;
        try {
            currency = Currency.getInstance(currencyCode);
        } catch (IllegalArgumentException e) {
            return price + " " + currencyCode;
        }
        var numberFormat = NumberFormat.getCurrencyInstance();
        numberFormat.setCurrency(currency);
        if (price % 1 == 0) {
            numberFormat.setMaximumFractionDigits(0);
        }
        return numberFormat.format(price);
    }

    public static boolean isDarkTheme(Context context) {
        // Masks uiMode to the night bits; undefined or 'no' both count as light.
        int nightModeFlags =
                context.getResources().getConfiguration().uiMode &
                        Configuration.UI_MODE_NIGHT_MASK;
        return nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Past departures are shown in the text_1 color with normal weight, future ones in the normal
     * text color and bold. Walking-only journeys are always bold in the normal color, and the
     * duration view reuses the chosen color.
     */
    public static void bindJourneyViews(Journey journey, TextView departureTextView, TextView durationTextView) {
        var ctx = departureTextView.getContext();
        int textColor = ctx.getResources().getColor(R.color.text_1);
        int textColorNormal = ctx.getResources().getColor(R.color.text);
        // Seconds until departure, floored, so a departure 0.5 s ago already counts as past.
        var diffSeconds = (int) Math.floor((journey.getDelayedDepartureTime() - System.currentTimeMillis()) / 1000.);
        boolean isPast = diffSeconds < 0;
        if (!isPast) {
            textColor = textColorNormal;
        }
        var textStyle = isPast ? Typeface.NORMAL : Typeface.BOLD;
        if (journey.isWalk()) {
            textStyle = Typeface.BOLD;
            textColor = textColorNormal;
        }

        var text = new SpannableStringBuilder();
        if (journey.isWalk()) {
            // The first part is cast to JourneyPartWalk, so a walk journey must start with a walk
            // part.
            var distance = ((JourneyPartWalk)journey.getPart(0)).formatDistance();
            text.append("Chůze" + (distance == null ? "" : " " + distance));
        } else {
            var depTime = TimeUtils.formatDepartureIn(journey.getDelayedDepartureTime(), true, false);
            text.append(depTime);
        }
        text.setSpan(new ForegroundColorSpan(textColor), 0, text.length(), 0);
        text.setSpan(new StyleSpan(textStyle), 0, text.length(), 0);

        // The delay suffix gets its own normal-weight span starting at this offset; when nothing
        // is appended the span is empty.
        var delayStart = text.length();
        var startDelay = journey.getRideCount() > 0 ? journey.getRide(0).getDelay() : null;
        var startDelayMinutes = startDelay == null ? null : startDelay.delayMinutesIfNotExpired();
        // The delay note appears only for future departures whose first ride has a positive,
        // unexpired delay.
        if (!isPast && startDelayMinutes != null && startDelayMinutes > 0) {
            text.append(" " + App.getInstance().getString(R.string.including_delay));
        }
        text.setSpan(new ForegroundColorSpan(textColor), delayStart, text.length(), 0);
        text.setSpan(new StyleSpan(Typeface.NORMAL), delayStart, text.length(), 0);

        departureTextView.setText(text);

        var duration = journey.getDuration();
        durationTextView.setText(ctx.getString(R.string.duration, TimeUtils.formatDurationMinutes(duration)));
        durationTextView.setTextColor(textColor);
        // A negative duration hides the view.
        durationTextView.setVisibility(duration < 0 ? View.GONE : View.VISIBLE);
    }

}
