/*
 * Finds usable storages in two ways: below KitKat by parsing the mount table read through
 * CommandLine, and from KitKat through Context.getExternalFilesDirs. getFilesDirs puts the
 * internal files directory first. A selection is stored as an empty hidden token file in the
 * chosen directory, with its name kept in SharedPreferences. findSelectedStorage lists the
 * storages again and returns the first one whose directory holds that token, so the choice follows
 * the medium rather than a remembered path. It returns null until setStorageSelected has
 * succeeded.
 */
package cz.telsavan.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import cz.dalretra.pubtran.R;

/**
 * The {@link AnuStorageManager} provides information about device storages. Also
 * it can store selected application storage token file and then use those
 * informations for obtaining location of currently selected storage when
 * application is started.
 * 
 */
public class AnuStorageManager {

    private static final String LOGTAG = "AnuStorageManager";

    private static final String DIR_FILES = "/files";
    /**
     * Used both to build app data paths and to cut the storage root off a path when naming it.
     */
    private static final String DIR_DATA_ROOT = "/Android/data";

    private static final String PREF_STORAGE = "storagePrefs";
    private static final String PREF_SELECTED_TOKEN = "selectedToken";

    /**
     * Represents storage information
     */
    public static class StorageInfo {

        /**
         * Mount source from the mount table, compared only during deduplication in listStorage9;
         * null for other entries.
         */
        private String device;

        public final String name;
        public final String path;
        public final long freeSpace;
        public final long totalSpace;

        public StorageInfo(String device, String name, String path, long totalSpace, long freeSpace) {
            this.device = device;
            this.name = name;
            this.path = path;
            this.totalSpace = totalSpace;
            this.freeSpace = freeSpace;
        }

        /**
         * Returns short name representation.
         */
        @Override
        public String toString() {
            return name + " (" + ApplicationStorage.sizeToString(freeSpace) + "/"
                    + ApplicationStorage.sizeToString(totalSpace) + ")";
        }
    }

    /**
     * Lists storages available in system.
     */
    public static final ArrayList<StorageInfo> getStorages(Context context) {
        // Lists the mount points themselves, not app folders, on any API level.
        return listStorage9(context, false);
    }

