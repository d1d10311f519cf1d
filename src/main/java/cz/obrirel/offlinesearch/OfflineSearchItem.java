/*
 * Wraps one native offline search item handle. When the handle is zero, the getters return 0 or
 * null; otherwise they read the id, title, subtitle, and a location built from native latitude and
 * longitude. Every native getter also receives the mShared flag, which stays true as initialized.
 */
package cz.obrirel.offlinesearch;

import cz.telsavan.location.AnuLocation;

public class OfflineSearchItem {
	private long mNativeHandle;
	private boolean mShared = true;

	public OfflineSearchItem(long nativeHandle) {
		mNativeHandle = nativeHandle;
	}

	public int getId() {
		return (mNativeHandle == 0) ? 0 : nativeGetId(mNativeHandle, mShared);
	}

	public String getTitle() {
		return (mNativeHandle == 0) ? null : nativeGetTitle(mNativeHandle,
				mShared);
	}

	public String getSubtitle() {
		return (mNativeHandle == 0) ? null : nativeGetSubtitle(mNativeHandle,
				mShared);
	}

	public AnuLocation getLocation() {
		// Altitude is passed as 0, because only latitude and longitude come from the native item.
		return (mNativeHandle == 0) ? null : AnuLocation.createLocationFromWGS(
				nativeGetLat(mNativeHandle, mShared),
				nativeGetLon(mNativeHandle, mShared), 0);
	}

	private int UTMtoPPX(int x) {
		return (3700000 + x) * 32;
	}

	private int UTMtoPPY(int y) {
		return (y - 1300000) * 32;
	}

	public void release() {
		// Frees the native item only while mShared is true, then zeroes the handle so the later
		// finalize call does nothing further.
		if (mNativeHandle != 0 && mShared) {
			nativeDestroyOfflineSearchItem(mNativeHandle);
			mNativeHandle = 0;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		release();
		super.finalize();
	}

	private native int nativeGetId(long result_ptr, boolean destroyOnFinalize);

	private native String nativeGetTitle(long result_ptr,
			boolean destroyOnFinalize);

	private native String nativeGetSubtitle(long result_ptr,
			boolean destroyOnFinalize);

	private native double nativeGetLat(long result_ptr,
			boolean destroyOnFinalize);

	private native double nativeGetLon(long result_ptr,
			boolean destroyOnFinalize);

	private native void nativeDestroyOfflineSearchItem(long result_ptr);
}
