/*
 * Immutable record of a timestamped position (latitude, longitude) with an altitude and a second
 * correction value, made Parcelable so it can be written to and read from an Android Parcel.
 * writeToParcel and the Parcel constructor must handle the fields in the same order, one long then
 * four doubles, or values would be read into the wrong fields.
 */
package cz.obrirel.libmapy.location.altitude;

import android.os.Parcel;
import android.os.Parcelable;

public class Altitude implements Parcelable {

    public final long timestamp;
    public final double lat;
    public final double lon;
    public final double altitude;
    /**
     * Filled by NmeaUtils.parseAltitude from field index 11 of a GGA sentence.
     */
    public final double localAltitudeCorretion;

    public Altitude(long timestamp, double lat, double lon, double altitude, double localAltitudeCorrection) {
        this.timestamp = timestamp;
        this.lat = lat;
        this.lon = lon;
        this.altitude = altitude;
        this.localAltitudeCorretion = localAltitudeCorrection;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must stay identical to the read order in the Parcel constructor
        // below.
        dest.writeLong(this.timestamp);
        dest.writeDouble(this.lat);
        dest.writeDouble(this.lon);
        dest.writeDouble(this.altitude);
        dest.writeDouble(this.localAltitudeCorretion);
    }

    protected Altitude(Parcel in) {
        this.timestamp = in.readLong();
        this.lat = in.readDouble();
        this.lon = in.readDouble();
        this.altitude = in.readDouble();
        this.localAltitudeCorretion = in.readDouble();
    }

    /**
     * Android requires this static CREATOR to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<Altitude> CREATOR = new Parcelable.Creator<Altitude>() {
        @Override
        public Altitude createFromParcel(Parcel source) {
            return new Altitude(source);
        }

        @Override
        public Altitude[] newArray(int size) {
            return new Altitude[size];
        }
    };

    @Override
    public String toString() {
        return "Altitude{" +
                "timestamp=" + timestamp +
                ", lat=" + lat +
                ", lon=" + lon +
                ", altitude=" + altitude +
                ", localAltitudeCorretion=" + localAltitudeCorretion +
                '}';
    }
}
