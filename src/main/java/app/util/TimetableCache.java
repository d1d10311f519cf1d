/*
 * Keeps a static reference to a cache file and a LiveData for its entries; clearCache deletes the
 * file and publishes an empty list. logAsync posts a message and its arguments to the main looper,
 * where they pass through logPosted to logImpl.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.util.ArrayList;

public abstract class TimetableCache {

    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /* Timetable cache */

    private static File cacheFile;
    private static MutableLiveData cacheLiveData = new MutableLiveData();

    /**
     * Must be called before clearCache, which deletes this file.
     */
    public static void setCacheFile(File file) {
        cacheFile = file;
    }

    public static void clearCache() {
        cacheFile.delete();
        // setValue must run on the main thread, so clearCache has to be called there.
        cacheLiveData.setValue(new ArrayList<>());
    }

    public static MutableLiveData getCacheLiveData() {
        return cacheLiveData;
    }

    public static void logAsync(final String s, final Object... o) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                logPosted(s, o);
            }
        });
    }

    private static void logPosted(final String s, final Object... o) {
        logImpl(s, o);
    }

    private static void logImpl(final String s, final Object... o) {
    }

    public static class LogEntry {

        public long timestamp;
        public String message;

        public LogEntry(long timestamp, String message) {
            this.timestamp = timestamp;
            this.message = message;
        }
    }
}
