package cz.dalretra.pubtran.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.lifecycle.ViewModelProvider;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import cz.dalretra.pubtran.App;
import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.JourneyPart;
import cz.dalretra.pubtran.domain.JourneyPartWalk;
import cz.dalretra.pubtran.domain.RideGroup;
import cz.dalretra.pubtran.domain.SearchOptions;
import cz.dalretra.pubtran.fragment.JourneyMapFragment;
import cz.dalretra.pubtran.view.JourneyDetailView;
import cz.dalretra.pubtran.view.PanelMapView;

import app.analytics.AnalyticsLogger;
import app.model.RideViewPager;
import app.util.ShareText;
import app.util.ViewFinder;
import app.viewmodel.JourneyViewModel;

/**
 * The journey detail screen: rides with their alternatives, walks and waits, disruptions, fares and
 * the pinned-journey settings of one journey.
 */
public class JourneyActivity extends BaseActivity implements PanelMapView.MapReadyListener {

    public abstract static class JourneyIntents {
        private static final String extra_options = "options";
        private static final String extra_journey = "journey";
        private static final String extra_offline = "offline";
        private static final String extra_part_to_focus = "partToFocus";
        private static final String extra_open_connection = "openConnection";

        public static Intent createIntent(SearchOptions options, Journey journey, boolean offline) {
            return createIntentWithWalk(options, journey, offline, null, false);
        }

        /**
         * partToFocus: index of the journey part to show on the map when the screen opens (null = none);
         * openConnection: open the stops of every ride right away.
         */
        public static Intent createIntentWithWalk(SearchOptions options, Journey journey, boolean offline, Integer partToFocus, boolean openConnection) {
            Intent intent = new Intent(App.getInstance(), JourneyActivity.class);
            intent.putExtra(extra_options, options);
            intent.putExtra(extra_journey, journey);
            intent.putExtra(extra_offline, offline);
            if (partToFocus != null) {
                intent.putExtra(extra_part_to_focus, partToFocus.intValue());
            }
            intent.putExtra(extra_open_connection, openConnection);
            return intent;
        }

        public static SearchOptions getOptions(Intent intent) {
            return intent.getParcelableExtra(extra_options);
        }

        public static Journey getJourney(Intent intent) {
            return intent.getParcelableExtra(extra_journey);
        }

        public static boolean isOffline(Intent intent) {
            return intent.getBooleanExtra(extra_offline, false);
        }

        public static Integer getPartToFocus(Intent intent) {
            return intent.hasExtra(extra_part_to_focus) ? intent.getIntExtra(extra_part_to_focus, 0) : null;
        }

        public static boolean isOpenConnection(Intent intent) {
            return intent.getBooleanExtra(extra_open_connection, false);
        }
    }

    private JourneyViewModel viewModel;
    private JourneyDetailView detailView;
    private PanelMapView mapView;

    /**
     * Set when rides, delays or geometry changed after the map last drew the journey; the map
     * redraws it at once, or when it is created.
     */
    private boolean mapStale = true;
    /**
     * The part the map is to show, or null for the whole journey.
     */
    private JourneyPart partToShow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a restore the view model takes the journey from the bundle, with the rides the
        // user had swiped to.
        viewModel = new ViewModelProvider(this).get(JourneyViewModel.class);
        viewModel.init(savedInstanceState, JourneyIntents.getJourney(getIntent()), JourneyIntents.getOptions(getIntent()));
        viewModel.getRideChanges().observe(this, v -> onRidesChanged());
        viewModel.getRouteChanges().observe(this, v -> onDelaysChanged());
        viewModel.getGeometryChanges().observe(this, v -> markMapStale());

        setContentView(R.layout.activity_journey);
        setupToolbar(getToolbar(), R.string.journey_detail_title);
        if (JourneyIntents.isOffline(getIntent())) {
            getSupportActionBar().setSubtitle(R.string.journey_found_offline);
        }

        // The detail calls markMapStale as soon as it has the journey.
        mapView = ViewFinder.findView(this, R.id.panel_map_view);
        mapView.setListener(this);
        // The panel's layout is shared with the ride screen, which has no retry: the tap is joined here.
        mapView.findViewById(R.id.map_loading_retry).setOnClickListener(v -> {
            viewModel.loadMissingGeometry();
            refreshMap();
        });

