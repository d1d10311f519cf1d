/*
 * JavaCPP peer for a native search result carrying the POI list, the query, a correction query
 * with its state, and the source it came from.
 */
package cz.obrirel.mapapp.search;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByVal;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.StdString;

@Name("MapApp::Search::CSearchResult")
@Platform(include = {"MapApplication/Search/Provider/CSearchResult.h"}, library = "mapcontrol_jni")
public class NSearchResult extends Pointer {
	// Values returned by getSearchSource.
	public static final int SOURCE_ONLINE = 0;
	public static final int SOURCE_OFFLINE = 1;
	
	// Values returned by getCorrectionState.
	public static final int CORRECTION_NONE = 0;
	public static final int CORRECTION_EXISTS = 1;
	public static final int CORRECTION_CORRECTED = 2;
	
	// Returned by value; valid indices for NSearchArray.at run from 0 to size() - 1.
	@ByVal public native NSearchArray getPois();
	@StdString public native String getQuery();
	@StdString public native String getCorrectionQuery();
	public native int getCorrectionState();
	public native int getSearchSource();
}
