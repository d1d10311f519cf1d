/*
 * Checks RideLocator and TimeDistanceMap against one bus ride from the LocalServerApp server.
 * loadRide searches a fixed 7:00 local departure from BEROUN to PLZENSKA, takes the first ride of
 * the first journey, attaches its geometry and keeps the stop between boarding and alighting.
 * Positions are distances in metres along the ride from the boarding stop, compared with
 * straight-line distances within a few percent; projectedPosition adds a delay in seconds and a
 * fractional stop index.
 */
package cz.dalretra.pubtran.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;

import app.exceptions.JourneySearchTask;
import app.util.AppUtils;

import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.RouteItem;
import cz.dalretra.pubtran.domain.SearchOptions;
import cz.dalretra.pubtran.start.LocalServerApp;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A fix placed on a ride of the stand-in server: bus B1 from Beroun (7:09) by Husovo náměstí
 * (7:12) to Plzeňská (7:15), with the trip's geometry from the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class)
public class RideLocatorTest {

    /**
     * Times are built in this zone so 7:00 is local time whatever the JVM zone is.
     */
    private static final ZoneId PRAGUE = ZoneId.of("Europe/Prague");
    private static final Place BEROUN = new Place(null, 49.9596, 14.0752, 201, "Beroun", "Beroun", null, Place.Type.BUS, "pubt");
    private static final Place PLZENSKA = new Place(null, 49.9618, 14.0640, 203, "Beroun, Plzeňská", "Beroun", null, Place.Type.BUS, "pubt");

    private JourneyPartRide ride;
    private RouteItem husovo;

    @Before
    public void loadRide() throws Exception {
        long sevenAm = LocalDate.of(2030, 6, 3).atTime(LocalTime.of(7, 0)).atZone(PRAGUE).toInstant().toEpochMilli();
        ride = ((Journey) new JourneySearchTask(new SearchOptions(BEROUN, PLZENSKA, sevenAm, true)).getResult().get(0)).getRide(0);
        // Geometry is attached before any test, since positions are measured along it.
        ride.setGeometry(ride.fetchGeom());
        husovo = ride.getRoute().get(ride.getStartStopIndex() + 1);
        // Guarantees exactly one stop between boarding and alighting, so husovo at +1 is the
        // middle stop and +2 is where the ride ends.
        assertEquals(ride.getStartStopIndex() + 2, ride.getEndStopIndex());
    }

    /**
     * No accuracy is set, so only position and time reach RideLocator.
     */
    private static Location fix(double lat, double lon, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(time);
        return location;
    }

    @Test
    public void placesAFixOnTheRideInMetresFromTheBoardingStop() {
        double expected = AppUtils.distanceMeters(BEROUN.getLat(), BEROUN.getLon(), husovo.getLat(), husovo.getLon());
        // 2% is allowed for the route bending away from the straight line between the stops.
        assertEquals(expected, RideLocator.position(ride, husovo.getLat(), husovo.getLon()), 0.02 * expected);

        // Halfway between the stops, a little to the side of the line.
        double lat = (BEROUN.getLat() + husovo.getLat()) / 2 + 0.0002;
        double lon = (BEROUN.getLon() + husovo.getLon()) / 2;
        assertEquals(expected / 2, RideLocator.position(ride, lat, lon), 0.05 * expected);

        // 1 km off the route is not on the ride.
        assertNull(RideLocator.position(ride, husovo.getLat() + 0.009, husovo.getLon()));
    }

    @Test
    public void fixAtAStopOneMinuteLateGivesTheDelayAndTheProjectedStop() {
        // One minute after the scheduled arrival at husovo.
        long fixTime = husovo.getArrivalTime() + 60 * 1000;
        Location bus = fix(husovo.getLat(), husovo.getLon(), fixTime);

        // The third argument is the time to project to; here it equals the fix time, so the bus is
        // still at husovo, index 1.0.
        RideLocator.Position now = RideLocator.projectedPosition(ride, bus, fixTime);
        assertEquals(60, now.delay, 5);
        assertEquals(1.0, now.projectedIndex, 0.01);

        // A minute later the bus is on its way to Plzeňská.
        RideLocator.Position later = RideLocator.projectedPosition(ride, bus, fixTime + 60 * 1000);
        assertEquals(60, later.delay, 5);
        assertTrue(later.projectedIndex > 1.05 && later.projectedIndex < 2);
    }

    @Test
    public void twoStopsInTheSameMinuteKeepTheTimeTableFinite() {
        // A and B share time 0 while their distances are 0 and 300, the case that must not end in
        // a zero time step.
        TimeDistanceMap map = new TimeDistanceMap(Arrays.asList(new RouteItem(1, "A", 0, 0),
                new RouteItem(2, "B", 0, 0), new RouteItem(3, "C", 180, 180)), new double[] {0, 300, 900});
        // At 90 s, halfway from 0 to 180, the distance is halfway from B's 300 m to C's 900 m: 300
        // + 600 * 90 / 180 = 600.
        assertEquals(600, map.getDistance(90), 1);
    }
}
