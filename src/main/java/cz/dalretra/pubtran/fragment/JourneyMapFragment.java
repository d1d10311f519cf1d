/*
 * Draws a whole journey or a single ride on the map and frames it in view. The drawing covers
 * coloured route lines, stop circles and tappable stop markers. Calls made before mapReady is set
 * are kept in the pending fields. setupMap, which the base class runs once the map is ready,
 * replays them: first the overlay, then the zoom target. JourneyOverlay holds the map modules
 * together with a zoom range for each, and onMapSpaceChanged enables or disables each module as
 * the zoom changes. The orientation sensor runs between onResume and onPause and feeds its azimuth
 * to the GPS module once the map is ready.
 */
package cz.dalretra.pubtran.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.JourneyPart;
import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.domain.JourneyPartWalk;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.RouteItem;
import cz.obrirel.libmapy.MapContext;
import cz.obrirel.libmapy.controller.MapObjectController;
import cz.obrirel.libmapy.controller.MapSpaceController;
import cz.obrirel.libmapy.core.MapSpaceInfo;
import cz.obrirel.libmapy.core.jni.mapobject.NTexturedObject;
import cz.obrirel.libmapy.core.jni.poi.MapPoi;
import cz.obrirel.libmapy.core.jni.utils.Point;
import cz.obrirel.libmapy.location.AnuLocation;
import cz.obrirel.libmapy.mapmodule.CircleModule;
import cz.obrirel.libmapy.mapmodule.LineModule;
import cz.obrirel.libmapy.mapmodule.MapModule;
import cz.obrirel.libmapy.mapmodule.PopupDescription;
import cz.obrirel.libmapy.mapmodule.image.ImageModule;
import cz.obrirel.libmapy.popup.PopupBuilder;
import cz.obrirel.libmapy.util.MapSpaceUtils;

import app.util.AppUtils;
import app.util.OrientationSensor;
import app.util.TimeUtils;
import app.util.ViewFinder;

import java.util.ArrayList;
import java.util.List;

public class JourneyMapFragment extends MapFragment implements MapContext.OnMapSpaceChangedListener, OrientationSensor.OrientationListener {

    /**
     * Overlay source replayed in setupMap. It takes priority over pendingRide, so showRide clears
     * it.
     */
    private Journey pendingJourney;
    /**
     * Holds either a Journey or a JourneyPart, and setupMap picks the zoom by its type. A stored
     * part is not overwritten by showJourneyWithPadding.
     */
    private Object pendingTarget;
    private JourneyPartRide pendingRide;
    /**
     * Overlay most recently built. Each update removes its modules from the map before a new
     * overlay replaces it.
     */
    private JourneyOverlay journeyOverlay;

    /**
     * Padding in pixels for journey zooms, set by showJourneyWithPadding. zoomToPart ignores it
     * and uses a fixed 40.
     */
    private int paddingLeft;
    private int paddingRight;
    private int paddingTop;
    private int paddingBottom;

    private OrientationSensor orientationSensor;

    /**
     * Entry point for the click listener when exactly one POI was hit.
     */
    static void handlePoiClick(JourneyMapFragment journeyMapFragment, MapPoi mapPoi) {
        journeyMapFragment.showPoiPopup(mapPoi);
    }

    /**
     * i is the tapped row, which matches the index into pois used by the chooser adapter.
     */
    private void onPoiChosen(List pois, DialogInterface dialogInterface, int i) {
        showPoiPopup((MapPoi) pois.get(i));
    }

