/*
 * Shows a horizontally paged list of journey cards, one MiniJourneyView per journey, and sizes
 * itself to the height of the card on the current page. setData swaps in a new list, and the inner
 * adapter binds each page from that list, reusing detached cards from a stack. Every page is
 * tagged with its Journey object. Touch interception, measuring and position lookup all find a
 * journey's card through that tag, comparing by identity. Touches over a card's horizontal scroll
 * view stay with the card unless it is already at the end the finger moves toward.
 */
package cz.dalretra.pubtran.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.domain.Journey;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class MiniJourneyPager extends ViewPager {

    /**
     * The list passed to setData itself, not a copy; getCurrentItem indexes into it during
     * interception and measuring.
     */
    private List<Journey> journeys = new ArrayList<>();
    private JourneyPagerAdapter adapter;

    private Rect hitRect = new Rect();
    private float touchStartX;

    public MiniJourneyPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        adapter = new JourneyPagerAdapter();
        setAdapter(adapter);
        addOnPageChangeListener(new OnPageChangeListener() {
            public void onPageScrolled(int i, float v, int i1) {
            }
            public void onPageSelected(int i) {
            }
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    /**
     * This intercepts touches that are not inside the horizontal scroll view of a view
     * or that scroll already reached either end to allow for view pager scrolling.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Remember where the gesture started; later moves compare against it to tell the swipe
            // direction. The down event itself is left to the default ViewPager handling.
            touchStartX = ev.getX();
            return super.onInterceptTouchEvent(ev);
        }
        // Finds the current page's card through its journey tag; every card's layout must contain
        // a HorizontalScrollView with this id.
        View view = findViewWithTag(journeys.get(getCurrentItem()));
        HorizontalScrollView scrollView = (HorizontalScrollView) view.findViewById(R.id.horizontal_scroll_view);
        scrollView.getHitRect(hitRect);
        if (hitRect.contains((int) ev.getX(), (int) ev.getY())) {
            // scrollableLeft is true when the scroll view sits at its left end, scrollableRight
            // when the content's right edge is flush with the viewport. E.g. content 800 px,
            // viewport 300 px and scrollX 500 give scrollableRight.
            boolean scrollableLeft = scrollView.getScrollX() == 0;
            boolean scrollableRight = scrollView.getChildAt(0).getWidth() == scrollView.getScrollX() + scrollView.getWidth();
            boolean scrolledToLeft = scrollableLeft && ev.getX() > touchStartX;
            boolean scrolledToRight = scrollableRight && ev.getX() < touchStartX;
            // Inside the scroll view, the card keeps the gesture unless it is at an end and the
            // finger moved past that end. E.g. at scrollX 0 with the finger now right of its
            // start, the pager takes over and pages back.
            if ((!scrolledToLeft) && (!scrolledToRight)) {
                return false;
            }
        }
        // Moves outside the scroll view, and edge-pushing moves inside it, are taken by the pager.
        return true;
    }

    /**
     * This changes the height of the view pager to the height of the card of the
     * current item.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The pages are added by the pager's own measuring, so the first measuring has no card
        // yet to take the height from.
        if (getChildCount() == 0 && journeys.size() > 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        Journey currentJourney = journeys.size() == 0 ? null : journeys.get(getCurrentItem());
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            // The card tagged with the current journey is measured with unbounded height to get
            // its natural height. If no card matches, height stays 0 and the pager is only its
            // padding tall. E.g. a 120 px card with 8 px padding top and bottom gives an exact 136
            // px.
            if (view.getTag() == currentJourney) {
                view.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height = view.getMeasuredHeight();
                break;
            }
        }
        int h = height + getPaddingTop() + getPaddingBottom();
        int heightSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightSpec);
    }

    public void setData(List<Journey> journeys) {
        // notifyDataSetChanged makes the pager ask getItemPosition for every attached page, so a
        // card whose journey object is still in the new list is kept.
        this.journeys = journeys;
        adapter.notifyDataSetChanged();
    }

    private class JourneyPagerAdapter extends PagerAdapter {

        /**
         * Cards taken out by destroyItem wait here until the next instantiateItem.
         */
        private Stack<MiniJourneyView> recycledViews = new Stack<>();

        public int getCount() {
            return journeys.size();
        }

        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            final MiniJourneyView view = (MiniJourneyView) object;
            container.removeView(view);
            recycledViews.push(view);
        }

        public int getItemPosition(Object object) {
            Object tag = ((View) object).getTag();
            for (int i = 0; i < journeys.size(); i++) {
                // An identity match keeps a page at its journey's new index. A journey absent from
                // the list yields POSITION_NONE, which makes the pager destroy the page and so
                // recycle its card.
                if (journeys.get(i) == tag) return i;
            }
            return POSITION_NONE;
        }

        public Object instantiateItem(ViewGroup container, int position) {
            // An empty stack is refilled with one freshly inflated card so the pop below always
            // succeeds; the layout's root must be a MiniJourneyView.
            if (recycledViews.empty()) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                View view = inflater.inflate(R.layout.mini_journey, null);
                recycledViews.push((MiniJourneyView) view);
            }
            MiniJourneyView view = recycledViews.pop();
            container.addView(view);
            Journey journey = journeys.get(position);
            view.setData(journey);
            // The tag must be set because interception, measuring and getItemPosition all find the
            // card by it. The returned view is also the adapter's key object, since
            // isViewFromObject compares the two directly.
            view.setTag(journey);
            return view;
        }
    }
}
