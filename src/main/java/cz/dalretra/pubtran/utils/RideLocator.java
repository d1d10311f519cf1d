/*
 * Estimates where a vehicle is along a ride's geometry and how late it runs. Geometry points are
 * projected with spherical Mercator and scaled so that one grid unit is about 100 m near latitude
 * 50. Each segment is indexed under the grid squares it crosses, and cumulative metres are stored
 * per vertex. Stops are placed by snapping them to the nearest segment, and a TimeDistanceMap
 * models scheduled progress between them. Route data is built once and kept in an LRU cache.
 * projectedPosition snaps a GPS fix to the route and converts that distance to schedule time. It
 * then advances by the elapsed time and converts back to a distance and a fractional stop index.
 */
package cz.dalretra.pubtran.utils;

import android.location.Location;
import android.util.LruCache;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.util.TimetableCache;

import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.domain.RouteItem;
import cz.obrirel.libmapy.core.jni.utils.Point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RideLocator {
    /**
     * One grid unit equals this many metres after scaling; grid distances are multiplied by it to
     * get metres.
     */
    private static final double GRID_SPACING = 100;
    /**
     * Snap tolerance in metres: fixes or stops farther than this from every nearby segment get no
     * position.
     */
    private static final double MAXIMUM_DISTANCE = 100;
    /**
     * cos(50°) ≈ 0.643 shrinks Mercator metres to near-ground metres around latitude 50°.
     * Elsewhere, distances are off by the ratio of the cosines.
     */
    private static final double MERCATOR_SCALE_PRAGUE = Math.cos(Math.toRadians(50));

    /**
     * Keyed by cacheKey and holding at most 30 entries, so a ride's route data is reused while its
     * key stays among the 30 most recently used.
     */
    private static LruCache<Double, RouteData> cache = new LruCache<>(30);

    public static Position projectedPosition(JourneyPartRide ride, Location busLocation, long projectedToTime) {
        double lat = busLocation.getLatitude();
        double lon = busLocation.getLongitude();
        // Seconds from the fix to the target time; positive when projecting ahead of the fix.
        double elapsedTimeSecs = (projectedToTime - busLocation.getTime()) / 1000d;

        RouteData routeData = getRouteData(ride);
        if (routeData == null) {
            TimetableCache.logAsync("Failed to get route data");
            return null;
        }

        double[] stopPositions = routeData.stopPositions;

        // Metres along the geometry from its first vertex to the snapped fix.
        Double traveledDistance = position(ride, lat, lon, routeData.grid, routeData.distances);
        if (traveledDistance == null) {
            TimetableCache.logAsync("Failed to determine position");
            return null;
        }

        // interpolate with respect to time
        Double startTime = routeData.timeDistanceMap.getTime(traveledDistance);
        if (startTime == null) {
            TimetableCache.logAsync("Failed to extrapolate position");
            return null;
        }
        // startTime is the modelled number of seconds after departure at which the schedule
        // reaches the fix's distance. Adding the elapsed seconds and mapping back gives the
        // distance expected at the target time, with the vehicle assumed to keep to the modelled
        // profile.
        Double distanceAtProjectedTime = routeData.timeDistanceMap.getDistance(startTime + elapsedTimeSecs);
        if (distanceAtProjectedTime == null) {
            TimetableCache.logAsync("Failed to extrapolate position");
            return null;
        }

        Double projectedIndex = null; // position between two stops interpolated (stops indices only!)
        // Finds the first pair of stops bracketing the distance and interpolates between them.
        // Example: stops at 0, 400 and 1000 m with a distance of 700 give 1 + 300/600 = 1.5.
        for (int i = 0; i < stopPositions.length - 1; i++) {
            if (distanceAtProjectedTime >= stopPositions[i] && distanceAtProjectedTime <= stopPositions[i + 1]) {
                projectedIndex = i + (distanceAtProjectedTime - stopPositions[i]) / (stopPositions[i + 1] - stopPositions[i]);
                break;
            }
        }

        // clamp positions outside the span of the stops
        if (distanceAtProjectedTime < stopPositions[0]) {
            projectedIndex = 0d;
        } else if (distanceAtProjectedTime > stopPositions[stopPositions.length - 1]) {
            projectedIndex = (double) (stopPositions.length - 1);
        }

        // Reached only when no adjacent pair brackets the distance and it is not outside the span,
        // for example when stop positions are not ascending. The values are logged to Crashlytics
        // and an exception is recorded.
        if (projectedIndex == null) {
            FirebaseCrashlytics.getInstance().log("projectedPosition: " + distanceAtProjectedTime);
            FirebaseCrashlytics.getInstance().log("span: " + stopPositions[0] + " - " + stopPositions[stopPositions.length - 1]);
            FirebaseCrashlytics.getInstance().log("route name: " + ride.getLongName());
            FirebaseCrashlytics.getInstance().recordException(new Exception("projectedIndex is null, which should never happen"));
            return null;
        }

        // Seconds from scheduled departure to the fix, minus the scheduled time for that point, is
        // the delay. Example: a fix 300 s after departure at a point the model reaches at 240 s
        // gives 60, shown as "1 min 0 s". Early vehicles give negative values, which take the
        // seconds branch, such as "-30 s".
        double actualTimeSecs = (busLocation.getTime() - ride.getDepartureTime()) / 1000d;
        double delay = actualTimeSecs - startTime;
        String delayStr;
        if (delay < 60) {
            delayStr = (int) delay + " s";
        } else {
            delayStr = (int) (delay / 60) + " min " + ((int) (delay % 60)) + " s";
        }

        // Both percentages are relative to the last stop's position and are used only for the log
        // line.
        double progressDistance = 100 * traveledDistance / stopPositions[stopPositions.length - 1];
        double progressTime = 100 * distanceAtProjectedTime / stopPositions[stopPositions.length - 1];
        TimetableCache.logAsync("Progress: %.0f%% / %.0f%%, delay: %s", progressDistance, progressTime, delayStr);
        // The position field is the snapped distance at the fix time, not at the projected time;
        // only projectedIndex reflects the projection.
        return new Position(delay, projectedIndex, traveledDistance);
    }

    public static Double position(JourneyPartRide ride, double lat, double lon) {
        RouteData routeData = getRouteData(ride);
        if (routeData == null) {
            return null;
        }
        return position(ride, lat, lon, routeData.grid, routeData.distances);
    }

    /**
     * Looks up segment indices in the 3×3 block of squares around the point, which covers at least
     * one grid unit (100 m) in every direction and so matches MAXIMUM_DISTANCE. It then keeps the
     * nearest segment. A segment listed in several squares is measured more than once; only the
     * minimum matters.
     */
    private static Double position(JourneyPartRide ride, double lat, double lon, Map<String, List<Integer>> routeGrid, double[] distanceArr) {
        double[] arr = RideLocator.latLonToGrid(lat, lon);

        List<Integer> segments = new ArrayList<>();
        for (int x = (int) arr[0] - 1; x <= (int) arr[0] + 1; x++) {
            for (int y = (int) arr[1] - 1; y <= (int) arr[1] + 1; y++) {
                List<Integer> square = routeGrid.get(RideLocator.squareKey(x, y));
                if (square != null) {
                    segments.addAll(square);
                }
            }
        }

        double minDistance = Double.POSITIVE_INFINITY;
        int minIndex = -1;
        List<Point> geometry = ride.getGeometry();
        for (int index : segments) {
            Point p1 = geometry.get(index);
            Point p2 = geometry.get(index + 1);
            double[] gridP1 = RideLocator.latLonToGrid(p1.lat, p1.lon);
            double[] gridP2 = RideLocator.latLonToGrid(p2.lat, p2.lon);
            double distance = distanceToSegment(arr[0], arr[1], gridP1[0], gridP1[1], gridP2[0], gridP2[1]);
            // Strict comparison keeps the first-listed segment when distances tie.
            if (distance < minDistance) {
                minDistance = distance;
                minIndex = index;
            }
        }

        // minDistance is in grid units: 0.8 (80 m) is accepted, while 1.2 (120 m) returns null. An
        // empty neighbourhood also returns null.
        if (minIndex == -1 || minDistance * GRID_SPACING > MAXIMUM_DISTANCE) {
            return null;
        }

        Point p1 = geometry.get(minIndex);
        Point p2 = geometry.get(minIndex + 1);
        double[] gridP1 = latLonToGrid(p1.lat, p1.lon);
        double[] gridP2 = latLonToGrid(p2.lat, p2.lon);
        double positionOnSegment = positionOnSegment(arr[0], arr[1], gridP1[0], gridP1[1], gridP2[0], gridP2[1]);
        // Example: a segment starting at 500 m with a foot of 0.3 grid units along it gives 530 m.
        return distanceArr[minIndex] + positionOnSegment * GRID_SPACING;
    }

    /**
     * On a cache miss, builds grid, vertex distances, stop positions and time map in that order,
     * because stops are snapped with the grid and distances. If any stop is out of range, returns
     * null and caches nothing, so the next call tries again.
     */
    private static RouteData getRouteData(JourneyPartRide ride) {
        double key = cacheKey(ride);
        RouteData routeData = cache.get(key);
        if (routeData == null) {
            Map<String, List<Integer>> routeGrid = createGrid(ride);
            double[] distances = createDistanceArray(ride);
            double[] stopDistances = determineStopPositions(ride, routeGrid, distances);
            if (stopDistances == null) {
                return null;
            }
            // Uses the same inclusive start-to-end stop range as determineStopPositions, so the
            // i-th route item lines up with the i-th stop distance.
            List<RouteItem> sublist = ride.getRoute().subList(ride.getStartStopIndex(), ride.getEndStopIndex() + 1);
            TimeDistanceMap timeDistanceMap = new TimeDistanceMap(sublist, stopDistances);

            routeData = new RouteData(routeGrid, distances, stopDistances, timeDistanceMap);
            cache.put(key, routeData);
        }
        return routeData;
    }

    /**
     * Maps each square key to the indices i of the segments from vertex i to i+1 that pass through
     * that square. Every square returned by findIntersectingSquares for a segment gets its index.
     */
    public static Map<String, List<Integer>> createGrid(JourneyPartRide ride) {
        double lat;
        double lon;
        double[] p1;
        double[] p2;

        List<Point> geometry = ride.getGeometry();
        Map<String, List<Integer>> routeGrid = new HashMap<>();
        for (int i = 0; i < geometry.size() - 1; i++) {
            lat = geometry.get(i).lat;
            lon = geometry.get(i).lon;
            p1 = latLonToGrid(lat, lon);
            lat = geometry.get(i + 1).lat;
            lon = geometry.get(i + 1).lon;
            p2 = latLonToGrid(lat, lon);
            List<int[]> intersectingSquares = findIntersectingSquares(p1, p2);

            for (int j = 0; j < intersectingSquares.size(); j++) {
                String key = squareKey(intersectingSquares.get(j)[0], intersectingSquares.get(j)[1]);
                List<Integer> list = routeGrid.get(key);
                if (list == null) list = new ArrayList<>();
                list.add(i);
                routeGrid.put(key, list);
            }
        }
        return routeGrid;
    }

    /**
     * Squares are keyed as "x-y" strings so integer pairs can serve as HashMap keys.
     */
    private static String squareKey(int x, int y) {
        return x + "-" + y;
    }

    /**
     * Returns how far along the segment the perpendicular foot lies, clamped to the segment and in
     * input units. Example: the segment (0,0)–(2,0) with the point (1.5,1) gives t = 0.75 and the
     * result 1.5. A zero-length segment gives 0.
     */
    private static double positionOnSegment(double x, double y, double x1, double y1, double x2, double y2) {
        double l2 = distanceSquared(x1, y1, x2, y2);
        if (l2 == 0) return 0;
        double t = ((x - x1) * (x2 - x1) + (y - y1) * (y2 - y1)) / l2;
        t = Math.max(0, Math.min(1, t));
        return t * Math.sqrt(l2);
    }

    /**
     * Uses the same clamped projection as positionOnSegment but returns the distance to the foot.
     * With the example above, the foot is (1.5,0) and the result is 1. A zero-length segment falls
     * back to the point distance.
     */
    private static double distanceToSegment(double x, double y, double x1, double y1, double x2, double y2) {
        double l2 = distanceSquared(x1, y1, x2, y2);
        if (l2 == 0) return distance(x, y, x1, y1);
        double t = ((x - x1) * (x2 - x1) + (y - y1) * (y2 - y1)) / l2;
        t = Math.max(0, Math.min(1, t));
        return distance(x, y, x1 + t * (x2 - x1), y1 + t * (y2 - y1));
    }

    private static double distance(double x1, double y1, double x2, double y2) {
        return Math.sqrt(pow2(x1 - x2) + pow2(y1 - y2));
    }

    private static double distanceSquared(double x1, double y1, double x2, double y2) {
        return pow2(x1 - x2) + pow2(y1 - y2);
    }

    /**
     * Spherical Mercator (x = R·lon, y = R·artanh(sin lat)), then scaled by cos 50° and divided by
     * GRID_SPACING. Example: longitude 14.4° gives 6378137 × 0.2513 ≈ 1,603,000 m, then × 0.643 /
     * 100 ≈ 10,304 grid units.
     */
    public static double[] latLonToGrid(double lat, double lon) {
        double latRad = Math.toRadians(lat);
        double lonRad = Math.toRadians(lon);

        double R = 6378137;
        double a = R * lonRad;
        double b = R * artanh(Math.sin(latRad));

        return new double[] {a * MERCATOR_SCALE_PRAGUE / GRID_SPACING, b * MERCATOR_SCALE_PRAGUE / GRID_SPACING};
    }

    /**
     * Defined for |x| < 1; a latitude of ±90° makes sin equal ±1 and gives an infinite result.
     */
    private static double artanh(double x) {
        return Math.log((1 + x) / (1 - x)) / 2.0;
    }

    /**
     * Walks from the square holding p1 to the square holding p2, one border crossing at a time. It
     * adds every visited square, both end squares included, in order of travel.
     */
    public static List<int[]> findIntersectingSquares(double[] p1, double[] p2) {
        List<int[]> squares = new ArrayList<>();

        double x = p1[0];
        double y = p1[1];
        double dx = Math.signum(p2[0] - p1[0]);
        double dy = Math.signum(p2[1] - p1[1]);

        // On an exact integer coordinate, the start moves to the square the segment enters and the
        // target to the square it leaves. Example: a start x of 5.0 moving left starts in column
        // 4, and an end x of 7.0 moving right ends in column 6.
        int ix = (int) x;
        if (ix == x && dx < 0) ix--;
        int iy = (int) y;
        if (iy == y && dy < 0) iy--;
        int tx = (int) p2[0];
        if (tx == p2[0] && dx > 0) tx--;
        int ty = (int) p2[1];
        if (ty == p2[1] && dy > 0) ty--;

        squares.add(new int[] {ix, iy});

        // Change along one axis per unit moved along the other, keeping the sign of direction. A
        // value is infinite when its divisor is zero, but the axis-aligned branches below handle
        // those cases first.
        double m = (p2[1] - p1[1]) / Math.abs(p2[0] - p1[0]);
        double mii = (p2[0] - p1[0]) / Math.abs(p2[1] - p1[1]);
        while (ix != tx || iy != ty) {
            if (dy == 0) {
                ix += dx;
                squares.add(new int[] {ix, iy});
                continue;
            }
            if (dx == 0) {
                iy += dy;
                squares.add(new int[] {ix, iy});
                continue;
            }

            double borderXY;
            if (dx > 0) {
                // floor(x + 1) is strictly ahead of x even when x lies on a border, so each pass
                // makes progress.
                borderXY = Math.floor(x + 1);
            } else {
                borderXY = Math.ceil(x - 1);
            }
            double yBorderX = y + Math.abs(borderXY - x) * m;

            double borderYX;
            if (dy > 0) {
                borderYX = Math.floor(y + 1);
            } else {
                borderYX = Math.ceil(y - 1);
            }
            double xBorderY = x + Math.abs(borderYX - y) * mii;

            // If the line reaches the next vertical border while still inside the current row, it
            // crosses that border; likewise for the horizontal border. If both hold, it passes
            // through a corner and steps diagonally.
            boolean isYXinSquare = iy <= yBorderX && yBorderX <= iy + 1;
            boolean isXYinSquare = ix <= xBorderY && xBorderY <= ix + 1;

            if (isYXinSquare) {
                // The chosen crossing becomes the new point: (borderXY, yBorderX) for a vertical
                // border, or (xBorderY, borderYX) for a horizontal one.
                xBorderY = borderXY;
            } else if (isXYinSquare) {
                yBorderX = borderYX;
            } else {
                throw new AssertionError();
            }
            x = xBorderY;
            y = yBorderX;

            if (isXYinSquare && isYXinSquare) {
                ix += dx;
                iy += dy;
            } else if (isXYinSquare) {
                iy += dy;
            } else if (isYXinSquare) {
                ix += dx;
            } else {
                throw new AssertionError();
            }

            squares.add(new int[] {ix, iy});
        }

        return squares;
    }

    /**
     * distances[i] is the length in metres of the geometry from vertex 0 to vertex i. Example:
     * consecutive vertices 0.5 and 1.2 grid units apart give [0, 50, 170].
     */
    private static double[] createDistanceArray(JourneyPartRide ride) {
        double distanceSoFar = 0;
        double[] p1;
        double[] p2;
        double lat;
        double lon;

        List<Point> geometry = ride.getGeometry();
        double[] distances = new double[geometry.size()];
        distances[0] = 0;
        for (int i = 1; i < geometry.size(); i++) {
            lat = geometry.get(i - 1).lat;
            lon = geometry.get(i - 1).lon;
            p1 = RideLocator.latLonToGrid(lat, lon);
            lat = geometry.get(i).lat;
            lon = geometry.get(i).lon;
            p2 = RideLocator.latLonToGrid(lat, lon);
            distanceSoFar += distance(p1[0], p1[1], p2[0], p2[1]) * GRID_SPACING;
            distances[i] = distanceSoFar;
        }
        return distances;
    }

    /**
     * Each stop in the ride's inclusive range is snapped like a GPS fix. One stop farther than 100
     * m from the route makes the whole result null.
     */
    private static double[] determineStopPositions(JourneyPartRide ride, Map<String, List<Integer>> grid, double[] distanceArr) {
        double lat;
        double lon;
        List<RouteItem> stops = new ArrayList<>(ride.getRoute().subList(ride.getStartStopIndex(), ride.getEndStopIndex() + 1));
        double[] stopDistances = new double[stops.size()];
        for (int i = 0; i < stops.size(); i++) {
            lat = stops.get(i).getLat();
            lon = stops.get(i).getLon();
            Double distance = position(ride, lat, lon, grid, distanceArr);
            if (distance == null) {
                return null;
            }
            stopDistances[i] = distance;
        }
        return stopDistances;
    }

    /**
     * The key is the sum of every point's latitude and longitude, recomputed over the whole
     * geometry on each lookup.
     */
    private static double cacheKey(JourneyPartRide ride) {
        double sum = 0;
        for (Point point : ride.getGeometry()) {
            sum = sum + point.lat + point.lon;
        }
        return sum;
    }

    private static double pow2(double a) {
        return a * a;
    }

    private static class RouteData {
        final Map<String, List<Integer>> grid;
        final double[] distances;
        /**
         * Metres from the first geometry vertex to each stop, in stop order.
         */
        final double[] stopPositions;
        final TimeDistanceMap timeDistanceMap;

        public RouteData(Map<String, List<Integer>> grid, double[] distances, double[] stopPositions, TimeDistanceMap timeDistanceMap) {
            this.grid = grid;
            this.distances = distances;
            this.stopPositions = stopPositions;
            this.timeDistanceMap = timeDistanceMap;
        }
    }

    public static class Position {
        public double delay;
        /**
         * Fractional stop index: the integer part is the last stop passed and the fraction is the
         * share of the way to the next.
         */
        public double projectedIndex;
        public double position;

        public Position(double delay, double projectedIndex, double position) {
            this.delay = delay;
            this.projectedIndex = projectedIndex;
            this.position = position;
        }
    }
}
