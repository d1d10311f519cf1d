/*
 * Converts between WGS84 latitude/longitude, UTM metres and the integer PP grid, and formats
 * distances and coordinates as text. The PP conversions chain a fixed zone 33 UTM projection with
 * a linear scale and offset. wgs2pp goes from degrees to radians to UTM to PP, and pp2wgs reverses
 * this back to degrees. PP also maps onto a coarser virtual space and an offset local map space by
 * bit shifts and halving. All members are static and keep no state.
 */
package cz.telsavan.location.utils;

import java.math.BigDecimal;
import java.util.Locale;

public final class MapMath {

    private static final double PP_NORTHING_OFFSET = 1300000;
    /**
     * 3700000
     */
    private static final int PP_EASTING_OFFSET = 3700000;

    /**
     * Return UTM northing for PP y-coordinate
     */
    public static double ppNorthing2utm(int pulseNorthing) {
        // One PP unit is 1/32 m, so for example pulseNorthing 32 gives 1 + 1300000 = 1300001 m.
        return (double) pulseNorthing / 32 + PP_NORTHING_OFFSET;
    }

    /**
     * Return UTM easting for PP x-coordinate
     */
    public static double ppEasting2utm(int pulseEasting) {
        return (double) pulseEasting / 32 - PP_EASTING_OFFSET;
    }


    public static double deg2rad(double deg) {
        return deg / 180 * Math.PI;
    }


    /**
     * Central meridian of the UTM zone in radians, -1 for an invalid zone
     */
    public static double getCM(int zone) {
        if (zone < 1 || zone > 60)
            return -1;
        // Zones are 6 degrees wide starting at -180, and the centre of the zone is returned. Zone
        // 33 gives (198 - 183) / 180 * π, i.e. 15 degrees, and zone 1 gives -177 degrees.
        return (zone * 6 - 183) / (double) 180 * Math.PI;
    }

    /**
     * Converts WGS84 latitude and longitude in radians to UTM.
     *
     * @return double[northing, easting]
     */
    public static double[] wgs2utm(double B, double L, int zone) {
        // a and f are the WGS84 semi-major axis in metres and the flattening, and k is the UTM
        // central scale factor. FE is the 500000 m false easting while FN is 0, so points south of
        // the equator come out with negative northing.
        double a = 6378137.0;
        double f = 0.0033528106647474805;
        double k = 0.9996;
        double units = 1;
        double b, n, p, t, v, w, x, y;
        int FN = 0, FE = 500000;

        b = a * (1 - f);
        // w is the longitude offset from the zone's central meridian in radians. The easting
        // series and the northing corrections below are powers of it.
        w = (L - getCM(zone));
        // e is the first eccentricity squared, computed from a and the derived semi-minor axis b.
        double e = (a * a - b * b) / (a * a);
        t = Math.tan(B);
        // p is the meridian radius of curvature and v the prime-vertical radius at latitude B. n
        // is their ratio and recurs throughout both series.
        p = a * (1 - e) / Math.pow((1 - e * Math.sin(B) * Math.sin(B)), 1.5);
        v = a / Math.sqrt((1 - e * Math.sin(B) * Math.sin(B)));
        n = v / p;


        // A0 to A6 are series coefficients in e for m_part, the meridian arc length from the
        // equator to latitude B.
        double A0 = 1 - (e / 4.0) - (3 * e * e / 64.0) - (5 * Math.pow(e, 3) / 256);
        double A2 = (3 / 8.0) * (e * e / 4.0 + e + (15 * Math.pow(e, 3)) / 128);
        double A4 = (15 / 256.0) * (e * e + 3 * Math.pow(e, 3) / 4);
        double A6 = 35 * Math.pow(e, 3) / 3072.0;


        double m_part = a * (A0 * B - A2 * Math.sin(2 * B) + A4 * Math.sin(4 * B) - A6 * Math.sin(6 * B));

        double n_part1 = (w * w / 6.0) * Math.cos(B) * Math.cos(B) * (n - t * t);
        double n_part2 = (w * w * w * w / 120.0) * (Math.pow(Math.cos(B), 4) * (4 * Math.pow(n, 3) * (1 - 6 * t * t) + n * n * (1 + 8 * t * t) - 2 * n * t * t + Math.pow(t, 4)));
        double n_part3 = Math.pow(w, 6) / 5040.0 * Math.pow(Math.cos(B), 6) * (61 - 479 * t * t + 179 * Math.pow(t, 4) - Math.pow(t, 6));
        // Easting is the odd powers of w scaled by v cos B, times k, plus the false easting. units
        // is 1, so the result stays in metres.
        x = FE + k * v * w * Math.cos(B) * (1 + n_part1 + n_part2 + n_part3) / units;

        double m_part1 = w * w / 2.0 * v * Math.sin(B) * Math.cos(B);
        double m_part2 = Math.pow(w, 4) / 24.0 * v * Math.sin(B) * Math.pow(Math.cos(B), 3) * (4 * n * n + n - t * t);
        double m_part3 = Math.pow(w, 6) / 720.0 * v * Math.sin(B) * Math.pow(Math.cos(B), 5) * (8 * Math.pow(n, 4) * (11 - 24 * t * t) -
                28 * Math.pow(n, 3) * (1 - 6 * t * t) + n * n * (1 - 32 * t * t) - 2 * n * t * t + Math.pow(t, 4));
        double m_part4 = Math.pow(w, 8) / 40320.0 * v * Math.sin(B) * Math.pow(Math.cos(B), 7) * (1385 - 3111 * t * t + 543 * Math.pow(t, 4) - Math.pow(t, 6));

        // Northing is the meridian arc plus the even-power corrections in w, all scaled by k.
        y = FN + k * (m_part + m_part1 + m_part2 + m_part3 + m_part4) / units;

        return new double[]{y, x};
    }

