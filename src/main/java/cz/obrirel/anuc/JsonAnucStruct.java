package cz.obrirel.anuc;

import cz.obrirel.anuc.exceptions.AnucExceptions;

import java.nio.ByteBuffer;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Read-only view of a JSONObject behind the AnucStruct interface. Each typed getter checks
 * presence first and null second, so a missing key and an explicit JSON null raise different
 * exceptions. The binary and datetime getters always throw, because JSON has neither type.
 */
public class JsonAnucStruct implements AnucStruct {
    private JSONObject mJSONObject;

    private JsonAnucStruct(JSONObject jsonObject) {
        mJSONObject = jsonObject;
    }

    /**
     * JSONObject is already akin to a Struct. Simply wrap it.
     * No validation or anything like that. Just wrap it with As-Is.
     *
     * @param jsonObject The json object to wrap
     * @return A JsonAnucStruct object to be a wrapper for a JSONObject.
     */
    public static JsonAnucStruct fromJsonObject(JSONObject jsonObject) {
        // The given instance is wrapped as it is, not copied, so later changes to it are seen
        // through this struct.
        return new JsonAnucStruct(jsonObject);
    }

    @Override
    public boolean containsKey(String key) {
        return mJSONObject.has(key);
    }

    @Override
    public AnucArray getArray(String key) {
        // Presence must be checked before isNull, because org.json's isNull is also true for an
        // absent key. Swapping the two checks would report a missing key as a null element.
        if (!mJSONObject.has(key)) {
            throw new AnucExceptions.NoElementWithName(key, this);
        }
        if (mJSONObject.isNull(key)) {
            throw new AnucExceptions.ElementWithKeyNullException(key, "FrpcArray");
        }

        try {
            Object obj = mJSONObject.get(key);
            if (obj instanceof JSONArray) {
                return JsonAnucArray.fromJsonArray((JSONArray) obj);
            }
            // Create JsonAnucArray with a single JSONObject
            JSONArray temp = new JSONArray();
            // Any value that is not an array, including a string or a number, is wrapped so it
            // reads as an array of length 1.
            temp.put(obj);
            return JsonAnucArray.fromJsonArray(temp);
        } catch (JSONException ex) {
            try {
                // The value is read again so the type error can report it. The exception thrown
                // here is not a JSONException, so it leaves the method. Only if this second read
                // fails is the trace printed and null returned.
                throw new AnucExceptions.NoElementOfTypeWithName(key, mJSONObject.get(key), "FrpcArray");
            } catch (JSONException ey) {
                ey.printStackTrace();
                return null;
            }
        }
    }

    /**
     * @param key the key to get the value from
     * @return the boolean value with that key
     * <p/>
     * May throw exceptions if the key is not present or not a boolean.
     * Do your checks beforehand.
     */
    @Override
    public boolean getBoolean(String key) {
        if (!mJSONObject.has(key)) {
            throw new AnucExceptions.NoElementWithName(key, this);
        }
        if (mJSONObject.isNull(key)) {
            throw new AnucExceptions.ElementWithKeyNullException(key, "boolean");
        }
        boolean value;
        try {
            // org.json also accepts the strings "true" and "false" here, in any case. Any other
            // value ends in NoElementOfTypeWithName below.
            value = mJSONObject.getBoolean(key);
        } catch (JSONException ex) {
            try {
                throw new AnucExceptions.NoElementOfTypeWithName(key, mJSONObject.get(key), "boolean");
            } catch (JSONException ey) {
                ey.printStackTrace();
                value = false;
            }
        }
        return value;
    }

    @Override
    public ByteBuffer getByteBuffer(String key) {
        throw new AnucExceptions.MethodNotSupportedException("getByteBuffer is not supported by JsonAnucStruct. " +
                "Json has no binary data type. ");
    }

    @Override
    public GregorianCalendar getDateTime(String key) {
        throw new AnucExceptions.MethodNotSupportedException("getDateTime is not supported by JsonAnucStruct. " +
                "Json has no datetime data type. ");
    }

    /**
     * @param key the key to get the value of.
     * @return the double value with that key.
     */
    @Override
    public double getDouble(String key) {
        if (!mJSONObject.has(key)) {
            throw new AnucExceptions.NoElementWithName(key, this);
        }
        if (mJSONObject.isNull(key)) {
            throw new AnucExceptions.ElementWithKeyNullException(key, "double");
        }
        double value;
        try {
            value = mJSONObject.getDouble(key);
        } catch (JSONException ex) {
            try {
                throw new AnucExceptions.NoElementOfTypeWithName(key, mJSONObject.get(key), "double");
            } catch (JSONException ey) {
                ey.printStackTrace();
                value = 0;
            }
        }
        return value;
    }

    /**
     * @param key the key to get the value of.
     * @return the integer value with that key.
     * @throws AnucExceptions.ElementWithKeyNullException if key is present but is null.
     * @throws AnucExceptions.NoElementWithName           if key is not actually present.
     */
    @Override
    public int getInt(String key) throws AnucExceptions.ElementWithKeyNullException, AnucExceptions.NoElementWithName {
        if (!mJSONObject.has(key)) {
            throw new AnucExceptions.NoElementWithName(key, this);
        }
        if (mJSONObject.isNull(key)) {
            throw new AnucExceptions.ElementWithKeyNullException(key, "int");
        }
        int value;
        try {
            // org.json converts numbers and numeric strings here, so a stored 3.7 comes back as 3
            // instead of failing.
            value = mJSONObject.getInt(key);
        } catch (JSONException ex) {
            try {
                throw new AnucExceptions.NoElementOfTypeWithName(key, mJSONObject.get(key), "int");
            } catch (JSONException ey) {
                ey.printStackTrace();
                value = 0;
            }
        }
        return value;
    }

