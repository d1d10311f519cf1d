package cz.telsavan.location;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import cz.telsavan.location.utils.MapMath;

import java.util.Locale;

/**
 * AnU Location object
 */
public class AnuLocation extends Location {
    private static final double C_PI_180 = Math.PI / 180.0;
    private static final double C_180_PI = 180.0 / Math.PI;
    // Projection constants
    private static final double C_Earth_Radius = 6378137.0;
    /**
     * This is half of C_Earth_Radius, so R/2·ln((1+s)/(1−s)) in wgsToMercator equals R·atanh(s).
     */
    private static final double C_Earth_Radius_2 = 3189068.5;
    private static final double C_PI_2 = Math.PI / 2.0;

    //-- Old LMS offset constants used to convert to VS coordinates.
    private static final int X_OFFSET_LOCALSPACE = 4128334;
    private static final int Y_OFFSET_LOCALSPACE = 4239110;

    private String mTitle;

    public static final Parcelable.Creator<AnuLocation> CREATOR = new Parcelable.Creator<AnuLocation>() {
        @Override
        public AnuLocation createFromParcel(Parcel in) {
            // The read order must match writeToParcel: Location fields first, then the title.
            AnuLocation loc = new AnuLocation(Location.CREATOR.createFromParcel(in));
            loc.mTitle = in.readString();
            return loc;
        }

        @Override
        public AnuLocation[] newArray(int size) {
            return new AnuLocation[size];
        }
    };

    /**
     * NaN coordinates make isValid() false, and accuracy -1 is the same "unknown" value that
     * reset() sets.
     */
    private AnuLocation(String provider) {
        super(provider);
        mTitle = "";
        setLatitude(Double.NaN);
        setLongitude(Double.NaN);
        setAccuracy(-1);
    }

    private AnuLocation(int ppx, int ppy, float accuracy) {
        super("UNKNOWN");
        mTitle = "";
        double[] wgs = MapMath.pp2wgs(ppx, ppy);
        setLatitude(wgs[0]);
        setLongitude(wgs[1]);
        setAccuracy(accuracy);
    }

    private AnuLocation(double latitude, double longitude, float accuracy) {
        super("UNKNOWN");
        mTitle = "";
        setLongitude(longitude);
        setLatitude(latitude);
        setAccuracy(accuracy);
    }

    /**
     * The title starts empty even when the source is another AnuLocation; CREATOR sets it
     * afterwards.
     */
    public AnuLocation(Location location) {
        super(location);
        mTitle = "";

    }

    /**
     * Create Location from VS parameters
     *
     * @deprecated use <code>createLocationFromMercator</code> or <code>createLocationFromWGS</code>
     */
    @Deprecated
    public static AnuLocation createLocationFromLMS(int lmsX, int lmsY, float accuracy) {
        int ppx = MapMath.localMapSpaceXtoPPX(lmsX);
        int ppy = MapMath.localMapSpaceYtoPPY(lmsY);
        return new AnuLocation(ppx, ppy, accuracy);
    }

    /**
     * Create Location from PP parameters
     *
     * @deprecated use <code>createLocationFromMercator</code> or <code>createLocationFromWGS</code>
     */
    @Deprecated
    public static AnuLocation createLocationFromPP(int ppx, int ppy, float accuracy) {
        return new AnuLocation(ppx, ppy, accuracy);
    }

    /**
     * Create Location from Mercator projection coordinates
     *
     * @param mercatorX the X coordinate in Mercator projection format
     * @param mercatorY the Y coordinate in Mercator projection format
     */
    public static AnuLocation createLocationFromMercator(double mercatorX, double mercatorY, float accuracy) {
        double[] wgs = mercatorToWgs(mercatorX, mercatorY);
        return new AnuLocation(wgs[0], wgs[1], accuracy);
    }

    /**
     * Create Location from WGS84 coordinates
     *
     * @param lat coordinate latitude in degrees
     * @param lon coordinate longitude in degrees
     */
    public static AnuLocation createLocationFromWGS(double lat, double lon, float accuracy) {
        return new AnuLocation(lat, lon, accuracy);
    }

