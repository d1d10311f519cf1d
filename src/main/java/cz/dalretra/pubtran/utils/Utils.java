/*
 * Collects stateless helpers used across the app. They cover pixel and view-position math, text
 * normalization and casing, geographic distance and bearing, permission, location and connectivity
 * checks, and a text summary of search options. Several helpers reach resources through App.get()
 * instead of a passed context. extendedOptionsSummary builds on transportModesSummary; each writes
 * newline-terminated lines, and the outer method trims the final newline once. printMap,
 * printArray and printMapEntry recurse through nested maps and arrays and write an indented dump
 * to standard output.
 */
package cz.dalretra.pubtran.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.crashlytics.android.Crashlytics;

import cz.dalretra.pubtran.App;
import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.SearchOptions;
import cz.dalretra.pubtran.fragment.LocationDisabledDialog;
import cz.dalretra.pubtran.fragment.LocationInaccurateDialog;
import cz.obrirel.anuc.MapAnucStruct;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class Utils {
    public static int dpToPx(int dp) {
        return dpToPx(dp, App.get());
    }

    /**
     * applyDimension scales by the display density, and the result is rounded to whole pixels. For
     * example, 16 dp at density 2.0 gives 32 px.
     */
    public static int dpToPx(int dp, Context context) {
        Resources r = context.getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                r.getDisplayMetrics()));
    }

    public static String removeDiacritics(String string) {
        // NFD decomposition splits an accented letter into a base letter plus combining marks, and
        // the regex then deletes the marks. For example, "č" becomes "c".
        String normalized = Normalizer.normalize(string, Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        return pattern.matcher(normalized).replaceAll("");
    }

    /**
     * Both positions are in window coordinates, so subtracting gives the view's offset inside
     * relativeTo. For example, a view at (120, 300) inside a parent at (20, 100) gives (100, 200).
     */
    public static int[] getRelativeViewPosition(View view, View relativeTo) {
        int[] coordinates = new int[2];
        view.getLocationInWindow(coordinates);

        int[] fragmentCoordinates = new int[2];
        relativeTo.getLocationInWindow(fragmentCoordinates);

        coordinates[0] -= fragmentCoordinates[0];
        coordinates[1] -= fragmentCoordinates[1];

        return coordinates;
    }

    public static void updateAppShortucts() {
    }

    public static void setStatusBarColor(int color, Activity activity) {
        // Does nothing below API 21. The flag lets the window draw the status bar background,
        // without which setStatusBarColor has no visible effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    /**
     * Null-safe equality: two nulls are equal, and a null never equals a non-null value.
     */
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Requires a non-empty string, because substring(0, 1) throws on an empty one. Only the first
     * character's case changes.
     */
    public static String convertFirstLetterCase(String str, boolean upper) {
        return upper
                ? str.substring(0, 1).toUpperCase() + str.substring(1)
                : str.substring(0, 1).toLowerCase() + str.substring(1);
    }

    /**
     * Returns true only when a dialog was shown, which needs a current-location place whose
     * accuracy is missing or above 100. If location services are off, the disabled dialog is
     * shown; otherwise the inaccurate dialog is shown. For example, accuracy 150 with location on
     * shows the inaccurate dialog, while accuracy 80 returns false.
     */
    public static boolean showLocationDialogIfNeeded(Place place, FragmentManager fragmentManager) {
        if (place.getType() != Place.Type.MY_LOCATION) {
            return false;
        }

        if (place.getAccuracy() != null && !(place.getAccuracy() > 100)) {
            return false;
        }

        if (!LocationUtil.locationEnabled()) {
            new LocationDisabledDialog().show(fragmentManager, "location_disabled_dialog");
        } else {
            new LocationInaccurateDialog().show(fragmentManager, "location_inaccurate_dialog");
        }

        return true;
    }

    /**
     * Returns the parent fragment for a nested fragment and otherwise the host activity, so the
     * caller has to cast the result.
     */
    public static Object getParentOfFragment(Fragment fragment) {
        return fragment.getParentFragment() != null
                ? fragment.getParentFragment()
                : fragment.getActivity();
    }

    public static int getVersionCode() {
        try {
            PackageInfo info = App.get().getPackageManager()
                    .getPackageInfo(App.get().getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is looked up, so a missing package is treated as impossible.
            throw new AssertionError();
        }
    }

    /**
     * Lines end with "\n" as they are built, and the single trailing newline is dropped at the
     * end. An empty set of options returns an empty string.
     */
    public static String extendedOptionsSummary(SearchOptions searchOptions) {
        StringBuilder str = new StringBuilder();
        if (searchOptions.getVia() != null) {
            str.append(App.get().getString(R.string.via)).append(" ").append(searchOptions.getVia().getName()).append("\n");
        }
        str.append(transportModesSummary(searchOptions));
        if (searchOptions.onlyDirect()) {
            str.append(App.get().getString(R.string.only_direct_connections)).append("\n");
        }
        if (searchOptions.onlyAccessible()) {
            str.append(App.get().getString(R.string.only_accessible)).append("\n");
        }
        if (searchOptions.onlyBabyCarriage()) {
            str.append(App.get().getString(R.string.only_baby_carriage)).append("\n");
        }

        if (str.length() > 0) {
            str.deleteCharAt(str.length() - 1);
        }

        return str.toString();
    }

    /**
     * Lists whichever group is shorter, the disabled modes or the remaining ones. For example,
     * with 6 modes and 2 disabled, 2 < 4 gives "don't use a and b"; with 4 disabled, the 2 enabled
     * ones are listed after "only use". A tie lists the enabled modes. If every mode is disabled,
     * the result is the walking-only text.
     */
    private static String transportModesSummary(SearchOptions searchOptions) {
        List<SearchOptions.TransportMode> disabled = searchOptions.getDisabledTransportModes();
        int disabledCount = disabled.size();
        int totalCount = SearchOptions.TransportMode.values().length;

        if (disabled.size() == 0) {
            return "";
        } else if (totalCount == disabledCount) {
            return App.get().getString(R.string.only_walk) + "\n";
        } else {
            boolean showDisabled = disabledCount < totalCount - disabledCount;

            List<SearchOptions.TransportMode> modes = new ArrayList<>();
            if (showDisabled) {
                modes.addAll(disabled);
            } else {
                modes.addAll(Arrays.asList(SearchOptions.TransportMode.values()));
                modes.removeAll(disabled);
            }
            // Sorting enum constants follows declaration order, so the listed order is stable.
            Collections.sort(modes);

            StringBuilder str = new StringBuilder();
            str.append(App.get().getString(showDisabled ? R.string.dont_use : R.string.only_use));
            str.append(" ");
            // Every mode except the last two is followed by a comma, and the second-to-last by
            // "and". For example, three modes print as "a, b and c". Each name has its first
            // letter lowercased.
            for (int i = 0; i < modes.size(); i++) {
                str.append(convertFirstLetterCase(
                        App.get().getString(modes.get(i).name), false));
                if (i < modes.size() - 2) {
                    str.append(", ");
                } else if (i < modes.size() - 1) {
                    str.append(" ").append(App.get().getString(R.string.and)).append(" ");
                }
            }
            str.append("\n");

            return str.toString();
        }
    }

    /**
     * Haversine great-circle distance on a sphere with a radius of 6,371,000 m, so the result is
     * in meters.
     */
    public static double distance(double lat1, double lon1, double lat2, double lon2) {
        // Haversine distance in meters.
        final int R = 6371000;
        double latDistance = pif(lat2 - lat1);
        double lonDistance = pif(lon2 - lon1);
        double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
                + Math.cos(pif(lat1)) * Math.cos(pif(lat2))
                * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return R * c;
    }

    /**
     * Converts degrees to radians. For example, 180 gives π.
     */
    private static double pif(double value) {
        return value / 360d * 2 * Math.PI;
    }

    /**
     * Initial great-circle bearing from the first point to the second. atan2 returns -180 to 180,
     * and adding 360 then taking the remainder maps it to 0 up to 360. For example, a point due
     * east along the equator gives 90.
     */
    public static double heading(double lat1, double lon1, double lat2, double lon2) {
        lat1 = Math.toRadians(lat1);
        lon1 = Math.toRadians(lon1);
        lat2 = Math.toRadians(lat2);
        lon2 = Math.toRadians(lon2);
        double dLon = lon2 - lon1;

        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);

        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    public static void openUrlInCustomTab(String url, Context context) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(context.getResources().getColor(R.color.primary));
        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.launchUrl(context, Uri.parse(url));
    }

    public static boolean hasLocationPermission() {
        try {
            int fineLocation = ContextCompat.checkSelfPermission(App.get(),
                    Manifest.permission.ACCESS_FINE_LOCATION);
            return fineLocation == PackageManager.PERMISSION_GRANTED;
        } catch (RuntimeException e) {
            Crashlytics.logException(e);
            return true;
        }
    }

    /**
     * True when either the GPS or the network provider is enabled.
     */
    public static boolean locationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return gpsEnabled || networkEnabled;
    }

    public static boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(App.get(), permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestLocationPermission(Activity activity) {
        // Request code 0 is what the activity's permission result callback receives.
        ActivityCompat.requestPermissions(activity, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION}, 0);
    }

    /**
     * Wi-Fi counts as good. Mobile counts as good except for the listed 2G-era subtypes.
     * Disconnected networks and every other network type return false.
     */
    public static boolean hasGoodConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null || !ni.isConnected()) {
            return false;
        }

        int netType = ni.getType();
        if (netType == ConnectivityManager.TYPE_WIFI) {
            return true;
        } else if (netType == ConnectivityManager.TYPE_MOBILE) {
            int netSubType = ni.getSubtype();
            switch (netSubType) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return false;
            }
            return true;
        }
        return false;
    }

    public static String localeLanguage() {
        return App.get().getResources().getConfiguration().locale.getLanguage();
    }

    /**
     * Keys are printed in sorted order so that dumps of the same data come out identical.
     */
    public static void printMap(Map<String, Object> map, String indent) {
        for (String key : asSortedList(map.keySet())) {
            printMapEntry(key, map.get(key), indent);
        }
    }

    public static void printMap(MapAnucStruct map, String indent) {
        for (String key : asSortedList(map.getKeys())) {
            printMapEntry(key, map.getObject(key), indent);
        }
    }

    public static void printArray(Object[] array, String indent) {
        for (int i = 0; i < array.length; i++) {
            printMapEntry(String.valueOf(i), array[i], indent);
        }
    }

    /**
     * Nested MapAnucStruct values, HashMap values and object arrays recurse with two more spaces
     * of indent. Strings are quoted, and everything else prints through its string form. Maps
     * other than HashMap are not recursed.
     */
    private static void printMapEntry(String key, Object value, String indent) {
        System.out.print(indent + key + ": ");
        if (value instanceof MapAnucStruct) {
            System.out.print("{\n");
            printMap((MapAnucStruct) value, indent + "  ");
            System.out.print(indent + "},\n");
        } else if (value instanceof HashMap) {
            System.out.print("{\n");
            printMap((HashMap) value, indent + "  ");
            System.out.print(indent + "},\n");
        } else if (value instanceof Object[]) {
            System.out.print("[\n");
            printArray((Object[]) value, indent + "  ");
            System.out.print(indent + "],\n");
        } else if (value instanceof String) {
            System.out.println("\"" + value + "\",\n");
        } else {
            System.out.println(value + ",\n");
        }
    }

    /**
     * Sorts a copy, so the caller's collection keeps its order.
     */
    private static <T extends Comparable<? super T>> List<T> asSortedList(Collection<T> c) {
        List<T> list = new ArrayList<>(c);
        Collections.sort(list);
        return list;
    }
}
