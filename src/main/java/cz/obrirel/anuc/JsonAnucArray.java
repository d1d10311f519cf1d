/*
 * Gives typed, index-based read access to an org.json JSONArray through the AnucArray interface.
 * Each typed getter first rejects indexes at or past the length, then throws
 * ElementAtIndexNullException for a JSON null. It then asks JSONArray for the value and turns a
 * JSONException into NoElementOfTypeAtIndex carrying the element actually found. The overloads
 * with a default value call these getters and catch only the null exception, so they replace nulls
 * but still throw for bad indexes and wrong types.
 */
package cz.obrirel.anuc;

import cz.obrirel.anuc.exceptions.AnucExceptions;

import java.nio.ByteBuffer;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonAnucArray implements AnucArray {

    /**
     * Wrapped directly, not copied; getJSONArray hands out this same instance, so changes made
     * through it are seen by this wrapper.
     */
    private JSONArray mJSONArray;

    private JsonAnucArray(JSONArray jsonArray) {
        this.mJSONArray = jsonArray;
    }

    public static JsonAnucArray fromJsonArray(JSONArray jsonArray) {
        return new JsonAnucArray(jsonArray);
    }

    @Override
    public AnucArray getArray(int index) {
        if (index >= mJSONArray.length()) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        // Checked before reading so that a JSON null is reported as its own exception rather than
        // as a type mismatch.
        if (mJSONArray.isNull(index)) {
            throw new AnucExceptions.ElementAtIndexNullException(index, "FrpcArray");
        }
        try {
            Object object = mJSONArray.get(index);
            if (object instanceof JSONArray) {
                return JsonAnucArray.fromJsonArray((JSONArray) object);
            } else {
                // A scalar element is wrapped in a new one-element array instead of being
                // rejected, so for [5, [1, 2]] index 0 yields an array of length 1 holding 5, and
                // index 1 yields the nested array.
                JSONArray array = new JSONArray();
                array.put(object);
                return JsonAnucArray.fromJsonArray(array);
            }
        } catch (JSONException e) {
            // Re-reads the element so the exception can report what was stored there; the nested
            // catch only handles a failure of that second read.
            try {
                throw new AnucExceptions.NoElementOfTypeAtIndex(index, mJSONArray.get(index), "FrpcArray");
            } catch (JSONException e1) {
                e1.printStackTrace();
                return null;
            }
        }
    }

    @Override
    public boolean getBoolean(int index) {
        if (index >= mJSONArray.length()) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        if (mJSONArray.isNull(index)) {
            throw new AnucExceptions.ElementAtIndexNullException(index, "boolean");
        }
        try {
            // Conversion is left to JSONArray.getBoolean, whose failure on an element it cannot
            // read as a boolean lands in the catch below.
            return mJSONArray.getBoolean(index);
        } catch (JSONException e) {
            try {
                throw new AnucExceptions.NoElementOfTypeAtIndex(index, mJSONArray.get(index), "boolean");
            } catch (JSONException e1) {
                e1.printStackTrace();
                // Like 0, 0.0 or null in the sibling getters, false is returned only after the
                // re-read throws and its stack trace is printed.
                return false;
            }
        }
    }

    @Override
    public ByteBuffer getByteBuffer(int index) {
        // Always throws whatever the index; the overload with a default value below does the same.
        throw new AnucExceptions.MethodNotSupportedException("getByteBuffer is not supported by JsonAnucStruct. Json has no binary data type. ");
    }

    @Override
    public GregorianCalendar getDateTime(int index) {
        throw new AnucExceptions.MethodNotSupportedException("getDateTime is not supported by JsonAnucStruct. Json has no binary data type. ");
    }

    @Override
    public double getDouble(int index) {
        if (index >= mJSONArray.length()) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        if (mJSONArray.isNull(index)) {
            throw new AnucExceptions.ElementAtIndexNullException(index, "double");
        }
        try {
            return mJSONArray.getDouble(index);
        } catch (JSONException e) {
            try {
                throw new AnucExceptions.NoElementOfTypeAtIndex(index, mJSONArray.get(index), "double");
            } catch (JSONException e1) {
                e1.printStackTrace();
                return .0d;
            }
        }
    }

    @Override
    public int getInt(int index) {
        if (index >= mJSONArray.length()) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        if (mJSONArray.isNull(index)) {
            throw new AnucExceptions.ElementAtIndexNullException(index, "int");
        }
        try {
            return mJSONArray.getInt(index);
        } catch (JSONException e) {
            try {
                throw new AnucExceptions.NoElementOfTypeAtIndex(index, mJSONArray.get(index), "int");
            } catch (JSONException e1) {
                e1.printStackTrace();
                return 0;
            }
        }
    }

    public JSONArray getJSONArray() {
        return mJSONArray;
    }

    @Override
    public int getLength() {
        return mJSONArray.length();
    }

    @Override
    public long getLong(int index) {
        if (index >= mJSONArray.length()) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        if (mJSONArray.isNull(index)) {
            throw new AnucExceptions.ElementAtIndexNullException(index, "long");
        }
        try {
            return mJSONArray.getLong(index);
        } catch (JSONException e) {
            try {
                throw new AnucExceptions.NoElementOfTypeAtIndex(index, mJSONArray.get(index), "long");
            } catch (JSONException e1) {
                e1.printStackTrace();
                return 0;
            }
        }
    }

    @Override
    public Object getObject(int index) {
        if (index >= mJSONArray.length()) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        // No null check here, so a JSON null element comes back as whatever JSONArray stores for
        // it instead of raising ElementAtIndexNullException; a JSONException yields null.
        try {
            return mJSONArray.get(index);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public String getString(int index) {
        if (index >= mJSONArray.length()) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        if (mJSONArray.isNull(index)) {
            throw new AnucExceptions.ElementAtIndexNullException(index, "String");
        }
        try {
            return mJSONArray.getString(index);
        } catch (JSONException e) {
            try {
                throw new AnucExceptions.NoElementOfTypeAtIndex(index, mJSONArray.get(index), "String");
            } catch (JSONException e1) {
                e1.printStackTrace();
                return null;
            }
        }
    }

    @Override
    public AnucStruct getStruct(int index) {
        if (index >= mJSONArray.length()) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        if (mJSONArray.isNull(index)) {
            throw new AnucExceptions.ElementAtIndexNullException(index, "FrpcStruct");
        }
        try {
            // Wraps the nested object in JsonAnucStruct; an element that is not a JSON object
            // makes getJSONObject throw, and it is reported as NoElementOfTypeAtIndex.
            return JsonAnucStruct.fromJsonObject(mJSONArray.getJSONObject(index));
        } catch (JSONException e) {
            try {
                throw new AnucExceptions.NoElementOfTypeAtIndex(index, mJSONArray.get(index), "FrpcStruct");
            } catch (JSONException e1) {
                e1.printStackTrace();
                return null;
            }
        }
    }

    @Override
    public String toString() {
        // Delegates to JSONArray, giving the JSON text of the wrapped array.
        return mJSONArray.toString();
    }

    @Override
    public ByteBuffer getByteBuffer(int index, ByteBuffer defaultValue) {
        throw new AnucExceptions.MethodNotSupportedException("getByteBuffer is not supported by JsonAnucStruct. Json has no binary data type. ");
    }

    @Override
    public GregorianCalendar getDateTime(int index, GregorianCalendar defaultValue) {
        throw new AnucExceptions.MethodNotSupportedException("getDateTime is not supported by JsonAnucStruct. Json has no binary data type. ");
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
    public double getDouble(int index, double defaultValue) {
        try {
            return getDouble(index);
        } catch (AnucExceptions.ElementAtIndexNullException e) {
            return defaultValue;
        }
    }

    /**
     * On [1, null, "x"], getInt(1, 7) returns 7, but getInt(2, 7) still throws
     * NoElementOfTypeAtIndex and getInt(3, 7) throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public int getInt(int index, int defaultValue) {
        try {
            return getInt(index);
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

    /**
     * Because getArray wraps scalars instead of rejecting them, the default here is returned only
     * for a JSON null element.
     */
    @Override
    public AnucArray getArray(int index, AnucArray defaultValue) {
        try {
            return getArray(index);
        } catch (AnucExceptions.ElementAtIndexNullException e) {
            return defaultValue;
        }
    }
}
