/*
 * JavaCPP peer for a native callback object built around a Java Callbacks implementation. Native
 * code calls the interface methods to report search progress and outcomes. The Java side then
 * reads the current result, or the better result, back through the two getters.
 */
package cz.obrirel.mapapp.search;

import org.bytedeco.javacpp.Pointer;
import org.bytedeco.javacpp.annotation.ByRef;
import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;
import org.bytedeco.javacpp.annotation.Raw;

@Name("MapApp::Search::CAndroidSearchPageCallbacks")
@Platform(include = {"MapApplication/Android/Search/CAndroidSearchPageCallbacks.h"}, library = "mapcontrol_jni")
public class NSearchPageCallbacks extends Pointer {
    public NSearchPageCallbacks(Callbacks callbacks)
    {
    	// @Raw hands the Java object itself to native allocation rather than a converted pointer.
    	allocate(callbacks);
	}

	@ByRef public native NSearchResult getResult();
	@ByRef public native NSearchResult getBetterResult();
    private native void allocate(@Raw Object callbackObject);

    public static interface Callbacks {
        void clearSearchResults();
        void showSearchProgress();
        void hideSearchProgress();
        void resultAvailable();
        void showSearchError();
        void showNoResult();
        void showResultIsCorrected(String correctedQuery);
        void showResultHasCorrection(String correctedQuery);
        void showBetterSearchInProgress();
        void showBetterSearchFailed();
        void betterResultAvailable();
    }
}
