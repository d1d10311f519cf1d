/*
 * Common view of one crash report, either a single Java file or a directory of native files, which
 * can also delete itself.
 */
package app.crashreport;

import java.io.File;
import java.util.Map;

public interface CrashReport {
    Map<String, String> getMetadata();

    File[] getFiles();

    String getFileName();

    String getIdentifier();

    Type getType();

    File getFile();

    enum Type {
        JAVA,
        NATIVE
    }

    void remove();
}
