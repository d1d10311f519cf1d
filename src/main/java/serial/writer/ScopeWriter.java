/*
 * Declares chainable writes of a name and a presence flag; each returns a writer and may throw
 * IOException.
 */
package serial.writer;

import java.io.IOException;

public interface ScopeWriter {

    ScopeWriter writeName(String name) throws IOException;
    ScopeWriter writeFlag(boolean exists) throws IOException;

}
