package cz.obrirel.anuc;

import cz.obrirel.anuc.exceptions.AnucExceptions;

import java.nio.ByteBuffer;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * AnucStruct over a HashMap as FrpcUnmarschaller builds it, held without copying. Values keep the
 * decoded types: Long for ints, Double, Boolean, String, HashMap for structs, Object[] for arrays,
 * ByteBuffer for binary and GregorianCalendar for datetimes. getInt and getLong accept Integer or
 * Long, getDouble any Number.
 */
public final class MapAnucStruct implements AnucStruct {
    private final HashMap<String, Object> mData;

    private MapAnucStruct(HashMap<String, Object> map) {
        mData = map;
    }

    public static MapAnucStruct fromHashMap(HashMap<String, Object> map) {
        return new MapAnucStruct(map);
    }

    /**
     * Presence is checked before null, so a missing key and a null value raise different
     * exceptions.
     */
    private Object getPresent(String key, String type) {
        if (!mData.containsKey(key)) {
            throw new AnucExceptions.NoElementWithName(key, this);
        }
        Object o = mData.get(key);
        if (o == null) {
            throw new AnucExceptions.ElementWithKeyNullException(key, type);
        }
        return o;
    }

    @Override
    public boolean containsKey(String key) {
        return mData.containsKey(key);
    }

    /**
     * Returns a copy of the top-level keys; changing it does not touch the struct.
     */
    @Override
    public Set<String> getKeys() {
        return new HashSet<String>(mData.keySet());
    }

    /**
     * Returns the value as stored, null for a missing key.
     */
    public Object getObject(String key) {
        return mData.get(key);
    }

    /**
     * Returns the backing map itself. Writes to it change what this wrapper returns.
     */
    public HashMap<String, Object> getSourceData() {
        return mData;
    }

    @Override
    public AnucArray getArray(String key) {
        Object o = getPresent(key, "FrpcArray");
        if (o instanceof Object[]) {
            return PlainAnucArray.fromArray((Object[]) o);
        }
        throw new AnucExceptions.NoElementOfTypeWithName(key, o, "FrpcArray");
    }

    @Override
    public boolean getBoolean(String key) {
        Object o = getPresent(key, "boolean");
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        throw new AnucExceptions.NoElementOfTypeWithName(key, o, "boolean");
    }

    @Override
    public ByteBuffer getByteBuffer(String key) {
        Object o = getPresent(key, "ByteBuffer");
        if (o instanceof ByteBuffer) {
            return (ByteBuffer) o;
        }
        throw new AnucExceptions.NoElementOfTypeWithName(key, o, "ByteBuffer");
    }

    @Override
    public GregorianCalendar getDateTime(String key) {
        Object o = getPresent(key, "DateTime");
        if (o instanceof GregorianCalendar) {
            return (GregorianCalendar) o;
        }
        throw new AnucExceptions.NoElementOfTypeWithName(key, o, "DateTime");
    }

    @Override
    public double getDouble(String key) {
        Object o = getPresent(key, "double");
        // Any number widens, so a coordinate the server sent as an int still reads.
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        throw new AnucExceptions.NoElementOfTypeWithName(key, o, "double");
    }

    @Override
    public int getInt(String key) {
        Object o = getPresent(key, "int");
        // A Long keeps only its low 32 bits, as in PlainAnucArray.getInt.
        if (o instanceof Integer || o instanceof Long) {
            return ((Number) o).intValue();
        }
        throw new AnucExceptions.NoElementOfTypeWithName(key, o, "int");
    }

    @Override
    public long getLong(String key) {
        Object o = getPresent(key, "long");
        if (o instanceof Integer || o instanceof Long) {
            return ((Number) o).longValue();
        }
        throw new AnucExceptions.NoElementOfTypeWithName(key, o, "long");
    }

    @Override
    public String getString(String key) {
        Object o = getPresent(key, "String");
        if (o instanceof String) {
            return (String) o;
        }
        throw new AnucExceptions.NoElementOfTypeWithName(key, o, "String");
    }

    @SuppressWarnings("unchecked")
    @Override
    public AnucStruct getStruct(String key) {
        Object o = getPresent(key, "FrpcStruct");
        // Needs a HashMap specifically, like PlainAnucArray.getStruct.
        if (o instanceof HashMap) {
            return new MapAnucStruct((HashMap<String, Object>) o);
        }
        throw new AnucExceptions.NoElementOfTypeWithName(key, o, "FrpcStruct");
    }

    @Override
    public String toString() {
        return AnucLog.frpcToString(mData);
    }

    /**
     * The default is returned only for a missing key or a null value. A value of the wrong type
     * still throws NoElementOfTypeWithName. The same holds for every default-value overload below.
     */
    @Override
    public AnucArray getArray(String key, AnucArray defaultValue) {
        try {
            return getArray(key);
        } catch (AnucExceptions.NoElementWithName | AnucExceptions.ElementWithKeyNullException e) {
            return defaultValue;
        }
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        try {
            return getBoolean(key);
        } catch (AnucExceptions.NoElementWithName | AnucExceptions.ElementWithKeyNullException e) {
            return defaultValue;
        }
    }

    @Override
    public ByteBuffer getByteBuffer(String key, ByteBuffer defaultValue) {
        try {
            return getByteBuffer(key);
        } catch (AnucExceptions.NoElementWithName | AnucExceptions.ElementWithKeyNullException e) {
            return defaultValue;
        }
    }

    @Override
    public GregorianCalendar getDateTime(String key, GregorianCalendar defaultValue) {
        try {
            return getDateTime(key);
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
}
