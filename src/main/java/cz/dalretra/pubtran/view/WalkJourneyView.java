/*
 * Shows a walk-only journey as one layout with its formatted duration and start and end stop
 * names.
 */
package cz.dalretra.pubtran.view;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.utils.Find;
import cz.dalretra.pubtran.utils.TimeUtils;

public class WalkJourneyView extends FrameLayout {

    public WalkJourneyView(Context context) {
        super(context);
        inflate(getContext(), R.layout.walk_journey_view, this);
    }

    public void setJourney(Journey journey) {
        // The formatted duration is inserted into the R.string.duration template.
        String duration = getContext().getString(R.string.duration, TimeUtils.formatDuration(journey.getDuration()));
        Find.find(TextView.class, this, R.id.duration).setText(duration);

        Find.find(TextView.class, this, R.id.start).setText(journey.getStartStopName());
        Find.find(TextView.class, this, R.id.end).setText(journey.getEndStopName());
    }

}
