/*
 * Exposes the web links of a native POI detail module as a string array under the "links" key; the
 * base class finalizer releases the native handle.
 */
package cz.obrirel.offlinesearch.detail;

public class LinksModule extends PoiDetailModule {

    public LinksModule(long nativeHandle) {
        super(nativeHandle);
    }

    public String[] getLinks() {
        return nativeGetLinks(mNativeHandle);
    }

    @Override
    public Object getData() {
        return getLinks();
    }

    @Override
    public String getKey() {
        return KEY_LINKS;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    // -------------------------------------------------------------------------------

    private static final String KEY_LINKS = "links";

    private native String[] nativeGetLinks(long handle);
}
