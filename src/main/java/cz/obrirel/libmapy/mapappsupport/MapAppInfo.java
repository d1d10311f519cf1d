/*
 * Detects whether the application with package MAP_APP_PACKAGE is installed, and reads data
 * versions and offline data information from its content provider. The constructor scans installed
 * packages once and caches the match. isInstalled reports that cached result, and getVersionCode
 * and getVersionName read the cached PackageInfo. Each version getter builds a content URI from
 * MAP_INFO_PROVIDER and one path constant, queries it, and reads only the first row.
 * getOfflineInfo does the same, but also catches any exception and returns null instead.
 */
package cz.obrirel.libmapy.mapappsupport;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.List;

/**
 * Class for retrieving info about data version from installed Seznam Maps application
 */
public class MapAppInfo {
    /**
     * The package name compared against installed packages; it also prefixes the provider
     * authority.
     */
    private static final String MAP_APP_PACKAGE = "cz.obrirel.mapy";
    public static final String MAP_INFO_PROVIDER = MAP_APP_PACKAGE + ".data.MapContentProvider";
    /**
     * Path segments appended to the provider URI, one for each kind of query.
     */
    public static final String ONLINE_MAP_VERSION = "onlineMapVersion";
    public static final String ONLINE_POI_VERSION = "onlinePoiVersion";
    public static final String OFFLINE_MAP_VERSION = "offlineMapVersion";
    public static final String OFFLINE_POI_VERSION = "offlinePoiVersion";
    public static final String OFFLINE_DATA_PATH = "offlineDataPath";
    public static final String MAP_COMPONENT_VERSION = "mapComponentVersion";

    private Context mContext;
    private PackageInfo mMapAppInfo;

    /**
     * Data version container class
     */
    public static class DataVersion {
        /**
         * Read from columns 0 and 1 of the provider's first row.
         */
        public final int major;
        public final int minor;

        public DataVersion(int major, int minor) {
            this.major = major;
            this.minor = minor;
        }
    }

    /**
     * Offline data info container class
     */
    public static class OfflineInfo {
        public final boolean available;
        public final String dataPath;
        public final MapComponentVersion mapComponentVersion;

        /**
         * version must be non-null, otherwise split throws NullPointerException.
         */
        public OfflineInfo(boolean available, String dataPath, String version) {
            this.available = available;
            this.dataPath = dataPath;

            Log.d("OfflineInfo", "Version: " + version);
            String[] r = version.split("\\.");
            if (r.length == 3) {
                mapComponentVersion = new MapComponentVersion(
                        Integer.parseInt(r[0]),
                        Integer.parseInt(r[1]),
                        Integer.parseInt(r[2])
                );
            } else {
                mapComponentVersion = new MapComponentVersion(-1, -1, -1);
            }
        }
    }

    /**
     * Map component version
     */
    public static class MapComponentVersion {
        public final int major;
        public final int minor;
        public final int revision;

        public MapComponentVersion(int major, int minor, int revision) {
            this.major = major;
            this.minor = minor;
            this.revision = revision;
        }
    }

    /**
     * The package scan runs here on the calling thread, so isInstalled reflects the state at
     * construction time.
     */
    public MapAppInfo(Context context) {
        mContext = context;
        mMapAppInfo = findMapApplication();
    }

    /**
     * Tries to find installed Seznam Maps by iterating over installed packages
     * @return package info of Seznam Maps or null when not found
     */
    private PackageInfo findMapApplication() {
        PackageManager pm = mContext.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);

        for (PackageInfo pi: packages) {
            // Returns the first entry whose package name matches exactly.
            if (MAP_APP_PACKAGE.equals(pi.packageName)) return pi;
        }

        return null;
    }

    public boolean isInstalled() {
        return mMapAppInfo != null;
    }

    /**
     * This and getVersionName require isInstalled() to be true; otherwise the cached PackageInfo
     * is null and the call throws NullPointerException.
     */
    public int getVersionCode() {
        return mMapAppInfo.versionCode;
    }

    public String getVersionName() {
        return mMapAppInfo.versionName;
    }

    public DataVersion getOnlineMapVersion() {
        // Uses scheme content, authority MAP_INFO_PROVIDER and path ONLINE_MAP_VERSION; the other
        // three version getters differ only in the path constant.
        Uri uri = new Uri.Builder().authority(MAP_INFO_PROVIDER).scheme("content").path(ONLINE_MAP_VERSION).build();

        Cursor cr = mContext.getContentResolver().query(uri, null, null, null, null);

        DataVersion version = null;
        // A null or empty cursor leaves version null, so callers must handle null.
        if (cr != null) {
            if (cr.moveToFirst()) {
                version = new DataVersion(cr.getInt(0), cr.getInt(1));
            }

            cr.close();
        }

        return version;
    }

    public DataVersion getOnlinePoiVersion() {
        Uri uri = new Uri.Builder().authority(MAP_INFO_PROVIDER).scheme("content").path(ONLINE_POI_VERSION).build();

        Cursor cr = mContext.getContentResolver().query(uri, null, null, null, null);

        DataVersion version = null;
        if (cr != null) {
            if (cr.moveToFirst()) {
                version = new DataVersion(cr.getInt(0), cr.getInt(1));
            }

            cr.close();
        }

        return version;
    }

    public DataVersion getOfflineMapVersion() {
        Uri uri = new Uri.Builder().authority(MAP_INFO_PROVIDER).scheme("content").path(OFFLINE_MAP_VERSION).build();

        Cursor cr = mContext.getContentResolver().query(uri, null, null, null, null);

        DataVersion version = null;
        if (cr != null) {
            if (cr.moveToFirst()) {
                version = new DataVersion(cr.getInt(0), cr.getInt(1));
            }

            cr.close();
        }

        return version;
    }

    public DataVersion getOfflinePoiVersion() {
        Uri uri = new Uri.Builder().authority(MAP_INFO_PROVIDER).scheme("content").path(OFFLINE_POI_VERSION).build();

        Cursor cr = mContext.getContentResolver().query(uri, null, null, null, null);

        DataVersion version = null;
        if (cr != null) {
            if (cr.moveToFirst()) {
                version = new DataVersion(cr.getInt(0), cr.getInt(1));
            }

            cr.close();
        }

        return version;
    }

    public OfflineInfo getOfflineInfo() {
        Uri uri = new Uri.Builder().authority(MAP_INFO_PROVIDER).scheme("content").path(OFFLINE_DATA_PATH).build();

        OfflineInfo appInfo = null;

        // The try also covers a throwing query and failures inside the OfflineInfo constructor,
        // such as a non-numeric version string; all of these end in a warning and a null result.
        try {
            Cursor cr = mContext.getContentResolver().query(uri, null, null, null, null);

            if (cr != null) {
                try {
                    if (cr.moveToFirst()) {
                        // Column 0 equal to 1 means available and any other value means not;
                        // column 1 is the path and column 2 the dotted version string.
                        appInfo = new OfflineInfo(cr.getInt(0) == 1, cr.getString(1), cr.getString(2));
                    }
                } finally {
                    cr.close();
                }
            }
        } catch (Exception e) {
            Log.w("MapAppInfo", "Error retrieving map app info: " + e.toString());
        }

        return appInfo;
    }

}