    /**
     * Returns array of all application files storages. On Kitkat(4.4) and
     * higher uses accessor. On lower versions returns paths to all folders
     * that have application data root.
     */
    public static final ArrayList<StorageInfo> getExternalFilesDirs(Context context) {
        // Below KitKat the app folder path is appended to each mount point without checking that
        // it exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return listStorage9(context, true);
        } else {
            return listStorage19(context);
        }
    }

    /**
     * Returns array of all application files storages. Includes internal
     * application storage
     */
    public static final ArrayList<StorageInfo> getFilesDirs(Context context) {
        ArrayList<StorageInfo> storages = getExternalFilesDirs(context);

        File filesDir = context.getFilesDir();
        String filesDirAbsolutePath = filesDir.getAbsolutePath();
        String internalStorageName = context.getString(R.string.storage_internal);

        // Index 0 makes internal storage the first candidate checked by findSelectedStorage.
        storages.add(0, new StorageInfo(null, internalStorageName, filesDirAbsolutePath, filesDir.getTotalSpace(),
                filesDir.getFreeSpace()));

        return storages;

    }

    /**
     * Sets given storage as default selected application storage.
     * 
     * @param context Used for {@link SharedPreferences} access.
     * @param storage Storage selected for application.
     * @return True on success, else false.
     */
    public static boolean setStorageSelected(Context context, StorageInfo storage) {
        File storageDir = new File(storage.path);
        // A directory that does not exist yet, such as an uncreated app folder, cannot be
        // selected.
        if (!storageDir.exists() || !storageDir.isDirectory() || !storageDir.canWrite()) {
            Log.w(LOGTAG, "Can't set storage selected: " + storage.toString());
            return false;
        }

        // Each call makes a new name, and only the newest is saved. Token files left by earlier
        // selections therefore no longer match.
        String tokenFileName = createStorageTokenFile();
        File tokenFile = new File(storageDir, tokenFileName);
        boolean tokenCreated = false;
        try {
            // createNewFile returns false if the file already exists; preferences are then left
            // unchanged and false is returned.
            tokenCreated = tokenFile.createNewFile();
        } catch (IOException e) {
            Log.w(LOGTAG, "Can't create selected strorage token: " + e);
        }

        if (tokenCreated) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_STORAGE, Context.MODE_PRIVATE);
            Editor editor = prefs.edit();
            editor.putString(PREF_SELECTED_TOKEN, tokenFileName);
            editor.commit();
        }

        return tokenCreated;
    }

    /**
     * Find selected application storage.
     * 
     * @param context Used for {@link SharedPreferences} access.
     * @return Selected application storage or Null when not selected or not
     *         available.
     * 
     */
    public static StorageInfo findSelectedStorage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_STORAGE, Context.MODE_PRIVATE);
        String selectedToken = prefs.getString(PREF_SELECTED_TOKEN, null);

        // Null or empty means no storage was ever selected.
        if (TextUtils.isEmpty(selectedToken)) {
            return null;
        }

        ArrayList<StorageInfo> storages = getFilesDirs(context);
        for (StorageInfo info : storages) {
            if (isSelectedStorage(info, selectedToken)) {
                return info;
            }
        }

        return null;
    }

    // internal management

    private static String createStorageTokenFile() {
        long timeStamp = System.currentTimeMillis();
        // Example: timestamp 1500 gives ".1500.storage"; the leading dot hides it from normal
        // listings.
        return "." + timeStamp + ".storage";
    }

    private static boolean isSelectedStorage(StorageInfo info, String storageToken) {
        File storageDir = new File(info.path);

        return new File(storageDir, storageToken).exists();
    }

    private static final ArrayList<StorageInfo> listStorage9(Context context, boolean onlyAppStorage) {
        // Each mount table line is "device mountpoint fstype options ...", one mount per line.
        String output = CommandLine.execute("cat", "/proc/mounts");
        String[] storageOutput = output.split("\n");

        ArrayList<StorageInfo> storages = new ArrayList<AnuStorageManager.StorageInfo>();

        String packageName = null;
        if (onlyAppStorage) {
            packageName = context.getPackageName();
        }

        for (String storageLine : storageOutput) {
            StorageInfo info = parseStorageFromMountLine(storageLine, packageName);
            if (info != null) {
                // The first entry wins: later lines with the same path or the same device, such as
                // one device mounted twice, are dropped.
                if (!containsStorage(storages, info)) {
                    storages.add(info);
                }
            }
        }

        return storages;
    }

    @SuppressLint("NewApi")
    private static final ArrayList<StorageInfo> listStorage19(Context context) {
        ArrayList<StorageInfo> storages = new ArrayList<AnuStorageManager.StorageInfo>();

        // Entries can be null for storages that are currently unavailable; these are skipped.
        File[] files = context.getExternalFilesDirs(null);

        int freeStorageIndex = 0;
        for (File file : files) {
            if (file != null) {
                String device = null;
                String path = file.getAbsolutePath();

                // The counter advances only for non-null entries, giving fallback names "Storage
                // 0", "Storage 1" and so on.
                String name = "Storage " + freeStorageIndex++;
                // try to find storage name
                int androidDataRootIndex = path.indexOf(DIR_DATA_ROOT);
                // Example: "/storage/sdcard1/Android/data/pkg/files" gives prefix
                // "/storage/sdcard1" and name "sdcard1". Index 0 is excluded because the prefix
                // would then be empty.
                if (androidDataRootIndex > 0) {
                    String[] pathParts = path.substring(0, androidDataRootIndex).split("/");
                    name = pathParts[pathParts.length - 1];
                }

                long totalSpace = file.getTotalSpace();
                long freeSpace = file.getFreeSpace();
                StorageInfo info = new StorageInfo(device, name, path, totalSpace, freeSpace);

                storages.add(info);
            }
        }

        return storages;
    }

    private static StorageInfo parseStorageFromMountLine(String mountLine, String packageName) {

        // Fields are split on single spaces, the separator used in the mount table.
        String[] parts = mountLine.split(" ");

        if (parts.length < 3) {
            // ignore
            return null;
        }

        // part 0 - device name
        // part 1 - mount point
        // part 2 - file system type

        File storageDir = new File(parts[1]);
        // A zero or negative total size filters out pseudo filesystems that report no capacity.
        if (!storageDir.isDirectory() || !storageDir.canRead() || !storageDir.canWrite() || storageDir.getTotalSpace() <= 0) {
            // ignore not readable and not writable storages
            return null;
        }

        String dataDir = null;
        if (packageName == null) {
            dataDir = parts[1];
        } else {
            // Example: "/mnt/sdcard" with package pkg becomes
            // "/mnt/sdcard/Android/data/pkg/files".
            dataDir = parts[1] + DIR_DATA_ROOT + "/" + packageName + DIR_FILES;
        }

        String[] pathParts = parts[1].split("/");
        // The name is the last segment of the mount point, e.g. "sdcard" for "/mnt/sdcard".
        String name = pathParts[pathParts.length - 1];

        // Space figures come from the mount point, not from the app subfolder.
        return new StorageInfo(parts[0], name, dataDir, storageDir.getTotalSpace(), storageDir.getFreeSpace());
    }

    private static boolean containsStorage(ArrayList<StorageInfo> storages, StorageInfo storage) {
        for (StorageInfo info : storages) {
            // Either a matching path or a matching device counts as a duplicate.
            if (info.path.equals(storage.path) || info.device.equals(storage.device)) {
                return true;
            }
        }

        return false;
    }

}
