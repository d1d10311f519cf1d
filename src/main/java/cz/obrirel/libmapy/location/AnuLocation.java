/*
 * Extends Android's Location with conversions between WGS-84 degrees and spherical Mercator
 * metres, text formatting of distances and coordinates, and NaN coordinates to mark a missing
 * position. Factory methods build instances through private constructors that use the UNKNOWN
 * provider name from ILocationService. getMercatorX and getMercatorY project the stored latitude
 * and longitude again on each call. equals and hashCode use the same seven numeric fields, and
 * parcelling goes through the platform Location format.
 */
package cz.obrirel.libmapy.location;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;

public class AnuLocation extends Location
{
    /**
     * Sphere radius in metres used by both projection directions; its half scales the logarithm in
     * wgsToMercator.
     */
    private static final double C_Earth_Radius = 6378137;
    private static final double C_Earth_Radius_2 = C_Earth_Radius / 2d;
    private static final double C_PI_2 = Math.PI / 2d;
    private static final double C_PI_180 = Math.PI / 180d;
    private static final double C_180_PI = 180d / Math.PI;
    /**
     * Reads a plain Location from the parcel and wraps it, so unparcelling what writeToParcel
     * wrote yields an AnuLocation again.
     */
    public static final Creator<AnuLocation> CREATOR = new Creator<AnuLocation>() {
        @Override
        public AnuLocation createFromParcel(Parcel source) {
            return new AnuLocation(Location.CREATOR.createFromParcel(source));
        }

        @Override
        public AnuLocation[] newArray(int size) {
            return new AnuLocation[size];
        }
    };


    public AnuLocation(Location _location) {
        super(_location);
    }

    /**
     * Wraps any angle into -180..180 degrees. For 190, the sum 370 gives IEEEremainder 10, and 10
     * minus 180 is -170. For -190, the remainder -10 is shifted to 350, which returns 170. An
     * exact 180 comes back as -180.
     */
    private static double ClampWgsAngle(double _value) {
        double t = Math.IEEEremainder(_value + 180, 360);
        if (t < 0)
            t += 360;
        return t - 180;
    }

    public static AnuLocation createEmptyLocation(){
        // Starts with NaN coordinates and accuracy -1, so isValid is false until both coordinates
        // are set.
        return new AnuLocation(ILocationService.UNKNOWN_PROVIDER);
    }

    //Create AnulocationInstance from given mercator coordinates. Accuracy must be given
    public static AnuLocation createLocationFromMercator(double _x, double _y, float _accuracy){

        // mercatorToWgs returns latitude first, which matches the constructor's parameter order.
        double[] wgsLocations = mercatorToWgs(_x,_y);
        return new AnuLocation(wgsLocations[0],wgsLocations[1],_accuracy);
    }

    //Create AnuLocation instance from WGS coordinates. Accuracy must be given
    public static AnuLocation createLocationFromWGS(double _lat, double _lng, float _accuracy){
        return new AnuLocation(_lat,_lng, _accuracy);
    }



    public static final String distanceToStr(float _distance) {
        // Above 999 the text is in kilometres. 12345 gives "12km", truncated because it is over
        // 10000. 1500 gives "1.5km" with the default locale's decimal mark, and exactly 10000
        // gives "10.0km". Up to 999 the metres are truncated, so 999.9 gives "999m".
        if (_distance > 999f)
            return _distance > 10000f ? Integer.toString((int) (_distance / 1000f)) + "km" : String.format(Locale.getDefault(), "%.1fkm", _distance / 1000.0f);
        else
            return Integer.toString((int) _distance) + "m";
    }

    /**
     * Hemisphere letters replace the signs: latitude -12.5 and longitude 14.42 give "12.50000S
     * 14.42000E " with a trailing space. Locale.ENGLISH keeps the decimal mark a dot.
     */
    public static String getGPSStringInDegrees(AnuLocation _location) {
        double longitude = _location.getLongitude();
        String u = "E";
        if (longitude < 0.0f) {
            longitude = -longitude;
            u = "W";
        }
        String southNorth = "N";
        double latitude = _location.getLatitude();
        if (latitude < 0.0f) {
            latitude = -latitude;
            southNorth = "S";
        }
        return String.format(Locale.ENGLISH, "%.5f%s %.5f%s ", latitude, southNorth, longitude, u);
    }

    public static String getGPSStringInMinutes(AnuLocation _location) {
        String u = "E";
        double longitude = _location.getLongitude();
        if (longitude < 0.0f) {
            longitude = -longitude;
            u = "W";
        }
        String southNorth = "N";
        double latitude = _location.getLatitude();
        if (latitude < 0.0f) {
            latitude = -latitude;
            southNorth = "S";
        }
        // Degrees are truncated after the sign is removed, and the remaining fraction becomes
        // minutes: latitude 50.5 gives "N 50°30.00000'".
        int degrees =((int) latitude);
        double minutes =(latitude - degrees) * 60.0f;
        int degrees2 =((int) longitude);
        double minutes2 =(longitude - degrees2) * 60.0f;
        return String.format(Locale.ENGLISH,
                "%s %d°%.5f' %s %d°%.5f'",southNorth, degrees, minutes, u, degrees2, minutes2);
    }

