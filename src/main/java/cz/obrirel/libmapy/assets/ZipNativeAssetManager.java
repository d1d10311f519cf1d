/*
 * Unpacks zip archives bundled as raw resources into the app's files directory. For each archive
 * it stores in SharedPreferences the versionCode it was unpacked under, so an archive is unpacked
 * again only when that code changes. buildAssets runs a reactive pipeline: NativeAssetCheck
 * filters the fixed sRawAssets table against the stored stamps, NativeAssetUnzip extracts on an io
 * thread, and onNext, onComplete and onError run on the main thread to stamp each archive and
 * notify listeners. mBuildDisposable marks a build in progress, and isAssetsReady runs the same
 * filter synchronously. The listener list and the ready state are guarded by the instance lock.
 */
package cz.obrirel.libmapy.assets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import cz.obrirel.libmapy.SznMaps;
import cz.dalretra.pubtran.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

public class ZipNativeAssetManager implements INativeAssetManager {

    /**
     * Sentinel for a missing stamp and for a failed package lookup.
     */
    private static final int NO_VERSION = -1;
    private static final String LAST_ASSET_VERSION = "lastAssetVersion";

    /**
     * Fixed table of archives, extracted in this order. Two entries use fixed preference keys; the
     * others get one from getAssetVersionKey, so for example "catalogue" becomes
     * "lastAssetVersion_catalogue".
     */
    private static final NativeAsset[] sRawAssets = new NativeAsset[]{
            new NativeAsset(R.raw.mapessentials, "map-essentials", "assetVersion"),
            new NativeAsset(R.raw.catalogue, "catalogue", getAssetVersionKey("catalogue")),
            new NativeAsset(R.raw.navigation_icons, "navigation-icons", "navigationIconVersion"),
            new NativeAsset(R.raw.licences, "licence-documents", getAssetVersionKey("licence-documents"))
    };
    private List<INativeAssetManagerCallbacks> mCallbacks = new LinkedList<>();
    private String mAssetsDir;
    private int mCurrentVersion;
    private Context mContext;
    private boolean mAssetsReady;
    /**
     * Non-null while a build pipeline is running. buildAssets checks it to avoid starting a second
     * build, and isAssetsReady returns false while it is set. onComplete and onError clear it.
     */
    private Disposable mBuildDisposable;

    public ZipNativeAssetManager(Context context) {
        mContext = context;
        mAssetsDir = context.getFilesDir().getAbsolutePath();
        // Read once per instance. onNext stamps every archive with this value, so a new
        // versionCode makes every archive selected again.
        mCurrentVersion = getCurrentVersion();
    }

    private static String getAssetVersionKey(String id) {
        return LAST_ASSET_VERSION + "_" + id;
    }

