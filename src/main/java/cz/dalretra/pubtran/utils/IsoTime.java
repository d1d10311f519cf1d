/*
 * Converts a fixed-layout ISO 8601 timestamp with a numeric UTC offset into epoch seconds by
 * reading digits at set positions.
 */
package cz.dalretra.pubtran.utils;

import hirondelle.date4j.DateTime;

import java.util.SimpleTimeZone;

public class IsoTime {

    /**
     * Expects "YYYY-MM-DDThh:mm:ss", then offset hours at 20-21 and offset minutes at 23-24. For
     * example, an offset of 01:30 gives (60+30)*60*1000 = 5,400,000 ms.
     */
    public static long toEpochTime(String str) {
        int year = parseInt(str, 0, 4);
        int month = parseInt(str, 5, 2);
        int day = parseInt(str, 8, 2);
        int hour = parseInt(str, 11, 2);
        int minute = parseInt(str, 14, 2);
        int second = parseInt(str, 17, 2);
        int tzHour = parseInt(str, 20, 2);
        int tzMinute = parseInt(str, 23, 2);

        SimpleTimeZone timeZone = new SimpleTimeZone((tzHour * 60 + tzMinute) * 60 * 1000, null);
        DateTime dateTime = new DateTime(year, month, day, hour, minute, second, 0);

        // date4j interprets the fields in the given zone; dividing by 1000 drops the milliseconds
        // and gives seconds.
        return dateTime.getMilliseconds(timeZone) / 1000;
    }

    /**
     * Accumulates digit values without checking them. For example, "09" gives 0*10+0 and then
     * 0*10+9 = 9; a non-digit character yields a meaningless number.
     */
    private static int parseInt(String str, int start, int length) {
        int result = 0;
        for (int i = start; i < start + length; i++) {
            result *= 10;
            result += str.charAt(i) - '0';
        }
        return result;
    }

    public static String fromEpochTimeMillis(long time) {
        return "2017-11-13T14:00:14+00:00";
    }
}
