/*
 * Stand-in data for StandInServer (see there): the network read from standin/network.txt
 * (stubs/server/data), the concrete trips of any day generated from the lines' headways, the
 * timetable package in the format the offline router stand-in (stubs/app/.../offline/LibRaptor)
 * reads, and journeys searched by that router's own core (RaptorCore) over such a package.
 */
package cz.dalretra.pubtran.standin;

import cz.dalretra.pubtran.offline.RaptorCore;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class Network {

    static final ZoneId PRAGUE = ZoneId.of("Europe/Prague");
    static final double METRES_PER_DEGREE = 111195;
    private static final DateTimeFormatter DAY = DateTimeFormatter.BASIC_ISO_DATE;

    /** Flag name in the app's requests, TransportType level, LibRaptor type, stop kind, suggest poiTypeId. */
    enum Mode {
        TRAM("tram", 2, 0, "Zastávka tramvaje", 6000), METRO("metro", 4, 1, "Stanice metra ", 0),
        TRAIN("train", 7, 2, "Vlaková stanice", 6008), BUS("bus", 1, 3, "Zastávka autobusu", 6001),
        CABLE("cable", 3, 4, "Stanice lanovky", 6020), FERRY("ferry", 5, 5, "Přívoz", 6006),
        TROLLEY("trolley", 6, 6, "Zastávka trolejbusu", 6002);

        final String flag, poiType;
        final int level, packageType, poiTypeId;

        Mode(String flag, int level, int packageType, String poiType, int poiTypeId) {
            this.flag = flag;
            this.level = level;
            this.packageType = packageType;
            this.poiType = poiType;
            this.poiTypeId = poiTypeId;
        }
    }

    static final class Town {
        int id;
        String name, district;
        double lat, lon;
        String smsTitle, smsDescription;
        final List<String[]> smsItems = new ArrayList<>();
    }

    static final class Stop {
        int id, index, version;
        String name, zone;
        Town town;
        double lat, lon;
        final List<Line> lines = new ArrayList<>();
        final Map<String, String> platforms = new HashMap<>();

        /** "Zastávka tramvaje, Stanice metra B": what calls here, in the app's stop-kind words. */
        String poiType() {
            Set<String> kinds = new LinkedHashSet<>();
            for (Line line : lines) kinds.add(line.mode.poiType + (line.mode == Mode.METRO ? line.name : ""));
            return String.join(", ", kinds);
        }
    }

    static final class Line {
        String name, agency;
        int agencyIndex, headway, first, last;
        Mode mode;
        int[] stops, minutes;
        /** {from minute, until minute, seconds} */
        final List<int[]> delays = new ArrayList<>();
        /** {info id, text, url or ""} */
        final List<String[]> disruptions = new ArrayList<>();
    }

    static final class Trip {
        String id;
        Line line;
        int[] stops;
        long[] times;
        int startMinute;

        int delaySeconds() {
            for (int[] d : line.delays) if (startMinute >= d[0] && startMinute < d[1]) return d[2];
            return 0;
        }
    }

    /** A ride (trip from board to alight) or a walk (from a to b, each {lon, lat}). */
    static final class Part {
        Trip trip;
        int board, alight;
        long start, end, metres;
        double[] a, b;
    }

    final List<Town> towns = new ArrayList<>();
    final List<Stop> stops = new ArrayList<>();
    final Map<Integer, Stop> stopsById = new HashMap<>();
    /** {stop id, version} of removed stops. */
    final List<int[]> deleted = new ArrayList<>();
    final List<Line> lines = new ArrayList<>();
    final List<String> agencies = new ArrayList<>();
    final Map<String, Integer> fares = new HashMap<>();
    /** announcement record, kill-switch record per app, texts and actions per state */
    String[] announcement;
    final Map<String, String[]> killswitch = new HashMap<>(), killTexts = new HashMap<>();
    final Map<String, List<String[]>> killActions = new HashMap<>();
    int stopsVersion;
    private final Map<LocalDate, Map<String, Trip>> days = new ConcurrentHashMap<>();
    private final Map<String, RaptorCore.Timetable> timetables = new ConcurrentHashMap<>();

    Network(InputStream data) throws IOException {
        Map<String, Line> linesByName = new HashMap<>();
        BufferedReader in = new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8));
        for (String row; (row = in.readLine()) != null; ) {
            if (row.isBlank() || row.startsWith("#")) continue;
            String[] f = row.split("\\|", -1);
            switch (f[0]) {
                case "town": {
                    Town t = new Town();
                    t.id = Integer.parseInt(f[1]);
                    t.name = f[2];
                    t.district = f[3];
                    t.lat = Double.parseDouble(f[4]);
                    t.lon = Double.parseDouble(f[5]);
                    towns.add(t);
                    break;
                }
                case "stop": {
                    Stop s = new Stop();
                    s.id = Integer.parseInt(f[1]);
                    s.name = f[2];
                    s.town = town(Integer.parseInt(f[3]));
                    s.zone = f[4];
                    s.lat = Double.parseDouble(f[5]);
                    s.lon = Double.parseDouble(f[6]);
                    s.version = Integer.parseInt(f[7]);
                    s.index = stops.size();
                    stops.add(s);
                    stopsById.put(s.id, s);
                    stopsVersion = Math.max(stopsVersion, s.version);
                    break;
                }
                case "deleted":
                    deleted.add(new int[] {Integer.parseInt(f[1]), Integer.parseInt(f[2])});
                    stopsVersion = Math.max(stopsVersion, Integer.parseInt(f[2]));
                    break;
                case "line": {
                    Line l = new Line();
                    l.name = f[1];
                    l.agency = f[2];
                    if (!agencies.contains(l.agency)) agencies.add(l.agency);
                    l.agencyIndex = agencies.indexOf(l.agency);
                    l.mode = Mode.valueOf(f[3].toUpperCase());
                    l.headway = Integer.parseInt(f[4]);
                    l.first = minutes(f[5]);
                    l.last = minutes(f[6]);
                    String[] calls = f[7].trim().split("\\s+");
                    l.stops = new int[calls.length];
                    l.minutes = new int[calls.length];
                    for (int i = 0; i < calls.length; i++) {
                        String[] call = calls[i].split(":");
                        Stop s = stopsById.get(Integer.parseInt(call[0]));
                        l.stops[i] = s.index;
                        l.minutes[i] = Integer.parseInt(call[1]);
                        if (!s.lines.contains(l)) s.lines.add(l);
                    }
                    lines.add(l);
                    linesByName.put(l.name, l);
                    break;
                }
                case "platform":
                    stopsById.get(Integer.parseInt(f[1])).platforms.put(f[2], f[3]);
                    break;
                case "delay":
                    linesByName.get(f[1]).delays.add(new int[] {minutes(f[2]), minutes(f[3]), Integer.parseInt(f[4])});
                    break;
                case "disruption":
                    linesByName.get(f[1]).disruptions.add(new String[] {f[2], f[3], f[4]});
                    break;
                case "fare":
                    fares.put(f[1], Integer.parseInt(f[2]));
                    break;
                case "sms":
                    town(Integer.parseInt(f[1])).smsTitle = f[2];
                    town(Integer.parseInt(f[1])).smsDescription = f[3];
                    break;
                case "smsitem":
                    town(Integer.parseInt(f[1])).smsItems.add(Arrays.copyOfRange(f, 2, 6));
                    break;
                case "announcement":
                    announcement = f;
                    break;
                case "killswitch":
                    killswitch.put(f[1], f);
                    break;
                case "killtext":
                    killTexts.put(f[1], f);
                    break;
                case "killaction":
                    killActions.computeIfAbsent(f[1], k -> new ArrayList<>()).add(f);
                    break;
                default:
                    throw new IOException("Unknown record: " + row);
            }
        }
    }

    private Town town(int id) {
        for (Town t : towns) if (t.id == id) return t;
        throw new IllegalArgumentException("town " + id);
    }

    private static int minutes(String hhmm) {
        return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3, 5));
    }

    /** Straight-line distance, as RaptorCore measures it. */
    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dx = (lon2 - lon1) * Math.cos(Math.toRadians(lat1)) * METRES_PER_DEGREE;
        return Math.hypot(dx, (lat2 - lat1) * METRES_PER_DEGREE);
    }

    static LocalDate day(long seconds) {
        return Instant.ofEpochSecond(seconds).atZone(PRAGUE).toLocalDate();
    }

    /**
     * The trips of a day, by id "line:direction:yyyyMMdd:HHmm" (direction 0 as listed, 1 back;
     * HHmm the departure from the first stop). Every line runs first..last every headway minutes.
     */
    Map<String, Trip> trips(LocalDate day) {
        return days.computeIfAbsent(day, d -> {
            Map<String, Trip> trips = new LinkedHashMap<>();
            for (Line line : lines) {
                int n = line.stops.length, total = line.minutes[n - 1];
                for (int dir = 0; dir < 2; dir++) {
                    for (int m = line.first; m <= line.last; m += line.headway) {
                        Trip t = new Trip();
                        t.line = line;
                        t.startMinute = m;
                        t.id = String.format("%s:%d:%s:%02d%02d", line.name, dir, DAY.format(d), m / 60, m % 60);
                        t.stops = new int[n];
                        t.times = new long[n];
                        long start = d.atStartOfDay().plusMinutes(m).atZone(PRAGUE).toEpochSecond();
                        for (int i = 0; i < n; i++) {
                            int j = dir == 0 ? i : n - 1 - i;
                            t.stops[i] = line.stops[j];
                            t.times[i] = start + 60L * (dir == 0 ? line.minutes[j] : total - line.minutes[j]);
                        }
                        trips.put(t.id, t);
                    }
                }
            }
            return trips;
        });
    }

    /** The trips of the days from first to last, both included. */
    List<Trip> trips(LocalDate first, LocalDate last) {
        List<Trip> all = new ArrayList<>();
        for (LocalDate d = first; !d.isAfter(last); d = d.plusDays(1)) all.addAll(trips(d).values());
        return all;
    }

    /** A trip by its id, or null. */
    Trip trip(String id) {
        String[] f = id.split(":");
        if (f.length != 4) return null;
        try {
            return trips(LocalDate.parse(f[2], DAY)).get(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Journeys from origin to target leaving in [from, to) with at most maxTransfers transfers on
     * the given modes, sorted by departure: RaptorCore's search over the package of the days
     * concerned, so the offline router finds the same.
     */
    List<List<Part>> search(Stop origin, Stop target, long from, long to, int maxTransfers, Set<Mode> modes) {
        LocalDate first = day(from), last = day(to).plusDays(1);
        RaptorCore.Timetable tt = timetables.computeIfAbsent(first + "/" + last, key ->
                new RaptorCore.Timetable(ByteBuffer.wrap(timetablePackage(first, last)).order(ByteOrder.LITTLE_ENDIAN)));
        boolean[] enabled = new boolean[Mode.values().length];
        for (Mode m : modes) enabled[m.packageType] = true;
        List<List<Part>> journeys = new ArrayList<>();
        for (List<RaptorCore.Leg> legs : RaptorCore.search(tt, origin.index, target.index, from, to, maxTransfers, enabled)) {
            List<Part> parts = new ArrayList<>();
            for (RaptorCore.Leg leg : legs) {
                parts.add(leg.trip < 0 ? walk(coord(stops.get(leg.from)), coord(stops.get(leg.to)), leg.start, leg.end)
                        : ride(trip(tt.trips[leg.trip].id), leg.from, leg.to));
            }
            journeys.add(parts);
        }
        return journeys;
    }

    Part ride(Trip trip, int board, int alight) {
        Part p = new Part();
        p.trip = trip;
        p.board = board;
        p.alight = alight;
        p.start = trip.times[board];
        p.end = trip.times[alight];
        return p;
    }

    Part walk(double[] a, double[] b, long start, long end) {
        Part p = new Part();
        p.a = a;
        p.b = b;
        p.start = start;
        p.end = end;
        p.metres = Math.round(metres(a[1], a[0], b[1], b[0]));
        return p;
    }

    static double[] coord(Stop s) {
        return new double[] {s.lon, s.lat};
    }

    /**
     * The timetable package of LibRaptor (format at the top of LibRaptor.java): version
     * yyyyMMdd of the first day, then the stops, one route per line and the trips of the days
     * from first to last, little-endian.
     */
    byte[] timetablePackage(LocalDate first, LocalDate last) {
        PackageWriter w = new PackageWriter();
        w.i(Integer.parseInt(DAY.format(first)));
        w.i(stops.size());
        for (Stop s : stops) {
            w.i(s.id);
            w.s(s.name);
            w.l(Double.doubleToLongBits(s.lat));
            w.l(Double.doubleToLongBits(s.lon));
        }
        w.i(lines.size());
        for (Line l : lines) {
            w.s(l.name);
            w.s(l.agency);
            w.i(l.mode.packageType);
        }
        List<Trip> trips = trips(first, last);
        w.i(trips.size());
        for (Trip t : trips) {
            w.s(t.id);
            w.i(lines.indexOf(t.line));
            w.i(t.stops.length);
            for (int j = 0; j < t.stops.length; j++) {
                w.i(t.stops[j]);
                w.l(t.times[j]);
                w.l(t.times[j]);
            }
        }
        return w.toByteArray();
    }

    private static final class PackageWriter extends ByteArrayOutputStream {
        private final ByteBuffer buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);

        void i(int v) {
            write(buffer.clear().putInt(v).array(), 0, 4);
        }

        void l(long v) {
            write(buffer.clear().putLong(v).array(), 0, 8);
        }

        void s(String v) {
            byte[] bytes = v.getBytes(StandardCharsets.UTF_8);
            i(bytes.length);
            write(bytes, 0, bytes.length);
        }
    }
}
