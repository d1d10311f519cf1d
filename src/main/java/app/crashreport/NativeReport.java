/*
 * Treats a directory as a native crash report: the directory name is the identifier, its entries
 * are the files, and getMetadata, getFileName and getFile return null.
 */
package app.crashreport;

import java.io.File;
import java.util.Map;

public class NativeReport implements CrashReport {
    private final File directory;

    public NativeReport(File directory) {
        this.directory = directory;
    }

    @Override
    public Map<String, String> getMetadata() {
        return null;
    }

    @Override
    public File[] getFiles() {
        return directory.listFiles();
    }

    @Override
    public String getFileName() {
        return null;
    }

    @Override
    public String getIdentifier() {
        return directory.getName();
    }

    @Override
    public Type getType() {
        return Type.NATIVE;
    }

    @Override
    public File getFile() {
        return null;
    }

    @Override
    public void remove() {
        // Entries are deleted first because File.delete removes a directory only once it is empty;
        // entries are deleted one level deep, not recursively.
        for (File file : getFiles()) {
            n3.b_2.f().b("Removing native report file at " + file.getPath());
            file.delete();
        }

        n3.b_2.f().b("Removing native report directory at " + directory);
        directory.delete();
    }
}
