/*
 * Overlays a header on a scrollable child and slides the header up as the child scrolls,
 * optionally keeping a front part visible and drawing a shadow under it. The first child added
 * becomes the scrollable view and the second becomes the header. Each measure pass recomputes the
 * header height and how far it may slide, and sizes a spacer for a ListView or sets a top offset
 * for an AnuWebView. Scroll callbacks clamp the offset and pass it to an API-level-specific
 * HeaderScroller, and the list callback also drives the shadow.
 */
package cz.telsavan.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * Layout which scrolls its header together with its scrollable child.
 * <p/>
 * The first child is the scrollable view, the second one is the header.
 *
 */
public class AnuHeaderScrollLayout extends FrameLayout {

    /**
     * Don't use any header scrolling during ListView scrolling.
     */
    public static final int HEADER_NO_SCROLL = -1;
    /**
     * Header will be kept visible and the height will be changed during
     * scrolling.
     */
    public static final int HEADER_FULLL_SCROLL = 0;

    // value of offset change
    private int mHeaderOffset;
    /**
     * Empty view sized to the header height, so list rows start below the overlaid header.
     */
    private View mOffsetHolderView;
    private View mHeaderView;
    private View mScrollableView;

    private HeaderScroller mHeaderScroller;
    //how high will header be scrolled
    private int mHeaderMinHeight = 0,
    //current header view height
            mHeaderHeight = 0,
    //max distance the header can be scrolled
            mMaxHeaderScrollHeight,
    //max shadow height in pixel
            mMaxScrollShadowHeight = 7,
    //offset from the top when we need to start drawing shadow
            mShadowOffset = 0,
    //header view which is visible on the screen during scrolling
            mHeaderFrontViewRes;

    private GradientDrawable mShadowDrawable;

    public AnuHeaderScrollLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnuHeaderScrollLayout(Context context) {
        this(context, null, 0);
    }

    public AnuHeaderScrollLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mHeaderScroller = HeaderScroller.createInstance(context);

        mShadowDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                Color.parseColor("#70000000"), Color.parseColor("#00000000")});

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Compound assignment truncates the scaled value: 7 at density 1.5 gives 10 px, and at
        // density 3 it gives 21 px.
        mMaxScrollShadowHeight *= metrics.density;

        mOffsetHolderView = new View(context);

        // Set in the constructor so that children added afterwards, including those inflated from
        // XML, are classified by the order they arrive. A third or later child is neither, and
        // removing a child does not clear either field.
        this.setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                if (AnuHeaderScrollLayout.this.getChildCount() == 1) {
                    setScrollableView(child);
                } else if (AnuHeaderScrollLayout.this.getChildCount() == 2) {
                    setHeaderView(child);
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
    }

    private void setHeaderView(View headerView) {
        this.mHeaderView = headerView;
    }

    /**
     * Only a ListView or an AnuWebView gets scroll wiring; any other first child is stored but
     * scrolling it never moves the header.
     */
    private void setScrollableView(View scrollableView) {
        mScrollableView = scrollableView;
        if (mScrollableView instanceof ListView) {
            setListViewScrollable((ListView) scrollableView);
        } else if (mScrollableView instanceof AnuWebView) {
            setWebViewScrollable((AnuWebView) scrollableView);
        }
    }

    private void setListViewScrollable(ListView listView) {
        // The listener registers itself on the list in its constructor, so the instance does not
        // need to be kept here.
        new ListViewScrollListener(listView);
        // The spacer scrolls with the rows; while position 0 is visible, onScroll reads its top
        // through child 0.
        listView.addHeaderView(mOffsetHolderView);
    }

    private void setWebViewScrollable(AnuWebView webView) {
        webView.addOnViewScrollListener(new ScrollListener());
    }

    /**
     * Takes the id of the header part that stays visible, or HEADER_NO_SCROLL or
     * HEADER_FULLL_SCROLL, and it applies from the next measure pass. The field defaults to 0,
     * which means full scroll.
     */
    public void setHeaderFronView(int headerView) {
        this.mHeaderFrontViewRes = headerView;
    }


    public View getHeaderView() {
        return mHeaderView;
    }

    public View getScrollableView() {
        return mScrollableView;
    }

    /**
     * Method measures size ov header and all its visible and invisible parts.
     */
    private void measureHeader() {
        if (mHeaderView == null) {
            return;
        }

        mHeaderHeight = mHeaderView.getMeasuredHeight();
        if (mHeaderFrontViewRes == HEADER_NO_SCROLL) {
            mMaxHeaderScrollHeight = 0;
        } else if (mHeaderFrontViewRes == HEADER_FULLL_SCROLL) {
            // With full scroll the whole header can slide away; mHeaderMinHeight keeps its current
            // value, which is 0 unless a front id was used earlier.
            mMaxHeaderScrollHeight = mHeaderHeight;
        } else {
            // findViewById searches this layout's descendants. With a 300 px header and a 100 px
            // front view, the header may slide 200 px and leave 100 px visible.
            mHeaderMinHeight = findViewById(mHeaderFrontViewRes).getMeasuredHeight();
            mMaxHeaderScrollHeight = mHeaderHeight - mHeaderMinHeight;
        }

        ViewGroup.LayoutParams lp = null;
        if (mScrollableView instanceof ListView) {
            // The spacer lives inside the ListView, so it needs AbsListView layout params to take
            // a fixed height.
            lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeaderHeight);
        } else if (mScrollableView instanceof AnuWebView) {
            lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeaderHeight);
            ((AnuWebView) mScrollableView).setTopOffset(mHeaderHeight);
        }

        if (lp != null) {
            mOffsetHolderView.setLayoutParams(lp);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //when measured height of holder view does not match header measured height -> offset holder view does not have right height -> set min height
        if (mOffsetHolderView.getMeasuredHeight() != mHeaderHeight) {
            // When the spacer's measured height lags behind the header height, a minimum height
            // and a new layout pass bring it back in line.
            mOffsetHolderView.setMinimumHeight(mHeaderHeight);
            mOffsetHolderView.requestLayout();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Drawn after the children so the shadow lies over them, and only once the scroll distance
        // reaches the header's slide limit. Only the list listener sets mShadowOffset.
        if (mShadowOffset >= mHeaderHeight - mHeaderMinHeight) {
            // offset from the scroll part edge
            int offset = mShadowOffset - mMaxHeaderScrollHeight;
            // Take a 300 px header, a 100 px front view and a 21 px cap: a list scrolled 203 px
            // draws a 3 px shadow from y 100, and at 250 px the shadow is capped at 21 px.
            offset = offset >= mMaxScrollShadowHeight ? mMaxScrollShadowHeight : offset;
            mShadowDrawable.setBounds(0, mHeaderMinHeight, getWidth(), mHeaderMinHeight + offset);
            mShadowDrawable.draw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureHeader();
    }

    public int getHeaderHeight() {
        return mHeaderHeight;
    }

    /**
     * AnuWebView path: translates the header by the vertical scroll, clamped between 0 and minus
     * the slide limit, and leaves the shadow untouched.
     */
    private class ScrollListener implements OnViewScrollListener {
        @Override
        public void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
            int scrollY = top;
            mHeaderOffset = -scrollY;
            // With a 200 px limit, scrollY 50 gives -50, scrollY 350 gives -200, and an
            // overscrolled -10 gives 0.
            if (scrollY > mMaxHeaderScrollHeight) {
                mHeaderOffset = -mMaxHeaderScrollHeight;
            } else if (scrollY < 0) {
                mHeaderOffset = 0;
            }
            mHeaderScroller.scrollHeader(mHeaderView, mHeaderOffset);
        }
    }

    private class ListViewScrollListener implements AbsListView.OnScrollListener {
        private ListView mListView;

        public ListViewScrollListener(ListView listView) {
            mListView = listView;
            mListView.setOnScrollListener(this);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            float headerTranslationValue = 0;
            int shadowOffset;

            // Once the spacer row has scrolled off, the header is held at its full slide, and the
            // shadow offset becomes the header height, which always meets the shadow threshold.
            if (firstVisibleItem != 0) {
                headerTranslationValue = -mMaxHeaderScrollHeight;
                shadowOffset = mHeaderHeight;
            } else if (mListView.getChildAt(0) != null) {
                // Here child 0 is the spacer, whose top is 0 at rest and goes negative as the list
                // scrolls. For example, -120 moves the header up 120 px and gives a shadow offset
                // of 120.
                headerTranslationValue = mListView.getChildAt(0).getTop();
                shadowOffset = -(int) headerTranslationValue;
                // Only the header move is clamped, so the shadow offset can go past the limit. A
                // top of -230 with a 200 px limit gives a translation of -200 and a shadow offset
                // of 230.
                if (headerTranslationValue < -mMaxHeaderScrollHeight) {
                    headerTranslationValue = -mMaxHeaderScrollHeight;
                }
            } else {
                shadowOffset = 0;
            }

            mHeaderScroller.scrollHeader(mHeaderView, (int) headerTranslationValue);
            if (mHeaderOffset != -(int) headerTranslationValue) {
                mHeaderOffset = -(int) headerTranslationValue;
            }

            if (shadowOffset != mShadowOffset) {
                mShadowOffset = shadowOffset;
                invalidate();
            }
        }
    }

    /**
     * Abstraction class for Header scrolling via differenet ways according to the Android API version.
     *
     */
    private static abstract class HeaderScroller {
        static HeaderScroller createInstance(Context context) {
            // From API 11 the header moves by translation, which needs no new layout; older
            // versions fall back to changing its top margin.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                return new HeaderScroller11();
            }

            return new HeaderScroller9();
        }

        abstract void scrollHeader(View view, int scroll);
    }

    /**
     * Header scrolling for Android API lower than 3.0, done by changing the
     * header's top margin.
     *
     */
    private static class HeaderScroller9 extends HeaderScroller {
        @Override
        void scrollHeader(View headerView, int topMargin) {
            if (headerView == null) {
                return;
            }
            // The cast holds because the header is a direct child of this FrameLayout; gravity TOP
            // makes the margin count from the top edge.
            FrameLayout.LayoutParams lp = (LayoutParams) headerView.getLayoutParams();
            lp.topMargin = topMargin;
            lp.gravity = Gravity.TOP;
            headerView.setLayoutParams(lp);
            // A margin change only takes effect at layout, so both the header and this layout are
            // asked to lay out and redraw.
            headerView.requestLayout();
            headerView.invalidate();
            headerView.getParent().requestLayout();
            ((View) headerView.getParent()).invalidate();
        }
    }

    @SuppressLint("NewApi")
    private static class HeaderScroller11 extends HeaderScroller {
        @Override
        void scrollHeader(View headerView, int scroll) {
            if (headerView != null) {
                headerView.setTranslationY(scroll);
            }
        }
    }
}
