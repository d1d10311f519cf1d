/*
 * Picks at most two likely start–end pairs from search history, keeping only entries whose start
 * lies within 500 m of the given location, and ranks them by how often each pair was searched. The
 * second pair is kept only when it was searched at least 3 times.
 */
package cz.dalretra.pubtran.departures;

import android.location.Location;
import android.util.Pair;

import app.data.SearchHistoryDao;
import app.data.SearchHistoryEntry;
import app.util.AppUtils;

import cz.dalretra.pubtran.domain.Place;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FindLikelySearches {

    public static List<Pair<Place, Place>> find(Location location) {
        // Find close ones and rank.
        Map<String, RankedSearch> searches = new HashMap<>();
        for (SearchHistoryEntry search : SearchHistoryDao.get().getHistory()) {
            Place s = search.getStart();
            Place e = search.getEnd();

            boolean tooFar = AppUtils.distanceMeters(location.getLatitude(), location.getLongitude(),
                    s.getLat(), s.getLon()) > 500;
            if (!tooFar) {
                // Keying by both place ids merges repeated searches of the same pair, so three
                // such history entries give a score of 3.
                String key = s.getId() + "," + e.getId();
                if (!searches.containsKey(key)) {
                    searches.put(key, new RankedSearch(s, e));
                }
                RankedSearch ranked = searches.get(key);
                ranked.score++;
            }
        }

        // Sort.
        List<RankedSearch> sorted = new ArrayList<>(searches.values());
        Collections.sort(sorted, new Comparator<RankedSearch>() {
            @Override
            public int compare(RankedSearch a, RankedSearch b) {
                // Sorts by descending score; ties keep HashMap iteration order, which is
                // unspecified.
                return b.score - a.score;
            }
        });

        sorted = sorted.subList(0, Math.min(2, sorted.size()));
        // With scores 7 and 2, only the first pair is returned; with 7 and 3, both are.
        if (sorted.size() > 1 && sorted.get(1).score < 3) {
            sorted.remove(1);
        }

        List<Pair<Place, Place>> result = new ArrayList<>();
        for (RankedSearch x : sorted) {
            result.add(new Pair<>(x.start, x.end));
        }
        return result;
    }

    private static class RankedSearch {
        private final Place start;
        private final Place end;
        private int score = 0;

        public RankedSearch(Place start, Place end) {
            this.start = start;
            this.end = end;
        }
    }
}
