/*
 * Java front end to a native offline search engine held by a single handle. The constructor makes
 * the data root end with a slash before creating the native instance, and setDataRootDir applies
 * the same rule. Every public method is synchronized on the service, so calls through the shared
 * handle from these methods never overlap. The search methods return result wrappers holding
 * native result handles, and getPoiDetail turns the native detail into a map. finalize destroys
 * the instance if the handle is nonzero.
 */
package cz.obrirel.offlinesearch;

import cz.telsavan.location.AnuLocation;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class OfflineSearchService {

    private static final String LOGTAG = "OfflineSearchService";
    private long mNativeHandle;

    public OfflineSearchService(String dataRoot) {
        String path = dataRoot;

        // Example: "data" becomes "data/", while "data/" is kept as is.
        if (!dataRoot.endsWith("/")) {
            path = dataRoot + "/";
        }

        mNativeHandle = createInstance(path);
    }

    /**
     * Runs super.finalize first, then destroys the native instance only if the handle is nonzero,
     * and zeroes it so nothing is destroyed twice.
     */
    protected void finalize() throws Throwable {
        super.finalize();

        if (mNativeHandle != 0) {
            destroyInstance(mNativeHandle);
            mNativeHandle = 0;
        }
    }

    public synchronized void setDataRootDir(String dataRootDir) {
        String path = dataRootDir;
        if (!dataRootDir.endsWith("/")) {
            path = dataRootDir + "/";
        }
        nativeSetDataRootDir(mNativeHandle, path);
    }

    public synchronized void setAvailableSources(String[] iso3166SourcesList) {
        nativeSetAvailableSources(mNativeHandle, iso3166SourcesList);
    }

    public synchronized boolean isSearchAvailable() {
        return isSearchAvailable(mNativeHandle);
    }

    public synchronized boolean isBackpackAvailable() {
        return isBackpackAvailable(mNativeHandle);
    }

    public synchronized boolean isOfflinePoiDetailsAvailable() {
        return isOfflinePoiDetailsAvailable(mNativeHandle);
    }

    /**
     * gpsPoint and the lb and rt corners are split into latitude and longitude doubles, so none
     * may be null. The returned wrapper holds the native result until its release or finalize
     * runs.
     */
    public synchronized OfflineSearchResult search(String query,
                                                   AnuLocation gpsPoint, AnuLocation lbPoint, AnuLocation rtPoint) {
        long resultNativeHandle = nativeSearch(mNativeHandle, query, gpsPoint.getLatitude(),
                gpsPoint.getLongitude(), lbPoint.getLatitude(),
                lbPoint.getLongitude(), rtPoint.getLatitude(),
                rtPoint.getLongitude());
        return new OfflineSearchResult(resultNativeHandle);
    }

    public synchronized OfflineSearchResult searchCategory(String query,
                                                           AnuLocation gpsPoint, AnuLocation lbPoint, AnuLocation rtPoint) {
        long resultNativeHandle = nativeSearchCategory(mNativeHandle, query,
                gpsPoint.getLatitude(), gpsPoint.getLongitude(),
                lbPoint.getLatitude(), lbPoint.getLongitude(),
                rtPoint.getLatitude(), rtPoint.getLongitude());
        return new OfflineSearchResult(resultNativeHandle);
    }

    public synchronized BackpackOfflineSearchResult searchPlaces(
            AnuLocation gpsPoint, AnuLocation lbPoint, AnuLocation rtPoint) {

        // The current day of month and a 1-based month are sent, since Calendar.MONTH counts from
        // 0; for example, March gives MONTH 2, so 3 is passed.
        GregorianCalendar calendar = new GregorianCalendar();
        long resultNativeHandle = nativeSearchPlaces(mNativeHandle, gpsPoint.getLatitude(),
                gpsPoint.getLongitude(), lbPoint.getLatitude(),
                lbPoint.getLongitude(), rtPoint.getLatitude(),
                rtPoint.getLongitude(),
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.MONTH) + 1);
        return new BackpackOfflineSearchResult(resultNativeHandle);
    }


    public synchronized HashMap<String, Object> getPoiDetail(long poiId) {
        GregorianCalendar calendar = new GregorianCalendar();
        // Monday-based day index: Monday = 0 ... Sunday = 6
        int weekDay = calendar.get(Calendar.DAY_OF_WEEK) - 2;
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so subtracting 2 gives Sunday = -1,
        // which wraps to 6; for example, Wednesday (4) becomes 2.
        if (weekDay == -1) {
            weekDay = 6;
        }
        long nativeHandle = nativeGetPoiDetail(mNativeHandle, poiId, weekDay);
        // A zero native handle makes createOfflinePoiDetailData return null, and so this method
        // returns null too.
        OfflinePoiDetailData pd = OfflinePoiDetailData.createOfflinePoiDetailData(nativeHandle);
        return (pd == null) ? null : pd.getData();
    }


    private native void nativeSetDataRootDir(long handle, String dataRootDir);

    private native void nativeSetAvailableSources(long handle,
                                                  String[] iso3166SourcesList);

    private native long createInstance(String dataRoot);

    private native void destroyInstance(long instance);

    private native boolean isSearchAvailable(long handle);

    private native boolean isBackpackAvailable(long handle);

    private native boolean isOfflinePoiDetailsAvailable(long handle);

    private native long nativeSearch(long handle, String query, double gps_lat,
                                     double gps_lon, double lb_lat, double lb_lon, double rt_lat,
                                     double rt_lon);

    private native long nativeSearchCategory(long handle, String query,
                                             double gps_lat, double gps_lon, double lb_lat, double lb_lon,
                                             double rt_lat, double rt_lon);

    private native long nativeSearchPlaces(long handle, double gps_lat,
                                           double gps_lon, double lb_lat, double lb_lon, double rt_lat,
                                           double rt_lon, int day, int month);


    private native long nativeGetPoiDetail(long handle, long id, int dow);
}
