/*
 * The Android-free core of the LibRaptor stand-in (see there for the package format): it reads the
 * timetable package and runs the round-based (RAPTOR-style) earliest-arrival search, answering
 * with legs that LibRaptor turns into the app's Journey objects. The stand-in server
 * (stubs/server) runs the same search over the package it serves, so online and offline answers
 * agree.
 */
package cz.dalretra.pubtran.offline;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public final class RaptorCore {

    static final int MIN_CHANGE_SECONDS = 60;
    static final double MAX_WALK_METRES = 400;
    public static final double WALK_METRES_PER_SECOND = 1.2;
    private static final double METRES_PER_DEGREE = 111195;
    private static final long NEVER = Long.MAX_VALUE;
    /** How a label was reached; COPIED means not in this round, look at the previous one. */
    private static final byte COPIED = 0, ORIGIN = 1, RIDE = 2, WALK = 3;

    private RaptorCore() {
    }

    /**
     * One part of a found journey, times in seconds: a ride on trip (index) from position from to
     * position to, or, with trip -1, a walk from stop (index) from to stop to.
     */
    public static final class Leg {
        public final int trip, from, to;
        public final long start, end;

        Leg(int trip, int from, int to, long start, long end) {
            this.trip = trip;
            this.from = from;
            this.to = to;
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Journeys from stop index origin to target leaving in [windowStart, windowEnd) (seconds), with
     * at most maxTransfers transfers and only the enabled vehicle types, sorted by departure. No
     * result is beaten by another that leaves no earlier, arrives no later and rides no more.
     */
    public static List<List<Leg>> search(Timetable tt, int origin, int target, long windowStart, long windowEnd,
            int maxTransfers, boolean[] enabledModes) {
        // Candidate departures, latest first: boardings at the origin, or near it less the walk.
        List<int[]> starts = new ArrayList<>(tt.walks.get(origin));
        starts.add(new int[] {origin, 0});
        TreeSet<Long> departures = new TreeSet<>(Collections.reverseOrder());
        for (int[] start : starts) {
            for (int[] visit : tt.stopPatterns.get(start[0])) {
                Pattern pattern = tt.patterns.get(visit[0]);
                if (!tt.enabled(pattern.route, enabledModes)) continue;
                for (int trip : pattern.trips) {
                    long departure = tt.trips[trip].departures[visit[1]] - start[1];
                    if (departure >= windowStart && departure < windowEnd) departures.add(departure);
                }
            }
        }

        int rounds = maxTransfers + 1;
        // best[k]: earliest arrival of the journeys kept so far (all leave later) with <= k rides
        long[] best = new long[rounds + 1];
        Arrays.fill(best, NEVER);
        List<List<Leg>> journeys = new ArrayList<>();
        for (long departure : departures) {
            Search search = new Search(tt, origin, target, departure, rounds, enabledModes);
            for (int k = 1; k <= search.lastRound; k++) {
                long arrival = search.targetArr[k];
                if (search.targetKind[k] == COPIED || arrival >= best[k]) continue;
                List<Leg> journey = search.journey(k);
                long leaves = journey.get(0).start;
                if (leaves < windowStart || leaves >= windowEnd) continue;
                journeys.add(journey);
                for (int i = k; i <= rounds; i++) best[i] = Math.min(best[i], arrival);
            }
        }
        Collections.sort(journeys, (a, b) -> Long.compare(a.get(0).start, b.get(0).start));
        return journeys;
    }

    public static final class Trip {
        public String id;
        public int route;
        public int[] stops;
        public long[] arrivals, departures;
    }

    /** Trips of one route calling at the same stops; they are assumed not to overtake each other. */
    private static final class Pattern {
        int route;
        int[] stops;
        /** Trip indexes by departure. */
        int[] trips;
    }

    public static final class Timetable {
        public final int[] stopIds;
        public final String[] stopNames;
        public final double[] lats, lons;
        public final Map<Integer, Integer> stopIndex = new HashMap<>();
        public final String[] routeNames, agencies;
        public final int[] routeTypes;
        public final Trip[] trips;
        final List<Pattern> patterns = new ArrayList<>();
        /** Per stop: {pattern, position} of each boarding there; {stop, seconds} of each walk from it. */
        final List<List<int[]>> stopPatterns = new ArrayList<>(), walks = new ArrayList<>();
        long firstTime = NEVER, lastTime = Long.MIN_VALUE;

        /** Reads a package from a little-endian buffer. */
        public Timetable(ByteBuffer in) {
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
                stopPatterns.add(new ArrayList<>());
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
            Map<String, List<Integer>> tripsByPattern = new HashMap<>();
            for (int i = 0; i < trips.length; i++) {
                Trip trip = trips[i] = new Trip();
                trip.id = readString(in);
                trip.route = in.getInt();
                if (trip.route < 0 || trip.route >= routes) throw new IllegalArgumentException("route");
                int count = in.getInt();
                trip.stops = new int[count];
                trip.arrivals = new long[count];
                trip.departures = new long[count];
                for (int j = 0; j < count; j++) {
                    trip.stops[j] = in.getInt();
                    trip.arrivals[j] = in.getLong();
                    trip.departures[j] = in.getLong();
                    if (trip.stops[j] < 0 || trip.stops[j] >= stops) throw new IllegalArgumentException("stop");
                }
                if (count < 2) continue;
                firstTime = Math.min(firstTime, trip.departures[0]);
                lastTime = Math.max(lastTime, trip.arrivals[count - 1]);
                String key = trip.route + Arrays.toString(trip.stops);
                tripsByPattern.computeIfAbsent(key, unused -> new ArrayList<>()).add(i);
            }
            for (List<Integer> members : tripsByPattern.values()) {
                members.sort((a, b) -> Long.compare(trips[a].departures[0], trips[b].departures[0]));
                Pattern pattern = new Pattern();
                pattern.route = trips[members.get(0)].route;
                pattern.stops = trips[members.get(0)].stops;
                pattern.trips = new int[members.size()];
                for (int i = 0; i < pattern.trips.length; i++) pattern.trips[i] = members.get(i);
                for (int j = 0; j < pattern.stops.length - 1; j++) {
                    stopPatterns.get(pattern.stops[j]).add(new int[] {patterns.size(), j});
                }
                patterns.add(pattern);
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

        boolean enabled(int route, boolean[] modes) {
            int type = routeTypes[route];
            return type < 0 || type >= modes.length || modes[type];
        }

        /** The first trip of the pattern leaving position pos at time or later, or -1. */
        int earliestTrip(Pattern pattern, int pos, long time) {
            int low = 0, high = pattern.trips.length;
            while (low < high) {
                int middle = (low + high) >>> 1;
                if (trips[pattern.trips[middle]].departures[pos] < time) low = middle + 1;
                else high = middle;
            }
            return low < pattern.trips.length ? pattern.trips[low] : -1;
        }

    }

    /**
     * One RAPTOR run from a fixed departure; round k allows k rides. ready[k][s] is the earliest
     * time to board at s after at most k rides: a ride's arrival plus MIN_CHANGE_SECONDS, or the
     * end of a walk. rideArr[k][s] is the earliest arrival at s by a ride of round k; walks start
     * only there, so two walks never follow each other.
     */
    private static final class Search {
        final Timetable tt;
        final int origin, target;
        final long[][] ready, rideArr;
        /** How ready[k][s] was reached; for a WALK, from[k][s] is the stop walked from. */
        final byte[][] kind;
        /** trip, board and alight: the ride that gave rideArr[k][s]. */
        final int[][] from, trip, board, alight;
        /** Arrival at the target with at most k rides; for a WALK, targetFrom[k] is where it began. */
        final long[] targetArr;
        final byte[] targetKind;
        final int[] targetFrom;
        int lastRound;

        Search(Timetable tt, int origin, int target, long departure, int rounds, boolean[] modes) {
            this.tt = tt;
            this.origin = origin;
            this.target = target;
            int n = tt.stopIds.length;
            ready = new long[rounds + 1][];
            rideArr = new long[rounds + 1][n];
            kind = new byte[rounds + 1][n];
            from = new int[rounds + 1][n];
            trip = new int[rounds + 1][n];
            board = new int[rounds + 1][n];
            alight = new int[rounds + 1][n];
            targetArr = new long[rounds + 1];
            targetKind = new byte[rounds + 1];
            targetFrom = new int[rounds + 1];
            for (long[] row : rideArr) Arrays.fill(row, NEVER);
            ready[0] = new long[n];
            Arrays.fill(ready[0], NEVER);
            targetArr[0] = NEVER;
            // The origin stands in for the ride arrival that the walks of round 0 start from.
            ready[0][origin] = rideArr[0][origin] = departure;
            kind[0][origin] = ORIGIN;
            boolean[] marked = new boolean[n], sources = new boolean[n];
            marked[origin] = sources[origin] = true;
            walk(0, sources, marked);
            for (int k = 1; k <= rounds; k++) {
                ready[k] = ready[k - 1].clone();
                targetArr[k] = targetArr[k - 1];
                boolean[] improved = new boolean[n];
                walk(k, ride(k, marked, improved, modes), improved);
                marked = improved;
                lastRound = k;
                boolean any = false;
                for (boolean m : marked) any |= m;
                if (!any) break;
            }
        }

        /**
         * Rides the trips boardable at marked stops, RAPTOR-style: along each pattern it keeps the
         * earliest trip caught so far. Returns the stops reached by ride.
         */
        private boolean[] ride(int k, boolean[] marked, boolean[] improved, boolean[] modes) {
            // pattern -> position -> earliest trip that can be boarded there
            Map<Integer, TreeMap<Integer, Integer>> boardings = new HashMap<>();
            for (int s = 0; s < marked.length; s++) {
                if (!marked[s]) continue;
                for (int[] visit : tt.stopPatterns.get(s)) {
                    Pattern pattern = tt.patterns.get(visit[0]);
                    if (!tt.enabled(pattern.route, modes)) continue;
                    int t = tt.earliestTrip(pattern, visit[1], ready[k - 1][s]);
                    if (t < 0 || tt.trips[t].departures[visit[1]] >= targetArr[k]) continue;
                    boardings.computeIfAbsent(visit[0], p -> new TreeMap<>()).put(visit[1], t);
                }
            }
            boolean[] reached = new boolean[marked.length];
            for (Map.Entry<Integer, TreeMap<Integer, Integer>> entry : boardings.entrySet()) {
                TreeMap<Integer, Integer> atPattern = entry.getValue();
                int[] stops = tt.patterns.get(entry.getKey()).stops;
                int current = -1, boardedAt = -1;
                for (int j = atPattern.firstKey(); j < stops.length; j++) {
                    int s = stops[j];
                    long a = current < 0 ? NEVER : tt.trips[current].arrivals[j];
                    // Arriving after the best arrival at the target cannot help.
                    if (a < rideArr[k][s] && a < targetArr[k]) {
                        rideArr[k][s] = a;
                        trip[k][s] = current;
                        board[k][s] = boardedAt;
                        alight[k][s] = j;
                        reached[s] = true;
                        if (a + MIN_CHANGE_SECONDS < ready[k][s]) {
                            ready[k][s] = a + MIN_CHANGE_SECONDS;
                            kind[k][s] = RIDE;
                            improved[s] = true;
                        }
                        if (s == target) {
                            targetArr[k] = a;
                            targetKind[k] = RIDE;
                        }
                    }
                    Integer caught = atPattern.get(j);
                    if (caught != null && (current < 0
                            || tt.trips[caught].departures[j] < tt.trips[current].departures[j])) {
                        current = caught;
                        boardedAt = j;
                    }
                }
            }
            return reached;
        }

        private void walk(int k, boolean[] sources, boolean[] improved) {
            for (int s = 0; s < sources.length; s++) {
                if (!sources[s]) continue;
                for (int[] w : tt.walks.get(s)) {
                    int to = w[0];
                    long a = rideArr[k][s] + w[1];
                    if (a < ready[k][to]) {
                        ready[k][to] = a;
                        kind[k][to] = WALK;
                        from[k][to] = s;
                        improved[to] = true;
                    }
                    // A walk alone is no journey, so round 0 never reaches the target.
                    if (k > 0 && to == target && a < targetArr[k]) {
                        targetArr[k] = a;
                        targetKind[k] = WALK;
                        targetFrom[k] = s;
                    }
                }
            }
        }

        /** Follows the labels back from the target in round k. */
        List<Leg> journey(int k) {
            List<Leg> parts = new ArrayList<>();
            while (targetKind[k] == COPIED) k--;
            int s = target;
            if (targetKind[k] == WALK) {
                s = targetFrom[k];
                parts.add(new Leg(-1, s, target, rideArr[k][s], targetArr[k]));
            }
            while (true) {
                // Here s is reached by a ride of round k.
                int t = trip[k][s], b = board[k][s];
                parts.add(0, new Leg(t, b, alight[k][s], tt.trips[t].departures[b], tt.trips[t].arrivals[alight[k][s]]));
                s = tt.trips[t].stops[b];
                k--;
                while (kind[k][s] == COPIED) k--;
                if (kind[k][s] == ORIGIN) break;
                if (kind[k][s] == WALK) {
                    int source = from[k][s];
                    long length = ready[k][s] - rideArr[k][source];
                    // A first walk ends when the first ride leaves; the others start on arrival.
                    long start = k == 0 ? parts.get(0).start - length : rideArr[k][source];
                    parts.add(0, new Leg(-1, source, s, start, start + length));
                    if (k == 0) break;
                    s = source;
                }
            }
            return parts;
        }
    }
}
