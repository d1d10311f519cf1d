/*
 * Stand-in for the native offline router (a JNI library in the original app, not available here).
 * It reads the timetable package in Java and runs a round-based (RAPTOR-style) earliest-arrival
 * search over it. Results are built the way the native code built them: through
 * Journey(JourneyPart[], String, String), JourneyPartWalk(long, long) and
 * RouteItem(long, String, long, long), times in seconds. JourneyPartRide has no constructor for
 * this, so a ride is read back from a parcel in its current layout (version 12); that layout stays
 * readable because rides are stored as parcels in the database.
 *
 * Timetable package file (the "pid" package TimetableManager downloads). Little-endian throughout:
 * int = 4 bytes, long = 8 bytes, double = 8-byte IEEE 754, string = int byte count + UTF-8 bytes.
 *
 *   int     version          data version of the package; TimetableManager reads it, search ignores it
 *   int     stopCount
 *   stopCount times:
 *     int     id             stop id, as in Place.id
 *     string  name
 *     double  lat            WGS 84 degrees
 *     double  lon
 *   int     routeCount
 *   routeCount times:
 *     string  name           route name shown to the user ("22", "A", "S9")
 *     string  agency         operator name
 *     int     vehicleType    0 tram, 1 metro, 2 train, 3 bus, 4 funicular, 5 boat, 6 trolley
 *                            (the order of the enabled-modes array); other values are never filtered
 *   int     tripCount
 *   tripCount times:
 *     string  id             trip id; becomes JourneyPartRide.partDescription
 *     int     route          index into the route list
 *     int     stopTimeCount
 *     stopTimeCount times:
 *       int     stop         index into the stop list
 *       long    arrival      Unix time in seconds
 *       long    departure    Unix time in seconds, not before arrival
 *
 * Times are absolute, so a package holds the concrete trips of the days it covers (the daily update
 * replaces it). A transfer at the same stop needs MIN_CHANGE_SECONDS; stops at most MAX_WALK_METRES
 * apart (straight line) are linked by a walk of MIN_CHANGE_SECONDS plus the distance at
 * WALK_METRES_PER_SECOND.
 */
package cz.dalretra.pubtran.offline;

import android.os.Parcel;
import android.util.Log;

