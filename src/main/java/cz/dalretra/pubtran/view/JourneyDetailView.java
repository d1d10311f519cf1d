/*
 * Shows one journey as a vertical list of walk/wait views and ride pagers, with fare, disruptions
 * and pinned state around them. setJourney builds the list and stores only the ride pagers in
 * journeyPartViews. Later refresh calls work on those pagers, and the host context must be a
 * JourneyActivity. onActivate starts a loop that updates the departure countdown and duration
 * every second and asks the activity to refresh. onDeactivate stops it. setJourney must run before
 * onActivate, since the loop reads journey and journeyPartViews.
 */
package cz.dalretra.pubtran.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.activity.JourneyActivity;
import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.JourneyPart;
import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.domain.JourneyPartWait;
import cz.dalretra.pubtran.domain.JourneyPartWalk;
import cz.dalretra.pubtran.domain.RideGroup;
import cz.dalretra.pubtran.notification.JourneyWatchManager;

import app.util.JourneyFormatter;
import app.util.ViewFinder;

import app.model.ResumeAwareFrameLayout;
import app.model.RideViewPager;
import app.model.WalkWaitView;

import java.util.ArrayList;
import java.util.List;

public class JourneyDetailView extends ResumeAwareFrameLayout {

    private FareView fareView;

    private Journey journey;
    /**
     * Holds only RideViewPager instances, one per ride part, in journey order, so position i is
     * the i-th ride.
     */
    private List journeyPartViews;

    private Handler handler = new Handler();
    // Refreshes the times every second while the view is active
    private Runnable refreshTask = new Runnable() {

        @Override
        public void run() {
            updateLeavesInAndDuration();
            // Keeps every ride pager expanded without animation on each tick.
            setAllExpanded(true, false);

            ((JourneyActivity) getContext()).onRefreshRequested();

            handler.postDelayed(
                    refreshTask,
                    1000
            );
        }
    };

    public JourneyDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initHostFragment();
    }

    private void initHostFragment() {
        View root = View.inflate(getContext(), R.layout.journey_detail, this);
        fareView = (FareView) ViewFinder.find(root, R.id.fare);
    }

    private void addJourneyParts(LinearLayout layout, Journey journey) {
        // The list is replaced on every call, while views are only added to the layout.
        journeyPartViews = new ArrayList();

        for (int partIndex = 0; partIndex < journey.getPartCount(); partIndex++) {
            JourneyPart part = journey.getPart(partIndex);
            boolean isFirst = partIndex == 0;
            boolean isLast = partIndex == journey.getPartCount() - 1;

            if (part instanceof JourneyPartWalk) {
                JourneyPartWalk walkPart = (JourneyPartWalk) part;

                // A wait directly following a walk is shown in the same view
                JourneyPartWait waitPart = null;
                // When a wait directly follows, partIndex is advanced so the next loop pass skips
                // that wait. For example, parts walk, wait, ride give one walk/wait view for
                // indexes 0–1 and a pager for index 2.
                if (partIndex < journey.getPartCount() - 1) {
                    if (journey.getPart(partIndex + 1) instanceof JourneyPartWait) {
                        waitPart = (JourneyPartWait) journey.getPart(partIndex + 1);
                        partIndex += 1;
                    }
                }

                WalkWaitView pv = new WalkWaitView(getContext());
                pv.bind(walkPart, waitPart, isFirst, isLast, journey);
                layout.addView(pv);
            } else if (part instanceof JourneyPartWait) {
                JourneyPartWait waitPart = (JourneyPartWait) part;

                WalkWaitView pv = new WalkWaitView(getContext());
                pv.bind(null, waitPart, isFirst, isLast, journey);
                layout.addView(pv);
            } else if (part instanceof JourneyPartRide) {
                JourneyPartRide ridePart = (JourneyPartRide) part;

                // The same part object is cast to RideGroup, so each ride part is expected to also
                // be a RideGroup.
                RideViewPager ridesPager = new RideViewPager(getContext(), journey, (RideGroup) journey.getParts().get(partIndex), this);
                journeyPartViews.add(ridesPager);
                layout.addView(ridesPager);

                ridePart.getEndStopName();
            }
        }
    }

    private void updateLeavesInAndDuration() {
        JourneyFormatter.bindJourneyViews(
                journey,
                ViewFinder.findAs(TextView.class, this, R.id.leaves_in),
                ViewFinder.findAs(TextView.class, this, R.id.duration)
        );
    }

    @Override
    public void onDeactivate() {
        handler.removeCallbacks(refreshTask);
    }

    @Override
    public void onActivate() {
        handler.post(refreshTask);
    }

    public void openRideGroup(RideGroup parts, boolean animated) {
        JourneyActivity activity = (JourneyActivity) getContext();
        activity.selectRideGroup(parts, animated);
    }

    public void updateJourneyDetails() {
        updateLeavesInAndDuration();

        // Starts at 1 because the first ride has no predecessor. With 3 rides, pager 1 gets ride 0
        // and pager 2 gets ride 1. This relies on getRideCount matching the number of stored
        // pagers.
        for (int i = 1; i < journey.getRideCount(); i++) {
            JourneyPartRide leavingRide = journey.getRide(i - 1);

            ((RideViewPager) journeyPartViews.get(i))
                .setPrecedingRide(leavingRide);
            ((RideViewPager) journeyPartViews.get(i))
                .refreshPages();
        }

        JourneyActivity activity = (JourneyActivity) getContext();
        // The activity is told its map is out of date after the ride data changes.
        activity.markMapStale();
        fareView.setData(journey);
    }

    public void showDisruptions(JourneyPartRide ride) {
        ViewFinder.findAs(DisruptionsView.class, this, R.id.disruptions)
            .highlightDisruptions(ride);

        // Scrolls to the bottom, which moves the disruptions section into view.
        ViewFinder.findAs(ScrollView.class, this, R.id.scroll_view)
            .fullScroll(View.FOCUS_DOWN);
    }

    public void setAllExpanded(boolean expanded, boolean smooth) {
        for (RideViewPager rideView : (List<RideViewPager>) journeyPartViews)
            rideView.setAllRidesDetails(expanded, smooth);
    }

    public void updatePinned() {
        // A null id from the watch manager means this journey's hash is not pinned; the pinned
        // view gets it as-is.
        final Long pinnedId = JourneyWatchManager.instance.findIdByHash(journey.hash());
        ViewFinder.findAs(PinnedView.class, this, R.id.pinned)
            .setData(pinnedId);
    }

    public void refreshRideViews() {
        for (RideViewPager rideView : (List<RideViewPager>) journeyPartViews)
            rideView.refreshPages();
    }

    public void setJourney(Journey journey) {
        this.journey = journey;

        addJourneyParts((LinearLayout) ViewFinder.find(this, R.id.journey_parts), journey);
        fareView.setData(journey);
        ViewFinder.findAs(DisruptionsView.class, this, R.id.disruptions)
            .setData(journey.getWarnings());

        // Runs after the pagers are created so each one shows its pages from the start.
        refreshRideViews();
    }
}
