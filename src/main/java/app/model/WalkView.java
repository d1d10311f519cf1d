/*
 * Shows a journey that is walked from start to end, filling start stop and departure time, end
 * stop and arrival time into the walk layout.
 */
package app.model;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.util.TimeUtils;
import app.util.ViewFinder;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.domain.Journey;

public class WalkView extends FrameLayout {

    public WalkView(Context context)
    {
        super(context);
        View.inflate(getContext(), R.layout.walk, this);
    }

    public void setJourney(Journey journey) {
        ViewFinder.findViewOfClass(TextView.class, this, R.id.start_name).setText(journey.getStartStopName());
        // As in JourneyView's walk rows, departure is formatted with false and arrival with true.
        ViewFinder.findViewOfClass(TextView.class, this, R.id.start_time).setText(TimeUtils.formatTime(journey.getDepartureTime(), false));

        ViewFinder.findViewOfClass(TextView.class, this, R.id.end_name).setText(journey.getEndStopName());
        ViewFinder.findViewOfClass(TextView.class, this, R.id.end_time).setText(TimeUtils.formatTime(journey.getArrivalTime(), true));
    }
}
