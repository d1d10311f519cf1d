/*
 * Supplies opening-hours data from a native POI detail module under the "opening" key, as a map
 * that holds the current day index and the per-day strings.
 */
package cz.obrirel.offlinesearch.detail;

import java.util.HashMap;

public class OpenHoursModule extends PoiDetailModule {

    public OpenHoursModule(long nativeHandle) {
        super(nativeHandle);
    }

    public int getCurrentDay() {
        return nativeGetCurrentDay(mNativeHandle);
    }

    public String[] getDays() {
        return nativeGetDays(mNativeHandle);
    }

    @Override
    public Object getData() {
        // Each call builds a new map and reads both values again from native code; the int current
        // day is stored boxed as an Integer.
        HashMap<String, Object> openingData = new HashMap<>();
        openingData.put(KEY_OPENHOURS_CURRENTDAY, getCurrentDay());
        openingData.put(KEY_OPENHOURS_DAYS, getDays());
        return openingData;
    }

    @Override
    public String getKey() {
        return KEY_OPENHOURS;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    // -------------------------------------------------------------------------------

    private static final String KEY_OPENHOURS = "opening";
    private static final String KEY_OPENHOURS_CURRENTDAY = "currentDay";
    private static final String KEY_OPENHOURS_DAYS = "days";

    private native int nativeGetCurrentDay(long handle);
    private native String[] nativeGetDays(long handle);
}
