/*
 * Stores typed app preferences in the private "pubtran" preferences file, with a default for each
 * key kept in a static map. Each getter looks the key up in that map; if found, it casts the entry
 * to the getter's type and uses it as the fallback, otherwise the fallback is false, 0, 0L or the
 * empty string. Each setter writes one key and calls apply(), which updates the in-memory values
 * at once and the file later. On class load, a static block seeds three night-mode keys only when
 * they are absent, so stored values are never overwritten.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import cz.dalretra.pubtran.App;

import java.util.HashMap;
import java.util.Map;

public abstract class AppPrefs {
    /**
     * Opens the same "pubtran" file that AppSettings uses, so keys from both classes share one
     * store. It must be declared above the static block, which reads and writes through it.
     */
    private static final SharedPreferences prefs =
            App.getInstance().getSharedPreferences("pubtran", Context.MODE_PRIVATE);
    /**
     * Each boxed default must match the getter used for its key, since getInt casts to int,
     * getLong to long and so on; a mismatched type throws ClassCastException.
     */
    private static Map defaults = new HashMap();

    static {
        defaults.put("WATCH_SECS_BEFORE_ARRIVAL",       -1);
        defaults.put("WATCH_SECS_BEFORE_DEPARTURE",     -1);
        defaults.put("KEY_USE_DEV_BACKEND",             false);
        defaults.put("KEY_TIMEZONE_DIALOG_SHOWN",       false);
        defaults.put("PLACES_VERSION",                  0);
        // containsKey is true for this entry, so getString passes null as the fallback and returns
        // null, not the empty string, while the key is unset.
        defaults.put("FEEDBACK_EMAIL_V2",               null);
        defaults.put("APP_VERSION",                     -1);
        defaults.put("UPDATE_TASK_SCHEDULED_2",         false);
        defaults.put("SWIPE_TIP_COUNTER",               3);
        defaults.put("AUTOCOMPLETE_TIP_COUNTER",        3);
        defaults.put("METRO_TIP_COUNTER",               3);
        defaults.put("WHATS_NEW_APP_VERSION",           52201000);
        defaults.put("PIN_HELP_SHOWN",                  false);
        defaults.put("LAUNCH_COUNTER",                  0);
        defaults.put("RATING_DIALOG_SHOWN",             false);
        // Boxed as a Long so that the cast in getLong succeeds.
        defaults.put("UPDATE_TIME",                     0L);
        defaults.put("SHOW_DEBUG_INFO",                 false);
        defaults.put("SMS_TOWN",                        "");
        defaults.put("WATCH_INFO_REPORTED_2",           false);
        defaults.put("BACKEND_URL",                     "https://backend.example/api/v1/");
        defaults.put("DEV_BACKEND_URL",                 "http://backend-dev.example/api/v1/");
        defaults.put("TIMETABLE_URL",                   "https://transit.example/offline/timetable");
        defaults.put("STATS_HIT_URL",                   "https://h.imedia.cz/app/hit");
        defaults.put("STATS_SID_URL",                   "https://h.stats.example/app/sid");
        defaults.put("KILLSWITCH_URL",                  "https://app-ks.provider.example");
        defaults.put("KILLSWITCH_TEST_URL",             "https://app-ks-test.provider.example");
        defaults.put("MAP_HOST_URL",                    "https://vectmap.mapy.cz");
        defaults.put("MAP_UPDATE_URL",                  "https://vectmap.mapy.cz/updaterpc");
        defaults.put("MAP_RPC_URL",                     "http://vectmaprpc.example/RPC2");

        /*
         * Night mode defaults depend on the Android version and,
         * before Android 10, on the A/B variant.
         */
        if (!prefs.contains("NIGHT_MODE_AB_VARIANT")) {
            // On a fresh store, Android 9 and earlier get variant 1, while Android 10 (Q) and
            // later get variant 0.
            putInt("NIGHT_MODE_AB_VARIANT", Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? 1 : 0);
        }
        if (!prefs.contains("NIGHT_MODE_TIP_COUNTER")) {
            // No tip counter on the first launch
            boolean skipTip = getInt("LAUNCH_COUNTER") <= 1;
            // LAUNCH_COUNTER defaults to 0, so when no counter is stored yet skipTip is true and
            // the tip counter starts at 0 instead of 3.
            putInt("NIGHT_MODE_TIP_COUNTER", skipTip ? 0 : 3);
        }
        if (!prefs.contains("NIGHT_MODE")) {
            // Reads the variant seeded above, so this block must stay after that one; apply() has
            // already updated memory, so the read sees the new value. Example: Android 9 with a
            // fresh store gives variant 1 and then NIGHT_MODE 0, while a stored variant 0 would
            // give 1.
            int variant = getInt("NIGHT_MODE_AB_VARIANT");
            int nightMode;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                nightMode = variant == 0 ? 1 : 0;
            }
            else {
                // On Android 10 and later NIGHT_MODE becomes -1 whatever the variant is.
                nightMode = -1;
            }
            putInt("NIGHT_MODE", nightMode);
        }
    }

    public static boolean getBoolean(final String key) {
        boolean defaultValue = defaults.containsKey(key) ? (boolean)defaults.get(key) : false;
        return prefs.getBoolean(key, defaultValue);
    }

    public static int getInt(final String key) {
        int defaultValue = defaults.containsKey(key) ? (int)defaults.get(key) : 0;
        return prefs.getInt(key, defaultValue);
    }

    public static long getLong(final String key) {
        long defaultValue = defaults.containsKey(key) ? (long)defaults.get(key) : 0L;
        return prefs.getLong(key, defaultValue);
    }

    public static String getString(final String key) {
        String defaultValue = defaults.containsKey(key) ? (String)defaults.get(key) : "";
        return prefs.getString(key, defaultValue);
    }

    public static void putBoolean(final String key, final boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void putInt(final String key, final int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void putLong(final String key, final long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static void putString(final String key, final String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }
}
