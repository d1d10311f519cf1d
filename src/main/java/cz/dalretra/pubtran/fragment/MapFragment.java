/*
 * Base map fragment that waits for the map to become usable and then runs setupMap once per view.
 * The map counts as usable when its context state is Resumed and its viewport has a nonzero width
 * and height. Both LiveData observers call checkReadyState, so whichever condition is met last
 * triggers setup. setupMap sets the locale and style, creates the GPS module and, when location
 * permission is held, feeds location updates into it. Subclasses that override setupMap call super
 * first, because gpsModule only exists afterwards.
 */
package cz.dalretra.pubtran.fragment;

import android.os.Bundle;
import android.view.View;

import cz.obrirel.libmapy.MapContext;
import cz.obrirel.libmapy.MapFragmentV4;
import cz.obrirel.libmapy.MapViewportState;
import cz.obrirel.libmapy.core.jni.StyleSetCfg;
import cz.obrirel.libmapy.location.AnuLocation;
import cz.obrirel.libmapy.location.LocationService;
import cz.obrirel.libmapy.mapmodule.GpsLocationModule;

import app.util.AppUtils;
import app.util.JourneyFormatter;

public class MapFragment extends MapFragmentV4 {

    /**
     * Null until setupMap runs.
     */
    protected GpsLocationModule gpsModule;

    /**
     * Most recent location fix. It stays null until the first update, and never gets one without
     * location permission.
     */
    public AnuLocation lastLocation;

    /**
     * Set to true once setupMap has run and reset when the view is destroyed, so setupMap runs
     * once per view.
     */
    boolean mapReady = false;

    private void onMapContextStateChanged(MapContext.MapContextState mapContextState) {
        checkReadyState();
    }

    private void onViewportChanged(MapViewportState mapViewportState) {
        checkReadyState();
    }

    private void onLocationChanged(AnuLocation location) {
        lastLocation = location;
        gpsModule.setPosition(location.getLatitude(), location.getLongitude(), location.getAccuracy());
    }

    /**
     * mapReady guards against a second setup when either LiveData emits again after readiness.
     */
    private void checkReadyState() {
        MapContext.MapContextState state = getMapContext().getMapContextState().getValue();
        MapViewportState mapViewportState = getMapContext().getMapViewportState().getValue();
        if (!mapReady &&
                (mapViewportState.width > 0) && (mapViewportState.height > 0) && (state == MapContext.MapContextState.Resumed)) {
            mapReady = true;
            setupMap();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getMapView().setPinchToRotateEnabled(true);

        // The observers are bound to the view lifecycle, so they stop when the view is destroyed
        // and are added again for a new view.
        getMapContext().getMapContextState().observe(getViewLifecycleOwner(), s -> onMapContextStateChanged(s));
        getMapContext().getMapViewportState().observe(getViewLifecycleOwner(), s -> onViewportChanged(s));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resetting the flag lets the next view repeat the setup against its new map.
        mapReady = false;
    }

    void setupMap() {
        String lang = getResources().getConfiguration().locale.getLanguage();
        getMapContext().setAppLocale(lang);

        StyleSetCfg.Attributes attrs = new StyleSetCfg.Attributes();
        // Night mode follows the app's dark theme when the style set is chosen.
        attrs.nightMode = JourneyFormatter.isDarkTheme(getContext());
        StyleSetCfg styleSetCfg = new StyleSetCfg("a_default", attrs);
        getMapContext().getStyleSetController().setStyleSet(styleSetCfg);

        // GPS module
        gpsModule = new GpsLocationModule(getContext(), getMapContext());
        getMapContext().getMapObjectController().addMapModule(gpsModule);

        // Without permission the GPS module is added but never given a position.
        if (AppUtils.hasLocationPermission()) {
            LocationService locationService = new LocationService(getContext());
            locationService.getLocation().observe(getViewLifecycleOwner(), location -> onLocationChanged(location));
        }
    }
}
