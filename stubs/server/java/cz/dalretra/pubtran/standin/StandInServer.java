/*
 * Stand-in for the app's servers, none of which can be reached here: the FRPC-REST backend
 * (pref BACKEND_URL, POST <prefix><method>; a classic FRPC call is answered too), the offline
 * timetable host (TIMETABLE_URL), the kill-switch host (KILLSWITCH_URL) and the web-analytics
 * host (STATS_HIT_URL, STATS_SID_URL).
 * One JDK HttpServer on 127.0.0.1; every answer is computed from the request and the data set
 * stubs/server/data/standin/network.txt (see Network). FRPC bodies are read and written with the
 * app's own codec (cz.obrirel.anuc.frpc), so it speaks exactly what the app speaks. Bug reports
 * and analytics hits are stored under storage(). Start it in-process with start(port) (0 = a free
 * port) or standalone through main (README, "Stand-ins").
 */
package cz.dalretra.pubtran.standin;

import app.util.GeoCodec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cz.dalretra.pubtran.offline.RaptorCore;
import cz.dalretra.pubtran.standin.Network.Mode;
import cz.dalretra.pubtran.standin.Network.Part;
import cz.dalretra.pubtran.standin.Network.Stop;
import cz.dalretra.pubtran.standin.Network.Town;
import cz.dalretra.pubtran.standin.Network.Trip;
import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.MapAnucStruct;
import cz.obrirel.anuc.exceptions.AnucException;
import cz.obrirel.anuc.frpc.FrpcBinMarschaller;
import cz.obrirel.anuc.frpc.FrpcResponseData;
import cz.obrirel.anuc.frpc.FrpcUnmarschaller;
import cz.obrirel.libmapy.core.jni.utils.Point;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

public final class StandInServer {

    /** What FrpcInternals.MAGIC_NUMBER holds (package-private there): CA 11, protocol 2.1. */
    private static final byte[] FRPC_MAGIC = {(byte) 0xca, 0x11, 0x02, 0x01};
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX").withZone(Network.PRAGUE);
    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[XXX][XX]");
    private static final byte[] GIF = Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7");
    private static final AnucStruct EMPTY = MapAnucStruct.fromHashMap(new HashMap<>());
    /** Farther from every stop than this, a place has no data (status 405). */
    private static final double MAX_ACCESS_METRES = 2000;

