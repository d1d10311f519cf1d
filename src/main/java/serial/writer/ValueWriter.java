/*
 * Declares chainable writes of named boolean, long, int and object values; each returns a writer
 * so calls can chain, and each may throw IOException.
 */
package serial.writer;

import java.io.IOException;

public interface ValueWriter {

    ValueWriter writeBoolean(String name, boolean b) throws IOException;
    ValueWriter writeLong(String name, long l) throws IOException;
    ValueWriter writeInt(String name, int i) throws IOException;
    ValueWriter writeObject(String name, Object o) throws IOException;

}
