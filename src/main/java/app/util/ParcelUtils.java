/*
 * Converts Parcelable objects and typed lists to byte arrays through a temporary Parcel and back,
 * using the matching Creator. Each method recycles its Parcel when done, except obtainParcel,
 * whose caller owns the returned Parcel and must recycle it.
 */
package app.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public abstract class ParcelUtils {

    public static byte[] marshal(Parcelable parcelable) {
        Parcel p = Parcel.obtain();
        parcelable.writeToParcel(p, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        byte[] bytes = p.marshall();
        p.recycle();
        return bytes;
    }

    public static byte[] marshalList(List parcelableList) {
        Parcel p = Parcel.obtain();
        p.writeTypedList(parcelableList);
        byte[] bytes = p.marshall();
        p.recycle();
        return bytes;
    }

    public static Object unmarshal(byte[] bytes, Parcelable.Creator creator) {
        Parcel p = obtainParcel(bytes);
        Object o = creator.createFromParcel(p);
        p.recycle();
        return o;
    }

    public static ArrayList unmarshalList(byte[] bytes, Parcelable.Creator creator) {
        Parcel p = obtainParcel(bytes);
        ArrayList l = new ArrayList();
        // The bytes must come from marshalList, since readTypedList expects the layout that
        // writeTypedList wrote.
        p.readTypedList(l, creator);
        p.recycle();
        return l;
    }

    public static Parcel obtainParcel(byte[] bytes) {
        Parcel p = Parcel.obtain();
        p.unmarshall(bytes, 0, bytes.length);
        // unmarshall leaves the position at the end of the data, and reading must start at 0.
        p.setDataPosition(0);
        return p;
    }
}
