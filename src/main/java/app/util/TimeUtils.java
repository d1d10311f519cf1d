/*
 * Formats and parses times for display, always in the Prague time zone whatever the device zone
 * is. formatDepartureIn picks either relative wording (ago, seconds, minutes) or a clock time with
 * an optional day label, which comes from formatRelativeDay and, beyond tomorrow, from
 * formatDayAndDate. The short date format is cached in two static fields and rebuilt when the
 * default locale changes, such as after AppUtils.applyLanguage. parseIsoDateTime reads a
 * fixed-position ISO-8601 string and formatIsoDateTime writes one.
 */
package app.util;

import android.content.Context;
import android.text.format.DateFormat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import cz.dalretra.pubtran.App;
import cz.dalretra.pubtran.R;

import hirondelle.date4j.DateTime;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public abstract class TimeUtils {

    public static final TimeZone pragueZone = TimeZone.getTimeZone("Europe/Prague");

    /**
     * The cached format and the locale it was built for; getShortDateFormat changes them together.
     */
    private static SimpleDateFormat cachedFormat;

    private static Locale cachedLocale;

    public static String formatDayAndDate(long timeMillis) {
        var calendar = Calendar.getInstance(pragueZone);
        calendar.setTimeInMillis(timeMillis);
        // The calendar is in the Prague zone so the weekday matches the date formatted below,
        // which uses the same zone.
        var day = DateFormat.format("EE", calendar).toString();
        var date = getShortDateFormat().format(new Date(timeMillis));
        if (isCzechLocale()) {
            date = date.toLowerCase();
        }
        return day + " " + date;
    }

    /**
     * Within one day of today in Prague it returns yesterday, today or tomorrow; any other day
     * falls back to weekday and date. When the flag is true the first letter is upper-cased.
     */
    public static String formatRelativeDay(
            long timeMillis,
            boolean lowercaseIfOtherCaseWords,
            Context context
    ) {
        var now = DateTime.today(pragueZone);
        var then = DateTime.forInstant(timeMillis, pragueZone);
        var diffDays = now.numDaysFrom(then);
        var dayString = "";
        if (diffDays == -1) {
            dayString = context.getString(R.string.yesterday);
        } else if (diffDays == 0) {
            dayString = context.getString(R.string.today);
        } else if (diffDays == 1) {
            dayString = context.getString(R.string.tomorrow);
        } else {
            dayString = formatDayAndDate(timeMillis);
        }
        if (lowercaseIfOtherCaseWords) {
            dayString = AppUtils.changeFirstCase(dayString, true);
        }
        return dayString;
    }

    public static String formatDepartureIn(
            long departureTimeMillis,
            boolean exactSeconds,
            boolean roundUpToMinute
    ) {
        // Branches on seconds until departure: up to just under an hour in the past gives 'ago',
        // under a minute ahead gives seconds or '<1 min', under an hour ahead gives minutes, and
        // anything else a clock time. 90 s ahead rounds to 2 minutes and prints '2 min'; 3600 s in
        // the past gives minutes -60 and falls through to the clock time.
        var seconds = (int)Math.floor((departureTimeMillis - System.currentTimeMillis()) / 1000.);
        var minutes = (int)Math.round(seconds / 60.);
        if (minutes > -60 && seconds < 0) {
            return App.getInstance().getString(R.string.journey_ago, formatDurationMinutes(-seconds));
        } else if (seconds >= 0 && seconds < 60) {
            if (exactSeconds) {
                return App.getInstance().getString(R.string.leaves_in, seconds + " s");
            } else {
                return App.getInstance().getString(R.string.leaves_in, " <1 min");
            }
        } else if (seconds >= 0 && minutes < 60) {
            return App.getInstance().getString(R.string.leaves_in, formatDurationMinutes(seconds));
        } else {
            var departureTime = DateTime.forInstant(departureTimeMillis, pragueZone);
            var isToday = departureTime.isSameDayAs(DateTime.today(pragueZone));
            int hour = departureTime.getHour();
            var resString = "";
            // Departures on another day are prefixed with the relative day label.
            if (!isToday) {
                resString += formatRelativeDay(departureTimeMillis, false, App.getInstance());
                resString += " ";
            }
            String preposition;
            var lang = App.getInstance().getResources().getConfiguration().locale.getLanguage();
            // Czech and Slovak use 've' before hours 2–4, 12–14 and 20–23 and 'v' otherwise; all
            // other languages use 'at'.
            if (lang.equals("cs") || lang.equals("sk")) {
                if (
                        (hour >= 2 && hour <= 4) ||
                                (hour >= 12 && hour <= 14) ||
                                hour >= 20
                ) {
                    preposition = "ve ";
                } else {
                    preposition = "v ";
                }
            } else {
                preposition = "at ";
            }
            resString = resString + preposition + formatTime(departureTimeMillis, roundUpToMinute);
            return resString;
        }
    }

    /**
     * Rounds to whole minutes first, then splits into hours and minutes. 3660 s gives 61 min and
     * '1:01' with the hours abbreviation, while 89 s gives '1' with the minutes abbreviation.
     */
    public static String formatDurationMinutes(int seconds) {
        var rounded = Math.round(seconds / 60f);
        var hours = rounded / 60;
        var minutes = rounded % 60;
        if (hours == 0) {
            return minutes + " " + App.getInstance().getString(R.string.minutes_abbr);
        } else {
            return hours + ":" + (minutes > 9 ? String.valueOf(minutes) : "0" + minutes) + " " + App.getInstance().getString(R.string.hours_abbr);
        }
    }

    public static String formatTime(long timeMillis, boolean roundUpToMinute) {
        // Rounding up takes the ceiling on whole minutes, so 10:00:01 shows as 10:01 while an
        // exact minute stays unchanged.
        var time = roundUpToMinute ? ((long)Math.ceil((double)timeMillis / 60000d)) * 60000 : timeMillis;
        // The time format follows the user's 12/24-hour preference.
        var format = DateFormat.getTimeFormat(App.getInstance());
        format.setTimeZone(pragueZone);
        return format.format(time);
    }

    public static String formatTimeWithSeconds(long timeMillis) {
        // Seconds come straight from the epoch value, which matches the displayed minute in zones
        // with whole-minute offsets such as Prague.
        var seconds = (timeMillis / 1000) % 60;
        var secondsString = (seconds < 10 ? "0" : "") + seconds;
        return formatTime(timeMillis, false) + ":" + secondsString;
    }

    /**
     * Czech gets a day-month pattern with a hair space. Other locales take the short date pattern
     * with the year and its adjacent separators removed, so 'M/d/yy' becomes 'M/d'.
     */
    private static SimpleDateFormat getShortDateFormat() {
        if (!Locale.getDefault().equals(cachedLocale)) {
            cachedLocale = Locale.getDefault();
            if (isCzechLocale()) {
                cachedFormat = new SimpleDateFormat("d.\u200AM.", Locale.getDefault());
            } else {
                cachedFormat = (SimpleDateFormat)java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT);
                var pattern = cachedFormat.toPattern();
                pattern = pattern.replaceAll("[^A-Za-z]*y+[^A-Za-z]*", "");
                cachedFormat.applyPattern(pattern);
            }
            cachedFormat.setTimeZone(pragueZone);
        }
        return cachedFormat;
    }

    private static boolean isCzechLocale() {
        return Locale.getDefault().getLanguage().equals("cs");
    }

    public static boolean isSameMinute(long timeMillis1, long timeMillis2) {
        // Truncates both values to whole minutes since the epoch before comparing.
        return (timeMillis1 / (60 * 1000) * (60 * 1000)) == (timeMillis2 / (60 * 1000) * (60 * 1000));
    }

    public static String formatIsoDateTime(long millis) {
        var date = new Date();
        date.setTime(millis);
        var dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);
        dateFormat.setTimeZone(pragueZone);
        return dateFormat.format(date);
    }

    public static long pragueTimeNowMillis() {
        var millis = System.currentTimeMillis();
        // Shifts now by the device zone offset minus the Prague offset. With the device on UTC and
        // Prague at +1 h, the result is one hour before the current instant.
        return millis - pragueZone.getOffset(millis) + TimeZone.getDefault().getOffset(millis);
    }

    /**
     * Expects fixed positions: year at 0–3, month 5–6, day 8–9, hour 11–12, minute 14–15, second
     * 17–18 and offset hours and minutes at 20–21 and 23–24, so no fractional seconds. Any failure
     * is logged to Crashlytics and rethrown as a RuntimeException.
     */
    public static long parseIsoDateTime(String dateTime) {
        try {
            int year = Integer.parseInt(dateTime.substring(0, 4));
            int month = Integer.parseInt(dateTime.substring(5, 7));
            int day = Integer.parseInt(dateTime.substring(8, 10));
            int hour = Integer.parseInt(dateTime.substring(11, 13));
            int minute = Integer.parseInt(dateTime.substring(14, 16));
            int second = Integer.parseInt(dateTime.substring(17, 19));
            int offsetHours = Integer.parseInt(dateTime.substring(20, 22));
            int offsetMinutes = Integer.parseInt(dateTime.substring(23, 25));
            int offset = (offsetHours * 60 + offsetMinutes) * 60 * 1000;
            var dateTimeValue = new DateTime(year, month, day, hour, minute, second, 0);
            return dateTimeValue.getMilliseconds(new SimpleTimeZone(offset, ""));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("could not parse time: " + dateTime);
            throw new RuntimeException(e);
        }
    }
}
