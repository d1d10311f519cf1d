/*
 * Builds the detail view of one journey inside a FrameLayout inflated from the journey layout.
 * setJourney stores the journey and picks one of two paths: a single WalkView for a walk-only
 * journey, or one RidePager per ride group with optional walk rows before and after them. Each
 * pager calls refreshAfterRide when its selected ride changes. That call refreshes the header,
 * passes the newly chosen ride to the next pager as its preceding ride, and rewrites the walk
 * times. rideViews, firstWalkView and lastWalkView are filled while binding and read by the later
 * update methods, so setJourney must run before those methods.
 */
package app.model;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.JourneyFormatter;
import app.util.TimeUtils;
import app.util.ViewFinder;
import app.util.ViewPool;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.domain.JourneyPartWalk;
import cz.dalretra.pubtran.domain.RideGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Journey details view.
 */
public class JourneyView extends FrameLayout {
    /**
     * Stored by setJourney before either bind path runs, because updateHeader and updateTimes read
     * it during binding.
     */
    private Journey journey;
    /**
     * Holds the RidePagers in ride order; index i belongs to the journey's ride i, and
     * refreshAfterRide relies on that to find the next pager.
     */
    private List rideViews;
    /**
     * Row for the walk to the first stop. It stays null when the first part is not a walk, and
     * updateTimes then skips it.
     */
    private View firstWalkView;
    private View lastWalkView;

    public JourneyView(Context context) {
        super(context);
        View.inflate(getContext(), R.layout.journey, this);
        rideViews = new ArrayList();
    }
    
    /**
     * Path for journeys with rides: header, optional start walk row, one fixed-height pager per
     * ride group, optional end walk row, then the walk times.
     */
    private void bindJourney(Journey journey, Context context) {
        // Set shared values.
        updateHeader();
        
        // Rides.
        LinearLayout journeyPartsLayout = (LinearLayout)ViewFinder.findView(this, R.id.journey_parts);
    
        // Only the first part is tested. The row shows the start stop name now, and updateTimes
        // fills in its time at the end.
        if(journey.getPart(0) instanceof JourneyPartWalk)        // Walk to starting point.
        {
            String text = journey.getStartStopName();
            firstWalkView = LayoutInflater.from(getContext()).inflate(R.layout.walk_wait, journeyPartsLayout, false);
            ViewFinder.findViewOfClass(TextView.class, firstWalkView, R.id.text).setText(text);
            journeyPartsLayout.addView(firstWalkView);
        }
    
        // One pooled RideView is borrowed only as a measuring template and is never attached here.
        // Each ride is bound into it and measured to decide its pager's height.
        RideView ride = ViewPool.instance.obtainStyledView((Activity)getContext());
        for(int i = 0; i < journey.getRideCount(); i++) {
            ride.bind(journey.getRide(i), false);
            View rideContentView = ride.findViewById(R.id.content);
            // Measuring with UNSPECIFIED lets the content report its natural height. For example,
            // content measuring 180 px gives the pager LayoutParams(MATCH_PARENT, 180).
            rideContentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int h = rideContentView.getMeasuredHeight();
    
            // The pager gets this view so that its page changes reach refreshAfterRide.
            RidePager ridePager = new RidePager(context, journey.getRides().get(i), this);
            ridePager.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, h));
            journeyPartsLayout.addView(ridePager);
            rideViews.add(ridePager);
        }
    
        // Mirrors the start check, using the last part and the end stop name.
        if(journey.getPart(journey.getPartCount() - 1) instanceof JourneyPartWalk)                        // Walk to ending point.
        {
            String text = journey.getEndStopName();
            lastWalkView = LayoutInflater.from(getContext()).inflate(R.layout.walk_wait, journeyPartsLayout, false);
            ViewFinder.findViewOfClass(TextView.class, lastWalkView, R.id.text).setText(text);
            journeyPartsLayout.addView(lastWalkView);
        }
    
        updateTimes();
    }

    /**
     * Walk-only path: header plus one WalkView. No pagers are made, so rideViews stays empty and
     * updateRideViews and refreshRides do nothing.
     */
    private void bindWalkJourney(Journey journey, Context context) {
        // Set shared values.
        updateHeader();
        
        // Rides.
        LinearLayout journeyPartsLayout = (LinearLayout)ViewFinder.findView(this, R.id.journey_parts);
        WalkView walkView = new WalkView(context);
        walkView.setJourney(journey);
        journeyPartsLayout.addView(walkView);
    }
    
    /**
     * Update views after the selected ride of a pager has changed.
     *
     * @param sender Ride pager that sent an update.
     */
    public void refreshAfterRide(RidePager sender) {
        // The header comes first because a different ride can change departure and duration.
        updateHeader();
                
        for(int i = 0; i < rideViews.size(); i++)
        {
            RidePager ridePager = (RidePager)rideViews.get(i);
            // The sender is matched by identity, not by equals.
            if(ridePager != sender)
                continue;
            
            int nextIndex = i + 1;
            // Example: with three pagers, a change in pager 0 updates pager 1, while a change in
            // pager 2 gives nextIndex 3, which equals the size, so nothing follows.
            if(nextIndex == rideViews.size()) // Last ride pager => nothing to do.
                break;
            
            // The ride now reported at index i becomes the following group's preceding ride, and
            // the rebuild rechecks which of that group's rides can still be caught.
            JourneyPartRide lastRide = journey.getRide(i);
            ((RidePager)rideViews.get(nextIndex)).setPrecedingRide(lastRide);
            ((RidePager)rideViews.get(nextIndex)).rebuildRides();
            break;
        }

        // Walk row times follow the journey's departure and arrival, which the change may have
        // moved.
        updateTimes();
    }
    
    /**
     * Sets the journey to the view.
     */
    public void setJourney(Journey journey, Context context) {
        this.journey = journey;

        if(journey.isWalk())
            bindWalkJourney(journey, context);
        else
            bindJourney(journey, context);
    }
    
    /**
     * Updates delay and start name of all ride views.
     */
    public void updateRideViews(boolean updateDelay, boolean updateStartName) {
        // The raw list is cast because it only ever receives RidePagers in bindJourney.
        for(RidePager ridePager : (List<RidePager>)rideViews) {
            ridePager.updateRideViews(updateDelay, updateStartName);
        }
    }

    public void refreshRides() {
        for(RidePager ridePager : (List<RidePager>)rideViews)
            ridePager.rebuildRides();
    }
    
    /**
     * JourneyFormatter fills the leaves_in and duration views from the current journey.
     */
    public void updateHeader() {
        JourneyFormatter.bindJourneyViews(
                journey,
                ViewFinder.findViewOfClass(TextView.class, this, R.id.leaves_in),
                ViewFinder.findViewOfClass(TextView.class, this, R.id.duration));
    }
    
    /**
     * Only the walk rows that were created are updated. The start row gets departure time
     * formatted with false, the end row gets arrival time formatted with true.
     */
    public void updateTimes() {
        if(firstWalkView != null)
        {
            String text = TimeUtils.formatTime(journey.getDepartureTime(), false);
            ViewFinder.findViewOfClass(TextView.class, firstWalkView, R.id.time).setText(text);
        }
        
        if(lastWalkView != null)
        {
            String text = TimeUtils.formatTime(journey.getArrivalTime(), true);
            ViewFinder.findViewOfClass(TextView.class, lastWalkView, R.id.time).setText(text);
        }
    }
}
