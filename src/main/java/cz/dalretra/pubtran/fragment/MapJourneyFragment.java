/*
 * Draws a journey on a map and shows the user's position and compass heading. Each part's geometry
 * becomes a line module: walking parts are thin black lines, other parts are thick lines in the
 * part's colour. Thin translucent lines bridge gaps between consecutive parts, and dots mark the
 * ends of rides. The map surface may not exist yet, so setJourney and selectJourneyPart store the
 * request in journeyToSet and objectToZoomTo until onMapSurfaceCreated sets ready and replays it.
 * Every journey module is kept in journeyModules so the next journey can remove them first.
 * Location and compass updates start in onResume and stop in onPause.
 */
package cz.dalretra.pubtran.fragment;

import android.graphics.Color;
import android.os.Bundle;

import androidx.annotation.Nullable;

import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.JourneyPart;
import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.domain.JourneyPartWalk;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.utils.CompassController;
import cz.dalretra.pubtran.utils.Utils;
import cz.obrirel.libmapy.MapController;
import cz.obrirel.libmapy.MapFragmentV4;
import cz.obrirel.libmapy.MapStateChangeListener;
import cz.obrirel.libmapy.core.RectD;
import cz.obrirel.libmapy.core.jni.utils.Point;
import cz.obrirel.libmapy.location.AnuLocation;
import cz.obrirel.libmapy.location.AnuLocationChangeListener;
import cz.obrirel.libmapy.location.AnuLocationManager;
import cz.obrirel.libmapy.mapmodule.GpsLocationModule;
import cz.obrirel.libmapy.mapmodule.LineModule;
import cz.obrirel.libmapy.mapmodule.MapModule;
import cz.obrirel.libmapy.util.MapSpaceUtils;

import java.util.ArrayList;
import java.util.List;

import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

