/*
 * Holds two int arrays, normal and accessible, and carries them through a Parcel. writeToParcel
 * and the Parcel constructor handle them in the same order, normal first.
 */
package cz.dalretra.pubtran.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class MetroCars implements Parcelable {

    public int[] normal;
    public int[] accessible;

    public static final Creator<MetroCars> CREATOR = new Creator<MetroCars>() {
        @Override
        public MetroCars createFromParcel(Parcel in) {
            return new MetroCars(in);
        }

        @Override
        public MetroCars[] newArray(int size) {
            return new MetroCars[size];
        }
    };

    public MetroCars(int[] normal, int[] accessible) {
        this.normal = normal;
        this.accessible = accessible;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeIntArray and createIntArray also carry a null array through as null.
        dest.writeIntArray(normal);
        dest.writeIntArray(accessible);
    }

    protected MetroCars(Parcel in) {
        normal = in.createIntArray();
        accessible = in.createIntArray();
    }
}
