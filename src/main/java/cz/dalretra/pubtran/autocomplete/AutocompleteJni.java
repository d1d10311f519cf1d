/*
 * Wraps the native autocomplete library behind one lazily created instance. Constructing it copies
 * the bundled data file if needed and initializes the native side from that file's directory. The
 * native methods are synchronized on the instance, so calls from different threads run one at a
 * time. The nested classes carry positions, past searches and online places into the autocomplete
 * call.
 */
package cz.dalretra.pubtran.autocomplete;

import androidx.annotation.Keep;

import cz.dalretra.pubtran.domain.Place;

public class AutocompleteJni {

    private static AutocompleteJni instance;

    /**
     * The bundled places file is copied into place before the data directory path is read and
     * handed to the native init.
     */
    private AutocompleteJni() {
        DataFile.copyFromAssetsIfNeeded();
        initCache();
    }

    public static AutocompleteJni getInstance() {
        // The first caller pays for the file copy and the native init.
        if (instance == null) {
            instance = new AutocompleteJni();
        }
        return instance;
    }

    public void initCache() {
        // The native side receives the directory that holds the data file, not the file's own
        // path.
        init(DataFile.getFile().getParentFile().getAbsolutePath());
    }

    public synchronized native Place[] autocomplete(int type, String str, int count,
                                                    Location loc, Search[] searches, OnlinePlace[] onlinePlaces,
                                                    long currentTime, int currentStartId);

    public synchronized native boolean init(String dir);

    public synchronized native String placeName(int id);

    public synchronized native int version();

    /**
     * Keep stops code shrinking from removing or renaming these classes and their fields, which
     * the native side reads.
     */
    @Keep
    public static class Location {
        public double latitude;
        public double longitude;
        public double accuracy;
        public long time;

        public Location(double latitude, double longitude, double accuracy, long time) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.accuracy = accuracy;
            this.time = time;
        }
    }

    @Keep
    public static class Search {
        public int startId;
        public int endId;
        public long searchTime;

        public Search(int startId, int endId, long searchTime) {
            this.startId = startId;
            this.endId = endId;
            this.searchTime = searchTime;
        }
    }

    @Keep
    public static class OnlinePlace {
        public int id;
        public double latitude;
        public double longitude;
        public String simplifiedName;
        public boolean isTown;

        public OnlinePlace(int id, double latitude, double longitude, String simplifiedName, boolean isTown) {
            this.id = id;
            this.latitude = latitude;
            this.longitude = longitude;
            this.simplifiedName = simplifiedName;
            this.isTown = isTown;
        }
    }

    static {
        // Both libraries load once, when the class is first initialized, before any native method
        // can run.
        System.loadLibrary("c++_shared");
        System.loadLibrary("autocomplete");
    }
}
