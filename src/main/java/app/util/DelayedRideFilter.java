/*
 * Collects, from a list of journeys, the rides whose delay data is due to be loaded again.
 */
package app.util;

import cz.dalretra.pubtran.domain.Delay;
import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.JourneyPartRide;

import java.util.ArrayList;
import java.util.List;

public abstract class DelayedRideFilter {

    public static List filterDelayedRides(List journeys) {
        long time = System.currentTimeMillis();
        List rides = new ArrayList();
        for (Object o : journeys) {
            Journey journey = (Journey) o;
            for (int i = 0; i < journey.getRideCount(); i++) {
                JourneyPartRide ride = journey.getRide(i);
                Delay delay = ride.getDelay();
                // A ride qualifies when its delay is not already reloading, its last load attempt
                // is more than 30 s old, and the first stop of its route departs at most 10
                // minutes from now. Rides that have already departed also pass, because the
                // difference is then negative.
                if (!delay.reloading &&
                        (time - delay.loadAttemptTime) > 30 * 1000 &&
                        (ride.getRoute().get(0).getDepartureTime() - time) <= (10 * 60 * 1000)) {
                    rides.add(ride);
                }
            }
        }
        return rides;
    }

}
