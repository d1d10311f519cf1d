/*
 * Reads the public transport lines of a native POI detail module and packages each as a map of
 * designation, vehicle type and night-line flag, under the "lines" key. The per-line getters are
 * public, so callers can also query one line by index without building the whole array.
 */
package cz.obrirel.offlinesearch.detail;

import java.util.HashMap;

public class MHDModule extends PoiDetailModule {

    public MHDModule(long nativeHandle) {
        super(nativeHandle);
    }

    /**
     * @return data format:
     *         <pre>
     *         {
     *            {designation: '3', vehicleType: 'tram', nightLine: false},
     *            {designation: 'D', vehicleType: 'metro', nightLine: false}
     *         }
     *         </pre>
     */
    public Object getMhdLines() {
        Object[] result = null;
        // The native count is a long narrowed to int; the per-line getters take indices from 0 to
        // this count minus one.
        int mhdLinesCount = (int)nativeGetMhdLinesCount(mNativeHandle);

        // A zero count yields null, not an empty array.
        if (mhdLinesCount != 0) {
            result = new Object[mhdLinesCount];
            // Each line costs three separate native calls on the same handle, one for each field.
            for (int l = 0; l < mhdLinesCount; l++) {
                HashMap<String, Object> line = new HashMap<>();
                line.put(KEY_LINES_DESIGNATION, getDesignation(l));
                line.put(KEY_LINES_VEHICLETYPE, getVehicleType(l));
                // The boolean is autoboxed to Boolean because the map holds Object values.
                line.put(KEY_LINES_NIGHTLINE, isNightLine(l));
                result[l] = line;
            }
        }

        return result;
    }

    @Override
    public Object getData() {
        return getMhdLines();
    }

    @Override
    public String getKey() {
        return KEY_LINES;
    }

    public String getDesignation(int lineIndex) {
        return nativeGetDesignation(mNativeHandle, lineIndex);
    }

    public String getVehicleType(int lineIndex) {
        return nativeGetVehicleType(mNativeHandle, lineIndex);
    }

    public boolean isNightLine(int lineIndex) {
        return nativeIsNightLine(mNativeHandle, lineIndex);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    // -------------------------------------------------------------------------------

    private static final String KEY_LINES = "lines";
    private static final String KEY_LINES_DESIGNATION = "designation";
    private static final String KEY_LINES_VEHICLETYPE = "vehicleType";
    private static final String KEY_LINES_NIGHTLINE = "nightLine";

    private native long nativeGetMhdLinesCount(long handle);
    private native String nativeGetDesignation(long handle, int index);
    private native String nativeGetVehicleType(long handle, int index);
    private native boolean nativeIsNightLine(long handle, int index);
}
