/*
 * Gathers static helpers used across the app: geometry and unit conversion, text shaping,
 * permission and network checks, locale switching, and readable summaries of search options. Most
 * helpers reach resources through the App singleton rather than a passed context, so the
 * application must already be created. describeOptions relies on the private
 * describeTransportModes to supply one newline-terminated line, then trims the final newline of
 * the whole summary. applyLanguage changes the JVM default locale, which the locale-keyed date
 * format in TimeUtils picks up on its next use.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.ui.InaccurateLocationDialog;
import app.ui.LocationSettingsDialog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import cz.dalretra.pubtran.App;
import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.activity.MainActivity;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.SearchOptions;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Pattern;

public abstract class AppUtils {

    /**
     * Upper- or lower-cases only the first character and keeps the rest as is, using the default
     * locale. str must be non-empty, since substring(0, 1) throws on an empty string.
     */
    public static String changeFirstCase(String str, boolean capitalized) {
        if (capitalized) {
            return str.substring(0, 1).toUpperCase() + str.substring(1);
        } else {
            return str.substring(0, 1).toLowerCase() + str.substring(1);
        }
    }

    /**
     * Great-circle distance by the haversine formula on a sphere of radius 6,371,000 m; degrees
     * become radians by dividing by 360 and multiplying by 2π. For example, two points one degree
     * of latitude apart on the same meridian give about 111,195 m.
     */
    public static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        var rlat1 = lat1 / 360 * 2 * Math.PI;
        var rlng1 = lng1 / 360 * 2 * Math.PI;
        var rlat2 = lat2 / 360 * 2 * Math.PI;
        var rlng2 = lng2 / 360 * 2 * Math.PI;
        var dlatHalf = (rlat2 - rlat1) / 2;
        var dlngHalf = (rlng2 - rlng1) / 2;
        var a = Math.sin(dlatHalf) * Math.sin(dlatHalf) + Math.cos(rlat1) * Math.cos(rlat2) * Math.sin(dlngHalf) * Math.sin(dlngHalf);
        var earthRadius = 6371000;
        // c is the central angle in radians; atan2 keeps the result stable when a is near 0 or 1.
        var c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return earthRadius * c;
    }

    /**
     * Uses the application's display metrics, so the App instance must exist.
     */
    public static int dpToPx(int dp) {
        return dpToPx(dp, App.getInstance());
    }

    public static int dpToPx(int dp, Context context) {
        // applyDimension multiplies by the screen density and the result is rounded to the nearest
        // pixel; at density 2.0, 16 dp gives 32 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * Builds a multi-line summary: the via stop, the transport-mode line, then one line per active
     * restriction. Options with nothing set yield an empty string.
     */
    public static String describeOptions(SearchOptions options) {
        var sb = new StringBuilder();
        if (options.getVia() != null) {
            sb.append(App.getInstance().getString(R.string.via) + " " + options.getVia().getName() + "\n");
        }
        sb.append(describeTransportModes(options));
        if (options.onlyDirect()) {
            sb.append(App.getInstance().getString(R.string.only_direct_connections) + "\n");
        }
        if (options.onlyAccessible()) {
            sb.append(App.getInstance().getString(R.string.only_accessible) + "\n");
        }
        if (options.onlyBabyCarriage()) {
            sb.append(App.getInstance().getString(R.string.only_baby_carriage) + "\n");
        }
        if (options.onlyBike()) {
            sb.append(App.getInstance().getString(R.string.only_bike) + "\n");
        }
        // Every appended line ends with a newline, and dropping the last one leaves no trailing
        // break. The length check keeps deleteCharAt from failing on an empty builder.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * Returns the parent fragment for a nested fragment, otherwise the hosting activity, which is
     * null while the fragment is not attached. Callers get Object and must cast it to the type
     * they expect.
     */
    public static Object getFragmentHost(Fragment fragment) {
        return fragment.getParentFragment() != null ? fragment.getParentFragment() : fragment.getActivity();
    }

    /**
     * Both positions come from getLocationInWindow, so subtracting them gives the view's x and y
     * offset in pixels from the parent's top-left corner, even when the view is not a direct
     * child. The view's own array is reused as the result.
     */
    public static int[] relativeLocation(View view, View parent) {
        int[] viewLoc = new int[2];
        view.getLocationInWindow(viewLoc);
        int[] parentLoc = new int[2];
        parent.getLocationInWindow(parentLoc);
        viewLoc[0] -= parentLoc[0];
        viewLoc[1] -= parentLoc[1];
        return viewLoc;
    }

    public static int getVersionCode() {
        try {
            return App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed, so a lookup failure is treated as
            // impossible.
            throw new AssertionError();
        }
    }

    /**
     * Counts Wi-Fi and any mobile connection except the listed older low-bandwidth subtypes as
     * fast. No active network, a network that is not connected, or any other network type returns
     * false.
     */
    public static boolean isConnectedFast(Context context) {
        var cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        var ni = cm.getActiveNetworkInfo();
        if(ni != null && ni.isConnected()) {
            switch (ni.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return true;
                case ConnectivityManager.TYPE_MOBILE:
                    switch (ni.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                            return false;
                        default:
                            return true;
                    }
            }
        }
        return false;
    }

    public static boolean hasLocationPermission() {
        // When the permission check itself throws, the exception is recorded in Crashlytics and
        // the method reports the permission as granted.
        try {
            return ContextCompat.checkSelfPermission(App.getInstance(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } catch (RuntimeException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return true;
        }
    }

    public static boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(App.getInstance(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static String getLanguage() {
        return App.getInstance().getResources().getConfiguration().locale.getLanguage();
    }

    public static void openCustomTab(String url, Context context) {
        var tabIntentBuilder = new CustomTabsIntent.Builder();
        tabIntentBuilder.setToolbarColor(context.getResources().getColor(R.color.primary));
        var customTabsIntent = tabIntentBuilder.build();
        customTabsIntent.launchUrl(context, Uri.parse(url));
    }

    public static boolean isDppAppInstalled() {
        // Asks the package manager for a fixed package name; NameNotFoundException means it is not
        // installed.
        try {
            App.getInstance().getPackageManager().getApplicationInfo("cz.dpp.praguepublictransport", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, and the regex then
     * deletes those marks, so 'č' becomes 'c'. The pattern is compiled on each call.
     */
    public static String removeDiacritics(String str) {
        str = Normalizer.normalize(str, Normalizer.Form.NFD);
        var pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        str = pattern.matcher(str).replaceAll("");
        return str;
    }

    public static void requestLocationPermission(Activity activity) {
        // Request code 0 is what the activity's permission-result callback receives.
        ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 0);
    }

    /**
     * Starts MainActivity in a fresh task with all earlier activities cleared, then ends the
     * process. The start must come before exit(0), which does not return. FLAG_ACTIVITY_NEW_TASK
     * is needed because the intent is started from the application context.
     */
    public static void restartApp(Context context) {
        var intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        App.getInstance().startActivity(intent);
        Runtime.getRuntime().exit(0);
    }

    public static void applyLanguage(Context context) {
        var targetLanguage = AppSettings.language.get();
        // An empty language setting means no override and leaves the system locale in place.
        if (targetLanguage.isEmpty()) {
            return;
        }
        var newLocale = new Locale(targetLanguage);
        // Setting the default locale as well makes code that reads Locale.getDefault(), such as
        // the date format in TimeUtils, follow the chosen language.
        Locale.setDefault(newLocale);
        var config = new Configuration();
        config.locale = newLocale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
    }

    public static void setStatusBarColor(int color, Activity activity) {
        var window = activity.getWindow();
        // The window must draw system bar backgrounds for setStatusBarColor to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    /**
     * Produces one newline-terminated line about disabled transport modes. It returns an empty
     * string when none are disabled and the walk-only text when all are.
     */
    private static String describeTransportModes(SearchOptions options) {
        var removed = options.getDisabledTransportModes();
        var removedCount = removed.size();
        var totalCount = SearchOptions.TransportMode.values().length;

        if (removed.size() == 0) {
            return "";
        } else if (totalCount == removedCount) {
            return App.getInstance().getString(R.string.only_walk) + "\n";
        }

        // Picks the shorter phrasing: when fewer modes are disabled than remain, it lists the
        // disabled ones after the dont_use text, otherwise the enabled remainder after only_use. A
        // tie falls to the second case.
        var removalMode = removedCount < totalCount - removedCount;
        var modes = new ArrayList<SearchOptions.TransportMode>();
        if (removalMode) {
            modes.addAll(removed);
        } else {
            modes.addAll(Arrays.asList(SearchOptions.TransportMode.values()));
            modes.removeAll(removed);
        }
        // Sorting by enum declaration order makes the output independent of the collection's
        // iteration order.
        Collections.sort(modes);

        var description = new StringBuilder();
        description.append(removalMode ? App.getInstance().getString(R.string.dont_use) : App.getInstance().getString(R.string.only_use));
        description.append(" ");
        // Joins names as a natural list: items before the second-to-last get a comma, the
        // second-to-last gets the localized 'and'. Three modes A, B, C give 'a, b and c'; a single
        // mode gets no separator.
        for (int i = 0; i < modes.size(); i++) {
            var mode = modes.get(i);
            description.append(changeFirstCase(App.getInstance().getString(mode.name), false));

            if (i < modes.size() - 2) {
                description.append(", ");
            } else if (i < modes.size() - 1) {
                description.append(" ");
                description.append(App.getInstance().getString(R.string.and));
                description.append(" ");
            }
        }
        description.append("\n");
        return description.toString();
    }

    /**
     * Shows a dialog and returns true only for the user's current location whose accuracy is
     * unknown or worse than 100 m. An accuracy of 80 returns false, while 150 or null shows a
     * dialog. Disabled location services get the settings dialog, otherwise the
     * inaccurate-location dialog is shown.
     */
    public static boolean showLocationWarning(Place place, FragmentManager fragmentManager) {
        if (place.getType() != Place.Type.MY_LOCATION || (place.getAccuracy() != null && !(place.getAccuracy() > 100))) {
            return false;
        }
        if (!ConnectivityUtils.isLocationEnabled()) {
            var dialog = new LocationSettingsDialog();
            dialog.show(fragmentManager, "location_disabled_dialog");
        } else {
            var dialog = new InaccurateLocationDialog();
            dialog.show(fragmentManager, "location_inaccurate_dialog");
        }
        return true;
    }
}
