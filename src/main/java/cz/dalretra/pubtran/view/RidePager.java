/*
 * Horizontal pager over a RideGroup whose first and last pages are placeholders for loading
 * earlier or later rides. Pages 1 to size show the rides, so page p shows ride p-1. Selecting a
 * ride stores its index in the group, notifies the JourneyView, asks ResultsActivity to load
 * delays and, at the first or last ride, to load one more departure on that side. After the group
 * or its delays change, the owner calls onRidesUpdated or onDelaysUpdated, which refresh the
 * attached RideViews found through their ride tags. Pages come from a fixed stack of pooled
 * RideViews.
 */
package cz.dalretra.pubtran.view;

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

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.activity.ResultsActivity;
import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.domain.RideGroup;
import cz.dalretra.pubtran.utils.LoadingState;
import cz.dalretra.pubtran.utils.ViewPoolHack;

import java.util.Stack;

import static cz.dalretra.pubtran.utils.Find.find;
import static cz.dalretra.pubtran.utils.Generate.tag;

public class RidePager extends ViewPager {

    /**
     * Tags on the placeholder pages record which end they sit at and which state they were built
     * for, so getItemPosition can keep them or rebuild them.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static final String PREV_LOADING = tag();
    @SuppressWarnings("SpellCheckingInspection")
    private static final String PREV_ERROR = tag();
    @SuppressWarnings("SpellCheckingInspection")
    private static final String NEXT_LOADING = tag();
    @SuppressWarnings("SpellCheckingInspection")
    private static final String NEXT_ERROR = tag();

    private RidePagerAdapter adapter;
    /**
     * Time at which the pager entered the settling state, or null in any other state.
     */
    private Long settlingStartedAt = null;

    /**
     * When set, the next onPageScrolled puts back savedScrollX, and the flag is then cleared.
     */
    private boolean scrollFlag = false;
    private int savedScrollX;

    private RideGroup rides;
    /**
     * Ride before this group in the journey; its delayed arrival decides which rides are marked
     * uncatchable.
     */
    private JourneyPartRide precedingRide;
    private JourneyView journeyView;

