/*
 * Holds the state of a journey search results screen: the search options, the loaded journey list,
 * the history row id, the search time and the list scroll position. initialize picks one source on
 * its first call only: a saved Bundle, fresh search options (which runs the search), or a history
 * id (which reads a stored entry). Each load runs through AsyncTaskBuilder, changes the shared
 * journeys list or its ride groups on success, and tells the screen through a LiveEvent. Journeys
 * arriving from a search, from history or from paging trigger loadDepartures, which fills
 * neighbouring departures of single-ride groups in that same list.
 */
package cz.dalretra.pubtran.viewmodel;

import android.os.Bundle;

import androidx.lifecycle.ViewModel;

import cz.dalretra.pubtran.db.FavouritesDao;
import cz.dalretra.pubtran.db.HistoryDao;
import cz.dalretra.pubtran.db.HistoryEntry;
import cz.dalretra.pubtran.db.SearchesDao;
import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.domain.RideGroup;
import cz.dalretra.pubtran.domain.SearchOptions;
import cz.dalretra.pubtran.stats.Analytics;
import cz.dalretra.pubtran.task.GetDelays;
import cz.dalretra.pubtran.task.GetJourney;
import cz.dalretra.pubtran.task.GetJourney2;
import cz.dalretra.pubtran.task.GetNextDepartures;
import cz.dalretra.pubtran.utils.AsyncTaskBuilder;
import cz.dalretra.pubtran.utils.DelayUtils;
import cz.dalretra.pubtran.utils.LiveEvent;
import cz.dalretra.pubtran.utils.LoadingState;
import cz.dalretra.pubtran.utils.Preferences;
import cz.dalretra.pubtran.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ResultsViewModel extends ViewModel {
	private SearchOptions options;
	private List<Journey> journeys;
	/**
	 * Row id that saveToHistory writes under; a fresh search gets a random id, a history load
	 * reuses the given one, so repeated saves update one row.
	 */
	private long historyId;
	private long searchTime;
	/**
	 * Scroll position the list should restore; a fresh search sets item 1 with a 5 dp offset.
	 */
	private int initialFirstItem;
	private int initiaFirstItemOffset;
	private boolean departuresTipVisible;
	private boolean metroTipVisible;
	/**
	 * Boxed so it stays null until the first favourites lookup succeeds.
	 */
	private Boolean favourited;

	/**
	 * Makes initialize a no-op after its first call, so a recreated screen keeps the loaded state.
	 */
	private boolean started;
	
	private LiveEvent<List<Journey>> initialLoadSuccessEvent = new LiveEvent<>();
	private LiveEvent<Exception> initialLoadFailureEvent = new LiveEvent<>();
	private LiveEvent<List<Journey>> loadNextSuccessEvent = new LiveEvent<>();
	private LiveEvent<Exception> loadNextFailureEvent = new LiveEvent<>();
	private LiveEvent<List<Journey>> loadPrevSuccessEvent = new LiveEvent<>();
	private LiveEvent<Exception> loadPrevFailureEvent = new LiveEvent<>();
	private LiveEvent<Void> loadDeparturesSuccessEvent = new LiveEvent<>();
	private LiveEvent<Void> loadDelaysSuccessEvent = new LiveEvent<>();
	private LiveEvent<Void> loadFavouritedSuccessEvent = new LiveEvent<>();

	/**
	 * Guard against overlapping paging requests; ERROR does not block a retry, only LOADING does.
	 */
	private LoadingState loadingPrev = LoadingState.DEFAULT;
	private LoadingState loadingNext = LoadingState.DEFAULT;

	public void initialize(Bundle savedState, SearchOptions searchOptions, Long searchHistoryId) {
		if (started) {
			return;
		}

		started = true;

		// A Bundle holding journeys wins over the other sources; restored journeys do not start
		// loadDepartures again.
		if (savedState != null && savedState.containsKey("journeys")) {
			journeys = savedState.getParcelableArrayList("journeys");
			options = savedState.getParcelable("options");
			historyId = savedState.getLong("historyId");
			searchTime = savedState.getLong("searchTime");
			initialFirstItem = savedState.getInt("firstItem");
			initiaFirstItemOffset = savedState.getInt("firstItemOffset");
			departuresTipVisible = savedState.getBoolean("departuresTipVisible");
			metroTipVisible = savedState.getBoolean("metroTipVisible");

			loadFavouritedStatus();

		} else if (searchOptions != null) {
				searchTime = System.currentTimeMillis();
				options = searchOptions;
				// A new search gets a random history row id and is recorded as a start/end pair
				// with its time.
				historyId = HistoryDao.randomRowId();
				SearchesDao.get().addEnsuringCapacity(options.getStart(), options.getEnd(), searchTime);

				loadInitial();
				loadFavouritedStatus();

		} else if (searchHistoryId != null) {
			historyId = searchHistoryId;
			loadFromHistory();
		}
	}
	
	private void loadInitial() {
		new AsyncTaskBuilder<List<Journey>>()
				.doInBackground(() -> new GetJourney2(options).hackDoInBackground())
				.onSuccess(journeys -> {
					this.journeys = journeys;
					// Fixed starting scroll position for a fresh result list.
					initialFirstItem = 1;
					initiaFirstItemOffset = Utils.dpToPx(5);
					loadDepartures();
					showTip();
					initialLoadSuccessEvent.setValue(journeys);
					// Logs the milliseconds elapsed since searchTime was taken in initialize.
					Analytics.logSearchSuccess(System.currentTimeMillis() - searchTime);
				})
				.onFailure(e -> {
					initialLoadFailureEvent.setValue(e);
					Analytics.logSearchFailure(System.currentTimeMillis() - searchTime);
				})
				.execute();
	}
	
	public void loadNext() {
		if (loadingNext == LoadingState.LOADING) {
			return;
		}
		
		// The next page starts right after the loaded journeys, e.g. index 0 with 10 journeys asks
		// from index 10; options keeps its index because it marks the first loaded journey.
		SearchOptions nextOptions = new SearchOptions(options);
		nextOptions.setSearchIndex(options.getSearchIndex() + journeys.size());

		new AsyncTaskBuilder<List<Journey>>()
				.doInBackground(() -> new GetJourney(nextOptions).hackDoInBackground2())
				.onSuccess(result -> {
					journeys.addAll(result);
					loadDepartures();
					loadingNext = LoadingState.DEFAULT;
					loadNextSuccessEvent.setValue(result);
				})
				.onFailure(e -> {
					loadingNext = LoadingState.ERROR;
					loadNextFailureEvent.setValue(e);
				})
				.execute();

		// This flag is what the check at the top reads, so a second call while the request runs
		// returns early.
		loadingNext = LoadingState.LOADING;
		Analytics.logEvent("nacist_dalsi");
	}
	
	public void loadPrev() {
		if (loadingPrev == LoadingState.LOADING) {
			return;
		}

		SearchOptions prevOptions = new SearchOptions(options);
		// Asks from DOWNLOAD_LIMIT positions before the first loaded journey.
		prevOptions.setSearchIndex(options.getSearchIndex() - SearchOptions.DOWNLOAD_LIMIT);

		new AsyncTaskBuilder<List<Journey>>()
				.doInBackground(() -> new GetJourney(prevOptions).hackDoInBackground2())
				.onSuccess(result -> {
					// Moves the index back by the count actually received and prepends them, e.g.
					// index 20 with 10 results becomes 10.
					options.setSearchIndex(options.getSearchIndex() - result.size());
					journeys.addAll(0, result);
					loadDepartures();
					loadingPrev = LoadingState.DEFAULT;
					loadPrevSuccessEvent.setValue(result);
				})
				.onFailure(e -> {
					loadingPrev = LoadingState.ERROR;
					loadPrevFailureEvent.setValue(e);
				})
				.execute();

		loadingPrev = LoadingState.LOADING;
		Analytics.logEvent("nacist_predchozi");
	}
	
	/**
	 * Only success sets favourited and fires the event; no failure handler is given.
	 */
	private void loadFavouritedStatus() {
		new AsyncTaskBuilder<Boolean>()
				.doInBackground(() -> FavouritesDao.get().contains(options))
				.onSuccess(favourited -> {
					this.favourited = favourited;
					loadFavouritedSuccessEvent.setValue(null);
				})
				.execute();
	}

	/**
	 * Replaces every field from the stored entry; options are known only now, so the favourites
	 * lookup starts here. No failure handler is given, so initialLoadFailureEvent is never fired
	 * from this path.
	 */
	private void loadFromHistory() {
		new AsyncTaskBuilder<HistoryEntry>()
				.doInBackground(() -> HistoryDao.get().getById(historyId))
				.onSuccess(entry -> {
					journeys = entry.getJourneys();
					options = entry.getSearchOptions();
					searchTime = entry.getSearchTime();
					initialFirstItem = entry.getFirstVisibleItem();
					initiaFirstItemOffset = entry.getFirstItemOffset();
					loadDepartures();
					loadFavouritedStatus();
					showTip();
					initialLoadSuccessEvent.setValue(journeys);
				})
				.execute();
	}

	/**
	 * Fetches one direction for one ride group; only the requested direction is checked and marked
	 * LOADING, so the other can load at the same time.
	 */
	public void loadSingleDeparture(RideGroup rideGroup, boolean next) {
		if (next && rideGroup.getLoadNextState() == LoadingState.LOADING
				|| !next && rideGroup.getLoadPrevState() == LoadingState.LOADING) {
			return;
		}
		if (next) {
			rideGroup.setLoadNextState(LoadingState.LOADING);
		} else {
			rideGroup.setLoadPrevState(LoadingState.LOADING);
		}

		List<RideGroup> rideGroupList = new ArrayList<>();
		rideGroupList.add(rideGroup);

		new AsyncTaskBuilder<Map<RideGroup, Object[]>>()
				.doInBackground(() -> new GetNextDepartures(rideGroupList, !next, next, options).hackDoInBackground())
				.onSuccess(rideGroupMap -> onLoadDeparturesSuccess(rideGroupMap))
				.execute();

	}

	/**
	 * Loads previous and next departures for every single-ride group that is not loaded yet
	 */
	private void loadDepartures() {
		List<RideGroup> rideGroups = new ArrayList<>();
		for (Journey journey : journeys) {
			for (RideGroup ride : journey.getRides()) {
				// Only single-ride groups whose both directions are still DEFAULT are chosen, so
				// loaded, running or failed groups are skipped.
				if (ride.getSize() == 1
					&& ride.getLoadPrevState() == LoadingState.DEFAULT
					&& ride.getLoadNextState() == LoadingState.DEFAULT)
				{
					rideGroups.add(ride);
				}
			}
		}
		// Marked LOADING before the task starts so a later call made before this one finishes does
		// not pick them again.
		for (RideGroup group : rideGroups) {
			group.setLoadPrevState(LoadingState.LOADING);
			group.setLoadNextState(LoadingState.LOADING);
		}
		
		new AsyncTaskBuilder<Map<RideGroup, Object[]>>()
				.doInBackground(() -> new GetNextDepartures(rideGroups, true, true, options).hackDoInBackground())
				.onSuccess(rideGroupMap -> onLoadDeparturesSuccess(rideGroupMap))
				.execute();
	}

	/**
	 * Each map value holds the previous-departure result at index 0 and the next at index 1. A
	 * slot holding a ride is added and its state reset to DEFAULT; an Exception sets ERROR;
	 * anything else leaves the state as it is. Groups are looked up in the current journeys, so
	 * groups no longer in the list are ignored. The event fires once after all groups.
	 */
	private void onLoadDeparturesSuccess(Map<RideGroup, Object[]> rideGroupMap) {
		for (Journey journey : journeys) {
			for (RideGroup ride : journey.getRides()) {
				if (rideGroupMap.containsKey(ride)) {
					Object rideObj = rideGroupMap.get(ride)[0];
					if (rideObj instanceof JourneyPartRide) {
						ride.addPrev((JourneyPartRide)rideObj);
						ride.setLoadPrevState(LoadingState.DEFAULT);
					} else if (rideObj instanceof Exception) {
						ride.setLoadPrevState(LoadingState.ERROR);
					}

					rideObj = rideGroupMap.get(ride)[1];
					if (rideObj instanceof JourneyPartRide) {
						ride.addNext((JourneyPartRide)rideObj);
						ride.setLoadNextState(LoadingState.DEFAULT);
					} else if (rideObj instanceof Exception) {
						ride.setLoadNextState(LoadingState.ERROR);
					}
				}
			}
		}

		loadDeparturesSuccessEvent.setValue(null);
	}

	/**
	 * Works on the list passed in, not the field; when DelayUtils finds nothing to reload it
	 * returns without firing the event.
	 */
	public void loadDelays(List<Journey> journeys) {
		List<JourneyPartRide> rides = DelayUtils.ridesToReload(journeys);
		if (rides.isEmpty()) {
			return;
		}
		GetDelays getDelays = new GetDelays(rides);
		// The pre-execute step runs on the calling thread before the background work; the
		// post-execute step is applied only on success.
		getDelays.hackOnPreExecute();

		new AsyncTaskBuilder<Object>()
				.doInBackground(() -> getDelays.hackDoInBackground())
				.onSuccess(result -> {
					getDelays.hackDoOnPostExecute(result);
					loadDelaysSuccessEvent.setValue(null);
				})
				.execute();
	}

	/**
	 * Shows at most one tip per call, the swipe tip first while its counter is positive; each
	 * showing lowers its counter, e.g. a counter of 3 allows three showings.
	 */
	private void showTip() {
		int swipeCount = Preferences.getInt("SWIPE_TIP_COUNTER");
		int metroCount = Preferences.getInt("METRO_TIP_COUNTER");

		if (swipeCount > 0) {
			Preferences.setInt("SWIPE_TIP_COUNTER", swipeCount - 1);
			departuresTipVisible = true;
		} else if (metroCount > 0) {
			boolean hasMetro = false;
			for (Journey journey : journeys) {
				if (journey.hasMetro()) {
					hasMetro = true;
					break;
				}
			}

			// The metro counter is spent only when some journey has metro.
			if (hasMetro) {
				Preferences.setInt("METRO_TIP_COUNTER", metroCount - 1);
				metroTipVisible = true;
			}
		}
	}

	public void hideDeparturesTip() {
		departuresTipVisible = false;
		// A zero counter stops the tip from showing on later searches.
		Preferences.setInt("SWIPE_TIP_COUNTER", 0);
	}

	public void hideMetroTip() {
		metroTipVisible = false;
		Preferences.setInt("METRO_TIP_COUNTER", 0);
	}
	
	public void toggleFavourite() {
		// The toggle runs on the calling thread; re-reading the status afterwards updates
		// favourited from what is stored.
		FavouritesDao.get().toggle(options);
		loadFavouritedStatus();
	}

	public void saveToHistory(int firstItem, int firstItemOffset, List<Journey> journeys, SearchOptions options) {
		// Uses the journeys, options and scroll position passed in, with this model's history id
		// and search time.
		HistoryEntry entry = new HistoryEntry(historyId, searchTime, firstItem, firstItemOffset, journeys, options);
		new AsyncTaskBuilder<Void>()
				.doInBackground(() -> {
					HistoryDao.get().addOrUpdateEnsuringCapacity(entry);
					return null;
				})
				.execute();
	}

	public List<Journey> getJourneys() {
		return journeys;
	}

	public SearchOptions getOptions() {
		return options;
	}

	public Boolean getFavourited() {
		return favourited;
	}

	public int getInitialFirstItem() {
		return initialFirstItem;
	}

	public void setInitialFirstItem(int initialFirstItem) {
		this.initialFirstItem = initialFirstItem;
	}

	public int getInitiaFirstItemOffset() {
		return initiaFirstItemOffset;
	}

	public void setInitiaFirstItemOffset(int initiaFirstItemOffset) {
		this.initiaFirstItemOffset = initiaFirstItemOffset;
	}

	public LoadingState getLoadingNext() {
		return loadingNext;
	}

	public LoadingState getLoadingPrev() {
		return loadingPrev;
	}

	public boolean isDeparturesTipVisible() {
		return departuresTipVisible;
	}

	public boolean isMetroTipVisible() {
		return metroTipVisible;
	}

	public long getSearchTime() {
		return searchTime;
	}

	public LiveEvent<List<Journey>> getInitialLoadSuccessEvent() {
		return initialLoadSuccessEvent;
	}

	public LiveEvent<Exception> getInitialLoadFailureEvent() {
		return initialLoadFailureEvent;
	}

	public LiveEvent<List<Journey>> getLoadNextSuccessEvent() {
		return loadNextSuccessEvent;
	}

	public LiveEvent<Exception> getLoadNextFailureEvent() {
		return loadNextFailureEvent;
	}

	public LiveEvent<List<Journey>> getLoadPrevSuccessEvent() {
		return loadPrevSuccessEvent;
	}

	public LiveEvent<Exception> getLoadPrevFailureEvent() {
		return loadPrevFailureEvent;
	}

	public LiveEvent<Void> getLoadDeparturesSuccessEvent() {
		return loadDeparturesSuccessEvent;
	}

	public LiveEvent<Void> getLoadDelaysSuccessEvent() {
		return loadDelaysSuccessEvent;
	}

	public LiveEvent<Void> getLoadFavouritedSuccessEvent() {
		return loadFavouritedSuccessEvent;
	}

	/**
	 * Keys match those read in initialize; journeys must be an ArrayList because of the cast.
	 * favourited and the paging states are not saved, and favourited is re-read on restore.
	 */
	public void saveState(Bundle outState, List<Journey> journeys, SearchOptions options, int firstItem, int firstItemOffset) {
		outState.putParcelableArrayList("journeys", (ArrayList<Journey>) journeys);
		outState.putParcelable("options", options);
		outState.putLong("historyId", historyId);
		outState.putLong("searchTime", searchTime);
		outState.putInt("firstItem", firstItem);
		outState.putInt("firstItemOffset", firstItemOffset);
		outState.putBoolean("departuresTipVisible", departuresTipVisible);
		outState.putBoolean("metroTipVisible", metroTipVisible);
	}
}
