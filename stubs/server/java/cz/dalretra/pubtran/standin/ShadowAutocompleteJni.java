package cz.dalretra.pubtran.standin;

import cz.dalretra.pubtran.autocomplete.AutocompleteJni;
import cz.dalretra.pubtran.domain.Place;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the native autocomplete library (libautocomplete.so behind
 * cz.dalretra.pubtran.autocomplete.AutocompleteJni), used under Robolectric only
 * (robolectric.properties "shadows"; the class is in "instrumentedPackages", so loading the
 * library does nothing). It does the library's work in Java over the places file in the data
 * directory (places.bin, the layout app/stops/StopsCache writes: municipality and district tables,
 * the places with their type codes, coordinates, normalised search names and title, then the place
 * count and the data version):
 * - a place matches when every word of the (already normalised) query starts a different word of
 *   one of its search names; names that start with the query come first;
 * - then it ranks by the past searches (the place used as start for type 1, as end for type 2, more
 *   when recent; for type 2 most when it followed the other endpoint), by the distance from the
 *   location (weighing more when picking the start), towns before stops, shorter names first;
 * - the online places of the history take part like the file's places (fromOnline, their
 *   simplified name);
 * - an empty query lists only what the context makes likely: places searched in the last month or
 *   so, or for the start a stop within 300 m of a fresh, accurate location; for the end never the
 *   start.
 * The Place objects are built through the constructor the native code called:
 * Place(boolean fromOnline, double lat, double lon, int id, String name, String municipality,
 * String district, int[] types).
 */
@Implements(AutocompleteJni.class)
public class ShadowAutocompleteJni {

    private static final String FILE_NAME = "places.bin";
    private static final int TOWN = 0;

    private static final class Entry {
        int id;
        boolean online;
        int[] types;
        double lat, lon;
        String municipality, district, title;
        final List<String[]> names = new ArrayList<>();
    }

    private final List<Entry> entries = new ArrayList<>();
    private final Map<Integer, Entry> byId = new HashMap<>();
    private int version;