    /**
     * Create an empty location
     * Empty Location have LAT and LON vectors set on <code>Double.NaN</code>
     */
    public static AnuLocation createEmptyLocation() {
        return new AnuLocation("UNKNOWN");
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
        parcel.writeString(mTitle);
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * compute mercator projection coordinates to AnuLocation Location in WGS 1984
     *
     * @return array with two vectors: index 0: latitude, index 1 : longitude in WGS 1984 coords
     */
    public static double[] mercatorToWgs(double X, double Y) {
        double lon = X / C_Earth_Radius * C_180_PI;
        // Wraps longitude into [-180, 180). For 190°, floor(370/360) = 1, so 190 − 360 = -170°.
        double wraps = Math.floor((lon + 180) / 360);
        lon -= wraps * 360;
        // This inverts the y formula in wgsToMercator. Y = 0 gives π/2 − 2·atan(1) = 0°.
        double lat = C_PI_2 - 2.0 * Math.atan(Math.exp(-1.0 * Y / C_Earth_Radius));
        lat *= C_180_PI;
        return new double[]{lat, lon};
    }

    /**
     * Make Mercator X projection coordinate.
     */
    public double getMercatorX() {
        // Projects both coordinates and keeps one; getMercatorY repeats the same work.
        return wgsToMercator(getLatitude(), getLongitude())[0];
    }

    /**
     * Make Mercator Y projection coordinate.
     */
    public double getMercatorY() {
        return wgsToMercator(getLatitude(), getLongitude())[1];
    }

    /**
     * Make PP X coordinate from WGS84 value.
     *
     * @deprecated use <code>getMercatorX</code>
     */
    @Deprecated
    public int getPPx() {
        return MapMath.wgs2pp(getLatitude(), getLongitude())[0];
    }

    /**
     * Make PP Y coordinate from WGS84 value.
     *
     * @deprecated use <code>getMercatorY</code>
     */
    @Deprecated
    public int getPPy() {
        return MapMath.wgs2pp(getLatitude(), getLongitude())[1];
    }

    /**
     * Make Local Map Space X coordinate from WGS84 value.
     *
     * @deprecated use <code>getMercatorX</code> instead
     */
    @Deprecated
    public int getLocalMapSpaceX() {
        return MapMath.ppxToLocalMapSpaceX(getPPx());
    }

    /**
     * Make Local Map Space Y value from WGS84 coords.
     *
     * @deprecated use <code>getMercatorY</code> instead
     */
    @Deprecated
    public int getLocalMapSpaceY() {
        return MapMath.ppyToLocalMapSpaceY(getPPy());
    }

    /**
     * Make VS X coordinate from latitude of WGS84 value.
     *
     * @deprecated use <code>getMercatorX</code> instead
     */
    @Deprecated
    public int getVSX() {
        return MapMath.PPXtoVSX(getPPx());
    }

    /**
     * Make VS Y coordinate from longitude of WGS84 value.
     *
     * @deprecated use <code>getMercatorY</code> instead
     */
    @Deprecated
    public int getVSY() {
        return MapMath.PPYtoVSY(getPPy());
    }


    /**
     * Helper method to get VSx from LocalSpace X
     *
     * @deprecated use <code>getMercatorX</code> instead
     */
    @Deprecated
    public static float lmsToVsX(int xLms) {
        // Halves the LMS value before subtracting the offset, e.g. 8256668 → 4128334 − 4128334 =
        // 0.
        return (xLms / 2.0f - X_OFFSET_LOCALSPACE);
    }

    /**
     * Helper method to get VSy from LocalSpace Y
     *
     * @deprecated use <code>getMercatorY</code> instead
     */
    @Deprecated
    public static float lmsToVsY(int yLms) {
        return (yLms / 2.0f - Y_OFFSET_LOCALSPACE);
    }

    @Override
    public void reset() {
        super.reset();
        mTitle = "";
        // Matches the -1 "unknown accuracy" of an empty location.
        setAccuracy(-1.0f);
    }

    @Override
    public String toString() {
        // Locale.US keeps "." as the decimal separator regardless of the device locale.
        return String.format(Locale.US, "Location lon: %f, lat: %f, acc: %f, bear: %f; tit: %s; tim=%d", getLongitude(), getLatitude(), getAccuracy(), getBearing(), mTitle, getTime());
    }

    /**
     * Check if have valid latitude and longitude values
     */
    public boolean isValid() {
        double lat = getLatitude();
        double lon = getLongitude();
        // Only NaN is checked; out-of-range values still count as valid.
        return !(Double.isNaN(lat) || Double.isNaN(lon));
    }

    public void invalidate() {
        setLatitude(Double.NaN);
        setLongitude(Double.NaN);
    }

    /**
     * Get AnuLocation N, E in WGS84 formatted in seconds
     *
     * @param in The AnuLocation
     * @return 48°42'0.000"N 16°22'0.000"E
     */
    public static String getGPSStringInSeconds(AnuLocation in) {
        // The casts truncate toward zero and the N/E letters are fixed, so the text reads
        // correctly only for non-negative coordinates. For example, 48.7 → 48°, 0.7·60 = 42', 0·60
        // = 0.000".
        double lat = in.getLatitude();
        int latDeg = (int) lat;
        double latMinExact = (lat - latDeg) * 60;
        int latMin = (int) latMinExact;
        double latSec = (latMinExact - latMin) * 60;

        double lon = in.getLongitude();
        int lonDeg = (int) lon;
        double lonMinExact = (lon - lonDeg) * 60;
        int lonMin = (int) lonMinExact;

        double lonSec = (lonMinExact - lonMin) * 60;


        return String.format(Locale.ENGLISH, "%d°%d'%2.3f\"N %d°%d'%2.3f\"E", latDeg, latMin, latSec, lonDeg,
                lonMin, lonSec);
    }

    /**
     * Get AnuLocation N, E in WGS84 formatted in degrees
     *
     * @param in The AnuLocation
     * @return 48.70000 N 16.36667 E
     */
    public static String getGPSStringInDegrees(AnuLocation in) {
        return String.format(Locale.ENGLISH, "%.5fN %.5fE ", in.getLatitude(), in.getLongitude());
    }

    /**
     * Get AnuLocation N, E in WGS84 formatted in minutes
     *
     * @param in The AnuLocation
     * @return N 50°03.58321' E 14°59.70921'
     */
    public static String getGPSStringInMinutes(AnuLocation in) {
        // Follows the same truncation rule as getGPSStringInSeconds, so 48.7 → 48° 42.00000'.
        double lat = in.getLatitude();
        int latDeg = (int) lat;
        double latMinExact = (lat - latDeg) * 60;

        double lon = in.getLongitude();
        int lonDeg = (int) lon;
        double lonMinExact = (lon - lonDeg) * 60;

        return String.format(Locale.ENGLISH, "N %d°%.5f' E %d°%.5f'", latDeg, latMinExact, lonDeg, lonMinExact);
    }

    /**
     * Get a String representation of the Distance
     *
     * @param def The Distance
     * @return The String
     */
    public static final String distanceToStr(float def) {
        String text;
        // TODO: add units specification
        if (def > 999) {
            text = Integer.toString((int) (def / 1000)) + "km";
        } else {
            text = Integer.toString((int) def) + "m";
        }
        return text;
    }

    /**
     * Maps any angle into [-180, 180). IEEEremainder yields [-180, 180], negatives are shifted by
     * 360, then 180 is subtracted. For 190: 370 rem 360 = 10, and 10 − 180 = -170.
     */
    private static double ClampWgsAngle(double angle) {
        double result;

        result = Math.IEEEremainder(angle + 180, 360);
        if (result < 0)
            result += 360;

        result -= 180;
        return result;
    }

    /**
     * compute WGS 1984 coordinates to mercator
     *
     * @param lat latitude in degrees
     * @param lon longitude in degrees
     * @return array of 2 doubles, 0 = X, 1=Y in Mercator projection coordinates
     */
    public static double[] wgsToMercator(double Lat, double Lon) {
        double ClampedLon = ClampWgsAngle(Lon);
        // Latitude gets the same 360° wrap, not a ±90 clamp. At ±90° the sine is ±1 and y becomes
        // infinite.
        double ClampedLat = ClampWgsAngle(Lat);

        // x = R·λ with λ in radians; 180° gives π·6378137 ≈ 20037508.34 m.
        double x = C_PI_180 * ClampedLon * C_Earth_Radius;

        double _s = Math.sin(C_PI_180 * ClampedLat);
        double y = C_Earth_Radius_2 * Math.log((1.0 + _s) / (1.0 - _s));

        return new double[]{x,y};
    }
}
