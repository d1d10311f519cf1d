/*
 * Turns Parcelable objects and typed lists into byte arrays through Android's Parcel, and back
 * again through a Parcelable.Creator. serialize pairs with deserialize, and serializeList pairs
 * with deserializeList. The list form writes a length and per-item null markers that only
 * readTypedList reads.
 */
package cz.dalretra.pubtran.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ParcelableSerializer {

    public static byte[] serialize(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        parcelable.writeToParcel(parcel, 1); // 1 = PARCELABLE_WRITE_RETURN_VALUE
        byte[] data = parcel.marshall();
        // Returns the Parcel to the pool once marshall has produced the bytes.
        parcel.recycle();
        return data;
    }

    public static byte[] serializeList(List<? extends Parcelable> list) {
        Parcel parcel = Parcel.obtain();
        parcel.writeTypedList(list);
        byte[] data = parcel.marshall();
        parcel.recycle();
        return data;
    }

    public static <T> T deserialize(byte[] data, Parcelable.Creator<T> creator) {
        Parcel parcel = ParcelableSerializer.parcelFromBytes(data);
        T parcelable = creator.createFromParcel(parcel);
        parcel.recycle();
        return parcelable;
    }

    public static <T extends Parcelable> ArrayList<T> deserializeList(byte[] data, Parcelable.Creator<T> creator) {
        Parcel parcel = ParcelableSerializer.parcelFromBytes(data);
        ArrayList<T> list = new ArrayList<>();
        parcel.readTypedList(list, creator);
        parcel.recycle();
        return list;
    }

    /**
     * unmarshall leaves the read position at the end of the data, so it is reset to 0 before
     * reading. The caller owns the returned Parcel and must recycle it.
     */
    public static Parcel parcelFromBytes(byte[] data) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(data, 0, data.length);
        parcel.setDataPosition(0);
        return parcel;
    }

}
