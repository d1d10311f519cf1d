/*
 * Recognises $GPGGA NMEA sentences and turns them into Altitude values. parseAltitude splits on
 * commas, converts the latitude and longitude fields through parseCoord into signed decimal
 * degrees, and returns null when a required field is empty or a number cannot be parsed.
 */
package cz.obrirel.libmapy.location.utils;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import cz.obrirel.libmapy.location.altitude.Altitude;

public class NmeaUtils {

    private static final String GPGGA = "$GPGGA";

    public static boolean isSentenceWithAltitude(String s) {
        return s.startsWith(GPGGA);
    }

    @Nullable
    public static Altitude parseAltitude(String s, long sentenceTimestamp) {
        // The sentence must split into at least 12 fields, because index 11 is read without a
        // length check.
        String[] data = s.split(",");
        String time = data[1];
        String altitude = data[9];
        String localAltitude = data[11];

        if (!TextUtils.isEmpty(time) && !TextUtils.isEmpty(altitude) && !TextUtils.isEmpty(localAltitude)) {
            try {
                double lat = parseCoord(data[2]);
                if ("S".equals(data[3])) {
                    lat = -lat;
                }
                double lon = parseCoord(data[4]);
                if ("W".equals(data[5])) {
                    lon = -lon;
                }
                double elevation = Double.parseDouble(altitude);
                double locAlt = Double.parseDouble(localAltitude);
                // The timestamp comes from the caller; the sentence's own time field is only
                // checked for being non-empty.
                return new Altitude(sentenceTimestamp, lat, lon, elevation, locAlt);
            } catch (NumberFormatException | StringIndexOutOfBoundsException ex) {
                Log.w("NMEA", "Can't parse altitude: " + ex.toString());
            }
        }
        return null;
    }

    private static double parseCoord(String coord) {
        // Minutes start two digits before the dot: "4916.45" gives index 2, degrees 49 and minutes
        // 16.45, so 49 + 16.45/60 ≈ 49.2742. Without a dot the index is negative and substring
        // throws, which parseAltitude catches.
        int index = coord.indexOf('.') - 2;
        String deg = coord.substring(0, index);
        String min = coord.substring(index);
        return Double.parseDouble(deg) + (Double.parseDouble(min) / 60);
    }
}
