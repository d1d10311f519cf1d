/*
 * Builds a route in the value types the decoder produces, with map and array, wraps it in
 * MapAnucStruct and PlainAnucArray, and passes it to the Journey constructor together with shared
 * stop, agency and origin tables. All expectations sit in assertJourney, so the same checks run on
 * a freshly parsed journey and on one rebuilt from Parcel bytes. The tram ride takes its start and
 * end indices into tripData as parameters. That lets the second test feed ranges the constructor
 * must reject with IllegalArgumentException.
 */
package cz.dalretra.pubtran.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.util.ParcelUtils;

import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.MapAnucStruct;
import cz.obrirel.anuc.PlainAnucArray;

import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * One "getroutesopt" route as the backend sends it (notes core.md B.1), in the value types the
 * FRPC decoder produces (Long ints, Object[] arrays, HashMap structs): walk, ride, a zero-length
 * walk, wait, metro ride.
 */
@RunWith(RobolectricTestRunner.class)
public class JourneyParseTest {

    /**
     * Takes alternating String keys and values; a later duplicate key overwrites an earlier one,
     * and an odd argument count fails at keyValues[i + 1].
     */
    private static HashMap<String, Object> map(Object... keyValues) {
        HashMap<String, Object> m = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    /**
     * Returns the varargs array itself, since Object[] is the array type the decoder yields.
     */
    private static Object[] array(Object... values) {
        return values;
    }

    /**
     * Parses an offset timestamp to epoch milliseconds, e.g. 08:00+01:00 becomes 07:00 UTC.
     */
    private static long millis(String iso) {
        return OffsetDateTime.parse(iso).toInstant().toEpochMilli();
    }

    /**
     * The stop table is indexed by position: a tripData stopIndex of 2, for example, names Národní
     * třída.
     */
    private static final AnucArray STOPS = PlainAnucArray.fromArray(array(
            map("coord", array(14.403, 50.070), "name", "Anděl", "id", 101L),
            map("coord", array(14.418, 50.075), "name", "Karlovo náměstí", "id", 102L),
            map("coord", array(14.419, 50.081), "name", "Národní třída", "id", 103L),
            map("coord", array(14.424, 50.084), "name", "Můstek", "id", 104L),
            map("coord", array(14.430, 50.079), "name", "Muzeum", "id", 105L)));
    /**
     * Single-entry tables: agencyIndex 0 and originIndex [0] both point here, and the tram's
     * agencies list joins the agency and origin names in that order.
     */
    private static final AnucArray AGENCIES = PlainAnucArray.fromArray(array(
            map("name", "Pražská integrovaná doprava")));
    private static final AnucArray ORIGINS = PlainAnucArray.fromArray(array(
            map("name", "Dopravní podnik hl. m. Prahy")));

    /**
     * The trip has four stops, 0 to 3; with indices (1, 3) the ride boards at Karlovo náměstí and
     * leaves at Můstek, so Národní třída is the only intermediate stop. The stCodes on stops 1 and
     * 2 are what the assertions read as the zone "P" and the platform "C".
     */
    private static HashMap<String, Object> tramRide(long startIndex, long endIndex) {
        return map("type", 0L, "departureISO", "2024-03-12T08:05:00+01:00", "arrivalISO", "2024-03-12T08:15:00+01:00",
                "vehicleType", 2L, "routeName", "9", "partDescription", "trip-9", "agencyIndex", 0L,
                "originIndex", array(0L),
                "oznStartCoord", array(14.418, 50.075), "oznEndCoord", array(14.424, 50.084),
                "tripData", array(
                        map("stopIndex", 0L, "arrivalISO", "2024-03-12T08:02:00+01:00", "departureISO", "2024-03-12T08:02:00+01:00", "stCodes", array()),
                        map("stopIndex", 1L, "arrivalISO", "2024-03-12T08:05:00+01:00", "departureISO", "2024-03-12T08:05:00+01:00", "in", true,
                                "stCodes", array(map("id", 7L, "text", "P"))),
                        map("stopIndex", 2L, "arrivalISO", "2024-03-12T08:10:00+01:00", "departureISO", "2024-03-12T08:10:00+01:00",
                                "stCodes", array(map("id", 400L, "text", "C"), map("id", 28L, "text", "na znamení"))),
                        map("stopIndex", 3L, "arrivalISO", "2024-03-12T08:15:00+01:00", "departureISO", "2024-03-12T08:15:00+01:00", "stCodes", array())),
                "startStopTripIndex", startIndex, "endStopTripIndex", endIndex,
                "startPlatform", "A", "endPlatform", "B", "blockID", 7L,
                "info", array(map("id", 300L, "text", "zpoždění", "delay", 120L, "timestamp", "2024-03-12T08:01:00+01:00"),
                        map("id", 15L, "text", "bezbariérový")));
    }

    /**
     * Five items: a 350 m walk, the given ride, a walk whose departure equals its arrival, a
     * five-minute wait, and a metro ride from stop 3 to stop 4. Payment holds one single price of
     * 50 and one partial price of 40 with an SMS option.
     */
    private static AnucStruct route(HashMap<String, Object> ride) {
        return MapAnucStruct.fromHashMap(map(
                "items", array(
                        map("type", 1L, "departureISO", "2024-03-12T08:00:00+01:00", "arrivalISO", "2024-03-12T08:05:00+01:00",
                                "distance", 350L, "oznStartCoord", array(14.403, 50.070), "oznEndCoord", array(14.418, 50.075)),
                        ride,
                        map("type", 1L, "departureISO", "2024-03-12T08:15:00+01:00", "arrivalISO", "2024-03-12T08:15:00+01:00"),
                        map("type", 2L, "departureISO", "2024-03-12T08:15:00+01:00", "arrivalISO", "2024-03-12T08:20:00+01:00"),
                        map("type", 0L, "departureISO", "2024-03-12T08:20:00+01:00", "arrivalISO", "2024-03-12T08:24:00+01:00",
                                "vehicleType", 4L, "routeName", "A", "partDescription", "trip-A", "agencyIndex", 0L,
                                "tripData", array(
                                        map("stopIndex", 3L, "arrivalISO", "2024-03-12T08:20:00+01:00", "departureISO", "2024-03-12T08:20:00+01:00", "stCodes", array()),
                                        map("stopIndex", 4L, "arrivalISO", "2024-03-12T08:24:00+01:00", "departureISO", "2024-03-12T08:24:00+01:00", "stCodes", array())),
                                "startStopTripIndex", 0L, "endStopTripIndex", 1L)),
                "payment", array(
                        map("type", "price", "price", 50.0),
                        map("type", "partialprice", "price", 40.0, "stopFrom", "Karlovo náměstí", "stopTo", "Muzeum",
                                "sms", array(map("message", "DPT40", "phone", "90206", "price", 40.0)))),
                "hash", 987654321L));
    }

    /**
     * Journey reads its stop, agency and origin names through the shared tables, not from the
     * route itself.
     */
    private static Journey parse(HashMap<String, Object> ride) {
        Place start = new Place(null, 50.070, 14.403, 101, "Anděl", "Praha", null, Place.Type.TRAM, "pubt");
        Place end = new Place(null, 50.079, 14.430, 105, "Muzeum", "Praha", null, Place.Type.METRO_A, "pubt");
        return new Journey(route(ride), STOPS, AGENCIES, ORIGINS, new SearchOptions(start, end, null, true));
    }

    /**
     * Of the five route items, the zero-length walk is dropped, which leaves four parts.
     */
    private static void assertJourney(Journey journey) {
        // The zero-length walk is dropped; rides are wrapped in groups.
        assertEquals(4, journey.getPartCount());
        assertTrue(journey.getParts().get(0) instanceof JourneyPartWalk);
        assertTrue(journey.getParts().get(1) instanceof RideGroup);
        assertTrue(journey.getParts().get(2) instanceof JourneyPartWait);
        assertTrue(journey.getParts().get(3) instanceof RideGroup);
        assertEquals(2, journey.getRideCount());
        assertEquals(millis("2024-03-12T08:00:00+01:00"), journey.getDepartureTime());
        assertEquals(millis("2024-03-12T08:24:00+01:00"), journey.getArrivalTime());
        // 08:00 to 08:24 is 24 minutes, and the expected 24 * 60 = 1440 shows the duration is
        // counted in seconds.
        assertEquals(24 * 60, journey.getDuration());
        assertEquals("Anděl", journey.getStartStopName());
        assertEquals(Long.valueOf(987654321L), journey.getBackendHash());

        assertEquals("350 m", ((JourneyPartWalk) journey.getPart(0)).formatDistance());

        JourneyPartRide tram = journey.getRide(0);
        assertEquals(TransportType.TRAM, tram.getVehicleType());
        assertEquals("trip-9", tram.partDescription);
        // The route keeps all four trip stops even though the ride covers only stops 1 to 3.
        assertEquals(4, tram.getRoute().size());
        assertEquals("Karlovo náměstí", tram.getStartStopName());
        assertEquals("Můstek", tram.getEndStopName());
        assertEquals("Národní třída", tram.getIntermediateStops().get(0).getStopName());
        assertEquals("A", tram.getStartPlatform());
        assertEquals("B", tram.getEndPlatform());
        assertEquals("C", tram.getRoute().get(2).getPlatform());
        assertEquals("P", tram.getStartRouteItem().getZone());
        assertEquals(millis("2024-03-12T08:10:00+01:00"), tram.getRoute().get(2).getDepartureTime());
        assertEquals(50.075, tram.getStartRouteItem().getLat(), 1e-9);
        assertEquals(Arrays.asList("Pražská integrovaná doprava", "Dopravní podnik hl. m. Prahy"), tram.agencies);
        // The delay and its measurement time come from the info entry that carries a delay; the
        // other info entry adds none.
        assertEquals(Integer.valueOf(120), tram.getDelay().delay);
        assertEquals(millis("2024-03-12T08:01:00+01:00"), tram.getDelay().measurementTime);
        // blockID 7 becomes Integer 7, while the metro ride, which has no blockID, gets null.
        assertEquals(Integer.valueOf(7), tram.blockId);

        JourneyPartRide metro = journey.getRide(1);
        assertEquals(TransportType.METRO_A, metro.getVehicleType());
        assertEquals("Muzeum", metro.getEndStopName());
        assertNull(metro.getDelay().delay);
        assertNull(metro.blockId);

        // Partial prices win over the single price.
        assertEquals(1, journey.getFares().size());
        Fare fare = journey.getFares().get(0);
        // The fare is the partial price of 40, not the single price of 50; the currency CZK
        // appears nowhere in the data, so Journey supplies it.
        assertEquals(Double.valueOf(40.0), fare.price);
        assertEquals("CZK", fare.currency);
        // The SMS phone comes from the partial price's sms entry.
        assertEquals("90206", fare.smsPhone);
    }

    @Test
    public void parsesRouteAndSurvivesParcelRoundTrip() {
        Journey journey = parse(tramRide(1L, 3L));
        assertJourney(journey);

        // The database keeps journeys as Parcel bytes (app.data.ByteCodec).
        Journey restored = (Journey) ParcelUtils.unmarshal(ParcelUtils.marshal(journey), Journey.CREATOR);
        assertJourney(restored);
        // The journey hash must survive the round trip, so a stored journey keeps its identity.
        assertEquals(journey.hash(), restored.hash());
        assertEquals("Muzeum", restored.getEndStopName());
    }

    @Test
    public void rejectsRideStopIndicesOutsideTheTrip() {
        // Against a four-stop trip (valid indices 0 to 3), these pairs are an end past the last
        // stop, a start equal to the end, a start after the end, and a negative start.
        long[][] invalid = { { 1L, 4L }, { 2L, 2L }, { 3L, 1L }, { -1L, 2L } };
        for (long[] indices : invalid) {
            try {
                parse(tramRide(indices[0], indices[1]));
                fail("accepted " + Arrays.toString(indices));
            } catch (IllegalArgumentException expected) {
            }
        }
        // The widest valid range: first to last stop.
        assertEquals(4, parse(tramRide(0L, 3L)).getRide(0).getRoute().size());
    }
}