    public RidePager(Context context, RideGroup rides, JourneyView journeyView) {
        super(context);
        this.rides = rides;
        this.journeyView = journeyView;

        adapter = new RidePagerAdapter();
        ViewCompat.setAccessibilityDelegate(this, new MyAccessibilityDelegate());
        setAdapter(adapter);
        // Opens on the first ride rather than on the leading placeholder.
        setCurrentItem(1, false);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                if (scrollFlag) {
                    scrollFlag = false;
                    setScrollX(savedScrollX);
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

                if (state == SCROLL_STATE_DRAGGING) {
                    requestLayout();
                }

                // Entering any state other than settling clears the timestamp.
                settlingStartedAt = state == SCROLL_STATE_SETTLING ? System.currentTimeMillis() : null;

            }

            @Override
            public void onPageSelected(int position) {

                // The placeholders give -1 and size here, and these are still stored in the group
                // before the early return.
                int actualPos = position - 1;

                rides.setCurrentRideIndex(actualPos);

                // the loading pages at both ends
                if (position == 0 || position == adapter.getCount() - 1) {
                    return;
                }

                journeyView.onRideSwiped(RidePager.this);

                ResultsActivity a = (ResultsActivity) getContext();
                a.loadDelays();

                // Reaching the first ride asks for an earlier departure (false), and reaching the
                // last ride asks for a later one (true), as the placeholder retry buttons do.
                if (adapter.getCount() > 1 && actualPos == 0) {
                    a.loadSingleDeparture(rides, false);
                } else if (adapter.getCount() > 1 && actualPos == rides.getSize() - 1) {
                    a.loadSingleDeparture(rides, true);
                }

            }

        });

    }

    /**
     * Rebinds the pages after rides were added or their load state changed, and keeps the current
     * ride on screen.
     */
    public void onRidesUpdated() {

        savedScrollX = getScrollX();

        // The scroll position is restored only if settling began less than 25 ms ago.
        boolean scrollFlag = settlingStartedAt != null && (System.currentTimeMillis() - settlingStartedAt) < 25;

        this.scrollFlag = scrollFlag;
        adapter.notifyDataSetChanged();
        // The flag is armed again because notifyDataSetChanged can run onPageScrolled and use it
        // up. This lets the scroll caused by the following setCurrentItem restore the position as
        // well.
        this.scrollFlag = scrollFlag;

        // Rides inserted before the current one shift its page, so the page is selected again by
        // its stored index plus one.
        setCurrentItem(rides.getCurrentRideIndex() + 1, false);

        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (!(v.getTag() instanceof JourneyPartRide)) continue;

            JourneyPartRide ride = (JourneyPartRide) v.getTag();
            // A preceding arrival of 10:05 against a departure of 10:03 marks the ride; equal
            // times do not.
            boolean uncatchable = precedingRide != null && precedingRide.getDelayedArrivalTime() > ride.getDelayedDepartureTime();
            ((RideView) v).setUncatchable(uncatchable);
        }

    }

    /**
     * Only ride pages are updated; the placeholder pages carry string tags and are skipped.
     */
    public void onDelaysUpdated() {
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (!(v.getTag() instanceof JourneyPartRide)) continue;

            JourneyPartRide ride = (JourneyPartRide) v.getTag();
            ((RideView) v).updateDelayAndPlatform(ride);
        }
    }

    public void setPrecedingRide(JourneyPartRide precedingRide) {
        this.precedingRide = precedingRide;
    }

    /**
     * Puts rides at positions 1 to size and placeholders at both ends. The views are taken from
     * and returned to a local stack.
     */
    private class RidePagerAdapter extends PagerAdapter {

        /**
         * Holds four pooled views. A pop on an empty stack throws EmptyStackException, so no more
         * than four pages may be alive at once.
         */
        private Stack<RideView> pages = new Stack<>();

        public RidePagerAdapter() {
            for (int i = 0; i < 4; i++) {
                pages.push(ViewPoolHack.instance.getRideView(getContext()));
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            RideView v = (RideView) object;
            container.removeView(v);
            // The removed view goes back on the stack for the next instantiateItem.
            pages.push(v);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            // Two more than the ride count, for the two placeholder pages.
            return rides.getSize() + 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            RideView view = pages.pop();
            container.addView(view);

            if (position <= 0 || position >= getCount() - 1) {

                view.setBackgroundResource(R.drawable.item_selector);

                if (position == 0) {
                    // The tag records the state at build time; getItemPosition compares it with
                    // the current state.
                    view.setTag(rides.getLoadPrevState() == LoadingState.ERROR ? PREV_ERROR : PREV_LOADING);
                } else {
                    view.setTag(rides.getLoadNextState() == LoadingState.ERROR ? NEXT_ERROR : NEXT_LOADING);
                }

                // Shows the error text when that end's load state is ERROR, and the loading text
                // otherwise.
                String text = (position == 0 ? rides.getLoadPrevState() : rides.getLoadNextState()) == LoadingState.ERROR ?
                        "Chyba, klikn\u011bte pro op\u011btovn\u00e9 na\u010dten\u00ed" : "Na\u010d\u00edt\u00e1m...";

                find(TextView.class, view, R.id.click).setText(text);
                view.findViewById(R.id.overlay).setVisibility(VISIBLE);
                view.findViewById(R.id.content).setVisibility(GONE);
                // Retries the load on that side: false for the leading page and true for the
                // trailing one.
                view.findViewById(R.id.click).setOnClickListener(v -> {
                    ResultsActivity a = (ResultsActivity) getContext();
                    a.loadSingleDeparture(rides, position != 0);
                });

            } else {

                view.setBackgroundDrawable(null);
                JourneyPartRide ride = rides.get(position - 1);

                // Every ride except the group's original ride gets the highlight background.
                boolean hightlight = position - 1 != rides.getOriginalRideIndex();
                boolean uncacthable = precedingRide != null && precedingRide.getDelayedArrivalTime() > ride.getDelayedDepartureTime();

                view.setJourneyPart(ride, hightlight);
                view.setUncatchable(uncacthable);
                view.setTag(ride);
                view.findViewById(R.id.overlay).setVisibility(GONE);
                view.findViewById(R.id.content).setVisibility(VISIBLE);
                // Removes the placeholder retry handler, because the pooled view may have been a
                // placeholder before.
                view.findViewById(R.id.click).setOnClickListener(null);
                view.findViewById(R.id.click).setClickable(false);

            }

            return view;

        }

        @Override
        public int getItemPosition(Object object) {

            // Finds where the object now belongs, so that notifyDataSetChanged keeps, moves or
            // rebuilds each page.
            Object tag = ((View) object).getTag();

            for (int i = 0; i < rides.getSize(); i++) {
                // Identity match, so a ride object replaced by an equal copy counts as gone and
                // its page is rebuilt.
                if (rides.get(i) == tag) {
                    return i + 1;
                }
            }

            // A placeholder keeps its place only while its end is still in the state the tag
            // records.
            if (PREV_LOADING.equals(tag) && rides.getLoadPrevState() == LoadingState.LOADING) return 0;
            if (PREV_ERROR.equals(tag) && rides.getLoadPrevState() == LoadingState.ERROR) return 0;

            if (NEXT_LOADING.equals(tag) && rides.getLoadNextState() == LoadingState.LOADING) return getCount() - 1;
            if (NEXT_ERROR.equals(tag) && rides.getLoadNextState() == LoadingState.ERROR) return getCount() - 1;

            // Tells ViewPager to destroy this page and, where needed, create a new one.
            return POSITION_NONE;

        }

    }

    /**
     * Each override only calls the base behaviour.
     */
    private class MyAccessibilityDelegate extends AccessibilityDelegateCompat {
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

}
