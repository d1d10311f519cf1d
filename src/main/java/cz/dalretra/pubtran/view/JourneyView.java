/*
 * Renders a Journey as a vertical list: an optional leading walk row, one RidePager per ride, and
 * an optional trailing walk row. setData builds these once, and the update methods refresh times,
 * delays or ride lists in place. When a pager is swiped, onRideSwiped refreshes the journey times
 * and hands the newly chosen ride to the next pager as its preceding ride, so swipeViews must stay
 * in the same order as the journey's rides.
 */
package cz.dalretra.pubtran.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.domain.JourneyPartWalk;
import cz.dalretra.pubtran.domain.RideGroup;
import cz.dalretra.pubtran.utils.Find;
import cz.dalretra.pubtran.utils.TimeUtils;
import cz.dalretra.pubtran.utils.UiUtils;
import cz.dalretra.pubtran.utils.ViewPoolHack;

import java.util.ArrayList;
import java.util.List;

public class JourneyView extends FrameLayout {

	private Journey journey;
	private View startWalkView;
	private View endWalkView;
	/**
	 * Index i holds the pager for journey.getRide(i); onRideSwiped depends on that order.
	 */
	private List<RidePager> swipeViews;

	public JourneyView(Context context) {
		super(context);
		inflate(getContext(), R.layout.journey, this);
		swipeViews = new ArrayList<>();
	}

	public void setData(Journey journey, Context context) {
		this.journey = journey;
		updateTimes();

		LinearLayout container = (LinearLayout) Find.find(this, R.id.journey_parts);

		// Walk rows are added only when the first or last journey part is a walk; otherwise the
		// matching field stays null and updateWalks skips it.
		if (journey.getPart(0) instanceof JourneyPartWalk) {
			startWalkView = LayoutInflater.from(getContext()).inflate(R.layout.walk_wait, container, false);
			Find.find(TextView.class, startWalkView, R.id.text).setText(R.string.walk_start);
			container.addView(startWalkView);
		}

		// One pooled RideView serves only to measure each ride's natural height with unconstrained
		// specs and is not added here; each pager then gets that height as a fixed layout height.
		RideView measuredView = ViewPoolHack.instance.getRideView(getContext());
		for (int i = 0; i < journey.getRideCount(); i++) {
			measuredView.setJourneyPart(journey.getRide(i), false);
			View content = measuredView.findViewById(R.id.content);
			content.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			int height = content.getMeasuredHeight();

			RidePager swipeView = new RidePager(context, (RideGroup) journey.getRides().get(i), this);
			swipeView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
			container.addView(swipeView);
			swipeViews.add(swipeView);
		}

		if (journey.getPart(journey.getPartCount() - 1) instanceof JourneyPartWalk) {
			endWalkView = LayoutInflater.from(getContext()).inflate(R.layout.walk_wait, container, false);
			Find.find(TextView.class, endWalkView, R.id.text).setText(R.string.walk_end);
			container.addView(endWalkView);
		}

		// Fills the walk times now that the walk rows exist.
		updateWalks();
	}

	public void updateTimes() {
		UiUtils.updateJourneyTimes(journey, Find.find(TextView.class, this, R.id.leaves_in), Find.find(TextView.class, this, R.id.duration));
	}

	public void updateWalks() {
		if (startWalkView != null) {
			String time = TimeUtils.formatTime(journey.getDepartureTime(), false);
			Find.find(TextView.class, startWalkView, R.id.time).setText(time);
		}
		if (endWalkView != null) {
			String time = TimeUtils.formatTime(journey.getArrivalTime(), true);
			Find.find(TextView.class, endWalkView, R.id.time).setText(time);
		}
	}

	public void updateDelays() {
		for (RidePager swipeView : swipeViews) {
			swipeView.onDelaysUpdated();
		}
	}

	public void updateRides() {
		for (RidePager swipeView : swipeViews) {
			swipeView.onRidesUpdated();
		}
	}

	public void onRideSwiped(RidePager source) {
		updateTimes();
		// Finds the swiped pager's index; the last pager has no follower, so nothing is chained.
		// Example: swiping pager 1 of 3 makes pager 2 take journey.getRide(1) as its preceding
		// ride and refresh.
		for (int i = 0; i < swipeViews.size(); i++) {
			if (swipeViews.get(i) != source) continue;
			if (i + 1 == swipeViews.size()) break;
			JourneyPartRide preceding = journey.getRide(i);
			swipeViews.get(i + 1).setPrecedingRide(preceding);
			swipeViews.get(i + 1).onRidesUpdated();
			break;
		}
		// Departure or arrival time can change with the chosen ride, so the walk times are read
		// again.
		updateWalks();
	}
}
