package cz.obrirel.libmapy.core.jni.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * WGS84 point, latitude first. The fields are not final: native map calls fill a passed Point
 * (MapController reuses lat/lon for pixel x/y), and lists of points go to native code as they are.
 */
public class Point implements Parcelable {

    public double lat;
    public double lon;

    public Point(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    protected Point(Parcel in) {
        this.lat = in.readDouble();
        this.lon = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as Point(Parcel): lat, then lon.
        dest.writeDouble(this.lat);
        dest.writeDouble(this.lon);
    }

    public static final Parcelable.Creator<Point> CREATOR = new Parcelable.Creator<Point>() {
        @Override
        public Point createFromParcel(Parcel source) {
            return new Point(source);
        }

        @Override
        public Point[] newArray(int size) {
            return new Point[size];
        }
    };
}
