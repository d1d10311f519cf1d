/*
 * Shows the saved search options from SearchResultsViewModel's results as a swipeable list, and
 * starts a results search from a tapped row or, with start and end exchanged, from a row's swap
 * button. The adapter reads straight from the view model's LiveData, and the observer set in
 * onCreate calls notifyDataSetChanged on each change. Every search goes through startSearch, which
 * stores the options in a field and returns early when AppUtils.showLocationWarning reports true
 * for either place; otherwise it calls onSkip. Because onSkip is also the InaccurateLocationDialog
 * skip callback, the stored options are saved in the instance state so they outlive recreation.
 */
package cz.dalretra.pubtran.activity;

import app.ui.InaccurateLocationDialog;
import app.util.AppUtils;
import app.util.ViewFinder;
import app.analytics.AnalyticsLogger;
import app.viewmodel.SearchResultsViewModel;
import com.wdullaer.swipeactionadapter.SwipeActionAdapter;
import com.wdullaer.swipeactionadapter.SwipeDirection;

import android.location.Location;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.SearchOptions;

import java.util.List;

/**
 * Zobrazuje seznam oblíbených spojení.
 */

public class FavouritesActivity extends BaseActivity implements InaccurateLocationDialog.OnSkipListener {
    /**
     * Obtained through ViewModelProvider, so it is retained across configuration changes; it holds
     * the observed results and live stops.
     */
    private SearchResultsViewModel viewModel;
    /**
     * Search in progress, kept from startSearch until onSkip, which may run later from the
     * location dialog; saved under "searchOptions" in the instance state.
     */
    private SearchOptions searchOptions;
    /**
     * The SwipeActionAdapter that wraps FavouritesAdapter; onFavouritesChanged notifies this
     * wrapper.
     */
    private BaseAdapter listAdapter;

