package cz.dalretra.pubtran.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.exceptions.ApiClient;
import app.exceptions.JourneySearchTask;
import app.util.AppPrefs;

import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.SearchOptions;
import cz.dalretra.pubtran.offline.LibRaptor;
import cz.obrirel.killswitch.model.AbstractResponse;
import cz.obrirel.killswitch.model.Kill;
import cz.obrirel.killswitch.model.Run;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The stand-in server through the app's own clients. Its data: tram 9 leaves Národní divadlo
 * every 10 min from 5:00 and reaches Smíchovské nádraží in 10 min; train S7 leaves there every
 * 30 min from 5:10 and reaches Beroun in 31 min.
 */
@RunWith(RobolectricTestRunner.class)
public class StandInServerTest {

    private static final int NARODNI_DIVADLO = 103, BEROUN = 201;

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(0);
        AppPrefs.putString("BACKEND_URL", server.backendUrl());
        AppPrefs.putBoolean("KEY_USE_DEV_BACKEND", false);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static long at(LocalDate day, String time) {
        return day.atTime(LocalTime.parse(time)).atZone(ZoneId.of("Europe/Prague")).toInstant().toEpochMilli();
    }

    private static SearchOptions search(LocalDate day) {
        return new SearchOptions(
                new Place(null, null, null, NARODNI_DIVADLO, "Národní divadlo", "Praha", null, Place.Type.TRAM, "pubt"),
                new Place(null, null, null, BEROUN, "Beroun", "Beroun", null, Place.Type.TRAIN, "pubt"),
                at(day, "07:00"), true);
    }

    @Test
    public void journeyTimesAndTransferFollowFromTheTimetable() throws Exception {
        LocalDate day = LocalDate.of(2030, 6, 3);
        List<?> journeys = new JourneySearchTask(search(day)).getResult();

        // The 7:00 and 7:10 trams catch the same 7:40 train as the 7:20 one: only the latest is kept.
        Journey first = (Journey) journeys.get(0);
        assertEquals(SearchOptions.DOWNLOAD_LIMIT, journeys.size());
        assertEquals(2, first.getRideCount());
        assertEquals("9", first.getRide(0).getName());
        assertEquals(at(day, "07:20"), first.getDepartureTime());
        assertEquals("Smíchovské nádraží", first.getRide(1).getStartStopName());
        assertEquals("S7", first.getRide(1).getName());
        assertEquals(at(day, "07:40"), first.getRide(1).getDepartureTime());
        assertEquals(at(day, "08:11"), first.getArrivalTime());
        assertEquals(50.0, first.getFares().get(0).price, 0); // zones P (30) and 4 (20)
    }

    @Test
    public void noTrainNoWayToBeroun() throws Exception {
        SearchOptions options = search(LocalDate.of(2030, 6, 3));
        options.setDisabledTransportModes(Collections.singletonList(SearchOptions.TransportMode.TRAIN));
        try {
            new JourneySearchTask(options).getResult();
            throw new AssertionError("found a journey");
        } catch (JourneySearchTask.NotFoundException expected) {
            // status 404
        }
    }

    @Test
    public void timetablePackageGivesTheSameJourneyOffline() throws Exception {
        LocalDate tomorrow = LocalDate.now(ZoneId.of("Europe/Prague")).plusDays(1);
        File file = File.createTempFile("pid", ".timetable");
        try (Response response = ApiClient.getClient().newCall(new Request.Builder().url(server.timetableUrl()).build()).execute()) {
            Files.write(file.toPath(), response.body().bytes());
        }
        try {
            LibRaptor.initialize(file.getAbsolutePath());
            Journey offline = LibRaptor.search(NARODNI_DIVADLO, BEROUN, at(tomorrow, "07:00") / 1000, 9,
                    new boolean[] {true, true, true, true, true, true, true}, 30 * 60)[0];
            Journey online = (Journey) new JourneySearchTask(search(tomorrow)).getResult().get(0);
            assertEquals(online.getDepartureTime(), offline.getDepartureTime());
            assertEquals(online.getArrivalTime(), offline.getArrivalTime());
            assertEquals(online.getRide(1).partDescription.split("@")[0], offline.getRide(1).partDescription);
        } finally {
            LibRaptor.initialize(file.getAbsolutePath() + ".gone");
            file.delete();
        }
    }

    private AbstractResponse killswitch(int versionCode) throws Exception {
        String url = server.killswitchUrl() + "/?app=pubtran&os=android&os_version=35&app_version=" + versionCode;
        try (Response response = ApiClient.getClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return AbstractResponse.initFromResponse(new JSONObject(response.body().string()));
        }
    }

    @Test
    public void killSwitchRunsCurrentVersionAndKillsBelowTheMinimum() throws Exception {
        assertTrue(killswitch(52201000) instanceof Run);
        AbstractResponse old = killswitch(51000000);
        assertTrue(old instanceof Kill);
        assertEquals("Verze už není podporována", old.getTitle());
    }
}
