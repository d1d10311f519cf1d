/*
 * Immutable connectivity snapshot that can be passed through a Parcel: the connected flag, the
 * current network type and the last connected type. writeToParcel and the private Parcel
 * constructor must keep the same field order: the flag as one byte, then the two ints.
 */
package cz.obrirel.libmapy.connectivity;

import android.os.Parcel;
import android.os.Parcelable;

public class ConnectivityInfo implements Parcelable {
    public final boolean connected;
    public final int connectionType;
    public final int lastActiveConnectionType;

    @Override
    public String toString() {
        return "ConnectivityInfo{" +
                "connected=" + connected +
                ", connectionType=" + connectionType +
                ", lastActiveConnectionType=" + lastActiveConnectionType +
                '}';
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // The flag is written as byte 1 or 0 and read back as true for any nonzero byte.
        dest.writeByte(connected ? (byte) 1 : (byte) 0);
        dest.writeInt(this.connectionType);
        dest.writeInt(this.lastActiveConnectionType);
    }

    public ConnectivityInfo(boolean connected, int connectionType, int lastActiveConnectionType) {
        this.connected = connected;
        this.connectionType = connectionType;
        this.lastActiveConnectionType = lastActiveConnectionType;
    }

    private ConnectivityInfo(Parcel in) {
        this.connected = in.readByte() != 0;
        this.connectionType = in.readInt();
        this.lastActiveConnectionType = in.readInt();
    }

    /**
     * Android uses this to rebuild instances through the private Parcel constructor and to create
     * typed arrays.
     */
    public static final Creator<ConnectivityInfo> CREATOR = new Creator<ConnectivityInfo>() {
        @Override
        public ConnectivityInfo createFromParcel(Parcel in) {
            return new ConnectivityInfo(in);
        }

        @Override
        public ConnectivityInfo[] newArray(int size) {
            return new ConnectivityInfo[size];
        }
    };
}
