/*
 * Shows journey search results as a scrolling list of cards and keeps them in step with a
 * ResultsViewModel whose observable data drives most UI updates. A JourneyView card is built for
 * each journey and kept in journeyCards, keyed by the Journey. The first batch of cards is built
 * on a background thread, and the adapter adds cards for journeys that arrive later. Adapter row 0
 * is a spacer, rows 1..n show journey row-1, and an optional last row shows next-page loading or
 * error. While the activity is resumed, a handler task ticks every second to refresh the visible
 * cards and tell the view model which journeys are near the screen. On pause and on instance save,
 * the scroll position and a trimmed window of the visible results go back to the view model.
 */
package cz.dalretra.pubtran.activity;

import app.ui.ExactAlarmPermissionDialog;
import app.ui.PinnedConnectionDialog;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.cardview.widget.CardView;
import androidx.lifecycle.ViewModelProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.Results;
import cz.dalretra.pubtran.domain.RideGroup;
import cz.dalretra.pubtran.domain.SearchOptions;
import cz.dalretra.pubtran.notification.JourneyWatchManager;
import cz.dalretra.pubtran.swipe_refresh.SwipeRefreshLayout;

import app.analytics.AnalyticsLogger;

import app.util.AppPrefs;
import app.util.AppUtils;
import app.util.IdGenerator;
import app.util.LoadState;
import app.util.ReportUtils;
import app.util.ViewFinder;
import app.util.ViewPool;

import app.model.JourneyView;

