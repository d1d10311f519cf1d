/*
 * Stand-in for the native offline router (a JNI library in the original app, not available here).
 * It reads the timetable package in Java and runs a round-based (RAPTOR-style) earliest-arrival
 * search over it (both in RaptorCore). Results are built the way the native code built them: through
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
 *       long    departure    Unix time in seconds; times never decrease along a trip
 *
 * Times are absolute, so a package holds the concrete trips of the days it covers (the daily update
 * replaces it). Trips of one route with the same stop list form a pattern and must not overtake
 * one another (as RAPTOR assumes); trips with fewer than two stop times are ignored. A transfer
 * at the same stop needs MIN_CHANGE_SECONDS; stops at most MAX_WALK_METRES apart (straight line)
 * are linked by a walk of MIN_CHANGE_SECONDS plus the distance at WALK_METRES_PER_SECOND (RaptorCore).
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

public class LibRaptor {

    private static final String TAG = "LibRaptor";
    /** TransportType.find level for each vehicle type of the file. */
    private static final int[] TYPE_LEVELS = {2, 4, 7, 1, 3, 5, 6};

    private static RaptorCore.Timetable timetable;

    private LibRaptor() {
    }

    /** Loads the package; if it cannot be read, the router has no data and declines all searches. */
    public static synchronized void initialize(String path) {
        timetable = null;
        try (FileInputStream in = new FileInputStream(path)) {
            FileChannel channel = in.getChannel();
            ByteBuffer buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
            timetable = new RaptorCore.Timetable(buffer.order(ByteOrder.LITTLE_ENDIAN));
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Cannot read timetable " + path, e);
        }
    }

    /**
     * True if both stops are known and differ, and the time lies from the (Prague) midnight of the
     * package's first day up to its last trip: a search before a covered day's first trip finds it.
     */
    public static synchronized boolean canHandleSearch(int startId, int endId, long timeSeconds) {
        RaptorCore.Timetable tt = timetable;
        if (tt == null) return false;
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("Europe/Prague"));
        day.setTimeInMillis(tt.firstTime * 1000);
        day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        return startId != endId
                && tt.stopIndex.containsKey(startId) && tt.stopIndex.containsKey(endId)
                && timeSeconds >= day.getTimeInMillis() / 1000 && timeSeconds <= tt.lastTime;
    }

    /**
     * Journeys leaving startId in [windowStart, windowStart + windowSeconds) (seconds), with at most
     * maxTransfers transfers and only the enabled vehicle types, sorted by departure. No result is
     * beaten by another that leaves no earlier, arrives no later and rides no more. Empty for an
     * unknown stop.
     */
    public static synchronized Journey[] search(int startId, int endId, long windowStart,
            int maxTransfers, boolean[] enabledModes, int windowSeconds) {
        RaptorCore.Timetable tt = timetable;
        Integer origin = tt == null ? null : tt.stopIndex.get(startId);
        Integer target = tt == null ? null : tt.stopIndex.get(endId);
        if (origin == null || target == null || origin.equals(target)) return new Journey[0];
        List<Journey> journeys = new ArrayList<>();
        for (List<RaptorCore.Leg> legs : RaptorCore.search(tt, origin, target, windowStart, windowStart + windowSeconds,
                maxTransfers, enabledModes)) {
            JourneyPart[] parts = new JourneyPart[legs.size()];
            for (int i = 0; i < parts.length; i++) {
                RaptorCore.Leg leg = legs.get(i);
                parts[i] = leg.trip < 0 ? new JourneyPartWalk(leg.start, leg.end) : ride(tt, leg.trip, leg.from, leg.to);
            }
            journeys.add(new Journey(parts, tt.stopNames[origin], tt.stopNames[target]));
        }
        return journeys.toArray(new Journey[0]);
    }

    /** The ride on a trip from position board to alight; its route holds the whole trip. */
    private static JourneyPartRide ride(RaptorCore.Timetable tt, int tripIndex, int board, int alight) {
        RaptorCore.Trip trip = tt.trips[tripIndex];
        List<RouteItem> route = new ArrayList<>();
        for (int i = 0; i < trip.stops.length; i++) {
            int stop = trip.stops[i];
            route.add(new RouteItem(tt.stopIds[stop], tt.stopNames[stop], trip.arrivals[i],
                    trip.departures[i]));
        }
        String name = tt.routeNames[trip.route];
        int type = tt.routeTypes[trip.route];
        int level = type >= 0 && type < TYPE_LEVELS.length ? TYPE_LEVELS[type] : 0;
        long now = System.currentTimeMillis();
        Parcel parcel = Parcel.obtain();
        try {
            // The fields in the order JourneyPartRide.writeToParcel writes them, layout version 12.
            JourneyPart times = new JourneyPart(trip.departures[board] * 1000, trip.arrivals[alight] * 1000);
            times.writeToParcel(parcel, 0);
            parcel.writeInt(123456789);
            parcel.writeInt(12);
            parcel.writeInt(board);
            parcel.writeInt(alight);
            parcel.writeTypedList(route);
            parcel.writeString(name);
            parcel.writeInt(TransportType.find(level, name).ordinal());
            parcel.writeInt(0);
            parcel.writeDouble(tt.lats[trip.stops[board]]);
            parcel.writeDouble(tt.lons[trip.stops[board]]);
            parcel.writeDouble(tt.lats[trip.stops[alight]]);
            parcel.writeDouble(tt.lons[trip.stops[alight]]);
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
            parcel.writeStringList(Collections.singletonList(tt.agencies[trip.route]));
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
