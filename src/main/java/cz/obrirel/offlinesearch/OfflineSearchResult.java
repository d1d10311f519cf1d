/*
 * Owns a native offline search result handle and exposes its size and items. Items are wrapped
 * from per-index handles obtained through nativeGetItemSharedNativeHandle. release destroys the
 * result and zeroes the handle, and finalize calls release.
 */
package cz.obrirel.offlinesearch;

import java.util.ArrayList;
import java.util.List;

public class OfflineSearchResult {
    protected long mNativeHandle;

    public OfflineSearchResult(long nativeHandle) {
        mNativeHandle = nativeHandle;
    }

    public int getSize() {
        return (mNativeHandle == 0) ? 0 : nativeGetResultSize(mNativeHandle);
    }

    /**
     * Returns null for a zero handle but an empty list for a result of size 0; each call builds
     * new item wrappers.
     */
    public List<OfflineSearchItem> getItems() {
        List<OfflineSearchItem> result = null;
        if (mNativeHandle != 0) {
            int size = getSize();
            result = new ArrayList<OfflineSearchItem>();
            for (int i = 0; i < size; i++) {
                OfflineSearchItem item = new OfflineSearchItem(getItemNativeHandle(i));
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Valid indices run from 0 to getSize() - 1, and no range check is made before the native
     * call.
     */
    public OfflineSearchItem getItem(int index) {
        return (mNativeHandle == 0) ? null : new OfflineSearchItem(getItemNativeHandle(index));
    }

    private long getItemNativeHandle(int index) {
        return nativeGetItemSharedNativeHandle(mNativeHandle, index);
    }

    public void release() {
        if (mNativeHandle != 0) {
            nativeDestroySearchResult(mNativeHandle);
            mNativeHandle = 0;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }


    private native long nativeGetItemNativeHandle(long result_ptr, int index);

    private native long nativeGetItemSharedNativeHandle(long result_ptr,
                                                        int index);

    private native int nativeGetResultSize(long result_ptr);

    private native long nativeDestroySearchResult(long result_ptr);

}
