/*
 * Wraps a native POI detail handle and reads its fields through JNI getters. getData collects the
 * short-description length, description, id, title and subtitle under fixed keys. It then adds one
 * entry for each detail module that PoiDetailModule can build, keyed by that module's own key.
 * release frees the native object once and zeroes the handle, and finalize calls it as a fallback.
 */
package cz.obrirel.offlinesearch;

import cz.obrirel.offlinesearch.detail.PoiDetailModule;

import java.util.HashMap;

public class OfflinePoiDetailData
{
	private long mNativeHandle;
	
	private static final String KEY_DESC_SHORT_LEN = "descShortLen";
	private static final String KEY_DESCRIPTION = "description";
	private static final String KEY_ID = "id";
	private static final String KEY_TITLE = "title";
	private static final String KEY_SUBTITLE = "subtitle";
	
	private OfflinePoiDetailData(long nativeHanndle)
	{
		this.mNativeHandle = nativeHanndle;
	}
	
	/**
	 * The only way to construct an instance: a zero handle yields null, which lets
	 * OfflineSearchService.getPoiDetail treat a missing detail as null.
	 */
	public static OfflinePoiDetailData createOfflinePoiDetailData (long nativeHandle)
	{
		return (nativeHandle == 0) ? null : new OfflinePoiDetailData(nativeHandle);
	}
	
	/**
	 * The getters pass the handle to native code without a zero check, so call them only before
	 * release.
	 */
	public String getTitle()
	{
		return nativeGetTitle(mNativeHandle);
	}
	
	public long getPoiId()
	{
		return nativeGetPoiId(mNativeHandle);
	}
	
	public String getSubtitle()
	{
		return nativeGetSubtitle(mNativeHandle);
	}
	
	public String getAddress()
	{
		return nativeGetAddress(mNativeHandle);
	}
	
	public String getDescription()
	{
		return nativeGetDescription(mNativeHandle);
	}
	
	public long getShortDescriptionLength()
	{
		return nativeGetShortDescriptionLength(mNativeHandle);
	}

	public String getIconName()
	{
		return nativeGetIconName(mNativeHandle);
	}
	
	public void release()
	{
		// The zero check together with the reset means repeated calls, including the one from
		// finalize, free the native object only once.
		if (mNativeHandle != 0)
		{
			nativeDestroyPoiDetailData(mNativeHandle);
			mNativeHandle = 0;
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		release();
		super.finalize();
	}

	public HashMap<String, Object> getData() {
		HashMap<String, Object> parsedData = new HashMap<>();
		
		parsedData.put(KEY_DESC_SHORT_LEN, getShortDescriptionLength());
		parsedData.put(KEY_DESCRIPTION, getDescription());
		parsedData.put(KEY_ID, getPoiId());
		parsedData.put(KEY_TITLE, getTitle());
		parsedData.put(KEY_SUBTITLE, getSubtitle());
		long nativeHandle;
		// Modules are fetched by index from 0 to the native count minus 1, and any module for
		// which createModule returns null is skipped. A module key equal to one of the fixed keys
		// replaces that entry in the map.
		long moduleCntr = nativeGetPoiDetailModuleSize(mNativeHandle);
		for (int i = 0; i < moduleCntr; i++) {
			nativeHandle = nativeGetPoiDetailModuleHandle(i, mNativeHandle);
			PoiDetailModule
			module = PoiDetailModule.createModule(nativeHandle);
			if (module != null)
			{
				parsedData.put(module.getKey(), module.getData());
			}
		}
		
		if (parsedData.size() <= 0)
			parsedData = null;
		
		return parsedData;
	}

	private native String nativeGetTitle(long nativeHandle);
	private native String nativeGetSubtitle(long nativeHandle);
	private native long nativeGetPoiId(long nativeHandle);
	private native String nativeGetAddress(long nativeHandle);
	private native String nativeGetDescription(long nativeHandle);
	private native long nativeGetShortDescriptionLength(long nativeHandle);
	private native String nativeGetIconName(long nativeHandle);
	private native void nativeDestroyPoiDetailData(long nativeHandle);
	private native long nativeGetPoiDetailModuleSize(long nativeHandle);
	private native long nativeGetPoiDetailModuleHandle(long index, long nativeHandle);



}
