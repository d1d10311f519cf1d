/*
 * Converts a list of lat/lon points to and from a compact text string. Each coordinate is scaled
 * to a 28-bit integer. For each point, encode writes x (longitude) and then y (latitude) as the
 * difference from the previous point's value, starting from 0, and picks a 2-, 3- or 5-character
 * form by the size of that difference. decode walks the string with the same pairing, keeps the
 * previous x and y, and reads the form of each value from its first character.
 */
package cz.dalretra.pubtran.utils;

import cz.obrirel.libmapy.core.jni.utils.Point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeometryCodec {

    /**
     * Has 64 characters, so each character carries 6 bits; CHAR_MAP gives the reverse lookup from
     * character to index.
     */
    private static final String ALPHABET = "0ABCD2EFGH4IJKLMN6OPQRST8UVWXYZ-1abcd3efgh5ijklmn7opqrst9uvwxyz.";
    private static final Map<Character, Integer> CHAR_MAP = new HashMap<>();

    static {
        for (int i = 0; i < ALPHABET.length(); ++i) {
            CHAR_MAP.put(ALPHABET.charAt(i), i);
        }
    }


    public static List<Point> decode(String str) {
        List<Point> list = new ArrayList<>();

        int x = 0;
        int y = 0;
        int i = 0;

        // Reused for every value, so value and nextIndex are copied out before the next decodeOne
        // call overwrites them.
        DecodeOneResult result= new DecodeOneResult();

        // Each pass reads one point. A character outside ALPHABET fails the unboxing lookup with a
        // NullPointerException, and a string cut off mid-value throws
        // StringIndexOutOfBoundsException.
        while (i < str.length()) {
            decodeOne(x, str, i, result);
            x = result.value;
            decodeOne(y, str, result.nextIndex, result);
            y = result.value;
            i = result.nextIndex;
            
            // Inverts the encoder's scaling: 2^28 steps span 180 degrees of latitude and 360
            // degrees of longitude.
            double latF = y * 180d / (1 << 28) - 90d;
            double lonF = x * 360d / (1 << 28) - 180d;
            list.add(new Point(latF, lonF));
        }

        return list;
    }

    private static void decodeOne(int ref, String str, int i, DecodeOneResult result) {
        int e1 = CHAR_MAP.get(str.charAt(i));
        int e2 = CHAR_MAP.get(str.charAt(i + 1));

        // Example: a difference of 5 is stored as 1029, split into indices 16 and 5. Here e1=16
        // has bit 5 clear, so value = ref + 16*64 + 5 - 1024 = ref + 5.
        if ((e1 & (1 << 5)) == 0) { // 2 chars, 11bit difference
            result.value = ref + (e1 << 6) + e2 - (1 << 10);
            result.nextIndex = i + 2;
        } else if ((e1 & (1 << 4)) == 0) { // 3 chars, 16bit difference
            int e3 = CHAR_MAP.get(str.charAt(i + 2));
            result.value = ref + ((e1 & 0xF) << 12) + (e2 << 6) + e3 - (1 << 15);
            result.nextIndex = i + 3;
        } else { // 5 chars, 28bit absolute value
            int e3 = CHAR_MAP.get(str.charAt(i + 2));
            int e4 = CHAR_MAP.get(str.charAt(i + 3));
            int e5 = CHAR_MAP.get(str.charAt(i + 4));
            result.value = ((e1 & 0xF) << 24) + (e2 << 18) + (e3 << 12) + (e4 << 6) + e5;
            result.nextIndex = i + 5;
        }
    }


    public static String encode(List<Point> points) {
        StringBuilder sb = new StringBuilder();

        int pX = 0;
        int pY = 0;

        for (Point p : points) {
            double lat = p.lat;
            double lon = p.lon;

            // Scales longitude so -180..180 maps onto 2^28 steps of roughly 1.34e-6 degrees each,
            // then keeps only 28 bits.
            int x = (int) Math.round((lon + 180d) * (1<<28) / 360d) & 0x0fffffff;
            int y = (int) Math.round((lat + 90d) * (1<<28) / 180d) & 0x0fffffff;

            // x and y are each diffed against the previous point. The first point is measured from
            // 0, so it usually takes the 5-character form.
            String point = encodeOne(x, pX) + encodeOne(y, pY);
            sb.append(point);

            pX = x;
            pY = y;
        }

        return sb.toString();
    }

    private static String encodeOne(int val, int pVal) {
        StringBuilder sb = new StringBuilder();

        int diff = val - pVal;
        // The range -1024..1023 is biased into 0..2047. The high index i>>6 is then at most 31, so
        // its bit 5 stays clear, which marks the 2-character form for decodeOne.
        if (diff >= -1024 && diff < 1024) { // 11bit
            int i = diff + (1 << 10);
            sb.append(ALPHABET.charAt(i >> 6)); // 5 bits
            sb.append(ALPHABET.charAt(i & 0x3f)); // 6 bits
        } else if(diff >= -32768 && diff < 32768) { // 16bit
            // The bias makes the difference 0..65535. Setting bit 17 makes bits 5 and 4 of the
            // first character 1 and 0, which marks the 3-character form.
            int i = (1<<17) | (diff + (1 << 15));
            sb.append(ALPHABET.charAt((i >> 12) & 0x3F)); // 6 bits
            sb.append(ALPHABET.charAt((i >> 6) & 0x3F)); // 6 bits
            sb.append(ALPHABET.charAt(i & 0x3f)); // 6 bits
        } else { // 28bit
            // Setting bits 28 and 29 marks the 5-character form. This form stores val itself, not
            // the difference, so the decoder resets to this absolute value.
            int i = (3<<28) | (val & 0x0fffffff);
            sb.append(ALPHABET.charAt((i >> 24) & 0x3F)); // 4 bits
            sb.append(ALPHABET.charAt((i >> 18) & 0x3F)); // 6 bits
            sb.append(ALPHABET.charAt((i >> 12) & 0x3F)); // 6 bits
            sb.append(ALPHABET.charAt((i >> 6) & 0x3f)); // 6 bits
            sb.append(ALPHABET.charAt(i & 0x3f)); // 6 bits
        }

        return sb.toString();
    }

    /**
     * Holds one decoded value and the index just after its characters.
     */
    private static class DecodeOneResult {
        private int value;
        private int nextIndex;
    }

}
