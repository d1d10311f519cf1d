/*
 * Typed read and write helpers over one private SharedPreferences file, with a fallback value per
 * key. Each getter takes its default from the defaults map when the key is listed there, and
 * otherwise from a fixed per-type value, so an unset key reads as that default. Setters write one
 * key and save with apply(), which writes to disk asynchronously.
 */
package cz.dalretra.pubtran.utils;

import android.content.Context;
import android.content.SharedPreferences;

import cz.dalretra.pubtran.App;

import java.util.HashMap;
import java.util.Map;

public class Preferences {

    /**
     * These strings are the names stored in the file; changing one leaves values saved under the
     * old name unread.
     */
    public static final String TIMEZONE_DIALOG_SHOWN = "KEY_TIMEZONE_DIALOG_SHOWN";
    public static final String USE_DEV_BACKEND = "KEY_USE_DEV_BACKEND";
    public static final String PLACES_VERSION = "PLACES_VERSION";
    public static final String FEEDBACK_EMAIL = "FEEDBACK_EMAIL";
    public static final String FEEDBACK_EMAIL_V2 = "FEEDBACK_EMAIL_V2";
    public static final String APP_VERSION = "APP_VERSION";
    public static final String UPDATE_TASK_SCHEDULED = "UPDATE_TASK_SCHEDULED_2";
    public static final String WHATS_NEW_APP_VERSION = "WHATS_NEW_APP_VERSION";
    public static final String PIN_HELP_SHOWN = "PIN_HELP_SHOWN";
    public static final String LAUNCH_COUNTER = "LAUNCH_COUNTER";
    public static final String RATING_DIALOG_SHOWN = "RATING_DIALOG_SHOWN";
    public static final String UPDATE_TIME = "UPDATE_TIME";
    public static final String SHOW_DEBUG_INFO = "SHOW_DEBUG_INFO";
    public static final String SMS_TOWN = "SMS_TOWN";
    public static final String WATCH_SECS_BEFORE_ARRIVAL = "WATCH_SECS_BEFORE_ARRIVAL";
    public static final String WATCH_SECS_BEFORE_DEPARTURE = "WATCH_SECS_BEFORE_DEPARTURE";

    public static final String SWIPE_TIP_COUNTER = "SWIPE_TIP_COUNTER";
    public static final String AUTOCOMPLETE_TIP_COUNTER = "AUTOCOMPLETE_TIP_COUNTER";
    public static final String METRO_TIP_COUNTER = "METRO_TIP_COUNTER";

    /**
     * The static initializer runs on first use of the class, so App.get() must return the
     * application by then.
     */
    private static final SharedPreferences prefs;
    /**
     * The boxed type of each default must match the getter used for its key. getLong on
     * UPDATE_TIME needs the 0L below; an Integer default there would throw ClassCastException.
     */
    private static Map<String, Object> defaults;
    static {
        prefs = App.get().getSharedPreferences("pubtran", Context.MODE_PRIVATE);
        defaults = new HashMap<>();
        defaults.put(WATCH_SECS_BEFORE_ARRIVAL, -1);
        defaults.put(WATCH_SECS_BEFORE_DEPARTURE, -1);
        defaults.put(USE_DEV_BACKEND, false);
        defaults.put(TIMEZONE_DIALOG_SHOWN, false);
        defaults.put(PLACES_VERSION, 0);
        defaults.put(FEEDBACK_EMAIL, "");
        // A null default makes getString return null for this key until a value is saved, while
        // unlisted keys return "".
        defaults.put(FEEDBACK_EMAIL_V2, null);
        defaults.put(APP_VERSION, -1);
        defaults.put(UPDATE_TASK_SCHEDULED, false);
        defaults.put(SWIPE_TIP_COUNTER, 3);
        defaults.put(AUTOCOMPLETE_TIP_COUNTER, 3);
        defaults.put(METRO_TIP_COUNTER, 3);
        defaults.put(WHATS_NEW_APP_VERSION, 51301);
        defaults.put(PIN_HELP_SHOWN, false);
        defaults.put(LAUNCH_COUNTER, 0);
        defaults.put(RATING_DIALOG_SHOWN, false);
        defaults.put(UPDATE_TIME, 0L);
        defaults.put(SHOW_DEBUG_INFO, false);
        defaults.put(SMS_TOWN, "");
    }

    public static boolean getBoolean(String key) {
        // Unlisted keys read as false; a null Boolean default would fail on unboxing with
        // NullPointerException.
        boolean defaultValue = defaults.containsKey(key) ? (Boolean) defaults.get(key) : false;
        // SharedPreferences throws ClassCastException if the value stored under this key has a
        // different type than the one read.
        return Preferences.prefs.getBoolean(key, defaultValue);
    }

    /**
     * Each setter writes one key through its own editor. apply() returns at once, and later reads
     * in this process already see the new value.
     */
    public static void setBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = Preferences.prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static int getInt(String key) {
        // Unlisted keys default to 0; for example, getInt(LAUNCH_COUNTER) gives 0 before the first
        // setInt.
        int defaultValue = defaults.containsKey(key) ? (Integer) defaults.get(key) : 0;
        return Preferences.prefs.getInt(key, defaultValue);
    }

    public static void setInt(String key, int value) {
        SharedPreferences.Editor editor = Preferences.prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static long getLong(String key) {
        long defaultValue;
        // The cast needs a Long default; unlisted keys fall back to 0L.
        defaultValue = defaults.containsKey(key) ? (Long)defaults.get(key) : 0L;
        return Preferences.prefs.getLong(key, defaultValue);
    }

    public static void setLong(String key, long value) {
        SharedPreferences.Editor editor = Preferences.prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static String getString(String key) {
        String defaultValue = defaults.containsKey(key) ? (String)defaults.get(key) : "";
        return Preferences.prefs.getString(key, defaultValue);
    }

    public static void setString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }
}