        detailView = ViewFinder.findView(this, R.id.journey_detail);
        detailView.setJourney(viewModel.getJourney());

        if (savedInstanceState == null) {
            if (JourneyIntents.isOpenConnection(getIntent())) {
                expandAllRides();
            }
            Integer partToFocus = JourneyIntents.getPartToFocus(getIntent());
            if (partToFocus != null && viewModel.getJourney().getPart(partToFocus) instanceof JourneyPartWalk) {
                showPart((JourneyPartWalk) viewModel.getJourney().getPart(partToFocus));
            }
        }
    }

    /**
     * Every ride pager opens the intermediate stops of its rides, those built later included.
     */
    private void expandAllRides() {
        ViewGroup parts = ViewFinder.findView(detailView, R.id.journey_parts);
        for (int i = 0; i < parts.getChildCount(); i++) {
            View child = parts.getChildAt(i);
            if (child instanceof RideViewPager) {
                ((RideViewPager) child).setExpandedView(null, true);
            }
        }
    }

    private void onRidesChanged() {
        // Pages are rebuilt for the rides added to the groups.
        detailView.refreshRideViews();
        detailView.updateJourneyDetails();
    }

    private void onDelaysChanged() {
        // Rebinds the delays and platforms of the pages, then what depends on them: delays move
        // arrival times, so connections may have become uncatchable.
        detailView.setAllExpanded(true, true);
        detailView.updateJourneyDetails();
    }

    /**
     * Called by the detail view once a second while it is shown.
     */
    public void onRefreshRequested() {
        viewModel.requestRoute();
    }

    /**
     * The pager of the group reached its first (next = false) or last (next = true) ride: the ride
     * before or after it is loaded.
     */
    public void selectRideGroup(RideGroup rideGroup, boolean next) {
        viewModel.loadGroup(rideGroup, next);
    }

    public void markMapStale() {
        mapStale = true;
        refreshMap();
    }

    /**
     * The walk is the part the map shows next: the panel slides down to show the map (after the
     * first layout, which the slide needs).
     */
    public void showPart(JourneyPartWalk walk) {
        partToShow = walk;
        refreshMap();
        mapView.post(() -> mapView.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED));
    }

    /**
     * The map fragment is created the first time the panel is slid away.
     */
    @Override
    public void onMapReady() {
        refreshMap();
    }

    /**
     * Once the map exists: draws the journey again if it is stale, then zooms to the part to show.
     */
    private void refreshMap() {
        JourneyMapFragment mapFragment = mapView.getMapFragment();
        if (mapFragment != null) {
            if (mapStale) {
                mapFragment.showJourney(viewModel.getJourney());
                mapStale = false;
            }
            if (partToShow != null) {
                mapFragment.showPart(partToShow);
                partToShow = null;
            }
        }
        mapView.updateLoadingState(viewModel.getLoadState());
    }

    private void shareJourney() {
        Journey journey = viewModel.getJourney();
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, ShareText.buildShareSubject(journey));
        intent.putExtra(Intent.EXTRA_TEXT, ShareText.buildShareText(journey, viewModel.getOptions()));
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
        AnalyticsLogger.logConnectionShare(false, 1);
    }

    /**
     * An SMS takes the rides only, without diacritics.
     */
    private void shareJourneyBySms() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));
        intent.putExtra("sms_body", ShareText.buildShareDetails(viewModel.getJourney()));
        try {
            startActivity(intent);
            AnalyticsLogger.logConnectionShare(true, 1);
        } catch (ActivityNotFoundException e) {
            shareJourney();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.journey, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.share) {
            shareJourney();
            return true;
        } else if (item.getItemId() == R.id.share_sms) {
            shareJourneyBySms();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The offsets may have been changed from the notification meanwhile.
        detailView.updatePinned();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        viewModel.saveState(outState);
    }

    /**
     * The reset to the start screen waits until the journey has ended.
     */
    @Override
    protected Long getLatestArrivalTime() {
        return viewModel.getJourney().getDelayedArrivalTime();
    }
}
