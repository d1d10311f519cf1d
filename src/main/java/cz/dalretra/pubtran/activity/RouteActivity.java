/*
 * Shows one ride of a journey as a scrolling list of stops, a sliding map panel and the ride's
 * agencies, styled in the ride's colour. The ride comes from the launching intent on first
 * creation and is otherwise restored from saved state by the view model. The view model's geometry
 * updates redraw the map. After the first layout, the scroll view jumps once to the highlighted
 * part. Between resume and pause, a handler ticks every second to move the route pointer.
 */
package cz.dalretra.pubtran.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EdgeEffect;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import cz.dalretra.pubtran.App;
import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.domain.RouteItem;
import cz.dalretra.pubtran.view.PanelMapView;
import cz.dalretra.pubtran.view.RouteView;

import app.util.JourneyFormatter;
import app.util.ViewFinder;

import app.viewmodel.RideGeometryViewModel;

import java.lang.reflect.Field;
import java.util.List;

import androidx.core.graphics.ColorUtils;

public class RouteActivity extends BaseActivity
    implements ViewTreeObserver.OnGlobalLayoutListener, PanelMapView.MapReadyListener {

    /**
     * Keeps the extra key in one place, so createIntent and getRide agree on "journey_part".
     */
    public abstract static class RouteIntents {
        public static Intent createIntent(JourneyPartRide part) {
            Intent i = new Intent(App.getInstance(), RouteActivity.class);
            i.putExtra("journey_part", part);
            return i;
        }

        /**
         * Gives back the parcelable written by createIntent, or null when the intent carries no
         * such extra.
         */
        public static JourneyPartRide getRide(Intent intent) {
            return intent.getParcelableExtra("journey_part");
        }
    }

    private PanelMapView mapView;
    private RideGeometryViewModel viewModel;

    // Refreshes the route view once a second while the activity is resumed.
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // Posts the next tick before doing this one's work, so the cycle runs until onPause
            // removes the pending callback.
            handler.postDelayed(updateRunnable, 1000);
            RouteView routeView = ViewFinder.findView(RouteActivity.this, R.id.route);
            routeView.updatePointer();
        }
    };
    /**
     * Built during construction on the main thread, so it posts to the main looper; onResume and
     * onPause use it to start and stop the ticks.
     */
    private Handler handler = new Handler();

    /**
     * Applies only in the light theme, where the status bar gets a darkened shade of the toolbar's
     * ride colour; the dark theme keeps the defaults.
     */
    private void applyStatusBarColor(JourneyPartRide ride) {
        if (!JourneyFormatter.isDarkTheme(this)) {
            int color = ride.getColor(this);
            // Darken the ride colour with translucent black for the status bar.
            color = ColorUtils.compositeColors(0x28000000, color);

            Window window = getWindow();
            // The window must draw its system bar backgrounds for setStatusBarColor to take
            // effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    private void applyRideStyle(JourneyPartRide ride) {
        setupToolbar(getToolbar(), "");

        setTitle(ride.getLongName());

        if (!JourneyFormatter.isDarkTheme(this)) {
            getToolbar().setBackgroundColor(ride.getColor(this));
        }
    }

    /**
     * The emitted value carries nothing, and each emission just redraws the map with the view
     * model's current ride and load state.
     */
    private void onRideChanged(Void v) {
        refreshMap();
    }

    private void scrollToHighlight() {
        ScrollView scrollView = ViewFinder.findView(this, R.id.scroll_view);
        RouteView routeView = ViewFinder.findView(this, R.id.route);

        int mRouteItemHeight = getResources().getDimensionPixelSize(R.dimen.route_item_height);

        int hp = routeView.getHighlightedPartHeight();
        int h = scrollView.getHeight();
        int y = routeView.getHighlightedPartY();

        // If the highlighted part fits, it is centred: with h=1000, hp=200 and y=1500, p=1100,
        // leaving 400 px above and below it. A taller part is instead placed one route item below
        // the top edge; ScrollView.scrollTo clamps p to the scrollable range.
        int p = hp <= h ? y - (h-hp)/2 : y - mRouteItemHeight;

        scrollView.scrollTo(0, p);
    }

    private void applyEdgeGlowColor(int color) {
        ScrollView view = ViewFinder.findView(this, R.id.scroll_view);

        // Android 10 tints the glow itself and closes the private fields below to apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            view.setEdgeEffectColor(color);
            return;
        }

        // The top and bottom edges each get their own EdgeEffect instance.
        EdgeEffect e1 = new EdgeEffect(this);
        e1.setColor(color);
        EdgeEffect e2 = new EdgeEffect(this);
        e2.setColor(color);

        // Tint the overscroll glow by replacing the scroll view's private edge effects.
        try {
            Field f1 = ScrollView.class.getDeclaredField("mEdgeGlowTop");
            f1.setAccessible(true);
            f1.set(view,e1);

            Field f2 = ScrollView.class.getDeclaredField("mEdgeGlowBottom");
            f2.setAccessible(true);
            f2.set(view,e2);
        } catch (Exception e) {}
    }

    /**
     * The map fragment may not exist yet; onMapReady shows the ride once it does. The loading
     * state is updated in either case.
     */
    private void refreshMap() {
        if (mapView.getMapFragment() != null) {
            mapView.getMapFragment().showRide(viewModel.getRide());
        }
        mapView.updateLoadingState(viewModel.getLoadState());
    }

    @Override
    protected Long getLatestArrivalTime() {
        JourneyPartRide part = viewModel.getRide();
        List<RouteItem> route = part.getRoute();
        // Uses the last route item's arrival, including delay. The route must hold at least one
        // item, since an empty list makes get(-1) throw.
        return route.get(route.size() - 1).getDelayedArrivalTime(part);
    }

    @Override
    public void onMapReady() {
        // Runs through the listener set in onCreate and repeats refreshMap's work without its null
        // check on the fragment.
        mapView.getMapFragment().showRide(viewModel.getRide());
        mapView.updateLoadingState(viewModel.getLoadState());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view model outlives configuration changes. The observer is added before initialize;
        // LiveData delivers nothing until the activity is started.
        viewModel = new ViewModelProvider(this).get(RideGeometryViewModel.class);
        viewModel.getGeometryData().observe(this, v -> onRideChanged((Void) v));

        // On first launch the ride comes from the intent; on recreation it comes from the bundle
        // that onSaveInstanceState filled.
        if (savedInstanceState == null) {
            JourneyPartRide ride = RouteIntents.getRide(getIntent());
            viewModel.initialize(null, ride);
        } else {
            viewModel.initialize(savedInstanceState, null);
        }

        // The content view is set after initialize, so every view set up below can read
        // viewModel.getRide().
        setContentView(R.layout.activity_route);

        // Removed again in onGlobalLayout, so the highlight scroll happens only after the first
        // layout, when the heights are known.
        findViewById(R.id.scroll_view).getViewTreeObserver().addOnGlobalLayoutListener(this);

        applyStatusBarColor(viewModel.getRide());
        applyRideStyle(viewModel.getRide());

        mapView = (PanelMapView) findViewById(R.id.panel_map_view);
        mapView.setListener(this);
        mapView.setTint(viewModel.getRide().getColor(this));

        RouteView routeListView = ViewFinder.findView(this, R.id.route);
        routeListView.setRide(viewModel.getRide());

        TextView agencies = ViewFinder.findViewOfClass(TextView.class, this, R.id.agency);
        agencies.setText(viewModel.getRide().getAgencies());

        applyEdgeGlowColor(viewModel.getRide().getColor(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.route, menu);
        return true;
    }

    @Override
    public void onGlobalLayout() {
        scrollToHighlight();
        // Without this removal, every later layout would scroll back to the highlight and undo the
        // user's own scrolling.
        findViewById(R.id.scroll_view).getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home button behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        if (item.getItemId() == R.id.map) {
            mapView.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the post in onResume, so no ticks run while the activity is paused.
        handler.removeCallbacks(updateRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.post(updateRunnable);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the view model write what it needs to re-initialize from the bundle in onCreate.
        viewModel.saveState(outState);
    }

}
