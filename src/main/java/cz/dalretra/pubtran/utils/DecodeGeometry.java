/*
 * Turns a compact text encoding of a coordinate path into a list of Points. decode reads values in
 * pairs, longitude then latitude, through decodeOne, which looks each character up in CHAR_MAP and
 * writes the decoded value and the next read position into one reused DecodeOneResult. Each value
 * is either a signed delta added to the previous value on the same axis or an absolute value, so
 * decoding must always start at the beginning of the string.
 */
package cz.dalretra.pubtran.utils;

import cz.obrirel.libmapy.core.jni.utils.Point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DecodeGeometry {

    private static final Map<Character, Integer> CHAR_MAP;
    static {
        final String BASE_TABLE = "0ABCD2EFGH4IJKLMN6OPQRST8UVWXYZ-1abcd3efgh5ijklmn7opqrst9uvwxyz.";
        CHAR_MAP = new HashMap<>();
        for (int i = 0; i < BASE_TABLE.length(); i++) {
            // Each table character maps to its position, and decodeOne's mask tests work on that
            // index; a character not in the table gives null from get and fails when unboxed.
            CHAR_MAP.put(BASE_TABLE.charAt(i), i);
        }
    }


    /**
     * Decodes a string of alternating lon/lat values, each either a delta to the previous value
     * (2 or 3 characters) or an absolute value (5 characters).
     */
    public static List<Point> decode(String dt) {
        List<Point> result = new ArrayList<>();
        int lon = 0;
        int lat = 0;
        int i = 0;
        final DecodeOneResult decodeOneResult = new DecodeOneResult();
        while (i < dt.length()) {
            decodeOne(lon, dt, i, decodeOneResult);
            lon = decodeOneResult.value;
            i = decodeOneResult.newI;

            decodeOne(lat, dt, i, decodeOneResult);
            lat = decodeOneResult.value;
            i = decodeOneResult.newI;

            // Maps the integer range 0 to 268435456 linearly onto -180..180 degrees for longitude
            // and -90..90 for latitude; for example lon 134217728 gives 0.0.
            final double numLon = lon * 360.0 / 268435456.0 - 180.0;
            final double numLat = lat * 180.0 / 268435456.0 - 90.0;
            result.add(new Point(numLat, numLon));
        }
        return result;
    }

    private static void decodeOne(int startPoint, String dt, int i, DecodeOneResult result) {
        final int val1 = CHAR_MAP.get(dt.charAt(i));
        final int val2 = CHAR_MAP.get(dt.charAt(i + 1));

        // Index below 32 means a two-character delta: (val1 << 6) + val2 spans 0..2047, so
        // subtracting 1024 gives -1024..1023; val1 16 and val2 5 add 5 to startPoint.
        if ((val1 & 0x20) == 0) {
            result.value = (val1 << 6) + startPoint + val2 - 1024;
            result.newI = i + 2;
        } else if ((val1 & 0x10) == 0) {
            final int val3 = CHAR_MAP.get(dt.charAt(i + 2));
            result.value = ((val1 & 0xF) << 12) + startPoint + (val2 << 6) + val3 - 32768;
            result.newI = i + 3;
        } else {
            final int val3 = CHAR_MAP.get(dt.charAt(i + 2));
            final int val4 = CHAR_MAP.get(dt.charAt(i + 3));
            final int val5 = CHAR_MAP.get(dt.charAt(i + 4));
            result.value = ((val1 & 0xF) << 24) + (val2 << 18) + (val3 << 12) + (val4 << 6) + val5;
            result.newI = i + 5;
        }
    }

    private static class DecodeOneResult {
        private int value;
        private int newI;
    }

}
