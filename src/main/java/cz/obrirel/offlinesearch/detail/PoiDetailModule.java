/*
 * Base for Java wrappers around native POI detail modules. createModule reads the native type code
 * of a handle and wraps it in the matching subclass. getKey and getData on that subclass give a
 * name and a plain Java value for the module. The wrapper owns the handle, which release or the
 * finalizer destroys once.
 */
package cz.obrirel.offlinesearch.detail;

abstract public class PoiDetailModule {

    /**
     * Native pointer to the module; 0 once released.
     */
    protected long mNativeHandle;

    public PoiDetailModule(long nativeHandle) {
        mNativeHandle = nativeHandle;
    }

    /**
     * Queries the type of the handle passed in, not of mNativeHandle.
     */
    public long getModuleType(long nativeHandle) {
        return nativeGetModuleType(nativeHandle);
    }

    public abstract Object getData();
    public abstract String getKey();

    public static PoiDetailModule createModule(long nativeHandle) {
        PoiDetailModule module = null;

        // For example, type 6 gives an MHDModule; any code outside 1 to 7 leaves module null, so
        // callers must check for null.
        long type = nativeGetModuleType(nativeHandle);
        if (type == SZN_MAPS_CORE_POI_DETAILS_HOUR_MODULE_TYPE) {
            module = new OpenHoursModule(nativeHandle);
        } else if (type == SZN_MAPS_CORE_POI_DETAILS_EMAIL_MODULE_TYPE) {
            module = new EmailsModule(nativeHandle);
        }  else if (type == SZN_MAPS_CORE_POI_DETAILS_LINK_MODULE_TYPE) {
            module = new LinksModule(nativeHandle);
        } else if (type == SZN_MAPS_CORE_POI_DETAILS_PHONENUM_MODULE_TYPE) {
            module = new PhonesModule(nativeHandle);
        } else if (type == SZN_MAPS_CORE_POI_DETAILS_SOURCE_MODULE_TYPE) {
            module = new SourcesModule(nativeHandle);
        } else if (type == SZN_MAPS_CORE_POI_DETAILS_MHD_MODULE_TYPE) {
            module = new MHDModule(nativeHandle);
        } else if (type == SZN_MAPS_CORE_POI_DETAILS_EXTRAS_MODULE_TYPE) {
            module = new ExtrasModule(nativeHandle);
        }

        return module;
    }

    public void release() {
        // Zeroing the handle after destroying it makes later calls do nothing, including the call
        // from finalize.
        if (mNativeHandle != 0) {
            nativeDestroyPoiDetailModule(mNativeHandle);
            mNativeHandle = 0;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // A wrapper dropped without release still frees its native module here.
        release();
        super.finalize();
    }

    // -------------------------------------------------------------------------------

    private static final int SZN_MAPS_CORE_POI_DETAILS_HOUR_MODULE_TYPE = 1;
    private static final int SZN_MAPS_CORE_POI_DETAILS_EMAIL_MODULE_TYPE = 2;
    private static final int SZN_MAPS_CORE_POI_DETAILS_LINK_MODULE_TYPE = 3;
    private static final int SZN_MAPS_CORE_POI_DETAILS_PHONENUM_MODULE_TYPE = 4;
    private static final int SZN_MAPS_CORE_POI_DETAILS_SOURCE_MODULE_TYPE = 5;
    private static final int SZN_MAPS_CORE_POI_DETAILS_MHD_MODULE_TYPE = 6;
    private static final int SZN_MAPS_CORE_POI_DETAILS_EXTRAS_MODULE_TYPE = 7;

    private static native long nativeGetModuleType(long nativeHandle);

    private native long nativeDestroyPoiDetailModule(long nativeHandle);
}