    private int getCurrentVersion() {
        int ver = NO_VERSION;
        try {
            // Only the versionCode of the app's own package is read. If the package is not found,
            // the value stays NO_VERSION.
            final PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
            ver = info.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {

        }
        return ver;
    }

    private int getLastCheckedVersion(NativeAsset asset) {
        return mContext.getSharedPreferences(SznMaps.SHARED_PREFERENCES, Context.MODE_PRIVATE).getInt(asset.prefKey, NO_VERSION);
    }

    private synchronized void onBuildStart() {
        for (INativeAssetManagerCallbacks cb : mCallbacks) {
            cb.onAssetBuildStart();
        }
    }

    @SuppressLint("ApplySharedPref")
    private void saveLastCheckedVersion(NativeAsset asset, int versionCode) {
        // commit writes synchronously, so the stamp is stored before onNext returns. If the
        // process dies before this point, the archive stays unstamped and is extracted again on
        // the next build.
        mContext
                .getSharedPreferences(SznMaps.SHARED_PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putInt(asset.prefKey, versionCode)
                .commit();
    }


    @Override
    synchronized public void addCallbacks(INativeAssetManagerCallbacks callbacks) {
        mCallbacks.add(callbacks);
    }

    @Override
    public void buildAssets() {
        // Listeners get onAssetBuildStart on every call, even when a build is already running and
        // no new pipeline starts.
        onBuildStart();
        if (mBuildDisposable == null) {
            // NativeAssetCheck selects assets with no current saved version and NativeAssetUnzip extracts
            // each one. onNext then stamps it.
            mBuildDisposable = Flowable.fromArray(sRawAssets)
                    .filter(new NativeAssetCheck())
                    .doOnNext(new NativeAssetUnzip(mContext, mAssetsDir))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            asset -> onNext((NativeAsset) asset),
                            error -> onError((Throwable) error),
                            this::onComplete
                    );
        }
    }

    @Override
    synchronized public boolean isAssetsReady() {
        // A true value stays cached until onError resets it.
        if (mAssetsReady) {
            return true;
        }
        if (mBuildDisposable != null) {
            return false;
        }
        // ready when no asset is left unchecked
        Flowable.fromArray(sRawAssets)
                .filter(new NativeAssetCheck())
                .count()
                .subscribe(missingOne -> mAssetsReady = (Long) missingOne == 0L);
        return mAssetsReady;
    }

    synchronized public void onComplete() {
        Log.i("ZipAssetManager", "Assets copy complete!");
        // Clearing the disposable lets a later buildAssets start a fresh pipeline.
        mBuildDisposable = null;
        mAssetsReady = true;
        for (INativeAssetManagerCallbacks cb : mCallbacks) {
            cb.onAssetBuildComplete();
        }
    }

    synchronized public void onError(final Throwable error) {
        Log.e("ZipAssetManager", "Assets copy error: " + error.toString());
        mBuildDisposable = null;
        mAssetsReady = false;
        for (INativeAssetManagerCallbacks cb : mCallbacks) {
            cb.onAssetBuildError();
        }
    }

    public void onNext(final NativeAsset asset) {
        Log.i("ZipAssetManager", "Assets copied: " + asset.id);
        // Uses the versionCode read at construction, so NativeAssetCheck skips this archive until
        // that value changes.
        saveLastCheckedVersion(asset, mCurrentVersion);
    }

    @Override
    synchronized public void removeCallbacks(INativeAssetManagerCallbacks callbacks) {
        // remove drops only the first matching registration, so a listener added twice remains
        // once.
        mCallbacks.remove(callbacks);
    }

    /**
     * Runs once for each selected asset. It streams that asset's zip resource entry by entry into
     * files under mRootDir and keeps each entry's relative path.
     */
    private static class NativeAssetUnzip implements Consumer {
        private final static int FILE_BUFFER_SIZE = 100 * 1024;

        private Context mContext;
        private String mRootDir;

        private void copyEntry(ZipEntry entry, ZipInputStream in) {
            if (entry.isDirectory()) {
                return;
            }

            // Example: the entry "icons/nav/a.png" splits into [icons, nav, a.png], giving the
            // file "a.png" in the directory "icons/nav". The entry "a.png" gives a directory with
            // no parts, which resolves to mRootDir.
            final String[] names = entry.getName().split(File.separator);
            final String fileName = names[names.length - 1];
            final String directory = joinStrings(names, 0, names.length - 1);

            long result = writeFileStream(fileName, directory, in);
            // A negative result means an IOException while writing. It becomes a RuntimeException
            // that aborts the archive and reaches onError.
            if (result < 0) {
                Log.e("ZipAssetManager", String.format("Can't write asset: %s - %s", fileName, directory));
                throw new RuntimeException("Can't write asset: " + fileName);
            }
        }

        // zip entries need not come with directory entries, so directories are created as needed
        private File createDirectory(String name) {
            // mkdirs also creates any missing parents. If the path already exists as a regular
            // file, it is rejected by the isFile check below.
            File rawDirectory = new File(mRootDir, name);
            if (rawDirectory.exists()) {
                //OK
            } else if (rawDirectory.mkdirs()) {
                //OK
            } else {
                throw new RuntimeException("Can't create directory: " + name);
            }
            if (rawDirectory.isFile()) {
                throw new RuntimeException("Directory exists and is file, actually: " + name);
            }
            return rawDirectory;
        }

        private static String joinStrings(String[] names, int begin, int end) {
            StringBuilder builder = new StringBuilder();
            // Joins names[begin] up to, but not including, names[end] with the separator, so [a,
            // b, c] with 0 and 2 gives "a/b". If begin >= end, the result is an empty builder.
            if (begin < end) {
                builder.append(names[begin]);
            }
            for (int i = begin + 1; i < end; i++) {
                builder.append(File.separator);
                builder.append(names[i]);
            }
            return builder.toString();
        }

        private long writeFileStream(String fileName, String target, InputStream in) {
            File rawFile = createDirectory(target);
            File output = new File(rawFile, fileName);
            // FileOutputStream truncates any existing file, so extracting again overwrites the old
            // content.
            try (OutputStream writer = new FileOutputStream(output)) {
                byte[] buffer = new byte[FILE_BUFFER_SIZE];
                long written = 0;
                int read;
                // On a ZipInputStream, read returns -1 at the end of the current entry, so this
                // loop copies only that entry's bytes.
                while ((read = in.read(buffer)) != -1) {
                    writer.write(buffer, 0, read);
                    written += read;
                }
                writer.close();
                // An empty entry returns 0, which copyEntry accepts.
                return written;
            } catch (IOException ex) {
                Log.w("ZipNativeAssetManager", "Error when trying to write into file: " + ex.toString());
                return -1;
            }
        }

        private NativeAssetUnzip(Context context, String target) {
            mContext = context;
            mRootDir = target;
        }

        @Override
        public void accept(Object item) throws Exception {
            // RxJava calls this raw overload, which casts and delegates to the typed one.
            accept((NativeAsset) item);
        }

        public void accept(NativeAsset item) {
            // Any failure while reading the archive is logged and rethrown.
            InputStream rawStream = mContext.getResources().openRawResource(item.resource);
            ZipInputStream zipIs = new ZipInputStream(rawStream);
            try {
                ZipEntry entry;
                while ((entry = zipIs.getNextEntry()) != null) {
                    if (!entry.isDirectory()) {
                        copyEntry(entry, zipIs);
                    }
                    // closeEntry skips any unread bytes so that getNextEntry starts at the next
                    // entry.
                    zipIs.closeEntry();
                }
                zipIs.close();
            } catch (Exception ex) {
                Log.w("ZipNativeAssetManager", ex.toString());
                // Wrapping lets checked exceptions escape the typed accept, which declares none.
                // doOnNext then routes them to onError.
                throw new RuntimeException(ex);
            } finally {
                try {
                    zipIs.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * One row of sRawAssets: the raw zip resource, an id that labels log lines, and the
     * SharedPreferences key that holds its stamp.
     */
    static class NativeAsset {
        final String prefKey;
        public final int resource;
        public final String id;

        private NativeAsset(int resource, String id, String prefKey) {
            this.resource = resource;
            this.id = id;
            this.prefKey = prefKey;
        }
    }

    /**
     * An inner class so it can read the manager's preferences and mCurrentVersion. Both
     * buildAssets and isAssetsReady use it.
     */
    private class NativeAssetCheck implements Predicate {

        @Override
        public boolean test(Object asset) throws Exception {
            return test((NativeAsset) asset);
        }

        public boolean test(NativeAsset asset) throws Exception {
            // Matches assets never stamped or stamped under a different versionCode.
            int last = getLastCheckedVersion(asset);
            // If the package lookup failed, mCurrentVersion is NO_VERSION and every archive stays
            // selected, so each build extracts all of them again.
            return last == NO_VERSION || last != mCurrentVersion;
        }
    }
}