    private void zoomToPoints(List<Point> points) {
        MapSpaceController mapSpaceController = getMapContext().getMapSpaceController();
        mapSpaceController.showViewportSpace(MapSpaceUtils.computeViewportSpace(mapSpaceController, points),
                paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * The old overlay is always taken off first, so passing null just clears the map.
     */
    private void updateJourneyOverlay(Journey journey) {
        if (journeyOverlay != null) {
            journeyOverlay.removeFromMap();
        }
        if (journey == null) {
            return;
        }
        journeyOverlay = new JourneyOverlay(journey);
        journeyOverlay.addToMap();
    }

    /**
     * The popup is placed at the POI's Mercator coordinates and carries no image.
     */
    private void showPoiPopup(MapPoi mapPoi) {
        // Create a PopupDescription, use the fields you like.
        PopupDescription description = new PopupDescription(
                AnuLocation.createLocationFromMercator(mapPoi.getLocationX(), mapPoi.getLocationY(), 0),
                mapPoi.getId(),
                mapPoi.getTitle(),       // Title
                mapPoi.getSubtitle(),    // Description line 1
                mapPoi.getSubtitle2(),   // Description line 2
                null     // WebResource (image)
        );

        // Show the pop-up
        getPopup().showPopup(new PopupBuilder(getMapContext(), getContext(), description));
    }

    /**
     * Gathers every known coordinate: start and end places that have a latitude, the start and end
     * of each part with coords, and all part geometries. A place's latitude alone is checked, and
     * its longitude is used with it.
     */
    private void zoomToJourney(Journey journey) {
        List<Point> points = new ArrayList<>();

        Place start = journey.getStart();
        Place end = journey.getEnd();
        if (start.getLat() != null) {
            points.add(new Point(start.getLat(), start.getLon()));
        }
        if (end.getLat() != null) {
            points.add(new Point(end.getLat(), end.getLon()));
        }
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

        // With no coordinates at all the camera is left unchanged.
        if (points.isEmpty()) {
            return;
        }

        // delay to run layout first
        new Handler().postDelayed(() -> {
            // The padding fields are read when this runs, 100 ms later. A padding change made in
            // between therefore applies to this zoom.
            zoomToPoints(points);
        }, 100);
    }

    /**
     * Frames one part immediately, without the layout delay used for journeys. Null start or end
     * points are skipped.
     */
    private void zoomToPart(JourneyPart part) {
        List<Point> points = new ArrayList<>();

        Point startPoint = part.getStartPoint();
        Point endPoint = part.getEndPoint();
        if (startPoint != null) {
            points.add(startPoint);
        }
        if (endPoint != null) {
            points.add(endPoint);
        }
        List<Point> geometry;
        if (part instanceof JourneyPartRide) {
            // For a ride this uses fullGeometry, the same list that addRide draws as the grey
            // shadow, so the view covers more than getGeometry.
            geometry = ((JourneyPartRide) part).fullGeometry;
        } else {
            geometry = part.getGeometry();
        }
        if (geometry != null) {
            for (Point p : geometry) {
                points.add(p);
            }
        }

        if (points.size() == 0) {
            return;
        }

        MapSpaceController mapSpaceController = getMapContext().getMapSpaceController();
        mapSpaceController.showViewportSpace(MapSpaceUtils.computeViewportSpace(mapSpaceController, points), 40, 40, 40, 40);
    }

    /**
     * Before the map is ready only the zoom target is stored, and the overlay is left as it is.
     */
    public void showPart(JourneyPart part) {
        if (mapReady) {
            zoomToPart(part);
        } else {
            pendingTarget = part;
        }
    }

    public void showJourney(Journey journey) {
        // 40 dp is converted to pixels and used on all four sides.
        int p = AppUtils.dpToPx(40);
        showJourneyWithPadding(journey, p, p, p, p);
    }

    public void showJourneyWithPadding(Journey journey, int left, int top, int right, int bottom) {
        // The padding is stored even when the map is not ready, so a zoom replayed later in
        // setupMap uses it.
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;

        if (mapReady) {
            updateJourneyOverlay(journey);
            if (journey != null) {
                zoomToJourney(journey);
            }
        } else {
            pendingJourney = journey;
            // Example: calling showPart(p) and then showJourney(j) before readiness draws j's
            // overlay but zooms to p.
            if (!(pendingTarget instanceof JourneyPart)) {
                pendingTarget = journey;
            }
        }
    }

    public void showRide(JourneyPartRide ride) {
        if (mapReady) {
            updateRideOverlay(ride);
            if (ride != null) {
                zoomToPart(ride);
            }
        } else {
            pendingRide = ride;
            // pendingJourney is cleared because setupMap would otherwise draw it in place of the
            // ride.
            pendingJourney = null;
            pendingTarget = ride;
        }
    }

    /**
     * Builds a single-ride overlay with the whole route shown behind the ridden part. A null ride
     * leaves the map with no overlay.
     */
    public void updateRideOverlay(JourneyPartRide ride) {
        if (journeyOverlay != null) {
            journeyOverlay.removeFromMap();
        }

        if (ride == null) {
            return;
        }
        journeyOverlay = new JourneyOverlay(ride);
        journeyOverlay.addToMap();
    }

    @SuppressWarnings("unchecked")
    void showPoiChooser(List pois) {
        // getItem returns null, so each row reads its MapPoi straight from pois by position. Row
        // views are reused when Android passes one in.
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return pois.size();
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                MapPoi p = (MapPoi) pois.get(i);
                if (view == null) {
                    view = getLayoutInflater().inflate(R.layout.item_poi, viewGroup, false);
                }
                ViewFinder.findViewOfClass(TextView.class, view, R.id.title).setText(p.getTitle());
                ViewFinder.findViewOfClass(TextView.class, view, R.id.subtitle).setText(p.getSubtitle());
                return view;
            }
        };

        AlertDialog.Builder ab = new AlertDialog.Builder(getContext());
        ab.setAdapter(adapter, (dialogInterface, i) -> onPoiChosen(pois, dialogInterface, i));
        ab.show();
    }