import app.viewmodel.ResultsViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResultsActivity extends BaseActivity {

    /**
     * Result code passed to setResult by finishWithError; its value comes from IdGenerator at
     * class load, so callers must compare against this field rather than a fixed number.
     */
    public static final int resultError = IdGenerator.nextValue();
    /**
     * Fragment tag for the one-time pinned-connection help dialog shown by pinJourney.
     */
    private static final String pinHelpDialogTag = IdGenerator.nextValueString();
    /**
     * Key handed to ExactAlarmPermissionDialog when pinning.
     */
    private static final String pinHelpCheckKey = IdGenerator.nextValueString();

    private ListView resultsList;
    private ResultsAdapter adapter = new ResultsAdapter();
    private Handler handler = new Handler();
    private SwipeRefreshLayout swipeRefresh;
    /**
     * First visible row seen by the last onScroll; the pin icon is recomputed only when this
     * changes.
     */
    private int lastScrollPosition;
    private MenuItem pinMenuItem;
    private ResultsViewModel viewModel;
    /**
     * Holds one JourneyView per Journey; it stays null until the first cards are prepared, and
     * while it is null the adapter reports zero rows. As a HashMap it relies on Journey's equals
     * and hashCode for lookups.
     */
    private Map journeyCards;
    /**
     * Fallback restored from saved state; getLatestArrivalTime returns it when no journey row is
     * on screen.
     */
    private Long latestArrivalTime;

    /**
     * Reschedules itself before anything else, so the one-second tick continues even when cards
     * are not ready yet; onPause removes it and onResume posts it again.
     */
    private Runnable updateCardsTask = new Runnable() {
        @Override
        public void run() {
            handler.postDelayed(updateCardsTask, 1000);
            if (journeyCards == null)
                return;
            int firstPos = resultsList.getFirstVisiblePosition();
            int lastPos = resultsList.getLastVisiblePosition();
            for (int i = firstPos; i <= lastPos; ++i) {
                // Only journey rows have cards; the spacer and load-more rows are skipped.
                if (adapter.getItemViewType(i) == ResultsAdapter.journeyItemViewType) {
                    // Row i shows journey i-1 because row 0 is the spacer.
                    Journey journey = (Journey) viewModel.getJourneys().get(i - 1);
                    JourneyView card = (JourneyView) journeyCards.get(journey);
                    card.updateHeader();
                    card.updateRideViews(true, false);
                }
            }
            // After refreshing the visible cards, the visible range (with margin) is sent to the
            // view model on every tick.
            updateVisibleRange();
        }
    };

    /**
     * Kept as a field so the same Runnable can be posted with a delay from onResume.
     */
    private Runnable loadVisibleRangeTask = this::updateVisibleRange;

    /**
     * Registered in onResume and unregistered in onPause; when a journey is unwatched elsewhere it
     * only redraws the list, so pinned card backgrounds and the spinner update.
     */
    private BroadcastReceiver unwatchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshListAndProgress();
        }
    };

    /**
     * Created in a field initializer because activity result launchers must be registered before
     * the activity reaches the started state.
     */
    private final ActivityResultLauncher<String> notificationPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    this::onNotificationPermissionResult
            );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model outlives configuration changes, so it may already hold journeys; this is
        // checked after the layout is set.
        viewModel = new ViewModelProvider(this).get(ResultsViewModel.class);

        // Each observer routes one view-model stream to a UI update; the first journey list goes
        // to background card preparation.
        viewModel.getJourneysData().observe(this, this::prepareCardsInBackground);
        viewModel.getLoadErrorData().observe(this, this::finishWithError);
        viewModel.getNextPartData().observe(this, this::onJourneysUpdated);
        viewModel.getNextErrorData().observe(this, this::onJourneysFailed);
        viewModel.getPrevPartData().observe(this, this::onMoreResultsLoaded);
        viewModel.getPrevErrorData().observe(this, this::onRefreshFailed);
        viewModel.getErrorData().observe(this, this::onCardsReleased);
        viewModel.getRidesUpdatedData().observe(this, this::onCardsRefreshRequested);
        viewModel.getMetroCheckedData().observe(this, this::onRefreshRequired);
        viewModel.getLoadedData().observe(this, this::onResultsReceived);
        viewModel.getRefreshErrorData().observe(this, this::updateOfflineInfoOnError);
        viewModel.getSignalData().observe(this, this::onReloadRequired);

        // The search type chooses between reopening a history entry by id and running a fresh
        // search from SearchOptions.
        String intentType = ResultsIntents.getSearchType(getIntent());
        if (intentType == null)
            FirebaseCrashlytics.getInstance().log("intent type is null: true, state is null: " + (savedInstanceState == null));
        if (intentType.equals(ResultsIntents.type_history)) {
            long historyId = ResultsIntents.getHistoryId(getIntent());
            // The history path passes no options; the view model works from the history id
            // instead.
            viewModel.initialize(savedInstanceState, null, false, historyId);
        } else if (intentType.equals(ResultsIntents.type_search)) {
            SearchOptions options = ResultsIntents.getSearchOptions(getIntent());
            boolean forceOnline = ResultsIntents.isForceOnline(getIntent());
            FirebaseCrashlytics.getInstance().log("options.searchIndex: " + options.searchIndex + " state null: " + (savedInstanceState == null));
            viewModel.initialize(savedInstanceState, options, forceOnline, null);
        }

        // Layout is set after initialize; setupViews needs the inflated list and swipe layout, and
        // observers deliver only once the activity is started.
        setContentView(R.layout.activity_results);
        setupToolbar(getToolbar(), R.string.search_results);
        setupViews();

        // The cards map belongs to this activity instance, so a recreated activity must rebuild
        // cards for journeys the view model already has.
        if (viewModel.getJourneys() != null)
            prepareCardsInBackground(viewModel.getJourneys());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.results, menu);
        // Stored for updatePinButtonState, which does nothing while this is still null.
        pinMenuItem = menu.findItem(R.id.pin);
        updatePinButtonState();
        MenuItem offlineMenuItem = menu.findItem(R.id.switch_to_offline);
        offlineMenuItem.setVisible(viewModel.isNextLoading());

        MenuItem favouriteMenuItem = menu.findItem(R.id.favourite);
        // When the favourite state is null the item keeps its inflated visibility; otherwise icon
        // and title show the current state.
        Boolean favChecked = viewModel.getFavoriteChecked();
        if (favChecked != null) {
            favouriteMenuItem.setVisible(true);
            favouriteMenuItem.setIcon(favChecked ? R.drawable.favourite_on : R.drawable.favourite_off);
            favouriteMenuItem.setTitle(favChecked ? R.string.remove_from_favourites : R.string.add_to_favourites);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without rows, getChildAt(0) would be null; the saved position is later restored by
        // showResults through setSelectionFromTop.
        if (adapter.getCount() > 0 && resultsList.getChildCount() > 0) {
            viewModel.setFirstItem(resultsList.getFirstVisiblePosition());
            viewModel.setFirstItemOffset(resultsList.getChildAt(0).getTop());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.pin) {
            requestNotificationPermissionOrPin();
            return true;
        } else if (item.getItemId() == R.id.map) {
            // getVisibleResults returns {row within window, pixel offset, Results}, or null when
            // there are no journeys or no laid-out rows.
            Object[] data = getVisibleResults();
            if (data == null)
                return true;
            // The window row counts the spacer row; the map pager does not.
            Integer firstItem = (Integer) data[0] - 1;
            Results results = (Results) data[2];
            startActivity(ResultsMapActivity.ResultsIntents.createIntent(results.getJourneys(), results.getOptions(), firstItem));
            return true;
        } else if (item.getItemId() == R.id.switch_to_offline) {
            // Reload is started first so updateOfflineInfo reads the view model's new loading
            // flags.
            viewModel.reload();
            updateOfflineInfo();
            return true;
        } else if (item.getItemId() == R.id.favourite) {
            Boolean isFavourite = viewModel.getFavoriteChecked();
            // The favourite item is made visible only when the state is non-null, so it is read
            // unboxed here.
            if (isFavourite)
                AnalyticsLogger.logEvent("oblibene/odebrat");
            else
                AnalyticsLogger.logEvent("oblibene/pridat");
            // The toast reflects the state before toggling: a current favourite shows "removed".
            Toast.makeText(this, isFavourite ? R.string.removed_from_favourites : R.string.added_to_favourites, Toast.LENGTH_SHORT).show();
            viewModel.toggleFavorite();
            return true;
        } else if (item.getItemId() == R.id.feedback) {
            sendFeedback();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; it is reported instead of crashing the pause.
        try {
            unregisterReceiver(unwatchReceiver);
        } catch (IllegalArgumentException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // Stops the one-second tick while the activity is not visible.
        handler.removeCallbacks(updateCardsTask);
        // Persists the visible window as a history entry on every pause.
        saveScrollState();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Both keys are required because setSelectionFromTop needs a row and its offset together.
        if (savedInstanceState.containsKey("firstItem") && savedInstanceState.containsKey("firstItemOffset"))
            resultsList.setSelectionFromTop(savedInstanceState.getInt("firstItem"), savedInstanceState.getInt("firstItemOffset"));
        // getSerializable yields null when no value was stored, leaving the fallback arrival time
        // null.
        latestArrivalTime = (Long) savedInstanceState.getSerializable("latest_visible_arrival_time");
    }

    @Override
    public void onResume() {
        super.onResume();

        // The broadcast comes from this app only, so the receiver is not exported (a flag Android 14 requires).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(unwatchReceiver, new IntentFilter("journey_unwatched"), Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(unwatchReceiver, new IntentFilter("journey_unwatched"));
        // Starts the tick; each run reposts itself one second later.
        handler.post(updateCardsTask);
        updatePinButtonState();
        updateRefreshState();
        refreshListAndProgress();
        // Calls refreshRides on every card through releaseCardViews.
        releaseCardViews();
        // The visible range is sent again 50 ms after resume.
        handler.postDelayed(loadVisibleRangeTask, 50);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Object[] data = getVisibleResults();
        if (data != null)
            viewModel.saveState(outState, (Results) data[2], (Integer) data[0], (Integer) data[1]);
        // Read back in onRestoreInstanceState as the fallback for getLatestArrivalTime.
        outState.putSerializable("latest_visible_arrival_time", getLatestArrivalTime());
    }

    public void onSwitchToOnlineClicked(View view) {
        // Retry is started before the banner update so it shows the new loading state.
        viewModel.retry();
        updateOfflineInfo();
    }

    private void setupViews() {
        // Replaces the instance made by the field initializer; this is the adapter attached to the
        // list.
        adapter = new ResultsAdapter();
        resultsList = ViewFinder.findView(this, R.id.list);
        resultsList.setAdapter(adapter);
        resultsList.setOnItemClickListener((parent, view, position, id) -> onJourneyItemClicked(parent, view, position, id));

        resultsList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The next page is requested only in DEFAULT state, so repeated scroll events
                // during loading or after an error do not start another request.
                boolean lastVisible = resultsList.getLastVisiblePosition() == adapter.getCount() - 1;
                if (viewModel.getNextLoadState() == LoadState.DEFAULT && adapter.getCount() > 0 && lastVisible) {
                    viewModel.loadNextPage();
                    refreshListAndProgress();
                }
                // The pin icon follows the first visible row, so it is updated only when that row
                // changes.
                if (firstVisibleItem != lastScrollPosition) {
                    lastScrollPosition = firstVisibleItem;
                    updatePinButtonState();
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Visible range is reported when scrolling stops rather than on every scroll
                // frame.
                if (scrollState == SCROLL_STATE_IDLE)
                    updateVisibleRange();
            }
        });
        swipeRefresh = ViewFinder.findView(this, R.id.swipe_refresh);
        swipeRefresh.setOnRefreshListener(() -> onSwipeRefresh());
    }

    private void onJourneyItemClicked(AdapterView parent, View view, int position, long id) {
        // Journey rows report themselves disabled, so item clicks come only from the spacer and
        // the load-more row; tapping the load-more row (the last row) requests the next page
        // again.
        loadMoreIfLast(position);
    }

    private void onSwipeRefresh() {
        // Pull-to-refresh asks for earlier journeys; the outcome arrives through the previous-page
        // observers.
        viewModel.loadPrevPage();
    }

    private void onNotificationPermissionResult(Boolean granted) {
        // When permission is denied nothing is pinned.
        if (granted)
            pinJourney();
    }

    private void onJourneysUpdated(List journeys) {
        refreshListAndProgress();
    }

    private void onJourneysFailed(Exception exception) {
        refreshListAndProgress();
    }

    private void onRefreshFailed(Exception exception) {
        updateRefreshState();
    }

    private void onCardsReleased(Void unused) {
        releaseCardViews();
    }

    private void onCardsRefreshRequested(Void unused) {
        refreshAllCards();
    }

    private void onRefreshRequired(Void unused) {
        invalidateOptionsMenu();
    }

    private void onReloadRequired(Void unused) {
        invalidateOptionsMenu();
    }

    /**
     * Runs on the main thread; a fresh map replaces any previous cards before the list is shown.
     */
    private void onCardsPrepared(Map cards, List journeys) {
        journeyCards = new HashMap<>();
        journeyCards.putAll(cards);
        showResults(journeys);
    }

    /**
     * Runs on a background thread; each card is taken from ViewPool and bound to its journey
     * before results are posted to the handler.
     */
    private void prepareCards(List journeys) {
        Map cards = new HashMap<>();
        for (Journey journey : (List<Journey>)journeys) {
            JourneyView card = ViewPool.instance.obtainPlainView(this);
            card.setJourney(journey, this);
            cards.put(journey, card);
        }
        // The handler was created on the main thread in a field initializer, so this runs back on
        // the UI thread.
        handler.post(() -> onCardsPrepared(cards, journeys));
    }

    private void smoothScrollToAppended(int firstItem, List journeys) {
        // Targets the last newly inserted row: with firstItem 1 and 3 new journeys, the list
        // scrolls to row 3 with a 5 dp top offset.
        int toPosition = firstItem + journeys.size() - 1;
        int offset = AppUtils.dpToPx(5);
        resultsList.smoothScrollToPositionFromTop(toPosition, offset);
    }

    private void sendFeedback() {
        // The screenshot is taken before the feedback screen opens, while results are still on
        // screen.
        String screenshotFilename = ReportUtils.captureView(getWindow().getDecorView().getRootView());

        String[] journeys = null;
        if (viewModel.getJourneys() != null) {
            // Rows map to journey indices by subtracting one for the spacer, clamped to the list:
            // rows 0..4 with 10 journeys give indices 0..3.
            int first = Math.max(resultsList.getFirstVisiblePosition() - 1, 0);
            int last = Math.min(resultsList.getLastVisiblePosition() - 1, viewModel.getJourneys().size() - 1);
            journeys = new String[last - first + 1];
            for (int i = first; i <= last; ++i)
                journeys[i - first] = viewModel.getJourneys().get(i).toString();
        }

        startActivity(FeedbackActivity.FeedbackExtras.createIntent(R.string.report_problem, "", "Výsledky", viewModel.getOptions(), journeys, viewModel.isOffline(), screenshotFilename));
        AnalyticsLogger.logEvent("nahlasit_chybu");
    }

    private void finishWithError(Exception exception) {
        // Elapsed milliseconds since the search started, logged as the failure duration.
        long searchTime = System.currentTimeMillis() - viewModel.getSearchTime();
        AnalyticsLogger.logSearchFailure(searchTime);
        // The caller receives the exception and the options so it can show the error or retry.
        setResult(resultError, ResultActivityResult.resultIntent(exception, viewModel.getOptions()));
        finish();
    }

    private void loadMoreIfLast(int position) {
        if (position == adapter.getCount() - 1) {
            viewModel.loadNextPage();
            refreshListAndProgress();
        }
    }

    private void openJourney(int position, boolean openConnection) {
        // Position is an adapter row, so the journey index is position-1, and the search index is
        // shifted by the same amount so the detail screen knows where the journey sits.
        Journey journey = (Journey) viewModel.getJourneys().get(position - 1);
        SearchOptions options = new SearchOptions(viewModel.getOptions());
        options.setSearchIndex(options.getSearchIndex() + position - 1);
        startActivity(JourneyActivity.JourneyIntents.createIntentWithWalk(options, journey, viewModel.isOffline(), null, openConnection));
        AnalyticsLogger.logEvent("detail_spojeni");
    }

    private void prepareCardsInBackground(List journeys) {
        // Cards are built off the main thread; prepareCards posts the finished map back.
        Thread th = new Thread(() -> prepareCards(journeys));
        th.setPriority(Thread.MAX_PRIORITY);
        th.start();
    }

    private void showResults(List journeys) {
        // A single journey with no rides skips the list: its detail opens directly and this screen
        // finishes.
        if (journeys.size() == 1 && ((Journey) journeys.get(0)).getRideCount() == 0) {
            startActivity(JourneyActivity.JourneyIntents.createIntent(viewModel.getOptions(), (Journey) journeys.get(0), viewModel.isOffline()));
            finish();
            return;
        }

        refreshListAndProgress();
        updateRefreshState();
        updatePinButtonState();
        releaseCardViews();
        updateTips();
        updateOfflineInfo();
        // Restores the scroll position stored in the view model by onDestroy or a saved state.
        resultsList.setSelectionFromTop(viewModel.getFirstItem(), viewModel.getFirstItemOffset());
    }

    private void onMoreResultsLoaded(List journeys) {
        // Anchors on the first journey row when the spacer is on top. Earlier journeys are
        // inserted above, so the anchor moves down by journeys.size(): if row 1 sits at 40 px and
        // 3 journeys arrive, row 4 is placed at 40 px and the view does not jump.
        int firstItem = resultsList.getFirstVisiblePosition() == 0 ? 1 : resultsList.getFirstVisiblePosition();
        int offsetY = resultsList.getChildAt(firstItem - resultsList.getFirstVisiblePosition()).getTop();

        refreshListAndProgress();
        resultsList.setSelectionFromTop(firstItem + journeys.size(), offsetY);
        // Only when the list sits at its top is it scrolled to reveal the newly loaded rows; the
        // scroll is posted so it runs after the new selection is applied.
        if (resultsList.getFirstVisiblePosition() == 0 || resultsList.getFirstVisiblePosition() == 1)
            handler.post(() -> smoothScrollToAppended(firstItem, journeys));
        updateRefreshState();
    }

    private void requestNotificationPermissionOrPin() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU); older
        // versions pin straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !AppUtils.hasPermission(Manifest.permission.POST_NOTIFICATIONS)) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            pinJourney();
        }
    }

    private void updateOfflineInfoOnError(Exception exception) {
        updateOfflineInfo();
    }

    /**
     * Does the same work as prepareCards and onCardsPrepared, but synchronously on the main
     * thread.
     */
    private void onResultsReceived(List journeys) {
        Map cards = new HashMap<>();
        for (Journey journey : (List<Journey>)journeys) {
            JourneyView card = ViewPool.instance.obtainPlainView(this);
            card.setJourney(journey, this);
            cards.put(journey, card);
        }
        journeyCards = new HashMap<>();
        journeyCards.putAll(cards);
        showResults(journeys);
    }

    private void pinJourney() {
        // When the exact-alarm helper returns true, this tap pins nothing.
        if (ExactAlarmPermissionDialog.requestExactAlarmPermission(this, pinHelpCheckKey))
            return;

        // The value from getVisibleJourneyIndex is used directly as the journey index and as the
        // search index offset.
        int position = getVisibleJourneyIndex();
        if (position == -1)
            return;
        Journey journey = (Journey) viewModel.getJourneys().get(position);
        SearchOptions options = new SearchOptions(viewModel.getOptions());
        options.setSearchIndex(options.getSearchIndex() + position);

        // Pinning toggles: a watched journey is unwatched; otherwise every journey in these
        // results is unwatched first, so at most one of them is watched, and then the chosen one
        // is watched.
        if (JourneyWatchManager.instance.isWatching(journey.hash())) {
            JourneyWatchManager.instance.unwatchByHash(journey.hash());
        } else {
            for (Journey k : (List<Journey>)viewModel.getJourneys())
                JourneyWatchManager.instance.unwatchByHash(k.hash());
            JourneyWatchManager.instance.watchJourney(journey, options);
            AnalyticsLogger.logPinConnection(false);
        }
        // The flag is set before showing, so the help dialog appears only once across launches.
        if (!AppPrefs.getBoolean("PIN_HELP_SHOWN")) {
            AppPrefs.putBoolean("PIN_HELP_SHOWN", true);
            new PinnedConnectionDialog().show(getSupportFragmentManager(), pinHelpDialogTag);
        }

        // Redraws the cards so pinned backgrounds and the pin icon match the new watch state.
        refreshListAndProgress();
        updatePinButtonState();
    }

    private Object[] getVisibleResults() {
        List journeys = viewModel.getJourneys();
        if (journeys == null)
            return null;
        if (resultsList.getChildCount() == 0)
            return null;
        // The window starts one journey above the first visible one (row minus spacer minus one),
        // then moves back while departure times are equal, so a group sharing a departure is not
        // split. If the first visible row is 4, the window starts at index 2, or at 1 when
        // journeys 1 and 2 share a departure.
        int first = Math.max(resultsList.getFirstVisiblePosition() - 1 - 1, 0);
        while (first > 0 && ((Journey)journeys.get(first)).getDepartureTime() == ((Journey)journeys.get(first - 1)).getDepartureTime())
            --first;
        // Same on the lower end: one journey past the last visible, extended over equal departures
        // and clamped to the list.
        int last = Math.min(resultsList.getLastVisiblePosition() - 1 + 1, viewModel.getJourneys().size() - 1);
        while (last < journeys.size() - 1 && ((Journey)journeys.get(last)).getDepartureTime() == ((Journey)journeys.get(last + 1)).getDepartureTime())
            ++last;
        List<Journey> journeysCopy = new ArrayList<>();
        for (int i = first; i <= last; ++i)
            journeysCopy.add(Journey.trimmed((Journey) viewModel.getJourneys().get(i), false, false));

        // Visible row relative to the window start, paired with the pixel offset of the top child.
        int firstItem = resultsList.getFirstVisiblePosition() - first;
        int firstItemOffset = resultsList.getChildAt(0).getTop();

        SearchOptions options = new SearchOptions(viewModel.getOptions());
        // The search index is shifted by the window start so the saved results keep their place in
        // the full search.
        options.setSearchIndex(options.getSearchIndex() + first);
        Results results = new Results(options, journeysCopy, viewModel.isOffline());

        // Offline results carry a time range in seconds from the first to the last departure, with
        // one added to the end: departures at 1000000 ms and 1600000 ms give {1000, 1601}.
        if (results.isOffline())
            results.setTimeRange(new long[] {journeysCopy.get(0).getDepartureTime() / 1000, journeysCopy.get(journeysCopy.size() - 1).getDepartureTime() / 1000 + 1});

        // Callers read the array in this order: row, offset, Results.
        return new Object[]{firstItem, firstItemOffset, results};
    }

    private void refreshAllCards() {
        if (journeyCards == null)
            return;
        for (Object JourneyView : journeyCards.values())
            ((JourneyView)JourneyView).updateRideViews(true, true);
    }

    private void refreshListAndProgress() {
        adapter.notifyDataSetChanged();
        // The spinner shows while the adapter has no rows, that is, before both cards and journeys
        // exist.
        ViewFinder.findView(this, R.id.progressBar).setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private void updateOfflineInfo() {
        View container = ViewFinder.findView(this, R.id.offline_info);
        TextView info = ViewFinder.findView(this, R.id.offline_info_text);
        View button = ViewFinder.findView(this, R.id.offline_info_button);

        // The four branches cover every combination of the offline and previous-loading flags, so
        // exactly one of them runs.
        if (!viewModel.isOffline() && !viewModel.isPrevLoading()) {
            container.setVisibility(View.GONE);
        } else if (!viewModel.isOffline() && viewModel.isPrevLoading()) {
            container.setVisibility(View.VISIBLE);
            info.setText("Hledám offline...");
            button.setVisibility(View.GONE);
        } else if (viewModel.isOffline() && !viewModel.isPrevLoading()) {
            container.setVisibility(View.VISIBLE);
            info.setText("Vyhledáno offline");
            button.setVisibility(View.VISIBLE);
        } else if (viewModel.isOffline() && viewModel.isPrevLoading()) {
            container.setVisibility(View.VISIBLE);
            info.setText("Hledám online");
            button.setVisibility(View.GONE);
        }
    }

    private void updatePinButtonState() {
        // The menu may not be created yet; onCreateOptionsMenu calls this again.
        if (pinMenuItem == null)
            return;
        if (viewModel.getJourneys() == null) {
            pinMenuItem.setEnabled(false);
            pinMenuItem.setIcon(R.drawable.pin_off_2);
            return;
        }
        pinMenuItem.setEnabled(true);
        // -1 comes back when the first and last visible rows are both 0, or when the journey list
        // is empty; the icon is left unchanged then.
        int position = getVisibleJourneyIndex();
        if (position == -1)
            return;
        Journey journey = (Journey) viewModel.getJourneys().get(position);
        boolean enabled = JourneyWatchManager.instance.isWatching(journey.hash());
        pinMenuItem.setIcon(enabled ? R.drawable.pin_on_2 : R.drawable.pin_off_2);
    }

    private void releaseCardViews() {
        if (journeyCards == null)
            return;
        for (Object JourneyView : journeyCards.values())
            ((JourneyView)JourneyView).refreshRides();
    }

    private void updateRefreshState() {
        // Pull-to-refresh is enabled only with loaded journeys and an earlier page; its spinner
        // mirrors the previous-page load state.
        swipeRefresh.setEnabled(viewModel.getJourneys() != null && viewModel.hasPrev());
        swipeRefresh.setRefreshing(viewModel.getPrevLoadState() == LoadState.LOADING);
    }

    private void updateTips() {
        ViewFinder.findView(this, R.id.tip_departures).setVisibility(viewModel.isDepartureTipVisible() ? View.VISIBLE : View.GONE);
        ViewFinder.findView(this, R.id.tip_metro).setVisibility(viewModel.isMetroTipVisible() ? View.VISIBLE : View.GONE);
    }

    public void updateVisibleRange() {
        if (viewModel.getJourneys() == null)
            return;
        // Adds two journeys of margin on each side: rows 3..6 map to indices 0..7, then clamp to
        // the last journey.
        int firstPos = Math.max(resultsList.getFirstVisiblePosition() - 1 - 2, 0);
        int lastPos = Math.min(resultsList.getLastVisiblePosition() - 1 + 2, viewModel.getJourneys().size() - 1);
        List viewRange = new ArrayList<>();
        for (int i = firstPos; i <= lastPos; ++i)
            viewRange.add(viewModel.getJourneys().get(i));
        // The view model receives journeys near the screen and loads their rides.
        viewModel.addRide(viewRange);
    }

    public void onRideGroupToggled(RideGroup group, boolean enable) {
        // Cards are refreshed after the group change so their ride views reflect it.
        viewModel.loadRideSide(group, enable);
        releaseCardViews();
    }

    @Override
    protected Long getLatestArrivalTime() {
        Journey latestJourney = null;
        int startPos = resultsList.getFirstVisiblePosition();
        int endPos = resultsList.getLastVisiblePosition();
        for (int i = startPos; i <= endPos; ++i) {
            if (adapter.getItemViewType(i) == ResultsAdapter.journeyItemViewType)
                latestJourney = (Journey) viewModel.getJourneys().get(i - 1);
        }
        if (latestJourney != null)
            return latestJourney.getDelayedArrivalTime();
        else
            return latestArrivalTime;
    }

    /**
     * Returns a journey index taken from the first visible row, stepped back one when only a
     * single row is visible, and clamped to the last journey: first row 3 with 2 journeys gives 1.
     */
    private int getVisibleJourneyIndex() {
        int position = resultsList.getFirstVisiblePosition();
        if (position == resultsList.getLastVisiblePosition())
            --position;
        if (position >= viewModel.getJourneys().size())
            position = viewModel.getJourneys().size() - 1;
        return position;
    }

    public void onCloseTipClicked(View view) {
        View tip = (View) view.getParent();
        // Slides the tip down by its own height over 150 ms and hides it at the end; the view
        // model is told at once, so the tip stays hidden.
        ObjectAnimator animation = ObjectAnimator.ofFloat(tip, "y", tip.getY(), tip.getY() + tip.getHeight());
        animation.setDuration(150);
        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                tip.setVisibility(View.GONE);
            }
        });
        animation.start();
        if (tip.getId() == R.id.tip_departures)
            viewModel.hideDepartureTip();
        else if (tip.getId() == R.id.tip_metro)
            viewModel.hideMetroTip();
    }

    /**
     * Nothing is saved when there are no journeys or no laid-out rows.
     */
    private void saveScrollState() {
        Object[] data = getVisibleResults();
        if (data == null)
            return;

        Integer firstItem = (Integer) data[0];
        Integer firstItemOffset = (Integer) data[1];
        Results results = (Results) data[2];
        viewModel.saveHistoryEntry(firstItem, firstItemOffset, results);
    }

    /**
     * Builds and reads the intents that open this screen; the type extra decides which path
     * onCreate takes.
     */
    public static abstract class ResultsIntents {
        private static final String extra_type = "type";
        private static final String extra_options = "options";
        private static final String type_search = "search";
        private static final String type_history = "show_results";
        private static final String extra_history_id = "historyId";

        /**
         * Opens results stored in history; onCreate reads the id back with getHistoryId.
         */
        public static Intent historyIntent(Context app, long historyId) {
            Intent intent = new Intent(app, ResultsActivity.class);
            intent.putExtra(extra_type, type_history);
            intent.putExtra(extra_history_id, historyId);
            return intent;
        }

        /**
         * Opens a new search; forceOnline is read back by isForceOnline, defaulting to false.
         */
        public static Intent searchIntent(Context app, SearchOptions options, boolean forceOnline) {
            FirebaseCrashlytics.getInstance().log("creating search intent, search index: " + options.searchIndex);
            Intent intent = new Intent(app, ResultsActivity.class);
            intent.putExtra(extra_type, type_search);
            intent.putExtra(extra_options, options);
            intent.putExtra("forceOnline", forceOnline);
            return intent;
        }

        public static boolean isForceOnline(Intent intent) {
            return intent.getBooleanExtra("forceOnline", false);
        }

        public static long getHistoryId(Intent intent) {
            // Returns -1 when the intent carries no history id.
            return intent.getLongExtra(extra_history_id, -1);
        }

        public static SearchOptions getSearchOptions(Intent intent) {
            return (SearchOptions) intent.getParcelableExtra(extra_options);
        }

        public static String getSearchType(Intent intent) {
            return intent.getStringExtra(extra_type);
        }
    }

    /**
     * Builds and reads the result sent back by finishWithError; the exception travels as a
     * Serializable extra.
     */
    public static abstract class ResultActivityResult {
        private static final String extra_exception = "exception";
        private static final String extra_options = "options";

        public static Intent resultIntent(Exception exception, SearchOptions options) {
            Intent intent = new Intent();
            intent.putExtra(extra_exception, exception);
            intent.putExtra(extra_options, options);
            return intent;
        }

        public static Exception getResultException(Intent intent) {
            return (Exception) intent.getSerializableExtra(extra_exception);
        }

        public static SearchOptions getResultSearchOptions(Intent intent) {
            return (SearchOptions) intent.getParcelableExtra(extra_options);
        }
    }

    /**
     * Row 0 is a spacer, the middle rows are journeys, and a load-more row is added at the end
     * while the view model has a next page.
     */
    public class ResultsAdapter extends BaseAdapter {
        public static final int spaceItemViewType = 0;
        public static final int moreItemViewType = 1;
        public static final int journeyItemViewType = 2;

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getCount() {
            // No rows until both the cards and the journeys exist, so getView always finds a card.
            if (journeyCards == null)
                return 0;
            if (viewModel.getJourneys() == null)
                return 0;
            int count = viewModel.getJourneys().size();
            // leading space item
            count += 1;
            if (viewModel.hasNext())
                ++count;
            return count;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Journey rows report themselves disabled; they react through click listeners on their
            // card content instead of the list's item click.
            return getItemViewType(position) != journeyItemViewType;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0)
                return spaceItemViewType;
            // The last row is the load-more row only when a next page exists; otherwise it is a
            // journey.
            if (viewModel.hasNext() && position == getCount() - 1)
                return moreItemViewType;
            else
                return journeyItemViewType;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (getItemViewType(position) == spaceItemViewType) {
                return getSpaceView(convertView, parent);
            } else if (getItemViewType(position) == moreItemViewType) {
                return getLoadMoreView(convertView, parent);
            } else {
                // Cards are reused from the map rather than inflated per row; click listeners are
                // rebound because the position may have changed.
                Journey journey = (Journey) viewModel.getJourneys().get(position - 1);
                JourneyView journeyView = (JourneyView) journeyCards.get(journey);
                View jv = journeyView.findViewById(R.id.card_content);
                jv.setOnClickListener((v) -> onCardClicked(position, v));
                jv.setOnLongClickListener((v) -> onCardLongClicked(position, v));
                journeyView.updateRideViews(true, true);
                journeyView.updateHeader();
                // A view can have only one parent, so the card is detached from its previous row
                // wrapper before being added again.
                if (journeyView.getParent() != null) {
                    ((ViewGroup) journeyView.getParent()).removeAllViews();
                }

                boolean isPinned = JourneyWatchManager.instance.isWatching(journey.hash());
                int onColor = getResources().getColor(R.color.primary_background);
                int offColor = getResources().getColor(R.color.pinned_journey_background);
                // Background colour depends on whether the journey is currently watched.
                int color = isPinned ? offColor : onColor;
                CardView cardView = ViewFinder.findViewOfClass(CardView.class, journeyView, R.id.card_view);
                cardView.setCardBackgroundColor(color);

                // Separate view types mean a recycled convertView for a journey row is always a
                // wrapper created here.
                ViewGroup layout = convertView == null ? new FrameLayout(ResultsActivity.this) : (ViewGroup) convertView;
                layout.removeAllViews();
                layout.addView(journeyView);
                return layout;
            }
        }

        private View getSpaceView(View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_results_space, parent, false);
                convertView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
            return convertView;
        }

        private View getLoadMoreView(View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.item_load_journey, parent, false);
            LoadState loadState = viewModel.getNextLoadState();
            // DEFAULT is shown as loading because the row becoming visible triggers the load; any
            // state other than LOADING or ERROR throws AssertionError.
            loadState = loadState == LoadState.DEFAULT ? LoadState.LOADING : loadState;
            int textId;
            if (loadState == LoadState.LOADING)
                textId = R.string.loading_journey;
            else if (loadState == LoadState.ERROR)
                textId = R.string.load_more_error;
            else
                throw new AssertionError();
            ViewFinder.findViewOfClass(TextView.class, convertView, R.id.text).setText(textId);
            ViewFinder.findViewOfClass(TextView.class, convertView, R.id.text).setSelected(loadState == LoadState.LOADING);
            ViewFinder.findView(convertView, R.id.progress).setVisibility(loadState == LoadState.LOADING ? View.VISIBLE : View.GONE);
            return convertView;
        }

        private void onCardClicked(int position, View view) {
            openJourney(position, false);
        }

        private boolean onCardLongClicked(int position, View view) {
            openJourney(position, true);
            return true;
        }

        @Override
        public void notifyDataSetChanged() {
            // Builds cards for journeys added since the last preparation, on the main thread,
            // before the list asks for views, so every journey row has a card.
            if (viewModel.getJourneys() != null && journeyCards != null) {
                for (Journey journey : (List<Journey>)viewModel.getJourneys()) {
                    if (journeyCards.containsKey(journey))
                        continue;
                    JourneyView card = ViewPool.instance.obtainPlainView(ResultsActivity.this);
                    card.setJourney(journey, ResultsActivity.this);
                    journeyCards.put(journey, card);
                }
            }
            super.notifyDataSetChanged();
        }
    }
}