    private final Network net;
    private final HttpServer http;
    private final ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "stand-in-server");
        t.setDaemon(true);
        return t;
    });
    private final Path storage;
    private final AtomicInteger reports = new AtomicInteger(), hits = new AtomicInteger();

    private StandInServer(int port, Path storage) throws IOException {
        try (InputStream data = StandInServer.class.getResourceAsStream("/standin/network.txt")) {
            net = new Network(data);
        }
        this.storage = storage;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    /** Serves on 127.0.0.1:port (0 = a free port), storing into a new temporary folder. */
    public static StandInServer start(int port) throws IOException {
        return start(port, Files.createTempDirectory("stand-in-server"));
    }

    public static StandInServer start(int port, Path storage) throws IOException {
        return new StandInServer(port, storage);
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** BACKEND_URL / DEV_BACKEND_URL */
    public String backendUrl() {
        return url() + "api/v1/";
    }

    /** TIMETABLE_URL */
    public String timetableUrl() {
        return url() + "offline/timetable";
    }

    /** KILLSWITCH_URL: the kill switch asks the root path of its host. */
    public String killswitchUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** STATS_HIT_URL */
    public String hitUrl() {
        return url() + "app/hit";
    }

    /** STATS_SID_URL */
    public String sidUrl() {
        return url() + "app/sid";
    }

    /** Where bug reports (bugreports/report-N/) and analytics hits (hits/hit-N.json) go. */
    public Path storage() {
        return storage;
    }

    /** Serves until killed: optional argument the port (default 8765). */
    public static void main(String[] args) throws Exception {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
                Paths.get("target", "stand-in-server"));
        System.out.println("Stand-in server at " + server.url() + " (storage " + server.storage().toAbsolutePath() + ")");
        System.out.println("  BACKEND_URL    " + server.backendUrl());
        System.out.println("  TIMETABLE_URL  " + server.timetableUrl());
        System.out.println("  KILLSWITCH_URL " + server.killswitchUrl());
        System.out.println("  STATS_HIT_URL  " + server.hitUrl());
        System.out.println("  STATS_SID_URL  " + server.sidUrl());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            boolean get = ex.getRequestMethod().equals("GET"), post = ex.getRequestMethod().equals("POST");
            if (get && path.equals("/")) {
                killswitch(ex);
            } else if (get && path.equals("/offline/timetable")) {
                LocalDate today = LocalDate.now(Network.PRAGUE);
                send(ex, 200, "application/octet-stream", net.timetablePackage(today, today.plusDays(1)));
            } else if (post && path.equals("/app/hit")) {
                hit(ex);
            } else if (post && path.equals("/app/sid")) {
                sid(ex);
            } else if (post) {
                frpc(ex, path.substring(path.lastIndexOf('/') + 1));
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // the client is gone
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---------------------------------------------------------------- FRPC-REST backend

    private void frpc(HttpExchange ex, String method) throws Exception {
        byte[] body = ex.getRequestBody().readAllBytes();
        // A classic call: magic, 0x68 and the method's name, then the parameters, the first of which is the request.
        boolean classic = body.length > 5 && body[4] == 0x68;
        if (classic) method = new String(body, 6, body[5] & 0xff, StandardCharsets.UTF_8);
        InputStream in = new SequenceInputStream(new ByteArrayInputStream(body, 0, 4),
                new ByteArrayInputStream(body, classic ? 6 + (body[5] & 0xff) : 4, body.length));
        MapAnucStruct req;
        try {
            req = ((FrpcResponseData) new FrpcUnmarschaller().unmarschallData(in, null)).data;
        } catch (AnucException e) {
            send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, Object> reply;
        switch (method) {
            case "getroutesopt": reply = routes(req); break;
            case "getnextdepartures": reply = nextDepartures(req); break;
            case "gettripinfos": reply = tripInfos(req); break;
            case "gettripdetail": reply = tripDetail(req); break;
            case "getwalkgeom": reply = walkGeometry(req); break;
            case "smstickets": reply = smsTickets(); break;
            case "suggest": reply = suggest(req); break;
            case "syncstops": reply = syncStops(req); break;
            case "popupwarning": reply = announcement(); break;
            case "bugreport": reply = bugReport(req); break;
            default:
                send(ex, 404, "text/plain", ("Unknown method " + method).getBytes(StandardCharsets.UTF_8));
                return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(FRPC_MAGIC);
        if (classic) out.write(0x70); // method response
        new FrpcBinMarschaller().flush(out, reply);
        send(ex, 200, classic ? "application/x-frpc" : "application/x-frpc-rest", out.toByteArray());
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static Map<String, Object> status(int status) {
        return map("status", status);
    }

    private static String iso(long seconds) {
        return ISO.format(Instant.ofEpochSecond(seconds));
    }

    /** "yyyy-MM-ddTHH:mm:ss" and an offset +01:00 or +0100 (the app), or none (older client: Prague time). */
    private static long parseWhen(String when) {
        return when.length() > 19 ? OffsetDateTime.parse(when, WHEN).toEpochSecond()
                : LocalDateTime.parse(when).atZone(Network.PRAGUE).toEpochSecond();
    }

    private static List<Double> coord(double[] lonLat) {
        return List.of(lonLat[0], lonLat[1]);
    }

    /** The modes whose flag (bus, tram, metro, cable, ferry, trolley, train) is not 0. */
    private static Set<Mode> modes(AnucStruct flags) {
        Set<Mode> modes = EnumSet.noneOf(Mode.class);
        for (Mode m : Mode.values()) if (flags.getInt(m.flag, 1) != 0) modes.add(m);
        return modes;
    }

    private List<Object> stops() {
        List<Object> list = new ArrayList<>();
        for (Stop s : net.stops) list.add(map("coord", coord(Network.coord(s)), "name", s.name, "id", (long) s.id));
        return list;
    }

    private List<Object> agencies() {
        List<Object> list = new ArrayList<>();
        for (String a : net.agencies) list.add(map("name", a));
        return list;
    }

    /** A ride item (also the "trip" of getnextdepartures): the whole trip in tripData, this ride marked by the indexes. */
    private Map<String, Object> rideItem(Part p) {
        Trip t = p.trip;
        List<Object> tripData = new ArrayList<>();
        for (int j = 0; j < t.stops.length; j++) {
            Stop s = net.stops.get(t.stops[j]);
            List<Object> codes = new ArrayList<>(List.of(map("id", 7, "text", s.zone)));
            if (s.platforms.containsKey(t.line.name)) codes.add(map("id", 400, "text", s.platforms.get(t.line.name)));
            tripData.add(map("stopIndex", s.index, "arrivalISO", iso(t.times[j]), "departureISO", iso(t.times[j]), "stCodes", codes));
        }
        List<Object> info = new ArrayList<>();
        for (String[] d : t.line.disruptions) {
            info.add(d[2].isEmpty() ? map("id", Integer.parseInt(d[0]), "text", d[1])
                    : map("id", Integer.parseInt(d[0]), "text", d[1], "url", d[2]));
        }
        // Real-time delay only for a trip that runs now (or leaves within 10 minutes).
        long now = System.currentTimeMillis() / 1000;
        if (now >= t.times[0] - 600 && now <= t.times[t.times.length - 1]) info.add(delayInfo(t, now));
        Stop board = net.stops.get(t.stops[p.board]), alight = net.stops.get(t.stops[p.alight]);
        Map<String, Object> item = map("type", 0, "departureISO", iso(p.start), "arrivalISO", iso(p.end),
                "vehicleType", t.line.mode.level, "routeName", t.line.name,
                "partDescription", t.id + "@" + p.board + "-" + p.alight, "agencyIndex", t.line.agencyIndex,
                "tripData", tripData, "startStopTripIndex", p.board, "endStopTripIndex", p.alight,
                "oznStartCoord", coord(Network.coord(board)), "oznEndCoord", coord(Network.coord(alight)), "info", info);
        if (board.platforms.containsKey(t.line.name)) item.put("startPlatform", board.platforms.get(t.line.name));
        if (alight.platforms.containsKey(t.line.name)) item.put("endPlatform", alight.platforms.get(t.line.name));
        return item;
    }

    private static Map<String, Object> delayInfo(Trip t, long now) {
        int delay = t.delaySeconds();
        return map("id", delay > 0 ? 302 : 300, "text", delay > 0 ? "Zpoždění " + delay / 60 + " min" : "Bez zpoždění",
                "delay", delay, "timestamp", iso(now));
    }

    /** The trip of an id "trip" or "trip@board-alight" (partDescription of a ride), or null. */
    private Trip trip(String id) {
        int at = id.indexOf('@');
        return net.trip(at < 0 ? id : id.substring(0, at));
    }

    /** {board, alight} of a ride id; the whole trip for a bare trip id. */
    private static int[] segment(String id, Trip t) {
        int at = id.indexOf('@');
        if (at < 0) return new int[] {0, t.stops.length - 1};
        String[] f = id.substring(at + 1).split("-");
        return new int[] {Integer.parseInt(f[0]), Integer.parseInt(f[1])};
    }

    /** A place of a search: a stop, and the walk to or from its coordinates when they lie away from it. */
    private static final class Place {
        Stop stop;
        double[] coord;
        long walk;
    }

    /** A stop of the data ("pubt" or no source, known id), else the stop nearest to x/y; or a status. */
    private Object place(AnucStruct p) {
        if (p.containsKey("id") && p.getString("source", "pubt").equals("pubt") && net.stopsById.containsKey(p.getInt("id"))) {
            Place place = new Place();
            place.stop = net.stopsById.get(p.getInt("id"));
            return place;
        }
        if (!p.containsKey("x") || !p.containsKey("y")) return 404;
        double lon = p.getDouble("x"), lat = p.getDouble("y");
        Place place = new Place();
        double best = Double.MAX_VALUE;
        for (Stop s : net.stops) {
            double metres = Network.metres(lat, lon, s.lat, s.lon);
            if (metres < best) {
                best = metres;
                place.stop = s;
            }
        }
        if (best > MAX_ACCESS_METRES) return 405;
        if (best >= 10) {
            place.coord = new double[] {lon, lat};
            place.walk = Math.round(best / RaptorCore.WALK_METRES_PER_SECOND);
        }
        return place;
    }

    /**
     * Journeys by Network.search from 8 hours before to 6 hours after "when"; index 0 is the first
     * one leaving at "when" or later (departure search) or the last "count" arriving by then
     * (arrival search), and index/count page from there.
     */
    private Map<String, Object> routes(MapAnucStruct req) {
        AnucStruct opts = req.getStruct("searchOpts"), flags = req.getStruct("flags", EMPTY);
        Object start = place(opts.getStruct("start")), end = place(opts.getStruct("end"));
        if (start instanceof Integer) return status((Integer) start);
        if (end instanceof Integer) return status((Integer) end);
        Place from = (Place) start, to = (Place) end;
        if (from.stop == to.stop) return status(407);
        long when = parseWhen(req.getString("when"));
        // "tcount" (transfers) is sent only for direct-only searches; otherwise up to 9, as offline
        int maxTransfers = flags.containsKey("tcount") ? flags.getInt("tcount") : 9;
        List<List<Part>> found = net.search(from.stop, to.stop, when - 8 * 3600 + from.walk, when + 6 * 3600 + from.walk,
                maxTransfers, modes(flags));
        for (List<Part> journey : found) {
            long departure = journey.get(0).start, arrival = journey.get(journey.size() - 1).end;
            if (from.coord != null) journey.add(0, net.walk(from.coord, Network.coord(from.stop), departure - from.walk, departure));
            if (to.coord != null) journey.add(net.walk(Network.coord(to.stop), to.coord, arrival, arrival + to.walk));
        }
        int count = opts.getInt("count", 5), anchor = 0;
        if (req.getBoolean("isDeparture", true)) {
            while (anchor < found.size() && found.get(anchor).get(0).start < when) anchor++;
        } else {
            while (anchor < found.size() && found.get(anchor).get(found.get(anchor).size() - 1).end <= when) anchor++;
            anchor -= count;
        }
        int first = Math.max(0, anchor + opts.getInt("index", 0)), last = Math.min(found.size(), anchor + opts.getInt("index", 0) + count);
        if (first >= last) return status(404);
        List<Object> routes = new ArrayList<>();
        for (List<Part> journey : found.subList(first, last)) {
            List<Object> items = new ArrayList<>();
            StringBuilder signature = new StringBuilder();
            long at = journey.get(0).start;
            for (Part p : journey) {
                if (p.start > at) items.add(map("type", 2, "departureISO", iso(at), "arrivalISO", iso(p.start)));
                items.add(p.trip != null ? rideItem(p) : map("type", 1, "departureISO", iso(p.start), "arrivalISO", iso(p.end),
                        "distance", p.metres, "oznStartCoord", coord(p.a), "oznEndCoord", coord(p.b)));
                signature.append(p.trip != null ? p.trip.id + "@" + p.board + "-" + p.alight : "walk" + p.start).append(';');
                at = p.end;
            }
            routes.add(map("items", items, "payment", List.of(payment(journey)), "hash", signature.toString().hashCode() & 0xffffffffL));
        }
        return map("status", 200, "stops", stops(), "agenciesinfo", agencies(), "routes", routes);
    }

    /** The fares of every zone the rides touch; an SMS ticket when they stay in one town that sells them. */
    private Map<String, Object> payment(List<Part> journey) {
        Set<String> zones = new TreeSet<>();
        Set<Town> towns = new HashSet<>();
        Stop first = null, last = null;
        for (Part p : journey) {
            if (p.trip == null) continue;
            for (int j = p.board; j <= p.alight; j++) {
                Stop s = net.stops.get(p.trip.stops[j]);
                zones.add(s.zone);
                towns.add(s.town);
            }
            if (first == null) first = net.stops.get(p.trip.stops[p.board]);
            last = net.stops.get(p.trip.stops[p.alight]);
        }
        int price = 0;
        for (String zone : zones) price += net.fares.getOrDefault(zone, 0);
        Map<String, Object> payment = map("type", "price", "price", (double) price, "currency_type", "CZK",
                "stopFrom", first.name, "stopTo", last.name);
        Town town = towns.iterator().next();
        if (towns.size() == 1 && !town.smsItems.isEmpty()) {
            String[] sms = town.smsItems.get(0);
            payment.put("sms", List.of(map("message", sms[1], "phone", sms[2], "price", Double.parseDouble(sms[3]))));
        }
        return payment;
    }

    /**
     * Each call [tripId, {reqindex, startindex, endindex, modes}]: of the trips (enabled modes)
     * that go from the ride's first stop to its last, the one reqindex places after (negative:
     * before) the ride's own, by departure.
     */
    private Map<String, Object> nextDepartures(MapAnucStruct req) {
        List<Object> results = new ArrayList<>();
        AnucArray calls = req.getArray("params");
        for (int i = 0; i < calls.getLength(); i++) {
            AnucArray call = calls.getArray(i);
            results.add(call.getLength() < 2 ? status(404) : nextDeparture(call.getString(0), call.getStruct(1)));
        }
        return map("status", 200, "results", results);
    }

    private Map<String, Object> nextDeparture(String id, AnucStruct p) {
        Trip t = trip(id);
        if (t == null) return status(404);
        int[] segment = segment(id, t);
        int b = p.getInt("startindex", segment[0]), a = p.getInt("endindex", segment[1]);
        if (b < 0 || a >= t.stops.length || a <= b) return status(404);
        Set<Mode> modes = modes(p);
        LocalDate day = Network.day(t.times[b]);
        List<Part> rides = new ArrayList<>();
        for (Trip c : net.trips(day.minusDays(1), day.plusDays(1))) {
            if (!modes.contains(c.line.mode)) continue;
            for (int cb = 0; cb < c.stops.length; cb++) {
                if (c.stops[cb] != t.stops[b]) continue;
                for (int ca = cb + 1; ca < c.stops.length; ca++) {
                    if (c.stops[ca] == t.stops[a]) rides.add(net.ride(c, cb, ca));
                }
            }
        }
        rides.sort(Comparator.comparingLong(r -> r.start));
        int own = 0;
        while (own < rides.size() && rides.get(own).trip != t && rides.get(own).start <= t.times[b]) own++;
        int wanted = own + p.getInt("reqindex", 1);
        if (wanted < 0 || wanted >= rides.size()) return status(404);
        Map<String, Object> trip = rideItem(rides.get(wanted));
        trip.put("stops", stops());
        trip.put("agenciesinfo", agencies());
        return map("status", 200, "trip", trip);
    }

    /** Per trip: its delay (from the data's delay rules) and the platforms of its stops. */
    private Map<String, Object> tripInfos(MapAnucStruct req) {
        List<Object> results = new ArrayList<>();
        AnucArray ids = req.getArray("tripIds");
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; i < ids.getLength(); i++) {
            Trip t = trip(ids.getStruct(i).getString("tripId", ""));
            if (t == null) {
                results.add(status(404));
                continue;
            }
            List<Object> info = new ArrayList<>(List.of(delayInfo(t, now)));
            for (int stop : t.stops) {
                Stop s = net.stops.get(stop);
                if (s.platforms.containsKey(t.line.name)) info.add(map("id", 400, "stopID", s.id, "text", s.platforms.get(t.line.name)));
            }
            results.add(map("status", 200, "info", info));
        }
        return map("status", 200, "results", results);
    }

    /** The trip's stops as a polyline (GeoCodec): before the ride, the ride, after it. */
    private Map<String, Object> tripDetail(MapAnucStruct req) {
        String id = req.getString("tripId", "");
        Trip t = trip(id);
        if (t == null) return status(404);
        AnucStruct p = req.getStruct("params", EMPTY);
        int[] segment = segment(id, t);
        int b = p.getInt("startindex", segment[0]), a = p.getInt("endindex", segment[1]), n = t.stops.length;
        if (b < 0 || a >= n || a <= b) return status(404);
        List<Point> points = new ArrayList<>();
        for (int stop : t.stops) points.add(new Point(net.stops.get(stop).lat, net.stops.get(stop).lon));
        return map("status", 200, "trip", map(
                "geomStart", GeoCodec.encode(b > 0 ? points.subList(0, b + 1) : List.of()),
                "geom", GeoCodec.encode(points.subList(b, a + 1)),
                "geomEnd", GeoCodec.encode(a < n - 1 ? points.subList(a, n) : List.of())));
    }

    /** A straight walk from start to end (x = lon, y = lat). */
    private Map<String, Object> walkGeometry(MapAnucStruct req) {
        AnucStruct s = req.getStruct("start"), e = req.getStruct("end");
        List<Point> points = List.of(new Point(s.getDouble("y"), s.getDouble("x")), new Point(e.getDouble("y"), e.getDouble("x")));
        long metres = Math.round(Network.metres(s.getDouble("y"), s.getDouble("x"), e.getDouble("y"), e.getDouble("x")));
        return map("status", 200, "geom", map("geom", GeoCodec.encode(points), "length", metres));
    }

    private Map<String, Object> smsTickets() {
        List<Object> groups = new ArrayList<>();
        for (Town t : net.towns) {
            if (t.smsItems.isEmpty()) continue;
            List<Object> items = new ArrayList<>();
            for (String[] i : t.smsItems) {
                items.add(map("title", i[0], "message", i[1], "phone", Long.parseLong(i[2]), "price", Integer.parseInt(i[3])));
            }
            groups.add(map("mark", map("lat", t.lat, "lon", t.lon), "title", t.smsTitle, "description", t.smsDescription, "items", items));
        }
        return map("status", 200, "tickets", groups);
    }

    private static String normalize(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase().replaceAll("[^a-z0-9]+", " ").trim();
    }

    /** Every word of the query starts a word of the name. */
    private static boolean matches(String query, String name) {
        for (String q : query.split(" ")) {
            if (!(" " + name).contains(" " + q)) return false;
        }
        return true;
    }

    /**
     * Stops ("pubt") and towns ("municipality") whose name (with the town) matches the query,
     * those whose name starts with it first, then the nearest to lat/lon, at most count.
     */
    private Map<String, Object> suggest(MapAnucStruct req) {
        String query = normalize(req.getString("query", ""));
        Set<String> categories = Set.of(req.getString("category", "municipality|pubt").split("\\|"));
        double lat = req.getDouble("lat", Double.NaN), lon = req.getDouble("lon", Double.NaN);
        List<Object[]> found = new ArrayList<>(); // {rank, metres, item}
        for (Stop s : query.isEmpty() || !categories.contains("pubt") ? List.<Stop>of() : net.stops) {
            if (!matches(query, normalize(s.name + " " + s.town.name))) continue;
            Map<String, Object> data = map("id", s.id, "district", s.town.district, "municipality", s.town.name,
                    "poiType", s.poiType(), "source", "pubt", "suggestFirstRow", s.name,
                    "suggestSecondRow", s.poiType() + ", " + s.town.name, "poiTypeId", s.lines.get(0).mode.poiTypeId,
                    "latitude", s.lat, "longitude", s.lon);
            found.add(new Object[] {normalize(s.name).startsWith(query) ? 0 : 1,
                    Double.isNaN(lat) ? 0 : Network.metres(lat, lon, s.lat, s.lon), map("category", "traffic_cz", "userData", data)});
        }
        for (Town t : query.isEmpty() || !categories.contains("municipality") ? List.<Town>of() : net.towns) {
            if (!matches(query, normalize(t.name))) continue;
            Map<String, Object> data = map("id", t.id, "district", t.district, "municipality", t.name, "source", "muni",
                    "suggestFirstRow", t.name, "suggestSecondRow", t.district, "latitude", t.lat, "longitude", t.lon);
            found.add(new Object[] {0, Double.isNaN(lat) ? 0 : Network.metres(lat, lon, t.lat, t.lon),
                    map("category", "municipality_cz", "userData", data)});
        }
        found.sort(Comparator.comparingInt((Object[] f) -> (Integer) f[0]).thenComparingDouble(f -> (Double) f[1]));
        List<Object> result = new ArrayList<>();
        for (Object[] f : found.subList(0, Math.min(found.size(), req.getInt("count", 10)))) result.add(f[2]);
        return map("status", 200, "result", result);
    }

    /** The stops changed and removed since the client's data version. */
    private Map<String, Object> syncStops(MapAnucStruct req) {
        int version = req.getInt("version", 0);
        List<Object> created = new ArrayList<>(), deleted = new ArrayList<>();
        for (Stop s : net.stops) {
            if (s.version > version) {
                created.add(map("id", s.id, "lat", s.lat, "lon", s.lon, "municipality", s.town.name, "poi_name", s.poiType(),
                        "title", s.name, "district", s.town.district));
            }
        }
        for (int[] d : net.deleted) if (d[1] > version) deleted.add(d[0]);
        return map("status", 200, "version", net.stopsVersion, "deleted", deleted, "created", created);
    }

    private Map<String, Object> announcement() {
        String[] a = net.announcement;
        if (a == null) return status(404);
        return map("status", 200, "title", a[1],
                "content", List.of(map("type", "text", "text", a[2]), map("type", "link", "text", a[3], "url", a[4])),
                "button", a[5], "icon_url", map("3x", a[6]), "display_after", a[7], "display_before", a[8],
                "display_interval", Integer.parseInt(a[9]));
    }

    /** Stores the text, the other fields and each attachment in bugreports/report-N/. */
    private Map<String, Object> bugReport(MapAnucStruct req) throws IOException {
        int n = reports.incrementAndGet();
        Path dir = Files.createDirectories(storage.resolve("bugreports").resolve("report-" + n));
        Map<String, Object> raw = req.getSourceData();
        StringBuilder text = new StringBuilder(String.valueOf(raw.get("text"))).append("\n\n");
        Map<?, ?> data = raw.get("data") instanceof Map ? (Map<?, ?>) raw.get("data") : Map.of();
        for (Map.Entry<?, ?> e : data.entrySet()) {
            if (!e.getKey().equals("attachments")) text.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
        }
        Files.write(dir.resolve("report.txt"), text.toString().getBytes(StandardCharsets.UTF_8));
        if (data.get("attachments") instanceof Object[]) {
            for (Object o : (Object[]) data.get("attachments")) {
                Map<?, ?> attachment = (Map<?, ?>) o;
                ByteBuffer content = ((ByteBuffer) attachment.get("content")).duplicate();
                byte[] bytes = new byte[content.remaining()];
                content.get(bytes);
                String name = String.valueOf(attachment.get("filename")).replaceAll("[^A-Za-z0-9._-]", "_");
                Files.write(dir.resolve(name.startsWith(".") ? "_" + name : name), bytes);
            }
        }
        return map("status", 200, "id", n);
    }

    // ---------------------------------------------------------------- other hosts

    /** Stores the (gzip) JSON batch the analytics client posts as hits/hit-N.json; answers a 1x1 GIF. */
    private void hit(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        byte[] json = in.readAllBytes();
        if (json.length == 0 || json[0] != '{') {
            send(ex, 400, "text/plain", "Expected a JSON object".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Path dir = Files.createDirectories(storage.resolve("hits"));
        Files.write(dir.resolve("hit-" + hits.incrementAndGet() + ".json"), json);
        send(ex, 200, "image/gif", GIF);
    }

    /** STATS_SID_URL: form gsid_cookie=<the client's id or empty> gives {"sid": that id, or a new one}. */
    private void sid(HttpExchange ex) throws IOException {
        String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), old = "";
        for (String pair : form.split("&")) {
            if (pair.startsWith("gsid_cookie=")) old = URLDecoder.decode(pair.substring(12), StandardCharsets.UTF_8);
        }
        String sid = old.isEmpty() ? "id=" + UUID.randomUUID().toString().replace("-", "") + "|t=" + System.currentTimeMillis() / 1000 : old;
        send(ex, 200, "application/json", ("{\"sid\":" + json(sid) + "}").getBytes(StandardCharsets.UTF_8));
    }

    /** GET ?app=&os=&os_version=&app_version=: kill (ttl 0) below the minimum version, info below the latest, else run. */
    private void killswitch(HttpExchange ex) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String[] rule = net.killswitch.get(query.get("app"));
        int version;
        try {
            version = Integer.parseInt(query.getOrDefault("app_version", ""));
        } catch (NumberFormatException e) {
            version = -1;
        }
        if (rule == null || version < 0) {
            send(ex, rule == null ? 404 : 400, "application/json",
                    ("{\"error\":" + json(rule == null ? "unknown app" : "app_version missing") + "}").getBytes(StandardCharsets.UTF_8));
            return;
        }
        String state = version < Integer.parseInt(rule[2]) ? "kill" : version < Integer.parseInt(rule[3]) ? "info" : "run";
        StringBuilder body = new StringBuilder("{\"state\":\"" + state + "\",\"ttl\":" + (state.equals("kill") ? "0" : rule[4]));
        if (!state.equals("run")) {
            String[] text = net.killTexts.get(state);
            body.append(",\"rule_id\":").append(state.equals("kill") ? 1 : 2)
                    .append(",\"title\":").append(json(text[2])).append(",\"message\":").append(json(text[3])).append(",\"actions\":[");
            List<String[]> actions = net.killActions.getOrDefault(state, List.of());
            for (int i = 0; i < actions.size(); i++) {
                String[] a = actions.get(i);
                body.append(i > 0 ? "," : "").append("{\"type\":").append(json(a[2])).append(",\"label\":").append(json(a[3]));
                if (!a[4].isEmpty()) body.append(",\"link\":").append(json(a[4]));
                body.append('}');
            }
            body.append(']');
            if (state.equals("info")) body.append(",\"show_every\":").append(rule[5]);
        }
        send(ex, 200, "application/json", body.append('}').toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String json(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
    }
}