    public static String getGPSStringInSeconds(AnuLocation _location) {
        String u = "E";
        double longitude = _location.getLongitude();
        if (longitude < 0.0f) {
            longitude = -longitude;
            u = "W";
        }
        String southNorth = "N";
        double latitude = _location.getLatitude();
        if (latitude < 0.0f) {
            latitude = -latitude;
            southNorth = "S";
        }

        // Each level carries its fraction down to the next. 50.755 gives degrees 50, minutes about
        // 45.3, whole minutes 45 and seconds about 18.0, printed as 50°45'18.000"N.
        int degrees = (int) latitude;
        double minutes = (latitude - degrees) * 60.0f;
        int minutes2 = (int) minutes;
        double seconds = (minutes - minutes2) * 60.0f;
        int degrees2 = (int) longitude;
        double minutes3 = (longitude - degrees2) * 60.0f;
        int minutes4 = (int) minutes3;
        double seconds2 = (minutes3 - minutes4) * 60.0f;

        return String.format(Locale.ENGLISH, "%d°%d'%2.3f\"%s %d°%d'%2.3f\"%s",
                degrees, minutes2, seconds, southNorth, degrees2, minutes4, seconds2, u);
    }

    public static double[] mercatorToWgs(double _x, double _y) {
        double[] coords = new double[2];
        // Longitude in degrees is x divided by the radius and converted from radians. The floor
        // step then wraps it into -180 up to but excluding 180, so 190 degrees becomes -170.
        double _lon = _x / C_Earth_Radius * C_180_PI;
        _lon = _lon - 360.0 * Math.floor((_lon + 180.0) / 360.0);
        // Inverts the Mercator y formula: a y of 0 gives pi/2 minus 2·atan(1), which is latitude
        // 0.
        double _lat = C_PI_2 - 2.0 * Math.atan(Math.exp(-_y / C_Earth_Radius));
        _lat = C_180_PI * _lat;
        // The result is latitude then longitude, the reverse of the x then y order from
        // wgsToMercator.
        coords[0] = _lat;
        coords[1] = _lon;
        return coords;
    }

    public static double[] wgsToMercator(double latitude, double longitude) {
        double[] coords = new double[2];
        // Both inputs go through the -180..180 wrap, so latitude is not limited to -90..90 here.
        double _lon = ClampWgsAngle(longitude);
        double _lat = ClampWgsAngle(latitude);
        double _mul = Math.sin(_lat * C_PI_180);
        coords[0] = (_lon * C_PI_180) * (C_Earth_Radius);
        // This equals the radius times atanh of the sine of latitude. Latitude 0 gives 0; at 90
        // degrees the divisor becomes 0 and the result is infinite.
        coords[1] = Math.log((1.0 + _mul) / (1.0 - _mul)) * (C_Earth_Radius_2);
        return coords;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // A plain Location never equals an AnuLocation here, even with the same values.
        if (!(o instanceof AnuLocation)) return false;

        Location location = (AnuLocation) o;

        // Provider, extras and all other fields are ignored; time is widened from long to double.
        double[] a = new double[]{getLatitude(), getLongitude(), getAccuracy(), getAltitude(),
                getBearing(), getSpeed(), getTime()};

        double[] b = new double[]{location.getLatitude(), location.getLongitude(),
                location.getAccuracy(), location.getAltitude(), location.getBearing(), location.getSpeed(),
                location.getTime()};

        // Arrays.equals on doubles compares bit patterns, so two NaN latitudes count as equal
        // while 0.0 and -0.0 differ.
        return Arrays.equals(a, b);
    }

    /**
     * Each call projects both coordinates again and keeps one of them.
     */
    public double getMercatorX() {
        double[] mercator = wgsToMercator(getLatitude(), getLongitude());
        return mercator[0];
    }

    public double getMercatorY() {
        double[] mercator = wgsToMercator(getLatitude(), getLongitude());
        return mercator[1];
    }

    @Override
    public int hashCode() {
        double[] a = new double[]{getLatitude(), getLongitude(), getAccuracy(),
                getAltitude(), getBearing(), getSpeed(), getTime()};

        // Hashes the same seven values that equals compares, so the two stay consistent.
        return Arrays.hashCode(a);
    }

    /**
     * Only the coordinates become NaN; accuracy, time and the other fields keep their values.
     */
    public void invalidate() {
        setLatitude(Double.NaN);
        setLongitude(Double.NaN);
    }

    //Checks whether both coordinates are set
    public boolean isValid() {
        double lat = getLatitude();
        double lng = getLongitude();
        return !(Double.isNaN(lat) || Double.isNaN(lng));
    }


    @Override
    public void reset() {
        super.reset();
        // Location.reset leaves the coordinates at zero rather than NaN, so isValid stays true
        // after reset. Accuracy -1 matches the empty-location state.
        setAccuracy(-1);
    }

    @Override
    public String toString() {
        return "AnuLocation{" +
                "; " + super.toString() +
                '}';
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes only what Location writes; CREATOR reads it back.
        super.writeToParcel(out, flags);
    }



    private AnuLocation(String _provider) {
        super(_provider);
        this.setLatitude(Double.NaN);
        this.setLongitude(Double.NaN);
        this.setAccuracy(-1.0f);
    }

    /**
     * Used by both coordinate factories; the provider is fixed to UNKNOWN.
     */
    private AnuLocation(double _lat, double _lng, float _accuracy) {
        super(ILocationService.UNKNOWN_PROVIDER);
        this.setLongitude(_lng);
        this.setLatitude(_lat);
        this.setAccuracy(_accuracy);
    }
}
