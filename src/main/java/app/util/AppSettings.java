/*
 * Wraps keys in the shared "pubtran" preferences file as typed Setting objects, one static
 * instance per key. StringSetting reads null when its key is unset and BooleanSetting reads false;
 * writes go through apply(). The static block runs after the field initializers and stores a
 * default for four string settings and for offlineVisible when their keys are absent, so later
 * reads see those values rather than null or false.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import cz.dalretra.pubtran.App;
import cz.dalretra.pubtran.domain.OfflineMode;
import cz.dalretra.pubtran.domain.TimetableUpdateMode;

public abstract class AppSettings {
    private static final SharedPreferences prefs = App.getInstance().getSharedPreferences("pubtran", Context.MODE_PRIVATE);

    /**
     * Gives other classes in this package direct access to the shared store.
     */
    static SharedPreferences getPrefs() { return prefs; }

    public static void flush() {
        // Commits an empty edit with the synchronous commit(), unlike the apply() used by the
        // setters; the boolean result is dropped.
        prefs.edit().commit();
    }

    public static abstract class Setting {
        protected String key;

        Setting(String key) {
            this.key = key;
        }

        public boolean isSet() {
            // True once the key exists in the store, whatever its value, an empty string included.
            return prefs.contains(key);
        }
    }

    public static class StringSetting extends Setting {
        StringSetting(String key) {
            super(key);
        }

        public String getValue() {
            return prefs.getString(key, null);
        }

        public void setValue(String value) {
            prefs.edit().putString(key, value).apply();
        }

        /**
         * Shorter aliases for getValue and setValue.
         */
        public String get() { return getValue(); }

        public void set(String value) { setValue(value); }
    }

    public static class BooleanSetting extends Setting {
        BooleanSetting(String key) {
            super(key);
        }

        public boolean getValue() {
            return prefs.getBoolean(key, false);
        }

        public void setValue(boolean value) {
            prefs.edit().putBoolean(key, value).apply();
        }
    }

    public static final StringSetting
            language                  = new StringSetting("LANGUAGE"),
            availableTimetables       = new StringSetting("AVAILABLE_TIMETABLES"),
            timetableUpdateMode       = new StringSetting("TIMETABLE_UPDATE_MODE"),
            offlineMode               = new StringSetting("OFFLINE_MODE");

    /**
     * deletedDbOnAndroid13 gets no default in the static block, so it reads false until it is set.
     */
    public static final BooleanSetting
            offlineVisible         = new BooleanSetting("OFFLINE_VISIBLE"),
            deletedDbOnAndroid13   = new BooleanSetting("DELETED_DB_ON_ANDROID_13");

    static {
        if (!language.isSet()) {
            language.setValue("");
        }
        if (!timetableUpdateMode.isSet()) {
            timetableUpdateMode.setValue(TimetableUpdateMode.WIFI_ONLY.getId());
        }
        if (!offlineMode.isSet()) {
            offlineMode.setValue(OfflineMode.AUTOMATIC.getId());
        }
        if (!availableTimetables.isSet()) {
            availableTimetables.setValue("0,0");
        }
        if (!offlineVisible.isSet()) {
            offlineVisible.setValue(false);
        }
    }
}