    /**
     * Return PP y-coordinate
     *
     * @param northing utm northing
     */
    public static int utmNorthing2pp(double northing) {
        // Truncates after scaling, so detail finer than 1/32 m is dropped. For example, 5500000 m
        // gives (5500000 - 1300000) * 32 = 134400000.
        return (int) ((northing - PP_NORTHING_OFFSET) * 32);
    }

    /**
     * Return PP x-coordinate
     *
     * @param easting utm easting
     */
    public static int utmEasting2pp(double easting) {
        // Easting adds the offset that ppEasting2utm subtracts, so 500000 m gives (500000 +
        // 3700000) * 32 = 134400000.
        return (int) ((easting + PP_EASTING_OFFSET) * 32);
    }

    /**
     * @return int[x, y] in PP
     */
    public static int[] wgs2pp(double lat, double lon) {
        int[] pp = new int[2];
        // Zone 33 is used whatever the longitude, and both inputs are turned from degrees into
        // radians first.
        double[] ne = wgs2utm(deg2rad(lat), deg2rad(lon), 33);

        // UTM comes back as [northing, easting] while PP is [x, y], hence the crossed indices.
        pp[1] = utmNorthing2pp(ne[0]);
        pp[0] = utmEasting2pp(ne[1]);

        return pp;
    }


    /**
     * Converts UTM northing and easting to WGS84.
     *
     * @return double[latitude, longitude] in radians
     */
    public static double[] utm2wgs(double northing, double easting, int zone) {
        double result[] = new double[2];
        double B, L, k, n, o, p, q, v, w, t, y, x, xs, units;
        double a = 6378137.0;
        double f = 0.0033528106647474805;
        k = 0.9996;
        units = 1;
        double b = a * (1 - f);
        double e = (a * a - b * b) / (a * a);
        // n here is the third flattening. It is overwritten below with v / p once the footpoint
        // latitude is known.
        n = (a - b) / (a + b);
        // o is the meridian arc length per degree, so q / o below is the rectifying latitude in
        // degrees, which the next line turns into radians.
        o = a * (1 - n) * (1 - n * n) * (1 + 9 * n * n / 4 + 255 * Math.pow(n, 4) / 64) * Math.PI / 180;
        int FE = 500000;
        int FN = 0;
        y = (northing - FN) * units;
        x = (easting - FE) * units;
        // Dividing by k removes the central scale factor, so q is a true meridian distance.
        q = y / k;
        B = Math.PI * q / (180 * o);
        // footpoint latitude
        B = B + (3 * n / 2 - 27 * Math.pow(n, 3) / 32) * Math.sin(2 * B) + (21 * n * n / 16 - 55 * Math.pow(n, 4) / 32) * Math.sin(4 * B) + (151 * Math.pow(n, 3) / 96) * Math.sin(6 * B) + (1097 * Math.pow(n, 4) / 512) * Math.sin(8 * B);

        p = (1 - e) * a / Math.pow((1 - e * Math.sin(B) * Math.sin(B)), 1.5);
        v = a / Math.sqrt((1 - e * Math.sin(B) * Math.sin(B)));
        n = v / p;
        t = Math.tan(B);
        // xs is the easting offset divided by the scaled prime-vertical radius. Both correction
        // series below use its powers.
        xs = x / (k * v);

        double B_part1 = t / (k * p) * (x * xs / 2.0);
        double B_part2 = t / (k * p) * (Math.pow(xs, 3) * x / 24.0) * (-4 * n * n + 9 * n * (1 - t * t) + 12 * t * t);
        double B_part3 = t / (k * p) * (Math.pow(xs, 5) * x / 720.0) * (8 * Math.pow(n, 4) * (11 - 24 * t * t) -
                12 * Math.pow(n, 3) * (21 - 71 * t * t) + 15 * n * n * (15 - 98 * t * t + 15 * Math.pow(t, 4)) + 180 * n * (5 * t * t - 3 * Math.pow(t, 4)) + 360 * Math.pow(t, 4));
        double B_part4 = t / (k * p) * (Math.pow(xs, 7) * x / 40320.0) * (1385 + 3633 * t * t + 4095 * Math.pow(t, 4) + 1575 * Math.pow(t, 6));

        // Latitude is the footpoint latitude minus the alternating correction series.
        result[0] = B - B_part1 + B_part2 - B_part3 + B_part4;

        // q is reused here to hold sec B; it earlier held the meridian distance.
        q = 1.0 / Math.cos(B);
        w = xs * q;
        double L_part1 = w;
        double L_part2 = Math.pow(xs, 3) / 6.0 * q * (2 * t * t + n);
        double L_part3 = Math.pow(xs, 5) / 120.0 * q * (-4 * Math.pow(n, 3) * (1 - 6 * t * t) + n * n * (9 - 68 * t * t) + 72 * n * t * t + 24 * Math.pow(t, 4));
        double L_part4 = Math.pow(xs, 7) / 5040.0 * q * (61 + 662 * t * t + 1320 * Math.pow(t, 4) + 720 * Math.pow(t, 6));
        L = L_part1 - L_part2 + L_part3 - L_part4;

        // The longitude series gives an offset from the central meridian, so the zone's meridian
        // is added to get absolute longitude in radians.
        L = getCM(zone) + L;
        result[1] = L;
        return result;
    }

