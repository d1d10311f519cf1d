/*
 * Immutable holder for one heading reading: azimuth as a double, pitch and roll as floats, with
 * value equality, hashing and Parcelable support. The Parcel constructor rebuilds an instance from
 * the same three fields that writeToParcel writes.
 */
package cz.obrirel.libmapy.location.compass;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class AzimuthInfo implements Parcelable {

    /**
     * Rebuilds instances through the protected Parcel constructor; newArray only allocates, so
     * every slot starts null.
     */
    public static final Creator<AzimuthInfo> CREATOR = new Creator<AzimuthInfo>() {
        @Override
        public AzimuthInfo createFromParcel(Parcel in) {
            return new AzimuthInfo(in);
        }

        @Override
        public AzimuthInfo[] newArray(int size) {
            return new AzimuthInfo[size];
        }
    };

    public final double azimuth;
    public final float pitch;
    public final float roll;

    public AzimuthInfo(double azimuth, float pitch, float roll) {
        this.azimuth = azimuth;
        this.pitch = pitch;
        this.roll = roll;
    }

    public double getAzimuth() {
        return azimuth;
    }

    public float getPitch() {
        return pitch;
    }

    public float getRoll() {
        return roll;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        AzimuthInfo that = (AzimuthInfo) obj;
        // Double.compare and Float.compare are used instead of ==, so NaN equals NaN and 0.0
        // differs from -0.0, which keeps equals consistent with the boxed values hashed in
        // hashCode.
        return Double.compare(that.azimuth, azimuth) == 0 &&
                Float.compare(that.pitch, pitch) == 0 &&
                Float.compare(that.roll, roll) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(azimuth, pitch, roll);
    }

    //region Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.azimuth);
        dest.writeFloat(this.pitch);
        dest.writeFloat(this.roll);
    }

    /**
     * Must read in exactly the order writeToParcel writes (azimuth, pitch, roll); reordering
     * either side would silently swap pitch and roll.
     */
    protected AzimuthInfo(Parcel in) {
        this.azimuth = in.readDouble();
        this.pitch = in.readFloat();
        this.roll = in.readFloat();
    }

    //endregion
}
