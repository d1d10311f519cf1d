/*
 * Places the content declared inside it in XML into a sliding-up panel laid over a map area. The
 * map fragment is created only when the panel's slide offset first reaches 0. After that, a set
 * MapReadyListener is told once, and the fragment is available through getMapFragment.
 * updateLoadingState drives a small overlay whose texts depend on whether the map exists yet and
 * on the trajectory load state. The close button expands the panel, and setTint colours it.
 */
package cz.dalretra.pubtran.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.fragment.JourneyMapFragment;

import app.util.IdGenerator;
import app.util.LoadState;
import app.util.ViewFinder;

public class PanelMapView extends FrameLayout implements SlidingUpPanelLayout.PanelSlideListener {

    /**
     * One tag per class load, used when the map fragment is added.
     */
    private static final String MAP_FRAGMENT_TAG = IdGenerator.nextValueString();

    private SlidingUpPanelLayout panelLayout;
    private JourneyMapFragment mapFragment;
    private MapReadyListener listener;

    public PanelMapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Wired to the close_map view in onFinishInflate.
     */
    private void onCloseClick(View v) {
        expandPanel();
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        // The mapFragment check makes this run once per view: later slides to offset 0 neither add
        // a second fragment nor repeat the listener call. The cast requires the view to live in a
        // FragmentActivity.
        if (slideOffset == 0.0f && mapFragment == null) {
            mapFragment = new JourneyMapFragment();
            FragmentActivity activity = (FragmentActivity) getContext();
            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.map_container, mapFragment, MAP_FRAGMENT_TAG)
                    .commit();
            if (listener != null) {
                listener.onMapReady();
            }
        }
    }

    public void expandPanel() {
        panelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    public void updateLoadingState(LoadState state) {
        View view = ViewFinder.findView(this, R.id.map_loading);
        TextView text = (TextView) ViewFinder.findView(this, R.id.map_loading_text);
        TextView dot = (TextView) ViewFinder.findView(this, R.id.map_loading_dot);
        TextView retry = (TextView) ViewFinder.findView(this, R.id.map_loading_retry);
        dot.setVisibility(GONE);
        retry.setVisibility(GONE);
        // Until the map fragment exists, the overlay shows the map-loading text whatever the state
        // is.
        if (mapFragment == null) {
            text.setText(getContext().getString(R.string.loading_map));
            // Alpha is set back to 1 in each showing branch because a DEFAULT state may have faded
            // the overlay out earlier.
            view.setAlpha(1);
        } else {
            if (state == LoadState.LOADING) {
                text.setText(getContext().getString(R.string.loading_trajectory));
                view.setAlpha(1);
            } else if (state == LoadState.ERROR) {
                text.setText(getContext().getString(R.string.loading_trajectory_error));
                dot.setVisibility(VISIBLE);
                retry.setVisibility(VISIBLE);
                view.setAlpha(1);
            } else if (state == LoadState.DEFAULT && view.getVisibility() == VISIBLE) {
                // The fade only lowers alpha and visibility stays VISIBLE, so a later LOADING or
                // ERROR shows the overlay again by restoring alpha.
                view.animate()
                        .alpha(0)
                        .setDuration(200)
                        .setInterpolator(new DecelerateInterpolator());
            }
        }
    }

    public JourneyMapFragment getMapFragment() {
        return mapFragment;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The inflated panel layout is appended after the child declared in XML, so the XML must
        // give exactly one child for the panel to land at index 1.
        inflate(getContext(), R.layout.panel_map_view, this);
        panelLayout = (SlidingUpPanelLayout) getChildAt(1);
        // receive the panel's slide events
        panelLayout.addPanelSlideListener(this);
        panelLayout.findViewById(R.id.close_map).setOnClickListener(this::onCloseClick);
        panelLayout.setScrollableView(findViewById(R.id.scroll_view));
        // Index 0 is still the XML child here because the panel was read at index 1 before
        // anything was removed. That child is then moved into the panel's content container.
        View layout = getChildAt(0);
        removeViewAt(0);
        FrameLayout container = findViewById(R.id.panel_container);
        container.addView(layout);
    }

    @Override
    public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
    }

    public void setListener(MapReadyListener listener) {
        this.listener = listener;
    }

    public void setPanelState(SlidingUpPanelLayout.PanelState state) {
        panelLayout.setPanelState(state);
    }

    public void setTint(int tint) {
        // Tints the close button's background with one colour for all states.
        ViewCompat.setBackgroundTintList(findViewById(R.id.close_map), ColorStateList.valueOf(tint));
    }

    public PanelMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface MapReadyListener {
        void onMapReady();
    }
}
