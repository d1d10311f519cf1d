/*
 * Wraps one crash report file and a copy of its string metadata: getFiles returns a one-element
 * array holding that file, the identifier is the file name without its last extension, and remove
 * deletes the file.
 */
package app.crashreport;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class JavaReport implements CrashReport {
    private final File[] files;
    private final Map<String, String> customData;
    private final File file;

    public JavaReport(File file) {
        this(file, Collections.emptyMap());
    }

    public JavaReport(File file, Map<String, String> customData) {
        this.file = file;
        this.files = new File[] {file};
        // The map is copied into a HashMap, so later changes to the caller's map do not show
        // through; getMetadata wraps this copy read-only.
        this.customData = new HashMap<>(customData);
    }

    @Override
    public Map<String, String> getMetadata() {
        return Collections.unmodifiableMap(customData);
    }

    @Override
    public File[] getFiles() {
        return files;
    }

    @Override
    public String getFileName() {
        return getFile().getName();
    }

    @Override
    public String getIdentifier() {
        String filename = getFileName();
        // The name is cut at the last dot, so "crash-1.2.log" gives "crash-1.2".
        int dotPosition = filename.lastIndexOf('.');
        return filename.substring(0, dotPosition);
    }

    @Override
    public Type getType() {
        return Type.JAVA;
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public void remove() {
        n3.b_2.f().b("Removing report at " + file.getPath());
        file.delete();
    }
}
