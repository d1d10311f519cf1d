/*
 * No-op implementations of the MapView.OnMapInteractionListener callbacks, so a subclass overrides
 * only the events it cares about.
 */
package cz.obrirel.libmapy.util;

import cz.obrirel.libmapy.MapView;

/**
 * The class is not abstract, so it can also be used directly as a listener that ignores every
 * callback shown here.
 */
public class BaseMapInteractionListener implements MapView.OnMapInteractionListener {

    @Override
    public void onMove() {

    }

    @Override
    public void onUserMapInteractionStart() {

    }

    @Override
    public void onUserMapInteractionEnd() {

    }

    @Override
    public void onPinchStart(double mercatorX, double mercatorY, double rotation) {

    }

    @Override
    public void onPinch(double scale, double mercatorX, double mercatorY, double startMercatorX, double startMercatorY, double rotation) {

    }

    @Override
    public void onPinchEnd() {

    }

    @Override
    public void onDistanceMeasured(double lat1, double lon1, double lat2, double lon2, double distance) {

    }

    @Override
    public void onPinchToRotate() {

    }

    @Override
    public void onZoomAction() {

    }
}
