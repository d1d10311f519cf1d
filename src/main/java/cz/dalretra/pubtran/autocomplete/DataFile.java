/*
 * Keeps a private copy of the bundled places.bin asset in the app's files directory and refreshes
 * it whenever the app's version code goes up.
 */
package cz.dalretra.pubtran.autocomplete;

import android.content.Context;

import cz.dalretra.pubtran.App;

import app.util.AppPrefs;
import app.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class DataFile {

    private static final String FILE_NAME = "places.bin";

    public static File getFile() {
        return new File(App.getInstance().getFilesDir(), FILE_NAME);
    }

    public static void copyFromAssetsIfNeeded() {
        File desired = getFile();

        int currentAppVersion = AppUtils.getVersionCode();
        // A newer version code than the stored one discards the old copy, so the copy below takes
        // the asset shipped with this build.
        if (AppPrefs.getInt("APP_VERSION") < currentAppVersion) {
            desired.delete();
            AppPrefs.putInt("APP_VERSION", currentAppVersion);
        }

        // After a failed copy, whatever was written is deleted, so a later call tries again
        // instead of keeping a partial file.
        if (!desired.exists() && !copyFromAssets()) desired.delete();
    }

    public static boolean copyFromAssets() {
        InputStream in = null;
        FileOutputStream out = null;

        try {
            in = App.getInstance().getAssets().open("places.bin");
            out = App.getInstance().openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
            IOUtils.copy(in, out);

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            // Both streams are closed even on failure; closeQuietly ignores null streams.
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }
}