    /**
     * Binds rows by position to the view model's current results list. getItem and getItemId
     * return fixed values, so every handler works from the position alone.
     */
    private class FavouritesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The LiveData value is null before its first update, so the list shows no rows until
            // then.
            List<SearchOptions> results = viewModel.getResults().getValue();
            return results == null ? 0 : results.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_favourite, parent, false);
            }

            // ListView asks only for positions below getCount, so the list is non-null here.
            SearchOptions options = viewModel.getResults().getValue().get(position);
            String description = AppUtils.describeOptions(options);

            TextView optionsSummaryView = (TextView) ViewFinder.findView(view, R.id.options_summary);
            // An empty description hides the summary line instead of leaving a blank gap.
            optionsSummaryView.setVisibility(description.equals("") ? View.GONE : View.VISIBLE);
            optionsSummaryView.setText(description);

            TextView placeView = ViewFinder.findViewOfClass(TextView.class, view, R.id.start);
            placeView.setText(options.getStart().getName());
            placeView = ViewFinder.findViewOfClass(TextView.class, view, R.id.end);
            placeView.setText(options.getEnd().getName());

            // The listener is set again on every bind, so a recycled view swaps the row it now
            // shows.
            view.findViewById(R.id.swap).setOnClickListener(v -> onSwapClicked(position, v));

            return view;
        }

        private void onSwapClicked(int position, View view) {
            swapAndSearch(position);
        }
    }

    /**
     * Wraps the adapter so each row can be swiped left or right, with one background layout per
     * direction. hasActions and shouldDismiss both return true, so every row accepts both
     * directions and is dismissed after the swipe.
     */
    private SwipeActionAdapter createSwipeTouchListener(BaseAdapter adapter, ListView listView) {
        SwipeActionAdapter listener = new SwipeActionAdapter(adapter);
        listener.setListView(listView);
        listener.addBackground(SwipeDirection.DIRECTION_NORMAL_LEFT, R.layout.item_favourite_back_left);
        listener.addBackground(SwipeDirection.DIRECTION_NORMAL_RIGHT, R.layout.item_favourite_back_right);
        listener.setSwipeActionListener(new SwipeActionAdapter.SwipeActionListener() {
            @Override
            public boolean hasActions(int position, SwipeDirection direction) {
                return true;
            }

            @Override
            public void onSwipe(int[] reverseSortedPositions, SwipeDirection[] directions) {
                // Positions arrive sorted from highest to lowest and are passed to the view model
                // in that order.
                for (int position : reverseSortedPositions) {
                    viewModel.repeatSearch(position);
                }
            }

            @Override
            public boolean shouldDismiss(int position, SwipeDirection direction) {
                return true;
            }
        });
        return listener;
    }

    /**
     * The ListView gets the swipe wrapper rather than FavouritesAdapter itself, so swipes are
     * detected. It is also registered for the long-press menu inflated in onCreateContextMenu.
     */
    private void setupList() {
        ListView list = ViewFinder.findViewOfClass(ListView.class, this, R.id.list);
        listAdapter = createSwipeTouchListener(new FavouritesAdapter(), list);
        list.setAdapter(listAdapter);

        list.setOnItemClickListener((parent, view, position, id) -> onItemClicked(parent, view, position, id));

        registerForContextMenu(list);
    }

    private void onItemClicked(AdapterView<?> parent, View view, int position, long id) {
        searchFavouriteAt(position);
    }

    private static void onLocationUpdated(Location location) {
        // Observed only so that location updates stay active
    }

    /**
     * The passed list is not used; the adapter rereads the LiveData value when notified.
     */
    private void onFavouritesChanged(List<SearchOptions> favourites) {
        listAdapter.notifyDataSetChanged();

        ListView list = ViewFinder.findViewOfClass(ListView.class, this, R.id.list);
        list.setEmptyView(findViewById(R.id.empty));
    }

    /**
     * Passes the instance taken from the results list on to startSearch, unlike swapAndSearch,
     * which copies it first.
     */
    private void searchFavouriteAt(int position) {
        SearchOptions options =  viewModel.getResults().getValue().get(position);
        startSearch(options);
    }

    /**
     * Copies before swapping so the stored favourite keeps its direction; for a row A → B the
     * search runs B → A.
     */
    private void swapAndSearch(int position) {
        SearchOptions options = new SearchOptions(viewModel.getResults().getValue().get(position));
        Place place = options.getStart();
        options.setStart(options.getEnd());
        options.setEnd(place);
        startSearch(options);
    }

    /**
     * The start is checked before the end. If a warning is shown for the start, the end is not
     * checked and the search waits for the dialog to call onSkip. Only when neither place triggers
     * a warning does it continue at once.
     */
    private void startSearch(SearchOptions options) {
        searchOptions = options;
        searchOptions.prepareForDepartNow(viewModel.getLiveStops().getValue());

        FragmentManager fragmentManager = getSupportFragmentManager();

        if(AppUtils.showLocationWarning(searchOptions.getStart(), fragmentManager))
            return;

        if(AppUtils.showLocationWarning(searchOptions.getEnd(), fragmentManager))
            return;

        onSkip();
    }

    @Override public void onSkip() {
        // Prepared again because the dialog can reach onSkip directly, possibly after recreation
        // restored searchOptions from the saved state.
        searchOptions.prepareForDepartNow(viewModel.getLiveStops().getValue());
        FirebaseCrashlytics.getInstance().log("will create search intent from favourites");
        startActivity(ResultsActivity.ResultsIntents.searchIntent(this, searchOptions, false));
        AnalyticsLogger.logEvent("klik_na_polozku_v_oblibenych");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        case R.id.delete:
            // ListView supplies AdapterContextMenuInfo for its rows; its position identifies the
            // long-pressed row.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            int position = info.position;
            viewModel.repeatSearch(position);
            return true;
        default:
            return super.onContextItemSelected(item);
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Observers are added before setupList creates listAdapter, but LiveData dispatches only
        // once the activity is started, after onCreate has finished.
        viewModel = new ViewModelProvider(this).get(SearchResultsViewModel.class);
        // The value is ignored; observing keeps the live stops updating, and startSearch and
        // onSkip read the current value.
        viewModel.getLiveStops().observe(this, l -> onLocationUpdated(l));
        viewModel.getResults().observe(this, f -> onFavouritesChanged(f));
        setContentView(R.layout.activity_favourites);
        if (savedInstanceState != null)
            searchOptions = savedInstanceState.getParcelable("searchOptions");
        setupToolbar(getToolbar(), R.string.favourites);
        setupList();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("searchOptions", searchOptions);
    }

    @Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getMenuInflater().inflate(R.menu.favourites_contextual, menu);
    }

    /**
     * Reloads on every resume, including the first, so the list is refreshed each time the screen
     * returns to the front.
     */
    @Override protected void onResume() {
        super.onResume();
        viewModel.reloadHistory();
    }
}
