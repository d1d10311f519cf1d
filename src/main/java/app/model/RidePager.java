/*
 * Pages through the alternative rides of one RideGroup, with an extra page at each end for loading
 * or failing to load earlier and later rides. Positions are offset by one: 0 is the previous
 * placeholder, 1..size are rides, and size+1 is the next placeholder. Selecting a ride page stores
 * the group's current index, notifies the parent JourneyView and the ResultsActivity, and at the
 * first or last ride calls onRideGroupToggled. rebuildRides reruns the adapter while the
 * populating flag silences the page listener, and it restores the scroll offset if settling had
 * just begun. Pages reuse a small stack of pooled RideViews.
 */
package app.model;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.util.IdGenerator;
import app.util.LoadState;
import app.util.ViewFinder;
import app.util.ViewPool;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.activity.ResultsActivity;
import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.domain.RideGroup;

import java.util.Stack;

/**
 * View showing a pager with ride details.
 */
public class RidePager extends ViewPager {

    private RideGroup rideGroup;
    private JourneyView journeyView;
    private JourneyPartRide precedingRide;
    private RideAdapter rideAdapter;
    /**
     * Time in ms when scroll state last became SCROLL_STATE_SETTLING (2), and null in any other
     * state. rebuildRides uses it to test for settling under 25 ms ago.
     */
    private Long lastScrollTime = null;
    /**
     * scrollX captured at the start of a rebuild. The first onPageScrolled afterwards reapplies
     * it, but only while recentlyScrolled is set.
     */
    private int savedScrollX;
    private boolean recentlyScrolled = false;
    /**
     * True only around notifyDataSetChanged in rebuildRides. All three listener callbacks return
     * early while it is set, so repopulating is not taken as a user page change.
     */
    private boolean populating = false;
    /**
     * Tags for placeholder pages. Each is a separate string from IdGenerator, compared with equals
     * in getItemPosition, so a tag records which end and which load state a placeholder was built
     * for.
     */
    private static final String prevLoadingTag = IdGenerator.nextValueString();
    private static final String prevErrorTag = IdGenerator.nextValueString();
    private static final String nextLoadingTag = IdGenerator.nextValueString();
    private static final String nextErrorTag = IdGenerator.nextValueString();

