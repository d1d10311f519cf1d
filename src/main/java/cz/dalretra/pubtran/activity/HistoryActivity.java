/*
 * Shows past searches from HistoryViewModel as one list that mixes date header rows with search
 * rows. From a search row the user can open its stored results, rerun it from now, or return it to
 * the calling activity for editing. A row's kind depends on whether HistoryRow.dateMillis is set;
 * item clicks and swipes check that kind, so headers get no action. Reruns copy the options into
 * searchOptions, may stop at a location warning for the start or end, and launch the search in
 * onSkip. The latest location from LocationProvider is kept in a field and passed to
 * prepareForDepartNow.
 */
package cz.dalretra.pubtran.activity;

import app.ui.InaccurateLocationDialog;
import app.analytics.AnalyticsLogger;
import app.util.AppUtils;
import app.util.LocationProvider;
import app.util.TimeUtils;
import app.util.ViewFinder;
import app.viewmodel.HistoryViewModel;
import com.wdullaer.swipeactionadapter.SwipeActionAdapter;
import com.wdullaer.swipeactionadapter.SwipeDirection;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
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
import cz.dalretra.pubtran.domain.SearchOptions;

import java.util.List;

/**
 * Obrazovka s historií vyhledaných spojení.
 */
public class HistoryActivity extends BaseActivity implements InaccurateLocationDialog.OnSkipListener {
    /**
     * Retained across configuration changes through ViewModelProvider; its rows are read directly
     * by the adapter.
     */
    private HistoryViewModel viewModel;
    /**
     * The rerun in progress, kept until onSkip, which may run later from the location dialog;
     * saved under "searchOptions" in the instance state.
     */
    private SearchOptions searchOptions;
    /**
     * Latest location from LocationProvider. It stays null until the first update and is passed as
     * is to prepareForDepartNow.
     */
    private Location location;
    private BaseAdapter listAdapter;

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * Both view types inflate the same item_history layout, which holds a header part and an item
     * part; getView shows one part and hides the other.
     */
    private class HistoryAdapter extends BaseAdapter {
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // A row with dateMillis set is a date header; any other row is a search entry.
            HistoryViewModel.HistoryRow item = viewModel.getItems().get(position);
            if (item.dateMillis != null) {
                return 0; // date header
            } else {
                return 1; // item
            }
        }

        @Override
        public int getCount() {
            List<HistoryViewModel.HistoryRow> items = viewModel.getItems();
            // A null list counts as empty.
            return items == null? 0 : items.size();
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
        public View getView(final int position, View view, final ViewGroup parent) {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_history, parent, false);
            }

            View headerView = view.findViewById(R.id.header);
            View normalView = view.findViewById(R.id.normal);

            if (getItemViewType(position) == 0) {
                headerView.setVisibility(View.VISIBLE);
                normalView.setVisibility(View.GONE);
                bindHeader(position, headerView, parent);
            } else {
                headerView.setVisibility(View.GONE);
                normalView.setVisibility(View.VISIBLE);
                bindItem(position, normalView, parent);
            }

