/*
 * Exposes a plain Object array through the typed AnucArray getters. Each getter reads one slot,
 * throws ElementAtIndexNullException for null, and turns a failed cast into
 * NoElementOfTypeAtIndex. Nested Object[] and HashMap slots are wrapped as PlainAnucArray and
 * MapAnucStruct. The default-value overloads call these getters and return the default only for a
 * null slot. The array is kept by reference, not copied, so later writes to it show through the
 * wrapper and through getSourceData.
 */
package cz.obrirel.anuc;

import cz.obrirel.anuc.exceptions.AnucExceptions;

import java.nio.ByteBuffer;
import java.util.GregorianCalendar;
import java.util.HashMap;

public final class PlainAnucArray implements AnucArray {
    /**
     * Shared with the caller and never copied; an index outside its bounds throws
     * ArrayIndexOutOfBoundsException from every indexed getter.
     */
    private final Object[] mData;

    private PlainAnucArray(Object[] array) {
        mData = array;
    }

    /**
     * The wrapper keeps this exact array, so later changes to it by the caller are visible here.
     */
    public static PlainAnucArray fromArray(Object[] array) {
        return new PlainAnucArray(array);
    }

    @Override
    public AnucArray getArray(int index) {
        Object o = mData[index];

        if (o == null) {
            throw new AnucExceptions.ElementAtIndexNullException(index, "FrpcArray");
        }

        try {
            // Any array of reference elements passes this cast, for example a String[], but a
            // primitive array such as int[] does not and becomes NoElementOfTypeAtIndex.
            return PlainAnucArray.fromArray((Object[]) o);
        } catch (ClassCastException ex) {
            throw new AnucExceptions.NoElementOfTypeAtIndex(index, o, "FrpcArray");
        }
    }

    @Override
    public boolean getBoolean(int index) {
        Object o = mData[index];

        if (o == null) {
            throw new AnucExceptions.ElementAtIndexNullException(index, "boolean");
        }

        try {
            return (Boolean) o;
        } catch (ClassCastException ex) {
            throw new AnucExceptions.NoElementOfTypeAtIndex(index, o, "boolean");
        }
    }

    @Override
    public ByteBuffer getByteBuffer(int index) {
        Object o = mData[index];

        if (o == null) {
            throw new AnucExceptions.ElementAtIndexNullException(index, "ByteBuffer");
        }

        try {
            return (ByteBuffer) o;
        } catch (ClassCastException ex) {
            throw new AnucExceptions.NoElementOfTypeAtIndex(index, o, "ByteBuffer");
        }
    }

    @Override
    public GregorianCalendar getDateTime(int index) {
        Object o = mData[index];

        if (o == null) {
            throw new AnucExceptions.ElementAtIndexNullException(index, "DateTime");
        }

        try {
            return (GregorianCalendar) o;
        } catch (ClassCastException ex) {
            throw new AnucExceptions.NoElementOfTypeAtIndex(index, o, "DateTime");
        }
    }

    @Override
    public double getDouble(int index) {
        Object o = mData[index];

        if (o == null) {
            throw new AnucExceptions.ElementAtIndexNullException(index, "double");
        }

        try {
            // Only a boxed Double passes this cast; an Integer or Long slot holding 3 fails and is
            // reported as NoElementOfTypeAtIndex rather than widened.
            return (Double) o;
        } catch (ClassCastException ex) {
            throw new AnucExceptions.NoElementOfTypeAtIndex(index, o, "double");
        }
    }

    @Override
    public int getInt(int index) {
        Object o = mData[index];

        if (o == null) {
            throw new AnucExceptions.ElementAtIndexNullException(index, "int");
        }
        // Accepts Integer or Long. A Long is narrowed by intValue, which keeps its low 32 bits, so
        // 4294967297L (2^32 + 1) returns 1.
        if (o instanceof Integer) {
            return (Integer) o;
        } else if (o instanceof Long) {
            return ((Long) o).intValue();
        } else {
            throw new AnucExceptions.NoElementOfTypeAtIndex(index, o, "int");
        }
    }

