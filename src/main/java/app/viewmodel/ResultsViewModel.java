/*
 * Holds the state of one journey search results screen and publishes every change as a one-shot
 * LiveData event. initialize fills the state once, from saved state, from new search options or
 * from a history entry loaded in the background. SearchResultsLoader does the paging and reports
 * back through the Callback methods. After each batch of journeys arrives, loadNextRides starts
 * background loads of neighbouring rides for single-ride groups, and applyPartResults merges them
 * back in. Favourite checks, history saving and delay lookups also run on BackgroundTask and apply
 * their results in the success callbacks.
 */
package app.viewmodel;

import android.os.Bundle;

import androidx.lifecycle.LiveData;

import app.analytics.AnalyticsLogger;
import app.data.FavouriteDao;
import app.data.HistoryDao;
import app.data.HistoryEntry;
import app.data.SearchHistoryDao;
import app.exceptions.DelayLoader;
import app.exceptions.DepartureLoader;
import app.exceptions.SearchResultsLoader;
import app.util.AppPrefs;
import app.util.AppSettings;
import app.util.AppUtils;
import app.util.BackgroundTask;
import app.util.DelayedRideFilter;
import app.util.LoadState;
import app.util.SingleEventLiveData;

import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.domain.OfflineMode;
import cz.dalretra.pubtran.domain.Results;
import cz.dalretra.pubtran.domain.RideGroup;
import cz.dalretra.pubtran.domain.SearchOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ResultsViewModel extends androidx.lifecycle.ViewModel implements SearchResultsLoader.Callback
{
  /**
   * Set by initialize or applyHistory; getters such as getJourneys and getOptions read it without
   * a null check, so initialize must run first.
   */
  private Results results;
  /**
   * Makes initialize run at most once per ViewModel, so a recreated view keeps the state already
   * built.
   */
  private boolean loaded;
  private long searchTime;
  /**
   * Scroll position to restore: index of the first visible item, with its pixel offset in
   * firstItemOffset.
   */
  private int firstItem;
  private int firstItemOffset;
  /**
   * Key of this search in history; a new search takes HistoryDao.nextId().
   */
  private long historyId;
  private boolean departureTipVisible;
  private boolean metroTipVisible;
  private SearchResultsLoader paginator;
  /**
   * Each getter below returns one of these streams. Several getters return a stream whose field
   * name differs from the getter's, for example getPrevPartData returns nextPartData and
   * getErrorData returns updatedData.
   */
  private SingleEventLiveData journeysData = new SingleEventLiveData();
  private SingleEventLiveData errorData = new SingleEventLiveData();
  private SingleEventLiveData appendedData = new SingleEventLiveData();
  private SingleEventLiveData nextErrorData = new SingleEventLiveData();
  private SingleEventLiveData nextPartData = new SingleEventLiveData();
  private SingleEventLiveData prevErrorData = new SingleEventLiveData();
  private SingleEventLiveData updatedData = new SingleEventLiveData();
  private SingleEventLiveData ridesUpdatedData = new SingleEventLiveData();
  private SingleEventLiveData metroCheckedData = new SingleEventLiveData();
  private SingleEventLiveData prevPartData = new SingleEventLiveData();
  private SingleEventLiveData refreshErrorData = new SingleEventLiveData();
  /**
   * Null until the first favourite check has finished.
   */
  private Boolean favoriteChecked;
  private SingleEventLiveData signalData = new SingleEventLiveData();

  /**
   * Shows at most one tip per call. The swipe tip wins while its counter is positive, and each
   * showing uses up one count. The metro tip is considered only after that, and only if some
   * journey has metro. Example: counters 0 and 2 with a metro journey show the metro tip and store
   * 1.
   */
  private void showSearchTips()
  {
    boolean hasMetro = false;
    int swipeTipCount = AppPrefs.getInt("SWIPE_TIP_COUNTER");
    int metroTipCount = AppPrefs.getInt("METRO_TIP_COUNTER");
    if (swipeTipCount > 0)
    {
      AppPrefs.putInt("SWIPE_TIP_COUNTER", swipeTipCount - 1);
      departureTipVisible = true;
    }
    else if (metroTipCount > 0)
    {
      Iterator iterator = results.getJourneys().iterator();
      // Stops at the first journey with metro; when no journey has metro, the metro counter is
      // left unchanged.
      do
      {
        if (!iterator.hasNext())
        {
          break;
        }
        Object journey = iterator.next();
        if (((Journey) journey).hasMetro())
        {
          hasMetro = true;
          break;
        }
      }
      while (true);
      if (hasMetro)
      {
        AppPrefs.putInt("METRO_TIP_COUNTER", metroTipCount - 1);
        metroTipVisible = true;
        return;
      }
    }
  }
  
  private static Object executeSaveTask(DelayLoader loader) 
  {
    return loader.executeTask();
  }
  
  /**
   * Runs in the success callback. It hands the background result back to the same loader that
   * prepared it, then signals ridesUpdatedData.
   */
  private void finishSave(DelayLoader loader, Object result) 
  {
    loader.deliverResult(result);
    ridesUpdatedData.setValue(null);
  }
  
  /**
   * Requests both the previous and the next ride of every given group. The map is keyed by group,
   * and each value is the two-slot array that applyPartResults reads.
   */
  private Map computeSearchMap(List rideGroups) 
  {
    return new DepartureLoader(rideGroups, true, true, results.getOptions()).loadDepartures();
  }
  
  private void applyNextResults(Map loader) 
  {
    applyPartResults(loader);
  }
  
  private Boolean checkFavorite() 
  {
    return FavouriteDao.getInstance().isFavourite(results.getOptions());
  }
  
  /**
   * Publishes the change on metroCheckedData, the stream that getMetroCheckedData exposes.
   */
  private void setFavoriteFlag(Boolean checked) 
  {
    favoriteChecked = checked;
    metroCheckedData.setValue(null);
  }
  
  private HistoryEntry loadHistoryEntry() 
  {
    return HistoryDao.getInstance().getById(historyId);
  }
  
  /**
   * Runs once the history entry has loaded. It replaces the placeholder results and paginator
   * created by initialize and restores the scroll position. Neighbour loads, the favourite check
   * and the tip flags are all set up before journeysData fires, so observers see them already in
   * place.
   */
  private void applyHistory(HistoryEntry entry) 
  {
    results = entry.getResults();
    paginator = new SearchResultsLoader(results, this);
    searchTime = entry.getSearchTime();
    firstItem = entry.getFirstVisibleItem();
    firstItemOffset = entry.getFirstItemOffset();
    loadNextRides();
    checkFavoriteState();
    showSearchTips();
    journeysData.setValue(results.getJourneys());
  }
  
  /**
   * Requests one side only: isForward true loads the next ride and false loads the previous one.
   */
  private Map computeNextParts(List rideGroups, boolean isForward) 
  {
    return new DepartureLoader(rideGroups, !isForward, isForward, results.getOptions()).loadDepartures();
  }
  
  private void applyPrevResults(Map result) 
  {
    applyPartResults(result);
  }
  
  /**
   * Runs in the task started by saveHistoryEntry, which sets no success callback, so the returned
   * null goes unused.
   */
  private static Object saveHistory(HistoryEntry entry)
  {
    HistoryDao.getInstance().insertAndTrim(entry);
    return null;
  }
  
  /**
   * Selects only groups that hold exactly one ride and have both sides idle, so groups that are
   * loading, have failed or are already expanded are skipped. Both sides are marked LOADING before
   * the task starts. A later call, such as after another page arrives, therefore does not request
   * the same groups again, and loadRideSide will not start a parallel request for them.
   */
  private void loadNextRides() 
  {
    List groups = new ArrayList();
    
    for (Journey journey : results.getJourneys())
    {
      for (RideGroup rideGroup : journey.getRides())
      {
        if (rideGroup.getSize() == 1 && rideGroup.getLoadPrevState() == LoadState.DEFAULT && rideGroup.getLoadNextState()== LoadState.DEFAULT)
        {
          groups.add(rideGroup);
        }
      }
    }
    
    for (Object rideGroup : groups)
    {
      ((RideGroup)rideGroup).setLoadPrevState(LoadState.LOADING);
      ((RideGroup)rideGroup).setLoadNextState(LoadState.LOADING);
    }

    new BackgroundTask()
        .setWork(() -> computeSearchMap(groups))
        .setOnSuccess(value -> applyNextResults((Map) value))
        .execute();
  }
  
  /**
   * Reads the favourite flag in a BackgroundTask and publishes it through setFavoriteFlag.
   */
  private void checkFavoriteState() 
  {
    new BackgroundTask()
        .setWork(() -> checkFavorite())
        .setOnSuccess(value -> setFavoriteFlag((Boolean) value))
        .execute();
  }

  private void loadFromHistory()
  {
    new BackgroundTask()
        .setWork(() -> loadHistoryEntry())
        .setOnSuccess(value -> applyHistory((HistoryEntry) value))
        .execute();
  }
  
  // Each map value holds the previous (index 0) and next (index 1) ride or the exception.
  private void applyPartResults(Map map) 
  {
    for (Object journey : results.getJourneys())
    {
      for (Object rideGroup : ((Journey)journey).getRides())
      {
        // Groups that are not in the map keep their current state.
        if (map.containsKey(rideGroup))
        {
          Object resultPair = ((Object[])map.get(rideGroup))[0];
          // A ride is added and its side goes back to DEFAULT, and an exception marks the side
          // ERROR. Any other value, such as null for a side that was not requested, leaves the
          // state unchanged.
          if (resultPair instanceof JourneyPartRide)
          {
            ((RideGroup)rideGroup).addPrev((JourneyPartRide) resultPair);
            ((RideGroup)rideGroup).setLoadPrevState(LoadState.DEFAULT);
          }
          else if (resultPair instanceof Exception)
          {
            ((RideGroup)rideGroup).setLoadPrevState(LoadState.ERROR);
          }
          
          Object loadedPair = ((Object[])map.get(rideGroup))[1];
          if (loadedPair instanceof JourneyPartRide)
          {
            ((RideGroup)rideGroup).addNext((JourneyPartRide) loadedPair);
            ((RideGroup)rideGroup).setLoadNextState(LoadState.DEFAULT);
            // If the group's current ride is its last one after the append, another forward load
            // starts at once through loadRideSide.
            if (((RideGroup)rideGroup).getCurrentRideIndex() == ((RideGroup)rideGroup).getSize() - 1)
            {
              loadRideSide((RideGroup) rideGroup, true);
            }
            continue;
          }
          
          if (loadedPair instanceof Exception)
          {
            ((RideGroup)rideGroup).setLoadNextState(LoadState.ERROR);
          }
        }
      }
    }
    // Fires once per merge, even when the map held none of the current groups; getErrorData
    // exposes this stream.
    updatedData.setValue(null);
  }
  
  public int getFirstItemOffset() 
  {
    return this.firstItemOffset;
  }
  
  public int getFirstItem() 
  {
    return this.firstItem;
  }
  
  public void reload() 
  {
    paginator.refreshOffline();
  }
  
  public LiveData<Exception> getLoadErrorData()
  {
    return this.errorData;
  }
  
  public void retry() 
  {
    paginator.refreshOnline();
  }
  
  public LiveData<List<Journey>> getJourneysData() 
  {
    return this.journeysData;
  }
  
  public List getJourneys()
  {
    return this.results.getJourneys();
  }
  
  public LiveData<Void> getRidesUpdatedData() 
  {
    return this.ridesUpdatedData;
  }
  
  public LiveData<Void> getErrorData() 
  {
    return this.updatedData;
  }
  
  public LiveData<Void> getMetroCheckedData() 
  {
    return this.metroCheckedData;
  }
  
  public LiveData<Exception> getNextErrorData() 
  {
    return this.nextErrorData;
  }
  
  public LiveData<List<Journey>> getNextPartData() 
  {
    return this.appendedData;
  }
  
  public LiveData<Exception> getPrevErrorData() 
  {
    return this.prevErrorData;
  }

  public LiveData<List<Journey>> getPrevPartData()
  {
    return this.nextPartData;
  }
  
  public LoadState getNextLoadState()
  {
    return this.paginator.getNextState();
  }
  
  public LoadState getPrevLoadState()
  {
    return this.paginator.getPrevState();
  }
  
  public LiveData<Void> getSignalData()
  {
    return this.signalData;
  }
  
  public SearchOptions getOptions() 
  {
    return this.results.getOptions();
  }
  
  public long getSearchTime() 
  {
    return this.searchTime;
  }
  
  public LiveData<Exception> getRefreshErrorData() 
  {
    return this.refreshErrorData;
  }
  
  public LiveData<List<Journey>> getLoadedData() 
  {
    return this.prevPartData;
  }
  
  /**
   * Storing 0 stops the tip on later searches, because showSearchTips shows it only while the
   * counter is positive.
   */
  public void hideDepartureTip() 
  {
    departureTipVisible = false;
    AppPrefs.putInt("SWIPE_TIP_COUNTER", 0);
  }
  
  public void hideMetroTip() 
  {
    metroTipVisible = false;
    AppPrefs.putInt("METRO_TIP_COUNTER", 0);
  }

  /**
   * Three sources are tried in order: saved state, then new options, then a history id. If none is
   * given, no state is set. Example: a saved state without a "results" key together with non-null
   * options starts a new search.
   */
  public void initialize(Bundle savedState, SearchOptions options, boolean forceOnline, Long historyId)
  {
    if (loaded)
    {
      return;
    }
    loaded = true;
    
    if (savedState != null && savedState.containsKey("results"))
    {
      results = savedState.getParcelable("results");
      this.historyId = savedState.getLong("historyId");
      searchTime = savedState.getLong("searchTime");
      firstItem = savedState.getInt("firstItem");
      firstItemOffset = savedState.getInt("firstItemOffset");
      departureTipVisible = savedState.getBoolean("departuresTipVisible");
      metroTipVisible = savedState.getBoolean("metroTipVisible");
      paginator = new SearchResultsLoader(results, this);
      checkFavoriteState();
    }
    else if (options != null)
    {
      // Offline only when the offline setting is ALWAYS and the caller has not forced online.
      boolean offline = !forceOnline && OfflineMode.getById(AppSettings.offlineMode.get()) == OfflineMode.ALWAYS;
      results = new Results(options, offline);
      paginator = new SearchResultsLoader(results, this);
      searchTime = System.currentTimeMillis();
      // A new search reserves its history id and records its start and end in search history at
      // once, before any result arrives.
      this.historyId = HistoryDao.nextId();
      SearchHistoryDao.get().addEntry(options.getStart(), options.getEnd(), searchTime);
      paginator.awaitOfflineCheck();
      checkFavoriteState();
    }
    else if (historyId != null)
    {
      this.historyId = historyId.longValue();
      // Placeholder results, so the paginator and the getters have an object until applyHistory
      // replaces both.
      results = new Results(null, false);
      paginator = new SearchResultsLoader(results, this);
      loadFromHistory();
    }
  }
  
  public boolean isDepartureTipVisible() 
  {
    return this.departureTipVisible;
  }
  
  public boolean isMetroTipVisible() 
  {
    return this.metroTipVisible;
  }
  
  public boolean hasNext() 
  {
    return this.results.isNextAvailable();
  }
  
  public boolean isOffline() 
  {
    return this.results.isOffline();
  }

  /**
   * A refreshed list scrolls to item 1 with a 5 dp offset converted to pixels. Neighbour loads
   * start for new single-ride groups before observers of getLoadedData are told.
   */
  @Override public void onRefreshed(List journeys)
  {
    firstItem = 1;
    firstItemOffset = AppUtils.dpToPx(5);
    loadNextRides();
    prevPartData.setValue(journeys);
  }
  
  public boolean hasPrev() 
  {
    return results.isPrevAvailable();
  }

  @Override public void onNextAppended(List journeys) 
  {
    // New journeys can bring new single-ride groups; groups that were already handled are skipped
    // by loadNextRides.
    loadNextRides();
    appendedData.setValue(journeys);
  }
  
  public boolean isNextLoading() 
  {
    return paginator.canRefresh();
  }

  @Override public void onResultsReplaced(List journeys) 
  {
    firstItem = 1;
    firstItemOffset = AppUtils.dpToPx(5);
    loadNextRides();
    showSearchTips();
    journeysData.setValue(journeys);
    // Logs the time elapsed since searchTime; for example, a search started 4000 ms ago logs 4000.
    AnalyticsLogger.logSearchSuccess(System.currentTimeMillis() - searchTime);
  }
  
  public boolean isPrevLoading() 
  {
    return paginator.isRefreshing();
  }

  @Override public void onPrevError(Exception error) 
  {
    prevErrorData.setValue(error);
  }

  @Override public void onNextError(Exception error) 
  {
    nextErrorData.setValue(error);
  }
  
  @Override public void onLoadError(Exception error) 
  {
    errorData.setValue(error);
    AnalyticsLogger.logSearchFailure(System.currentTimeMillis() - searchTime);
  }

  @Override public void onStateChanged() 
  {
    signalData.setValue(null);
  }

  @Override public void onRefreshError(Exception error) 
  {
    refreshErrorData.setValue(error);
  }

  @Override public void onPrevPrepended(List journeys) 
  {
    loadNextRides();
    nextPartData.setValue(journeys);
  }
  
  /**
   * The parameter shadows the field results and holds rides, not search results. Only rides kept
   * by DelayedRideFilter go on, and an empty filtered list starts nothing. prepare runs on the
   * calling thread, and executeTask runs afterwards in the background.
   */
  public void addRide(List results) 
  {
    List rides = DelayedRideFilter.filterDelayedRides(results);
    if (rides.isEmpty()) 
    {
      return;
    }
    DelayLoader loader = new DelayLoader(rides);
    loader.prepare();

    new BackgroundTask()
        .setWork(() -> executeSaveTask(loader))
        .setOnSuccess(value -> finishSave(loader, value))
        .execute();
  }
  
  public void loadNextPage() 
  {
    paginator.requestNext();
    AnalyticsLogger.logEvent("nacist_dalsi");
  }
  
  public void loadPrevPage() 
  {
    paginator.requestPrev();
    AnalyticsLogger.logEvent("nacist_predchozi");
  }
  
  /**
   * The call is ignored while that side is LOADING, so repeated calls do not start duplicate
   * requests. A side in ERROR is tried again. Results for either direction are merged through
   * applyPrevResults into applyPartResults.
   */
  public void loadRideSide(RideGroup group, boolean isAhead) 
  {
    LoadState state = !isAhead ? group.getLoadPrevState() : group.getLoadNextState();
    if (state == LoadState.LOADING) 
    {
      return;
    }

    if (isAhead) 
    {
      group.setLoadNextState(LoadState.LOADING);
    }
    else 
    {
      group.setLoadPrevState(LoadState.LOADING);
    }
    
    List groups = new ArrayList();
    groups.add(group);

    new BackgroundTask()
        .setWork(() -> computeNextParts(groups, isAhead))
        .setOnSuccess(value -> applyPrevResults((Map) value))
        .execute();
  }
  
  /**
   * Nothing is saved when the current results have no journey list, so initialize later finds no
   * "results" key and falls back to options or the history id. The Results written is the
   * argument, while the check reads the field.
   */
  public void saveState(Bundle outState, Results results, int firstItemIndex, int scrollOffset) 
  {
    if (this.results.getJourneys() == null) 
    {
      return;
    }
    outState.putParcelable("results", results);
    outState.putLong("historyId", historyId);
    outState.putLong("searchTime", searchTime);
    outState.putInt("firstItem", firstItemIndex);
    outState.putInt("firstItemOffset", scrollOffset);
    outState.putBoolean("departuresTipVisible", departureTipVisible);
    outState.putBoolean("metroTipVisible", metroTipVisible);
  }
  
  /**
   * Builds the entry from this search's id and time plus the given scroll position, and stores it
   * in the background with insertAndTrim.
   */
  public void saveHistoryEntry(int firstItemIndex, int scrollOffset, Results results) 
  {
    HistoryEntry entry = new HistoryEntry(historyId, searchTime, firstItemIndex, scrollOffset, results);
    new BackgroundTask()
        .setWork(() -> saveHistory(entry))
        .execute();
  }
  
  public void setFirstItemOffset(int offset) 
  {
    firstItemOffset = offset;
  }
  
  public Boolean getFavoriteChecked() 
  {
    return favoriteChecked;
  }
  
  public void setFirstItem(int position) 
  {
    firstItem = position;
  }
  
  /**
   * The toggle runs on the calling thread; the flag is then read again in the background and
   * published through metroCheckedData.
   */
  public void toggleFavorite() 
  {
    FavouriteDao.getInstance().toggle(results.getOptions());
    checkFavoriteState();
  }
}
