/*
 * Builds the detailed list of a journey's parts and places a compass toward the boarding stop of
 * the ride the user is standing near. setJourney fills the journey_parts layout once: a walk
 * followed by a wait is merged into one walk/wait row, a lone wait gets its own row and each ride
 * gets a ride row, with walkViewType choosing each walk/wait row's caption from its position and
 * the stops around it. Each later location update picks a ride through whereDisplayCompass and
 * adds or removes a CompassView in every ride row's compass container. setJourney must run before
 * the first location update, since onLocationUpdated reads the journey.
 */
package cz.dalretra.pubtran.view;

import android.content.Context;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.JourneyPart;
import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.domain.JourneyPartWait;
import cz.dalretra.pubtran.domain.JourneyPartWalk;
import cz.dalretra.pubtran.utils.Find;
import cz.dalretra.pubtran.utils.LocationTool;
import cz.dalretra.pubtran.utils.Utils;

import java.util.List;

public class DetailedJourneyView extends ComponentView implements LocationTool.LocationListener {

    private LocationTool locationTool;
    private Journey journey;

    public DetailedJourneyView(Context context) {
        super(context);
        init();
    }

    public DetailedJourneyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.journey_detail, this);
        locationTool = new LocationTool(this);
    }

    @Override
    public void onResume() {
        locationTool.resume();
    }

    @Override
    public void onPause() {
        locationTool.pause();
    }

    @Override
    public void onLocationUpdated(Location currentBestLocation) {
        // rideIndex below counts ride rows only, skipping walk/wait rows, so it is compared
        // against positions in rideParts rather than in the child list.
        List<JourneyPartRide> rideParts = journey.getRideParts();
        int whereDisplayCompass = whereDisplayCompass(rideParts, currentBestLocation);

        LinearLayout journeyParts = (LinearLayout) Find.view(this, R.id.journey_parts);
        int rideIndex = 0;
        for (int i = 0; i < journeyParts.getChildCount(); ++i) {
            View child = journeyParts.getChildAt(i);
            if (child instanceof JourneyPartRideView) {
                FrameLayout compassContainer = (FrameLayout) Find.view(child, R.id.compass_container);
                // The child-count checks keep repeated updates from stacking: a compass is added
                // only to an empty container and removed only when this ride is no longer chosen;
                // a result of -1 removes every compass.
                if (rideIndex == whereDisplayCompass && compassContainer.getChildCount() == 0) {
                    CompassView compassView = new CompassView(getContext());
                    compassView.setProps(new CompassView.Props(
                            rideParts.get(whereDisplayCompass).getStartLat(),
                            rideParts.get(whereDisplayCompass).getStartLon()));
                    compassContainer.addView(compassView);
                } else if (rideIndex != whereDisplayCompass && compassContainer.getChildCount() == 1){
                    compassContainer.removeAllViews();
                }
                rideIndex++;
            }
        }
    }

    private static int whereDisplayCompass(final List<JourneyPartRide> rideParts, final Location currentBestLocation) {
        if (currentBestLocation == null) {
            return -1;
        }
        // A fix less precise than 50 meters shows no compass at all.
        if (currentBestLocation.getAccuracy() > 50) {
            return -1;
        }

        final int MAX_DISTANCE_METERS = 500;
        int nearestIndex = -1;
        double nearestDistance = Double.MAX_VALUE;
        for (int i = 0; i < rideParts.size(); ++i) {
            final JourneyPartRide rp = rideParts.get(i);
            if (rp.hasCoords()) {
                final double dist = Utils.distance(
                        currentBestLocation.getLatitude(), currentBestLocation.getLongitude(),
                        rp.getStartLat(), rp.getStartLon());
                // Only rides with coordinates whose start is within 500 m count, and the strict
                // comparison keeps the earlier ride on a tie; starts at 120 m and 80 m pick the
                // second.
                if (dist <= MAX_DISTANCE_METERS && dist < nearestDistance) {
                    nearestDistance = dist;
                    nearestIndex = i;
                }
            }
        }

        return nearestIndex;
    }

    public void setJourney(final Journey journey) {
        this.journey = journey;
        LinearLayout journeyParts = (LinearLayout) Find.view(this, R.id.journey_parts);
        addJourneyParts(journeyParts, journey.getParts());
    }

    private void addJourneyParts(LinearLayout journeyParts, List<JourneyPart> jParts) {
        String lastArrivalStopName = null;
        // Holds the end stop of the most recent ride seen so far, and stays null before the first
        // ride.
        for (int i = 0; i < jParts.size(); ++i) {
            final JourneyPart jPart = jParts.get(i);
            if (jPart instanceof JourneyPartWalk) {
                JourneyPart jWalkPart = null;
                JourneyPart jWaitPart = null;
                final boolean isFirstPart = i == 0;
                // lookahead if these two are paired
                if (i < jParts.size() - 1 && jParts.get(i + 1) instanceof JourneyPartWait) {
                    jWalkPart = jPart;
                    jWaitPart = jParts.get(i + 1);
                    // Skipping the wait part here keeps the loop from giving it a second row.
                    i++;
                } else {
                    jWalkPart = jPart;
                    jWaitPart = null;
                }

                JourneyPartWalkWaitView walkWaitView = new JourneyPartWalkWaitView(getContext());
                // i already points at the wait part when the two were merged, so END and the
                // next-ride check are judged from the pair's last part. START uses the pair's first part.
                walkWaitView.setJourneyPart(jWalkPart, jWaitPart, isFirstPart
                        ? JourneyPartWalkWaitView.Type.START
                        : walkViewType(lastArrivalStopName, jParts, i));

                journeyParts.addView(walkWaitView);

            } else if (jPart instanceof JourneyPartWait) {
                final JourneyPart jWalkPart = null;
                final JourneyPart jWaitPart = jPart;

                JourneyPartWalkWaitView walkWaitView = new JourneyPartWalkWaitView(getContext());
                walkWaitView.setJourneyPart(jWalkPart, jWaitPart, walkViewType(lastArrivalStopName, jParts, i));

                journeyParts.addView(walkWaitView);


            } else if (jPart instanceof JourneyPartRide) {
                JourneyPartRideView partView = new JourneyPartRideView(getContext(), true);
                partView.setJourneyPart((JourneyPartRide) jPart);
                journeyParts.addView(partView);

                // Set after the ride's row, so only later walk or wait rows compare against this
                // stop.
                lastArrivalStopName = ((JourneyPartRide) jPart).getEndStopName();
            }
        }
    }

    private JourneyPartWalkWaitView.Type walkViewType(String lastArrivalStopName, List<JourneyPart> jParts, int index) {
        // Index 0 can only reach here from a lone wait part, since a leading walk is given START
        // by the caller.
        if (index == 0) {
            return JourneyPartWalkWaitView.Type.START;
        }
        // The END check comes before the station comparison, so a row ending the journey never
        // compares stop names.
        if (index == jParts.size() - 1) {
            return JourneyPartWalkWaitView.Type.END;
        }
        if (withinOneStation(lastArrivalStopName, jParts, index)) {
            return JourneyPartWalkWaitView.Type.WITHIN_ONE_STATION;
        } else {
            return JourneyPartWalkWaitView.Type.NOT_WITHIN_ONE_STATION;
        }
    }

    private boolean withinOneStation(String lastArrivalStopName, List<JourneyPart> jParts, int index) {
        String nextDepartureStopName = null;
        // Only a ride immediately after the row counts; if the next part is anything else, or
        // there is none, the name stays null and the result is false.
        if (index + 1 < jParts.size() && jParts.get(index + 1) instanceof JourneyPartRide) {
            nextDepartureStopName = ((JourneyPartRide) jParts.get(index + 1)).getStartStopName();
        }

        // Stop names are compared by exact text: arriving at and leaving from the same name gives
        // WITHIN_ONE_STATION, otherwise NOT_WITHIN_ONE_STATION, also when no ride came before.
        return lastArrivalStopName != null && lastArrivalStopName.equals(nextDepartureStopName);

    }
}