    @Override
    public int getLength() {
        return mData.length;
    }

    @Override
    public long getLong(int index) {
        Object o = mData[index];

        if (o == null) {
            throw new AnucExceptions.ElementAtIndexNullException(index, "long");
        }

        try {
            // Unlike getInt, only a boxed Long passes here; an Integer slot is reported as the
            // wrong type.
            return (Long) o;
        } catch (ClassCastException ex) {
            throw new AnucExceptions.NoElementOfTypeAtIndex(index, o, "long");
        }
    }

    @Override
    public Object getObject(int index) {
        // Returns the raw slot with no null or type check, so null comes back as null.
        return mData[index];
    }

    public Object[] getSourceData() {
        // Returns the backing array itself, so writes to it change what this wrapper returns.
        return mData;
    }

    @Override
    public String getString(int index) {
        Object o = mData[index];

        if (o == null) {
            throw new AnucExceptions.ElementAtIndexNullException(index, "String");
        }

        try {
            return (String) o;
        } catch (ClassCastException ex) {
            throw new AnucExceptions.NoElementOfTypeAtIndex(index, o, "String");
        }
    }

    @Override
    public AnucStruct getStruct(int index) {
        Object o = mData[index];

        if (o == null) {
            throw new AnucExceptions.ElementAtIndexNullException(index, "FrpcStruct");
        }

        try {
            // Only a HashMap slot passes this cast; any other Map type becomes
            // NoElementOfTypeAtIndex.
            return MapAnucStruct.fromHashMap((HashMap) o);
        } catch (ClassCastException ex) {
            throw new AnucExceptions.NoElementOfTypeAtIndex(index, o, "FrpcStruct");
        }
    }

    @Override
    public String toString() {
        return AnucLog.frpcToString(mData);
    }

    @Override
    public AnucArray getArray(int index, AnucArray defaultValue) {
        // Only a null slot yields the default; a wrong type or an out-of-range index still throws
        // from getArray. The other default overloads below work the same way.
        try {
            return getArray(index);
        } catch (AnucExceptions.ElementAtIndexNullException e) {
            return defaultValue;
        }
    }

    @Override
    public boolean getBoolean(int index, boolean defaultValue) {
        try {
            return getBoolean(index);
        } catch (AnucExceptions.ElementAtIndexNullException e) {
            return defaultValue;
        }
    }

    @Override
    public ByteBuffer getByteBuffer(int index, ByteBuffer defaultValue) {
        try {
            return getByteBuffer(index);
        } catch (AnucExceptions.ElementAtIndexNullException e) {
            return defaultValue;
        }
    }

    @Override
    public GregorianCalendar getDateTime(int index, GregorianCalendar defaultValue) {
        try {
            return getDateTime(index);
        } catch (AnucExceptions.ElementAtIndexNullException e) {
            return defaultValue;
        }
    }

    @Override
    public double getDouble(int index, double defaultValue) {
        try {
            return getDouble(index);
        } catch (AnucExceptions.ElementAtIndexNullException e) {
            return defaultValue;
        }
    }

    @Override
    public long getLong(int index, long defaultValue) {
        try {
            return getLong(index);
        } catch (AnucExceptions.ElementAtIndexNullException e) {
            return defaultValue;
        }
    }

    @Override
    public String getString(int index, String defaultValue) {
        try {
            return getString(index);
        } catch (AnucExceptions.ElementAtIndexNullException e) {
            return defaultValue;
        }
    }

    @Override
    public AnucStruct getStruct(int index, AnucStruct defaultValue) {
        try {
            return getStruct(index);
        } catch (AnucExceptions.ElementAtIndexNullException e) {
            return defaultValue;
        }
    }

    @Override
    public int getInt(int index, int defaultValue) {
        try {
            // A Long slot is still narrowed by getInt rather than replaced by the default, since
            // the default applies only to null.
            return getInt(index);
        } catch (AnucExceptions.ElementAtIndexNullException e) {
            return defaultValue;
        }
    }
}
