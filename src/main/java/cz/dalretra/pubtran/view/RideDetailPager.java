/*
 * ViewPager over the alternative rides in one RideGroup, each page a RideDetailView. The inner
 * adapter recycles page views through a stack and tags each page with its ride, which is how pages
 * are found again after updates. The pager's height follows the current page's natural height and
 * animates when the page changes. Swiping updates the group's current index and notifies the
 * JourneyDetailView, and at either end of a group with several rides asks it to load another
 * departure.
 */
package cz.dalretra.pubtran.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.domain.RideGroup;
import cz.dalretra.pubtran.utils.SimpleAnimatorListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class RideDetailPager extends ViewPager {

	private Journey journey;
	private RideGroup rides;
	private JourneyPartRide precedingRide;
	private JourneyDetailView journeyView;
	private RidePagerAdapter adapter;
	/**
	 * Maps adapter positions to attached pages; filled by instantiateItem and getItemPosition,
	 * pruned by destroyItem, and read to size the pager from the current item.
	 */
	private Map<Integer, View> viewsByPosition = new HashMap<>();
	/**
	 * Expansion state shared by all pages and applied to each new one.
	 */
	private boolean expanded = false;
	/**
	 * Non-null while a height animation runs; onMeasure then uses its value instead of measuring
	 * the page.
	 */
	private ValueAnimator heightAnim;

	public RideDetailPager(Context context, Journey journey, RideGroup rides, JourneyDetailView journeyView) {
		super(context);
		this.journey = journey;
		this.rides = rides;
		this.journeyView = journeyView;
		adapter = new RidePagerAdapter();
		setAdapter(adapter);
		addOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				if (state == SCROLL_STATE_DRAGGING) {
					requestLayout();
				}
			}

			@Override
			public void onPageSelected(int position) {
				// The group's index is updated before the journey view is told, and afterwards the
				// height animates toward the newly selected page.
				rides.setCurrentRideIndex(position);
				journeyView.onSomeRideSwiped();
				// Only groups with more than one ride trigger a load; the flag is false on the
				// first page and true on the last.
				if (adapter.getCount() > 1 && position == 0) {
					journeyView.loadSingleDeparture(rides, false);
				} else if (adapter.getCount() > 1 && position == adapter.getCount() - 1) {
					journeyView.loadSingleDeparture(rides, true);
				}
				animateHeightChange();
			}
		});
	}

	private void animateHeightChange() {
		final View v = viewsByPosition.get(getCurrentItem());
		if (v == null) return;
		// Measured at the pager's exact width with unbounded height to get the page's natural
		// height.
		v.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int newHeight = v.getMeasuredHeight();
		if (getHeight() == newHeight) return;

		// A running animation is cancelled so the new one starts from the current height instead
		// of competing with it.
		if (heightAnim != null) {
			heightAnim.cancel();
		}
		heightAnim = ValueAnimator.ofInt(getHeight(), newHeight);
		heightAnim.addUpdateListener(a -> requestLayout());
		heightAnim.addListener(new SimpleAnimatorListener() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// The identity check stops an older animator's end callback from clearing a newer
				// one.
				if (heightAnim == animation) {
					heightAnim = null;
				}
				// One last layout after the animation lets onMeasure measure the page directly
				// again.
				requestLayout();
			}
		});
		heightAnim.setDuration(200);
		heightAnim.start();
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		View v = viewsByPosition.get(getCurrentItem());
		if (v == null) {
			// Until the current page exists, default ViewPager measuring applies.
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int height;
		if (heightAnim == null) {
			v.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			height = v.getMeasuredHeight();
			if (height <= 0) {
				height = 0;
			}
		} else {
			height = (int)heightAnim.getAnimatedValue();
		}
		// The chosen height is passed to the ViewPager as an exact height.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	public void onRidesUpdated() {
		// notifyDataSetChanged calls getItemPosition for every page, re-matching pages by their
		// ride tag; then the pager jumps to the group's current index.
		adapter.notifyDataSetChanged();
		setCurrentItem(rides.getCurrentRideIndex());

		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			if (v.getTag() instanceof JourneyPartRide) {
				JourneyPartRide ride = (JourneyPartRide) v.getTag();
				// A ride is uncatchable when the preceding ride's delayed arrival is later than
				// its delayed departure, e.g. arrival value 605 against departure 603; equal
				// values count as catchable.
				boolean uncatchable = precedingRide != null && precedingRide.getDelayedArrivalTime() > ride.getDelayedDepartureTime();
				((RideDetailView)v).setUncatchable(uncatchable);
			}
		}
	}

	public void onDelaysUpdated() {
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			// Only pages carry a ride tag, so the cast below applies only to them.
			if (v.getTag() instanceof JourneyPartRide) {
				((RideDetailView)v).updateDelayAndPlatform();
			}
		}
	}

	public void onRideViewExpandedChanged(View view, boolean expanded) {
		this.expanded = expanded;
		for (int i = 0; i < getChildCount(); i++) {
			// Every child is cast to RideDetailView; the view that raised the change is skipped
			// since it already has the new state.
			RideDetailView v = (RideDetailView)getChildAt(i);
			if (v != view) {
				v.setExpanded(expanded, false);
			}
		}
	}

	public void onWarningClicked(JourneyPartRide ride) {
		journeyView.onWarningClicked(ride);
	}

	public void setPrecedingRide(JourneyPartRide ride) {
		// Only stored; it takes effect when pages are created or on the next onRidesUpdated.
		precedingRide = ride;
	}

	private class RidePagerAdapter extends PagerAdapter {

		private Stack<RideDetailView> pages = new Stack<>();

		private RideDetailView borrowPage() {
			// Creates a page only when the pool is empty, so pages returned by destroyItem are
			// reused.
			if (pages.empty()) {
				pages.push(new RideDetailView(getContext()));
			}
			return pages.pop();
		}

		private void returnPage(RideDetailView page) {
			pages.push(page);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			RideDetailView v = (RideDetailView) object;
			container.removeView(v);
			// Removing through values() drops every map entry that points to this page.
			viewsByPosition.values().removeAll(Collections.singleton(v));
			returnPage(v);
		}

		@Override
		public int getCount() {
			return rides.getSize();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			JourneyPartRide ride = rides.get(position);
			// Any ride other than the group's original one is marked as an alternative.
			boolean alternative = position != rides.getOriginalRideIndex();
			boolean uncatchable = precedingRide != null && precedingRide.getDelayedArrivalTime() > ride.getDelayedDepartureTime();

			RideDetailView v = borrowPage();
			v.setJourneyPart(journey, ride, alternative);
			v.setUncatchable(uncatchable);
			v.setExpanded(expanded, false);
			// The ride tag is how getItemPosition and the update loops recognize this page.
			v.setTag(ride);
			container.addView(v);
			viewsByPosition.put(position, v);
			return v;
		}

		@Override
		public int getItemPosition(Object object) {
			// Matches rides by identity and refreshes the map with the page's new position; a ride
			// no longer in the group gives POSITION_NONE, so ViewPager destroys the page.
			for (int i = 0; i < rides.getSize(); i++) {
				JourneyPartRide ride = rides.get(i);
				if (ride == ((View)object).getTag()) {
					viewsByPosition.put(i, (View) object);
					return i;
				}
			}
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page view serves as its own key object.
			return view == object;
		}
	}
}