import cz.dalretra.pubtran.domain.Delay;
import cz.dalretra.pubtran.domain.GeomParams;
import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.JourneyPart;
import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.domain.JourneyPartWalk;
import cz.dalretra.pubtran.domain.RouteItem;
import cz.dalretra.pubtran.domain.TransportType;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class LibRaptor {

    private static final String TAG = "LibRaptor";
    private static final int MIN_CHANGE_SECONDS = 60;
    private static final double MAX_WALK_METRES = 400;
    private static final double WALK_METRES_PER_SECOND = 1.2;
    private static final double METRES_PER_DEGREE = 111195;
    private static final long NEVER = Long.MAX_VALUE;
    /** How a stop was reached in a round; COPIED means not improved, see the previous round. */
    private static final byte COPIED = 0, ORIGIN = 1, RIDE = 2, WALK = 3;
    /** TransportType.find level for each vehicle type of the file. */
    private static final int[] TYPE_LEVELS = {2, 4, 7, 1, 3, 5, 6};

    private static Timetable timetable;

    private LibRaptor() {
    }

    /** Loads the package; if it cannot be read, the router has no data and declines all searches. */
    public static synchronized void initialize(String path) {
        timetable = null;
        try (FileInputStream in = new FileInputStream(path)) {
            FileChannel channel = in.getChannel();
            ByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
            timetable = new Timetable(buffer.order(ByteOrder.LITTLE_ENDIAN));
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot read timetable " + path, e);
        }
    }

    /** True if both stops are known, differ, and the time lies within the package's trips. */
    public static synchronized boolean canHandleSearch(int startId, int endId, long timeSeconds) {
        Timetable tt = timetable;
        return tt != null && startId != endId
                && tt.stopIndex.containsKey(startId) && tt.stopIndex.containsKey(endId)
                && timeSeconds >= tt.firstTime && timeSeconds <= tt.lastTime;
    }

    /**
     * Journeys leaving startId in [windowStart, windowStart + windowSeconds) (seconds), with at most
     * maxTransfers transfers and only the enabled vehicle types. Each one is Pareto-optimal within
     * the window: no journey leaving later (or as late) arrives as early with as few rides. Sorted
     * by departure. Empty for an unknown stop.
     */
    public static synchronized Journey[] search(int startId, int endId, long windowStart,
            int maxTransfers, boolean[] enabledModes, int windowSeconds) {
        Timetable tt = timetable;
        Integer origin = tt == null ? null : tt.stopIndex.get(startId);
        Integer target = tt == null ? null : tt.stopIndex.get(endId);
        if (origin == null || target == null || origin.equals(target)) return new Journey[0];
        long windowEnd = windowStart + windowSeconds;

        // Candidate departures: every boarding at the origin or, less the walk, near it. Latest first.
        List<int[]> starts = new ArrayList<>(tt.walks.get(origin));
        starts.add(new int[] {origin, 0});
        TreeSet<Long> departures = new TreeSet<>(Collections.reverseOrder());
        for (int[] start : starts) {
            for (int[] visit : tt.stopTrips.get(start[0])) {
                Trip trip = tt.trips[visit[0]];
                long departure = trip.departures[visit[1]] - start[1];
                if (visit[1] < trip.stops.length - 1 && tt.enabled(trip, enabledModes)
                        && departure >= windowStart && departure < windowEnd) {
                    departures.add(departure);
                }
            }
        }

        int rounds = maxTransfers + 1;
        // best[k]: earliest arrival found so far (leaving later) with at most k rides
        long[] best = new long[rounds + 1];
        Arrays.fill(best, NEVER);
        List<Journey> journeys = new ArrayList<>();
        for (long departure : departures) {
            Search search = new Search(tt, origin, target, departure, rounds, enabledModes);
            for (int k = 1; k <= search.lastRound; k++) {
                long arrival = search.arr[k][target];
                if (search.kind[k][target] == COPIED || arrival >= best[k]) continue;
                Journey journey = search.journey(k);
                long leaves = journey.getDepartureTime() / 1000;
                if (leaves < windowStart || leaves >= windowEnd) continue;
                journeys.add(journey);
                for (int i = k; i <= rounds; i++) best[i] = Math.min(best[i], arrival);
            }
        }
        Collections.sort(journeys, (a, b) -> Long.compare(a.getDepartureTime(), b.getDepartureTime()));
        return journeys.toArray(new Journey[0]);
    }

    private static final class Trip {
        String id;
        int route;
        int[] stops;
        long[] arrivals, departures;
    }

    private static final class Timetable {
        final int[] stopIds;
        final String[] stopNames;
        final double[] lats, lons;
        final Map<Integer, Integer> stopIndex = new HashMap<>();
        final String[] routeNames, agencies;
        final int[] routeTypes;
        final Trip[] trips;
        /** Per stop: {trip, position} of every call; {stop, seconds} of every walk. */
        final List<List<int[]>> stopTrips = new ArrayList<>(), walks = new ArrayList<>();
        long firstTime = NEVER, lastTime = Long.MIN_VALUE;

        Timetable(ByteBuffer in) {
            in.getInt(); // version
            int stops = in.getInt();
            stopIds = new int[stops];
            stopNames = new String[stops];
            lats = new double[stops];
            lons = new double[stops];
            for (int i = 0; i < stops; i++) {
                stopIds[i] = in.getInt();
                stopNames[i] = readString(in);
                lats[i] = in.getDouble();
                lons[i] = in.getDouble();
                stopIndex.put(stopIds[i], i);
                stopTrips.add(new ArrayList<>());
                walks.add(new ArrayList<>());
            }
            int routes = in.getInt();
            routeNames = new String[routes];
            agencies = new String[routes];
            routeTypes = new int[routes];
            for (int i = 0; i < routes; i++) {
                routeNames[i] = readString(in);
                agencies[i] = readString(in);
                routeTypes[i] = in.getInt();
            }
            trips = new Trip[in.getInt()];
            for (int i = 0; i < trips.length; i++) {
                Trip trip = trips[i] = new Trip();
                trip.id = readString(in);
                trip.route = in.getInt();
                if (trip.route < 0 || trip.route >= routes) throw new IllegalArgumentException("route " + trip.route);
                int count = in.getInt();
                trip.stops = new int[count];
                trip.arrivals = new long[count];
                trip.departures = new long[count];
                for (int j = 0; j < count; j++) {
                    trip.stops[j] = in.getInt();
                    trip.arrivals[j] = in.getLong();
                    trip.departures[j] = in.getLong();
                    stopTrips.get(trip.stops[j]).add(new int[] {i, j});
                }
                if (count > 0) {
                    firstTime = Math.min(firstTime, trip.departures[0]);
                    lastTime = Math.max(lastTime, trip.arrivals[count - 1]);
                }
            }
            linkWalks();
        }

        private static String readString(ByteBuffer in) {
            byte[] bytes = new byte[in.getInt()];
            in.get(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }

        /** Links stops within walking distance; sorting by latitude limits the pairs compared. */
        private void linkWalks() {
            Integer[] order = new Integer[stopIds.length];
            for (int i = 0; i < order.length; i++) order[i] = i;
            Arrays.sort(order, (a, b) -> Double.compare(lats[a], lats[b]));
            for (int i = 0; i < order.length; i++) {
                int a = order[i];
                for (int j = i + 1; j < order.length
                        && (lats[order[j]] - lats[a]) * METRES_PER_DEGREE <= MAX_WALK_METRES; j++) {
                    int b = order[j];
                    double dx = (lons[b] - lons[a]) * Math.cos(Math.toRadians(lats[a])) * METRES_PER_DEGREE;
                    double metres = Math.hypot(dx, (lats[b] - lats[a]) * METRES_PER_DEGREE);
                    if (metres > MAX_WALK_METRES) continue;
                    int seconds = MIN_CHANGE_SECONDS + (int) Math.round(metres / WALK_METRES_PER_SECOND);
                    walks.get(a).add(new int[] {b, seconds});
                    walks.get(b).add(new int[] {a, seconds});
                }
            }
        }

        boolean enabled(Trip trip, boolean[] modes) {
            int type = routeTypes[trip.route];
            return type < 0 || type >= modes.length || modes[type];
        }

        /** The ride on tripIndex from position board to alight; its route holds the whole trip. */
        JourneyPartRide ride(int tripIndex, int board, int alight) {
            Trip trip = trips[tripIndex];
            List<RouteItem> route = new ArrayList<>();
            for (int i = 0; i < trip.stops.length; i++) {
                int stop = trip.stops[i];
                route.add(new RouteItem(stopIds[stop], stopNames[stop], trip.arrivals[i], trip.departures[i]));
            }
            String name = routeNames[trip.route];
            int type = routeTypes[trip.route];
            TransportType vehicleType = TransportType.find(type >= 0 && type < TYPE_LEVELS.length ? TYPE_LEVELS[type] : 0, name);
            long now = System.currentTimeMillis();
            Parcel parcel = Parcel.obtain();
            try {
                // Same fields and order as JourneyPartRide.writeToParcel, layout version 12.
                new JourneyPart(trip.departures[board] * 1000, trip.arrivals[alight] * 1000).writeToParcel(parcel, 0);
                parcel.writeInt(123456789);
                parcel.writeInt(12);
                parcel.writeInt(board);
                parcel.writeInt(alight);
                parcel.writeTypedList(route);
                parcel.writeString(name);
                parcel.writeInt(vehicleType.ordinal());
                parcel.writeInt(0);
                parcel.writeDouble(lats[trip.stops[board]]);
                parcel.writeDouble(lons[trip.stops[board]]);
                parcel.writeDouble(lats[trip.stops[alight]]);
                parcel.writeDouble(lons[trip.stops[alight]]);
                parcel.writeString("");
                parcel.writeString("");
                parcel.writeParcelable(new Delay(null, now, now, 0, false), 0);
                parcel.writeInt(0);
                parcel.writeString(null);
                parcel.writeString(null);
                parcel.writeParcelable(null, 0); // fare info
                parcel.writeTypedList(Collections.emptyList()); // disruptions
                parcel.writeValue(null); // block id
                parcel.writeTypedArray(new GeomParams[0], 0);
                parcel.writeString("");
                parcel.writeStringList(Collections.singletonList(agencies[trip.route]));
                parcel.writeSerializable(null); // usual delay
                parcel.writeTypedList(Collections.emptyList()); // full geometry
                parcel.writeString(trip.id);
                parcel.setDataPosition(0);
                return JourneyPartRide.CREATOR.createFromParcel(parcel);
            } finally {
                parcel.recycle();
            }
        }
    }

    /** One RAPTOR run from a fixed departure; round k allows k rides. */
    private static final class Search {
        final Timetable tt;
        final int origin, target;
        final long[][] arr, ready;
        final byte[][] kind;
        /** For a ride: trip, boarding and alighting position; for a walk, trip holds the stop walked from. */
        final int[][] trip, board, alight;
        int lastRound;

        Search(Timetable tt, int origin, int target, long departure, int rounds, boolean[] modes) {
            this.tt = tt;
            this.origin = origin;
            this.target = target;
            int n = tt.stopIds.length;
            arr = new long[rounds + 1][];
            ready = new long[rounds + 1][];
            kind = new byte[rounds + 1][n];
            trip = new int[rounds + 1][n];
            board = new int[rounds + 1][n];
            alight = new int[rounds + 1][n];
            arr[0] = new long[n];
            ready[0] = new long[n];
            Arrays.fill(arr[0], NEVER);
            Arrays.fill(ready[0], NEVER);
            arr[0][origin] = ready[0][origin] = departure;
            kind[0][origin] = ORIGIN;
            boolean[] marked = new boolean[n];
            marked[origin] = true;
            walk(0, marked);
            for (int k = 1; k <= rounds; k++) {
                arr[k] = arr[k - 1].clone();
                ready[k] = ready[k - 1].clone();
                marked = ride(k, marked, modes);
                walk(k, marked);
                lastRound = k;
                boolean any = false;
                for (boolean m : marked) any |= m;
                if (!any) break;
            }
        }

        /** Rides every trip boardable at a stop improved in round k - 1; returns the stops it improves. */
        private boolean[] ride(int k, boolean[] marked, boolean[] modes) {
            Map<Integer, Integer> boardAt = new HashMap<>();
            for (int s = 0; s < marked.length; s++) {
                if (!marked[s]) continue;
                for (int[] visit : tt.stopTrips.get(s)) {
                    Trip t = tt.trips[visit[0]];
                    if (visit[1] < t.stops.length - 1 && t.departures[visit[1]] >= ready[k - 1][s]
                            && tt.enabled(t, modes)) {
                        boardAt.merge(visit[0], visit[1], Integer::min);
                    }
                }
            }
            boolean[] improved = new boolean[marked.length];
            for (Map.Entry<Integer, Integer> entry : boardAt.entrySet()) {
                Trip t = tt.trips[entry.getKey()];
                for (int j = entry.getValue() + 1; j < t.stops.length; j++) {
                    int s = t.stops[j];
                    long a = t.arrivals[j];
                    // Arrivals later than the best one at the target cannot give a better journey.
                    if (a < arr[k][s] && a < arr[k][target]) {
                        arr[k][s] = a;
                        ready[k][s] = a + MIN_CHANGE_SECONDS;
                        kind[k][s] = RIDE;
                        trip[k][s] = entry.getKey();
                        board[k][s] = entry.getValue();
                        alight[k][s] = j;
                        improved[s] = true;
                    }
                }
            }
            return improved;
        }

        /** Walks from the stops reached in round k by ride (or the origin); never chains two walks. */
        private void walk(int k, boolean[] marked) {
            for (int s = 0; s < marked.length; s++) {
                if (!marked[s] || kind[k][s] == WALK) continue;
                for (int[] w : tt.walks.get(s)) {
                    int to = w[0];
                    long a = arr[k][s] + w[1];
                    if (a < arr[k][to] && kind[k][to] != RIDE) {
                        arr[k][to] = ready[k][to] = a;
                        kind[k][to] = WALK;
                        trip[k][to] = s;
                        marked[to] = true;
                    }
                }
            }
        }

        /** Follows the labels back from the target in round k. */
        Journey journey(int k) {
            List<JourneyPart> parts = new ArrayList<>();
            int s = target;
            while (kind[k][s] != ORIGIN) {
                if (kind[k][s] == COPIED) {
                    k--;
                } else if (kind[k][s] == WALK) {
                    int from = trip[k][s];
                    long start = arr[k][from], length = arr[k][s] - start;
                    // A first walk ends when the first ride leaves; the others start on arrival.
                    if (kind[k][from] == ORIGIN) start = parts.get(0).getDepartureTime() / 1000 - length;
                    parts.add(0, new JourneyPartWalk(start, start + length));
                    s = from;
                } else {
                    int t = trip[k][s], b = board[k][s];
                    parts.add(0, tt.ride(t, b, alight[k][s]));
                    s = tt.trips[t].stops[b];
                    k--;
                }
            }
            return new Journey(parts.toArray(new JourneyPart[0]), tt.stopNames[origin], tt.stopNames[target]);
        }
    }
}
