/*
 * Exposes the phone numbers of a native POI detail module as a string array under the "phones"
 * key; the base class frees the native handle.
 */
package cz.obrirel.offlinesearch.detail;

public class PhonesModule extends PoiDetailModule {

    public PhonesModule(long nativeHandle) {
        super(nativeHandle);
    }

    public String[] getPhones() {
        return nativeGetPhones(mNativeHandle);
    }

    @Override
    public Object getData() {
        return getPhones();
    }

    @Override
    public String getKey() {
        return KEY_PHONES;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    // -------------------------------------------------------------------------------

    private static final String KEY_PHONES = "phones";

    private native String[] nativeGetPhones(long handle);
}