    @Override
    public void onOrientationChanged(float azimuth) {
        // gpsModule is created in setupMap, so azimuth updates that arrive earlier are dropped.
        if (!mapReady) {
            return;
        }
        gpsModule.setAzimuth(azimuth);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The sensor lives with the fragment. It is started in onResume and stopped in onPause.
        orientationSensor = new OrientationSensor(getActivity());
        orientationSensor.setListener(this);
    }

    @Override
    public void onMapSpaceChanged(MapSpaceInfo mapSpaceInfo) {
        // Each module's visibility is recomputed from its own zoom range on every camera change.
        if (journeyOverlay != null) {
            journeyOverlay.updateZoomVisibility(mapSpaceInfo.getFloatZoom());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        orientationSensor.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        orientationSensor.start();
    }

    @Override
    void setupMap() {
        super.setupMap();

        gpsModule.setOrder((short) 20000);
        gpsModule.setAzimutIndicatorEnabled(true);

        if (pendingJourney != null) {
            updateJourneyOverlay(pendingJourney);
            pendingJourney = null;
        } else if (pendingRide != null) {
            updateRideOverlay(pendingRide);
            pendingRide = null;
        }
        if (pendingTarget instanceof JourneyPart) {
            zoomToPart((JourneyPart) pendingTarget);
            pendingTarget = null;
        } else if (pendingTarget instanceof Journey) {
            zoomToJourney((Journey) pendingTarget);
            pendingTarget = null;
        }

        getMapContext().getMapSpaceController().addOnMapSpaceChangedListener(this);
        MapContext.OnMapClickListener mapClickListener = new MapContext.OnMapClickListener() {

            @Override
            public void onVoidClick(AnuLocation location) {
                getPopup().hidePopup();
            }

            @Override
            public void onPoisClick(List list, AnuLocation location) {
                // A single hit opens its popup directly, and several hits open the chooser dialog.
                if (list.size() == 1) {
                    JourneyMapFragment.handlePoiClick(JourneyMapFragment.this, (MapPoi) list.get(0));
                } else {
                    showPoiChooser(list);
                }
            }

            @Override
            public void onMapLongClick(double d, double d1) {

            }
        };
        getMapContext().setOnMapClickListener(mapClickListener);
    }

    /**
     * Builds its map modules in a constructor without touching the map; addToMap and removeFromMap
     * attach or detach them all. The three lists are parallel: minZooms and maxZooms at index i
     * give the visible zoom range of modules at index i. Every module is added through
     * addModuleWithRange to keep the lists aligned.
     */
    private class JourneyOverlay {

        private List<MapModule> modules = new ArrayList<>();

        // zoom range in which the module at the same index is shown
        private List<Double> minZooms = new ArrayList<>();
        private List<Double> maxZooms = new ArrayList<>();

        private void addCircle(Point p, double size, double borderSize, int color, int order, int borderOrder) {
            // A range of 0 to Double.MAX_VALUE means the circle is enabled at every zoom the map
            // reports.
            addCirclePair(p, size, borderSize, color, order, borderOrder, 0, Double.MAX_VALUE);
        }

        /**
         * Draws a coloured circle of the given size plus a white circle of borderSize at
         * borderOrder, both sharing the same zoom range.
         */
        private void addCirclePair(Point p, double size, double borderSize, int color, int order, int borderOrder, double minZoom, double maxZoom) {
            addCircleModule(p, size, color, order, minZoom, maxZoom);
            addCircleModule(p, borderSize, 0xffffffff, borderOrder, minZoom, maxZoom);
        }

        private void addCircleModule(Point p, double size, int color, int order, double minZoom, double maxZoom) {
            CircleModule m;
            m = new CircleModule(color, 0, 0, 1);
            m.setSize((float) size);
            m.setPosition(p.lat, p.lon);
            m.setOrder((short) order);
            addModuleWithRange(m, minZoom, maxZoom);
        }

        private void addModule(MapModule m) {
            addModuleWithRange(m, 0, Double.MAX_VALUE);
        }

        public void addToMap() {
            MapObjectController moc = getMapContext().getMapObjectController();
            for (MapModule m : modules) {
                moc.addMapModule(m);
            }
        }

        /**
         * Single-ride overlay with base order 1000 and the whole route shown.
         */
        JourneyOverlay(JourneyPartRide ride) {
            addRide(ride, (short) 1000, true);
        }

        JourneyOverlay(Journey journey) {
            Point pendingPoint = null;
            for (int i = 0; i < journey.getPartCount(); i++) {
                JourneyPart part = journey.getPart(i);
                if (part.getGeometry() == null || part.getGeometry().isEmpty()) {
                    pendingPoint = null;
                    continue;
                }
                if (pendingPoint != null) {
                    addTransferLine(pendingPoint, part.getGeometry().get(0), 800 + i);
                }
                if (part instanceof JourneyPartRide) {
                    addRide((JourneyPartRide) part, (short) (1000 + i * 100), false);
                } else if (part instanceof JourneyPartWalk) {
                    addWalkLine(part, 900 + i);
                }
                pendingPoint = part.getGeometry().get(part.getGeometry().size() - 1);
            }
        }

        private void addModuleWithRange(MapModule m, double minZoom, double maxZoom) {
            modules.add(m);
            minZooms.add(minZoom);
            maxZooms.add(maxZoom);
        }

        /**
         * Draws the grey full route only when showWholeRoute is set, using order baseOrder. The
         * coloured ridden geometry uses baseOrder+50.
         */
        private void addRide(JourneyPartRide ride, short baseOrder, boolean showWholeRoute) {
            int color = ride.getColor(getContext());
            short order;
            if (showWholeRoute) {
                int shadowColor = 0xff999999;
                LineModule shadow = new LineModule(6, shadowColor, 0, 0, ride.fullGeometry, LineModule.Layer.UserObject);
                shadow.setOrder(baseOrder);
                addModule(shadow);
            }

            LineModule lineModule = new LineModule(6, color, 0, 0, ride.getGeometry(), LineModule.Layer.UserObject);
            lineModule.setOrder((short) (baseOrder + 50));
            addModule(lineModule);

            // Stops from startStopIndex through endStopIndex are internal. They use the ride
            // colour at baseOrder+51, with a border at +52. Other stops are grey at +1, with a
            // border at +2, and only appear when the whole route is shown.
            for (int j = 0; j < ride.route.size(); j++) {
                boolean isEndpoint = (j == 0) || (j == ride.startStopIndex) || (j == ride.endStopIndex) || (j == ride.route.size() - 1);
                boolean isInternal = (j >= ride.startStopIndex) && (j <= ride.endStopIndex);

                order = (short) (baseOrder + (isInternal ? 51 : 1));
                int lineColor = isInternal ? color : 0xff999999;
                if (!showWholeRoute && !isInternal) {
                    continue;
                }
                RouteItem item = ride.route.get(j);
                Point p = new Point(item.getLat(), item.getLon());
                // Endpoint stops get one size-6 circle visible at every zoom. Other stops switch
                // between size 3 (zoom 8.5–10), size 4 (10–12.5) and size 5 (from 12.5). Both
                // bounds are inclusive, so at exactly zoom 10 the size-3 and size-4 circles are
                // both enabled.
                if (isEndpoint) {
                    addCircle(p, 6, 3, lineColor, order, order + 1);
                } else {
                    addCirclePair(p, 3, 1.5, lineColor, order, order + 1, 8.5, 10);
                    addCirclePair(p, 4, 2.0, lineColor, order, order + 1, 10, 12.5);
                    addCirclePair(p, 5, 2.5, lineColor, order, order + 1, 12.5, Double.MAX_VALUE);
                }
                addStopMarker(p, item, j == 0, j == ride.route.size() - 1, ride);
            }
        }

        /**
         * isFirst and isLast refer to the first and last stop of the whole route, not the ride's
         * start and end stops. The first stop shows its departure time and the last its arrival
         * time, and any other stop uses item.formatTime.
         */
        private void addStopMarker(Point point, RouteItem item, boolean isFirst, boolean isLast, JourneyPartRide ride) {
            // RouteItem.FLAG_ACCESSIBLE marks a barrier-free stop
            boolean isAccessible = item.getNotes().containsKey(RouteItem.FLAG_ACCESSIBLE);
            String time;
            if (isFirst) {
                time = TimeUtils.formatTime(item.getDepartureTime(), false);
            } else if (isLast) {
                time = TimeUtils.formatTime(item.getArrivalTime(), true);
            } else {
                time = item.formatTime();
            }
            // Appends the wheelchair symbol to stop names marked with RouteItem.FLAG_ACCESSIBLE.
            String title = item.getStopName() + (isAccessible ? " \u267f" : "");
            // Popup second line, for example "12:05 | " followed by the ride's long name.
            String details = time + " | " + ride.getLongName();

            ImageModule touchArea = new ImageModule(getContext(),
                    R.drawable.map_touch_area,
                    NTexturedObject.SizeMode.PixelSize,
                    NTexturedObject.OrientationMode.ToUser,
                    "map_touch_area");
            // The touch area sits on the stop. A tap opens a popup at the stop's WGS position with
            // id -1.
            touchArea.setPosition(point.lat, point.lon);
            touchArea.setOnMapModuleClickListener(new MapModule.OnMapModuleClickListener() {
                @Override
                public boolean onClick(MapModule mapModule, double v, double v1) {
                    {
                        // Create a PopupDescription, use the fields you like.
                        PopupDescription description = new PopupDescription(
                                AnuLocation.createLocationFromWGS(point.lat, point.lon, 0),
                                -1,
                                title,  // Title
                                details, // Description line 1
                                null, // Description line 2
                                null  // WebResource (image)
                        );

                        // Show the pop-up
                        getPopup().showPopup(new PopupBuilder(getMapContext(), getContext(), description));
                    }
                    return true;
                }

                @Override
                public boolean onLongClick(MapModule mapModule, double v, double v1) {
                    return false;
                }
            });

            // The touch area becomes active from zoom 8.5, the lowest zoom at which the smallest
            // stop circles appear.
            addModuleWithRange(touchArea, 8.5, Double.MAX_VALUE);
        }

        /**
         * A straight two-point line in the walk-transfer colour, joining the gap between
         * consecutive parts.
         */
        private void addTransferLine(Point from, Point to, int order) {
            int color = ContextCompat.getColor(getContext(), R.color.map_walk_2);
            List<Point> points = new ArrayList<>();
            points.add(from);
            points.add(to);
            LineModule m = new LineModule(4, color, 0, 0, points, LineModule.Layer.UserObject);
            m.setOrder((short) order);
            addModule(m);
        }

        /**
         * Draws a walk part's geometry as a 4-wide line in the walk colour.
         */
        public void addWalkLine(JourneyPart part, int order) {
            int color = ContextCompat.getColor(getContext(), R.color.map_walk);
            LineModule lineModule = new LineModule(4, color, 0, 0, part.getGeometry(), LineModule.Layer.UserObject);
            lineModule.setOrder((short) order);
            addModule(lineModule);
        }

        public void removeFromMap() {
            MapObjectController moc = getMapContext().getMapObjectController();
            for (MapModule m : modules) {
                moc.removeMapModule(m);
            }
        }

        /**
         * Both bounds are inclusive. Modules added with the range 0 to MAX stay enabled at any
         * zoom of 0 or more.
         */
        public void updateZoomVisibility(float zoom) {
            for (int i = 0; i < modules.size(); i++) {
                boolean shouldDisplay = (zoom >= minZooms.get(i)) && (zoom <= maxZooms.get(i));
                if (shouldDisplay) {
                    modules.get(i).enable();
                } else {
                    modules.get(i).disable();
                }
            }
        }
    }
}
