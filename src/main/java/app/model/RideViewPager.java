/*
 * A ViewPager over the alternative rides of one RideGroup, showing one RideDetailView per ride,
 * whose own height follows the current page. The inner adapter recycles detail views through a
 * stack and records each live page in viewCache by position. onMeasure and animateToPageHeight use
 * that cache to size the pager, and height changes on page selection are animated. Selecting a
 * page updates the group's current index and the JourneyDetailView; reaching either end of a
 * multi-page group asks the detail view to open the group in that direction. The expanded state is
 * shared so that every page shows its stops the same way. precedingRide decides which pages get
 * the uncatchable tint.
 */
package app.model;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.domain.RideGroup;
import cz.dalretra.pubtran.view.JourneyDetailView;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class RideViewPager extends ViewPager {

    private RideGroup rideGroup;
    private Journey journey;
    private PageAdapter pageAdapter;
    /**
     * Page views by position, used to measure the current page.
     */
    private Map viewCache = new HashMap();
    private JourneyDetailView detailView;
    /**
     * The shared expansion state, applied to each page as instantiateItem creates it.
     */
    private boolean expanded = false;

    /**
     * Flag indicating that pager is currently being refreshed and therefore
     * page change should not cause any additional updates.
     */
    private boolean refreshing = false;

    /**
     * Most recent journey ride preceding this one, used to detect if previous ride was too late.
     */
    private JourneyPartRide precedingRide;

    public RideViewPager(Context context, Journey journey, final RideGroup rideGroup, final JourneyDetailView detailView) {
        super(context);
        this.journey = journey;
        this.rideGroup = rideGroup;
        this.detailView = detailView;

        pageAdapter = new PageAdapter();
        setAdapter(pageAdapter);
        addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
                // Adapter refreshes move pages programmatically; ignoring them here keeps the
                // group index and the detail view untouched.
                if (refreshing) {
                    return;
                }
                if (state == SCROLL_STATE_DRAGGING) {
                    requestLayout();
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (refreshing) {
                    return;
                }

                rideGroup.setCurrentRideIndex(position);
                detailView.updateJourneyDetails();
                // Only with more than one page: the first page passes false and the last page
                // passes true.
                if (pageAdapter.getCount() > 1 && position == 0) {
                    detailView.openRideGroup(rideGroup, false);
                } else if (pageAdapter.getCount() > 1 && position == pageAdapter.getCount() - 1) {
                    detailView.openRideGroup(rideGroup, true);
                }

                animateToPageHeight();
            }

        });
    }

    private ValueAnimator heightAnimator;

    /**
     * Measures the current page at the pager's width with unbounded height and animates from the
     * current height to the result over 200 ms. Each frame requests layout so that onMeasure reads
     * the animated value. The end listener clears the animator so that onMeasure measures the page
     * directly again.
     */
    private void animateToPageHeight() {
        View mMeasureView = (View) viewCache.get(getCurrentItem());
        if (mMeasureView == null) {
            return;
        }

        mMeasureView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int measuredHeight = mMeasureView.getMeasuredHeight();

        if (getHeight() == measuredHeight) {
            return;
        }

        if (heightAnimator != null) {
            heightAnimator.cancel();
        }
        heightAnimator = ValueAnimator.ofInt(getHeight(), measuredHeight);
        heightAnimator.addUpdateListener(animation -> onHeightAnimationUpdate(animation));
        heightAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                heightAnimator = null;
                requestLayout();
            }
        });

        heightAnimator.setDuration(200);
        heightAnimator.start();
    }

    private void onHeightAnimationUpdate(ValueAnimator animation) {
        requestLayout();
    }

    public void setAllRidesDetails(boolean delay, boolean platform) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Only children tagged with a ride are touched; instantiateItem sets that tag.
            if (child.getTag() instanceof JourneyPartRide) {
                ((RideDetailView) child).bindDelayAndPlatforms(delay, platform);
            }
        }
    }

    public void setExpandedView(View view, boolean expanded) {
        // Stored for pages created later. Other live pages change without animation, while the
        // tapped page has already animated itself.
        this.expanded = expanded;

        for (int i = 0; i < getChildCount(); i++) {
            RideDetailView child = (RideDetailView) getChildAt(i);
            if (child != view) {
                child.setExpanded(expanded, false);
            }
        }
    }

    private class PageAdapter extends PagerAdapter {

        private Stack recycledViews = new Stack();

        /**
         * Creates a view only when the stack is empty; the push followed by a pop then returns
         * that new view.
         */
        private RideDetailView obtainView() {
            if (recycledViews.empty()) {
                recycledViews.push(new RideDetailView(getContext()));
            }
            return (RideDetailView) recycledViews.pop();
        }

        private void recycleView(RideDetailView view) {
            recycledViews.push(view);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            RideDetailView rideDetailView = (RideDetailView) view;
            container.removeView(rideDetailView);
            // The key is the autoboxed position, matching the Integer keys used by put and get.
            viewCache.remove(position);
            recycleView(rideDetailView);
        }

        @Override
        public int getCount() {
            return rideGroup.getSize();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Matches by ride identity against each view's tag. On a match it re-records the view
            // under its new index so the cache stays valid after a reorder. POSITION_NONE makes
            // the ViewPager destroy the page.
            for (int i = 0; i < rideGroup.getSize(); i++) {
                JourneyPartRide ride = rideGroup.get(i);
                if (ride == ((View) object).getTag()) {
                    viewCache.put(i, (View) object);
                    return i;
                }
            }
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            JourneyPartRide ride = rideGroup.get(position);
            // Any position other than the group's original ride index is treated as an
            // alternative.
            boolean isAlternative = position != rideGroup.getOriginalRideIndex();
            // A page is uncatchable when the preceding ride's delayed arrival is later than this
            // ride's delayed departure. Example: arrival 10:05 and departure 10:03 give true.
            boolean uncatchable = precedingRide != null && precedingRide.getDelayedArrivalTime() > ride.getDelayedDepartureTime();
            RideDetailView detailView = obtainView();
            detailView.bind(journey, ride, isAlternative);
            detailView.setUncatchable(uncatchable);
            // Called after bind because setExpanded reads the bound ride's stops.
            detailView.setExpanded(expanded, false);
            // The tag is read by getItemPosition, refreshPages and setAllRidesDetails.
            detailView.setTag(ride);
            container.addView(detailView);
            viewCache.put(position, detailView);
            return detailView;
        }

    };

    public void refreshPages() {
        // The flag is raised only while notifyDataSetChanged runs, so the page changes it causes
        // skip the listener's updates.
        refreshing = true;
        pageAdapter.notifyDataSetChanged();
        refreshing = false;

        // Runs after the flag is cleared, so a real position change still reaches the listener.
        setCurrentItem(rideGroup.getCurrentRideIndex());

        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v.getTag() instanceof JourneyPartRide) {
                JourneyPartRide ride = (JourneyPartRide) v.getTag();
                // Recomputed for every live page, because precedingRide or the delays may have
                // changed since the page was bound.
                boolean uncatchable = precedingRide != null && precedingRide.getDelayedArrivalTime() > ride.getDelayedDepartureTime();
                ((RideDetailView) v).setUncatchable(uncatchable);
            }
        }
    }

    public void showRide(JourneyPartRide ride) {
        detailView.showDisruptions(ride);
    }

    /**
     * Sizes the pager to the current page, or to the animated height while the height animation runs.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View mMeasureView = (View) viewCache.get(getCurrentItem());
        if (mMeasureView == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int height = 0;
        if (heightAnimator == null) {
            // The page is measured at the incoming width with unbounded height; the pager then
            // takes exactly that height.
            mMeasureView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            height = mMeasureView.getMeasuredHeight();
            if (height <= 0) {
                height = 0;
            }
        } else {
            // While the animation runs, its value drives the height, so each requestLayout steps
            // the pager toward the target.
            height = (Integer) heightAnimator.getAnimatedValue();
        }

        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /**
     * Takes effect only when pages are next created or when refreshPages runs.
     */
    public void setPrecedingRide(JourneyPartRide precedingRide) {
        this.precedingRide = precedingRide;
    }

}