    /**
     * @param context View context.
     * @param rideGroup Group of rides to show.
     * @param journeyView Parent journey view.
     */
    public RidePager(Context context, RideGroup rideGroup, JourneyView journeyView) {
        super(context);
        this.rideGroup = rideGroup;
        this.journeyView = journeyView;
        rideAdapter = new RideAdapter();
        ViewCompat.setAccessibilityDelegate(this, new RideAccessibilityDelegate());
        setAdapter(rideAdapter);
        // Starts on the first ride rather than the placeholder at 0. The listener is added
        // afterwards, so this initial selection does not reach onPageSelected.
        setCurrentItem(1, false);
        
        addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if(populating)
                {
                    return;
                }
                
                // Consumes the flag once, so only the first scroll callback after a rebuild
                // restores the saved offset.
                if(recentlyScrolled)
                {
                    recentlyScrolled = false;
                    setScrollX(savedScrollX);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if(populating)
                {
                    return;
                }
                
                // State 1 is SCROLL_STATE_DRAGGING.
                if(state == 1)
                    requestLayout();

                lastScrollTime = (state == 2) ? System.currentTimeMillis() : null;
            }

            @Override
            public void onPageSelected(int pos) {
                if(populating)
                {
                    return;
                }
                
                // Page selected.
                int rideIndex = pos - 1;
                // Runs for placeholders as well: position 0 stores index -1, and position size+1
                // stores index size.
                rideGroup.setCurrentRideIndex(rideIndex);
                
                if(pos == 0 || pos == rideAdapter.getCount() - 1)
                    return;
                
                // Update journey header.
                journeyView.refreshAfterRide(RidePager.this);
                
                ResultsActivity ctx = (ResultsActivity)getContext();
                ctx.updateVisibleRange();
                
                if(rideAdapter.getCount() > 1)
                {
                    // With three rides, index 0 toggles with false and index 2 with true. With a
                    // single ride, index 0 matches only the first branch.
                    if(rideIndex == 0)
                        ctx.onRideGroupToggled(rideGroup, false);
                    
                    else if(rideIndex == rideGroup.getSize() - 1)
                        ctx.onRideGroupToggled(rideGroup, true);
                }
            }
        });
    }
    
    /** Accessibility delegate keeping the default behaviour. */
    private class RideAccessibilityDelegate extends AccessibilityDelegateCompat {
        @Override
        public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
            super.onInitializeAccessibilityEvent(host, event);
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
            super.onInitializeAccessibilityNodeInfo(host, info);
        }

        @Override
        public boolean performAccessibilityAction(View host, int action, Bundle args) {
            return super.performAccessibilityAction(host, action, args);
        }
    }
    
    /**
     * Updates delay and start name of all ride views.
     */
    public void updateRideViews(boolean updateDelay, boolean updateStartName) {
        // Only children tagged with a ride are ride pages; placeholders carry String tags and are
        // skipped.
        for(int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if(view.getTag() instanceof JourneyPartRide) {
                JourneyPartRide ride = (JourneyPartRide)view.getTag();
                RideView rideView = (RideView)view;
                rideView.updateRide(ride, updateDelay, updateStartName);
            }
        }
    }

    /**
     * Rebuild rides after replacing a ride.
     */
    public void rebuildRides() {
        // Example of the 25 ms test: lastScrollTime 1000 and now 1020 give 20 < 25, so the offset
        // is restored after the rebuild. A null time never counts as recent.
        savedScrollX = getScrollX();
        Long lastScrollTimeLocal = lastScrollTime;
        boolean scrolledRecently = lastScrollTimeLocal != null && System.currentTimeMillis() - lastScrollTimeLocal < 25;
        recentlyScrolled = scrolledRecently;

        // Page callbacks fired during repopulation see populating set and are ignored.
        populating = true;
        rideAdapter.notifyDataSetChanged();
        populating = false;
        
        recentlyScrolled = scrolledRecently;
        
        // Reselects the group's current ride, shifted by one for the leading placeholder, with the
        // listener active again.
        setCurrentItem(rideGroup.getCurrentRideIndex() + 1, false);

        for(int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if(view.getTag() instanceof JourneyPartRide == false)
                continue;
            
            JourneyPartRide ride = (JourneyPartRide)view.getTag();
            // A ride is uncatchable when the preceding ride's delayed arrival is later than its
            // delayed departure; equal times still count as catchable. Pages that getItemPosition
            // keeps are not re-instantiated, so they are rechecked here.
            boolean uncatchable = precedingRide != null && precedingRide.getDelayedArrivalTime() > ride.getDelayedDepartureTime();
            ((RideView)view).setUncatchable(uncatchable);
        }
    }
    
    /**
     * Set the last ride in journey before this ride group starts.
     */
    public void setPrecedingRide(JourneyPartRide ride) {
        precedingRide = ride;
    }

    /** Ride adapter. */
    private class RideAdapter extends PagerAdapter {
        /**
         * Four pooled RideViews. instantiateItem pops one per page and destroyItem pushes it back,
         * so live pages come from these.
         */
        private Stack recycledViews = new Stack();

        public RideAdapter() {
            for(int i = 0; i < 4; i++)
                recycledViews.push(ViewPool.instance.obtainStyledView((Activity)getContext()));
        }

        /**
         * The leading placeholder (position 0) toggles with false, and the trailing one toggles
         * with true.
         */
        private void onOverlayClick(int position, View view) {
            ((ResultsActivity)getContext()).onRideGroupToggled(rideGroup, position != 0);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            RideView rideView = (RideView)recycledViews.pop();
            container.addView(rideView);

            // Both end positions become placeholders; every other position shows ride position -
            // 1.
            if(position <= 0 || position >= getCount() - 1)
            {
                // Loading item.
                rideView.setBackgroundResource(R.drawable.item_selector);
                
                // The tag records the load state at build time, so getItemPosition drops the page
                // once that state changes.
                if(position == 0)
                    rideView.setTag(rideGroup.getLoadPrevState() == LoadState.ERROR ? prevErrorTag : prevLoadingTag);
                else
                    rideView.setTag(rideGroup.getLoadNextState() == LoadState.ERROR ? nextErrorTag : nextLoadingTag);

                final String labelText;
                // The error label is chosen from the same end's load state as the tag; any other
                // state shows the loading label.
                if((position == 0 ? rideGroup.getLoadPrevState() : rideGroup.getLoadNextState()) == LoadState.ERROR)
                    labelText = "Chyba, klikněte pro opětovné načtení";
                else
                    labelText = "Načítám...";
                
                TextView labelView = ViewFinder.findViewOfClass(TextView.class, rideView, R.id.click);
                labelView.setText(labelText);
                
                rideView.findViewById(R.id.overlay).setVisibility(View.VISIBLE);
                rideView.findViewById(R.id.content).setVisibility(View.GONE);

                // Only placeholders get a click listener, and it captures this page's position.
                rideView.findViewById(R.id.click).setOnClickListener(view -> {
                    onOverlayClick(position, view);
                });
            }
            else
            {
                // Ride item.
                rideView.setBackgroundDrawable(null);
                
                JourneyPartRide ride = rideGroup.get(position - 1);
                // Swiped means this page is not the group's original ride; RideView.setUncatchable
                // then tints it.
                boolean swiped = position - 1 != rideGroup.getOriginalRideIndex();
                boolean uncatchable = precedingRide != null && precedingRide.getDelayedArrivalTime() > ride.getDelayedDepartureTime();

                rideView.bind(ride, swiped);
                rideView.setUncatchable(uncatchable);
                // The ride tag lets getItemPosition and updateRideViews find this page again.
                rideView.setTag(ride);
                
                rideView.findViewById(R.id.overlay).setVisibility(View.GONE);
                rideView.findViewById(R.id.content).setVisibility(View.VISIBLE);

                // A recycled view may have been a placeholder, so its listener and clickability
                // are cleared.
                rideView.findViewById(R.id.click).setOnClickListener(null);
                rideView.findViewById(R.id.click).setClickable(false);
            }

            return rideView;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            RideView view = (RideView)object;
            container.removeView(view);
            // The removed view goes back on the stack for the next instantiateItem.
            recycledViews.push(view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            // Ride count plus the two placeholders; for example, three rides give five pages.
            return rideGroup.getSize() + 2;
        }

        @Override
        public int getItemPosition(Object object) {
            // Rides are matched by identity, and a ride at index i stays at position i+1. A
            // placeholder stays only while its tag still matches the load state. Anything else
            // returns POSITION_NONE (-2), so ViewPager destroys and recreates it. For example, a
            // prevLoadingTag page whose state became ERROR is rebuilt with prevErrorTag.
            Object tag = ((View)object).getTag();
            for(int i = 0; i < rideGroup.getSize(); i++)
                if(rideGroup.get(i) == tag)
                    return i + 1;

            if(prevLoadingTag.equals(tag) && rideGroup.getLoadPrevState() == LoadState.LOADING)
                return 0;

            else if(prevErrorTag.equals(tag) && rideGroup.getLoadPrevState() == LoadState.ERROR)
                return 0;

            else if(nextLoadingTag.equals(tag) && rideGroup.getLoadNextState() == LoadState.LOADING)
                return getCount() - 1;

            else if(nextErrorTag.equals(tag) && rideGroup.getLoadNextState() == LoadState.ERROR)
                return getCount() - 1;

            // Item is no longer present.
            return -2;
        }
    }
}
