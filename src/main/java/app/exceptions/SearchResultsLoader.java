/*
 * Loads and pages one journey result list for a screen and reports every change through Callback.
 * On creation, a background check decides whether the offline search engine can handle the
 * options. startLoad then runs an online fetch that can fall back to, or race with, the offline
 * search. A private LoadState decides which result wins and which task is cancelled. Pages before
 * and after the list are fetched on demand, online by search index or offline by time range. An
 * online next page may be prefetched and held until requestNext. A refresh switches the whole list
 * between online and offline results and resets all paging state.
 */
package app.exceptions;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import app.search.JourneySearch;
import app.util.BackgroundTask;

import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.Results;
import cz.dalretra.pubtran.domain.SearchOptions;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class SearchResultsLoader {
	public interface Callback {
		void onLoadError(Exception exception);
		void onResultsReplaced(List<Journey> journeys);
		void onNextAppended(List<Journey> newJourneys);
		void onPrevPrepended(List<Journey> newJourneys);
		void onNextError(Exception exception);
		void onPrevError(Exception exception);
		void onStateChanged();
		void onRefreshError(Exception exception);
		void onRefreshed(List<Journey> journeys);
	}

	/**
	 * Offline searches and offline refreshes run on this shared cached pool through executeOn.
	 * Online fetches use BackgroundTask.execute instead.
	 */
	private static final Executor executor = Executors.newCachedThreadPool();

	private Results results;
	/**
	 * Tracks only the initial whole-list load. Paging uses nextState and prevState instead.
	 */
	private LoadState loadState;

	private Callback callback;
	private AsyncTask refreshTask;
	/**
	 * Only LOADING blocks another request in the same direction. ERROR allows a manual retry but
	 * stops the automatic prefetch in loadNextIfReady until a refresh resets it.
	 */
	private app.util.LoadState nextState = app.util.LoadState.DEFAULT, prevState = app.util.LoadState.DEFAULT;
	/**
	 * Counted down once the offline capability check finishes, so awaitOfflineCheck can delay
	 * startLoad until offlineAvailable is final.
	 */
	private CountDownLatch readyLatch;
	private Handler handler;
	private AsyncTask onlineTask;
	private AsyncTask secondaryTask;
	private AsyncTask nextTask;
	private AsyncTask prevTask;
	/**
	 * Stays false until the capability check completes.
	 */
	private boolean offlineAvailable;
	/**
	 * awaitingNext becomes true once the user asks for the next page. While it is false, an online
	 * next page that arrives is parked in pendingNextResults instead of being shown.
	 */
	private boolean awaitingNext = false, awaitingPrev = false;
	private Results pendingNextResults = null;
	private Results pendingPrevResults = null;


	/**
	 * Without options, offline search is reported as unavailable.
	 */
	private static Boolean checkOffline(SearchOptions whereTo) {
		if (whereTo == null)
			return false;
		else
			return JourneySearch.INSTANCE.canHandle(whereTo);
	}

	private void onOfflineChecked(Callback callback, Boolean canHandle) {
		offlineAvailable = canHandle;
		readyLatch.countDown();
		callback.onStateChanged();
	}

	private List<Journey> loadOnline() throws Exception {
		return JourneyFetcher.fetchJourneys(this.results.getOptions());
	}

	private JourneySearch.SearchResult loadOffline() throws JourneySearchTask.NotFoundException {
		// Lower Linux priority values are more favored, and -20 is the most favored, so the pool
		// thread running the offline search gets top priority.
		android.os.Process.setThreadPriority(-20);
		return JourneySearch.INSTANCE.search(this.results.getOptions(), true, !this.results.getOptions().isDeparture);
	}

	private static List<Journey> fetchNext(SearchOptions options) throws Exception {
		return new JourneySearchTask(options).getResult();
	}

	private static List<Journey> fetchPrev(SearchOptions options) throws Exception {
		return new JourneySearchTask(options).getResult();
	}

	private static JourneySearch.SearchResult loadOfflineNext(SearchOptions options) throws JourneySearchTask.NotFoundException {
		android.os.Process.setThreadPriority(-20);
		return JourneySearch.INSTANCE.search(options, true, false);
	}

	private static JourneySearch.SearchResult loadOfflinePrev(SearchOptions options) throws JourneySearchTask.NotFoundException {
		android.os.Process.setThreadPriority(-20);
		return JourneySearch.INSTANCE.search(options, false, false);
	}

	/**
	 * The offline capability check starts immediately, while startLoad is left to the caller.
	 */
	public SearchResultsLoader(final Results results, final Callback callback) {
		this.results = results;
		this.callback = callback;
		this.readyLatch = new CountDownLatch(1);
		this.handler = new Handler(Looper.getMainLooper());
		this.loadState = results.getJourneys() == null ? LoadState.DEFAULT : LoadState.FINISHED;
		final SearchOptions whereTo = results.getOptions();
		new BackgroundTask()
				.setWork(() -> checkOffline(whereTo))
					.setOnSuccess(canHandle -> onOfflineChecked(callback, (Boolean) canHandle))
					.execute();
	}

	/**
	 * Waits on the latch in a background task, not on the caller's thread, and then calls
	 * startLoad from the success handler. The Boolean passed on is always true and is ignored.
	 */
	public void awaitOfflineCheck() {
		new BackgroundTask()
				.setWork(() -> awaitReady())
					.setOnSuccess(ready -> onReady((Boolean) ready))
					.execute();
	}

	private Boolean awaitReady() throws InterruptedException {
		readyLatch.await();
		return true;
	}

	private void onReady(Boolean ready) {
		startLoad();
	}

	public void startLoad() {
		// Reads offlineAvailable, so it relies on the capability check having finished.
		if (this.results.isOffline()) {
			if (!this.offlineAvailable) {
				this.loadState = SearchResultsLoader.LoadState.FINISHED;
				this.callback.onLoadError(
					new JourneySearch.JourneyNotFoundException());
				return;
			}
			this.loadState = SearchResultsLoader.LoadState.LOADING_OFFLINE;
			this.startOfflineTask();
		} else {
			this.loadState = SearchResultsLoader.LoadState.LOADING_ONLINE;
			this.startOnlineFetch();
			// Offline search also starts if the online one takes longer than 2 seconds
			this.handler.postDelayed(() -> this.retryOnline(), 2000L);
		}
	}

	/**
	 * promoteToMixed asserts LOADING_ONLINE. Every transition out of that state in this class
	 * calls cancelTimeout, which removes this callback before it can fire in a later state.
	 */
	private void retryOnline() {
		this.promoteToMixed();
	}

	private void startOnlineFetch() {
		this.onlineTask = new BackgroundTask()
			.setWork(() -> SearchResultsLoader.this.loadOnline())
				.setOnSuccess(journeys -> SearchResultsLoader.this.onOnlineLoaded((List<Journey>) journeys))
				.setOnError(exception -> SearchResultsLoader.this.onOnlineFailed((Exception) exception))
				.execute();
	}

	private void startOfflineTask() {
		this.secondaryTask = new BackgroundTask()
			.setWork(() -> SearchResultsLoader.this.loadOffline())
				.setOnSuccess(result -> SearchResultsLoader.this.onOfflineLoaded((JourneySearch.SearchResult) result))
				.setOnError(exception -> SearchResultsLoader.this.onOfflineFailed((Exception) exception))
				.executeOn(executor);
	}

	/**
	 * Removes every callback and message on this handler, which here is only the pending 2-second
	 * timer.
	 */
	private void cancelTimeout() {
		this.handler.removeCallbacksAndMessages(null);
	}

	/**
	 * An online next page starts at the search index plus the number of journeys loaded. For
	 * example, index 0 with 10 journeys requests index 10. An offline next page starts at the end
	 * of the time range, which is stored in seconds and turned into milliseconds.
	 */
	private void loadNext() {
		if (!this.results.isNextAvailable())
			return;
		if (this.nextState == app.util.LoadState.LOADING)
			return;

		this.nextState = app.util.LoadState.LOADING;
		if (this.results.isOffline()) {
			// A fresh SearchOptions is changed here, so the index and time in results' own options
			// stay as they are.
			final SearchOptions options = new SearchOptions(this.results.getOptions());
			options.setTimeMillis(this.results.getTimeRange()[1] * 1000L);
			this.nextTask = new BackgroundTask()
				.setWork(() -> SearchResultsLoader.loadOfflineNext(options))
					.setOnSuccess(result -> SearchResultsLoader.this.appendNext((JourneySearch.SearchResult) result))
					.setOnError(exception -> SearchResultsLoader.this.onNextError((Exception) exception))
					.executeOn(executor);
		} else {
			final SearchOptions options = new SearchOptions(this.results.getOptions());
			options.setSearchIndex(this.results.getOptions().getSearchIndex() + this.results.getJourneys().size());
			options.setHashesUsed(this.results.getBackendHashes());
			this.nextTask = new BackgroundTask()
				.setWork(() -> SearchResultsLoader.fetchNext(options))
					.setOnSuccess(journeys -> SearchResultsLoader.this.onNextFetched((List<Journey>) journeys))
					.setOnError(exception -> SearchResultsLoader.this.onNextFailed((Exception) exception))
					.execute();
		}
	}

	/**
	 * An online previous page starts DOWNLOAD_LIMIT positions before the current index.
	 * onPrevFetched then lowers the stored index only by the number of journeys actually received.
	 * An offline previous page starts at the time range start.
	 */
	private void loadPrev() {
		if (!this.results.isPrevAvailable())
			return;
		if (this.prevState == app.util.LoadState.LOADING)
			return;

		this.prevState = app.util.LoadState.LOADING;
		if (this.results.isOffline()) {
			final SearchOptions options = new SearchOptions(this.results.getOptions());
			options.setTimeMillis(this.results.getTimeRange()[0] * 1000L);
			this.prevTask = new BackgroundTask()
				.setWork(() -> SearchResultsLoader.loadOfflinePrev(options))
					.setOnSuccess(result -> SearchResultsLoader.this.prependPrev((JourneySearch.SearchResult) result))
					.setOnError(exception -> SearchResultsLoader.this.onPrevError((Exception) exception))
					.executeOn(executor);
		} else {
			final SearchOptions options = new SearchOptions(this.results.getOptions());
			options.setSearchIndex(this.results.getOptions().getSearchIndex() - SearchOptions.DOWNLOAD_LIMIT);
			this.prevTask = new BackgroundTask()
				.setWork(() -> SearchResultsLoader.fetchPrev(options))
					.setOnSuccess(journeys -> SearchResultsLoader.this.onPrevFetched((List<Journey>) journeys))
					.setOnError(exception -> SearchResultsLoader.this.onPrevFailed((Exception) exception))
					.execute();
		}
	}

	private void onOnlineLoaded(List<Journey> result) {
		this.applyOnlineOnly(result);
	}

	private void onOnlineFailed(Exception onlineError) {
		this.handleOnlineError(onlineError);
	}

	private void onOfflineLoaded(JourneySearch.SearchResult result) {
		this.applyOfflineOnly(result);
	}

	private void onOfflineFailed(Exception offlineError) {
		this.handleOfflineError(offlineError);
	}

	/**
	 * The search index is not changed here, because loadNext derives the next index from the
	 * larger journey count. When nobody is waiting, the page is kept as a separate Results object
	 * until requestNext.
	 */
	private void onNextFetched(List<Journey> journeys) {
		this.nextState = app.util.LoadState.DEFAULT;
		if (this.awaitingNext) {
			this.results.getJourneys().addAll(journeys);
			this.callback.onNextAppended(journeys);
			this.loadNextIfReady();
		} else {
			this.pendingNextResults = new Results(this.results.getOptions(), journeys, this.results.isOffline());
		}
	}

	/**
	 * NotFoundException means there are no later pages. The error reaches the callback only if the
	 * user is waiting, matching what getNextState exposes.
	 */
	private void onNextFailed(Exception error) {
		this.nextState = app.util.LoadState.ERROR;
		if (error instanceof JourneySearchTask.NotFoundException)
			this.results.setNextAvailable(false);
		if (this.awaitingNext)
			this.callback.onNextError(error);
	}

	/**
	 * Extends the time range end to the result's toTime, so the next offline page continues from
	 * there.
	 */
	private void appendNext(JourneySearch.SearchResult result) {
		this.results.getJourneys().addAll(result.getJourneys());
		this.results.getTimeRange()[1] = result.getToTime();
		this.nextState = app.util.LoadState.DEFAULT;
		this.callback.onNextAppended(result.getJourneys());
	}

	private void onNextError(Exception error) {
		if (error instanceof JourneySearchTask.NotFoundException)
			this.results.setNextAvailable(false);
		this.nextState = app.util.LoadState.ERROR;
		this.callback.onNextError(error);
	}

	/**
	 * Keeps index plus journey count constant. Example: index 20 with 30 journeys points next at
	 * 50. After 7 are prepended, index 13 with 37 journeys still points at 50.
	 */
	private void onPrevFetched(List<Journey> journeys) {
		this.results.getOptions().setSearchIndex(this.results.getOptions().getSearchIndex() - journeys.size());
		this.results.getJourneys().addAll(0, journeys);
		this.prevState = app.util.LoadState.DEFAULT;
		this.callback.onPrevPrepended(journeys);
	}

	private void onPrevFailed(Exception error) {
		if (error instanceof JourneySearchTask.NotFoundException)
			this.results.setPrevAvailable(false);
		this.prevState = app.util.LoadState.ERROR;
		this.callback.onPrevError(error);
	}

	private void prependPrev(JourneySearch.SearchResult result) {
		this.results.getJourneys().addAll(0, result.getJourneys());
		this.results.getTimeRange()[0] = result.getFromTime();
		this.prevState = app.util.LoadState.DEFAULT;
		this.callback.onPrevPrepended(result.getJourneys());
	}

	private void onPrevError(Exception error) {
		if (error instanceof JourneySearchTask.NotFoundException)
			this.results.setPrevAvailable(false);
		this.prevState = app.util.LoadState.ERROR;
		this.callback.onPrevError(error);
	}

	/**
	 * The offline result wins. In the mixed state, the still-running online fetch is cancelled.
	 * The timer has already fired or been removed by then, so no cancelTimeout is needed.
	 */
	private void applyOfflineOnly(JourneySearch.SearchResult result) {
		if (this.loadState != LoadState.LOADING_OFFLINE
				&& this.loadState != LoadState.LOADING_ONLINE_AND_OFFLINE)
			throw new AssertionError();

		if (this.loadState == LoadState.LOADING_ONLINE_AND_OFFLINE)
			this.onlineTask.cancel(true);
		this.loadState = LoadState.FINISHED;

		this.results.setJourneys(result.getJourneys());
		this.results.setTimeRange(new long[] { result.getFromTime(), result.getToTime() });
		this.results.setOffline(true);
		this.callback.onResultsReplaced(result.getJourneys());
		this.callback.onStateChanged();
	}

	/**
	 * The online result wins. In the mixed state, the still-running offline search is cancelled.
	 */
	private void applyOnlineOnly(List<Journey> result) {
		if (this.loadState != LoadState.LOADING_ONLINE
				&& this.loadState != LoadState.LOADING_ONLINE_AND_OFFLINE)
			throw new AssertionError();

		if (this.loadState == LoadState.LOADING_ONLINE_AND_OFFLINE)
			this.secondaryTask.cancel(true);
		this.loadState = LoadState.FINISHED;
		this.cancelTimeout();

		this.results.setJourneys(result);
		this.callback.onResultsReplaced(result);
		this.callback.onStateChanged();
		// Starts a background prefetch of the next page. It is parked, not shown, because
		// loadNextIfReady resets awaitingNext.
		this.loadNextIfReady();
	}

	private void handleOnlineError(Exception error) {
		if (this.loadState == LoadState.LOADING_ONLINE) {
			// A network error falls back to offline when offline data exists and the offline search
			// has not already failed. Any other error ends the load.
			if (error instanceof IOException && this.offlineAvailable && this.secondaryTask == null) {
				this.loadState = LoadState.LOADING_OFFLINE;
				this.cancelTimeout();
				this.startOfflineTask();
			} else {
				this.loadState = LoadState.FINISHED;
				this.cancelTimeout();
				this.callback.onLoadError(error);
			}
		} else if (this.loadState == LoadState.LOADING_ONLINE_AND_OFFLINE) {
			if (error instanceof IOException) {
				this.loadState = LoadState.LOADING_OFFLINE;
				this.cancelTimeout();
			} else {
				this.loadState = LoadState.FINISHED;
				this.cancelTimeout();
				this.secondaryTask.cancel(true);
				this.callback.onLoadError(error);
			}
		} else {
			throw new AssertionError();
		}
	}

	private void handleOfflineError(Exception offlineError) {
		if (this.loadState == LoadState.LOADING_OFFLINE
				|| this.loadState == LoadState.LOADING_ONLINE_AND_OFFLINE) {
			if (this.loadState == LoadState.LOADING_ONLINE_AND_OFFLINE) {
				// The online search is still running and may yet succeed.
				this.loadState = LoadState.LOADING_ONLINE;
				return;
			}
			// Only the offline search was running, so its error ends the whole load.
			this.loadState = LoadState.FINISHED;
			this.callback.onLoadError(offlineError);
		} else {
			throw new AssertionError();
		}
	}

	/**
	 * Called only by the 2-second timer. Without offline support, the online fetch simply
	 * continues alone.
	 */
	private void promoteToMixed() {
		if (this.loadState != LoadState.LOADING_ONLINE)
			throw new AssertionError();
		if (!this.offlineAvailable)
			return;
		this.loadState = LoadState.LOADING_ONLINE_AND_OFFLINE;
		this.startOfflineTask();
	}

	/**
	 * Prefetches only when no page is parked, no next load is running or failed, more pages exist
	 * and the results are online.
	 */
	private void loadNextIfReady() {
		if (this.pendingNextResults != null)
			return;
		if (this.nextState != app.util.LoadState.DEFAULT)
			return;
		if (!this.results.isNextAvailable())
			return;
		if (this.results.isOffline())
			return;
		this.awaitingNext = false;
		this.loadNext();
	}

	/**
	 * A parked page is shown at once and the following one is prefetched. Otherwise awaitingNext
	 * is set after loadNext, so a prefetch already in flight, which makes loadNext return early,
	 * is shown when it arrives.
	 */
	public void requestNext() {
		if (this.pendingNextResults != null) {
			this.results.appendResults(this.pendingNextResults);
			this.callback.onNextAppended(this.pendingNextResults.getJourneys());
			this.pendingNextResults = null;
			this.loadNextIfReady();
		} else {
			this.loadNext();
			this.awaitingNext = true;
		}
	}

	public void requestPrev() {
		this.loadPrev();
		this.awaitingPrev = true;
	}

	/**
	 * Allowed only when the list holds finished online results and no refresh is running.
	 * Otherwise it throws a RuntimeException. onStateChanged lets the UI see isRefreshing become
	 * true.
	 */
	public void refreshOffline() {
		if (this.isRefreshing() || this.results.isOffline()
				|| this.loadState != LoadState.FINISHED)
			throw new RuntimeException();

		this.refreshTask = new BackgroundTask()
			.setWork(() -> SearchResultsLoader.this.loadOfflineForRefresh())
				.setOnSuccess(result -> SearchResultsLoader.this.applyOfflineResult((JourneySearch.SearchResult) result))
				.setOnError(exception -> SearchResultsLoader.this.onRefreshError((Exception) exception))
				.executeOn(executor);
		this.callback.onStateChanged();
	}

	private JourneySearch.SearchResult loadOfflineForRefresh() throws JourneySearchTask.NotFoundException {
		android.os.Process.setThreadPriority(-20);
		return JourneySearch.INSTANCE.search(this.results.getOptions(), true, !this.results.getOptions().isDeparture);
	}

	/**
	 * The old pages belong to the replaced list, so paging tasks are cancelled and every paging
	 * flag, state and parked page is reset.
	 */
	private void applyOfflineResult(JourneySearch.SearchResult result) {
		this.refreshTask = null;
		if (this.prevTask != null)
			this.prevTask.cancel(true);
		if (this.nextTask != null)
			this.nextTask.cancel(true);
		this.nextState = app.util.LoadState.DEFAULT;
		this.prevState = app.util.LoadState.DEFAULT;
		this.awaitingNext = false;
		this.awaitingPrev = false;
		this.pendingNextResults = null;
		this.pendingPrevResults = null;

		this.results.setJourneys(result.getJourneys());
		this.results.setTimeRange(new long[] { result.getFromTime(), result.getToTime() });
		this.results.setOffline(true);
		this.callback.onRefreshed(this.results.getJourneys());
		this.callback.onStateChanged();
	}

	private void onRefreshError(Exception error) {
		this.refreshTask = null;
		this.callback.onRefreshError(error);
		this.callback.onStateChanged();
	}

	/**
	 * The mirror of refreshOffline: it requires finished offline results and no running refresh.
	 */
	public void refreshOnline() {
		if (this.isRefreshing() || !this.results.isOffline()
				|| this.loadState != LoadState.FINISHED)
			throw new RuntimeException();

		this.refreshTask = new BackgroundTask()
			.setWork(() -> SearchResultsLoader.this.fetchRefresh())
				.setOnSuccess(journeys -> SearchResultsLoader.this.applyOnlineResult((List<Journey>) journeys))
				.setOnError(exception -> SearchResultsLoader.this.onRefreshFailed((Exception) exception))
				.execute();
		this.callback.onStateChanged();
	}

	private List<Journey> fetchRefresh() throws Exception {
		return new JourneySearchTask(this.results.getOptions()).getResult();
	}

	/**
	 * The time range is left as it was, because online paging uses the search index instead.
	 */
	private void applyOnlineResult(List<Journey> journeys) {
		this.refreshTask = null;
		if (this.prevTask != null)
			this.prevTask.cancel(true);
		if (this.nextTask != null)
			this.nextTask.cancel(true);
		this.nextState = app.util.LoadState.DEFAULT;
		this.prevState = app.util.LoadState.DEFAULT;
		this.awaitingNext = false;
		this.awaitingPrev = false;
		this.pendingNextResults = null;
		this.pendingPrevResults = null;

		this.results.setJourneys(journeys);
		this.results.setOffline(false);
		this.callback.onRefreshed(this.results.getJourneys());
		this.callback.onStateChanged();
	}

	private void onRefreshFailed(Exception error) {
		this.refreshTask = null;
		this.callback.onRefreshError(error);
		this.callback.onStateChanged();
	}

	/**
	 * Reports DEFAULT unless the user is waiting, so a background prefetch never shows as loading
	 * or failed.
	 */
	public app.util.LoadState getNextState() {
		return this.awaitingNext ? this.nextState : app.util.LoadState.DEFAULT;
	}

	public app.util.LoadState getPrevState() {
		return this.awaitingPrev ? this.prevState : app.util.LoadState.DEFAULT;
	}

	/**
	 * Covers only the switch from online to offline results, which needs offline support and a
	 * loaded online list.
	 */
	public boolean canRefresh() {
		return this.offlineAvailable && this.results.getJourneys() != null && !this.results.isOffline()
				&& !this.isRefreshing();
	}

	public boolean isRefreshing() {
		return this.refreshTask != null;
	}

	private enum LoadState {
		DEFAULT,
		LOADING_ONLINE,
		LOADING_OFFLINE,
		/**
		 * Both searches are running, and whichever succeeds first replaces the list.
		 */
		LOADING_ONLINE_AND_OFFLINE,
		FINISHED;
	}
}
