/*
 * Keeps at most one announcement cached in a private file and decides when to pop it up. The
 * static initializer loads the file once and ignores IOException and AnucException, so a missing
 * or unreadable file leaves announcement null until a later fetch. checkForUpdate runs at most
 * once per 24 hours. It starts a thread that posts to "popupwarning", clears "popup_shown" when
 * the result differs from the cache, writes it to the file and reloads it. showIfNeeded shows it
 * only inside its display window, then records that in the preferences.
 */
package app.announcement;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.e_2;

import cz.dalretra.pubtran.App;
import cz.obrirel.anuc.MapAnucStruct;
import cz.obrirel.anuc.exceptions.AnucException;

import app.exceptions.ApiClient;
import app.util.ParcelUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;

import r7.d_2;

public abstract class AnnouncementManager {

    private static Announcement announcement; // Maybe null.

    private static final File announcementFile =
            new File(App.getInstance().getFilesDir(), "announcement");

    private static final SharedPreferences prefs =
            App.getInstance().getSharedPreferences("announcement", Context.MODE_PRIVATE);

    static {
        try {
            loadFromFile();
        } catch (IOException | AnucException ignored) { }
    }

    static void refresh() throws IOException {
        fetchAndStore();
    }

    private static void loadFromFile() throws IOException {
        InputStream reader = new BufferedInputStream(new FileInputStream(announcementFile));
        // The stream is closed in finally even if reading throws, and in that case announcement
        // keeps its previous value.
        try {
            announcement = (Announcement) ParcelUtils.unmarshal(d_2.h(reader), Announcement.CREATOR);
        } finally {
            reader.close();
        }
    }

    public static void showIfNeeded(e_2 activity, String tag) {
        if (announcement == null) {
            return;
        }

        SharedPreferences.Editor e;

        if (prefs.getBoolean("popup_shown", false)) {
            return; // Already shown for this announcement.
        }

        if (!announcement.isActive()) {
            return;
        }

        AnnouncementDialog.newInstance(announcement).E(activity.z(), tag);
        // apply writes asynchronously, but the in-memory preferences see true at once, so an
        // immediate second call won't show the dialog again.
        e = prefs.edit();
        e.putBoolean("popup_shown", true);
        e.apply();
    }

    private static void saveToFile(Announcement a) throws IOException {
        byte[] d = ParcelUtils.marshal(a);
        OutputStream o = new BufferedOutputStream(new FileOutputStream(announcementFile));
        try {
            o.write(d);
        } finally {
            o.close();
        }
    }

    private static void fetchAndStore() throws IOException {
        @SuppressWarnings("UnnecessaryLocalVariable")
        MapAnucStruct s = ApiClient.post("popupwarning", new HashMap<>());
        // A different announcement than the stored one pops up once again.
        if (announcement == null || !Arrays.equals(ParcelUtils.marshal(announcement), ParcelUtils.marshal(new Announcement(s)))) {
            prefs.edit().putBoolean("popup_shown", false).apply();
        }
        // Reloading from the file after saving leaves the in-memory copy identical to what the
        // file holds.
        saveToFile(new Announcement(s));
        loadFromFile();
    }

    public static void checkForUpdate() {
        long lastAttempt = prefs.getLong("last_update_attempt_millis", 0);
        // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, which fits in an int. The attempt is
        // recorded before the fetch, so a failed fetch also waits a full day before retrying.
        if (System.currentTimeMillis() - lastAttempt < (24 * 60 * 60 * 1000)) {
            return;
        }

        SharedPreferences.Editor e = prefs.edit();
        e.putLong("last_update_attempt_millis", System.currentTimeMillis());
        e.apply();

        new Thread() {
            @Override
            public void run() {
                try {
                    refresh();
                } catch (Exception ex) {
                    // Failures from refresh, network errors included, are only printed, and the
                    // cached announcement stays as it was.
                    ex.printStackTrace();
                }
            }
        }.start();
    }
}