public class MapJourneyFragment
        extends MapFragmentV4
        implements MapStateChangeListener, AnuLocationChangeListener, CompassController.AnuCompassListener {

    /**
     * In dp; converted to pixels with Utils.dpToPx before use as an inset.
     */
    public static final int PADDING = 40;

    /**
     * Modules owned by the current journey; setJourney2 removes and clears them before drawing
     * another.
     */
    private List<MapModule> journeyModules = new ArrayList<>();
    /**
     * Next module order; each added module increments it, and setJourney2 resets it to 1000. Walk
     * and connector lines use order + 100 instead.
     */
    private short order = 1000;
    /**
     * True between onMapSurfaceCreated and onMapControllerDestroyed; while false, requests are
     * queued instead of touching the map controller.
     */
    private boolean ready = false;
    /**
     * Pending requests replayed by onMapSurfaceCreated; objectToZoomTo holds either a Journey or a
     * JourneyPart.
     */
    private Journey journeyToSet;
    private Object objectToZoomTo;
    /**
     * Insets in pixels passed to showSpace, so the zoomed area stays clear of overlapping UI.
     */
    private int leftInset;
    private int topInset;
    private int rightInset;
    private int bottomInset;
    private AnuLocationManager locationManager;
    private CompassController compassController;
    private GpsLocationModule gpsModule;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        locationManager = new AnuLocationManager(getActivity());
        locationManager.addOnMapLocationChangeListener(this);
        compassController = new CompassController(getActivity());
        gpsModule = new GpsLocationModule(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Utils.hasLocationPermission()) {
            locationManager.onResume();
            locationManager.enableLocationUpdates();
        }
        compassController.start();
        compassController.addCompassListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Utils.hasLocationPermission()) {
            locationManager.disableLocationUpdates();
            locationManager.onPause();
        }
        compassController.stop();
        compassController.removeCompassListener(this);
    }

    public void setJourney(Journey journey) {
        int padding = Utils.dpToPx(PADDING);
        setJourney(journey, padding, padding, padding, padding);
    }

    /**
     * Insets are stored before the branch, so a deferred zoom also uses them. When queued, a
     * pending JourneyPart target is not replaced. For example, selectJourneyPart(p) followed by
     * setJourney(j) before the surface exists draws j but zooms to p.
     */
    public void setJourney(Journey journey, int leftInset, int topInset, int rightInset, int bottomInset) {
        this.leftInset = leftInset;
        this.topInset = topInset;
        this.rightInset = rightInset;
        this.bottomInset = bottomInset;

        if (ready) {
            journeyToSet = null;
            objectToZoomTo = null;
            setJourney2(journey);
            if (journey != null) {
                zoomToJourney(journey);
            }
        } else {
            journeyToSet = journey;
            if (!(objectToZoomTo instanceof JourneyPart)) {
                objectToZoomTo = journey;
            }
        }
    }

    /**
     * A null journey just clears the map; otherwise the parts are drawn with order starting again
     * at 1000.
     */
    private void setJourney2(Journey journey) {
        MapController mapController = getMapController();
        for (MapModule mapModule : journeyModules) {
            mapController.removeMapModule(mapModule);
        }
        journeyModules.clear();
        order = 1000;

        if (journey == null) return;

        addJourneyParts(journey);
    }

    /**
     * All lines are added first and ride end dots afterwards, so the dots receive later order
     * values. Parts with no geometry are skipped without resetting previousLastPoint. For parts A,
     * B with no geometry, then C, a connector joins A's last point to C's first point.
     */
    private void addJourneyParts(Journey journey) {
        Point previousLastPoint = null;
        for (int i = 0; i < journey.getPartCount(); i++) {
            JourneyPart part = journey.getPart(i);
            if (part.getGeometry() == null || part.getGeometry().isEmpty()) continue;
            addJourneyPart(part, previousLastPoint);
            previousLastPoint = part.getGeometry().get(part.getGeometry().size() - 1);
        }
        for (int i = 0; i < journey.getPartCount(); i++) {
            JourneyPart part = journey.getPart(i);
            if (part instanceof JourneyPartRide
                    && part.getGeometry() != null && !part.getGeometry().isEmpty()) {
                addPoint(part, part.getGeometry().get(0));
                addPoint(part, part.getGeometry().get(part.getGeometry().size() - 1));
            }
        }
    }

    public void selectJourneyPart(JourneyPart part) {
        if (ready) {
            zoomToJourneyPart(part, true);
        } else {
            objectToZoomTo = part;
        }
    }

    /**
     * Collects the start and end points plus the geometry; if none exist it returns without moving
     * the map.
     */
    private void zoomToJourneyPart(JourneyPart part, boolean animated) {
        List<Point> points = new ArrayList<>();
        Point startPoint = part.getStartPoint();
        Point endPoint = part.getEndPoint();
        if (startPoint != null) points.add(startPoint);
        if (endPoint != null) points.add(endPoint);
        if (part.getGeometry() != null) {
            for (Point p : part.getGeometry()) {
                points.add(p);
            }
        }
        if (points.size() == 0) return;
        RectD space = MapSpaceUtils.computeSpaceForPoints(points);
        getMapController().showSpace(space, leftInset, topInset, rightInset, bottomInset, animated);
        getMapController().requestRenderDraw();
    }

    private void zoomToJourney(Journey journey) {
        List<Point> points = new ArrayList<>();
        Place start = journey.getStart();
        Place end = journey.getEnd();
        // A place without latitude is left out; its longitude is read only when latitude is
        // present.
        if (start.getLat() != null) points.add(new Point(start.getLat(), start.getLon()));
        if (end.getLat() != null) points.add(new Point(end.getLat(), end.getLon()));
        for (int i = 0; i < journey.getPartCount(); i++) {
            JourneyPart part = journey.getPart(i);
            if (part.hasCoords()) {
                    points.add(part.getStartPoint());
                    points.add(part.getEndPoint());
            }
            List<Point> geometry = part.getGeometry();
            if (geometry != null) {
                points.addAll(geometry);
            }
        }
        if (points.isEmpty()) return;
        RectD space = MapSpaceUtils.computeSpaceForPoints(points);
        getMapController().showSpace(space, leftInset, topInset, rightInset, bottomInset, true);
        getMapController().requestRenderDraw();
    }

    @Override
    public void onMapSurfaceCreated() {
        super.onMapSurfaceCreated();

        // Set even when not resumed; in that case the pending journey and zoom stay queued for a
        // later surface creation.
        ready = true;
        if (!isResumed()) return;

        // The GPS module is removed before being added again so it is not registered twice; order
        // 2000 sets it apart from journey modules, which start at 1000.
        gpsModule.disable();
        getMapController().removeMapModule(gpsModule);
        gpsModule.enable();
        gpsModule.setOrder((short) 2000);
        getMapController().addMapModule(gpsModule);

        // The journey is drawn before the zoom, so the zoom lands on the drawn lines.
        if (journeyToSet != null) {
            setJourney2(journeyToSet);
            journeyToSet = null;
        }
        if (objectToZoomTo instanceof JourneyPart) {
            zoomToJourneyPart((JourneyPart) objectToZoomTo, false);
            objectToZoomTo = null;
        } else if (objectToZoomTo instanceof Journey) {
            zoomToJourney((Journey) objectToZoomTo);
            objectToZoomTo = null;
        }
    }

    @Override
    public synchronized void onMapControllerDestroyed(MapController mapController) {
        super.onMapControllerDestroyed(mapController);
        ready = false;
    }

    /**
     * Walks are 4 wide in black at order + 100; other parts are 8 wide in the part colour at
     * order. When a previous part exists, a 4-wide line in 0x88000000 (half-transparent black)
     * joins its last point to this part's first point.
     */
    private void addJourneyPart(JourneyPart part, Point previousLastPoint) {
        if (part instanceof JourneyPartWalk) {
            LineModule lineModule = new LineModule(4, Color.BLACK, 0, 0, part.getGeometry());
            lineModule.setOrder((short) (order + 100));
            order += 1;
            journeyModules.add(lineModule);
            getMapController().addMapModule(lineModule);
        } else {
            LineModule lineModule = new LineModule(8, part.getColor(), 0, 0, part.getGeometry());
            lineModule.setOrder(order);
            order += 1;
            journeyModules.add(lineModule);
            getMapController().addMapModule(lineModule);
        }
        if (previousLastPoint != null) {
            ArrayList<Point> points = new ArrayList<>();
            points.add(previousLastPoint);
            points.add(part.getGeometry().get(0));
            LineModule lineModule = new LineModule(4, 0x88000000, 0, 0, points);
            lineModule.setOrder((short) (order + 100));
            order += 1;
            journeyModules.add(lineModule);
            getMapController().addMapModule(lineModule);
        }
    }

    /**
     * Two points 0.000001 degrees of longitude apart turn a 14-wide line into a dot at that spot.
     */
    private void addPoint(JourneyPart part, Point point) {
        ArrayList<Point> points = new ArrayList<>();
        points.add(point);
        points.add(new Point(point.lat, point.lon + 0.000001));
        LineModule lineModule = new LineModule(14, part.getColor(), 0, 0, points);
        lineModule.setOrder(order);
        order += 1;
        journeyModules.add(lineModule);
        getMapController().addMapModule(lineModule);
    }

    @Override
    public void onLocationChanged(AnuLocation anuLocation) {
        gpsModule.setPosition(anuLocation.getLatitude(), anuLocation.getLongitude(), anuLocation.getAccuracy());
    }

    @Override
    public void onLocationProvidersChanged() {
    }

    @Override
    public void onAzimuthChange(float v, float v1, float v2) {
        // The heading is ignored until the map surface exists; only the first of the three values
        // is used.
        if (!ready) return;
        gpsModule.setAzimut(v);
    }

    @Override
    public void onCompassVerified() {
        // The heading indicator is shown only after the compass reports itself verified.
        gpsModule.setAzimutIndicatorEnabled(true);
    }

    private static float bearingBetweenPoints(double lastLat, double lastLong, double thisLat, double thisLong) {
        double l = thisLong - lastLong;
        return (float) Math.toDegrees(atan2(sin(l) * cos(thisLat), cos(lastLat) * sin(thisLat) - sin(lastLat) * cos(thisLat) * cos(l)));
    }

}
