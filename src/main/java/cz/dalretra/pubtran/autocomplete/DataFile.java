package cz.dalretra.pubtran.autocomplete;

import android.content.Context;

import cz.dalretra.pubtran.App;
import cz.dalretra.pubtran.utils.Preferences;
import cz.dalretra.pubtran.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Keeps the bundled places.bin in internal storage for offline search.
 */
public class DataFile {

    private static final String FILE_NAME = "places.bin";

    public static File getFile() {
        return new File(App.get().getFilesDir(), FILE_NAME);
    }

    public static void copyFromAssetsIfNeeded() {
        File desired = getFile();

        int currentAppVersion = Utils.getVersionCode();
        // After an app update the old copy is deleted, so the copy bundled with the new version is
        // used.
        if (Preferences.getInt("APP_VERSION") < currentAppVersion) {
            desired.delete();
            Preferences.setInt("APP_VERSION", currentAppVersion);
        }

        // Copies only when the file is missing.
        if (!desired.exists()) copyFromAssets();
    }

    /**
     * Returns false on an I/O error; both streams are closed either way.
     */
    public static boolean copyFromAssets() {
        InputStream in = null;
        FileOutputStream out = null;

        try {
            in = App.get().getAssets().open("places.bin");
            out = App.get().openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
            IOUtils.copy(in, out);

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }
}