    public static double[] pp2wgs(int x, int y) {
        // PP x is easting and y is northing. The radian results from utm2wgs are turned into
        // degrees in place.
        double[] ne = utm2wgs(ppNorthing2utm(y), ppEasting2utm(x), 33);
        ne[0] = Math.toDegrees(ne[0]);
        ne[1] = Math.toDegrees(ne[1]);

        return ne;
    }


    /**
     * Return distance in string in meters or km
     *
     * @param distance distance in meters
     */
    public static String getLengthString(int distance) {
        // Distances under 1000 print as whole metres, and exact kilometres drop the decimal. So
        // 2000 gives "2 km" and 1500 gives "1.5 km" with the default locale's separator. 1999
        // gives "2.0 km", because only the exact-multiple test picks the shorter form.
        if (distance < 1000) {
            return distance + " m";
        } else {
            if (distance % 1000 == 0) {
                return String.format(Locale.getDefault(), "%.0f km", (double) distance / 1000);
            }
            return String.format(Locale.getDefault(), "%.1f km", (double) distance / 1000);
        }
    }

    /**
     * Return coordinates in string in degrees, minutes and seconds.
     * The label is not used; the result is always annotated as N and E.
     *
     * @param latitude  latitude in degrees
     * @param longitude longitude in degrees
     * @param label     string
     */
    public static String getGPSStringInSeconds(double latitude, double longitude, String label) {
        // Each part is taken by truncation. For example, 50.5 gives d 50, minutes 30 and seconds
        // 0.000, printed as 50°30'0.000"N.
        int d = (int) latitude;
        double d1 = (((latitude) - d) * 60);
        int d1m = (int) d1;
        double d1s = ((d1 - d1m) * (60));

        double value2 = longitude;
        int d2 = (int) value2;
        double d12 = (((value2) - d2) * 60);
        int d1m2 = (int) d12;
        double d21s = ((d12 - d1m2) * (60));

        return String.format(Locale.US, "%d°%d'%2.3f\"N, %d°%d'%2.3f\"E", d, d1m, d1s, d2, d1m2, d21s);
    }

    /**
     * Return coordinates in string in degrees.
     *
     * @param latitude  latitude
     * @param longitude longitude
     * @return coordinates in string in degrees
     */
    public static String getGPSStringInDegrees(double latitude, double longitude) {
        // Locale.US keeps a dot as decimal separator whatever the device locale. The pattern ends
        // with a space.
        return String.format(Locale.US, "%.5fN, %.5fE ", latitude, longitude);
    }

