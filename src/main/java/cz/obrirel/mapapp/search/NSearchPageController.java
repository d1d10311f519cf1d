/*
 * Bridges a native search page controller to the UI through the default EventBus. Construction
 * first builds an NSearchPageCallbacks around this object, then passes that peer to native
 * allocation, so native callbacks reach the Callbacks methods below. Each callback posts exactly
 * one event object; the two result callbacks first read the matching result from the callbacks
 * peer and carry it inside the event. Subscribers implement SearchPageCallbacks, whose
 * onEventMainThread names follow EventBus's convention for delivery on the main thread. search and
 * tryBetterSearch return nothing, so their outcome reaches the UI only through these events.
 */
package cz.obrirel.mapapp.search;

import cz.obrirel.mapapp.NPageController;

import de.greenrobot.event.EventBus;

import org.bytedeco.javacpp.annotation.Name;
import org.bytedeco.javacpp.annotation.Platform;

@Name("MapApp::Search::CSearchPageController")
@Platform(include = {"MapApplication/Search/CSearchPageController.h"}, library = "mapcontrol_jni")
public class NSearchPageController extends NPageController implements NSearchPageCallbacks.Callbacks {
    // The field initializer runs before the constructor body, so the callbacks peer already exists
    // when allocate receives it. It is kept in a field so resultAvailable and
    // betterResultAvailable can query it later.
    private NSearchPageCallbacks mCallbacks = new NSearchPageCallbacks(this);

    public NSearchPageController() {
        super();
        allocate(mCallbacks);
    }

    private native void allocate(NSearchPageCallbacks callbacks);
    // The query and keepNumerals go to native code unchanged; progress, errors and results come
    // back through the callback methods below rather than as a return value.
    public native void search(String query, boolean keepNumerals);
    public native void tryBetterSearch(String query, boolean keepNumerals);

    // Subscriber contract with one main-thread handler per posted event type; EventBus picks the
    // handler by its parameter type.
    public static interface SearchPageCallbacks {
        public void onEventMainThread(ClearSearchResultsEvent event);
        public void onEventMainThread(ShowSearchProgress event);
        public void onEventMainThread(HideSearchProgress event);
        public void onEventMainThread(ResultAvailable event);
        public void onEventMainThread(ShowSearchError event);
        public void onEventMainThread(ShowNoResult event);
        public void onEventMainThread(ShowResultIsCorrected event);
        public void onEventMainThread(ShowResultHasCorrection event);
        public void onEventMainThread(ShowBetterSearchInProgress event);
        public void onEventMainThread(ShowBetterSearchFailed event);
        public void onEventMainThread(BetterResultAvailable event);
    }

    public static class ClearSearchResultsEvent {}
    public static class ShowSearchProgress {}
    public static class HideSearchProgress {}
    public static class ResultAvailable
    {
        public final NSearchResult result;

        public ResultAvailable(NSearchResult result) {
            this.result = result;
        }
    }
    public static class ShowSearchError {}
    public static class ShowNoResult {}
    public static class ShowResultIsCorrected
    {
        public final String query;

        public ShowResultIsCorrected(String query) {
            this.query = query;
        }
    }
    public static class ShowResultHasCorrection
    {
        public final String query;

        public ShowResultHasCorrection(String query) {
            this.query = query;
        }
    }
    public static class ShowBetterSearchInProgress {}
    public static class ShowBetterSearchFailed {}
    public static class BetterResultAvailable {
        public final NSearchResult result;

        public BetterResultAvailable(NSearchResult result) {
            this.result = result;
        }
    }

    @Override
    public void clearSearchResults()
    {
        EventBus.getDefault().post(new ClearSearchResultsEvent());
    }

    @Override
    public void showSearchProgress()
    {
        EventBus.getDefault().post(new ShowSearchProgress());
   }

    @Override
    public void hideSearchProgress()
    {
        EventBus.getDefault().post(new HideSearchProgress());
    }

    @Override
    public void resultAvailable()
    {
        // The result is read from the callbacks peer at the moment of posting and travels inside
        // the event, so subscribers need no reference to this controller.
        EventBus.getDefault().post(new ResultAvailable(mCallbacks.getResult()));
    }

    @Override
    public void showSearchError()
    {
        EventBus.getDefault().post(new ShowSearchError());
    }

    @Override
    public void showNoResult()
    {
        EventBus.getDefault().post(new ShowNoResult());
    }

    @Override
    public void showResultIsCorrected(String correctedQuery)
    {
        EventBus.getDefault().post(new ShowResultIsCorrected(correctedQuery));
    }

    @Override
    public void showResultHasCorrection(String correctedQuery)
    {
        EventBus.getDefault().post(new ShowResultHasCorrection(correctedQuery));
    }

    @Override
    public void showBetterSearchInProgress()
    {
        EventBus.getDefault().post(new ShowBetterSearchInProgress());
    }

    @Override
    public void showBetterSearchFailed()
    {
        EventBus.getDefault().post(new ShowBetterSearchFailed());
    }

    @Override
    public void betterResultAvailable()
    {
        // Same pattern as resultAvailable, but reads the better result from the peer.
        EventBus.getDefault().post(new BetterResultAvailable(mCallbacks.getBetterResult()));
    }
}
