/*
 * Runs the favourites, history, latest search options, result cache and recent searches stores
 * against the real database under Robolectric. Each test builds its inputs with the stop and
 * options helpers, so two searches differ only in stop ids and time. Several tests swap the two
 * ids to check that a stored route does not also match its reverse.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cz.dalretra.pubtran.db.AppDatabase;
import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.JourneyPart;
import cz.dalretra.pubtran.domain.JourneyPartWalk;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.Results;
import cz.dalretra.pubtran.domain.SearchOptions;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The database jobs through the app.data DAOs on the real AppDatabase. */
@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {

    /**
     * Builds a bus stop whose coordinates grow with the id, so distinct ids give distinct places:
     * id 7 gives 50.07, 14.07.
     */
    private static Place stop(int id, String name) {
        return new Place(null, 50.0 + id / 100.0, 14.0 + id / 100.0, id, name, "Praha", null, Place.Type.BUS, "pubt");
    }

    /**
     * A search from stop startId to stop endId at the given time in milliseconds, with each stop
     * named after its id.
     */
    private static SearchOptions options(int startId, int endId, long time) {
        SearchOptions options = new SearchOptions();
        options.setStart(stop(startId, "Stop " + startId));
        options.setEnd(stop(endId, "Stop " + endId));
        options.setTimeMillis(time);
        return options;
    }

    @Test
    public void favouriteTogglesOnAndOff() {
        FavouriteDao dao = FavouriteDao.getInstance();
        SearchOptions options = options(1, 2, 1_000_000L);
        assertFalse(dao.isFavourite(options));
        dao.toggle(options);
        assertTrue(dao.isFavourite(options));
        // The reversed route 2 to 1 does not count as the favourite, so the check tells the
        // direction apart and not just the pair of stops.
        assertFalse(dao.isFavourite(options(2, 1, 1_000_000L)));
        dao.toggle(options);
        assertFalse(dao.isFavourite(options));
    }

    @Test
    public void historyKeepsTheNewestFifteen() {
        HistoryDao dao = HistoryDao.getInstance();
        for (int i = 0; i < 20; i++) {
            SearchOptions options = options(i, i + 1, 1_000_000L);
            // Search times run from 1000 to 1019; keeping the newest fifteen leaves 1005 to 1019,
            // which the loop below checks.
            dao.insertAndTrim(new HistoryEntry(HistoryDao.nextId(), 1000L + i, 0, 0, new Results(options, false)));
        }
        List<HistoryEntry> all = dao.getAll();
        assertEquals(15, all.size());
        for (HistoryEntry entry : all) {
            assertTrue(entry.getSearchTime() >= 1005L);
        }
        HistoryEntry first = all.get(0);
        assertNotNull(dao.getById(first.getId()));
        dao.delete(first);
        assertNull(dao.getById(first.getId()));
    }

    @Test
    public void latestOptionsAreSavedAndLoaded() {
        SearchOptionsDao dao = SearchOptionsDao.get();
        dao.save(options(3, 4, 5_000_000L));
        dao.save(options(5, 6, 6_000_000L));
        SearchOptions loaded = dao.loadLatestOptions();
        // The later save wins: loadLatestOptions returns stops 5 and 6, not 3 and 4.
        assertEquals(Integer.valueOf(5), loaded.getStart().getId());
        assertEquals(Integer.valueOf(6), loaded.getEnd().getId());
    }

    @Test
    public void resultCacheFindsStoredJourneysAndSurvivesItsTrim() {
        ResultCacheDao dao = ResultCacheDao.get();
        long now = System.currentTimeMillis();
        SearchOptions options = options(7, 8, now);
        ArrayList<Journey> journeys = new ArrayList<>();
        // Ten minutes after now, in seconds since the epoch, so the single 300-second walk lies
        // wholly in the future.
        long departure = now / 1000 + 600;
        journeys.add(new Journey(new JourneyPart[]{new JourneyPartWalk(departure, departure + 300)}, "A", "B"));
        dao.store(journeys, options);
        ResultCacheEntry found = dao.findCached(options);
        assertNotNull(found);
        assertEquals(1, found.getJourneys().size());
        // The reversed route finds no cache entry.
        assertNull(dao.findCached(options(8, 7, now)));
    }

    @Test
    public void recentSearchesAreNewestFirst() {
        SearchHistoryDao dao = AppDatabase.getInstance().searchDao();
        dao.addEntry(stop(1, "A"), stop(2, "B"), 1L);
        dao.addEntry(stop(3, "C"), stop(4, "D"), 2L);
        List<SearchHistoryEntry> stored = dao.loadAll();
        assertEquals(2, stored.size());
        // The pair added second (C to D) comes first, and the earlier pair (A to B) follows.
        assertEquals("C", stored.get(0).getStart().getName());
        assertEquals("B", stored.get(1).getEnd().getName());
    }
}