    /**
     * Return coordinates in string in degrees and minutes.
     *
     * @param latitude  latitude
     * @param longitude longitude
     * @param label     not used
     * @return coordinates in string in degrees and minutes
     */
    public static String getGPSStringInMinutes(double latitude, double longitude, String label) {
        int d = (int) latitude;
        // Minutes keep their fraction here, so 14.25 gives 14°15.00000'.
        double d1 = (((latitude) - d) * 60);

        int d2 = (int) longitude;
        double d12 = (((longitude) - d2) * 60);

        return String.format(Locale.US, "N %d°%.5f\', E %d°%.5f\'", d, d1, d2, d12);
    }

    /**
     * Return the length of vector from (x1, y1) to (x2, y2)
     */
    public static double lenghtVector(int x1, int y1, int x2, int y2) {
        // Euclidean distance, so (0,0) to (3,4) gives 5.0.
        return Math.sqrt(Math.pow((double) (x2 - x1), 2) + Math.pow((double) (y2 - y1), 2));
    }

    public static double round(double value, int places) {
        // Going through Double.toString makes BigDecimal round the shortest decimal text of the
        // value. So 2.675 with places 2 gives 2.68, not the 2.67 its exact binary value would
        // give.
        BigDecimal bd = new BigDecimal(Double.toString(value));
        bd = bd.setScale(places, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }

    /**
     * Shifting PP right by 4 gives virtual space, so one virtual unit covers 16 PP units, i.e. 0.5
     * m at 1/32 m per PP unit.
     */
    private static final int PP_TO_VIRTUAL_SPACE_SHIFT = 4;
    private static final int VIRTUAL_SPACE_TO_LOCALMAP_SPACE_X_SHIFT = 4128334;
    private static final int VIRTUAL_SPACE_TO_LOCALMAP_SPACE_Y_SHIFT = 4239110;

    public static int ppxToLocalMapSpaceX(int ppx) {

        // Halving the virtual value and subtracting a fixed offset gives local units of 32 PP
        // units each. localMapSpaceXtoPPX(0) = 4128334 * 2 << 4 = 132106688, which this maps back
        // to 0.
        return (ppx >> PP_TO_VIRTUAL_SPACE_SHIFT) / 2 - VIRTUAL_SPACE_TO_LOCALMAP_SPACE_X_SHIFT;
    }

    public static int ppyToLocalMapSpaceY(int ppy) {
        return ((ppy >> PP_TO_VIRTUAL_SPACE_SHIFT) / 2) - VIRTUAL_SPACE_TO_LOCALMAP_SPACE_Y_SHIFT;
    }

    public static int localMapSpaceXtoPPX(int localMapSpaceX) {

        // Inverts ppxToLocalMapSpaceX except for the detail lost there. The result is always a
        // multiple of 32, so PP 132106688 + 31 comes back as 132106688.
        return ((localMapSpaceX + VIRTUAL_SPACE_TO_LOCALMAP_SPACE_X_SHIFT) * 2) << PP_TO_VIRTUAL_SPACE_SHIFT;
    }

    public static int localMapSpaceYtoPPY(int localMapSpaceY) {
        return ((localMapSpaceY + VIRTUAL_SPACE_TO_LOCALMAP_SPACE_Y_SHIFT) * 2) << PP_TO_VIRTUAL_SPACE_SHIFT;
    }

    public static int PPXtoVSX(int ppx) {

        // Arithmetic shift, so negative inputs round toward negative infinity, e.g. -1 gives -1.
        return ppx >> PP_TO_VIRTUAL_SPACE_SHIFT;
    }

    public static int PPYtoVSY(int ppy) {
        return ppy >> PP_TO_VIRTUAL_SPACE_SHIFT;
    }

    public static int VSXtoPPX(int x) {

        // Multiplies by 16. The low four bits dropped by PPXtoVSX are not recovered.
        return x << PP_TO_VIRTUAL_SPACE_SHIFT;
    }

    public static int VSYtoPPY(int y) {
        return y << PP_TO_VIRTUAL_SPACE_SHIFT;
    }

    public static int localMapSpaceXtoVSX(int localMapSpaceX) {

        // Same as localMapSpaceXtoPPX without the final shift, so the result is in virtual units
        // of 0.5 m.
        return ((localMapSpaceX + VIRTUAL_SPACE_TO_LOCALMAP_SPACE_X_SHIFT) * 2);
    }

    public static int localMapSpaceYtoVSY(int localMapSpaceY) {
        return ((localMapSpaceY + VIRTUAL_SPACE_TO_LOCALMAP_SPACE_Y_SHIFT) * 2);
    }

    public static float zoomToScale(int zoom) {
        // Zoom 15 is scale 1, and each level up or down doubles or halves it: zoom 13 gives 0.25
        // and zoom 16 gives 2.
        return (float) (1.0 / Math.pow(2, (15 - zoom)));
    }

}
