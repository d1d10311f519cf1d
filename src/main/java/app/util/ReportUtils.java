/*
 * Assembles a plain-text problem report in Czech and captures screenshots for it. buildReport
 * writes sections in a fixed order: the user's description, the search with its places, time and
 * options, the listed connections, then app and device details and an optional stack trace. Places
 * are written with their municipality, coordinates and a map link where available. captureView
 * draws a view into a bitmap, and saveScreenshot writes it as a JPEG in the cache directory,
 * returning the path or null.
 */
package app.util;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.view.View;

import cz.dalretra.pubtran.App;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.SearchOptions;
import cz.dalretra.pubtran.notification.PinnedJourneyNotifications;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class ReportUtils {

    public static String buildReport(
            String description,
            SearchOptions searchOptions,
            String[] connections,
            String screenName,
            String stackTrace,
            boolean isOffline
    ) {
        // searchOptions, connections and stackTrace may each be null, and the matching section is
        // then left out.
        var res = description + "\n\n";
        if (searchOptions != null) {
            // Czech month names and the Prague zone make the search time read as local time
            // whatever the device settings are.
            DateFormat dateFormat = new SimpleDateFormat("d. MMMM H:mm", new Locale("cs"));
            dateFormat.setTimeZone(TimeUtils.pragueZone);
            var searchTime = dateFormat.format(new Date(searchOptions.getTimeMillis()));
            res += "# Hledání\n\n";
            res += "Odkud: " + formatPlace(searchOptions.getStart()) + "\n";
            res += "Kam: " + formatPlace(searchOptions.getEnd()) + "\n";
            res += (searchOptions.isDeparture() ? "Odjezd" : "Příjezd") + ": " + searchTime + "\n";
            res += "Rozšířené možnosti: ";
            // The multi-line options summary is flattened to one line separated by semicolons.
            res += AppUtils.describeOptions(searchOptions).replaceAll("\\n", "; ") + "\n";
            if (isOffline) {
                res += "Vyhledáno offline";
            }
        }
        if (connections != null && connections.length > 0) {
            res += "\n";
            res += "# Spojení\n\n";
            // The horizontal-bar separator goes only between entries, not after the last one.
            for (int i = 0; i < connections.length; i++) {
                res += connections[i];
                if (i < connections.length - 1) {
                    res += "\u2015\u2015\u2015\n";
                }
            }
        }
        res += "\n";
        res += "# Další informace\n\n";
        res += "Nahlášeno z obrazovky: " + screenName + "\n";
        res += "Verze aplikace: " + appVersionName() + "\n";
        res += "Verze Androidu: " + Build.VERSION.RELEASE + "\n";
        res += "Zařízení: " + Build.MANUFACTURER + " " + Build.MODEL + "\n";
        // Also records the notification title color, read from a static field.
        res += "Barva titulku notifikace: " + PinnedJourneyNotifications.textColorHex + "\n";
        res += "\n";
        if (stackTrace != null) {
            res += "Aplikace nedokázala zpracovat odpověď serveru. Stack trace:\n\n";
            res += stackTrace;
        }
        return res;
    }

    private static String appVersionName() {
        try {
            var packageName = App.getInstance().getPackageName();
            return App.getInstance().getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package always exists, so a lookup failure is treated as impossible.
            throw new AssertionError();
        }
    }

    public static String noRouteMessage(SearchOptions searchOptions) {
        return "Aplikace nenaplánuje trasu z " + searchOptions.getStart().getName() + " do " + searchOptions.getEnd().getName() + ". Prověřte to, prosím.";
    }

    /**
     * Prefixes the municipality unless the place is a municipality itself or its name already
     * begins with it, which avoids doubling. The current location adds latitude, longitude and
     * accuracy in meters. A 'coor' source gets a link built from longitude and latitude, and other
     * sources get one from the id when present; getSource() must not be null.
     */
    private static String formatPlace(Place location) {
        var resource = "";
        if (location.getType() != Place.Type.MUNICIPALITY && location.getMunicipality() != null && !location.getName().startsWith(location.getMunicipality())) {
            resource = location.getMunicipality() + ", ";
        }
        resource += location.getName();
        if (location.getType() == Place.Type.MY_LOCATION) {
            resource += " (" + location.getLat() + ", " + location.getLon() + ", ±" + location.getAccuracy() + "m)";
        }
        if (location.getSource().equals("coor")) {
            resource += " https://mapy.cz/?source=coor&id=" + location.lon + "," + location.lat;
        } else if (location.getId() != null) {
            resource += " https://mapy.cz/?source=" + location.getSource() + "&id=" + location.getId();
        }
        return resource;
    }

    public static String saveScreenshot(Bitmap bitmap) {
        OutputStream stream = null;
        try {
            var file = new File(App.getInstance().getCacheDir(), "screenshot.jpg");
            stream = new BufferedOutputStream(new FileOutputStream(file));
            // JPEG quality 30 keeps the file small. The same file name is reused, so each call
            // overwrites the previous screenshot.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 30, stream);
            stream.flush();
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        } finally {
            // Closing in finally runs on both success and failure, and closeQuietly accepts the
            // null stream left when the file could not be opened.
            org.apache.commons.io.IOUtils.closeQuietly(stream);
        }
    }

    public static String captureView(View v) {
        // The view must already be laid out, because a zero width or height makes createBitmap
        // throw.
        var resultBitmap = Bitmap.createBitmap(
                v.getWidth(),
                v.getHeight(),
                Bitmap.Config.ARGB_8888
        );
        v.draw(new Canvas(resultBitmap));
        return saveScreenshot(resultBitmap);
    }
}
