/*
 * Formats epoch-millisecond instants as Prague wall-clock text for the UI and converts between
 * instants and ISO-style strings. formatDateTimeRelative is the main entry point. Near instants
 * become elapsed or remaining durations through formatDuration. Other instants are built from
 * formatDateRelative for the day and formatTime for the clock time. formatDateRelative uses a
 * year-less date formatter that is cached in static fields and rebuilt whenever the default locale
 * changes. The remaining helpers compare minutes, compare a zone with Prague, parse and print
 * ISO-like text, and shift the current time by the device-to-Prague offset.
 */
package cz.dalretra.pubtran.utils;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import cz.dalretra.pubtran.App;
import cz.dalretra.pubtran.R;

import hirondelle.date4j.DateTime;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class TimeUtils {
    /**
     * Used both to round up to whole minutes and to truncate to them.
     */
    private static final int MILLIS_IN_MINUTE = 60 * 1000;

    /**
     * The formatting methods resolve wall-clock fields in this zone, so times read as Prague local
     * time even on a device set to another zone.
     */
    public static final TimeZone CZECH_TIMEZONE = TimeZone.getTimeZone("Europe/Prague");

    // Day and month separated by a hair space (U+200A).
    private static final String CZECH_DATE_PATTERN_NO_YEAR = "d.\u200AM.";
    private static final String HAIR_SPACE = "\u200A";

    /**
     * The cached formatter and the default locale it was built for. getDateFormatter compares
     * against this locale to decide when to rebuild.
     */
    private static SimpleDateFormat dateFormatter;
    private static Locale dateFormatterLocale;

    /**
     * Returns the shared year-less date formatter and rebuilds it only when Locale.getDefault()
     * differs from the cached locale. On the first call the cached locale is null, so the equals
     * check fails and a formatter is built.
     */
    private static SimpleDateFormat getDateFormatter() {
        if (!Locale.getDefault().equals(dateFormatterLocale)) {
            dateFormatterLocale = Locale.getDefault();
            if (isCzechLocale()) {
                dateFormatter = new SimpleDateFormat(CZECH_DATE_PATTERN_NO_YEAR, Locale.getDefault());
            } else {
                // For other locales the default locale's short date pattern is taken and its year
                // stripped. For example, "M/d/yy" loses "/yy" and becomes "M/d", and "dd.MM.yyyy"
                // becomes "dd.MM".
                dateFormatter = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT);

                // Remove the year together with the non-letter characters around it.
                String pattern = dateFormatter.toPattern().replaceAll("[^A-Za-z]*y+[^A-Za-z]*", "");
                dateFormatter.applyPattern(pattern);
            }
            // Set after either branch so the printed day is the Prague day, matching the Prague
            // DateTime values that formatDateRelative compares.
            dateFormatter.setTimeZone(CZECH_TIMEZONE);
        }
        return dateFormatter;
    }

    /**
     * Names the Prague calendar day of tstamp relative to today. numDaysFrom gives a signed day
     * count, so -1, 0 and 1 map to the yesterday, today and tomorrow strings. Any other
     * difference, past or future, falls through to an abbreviated weekday followed by the
     * year-less date.
     */
    public static String formatDateRelative(long tstamp, boolean upperCaseFirstLetter, Context context) {
        DateTime today = DateTime.today(CZECH_TIMEZONE);
        DateTime date = DateTime.forInstant(tstamp, CZECH_TIMEZONE);

        String dateStr;
        int dayDifference = today.numDaysFrom(date);
        if (dayDifference == -1) {
            dateStr = context.getString(R.string.yesterday);
        } else if (dayDifference == 0) {
            dateStr = context.getString(R.string.today);
        } else if (dayDifference == 1) {
            dateStr = context.getString(R.string.tomorrow);
        } else {
            // The weekday comes from a Prague-zoned Calendar so that it names the same day as the
            // date formatter, which is also set to Prague.
            Calendar czechCalendar = Calendar.getInstance(CZECH_TIMEZONE);
            czechCalendar.setTimeInMillis(tstamp);
            String weekday = android.text.format.DateFormat.format("EE", czechCalendar).toString();
            String nonRelativeDate = getDateFormatter().format(new Date(tstamp));

            dateStr = weekday + " " + (isCzechLocale() ? nonRelativeDate.toLowerCase() : nonRelativeDate);
        }

        // Only the first character changes case. Utils.convertFirstLetterCase needs a non-empty
        // string.
        return upperCaseFirstLetter ? Utils.convertFirstLetterCase(dateStr, true) : dateStr;
    }

    /**
     * Formats given time using the device's time format in the Czech time zone.
     * @param ceilToMinute whether the time should be rounded up
     *                     to the next whole minute
     */
    public static String formatTime(long time, boolean ceilToMinute) {
        if (ceilToMinute) {
            // Ceiling at minute granularity. For example, 125,000 ms is about 2.08 minutes, rounds
            // up to 3 and becomes 180,000 ms, while an exact 120,000 ms stays unchanged.
            time = (long) Math.ceil(time / (double) MILLIS_IN_MINUTE)
                    * MILLIS_IN_MINUTE;
        }

        // getTimeFormat follows the device's 12- or 24-hour setting. Its zone is switched to
        // Prague before formatting.
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(App.get());
        timeFormat.setTimeZone(CZECH_TIMEZONE);
        return timeFormat.format(time);
    }

    /**
     * Formats given time relative to now.
     *
     * <p>Format:
     * <ul>
     * <li>within the last hour, the time elapsed,
     * <li>within the next hour, the time remaining,
     * <li>otherwise [date] followed by the time, where the date is omitted
     * for today and is relative (yesterday, tomorrow) where possible
     * </ul>
     *
     * @param ceilToMinute whether the time should be rounded up
     *                     to the next whole minute
     */
    public static String formatDateTimeRelative(long tstamp, boolean full, boolean ceilToMinute) {
        // secondsAgo is the timestamp minus now, floored to whole seconds, so future instants give
        // positive values. minutesAgo rounds that to the nearest minute: -30 s gives 0 and 90 s
        // gives 2.
        int secondsAgo = (int) Math.floor((tstamp - System.currentTimeMillis()) / 1000d);
        int minutesAgo = (int) Math.round(secondsAgo / 60d);

        // Past instants within about the last hour show the elapsed time. For example, 30 s ago
        // gives minutesAgo 0 and formatDuration(30), which rounds up to 1 minute.
        if (minutesAgo > -60 && secondsAgo < 0) { // 60m ago
            return App.get().getString(R.string.journey_ago, formatDuration(-1 * secondsAgo));
        } else if (secondsAgo >= 0 && secondsAgo < 60) { // in 60s
            // In the first minute ahead, the full form shows exact seconds such as "45 s", and the
            // short form shows a fixed under-one-minute text.
            return full
                    ? App.get().getString(R.string.leaves_in, secondsAgo + " s")
                    : App.get().getString(R.string.leaves_in, " <1 min");
        } else if (secondsAgo >= 0 && minutesAgo < 60) { // in 60m
            // From 60 s to about an hour ahead, the remaining time is shown. For example, 90 s
            // gives minutesAgo 2 and lands here, and formatDuration(90) rounds to 2 minutes.
            return App.get().getString(R.string.leaves_in, formatDuration(secondsAgo));
        } else {
            // Instants further away become a day and a clock time in Prague. The day prefix is
            // left out when the instant falls on today's Prague date.
            DateTime time = DateTime.forInstant(tstamp, CZECH_TIMEZONE);
            DateTime today = DateTime.today(CZECH_TIMEZONE);
            boolean sameDay = time.isSameDayAs(today);
            int hour = time.getHour();
            String str = "";
            if (!sameDay) {
                str += formatDateRelative(tstamp, false, App.get());
                str += " ";
            }

            // The language is read from the app resources' configuration, not from
            // Locale.getDefault() as in isCzechLocale. Czech and Slovak pick one of two
            // preposition forms by hour, and all other languages use "at".
            String lang = App.get().getResources().getConfiguration().locale.getLanguage();
            if (lang.equals("cs") || lang.equals("sk")) {
                // Hours 2–4, 12–14 and 20–23 take "ve" and every other hour takes "v". For
                // example, hour 13 gives "ve" before the time and hour 9 gives "v".
                if (hour >= 2 && hour <= 4 || hour >= 12 && hour <= 14 || hour >= 20) {
                    str += "ve ";
                } else {
                    str += "v ";
                }
            } else {
                str += "at ";
            }

            str += formatTime(tstamp, ceilToMinute);

            return str;
        }
    }

    /**
     * Reads the JVM default locale, the same locale getDateFormatter keys its cache on.
     */
    private static boolean isCzechLocale() {
        return Locale.getDefault().getLanguage().equals("cs");
    }

    /**
     * Integer division truncates each instant to the start of its epoch minute before comparing.
     * So 60,000 and 119,999 match, while 119,999 and 120,000 do not.
     */
    public static boolean isSameMinute(long t1, long t2) {
        long t1WithoutSeconds = t1 / MILLIS_IN_MINUTE * MILLIS_IN_MINUTE;
        long t2WithoutSeconds = t2 / MILLIS_IN_MINUTE * MILLIS_IN_MINUTE;
        return t1WithoutSeconds == t2WithoutSeconds;
    }

    /**
     * Formats duration given in seconds, as minutes when under
     * an hour and as h:mm otherwise.
     */
    public static String formatDuration(int duration) {
        // Seconds are first rounded to the nearest minute. For example, 3,690 s is 61.5 min and
        // rounds to 62, giving 1 hour and remainder 2, printed as "1:02" plus the hours
        // abbreviation. 89 s rounds to 1 minute.
        int minutes = Math.round(duration / 60f);
        int hours = minutes / 60;
        int minutesRemainder = minutes % 60;

        // The zero-padded remainder is used only in the h:mm form. The minutes-only form prints
        // the remainder unpadded.
        String minutesRemainderStr = minutesRemainder <= 9
                ? "0" + minutesRemainder
                : String.valueOf(minutesRemainder);

        return hours == 0
                ? minutesRemainder + " " + App.get().getString(R.string.minutes_abbr)
                : hours + ":" + minutesRemainderStr + " " + App.get().getString(R.string.hours_abbr);
    }

    /**
     * True only if the zone's UTC offset equals Prague's at four instants: now, a day earlier, a
     * day later and thirty days ahead. A zone that shares today's offset but changes daylight
     * saving at a different point within that window is therefore rejected.
     */
    public static boolean timezoneEquivalentToCzechTimezone(TimeZone timeZone) {
        final long currentTimeMillis = System.currentTimeMillis();
        final long yesterdayMillis = currentTimeMillis - 24 * 60 * 60 * 1000;
        final long tomorrowMillis = currentTimeMillis + 24 * 60 * 60 * 1000;
        final long thirtyDaysFromMillis = currentTimeMillis + 30L * 24 * 60 * 60 * 1000;

        return timeZone.getOffset(currentTimeMillis) == CZECH_TIMEZONE.getOffset(currentTimeMillis)
                && timeZone.getOffset(yesterdayMillis) == CZECH_TIMEZONE.getOffset(yesterdayMillis)
                && timeZone.getOffset(tomorrowMillis) == CZECH_TIMEZONE.getOffset(tomorrowMillis)
                && timeZone.getOffset(thirtyDaysFromMillis) == CZECH_TIMEZONE.getOffset(thirtyDaysFromMillis);
    }

    /**
     * Reads each field at a fixed character position, in the layout yyyy-MM-ddTHH:mm:ss followed
     * by one character and an hh:mm offset. Separator characters are never checked. Any parse or
     * index error is logged with the input and rethrown as an unchecked RuntimeException.
     */
    public static long parseIsoTime(String str) {
        try {
            int year = Integer.parseInt(str.substring(0, 4));
            int month = Integer.parseInt(str.substring(5, 7));
            int day = Integer.parseInt(str.substring(8, 10));
            int hours = Integer.parseInt(str.substring(11, 13));
            int minutes = Integer.parseInt(str.substring(14, 16));
            int seconds = Integer.parseInt(str.substring(17, 19));
            int zoneHours = Integer.parseInt(str.substring(20, 22));
            int zoneMinutes = Integer.parseInt(str.substring(23, 25));

            DateTime time = new DateTime(year, month, day, hours, minutes, seconds, 0);
            // The offset hours and minutes become a raw millisecond offset for a fixed zone that
            // anchors the wall-clock fields to an instant. For example, 01:30 gives 90 minutes,
            // which is 5,400,000 ms.
            int milliseconds = zoneHours * 60 + zoneMinutes;
            milliseconds = milliseconds * 60 * 1000;
            return time.getMilliseconds(new SimpleTimeZone(milliseconds, ""));
        } catch (Exception e) {
            Crashlytics.log("could not parse time: " + str);
            throw new RuntimeException(e);
        }
    }

    /**
     * The output has no offset suffix, so the zone is implied to be Prague.
     */
    public static String iso8601CzechZone(long time) {
        Date date = new Date();
        date.setTime(time);
        TimeZone timeZone = TimeUtils.CZECH_TIMEZONE;
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(timeZone);
        return format.format(date);
    }

    /**
     * Example: on a device at UTC+0 while Prague is at +1 h, modifiedOffset is -3,600,000, so the
     * result is one hour before now. When both offsets are equal, the result is the current time.
     */
    public static long modifiedCurrentTime() {
        // Shifts the current time by the difference between the device's
        // time zone offset and the Czech time zone offset.
        final long currentTimeMillis = System.currentTimeMillis();
        final long deviceOffset = TimeZone.getDefault().getOffset(currentTimeMillis);
        final long modifiedOffset = deviceOffset - CZECH_TIMEZONE.getOffset(currentTimeMillis);
        return currentTimeMillis + modifiedOffset;
    }

}
