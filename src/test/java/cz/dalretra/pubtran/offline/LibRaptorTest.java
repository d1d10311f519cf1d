package cz.dalretra.pubtran.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.JourneyPartWalk;
import cz.dalretra.pubtran.domain.TransportType;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Stops A (10), B (20), C (30) lie 1.1 km apart; D (40) is 100 m from C. Tram 22 runs A 0:00 to
 * B 0:10, train S9 runs B 0:15 to C 0:30, bus 136 runs A 0:00 to C 1:00 (minutes after T).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the app's own start-up work is not wanted here
public class LibRaptorTest {

    private static final long T = 1_700_000_000L;
    private static final boolean[] ALL_MODES = {true, true, true, true, true, true, true};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ByteBuffer out = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);

    @Before
    public void writeTimetable() throws IOException {
        out.putInt(7); // version
        out.putInt(4);
        stop(10, "A", 50.00);
        stop(20, "B", 50.01);
        stop(30, "C", 50.02);
        stop(40, "D", 50.0209);
        out.putInt(3);
        route("22", 0);
        route("S9", 2);
        route("136", 3);
        out.putInt(3);
        trip("t1", 0, 0, 0, 1, 10);
        trip("t2", 1, 1, 15, 2, 30);
        trip("t3", 2, 0, 0, 2, 60);
        File file = folder.newFile("pid.timetable");
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(out.array(), 0, out.position());
        }
        LibRaptor.initialize(file.getAbsolutePath());
    }

    @Test
    public void findsJourneyWithOneTransfer() {
        Journey[] journeys = LibRaptor.search(10, 30, T - 600, 9, ALL_MODES, 1200);
        // The direct bus and the faster tram + train are both kept.
        assertEquals(2, journeys.length);
        Journey journey = journeys[0].getRideCount() == 2 ? journeys[0] : journeys[1];
        assertEquals("22", journey.getRide(0).getName());
        assertEquals("S9", journey.getRide(1).getName());
        assertEquals(TransportType.TRAIN, journey.getRide(1).getVehicleType());
        assertEquals("B", journey.getRide(1).getStartStopName());
        assertEquals(T * 1000, journey.getDepartureTime());
        assertEquals((T + 30 * 60) * 1000, journey.getArrivalTime());

        // Direct only, or without trains: just the bus.
        assertEquals(1, LibRaptor.search(10, 30, T - 600, 0, ALL_MODES, 1200)[0].getRideCount());
        boolean[] noTrain = ALL_MODES.clone();
        noTrain[2] = false;
        Journey[] byBus = LibRaptor.search(10, 30, T - 600, 9, noTrain, 1200);
        assertEquals(1, byBus.length);
        assertEquals("136", byBus[0].getRide(0).getName());
    }

    @Test
    public void walksFromNearbyStop() {
        Journey[] journeys = LibRaptor.search(10, 40, T, 9, ALL_MODES, 60);
        assertEquals(2, journeys.length);
        for (Journey journey : journeys) {
            assertTrue(journey.getPart(journey.getPartCount() - 1) instanceof JourneyPartWalk);
        }
        // A window that starts after the departures holds nothing.
        assertEquals(0, LibRaptor.search(10, 40, T + 1, 9, ALL_MODES, 60).length);
    }

    @Test
    public void declinesUnknownStop() {
        assertTrue(LibRaptor.canHandleSearch(10, 30, T));
        assertFalse(LibRaptor.canHandleSearch(10, 99, T));
        assertFalse(LibRaptor.canHandleSearch(99, 30, T));
        assertEquals(0, LibRaptor.search(10, 99, T, 9, ALL_MODES, 1200).length);
    }

    private void stop(int id, String name, double lat) {
        out.putInt(id);
        string(name);
        out.putDouble(lat);
        out.putDouble(14.4);
    }

    private void route(String name, int vehicleType) {
        string(name);
        string("Pražská integrovaná doprava");
        out.putInt(vehicleType);
    }

    /** A two-stop trip; times are minutes after T. */
    private void trip(String id, int route, int from, int departs, int to, int arrives) {
        string(id);
        out.putInt(route);
        out.putInt(2);
        out.putInt(from).putLong(T + departs * 60L).putLong(T + departs * 60L);
        out.putInt(to).putLong(T + arrives * 60L).putLong(T + arrives * 60L);
    }

    private void string(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.putInt(bytes.length).put(bytes);
    }
}