    /**
     * Returns the wrapped object itself, so changes made through it show up in this struct.
     */
    public JSONObject getJSONObject() {
        return mJSONObject;
    }

    /**
     * Due to the functioning mechanism of this method this method will NOT return
     * key-values from any nested json objects or any other than the root object
     * hierarchy of keys of this structure.
     *
     * @return a Set of all keys in this json object.
     */
    @Override
    public Set<String> getKeys() {
        Set<String> ret = new HashSet<String>();
        // Only the top-level keys are copied, into a new set. Changing the returned set does not
        // touch the JSON object.
        Iterator keys = mJSONObject.keys();
        while (keys.hasNext()) {
            ret.add((String) keys.next());
        }
        return ret;
    }

    /**
     * @param key the key to get the value of
     * @return the long value matching the key.
     */
    @Override
    public long getLong(String key) {
        if (!mJSONObject.has(key)) {
            throw new AnucExceptions.NoElementWithName(key, this);
        }
        if (mJSONObject.isNull(key)) {
            throw new AnucExceptions.ElementWithKeyNullException(key, "long");
        }
        long value;
        try {
            value = mJSONObject.getLong(key);
        } catch (JSONException ex) {
            try {
                throw new AnucExceptions.NoElementOfTypeWithName(key, mJSONObject.get(key), "long");
            } catch (JSONException ey) {
                ey.printStackTrace();
                value = 0;
            }
        }
        return value;
    }

    /**
     * @param key the key to get the value from
     * @return the String value matching the key
     */
    @Override
    public String getString(String key) {
        if (!mJSONObject.has(key)) {
            throw new AnucExceptions.NoElementWithName(key, this);
        }
        if (mJSONObject.isNull(key)) {
            throw new AnucExceptions.ElementWithKeyNullException(key, "String");
        }
        String value;
        try {
            value = mJSONObject.getString(key);
        } catch (JSONException ex) {
            try {
                throw new AnucExceptions.NoElementOfTypeWithName(key, mJSONObject.get(key), "String");
            } catch (JSONException ey) {
                ey.printStackTrace();
                value = null;
            }
        }
        return value;
    }

    @Override
    public AnucStruct getStruct(String key) {
        if (!mJSONObject.has(key)) {
            throw new AnucExceptions.NoElementWithName(key, this);
        }
        if (mJSONObject.isNull(key)) {
            throw new AnucExceptions.ElementWithKeyNullException(key, "FrpcStruct");
        }

        JSONObject obj;
        try {
            // Only a nested JSONObject is accepted. Unlike getArray, a scalar is not wrapped and
            // fails the type check.
            obj = mJSONObject.getJSONObject(key);
        } catch (JSONException ex) {
            try {
                throw new AnucExceptions.NoElementOfTypeWithName(key,
                        mJSONObject.get(key), "FrpcStruct");
            } catch (JSONException ey) {
                ey.printStackTrace();
                obj = null;
            }
        }
        // When the fallback above has run, obj is null and the returned wrapper holds null.
        return new JsonAnucStruct(obj);
    }

    @Override
    public String toString() {
        return mJSONObject.toString();
    }

    /**
     * NOT SUPPORTED
     */
    @Override
    public ByteBuffer getByteBuffer(String key, ByteBuffer defaultValue) {
        throw new AnucExceptions.MethodNotSupportedException("getByteBuffer is not supported by JsonAnucStruct. " +
                "Json has no binary data type. ");
    }

    /**
     * NOT SUPPORTED
     */
    @Override
    public GregorianCalendar getDateTime(String key, GregorianCalendar defaultValue) {
        throw new AnucExceptions.MethodNotSupportedException("getDateTime is not supported by JsonAnucStruct. " +
                "Json has no datetime data type. ");
    }

    /**
     * The default is returned only for a missing key or a JSON null. A value of the wrong type
     * still throws NoElementOfTypeWithName. The other default-value overloads below behave the
     * same way.
     */
    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        try {
            return getBoolean(key);
        } catch (AnucExceptions.NoElementWithName | AnucExceptions.ElementWithKeyNullException e) {
            return defaultValue;
        }
    }

    @Override
    public double getDouble(String key, double defaultValue) {
        try {
            return getDouble(key);
        } catch (AnucExceptions.NoElementWithName | AnucExceptions.ElementWithKeyNullException e) {
            return defaultValue;
        }
    }

    @Override
    public int getInt(String key, int defaultValue) {
        try {
            return getInt(key);
        } catch (AnucExceptions.NoElementWithName | AnucExceptions.ElementWithKeyNullException e) {
            return defaultValue;
        }
    }

    @Override
    public long getLong(String key, long defaultValue) {
        try {
            return getLong(key);
        } catch (AnucExceptions.NoElementWithName | AnucExceptions.ElementWithKeyNullException e) {
            return defaultValue;
        }
    }

    @Override
    public String getString(String key, String defaultValue) {
        try {
            return getString(key);
        } catch (AnucExceptions.NoElementWithName | AnucExceptions.ElementWithKeyNullException e) {
            return defaultValue;
        }
    }

    @Override
    public AnucStruct getStruct(String key, AnucStruct defaultValue) {
        try {
            return getStruct(key);
        } catch (AnucExceptions.NoElementWithName | AnucExceptions.ElementWithKeyNullException e) {
            return defaultValue;
        }
    }

    @Override
    public AnucArray getArray(String key, AnucArray defaultValue) {
        try {
            return getArray(key);
        } catch (AnucExceptions.NoElementWithName | AnucExceptions.ElementWithKeyNullException e) {
            return defaultValue;
        }
    }
}
