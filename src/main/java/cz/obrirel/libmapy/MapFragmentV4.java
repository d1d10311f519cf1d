/*
 * Hosts a MapView inside a fragment and ties its lifetime to the fragment's. The view is built in
 * onCreateView, started and stopped with resume and pause, and torn down in onDestroyView. Map
 * clicks come back through the listener methods, which show or hide a single popup that is created
 * lazily and bound to the current map context. Callers can defer work with whenRenderReadyRun.
 * Deferred actions wait in a queue that the viewport-state observer drains once the map reports it
 * is initialized.
 */
package cz.obrirel.libmapy;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;

import cz.obrirel.libmapy.core.jni.poi.MapPoi;
import cz.obrirel.libmapy.location.AnuLocation;
import cz.obrirel.libmapy.mapmodule.PopupDescription;
import cz.obrirel.libmapy.popup.Popup;
import cz.obrirel.libmapy.popup.PopupBuilder;
import cz.dalretra.pubtran.R;

import java.util.LinkedList;
import java.util.List;

public class MapFragmentV4 extends Fragment implements MapContext.OnMapClickListener {

    /**
     * MapView in fragment
     */
    private MapView mMapView;

    private Popup mPopup;

    /**
     * Save map state
     */
    private boolean mSaveMapState = true;

    /**
     * Actions waiting for the map to become ready, guarded by the fragment's monitor, which both
     * whenRenderReadyRun and the observer lock.
     */
    private LinkedList<Runnable> mGuardedActions;

    /**
     * Once the viewport reports initialized, takes the deferred actions out of the queue and runs
     * them, so each action runs at most once.
     */
    private Observer<MapViewportState> mViewportStateObserver = (state) -> {
        if (state.initialized) {
            List<Runnable> actions;
            // The copy is taken under the lock and the actions run outside it, so an action that
            // calls whenRenderReadyRun again adds to the emptied queue instead of changing the
            // list being iterated.
            synchronized (MapFragmentV4.this) {
                actions = new LinkedList<>(mGuardedActions);
                mGuardedActions.clear();
            }
            for (Runnable guardedAction : actions) {
                guardedAction.run();
            }
        }
    };

    public MapFragmentV4() {
        mGuardedActions = new LinkedList<>();
    }

    /**
     * Returns null before onCreateView and after onDestroyView; the field is read once into a
     * local so the check and the call use the same view.
     */
    public MapContext getMapContext() {
        MapView mapView = mMapView;
        if (mapView != null) {
            return mapView.getMapContext();
        }
        return null;
    }

    /**
     * Gets underlying map view
     *
     * @return map view
     */
    public MapView getMapView() {
        return mMapView;
    }

    /**
     * Built on first use against the current map context; the field is reset whenever the view is
     * created or destroyed, so a popup never outlives its MapView.
     */
    public Popup getPopup() {
        if (mPopup == null) {
            mPopup = new Popup(getContext(), getMapContext());
        }
        return mPopup;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops any actions queued before the fragment was created.
        mGuardedActions.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMapView = new MapView(getActivity());
        mPopup = null;
        // The save-state flag is applied only here, so setSaveMapState has an effect only if it is
        // called before the view is created.
        mMapView.setSaveState(mSaveMapState);
        mMapView.getMapContext().setOnMapClickListener(this);
        // observeForever is not tied to any lifecycle, so only the matching removeObserver in
        // onDestroyView stops these callbacks.
        mMapView.getMapContext().getMapViewportState().observeForever(mViewportStateObserver);
        return mMapView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mGuardedActions.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The listener and observer are detached before destroy so that no click or viewport
        // callback reaches the fragment once the view is gone.
        mMapView.getMapContext().setOnMapClickListener(null);
        mMapView.getMapContext().getMapViewportState().removeObserver(mViewportStateObserver);
        mMapView.destroy();
        mMapView = null;
        mPopup = null;
    }

    /**
     * Message about error in map initialization
     */
    protected void onMapComponentInitError() {
        (new AlertDialog.Builder(getActivity())).setTitle(R.string.title_map_component_error)
                .setMessage(R.string.notify_map_component_init_error).show();
    }

    @Override
    public void onMapLongClick(double x, double y) {
        // A long press gives WGS coordinates with altitude 0, and the same location serves both as
        // the popup position and as its payload.
        AnuLocation loc = AnuLocation.createLocationFromWGS(x, y, 0);
        getPopup().showPopup(new PopupBuilder(getMapContext(), getContext(), new PopupDescription(loc, 0, getString(R.string.poi_location), "", "", loc)));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Needs the view, which exists between onCreateView and onDestroyView.
        mMapView.stopMap();
    }

    @Override
    public void onPoisClick(List<MapPoi> poiList, AnuLocation location) {
        // Expects at least one POI. Several POIs give a group popup anchored at the first POI's
        // Mercator coordinates that carries the whole list; exactly one gives that POI's own title
        // and subtitles.
        if (poiList.size() > 1) {
            MapPoi firstPoi = poiList.get(0);

            getPopup().showPopup(new PopupBuilder(getMapContext(), getContext(),
                            new PopupDescription(AnuLocation.createLocationFromMercator(firstPoi.getLocationX(), firstPoi.getLocationY(), 0), 0,
                                    getString(R.string.caption_poi_group), "", "", poiList)));

        } else {
            MapPoi firstPoi = poiList.get(0);

            getPopup().showPopup(new PopupBuilder(getMapContext(), getContext(),
                            new PopupDescription(AnuLocation.createLocationFromMercator(firstPoi.getLocationX(), firstPoi.getLocationY(), 0), 0,
                                    firstPoi.getTitle(), firstPoi.getSubtitle(), firstPoi.getSubtitle2(), firstPoi)));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.startMap();
    }

    @Override
    public void onVoidClick(AnuLocation location) {
        getPopup().hidePopup();
    }

    /**
     * Sets save map state before first inner MapContext initialization
     *
     * @param saveMapState save map state flag
     */
    public void setSaveMapState(boolean saveMapState) {
        mSaveMapState = saveMapState;
    }

    /**
     * Registers runnable to execute when rendering is ready.
     *
     * @param runnable action to run when the rendering will be ready
     * @return true, if action will be run now, false, otherwise
     */
    public synchronized boolean whenRenderReadyRun(Runnable runnable) {
        // Runs the action at once when the map context's lifecycle is at least RESUMED. Otherwise,
        // including when no view exists, the action waits until the viewport observer reports
        // initialization.
        MapView mapView = mMapView;
        if (mapView != null && mapView.getMapContext().getLifecycleOwner().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            runnable.run();
            return true;
        }
        mGuardedActions.add(runnable);
        return false;
    }
}
