/*
 * Size-bounded file cache over an ApplicationStorage folder. It keeps a running byte total,
 * measured once from the folder at construction. Each put first evicts the least recently modified
 * files when the total is already over the limit, then writes the file and adds its size. Reads
 * refresh a file's modification time, so eviction favours files not read lately. All public
 * methods are synchronized on the instance, so the counter and folder changes stay in step.
 */
package cz.telsavan.storage;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

public class AnuFileCache {

    private static final String LOGTAG = "AnuFileCache";

    /**
     * Maximum cache size in bytes.
     */
    private long mMaxCacheSize;
    /**
     * -1 means not yet measured; getCacheSize scans the folder only in that state.
     */
    private long mCurrentCacheSize = -1;
    private ApplicationStorage mCacheStorage;

    /**
     * @param storageFolderName Selects subfolder in application storage where this
     *            cache files are stored.
     * @param maxCacheBytes Maximum cache storage space.
     */
    public AnuFileCache(String storageFolderName, long maxCacheBytes) {
        mMaxCacheSize = maxCacheBytes;
        mCacheStorage = new ApplicationStorage(null, storageFolderName);
        mCurrentCacheSize = getCacheSize();
    }

    public synchronized File getFile(String fileName) {
        File file = mCacheStorage.getFile(fileName);
        if (file != null) {
            // Touching the modification time is what lets freeSpace evict least recently read
            // files first.
            if (!file.setLastModified(System.currentTimeMillis())) {
                Log.w(LOGTAG, "Error setting last modification date for file: " + file.getAbsolutePath());
            }
        }
        return file;
    }

    public synchronized long putFile(String fileName, InputStream inputStream) {
        // The limit is checked before writing. Example: max 1000 and current 1300 frees at least
        // 300 bytes. The incoming file is not counted, so the total can exceed the limit until the
        // next put.
        if (mCurrentCacheSize > mMaxCacheSize) {
            freeSpace(mCurrentCacheSize - mMaxCacheSize);
        }

        long fileSize = mCacheStorage.writeFileStream(fileName, inputStream);
        // A negative size marks a failed write and leaves the counter unchanged.
        if (fileSize >= 0) {
            mCurrentCacheSize += fileSize;
        }

        return fileSize;
    }

    public synchronized long putFile(String fileName, byte[] fileBytes) {
        if (mCurrentCacheSize > mMaxCacheSize) {
            freeSpace(mCurrentCacheSize - mMaxCacheSize);
        }

        if (mCacheStorage.writeFile(fileName, fileBytes)) {
            mCurrentCacheSize += fileBytes.length;
            return fileBytes.length;
        }

        return -1;
    }

    public synchronized long putBitmap(String fileName, Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        if (mCurrentCacheSize > mMaxCacheSize) {
            freeSpace(mCurrentCacheSize - mMaxCacheSize);
        }

        // The file is written straight to the storage path, because the compressed size is only
        // known afterwards.
        File file = new File(mCacheStorage.getStoragePath(), fileName);
        long fileLength = -1;
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            bitmap.compress(format, quality, outputStream);
            outputStream.flush();
            outputStream.close();
            // The size is read from disk after closing; on any exception the method returns -1 and
            // the counter is not increased.
            fileLength = file.length();
            mCurrentCacheSize += fileLength;
        } catch (Exception e) {
            // report exception
            Log.e(getClass().getSimpleName(), "Error writing bitmap: " + e);
        } finally {
            if (outputStream != null) {
                try {
                    // Covers exceptions thrown before the first close; closing a FileOutputStream
                    // a second time has no effect.
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
        }

        return fileLength;
    }

    public synchronized long getCacheSize() {
        if (mCurrentCacheSize == -1) {
            // measure actual cache size
            mCurrentCacheSize = 0;
            // Only regular files at the top level count; subdirectories are skipped.
            File[] files = mCacheStorage.listFiles("");
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        mCurrentCacheSize += file.length();
                    }
                }
            }
        }

        return mCurrentCacheSize;
    }

    public synchronized void freeSpace(long minimumBytes) {
        File[] files = mCacheStorage.listFiles("");
        if (files == null) {
            return;
        }
        // Oldest modification time first, so the least recently used files are deleted first.
        Arrays.sort(files, new FileTimeComparator());

        long freedBytes = 0;

        for (File file : files) {
            long fileSize = file.length();
            // Files that cannot be deleted are skipped and not subtracted from the total.
            if (!file.delete()) {
                Log.w(LOGTAG, "Error when removing file!!");
                continue;
            }
            freedBytes += fileSize;
            mCurrentCacheSize -= fileSize;

            // Checked after each delete, so at least one deletable file goes even when
            // minimumBytes is zero. If the target is never reached, every deletable file is
            // removed.
            if (freedBytes >= minimumBytes) {
                break;
            }
        }
    }

    private static class FileTimeComparator implements Comparator<File> {

        @Override
        public int compare(File file1, File file2) {
            long lmf1 = file1.lastModified();
            long lmf2 = file2.lastModified();

            // Comparing by sign avoids narrowing the long difference to an int, which could
            // overflow and flip the order.
            long delta = lmf1 - lmf2;
            if (delta > 0) {
                return 1;
            } else if (delta < 0) {
                return -1;
            } else {
                return 0;
            }
        }

    }
}
