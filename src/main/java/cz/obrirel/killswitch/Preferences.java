/*
 * Stores the next-check time, the next-info time, the last build version and the last shown info
 * JSON in one SharedPreferences file per app name. A single static instance is shared, and
 * setAppName must run first, as Killswitch.init does, so that reads and writes go to the app's
 * file and not the prefix-only one. Missing values default to 0 for the times and version, and to
 * null for the JSON. Writes use apply, so they are visible in memory at once and written to disk
 * asynchronously.
 */
package cz.obrirel.killswitch;

import android.content.Context;
import android.content.SharedPreferences;

class Preferences {
    private static final String NEXT_CHECK = "next_check";
    private static final String NEXT_INFO = "next_info";
    private static final String BUILD_VERSION = "build_version";
    private static final String INFO_JSON = "info_json";
    /**
     * The app name is appended to this prefix to form the file name.
     */
    private static final String PREFS_NAME = "cz.obrirel.lib_killswitch.";

    private static Preferences sInstance;

    private SharedPreferences mPrefs;
    /**
     * Empty until setAppName, so the constructor opens the file named by the prefix alone.
     */
    private String mAppName = "";

    private Preferences(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME + mAppName, Context.MODE_PRIVATE);
    }

    static void setAppName(Context context, String appName) {
        Preferences prefs = getInstance(context);
        prefs.mAppName = appName;
        // The constructor opened the file before the name was known; open the app's own file.
        prefs.mPrefs = context.getSharedPreferences(PREFS_NAME + prefs.mAppName, Context.MODE_PRIVATE);
    }

    /**
     * The context from the first call builds the instance; setAppName opens the file again.
     */
    private static Preferences getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Preferences(context);
        }

        return sInstance;
    }

    static void setNextCheck(Context context, long time) {
        getInstance(context).mPrefs.edit().putLong(NEXT_CHECK, time).apply();
    }

    static long getNextCheck(Context context) {
        return getInstance(context).mPrefs.getLong(NEXT_CHECK, 0);
    }

    static void setBuildVersion(Context context, int buildVersion) {
        getInstance(context).mPrefs.edit().putInt(BUILD_VERSION, buildVersion).apply();
    }

    /**
     * The stored int is widened to long and compared in Killswitch.init against the int version
     * code.
     */
    static long getBuildVersion(Context context) {
        Preferences prefs = getInstance(context);
        long buildVersion = prefs.mPrefs.getInt(BUILD_VERSION, 0);
        return buildVersion;
    }

    static void setNextInfo(Context context, long time) {
        getInstance(context).mPrefs.edit().putLong(NEXT_INFO, time).apply();
    }

    static long getNextInfo(Context context) {
        return getInstance(context).mPrefs.getLong(NEXT_INFO, 0);
    }

    static void setInfoJson(Context context, String infoJson) {
        getInstance(context).mPrefs.edit().putString(INFO_JSON, infoJson).apply();
    }

    static String getInfoJson(Context context) {
        return getInstance(context).mPrefs.getString(INFO_JSON, null);
    }

    /**
     * This removes all four keys, so nextCheck returns to 0 and the next check goes online.
     */
    static void clearAll(Context context) {
        getInstance(context).mPrefs.edit().clear().apply();
    }
}