    @Implementation
    protected synchronized boolean init(String dir) {
        entries.clear();
        byId.clear();
        version = 0;
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(new File(dir, FILE_NAME).toPath());
        } catch (IOException e) {
            return false;
        }
        try {
            ByteBuffer in = ByteBuffer.wrap(bytes);
            Map<Integer, String> municipalities = readTable(in);
            Map<Integer, String> districts = readTable(in);
            int count = in.getInt(bytes.length - 8);
            for (int i = 0; i < count; i++) {
                Entry e = new Entry();
                e.id = in.getInt();
                int t01 = in.get() & 0xFF, t23 = in.get() & 0xFF;
                List<Integer> types = new ArrayList<>();
                for (int t : new int[] {t01 >> 4, t01 & 0xF, t23 >> 4, t23 & 0xF}) {
                    if (t != 0xF) types.add(t);
                }
                e.types = types.stream().mapToInt(Integer::intValue).toArray();
                e.municipality = municipalities.getOrDefault(in.getShort() & 0xFFFF, "");
                e.district = districts.get(in.get() & 0xFF);
                in.get(); // icon flags
                e.lat = in.getInt() / 1e6;
                e.lon = in.getInt() / 1e6;
                for (int length; (length = in.get() & 0xFF) != 0; ) {
                    e.names.add(string(in, length).split(" "));
                }
                e.title = string(in, in.get() & 0xFF);
                entries.add(e);
                byId.put(e.id, e);
            }
            version = in.getInt(bytes.length - 4);
            return true;
        } catch (RuntimeException e) {
            entries.clear();
            byId.clear();
            return false;
        }
    }

    @Implementation
    protected synchronized int version() {
        return version;
    }

    @Implementation
    protected synchronized String placeName(int id) {
        Entry e = byId.get(id);
        return e == null ? null : e.title;
    }

    @Implementation
    protected synchronized Place[] autocomplete(int type, String str, int count, AutocompleteJni.Location loc,
            AutocompleteJni.Search[] searches, AutocompleteJni.OnlinePlace[] onlinePlaces, long currentTime,
            int currentStartId) {
        String query = str == null ? "" : str.trim();
        String[] words = query.isEmpty() ? new String[0] : query.split(" +");
        boolean start = type == 1;

        List<Entry> candidates = new ArrayList<>(entries);
        for (AutocompleteJni.OnlinePlace p : onlinePlaces == null ? new AutocompleteJni.OnlinePlace[0] : onlinePlaces) {
            if (byId.containsKey(p.id) || p.simplifiedName == null) continue;
            Entry e = new Entry();
            e.id = p.id;
            e.online = true;
            e.types = new int[] {p.isTown ? TOWN : -1};
            e.lat = p.latitude;
            e.lon = p.longitude;
            e.municipality = "";
            e.title = p.simplifiedName;
            e.names.add(p.simplifiedName.split(" "));
            candidates.add(e);
        }

        boolean freshLocation = loc != null && loc.accuracy <= 200 && currentTime - loc.time <= 10 * 60;
        List<Object[]> ranked = new ArrayList<>(); // {score, entry}
        for (Entry e : candidates) {
            int text = textScore(words, e);
            if (text < 0) continue;

            double history = 0;
            for (AutocompleteJni.Search s : searches == null ? new AutocompleteJni.Search[0] : searches) {
                double weight = 1 / (1 + Math.max(0, currentTime - s.searchTime) / 86400.0 / 30);
                if ((start ? s.startId : s.endId) == e.id) history += weight;
                else if ((start ? s.endId : s.startId) == e.id) history += weight / 2;
                if (!start && currentStartId != -1 && s.startId == currentStartId && s.endId == e.id) history += 2 * weight;
            }

            double metres = Double.MAX_VALUE;
            boolean located = loc != null && !(e.lat == 0 && e.lon == 0);
            if (located) metres = metres(loc.latitude, loc.longitude, e.lat, e.lon);
            double nearness = located ? Math.exp(-metres / 1000) * (start ? 2 : 0.5) : 0;

            if (words.length == 0) {
                boolean near = start && freshLocation && located && metres <= 300 && e.types[0] != TOWN;
                if ((!start && e.id == currentStartId) || (history < 0.5 && !near)) continue;
            }
            double score = text * 10 + history * 3 + nearness + (e.types[0] == TOWN ? 0.5 : 0);
            ranked.add(new Object[] {score, e});
        }
        ranked.sort(Comparator.comparingDouble((Object[] r) -> -(Double) r[0])
                .thenComparingInt(r -> ((Entry) r[1]).title.length())
                .thenComparing(r -> ((Entry) r[1]).title));

        List<Place> result = new ArrayList<>();
        for (Object[] r : ranked.subList(0, Math.max(0, Math.min(count, ranked.size())))) {
            Entry e = (Entry) r[1];
            result.add(new Place(e.online, e.lat, e.lon, e.id, e.title, e.municipality, e.district, e.types));
        }
        return result.toArray(new Place[0]);
    }

    /** -1: no match; 2: a search name starts with the query; 1: every query word starts a name word. */
    private static int textScore(String[] words, Entry e) {
        if (words.length == 0) return 0;
        int best = -1;
        for (String[] name : e.names) {
            Set<Integer> used = new HashSet<>();
            boolean all = true;
            for (String w : words) {
                int found = -1;
                for (int i = 0; i < name.length && found < 0; i++) {
                    if (!used.contains(i) && name[i].startsWith(w)) found = i;
                }
                if (found < 0) {
                    all = false;
                    break;
                }
                used.add(found);
            }
            if (!all) continue;
            boolean prefix = String.join(" ", name).startsWith(String.join(" ", words));
            best = Math.max(best, prefix ? 2 : 1);
        }
        return best;
    }

    private static Map<Integer, String> readTable(ByteBuffer in) {
        Map<Integer, String> table = new HashMap<>();
        for (int i = in.getInt(); i > 0; i--) {
            int index = in.getInt();
            table.put(index, string(in, in.get() & 0xFF));
        }
        return table;
    }

    private static String string(ByteBuffer in, int length) {
        byte[] b = new byte[length];
        in.get(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        double x = (lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        return Math.hypot(x, lat2 - lat1) * 111195;
    }
}
