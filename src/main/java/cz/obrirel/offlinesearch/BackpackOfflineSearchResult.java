/*
 * Offline search result that adds a neighborhood name read from the native result, returning null
 * whenever the handle is zero, such as after release.
 */
package cz.obrirel.offlinesearch;

public class BackpackOfflineSearchResult extends OfflineSearchResult {

	public BackpackOfflineSearchResult(long nativeHandle) {
		super(nativeHandle);	
	}
	
	public String getNeighborhoodName() {
		return (mNativeHandle == 0) ? null : nativeGetNeighborhoodName(mNativeHandle);
	}
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	private native String nativeGetNeighborhoodName(long nativeHandle);

}