            return view;
        }

        private void bindHeader(int position, View view, ViewGroup parent) {
            HistoryViewModel.HistoryRow item = viewModel.getItems().get(position);
            String relativeDate = TimeUtils.formatRelativeDay(item.dateMillis, true, HistoryActivity.this);
            ((TextView) view).setText(relativeDate);
        }

        private void bindItem(int position, View view, ViewGroup parent) {
            final SearchOptions options = viewModel.getItems().get(position).entry.getSearchOptions();

            TextView placeView = ViewFinder.findViewOfClass(TextView.class, view, R.id.start);
            placeView.setText(options.getStart().getName());
            placeView = ViewFinder.findViewOfClass(TextView.class, view, R.id.end);
            placeView.setText(options.getEnd().getName());

            // Builds "<departure or arrival label> <relative day> <time>" by formatting the same
            // timestamp twice.
            String timeKind = options.isDeparture() ? getString(R.string.departure) : getString(R.string.arrival);
            String timeRelativeDay = TimeUtils.formatRelativeDay(options.getTimeMillis(), false, HistoryActivity.this);
            String time = timeKind + " " + timeRelativeDay;
            String timeHoursMinutes = TimeUtils.formatTime(options.getTimeMillis(), false);
            String timeString = time + " " + timeHoursMinutes;
            placeView = ViewFinder.findViewOfClass(TextView.class, view, R.id.time);
            placeView.setText(timeString);

            View searchView = view.findViewById(R.id.search);
            // Both listeners are set again on every bind, so a recycled view acts on the row it
            // now shows.
            searchView.setOnClickListener((v) -> onSearchClicked(position, v));
            View editView = view.findViewById(R.id.edit);
            editView.setOnClickListener((v) -> onEditClicked(position, v));
        }

        private void onSearchClicked(int position, View view) {
            searchItemAt(position);
        }

        private void onEditClicked(int position, View view) {
            editItemAt(position);
        }
    }

    /**
     * The passed list is not used; the adapter rereads viewModel.getItems when notified.
     */
    private void onHistoryChanged(List<HistoryViewModel.HistoryRow> items) {
        ListView history = ViewFinder.findViewOfClass(ListView.class, this, R.id.list);
        history.setEmptyView(findViewById(R.id.empty));
        listAdapter.notifyDataSetChanged();
    }

    private void onItemClicked(AdapterView<?> parent, View view, int position, long id) {
        openResultsAt(position);
    }

    private void openResultsAt(int position) {
        // Header rows have no entry, so a tap on one does nothing.
        if (listAdapter.getItemViewType(position) == 0)
            return; // date header

        // Opens the stored results by entry id instead of searching again.
        startActivity(ResultsActivity.ResultsIntents.historyIntent(this, viewModel.getItems().get(position).entry.getId()));
        AnalyticsLogger.logEvent("klik_na_polozku_v_historii");
        FirebaseCrashlytics.getInstance().log("Klik na položku v historii");
    }

    private void editItemAt(int position) {
        // Works on a copy so the history entry is not changed. After preparing, time is set to
        // null, and the copy goes back to the caller through setResult before the activity
        // finishes.
        SearchOptions info = new SearchOptions(viewModel.getItems().get(position).entry.getSearchOptions());
        info.prepareForDepartNow(location);
        info.time = null;
        setResult(RESULT_OK, HistoryResult.createResultIntent(info));
        finish();
        AnalyticsLogger.logEvent("klik_na_editovat_v_historii");
        FirebaseCrashlytics.getInstance().log("Klik na \"editovat\" v historii");
    }

    private void searchItemAt(int position) {
        // Copies the stored options so that preparing them leaves the history entry unchanged.
        searchOptions = new SearchOptions(viewModel.getItems().get(position).entry.getSearchOptions());
        searchOptions.prepareForDepartNow(location);

        FragmentManager manager = getSupportFragmentManager();

        // The start is checked before the end. A shown warning stops here, and the search resumes
        // when the dialog calls onSkip.
        if(AppUtils.showLocationWarning(searchOptions.getStart(), manager))
            return;

        if(AppUtils.showLocationWarning(searchOptions.getEnd(), manager))
            return;

        onSkip();
        // Reached only when no warning interrupted; the dialog path through onSkip logs neither
        // event.
        AnalyticsLogger.logEvent("klik_na_hledat_v_historii");
        FirebaseCrashlytics.getInstance().log("Klik na \"hledat teď\" v historii");
    }

    /**
     * Wraps the adapter for left and right swipes. Only search rows accept a swipe, and a swiped
     * row is always dismissed.
     */
    private SwipeActionAdapter createSwipeTouchListener(BaseAdapter adapter, ListView listView) {
        SwipeActionAdapter listener = new SwipeActionAdapter(adapter);
        listener.setListView(listView);
        listener.addBackground(SwipeDirection.DIRECTION_NORMAL_LEFT, R.layout.item_favourite_back_left);
        listener.addBackground(SwipeDirection.DIRECTION_NORMAL_RIGHT, R.layout.item_favourite_back_right);
        listener.setSwipeActionListener(new SwipeActionAdapter.SwipeActionListener() {
            @Override
            public boolean hasActions(int position, SwipeDirection direction) {
                // only history items, not date headers
                return listAdapter.getItemViewType(position) == 1;
            }

            @Override
            public void onSwipe(int[] reverseSortedPositions, SwipeDirection[] directions) {
                // Positions arrive sorted from highest to lowest, so if each call removes the row
                // at that index, the positions still to be handled keep pointing at the same rows.
                for (int position: reverseSortedPositions) {
                    viewModel.removeItem(position);
                }
            }

            @Override
            public boolean shouldDismiss(int position, SwipeDirection direction) {
                return true;
            }
        });
        return listener;
    }

    @Override public void onSkip() {
        // Prepared again because the dialog can call this directly, possibly after recreation
        // restored searchOptions.
        searchOptions.prepareForDepartNow(location);
        FirebaseCrashlytics.getInstance().log("will create search intent from history");
        startActivity(ResultsActivity.ResultsIntents.searchIntent(this, searchOptions, false));
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        if (savedInstanceState != null)
            searchOptions = savedInstanceState.getParcelable("searchOptions");
        setupToolbar(getToolbar(), R.string.history);
        viewModel = new ViewModelProvider(this).get(HistoryViewModel.class);
        // The observer is added before listAdapter exists, but LiveData dispatches only once the
        // activity is started, after onCreate has finished.
        viewModel.getItemsData().observe(this, h -> onHistoryChanged(h));
        ListView historyList = (ListView) ViewFinder.findView(this, R.id.list);
        listAdapter = createSwipeTouchListener(new HistoryAdapter(), historyList);
        historyList.setAdapter(listAdapter);
        historyList.setOnItemClickListener((parent, view, position, id) -> onItemClicked(parent, view, position, id));
        // Tied to this activity's lifecycle; each update replaces the stored location.
        LocationProvider.getInstance().observeLocation(this, l -> setLocation(l));
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("searchOptions", searchOptions);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.history, menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
        case R.id.delete_history:
            viewModel.refresh();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Writes and reads the options that editItemAt returns to the caller, under the "options" key.
     */
    public static abstract class HistoryResult {
        public static Intent createResultIntent(SearchOptions options) {
            Intent res = new Intent();
            res.putExtra("options", options);
            return res;
        }

        public static SearchOptions getOptionsFromResult(Intent intent) {
            return intent.getParcelableExtra("options");
        }
    }
}
