/*
 * Converts lists of Point to strings and back by scaling each coordinate to a 28-bit integer and
 * writing it with 64 characters, each carrying 6 bits. Each point is written longitude first, then
 * latitude. A value is stored as a difference from the same coordinate of the previous point when
 * that difference is small, so decode must walk the string in order, carrying the last longitude
 * and latitude. decodeValue hands back both the value and the next index through a shared Cursor2.
 */
package app.util;

import cz.obrirel.libmapy.core.jni.utils.Point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Encodes lists of points into compact strings and decodes them back.
 */
public abstract class GeoCodec {

    private static final String ALPHABET = "0ABCD2EFGH4IJKLMN6OPQRST8UVWXYZ-1abcd3efgh5ijklmn7opqrst9uvwxyz.";
    private static final Map alphabetIndex = new HashMap();

    static {
        for (int i = 0; i < ALPHABET.length(); i++) {
            alphabetIndex.put(ALPHABET.charAt(i), i);
        }
    }

    public static List decode(String encoded) {

        List list = new ArrayList();
        Cursor2 cursor = new Cursor2();
        int lat = 0;
        int lon = 0;

        int i = 0;
        // Each pass consumes one longitude and then one latitude, 2, 3 or 5 characters each; an
        // empty string gives an empty list. A character outside ALPHABET makes the lookup null,
        // and the int cast then throws.
        while (i < encoded.length()) {
            decodeValue(lon, encoded, i, cursor);
            lon = Cursor2.getValue(cursor);
            int iLon = Cursor2.getIndex(cursor);
            decodeValue(lat, encoded, iLon, cursor);
            lat = Cursor2.getValue(cursor);
            i = Cursor2.getIndex(cursor);
            // Reverses the encode scaling; for example, lat 2^27 gives 2^27 * 180 / 2^28 - 90 = 0
            // degrees.
            Point p = new Point(
                lat * 180d / (1 << 28) - 90d,
                lon * 360d / (1 << 28) - 180d);
            list.add(p);
        }

        return list;
    }

    /**
     * Decodes a value from its position defined by startIndex. The decoded value and the next startIndex are
     * returned in the cursor.
     */
    private static void decodeValue(int lastValue, String encoded, int startIndex, Cursor2 cursor) {

        int b1 = (int) alphabetIndex.get(encoded.charAt(startIndex++));
        int b2 = (int) alphabetIndex.get(encoded.charAt(startIndex++));
        int b3, b4, b5;
        int value;

        // The top bits of the first character choose the width: 0x20 clear means 2 characters,
        // 0x20 set with 0x10 clear means 3, and both set means 5. Example: b1 = 16 and b2 = 5 give
        // lastValue + 1024 + 5 - 1024 = lastValue + 5.
        if ((b1 & 0x20) == 0) {
            value = lastValue + (b1 << 6) + b2 - 0x400;
        } else if ((b1 & 0x10) == 0) {
            b3 = (int) alphabetIndex.get(encoded.charAt(startIndex++));
            value = lastValue + ((b1 & 0xf) << 12) + (b2 << 6) + b3 - 0x8000;
        } else {
            b3 = (int) alphabetIndex.get(encoded.charAt(startIndex++));
            b4 = (int) alphabetIndex.get(encoded.charAt(startIndex++));
            b5 = (int) alphabetIndex.get(encoded.charAt(startIndex++));
            // The 5-character form holds the absolute 28-bit value, so lastValue is not added.
            value = ((b1 & 0xf) << 24) + (b2 << 18) + (b3 << 12) + (b4 << 6) + b5;

        }

        Cursor2.setValue(cursor, value);
        Cursor2.setIndex(cursor, startIndex);
    }

    public static String encode(List points) {
        StringBuilder result = new StringBuilder();

        int lastLon = 0;
        int lastLat = 0;

        for (Iterator cIter = points.iterator(); cIter.hasNext();) {
            Point p = (Point)cIter.next();
            // Maps -180..180 degrees onto 0..2^28 and keeps 28 bits. Longitude 0 becomes 2^27 =
            // 134217728, and 180 rounds to 2^28, which the mask turns into 0.
            int lon = (int) Math.round((p.lon + 180d)
                    * (1 << 28) / 360d)
                    & ((1 << 28) - 1);
            int lat = (int) Math.round((p.lat + 90d)
                    * (1 << 28) / 180d)
                    & ((1 << 28) - 1);

            result.append(encodeValue(lon, lastLon));
            result.append(encodeValue(lat, lastLat));

            lastLon = lon;
            lastLat = lat;
        }

        return result.toString();
    }

    private static String encodeValue(int value, int lastValue) {
        StringBuilder result = new StringBuilder();

        int vDiff = value - lastValue;
        // A difference in [-1024, 1024) is shifted into [0, 2047], whose top 6 bits are at most
        // 31, so 0x20 stays clear for the decoder. Example: 5 + 1024 = 1029 gives indices 16 and
        // 5.
        if (vDiff >= -0x400 && vDiff < 0x400) {
            vDiff += 0x400;
            result.append(ALPHABET.charAt(vDiff >> 6));
            result.append(ALPHABET.charAt(vDiff & 0x3f));
        } else if (vDiff >= -0x8000 && vDiff < 0x8000) {
            vDiff += 0x8000;
            // After the shift the value fits in 16 bits; setting bit 17 puts 0x20 into the first
            // character and leaves 0x10 clear.
            vDiff |= 0x20000;
            result.append(ALPHABET.charAt((vDiff >> 12) & 0x3f));
            result.append(ALPHABET.charAt((vDiff >> 6) & 0x3f));
            result.append(ALPHABET.charAt(vDiff & 0x3f));
        } else {
            value &= 0xfffffff;
            // Puts 0x30 into the first character, which marks the 5-character form; the remaining
            // bits carry the value itself, not a difference.
            value |= 0x30000000;
            result.append(ALPHABET.charAt((value >> 24) & 0x3f));
            result.append(ALPHABET.charAt((value >> 18) & 0x3f));
            result.append(ALPHABET.charAt((value >> 12) & 0x3f));
            result.append(ALPHABET.charAt((value >> 6) & 0x3f));
            result.append(ALPHABET.charAt(value & 0x3f));
        }

        return result.toString();
    }

    /**
     * Carries the result of one decodeValue call: the decoded value and the index of the next
     * unread character.
     */
    private static class Cursor2 {
        private int index;
        private int value;

        static int getIndex(Cursor2 cursor) {
            return cursor.index;
        }

        static int getValue(Cursor2 cursor) {
            return cursor.value;
        }

        static void setIndex(Cursor2 cursor, int value) {
            cursor.index = value;
        }

        static void setValue(Cursor2 cursor, int value) {
            cursor.value = value;
        }
    }
}
