package cz.obrirel.anuc;

import java.nio.ByteBuffer;
import java.util.GregorianCalendar;
import java.util.Set;

/**
 * Read-only keyed view of a decoded struct. The single-argument getters throw the unchecked
 * AnucExceptions for a missing key, a null value or a value of another type; the default-value
 * overloads return the default for a missing key or a null value only.
 */
public interface AnucStruct {

    boolean containsKey(String key);

    Set<String> getKeys();

    AnucArray getArray(String key);

    AnucArray getArray(String key, AnucArray defaultValue);

    boolean getBoolean(String key);

    boolean getBoolean(String key, boolean defaultValue);

    ByteBuffer getByteBuffer(String key);

    ByteBuffer getByteBuffer(String key, ByteBuffer defaultValue);

    GregorianCalendar getDateTime(String key);

    GregorianCalendar getDateTime(String key, GregorianCalendar defaultValue);

    double getDouble(String key);

    double getDouble(String key, double defaultValue);

    int getInt(String key);

    int getInt(String key, int defaultValue);

    long getLong(String key);

    long getLong(String key, long defaultValue);

    String getString(String key);

    String getString(String key, String defaultValue);

    AnucStruct getStruct(String key);

    AnucStruct getStruct(String key, AnucStruct defaultValue);
}
