package cz.obrirel.anuc;

import java.nio.ByteBuffer;
import java.util.GregorianCalendar;

/**
 * Read-only indexed view of a decoded array. The single-argument getters throw the unchecked
 * AnucExceptions for a null element or an element of another type; the default-value overloads
 * return the default for a null element only.
 */
public interface AnucArray {

    int getLength();

    Object getObject(int index);

    AnucArray getArray(int index);

    AnucArray getArray(int index, AnucArray defaultValue);

    boolean getBoolean(int index);

    boolean getBoolean(int index, boolean defaultValue);

    ByteBuffer getByteBuffer(int index);

    ByteBuffer getByteBuffer(int index, ByteBuffer defaultValue);

    GregorianCalendar getDateTime(int index);

    GregorianCalendar getDateTime(int index, GregorianCalendar defaultValue);

    double getDouble(int index);

    double getDouble(int index, double defaultValue);

    int getInt(int index);

    int getInt(int index, int defaultValue);

    long getLong(int index);

    long getLong(int index, long defaultValue);

    String getString(int index);

    String getString(int index, String defaultValue);

    AnucStruct getStruct(int index);

    AnucStruct getStruct(int index, AnucStruct defaultValue);
}
