/*
 * A FrameLayout that inflates the journey layout and fills it from a Journey: a relative departure
 * label, the total duration, one ride view per ride part, and a walk row at the start or end when
 * the first or last part is a walk. setJourney must run before updateDepartureTime, because that
 * method reads mJourney. updateDepartureTime can then be called again on its own to refresh the
 * label.
 */
package cz.dalretra.pubtran.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.JourneyPart;
import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.domain.JourneyPartWalk;
import cz.dalretra.pubtran.utils.Find;
import cz.dalretra.pubtran.utils.TimeUtils;

import java.util.List;

public class SimpleJourneyView extends FrameLayout {

	private Journey mJourney;

	public SimpleJourneyView(Context context) {
		super(context);
		init();
	}

	public SimpleJourneyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SimpleJourneyView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {


		// Passing this as root attaches the layout as a child, and every Find lookup below depends
		// on the ids it defines.
		inflate(getContext(), R.layout.journey, this);

	}

	public void setJourney(Journey journey) {
		mJourney = journey;
		LinearLayout parts = Find.view(this, R.id.journey_parts);

		List<JourneyPart> journeyParts = journey.getParts();

		// mJourney must already be assigned, since updateDepartureTime reads it.
		updateDepartureTime();

        String durationString = getContext().getString(R.string.duration, TimeUtils.formatDuration(journey.getDurationInMinutes()));
        Find.textView(this, R.id.duration).setText(durationString);

		// Expects at least one part, because get(0) on an empty list throws. The leading walk row
		// shows the journey's departure time rather than a time from the walk part.
		if(journeyParts.get(0) instanceof JourneyPartWalk) {
			// Inflating with parts as parent but not attaching it gives the row layout params from
			// parts, so it is added explicitly.
			View walkView = LayoutInflater.from(getContext()).inflate(R.layout.journey_part_walk_wait, parts, false);
			Find.textView(walkView, R.id.text).setText(R.string.walk_start);
			Find.textView(walkView, R.id.time).setText(TimeUtils.formatTime(journey.getDepartureTime()));
			parts.addView(walkView);
		}

		// Walk parts in the middle of the journey get no row of their own, because only rides
		// produce views.
		addJourneyParts(parts, journeyParts);

		if(journeyParts.get(journeyParts.size() - 1) instanceof JourneyPartWalk) {
			View walkView = LayoutInflater.from(getContext()).inflate(R.layout.journey_part_walk_wait, parts, false);
			Find.textView(walkView, R.id.text).setText(R.string.walk_end);
			Find.textView(walkView, R.id.time).setText(TimeUtils.formatTime(journey.getArrivalTime()));
			parts.addView(walkView);
		}

	}

	private void addJourneyParts(LinearLayout parent, List<JourneyPart> journeyParts) {
		for (JourneyPart part : journeyParts) {
			if(part instanceof JourneyPartRide) {
				JourneyPartRideView rideView = new JourneyPartRideView(getContext(), false);
				rideView.setJourneyPart((JourneyPartRide) part);
				parent.addView(rideView);
			}
		}
	}

    public void updateDepartureTime() {
        TextView leavesIn = Find.textView(this, R.id.leaves_in);
        // Compares epoch milliseconds. For example, a departure at 10:00 checked at 10:05 is in
        // the past, so the label turns gray with a normal typeface.
        if(mJourney.getDepartureTime()<System.currentTimeMillis()) {
            leavesIn.setTextColor(getContext().getResources().getColor(R.color.text_gray_2));
            leavesIn.setTypeface(null, Typeface.NORMAL);
        }
        leavesIn.setText(TimeUtils.formatDateTimeRelative(mJourney.getDepartureTime()));
    }
}
