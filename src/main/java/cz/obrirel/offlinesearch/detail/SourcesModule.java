/*
 * Builds the data source list of a native POI detail module and publishes it under the "sources"
 * key. It reads a count first, then the name and url of each entry by index.
 */
package cz.obrirel.offlinesearch.detail;

import java.util.HashMap;

public class SourcesModule extends PoiDetailModule {

    public SourcesModule(long nativeHandle) {
        super(nativeHandle);
    }

    /**
     * @return array of maps with 'name' and 'url' keys, or null when there are no sources
     */
    public Object getSources() {
        Object[] result = null;
        // Narrowed from the native long count; getName and getUrl accept indices from 0 to count
        // minus one.
        int sourceCount = (int)nativeGetSourcesCount(mNativeHandle);

        if (sourceCount != 0) {
            result = new Object[sourceCount];
            // Each source costs two native calls on the shared handle, and result[l] keeps the
            // native order.
            for (int l = 0; l < sourceCount; l++) {
                HashMap<String, Object> source = new HashMap<>();
                source.put(KEY_SOURCES_NAME, getName(l));
                source.put(KEY_SOURCES_URL, getUrl(l));
                result[l] = source;
            }
        }

        return result;
    }

    /**
     * Can also be used alone to read one source without building the whole array.
     */
    public String getName(int listIndex) {
        return nativeGetName(mNativeHandle, listIndex);
    }

    public String getUrl(int listIndex) {
        return nativeGetUrl(mNativeHandle, listIndex);
    }

    @Override
    public Object getData() {
        return getSources();
    }

    @Override
    public String getKey() {
        return KEY_SOURCES;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    // -------------------------------------------------------------------------------

    private static final String KEY_SOURCES = "sources";
    private static final String KEY_SOURCES_NAME = "name";
    private static final String KEY_SOURCES_URL = "url";

    private native long nativeGetSourcesCount(long handle);
    private native String nativeGetName(long handle, int index);
    private native String nativeGetUrl(long handle, int index);
}
