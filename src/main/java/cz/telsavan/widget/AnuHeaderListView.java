package cz.telsavan.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;

/**
 * ListView with scrollable header.
 *
 */
public class AnuHeaderListView extends RelativeLayout {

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
     * Empty first list row sized to the full header height, so list content starts below the
     * header that overlays the list.
     */
    private View mOffsetHolderView;
    private View mHeaderView;
    private ListView mListView;

    private HeaderScroller mHeaderScroller;
    //how high will header be scrolled
    private int mHeaderMinHeight = 0,
    //max header height - based on header's measured height
            mHeaderMaxHeight = 0,
    //max distance the header can be scrolled
            mMaxHeaderScrollHeight,
    //max shadow height in pixel
            mMaxScrollShadowHeight = 7,
    //offset from the top when we need to start drawing shadow
            mShadowOffset = 0,
    //header view which is visible on the screen during scrolling
            mHeaderFrontViewRes;

    private GradientDrawable mShadowDrawable;

    public AnuHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public AnuHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AnuHeaderListView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        mHeaderScroller = HeaderScroller.createInstance(context);

        mShadowDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                Color.parseColor("#70000000"), Color.parseColor("#00000000")});

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The 7 is in dp and is converted to pixels here, truncated to int. At density 2.0 the
        // shadow is at most 14 px.
        mMaxScrollShadowHeight *= metrics.density;

        mOffsetHolderView = new View(context);

        mListView = new ListView(context);
        mListView.addHeaderView(mOffsetHolderView);
        mListView.setOnScrollListener(new ScrollListener());

        // The list is added first, so a header added later by setHeader is drawn on top of it.
        addView(mListView);
    }

    /**
     * headerFrontViewId is HEADER_NO_SCROLL, HEADER_FULLL_SCROLL, or the id of a view whose height
     * stays visible when the header collapses.
     */
    public void setHeader(View headerView, int headerFrontViewId) {
        this.mHeaderView = headerView;
        this.mHeaderFrontViewRes = headerFrontViewId;

        addView(headerView);
    }

    /**
     * If you don't pass headerFrontViewId to setHeader method, you can set it
     * by yourself here - this is used as minimal header height when you scroll
     * ListView. At time when you know minimal header height, call this method.
     */
    public void setMinHeaderHeight(int minHeight) {
        mHeaderMinHeight = minHeight;
        // Uses the header height from the last measure, which is 0 before the first one. The next
        // onMeasure recomputes the scroll distance, and for a front view id it also replaces this
        // minimum.
        mMaxHeaderScrollHeight = mHeaderMaxHeight - mHeaderMinHeight;
    }

    public ListView getListView() {
        return mListView;
    }

    public View getHeaderView() {
        return mHeaderView;
    }

    /**
     * Method measures size ov header and all its visible and invisible parts.
     */
    private void measureHeader() {
        if (mHeaderView == null) {
            return;
        }

        mHeaderMaxHeight = mHeaderView.getMeasuredHeight();
        if (mHeaderFrontViewRes == HEADER_NO_SCROLL) {
            mMaxHeaderScrollHeight = 0;
        } else if (mHeaderFrontViewRes == HEADER_FULLL_SCROLL) {
            mMaxHeaderScrollHeight = mHeaderMaxHeight - mHeaderMinHeight;
        } else {
            // The id is looked up in this layout's tree after measuring, so the front view must be
            // inside the header.
            mHeaderMinHeight = findViewById(mHeaderFrontViewRes).getMeasuredHeight();
            mMaxHeaderScrollHeight = mHeaderMaxHeight - mHeaderMinHeight;
        }

        // Example: a 200 px header makes the placeholder row 200 px tall, so the first real row
        // starts at the header's bottom edge.
        ListView.LayoutParams lp = new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, mHeaderMaxHeight);
        mOffsetHolderView.setLayoutParams(lp);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //when measured height of holder view does not match header measured height -> offset holder view does not have right height -> set min height
        if (mOffsetHolderView.getMeasuredHeight() != mHeaderMaxHeight) {
            mOffsetHolderView.setMinimumHeight(mHeaderMaxHeight);
            mOffsetHolderView.requestLayout();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawn after super.draw so the shadow lies over both the list and the header.
        super.draw(canvas);
        // The shadow starts once the list has scrolled past the collapsible part. Example: header
        // 200, min 60, cap 14: at shadowOffset 144 a 4 px shadow is drawn below the 60 px strip,
        // and from 154 on it stays 14 px.
        if (mShadowOffset >= mHeaderMaxHeight - mHeaderMinHeight) {
            // offset from the scroll part edge
            int offset = mShadowOffset - mMaxHeaderScrollHeight;
            offset = offset >= mMaxScrollShadowHeight ? mMaxScrollShadowHeight : offset;
            mShadowDrawable.setBounds(0, mHeaderMinHeight, getWidth(), mHeaderMinHeight + offset);
            mShadowDrawable.draw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Runs after super.onMeasure so the header's measured height is current.
        measureHeader();
    }

    private class ScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            float headerTranslationValue = 0;
            int shadowOffset;

            // Once the placeholder row has scrolled out, the header is fully collapsed and
            // shadowOffset is set to the full header height.
            if (firstVisibleItem != 0) {
                headerTranslationValue = -mMaxHeaderScrollHeight;
                shadowOffset = mHeaderMaxHeight;
            } else if (mListView.getChildAt(0) != null) {
                // The header follows the placeholder row's top one to one and is clamped so the
                // minimum height stays visible. Example: max 200, min 60, top -180 gives
                // translation -140, while shadowOffset stays 180.
                headerTranslationValue = mListView.getChildAt(0).getTop();
                shadowOffset = -(int) headerTranslationValue;
                if (headerTranslationValue < -mMaxHeaderScrollHeight) {
                    headerTranslationValue = -mMaxHeaderScrollHeight;
                }
            } else {
                // Before the list has laid out any row, the header stays at rest.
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
            // From API 11 the header moves by translationY; earlier releases shift it with a top
            // margin.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                return new HeaderScroller11();
            }

            return new HeaderScroller9();
        }

        abstract void scrollHeader(View headerView, int scroll);
    }

    /**
     * Header scrolling for Android API lower than 3.0, done by changing the
     * header's top margin.
     *
     */
    private static class HeaderScroller9 extends HeaderScroller {
        @Override
        void scrollHeader(View headerView, int scroll) {
            if (headerView == null) {
                return;
            }
            // The cast needs the header to be a direct child of this RelativeLayout. A negative
            // margin moves the header up.
            LayoutParams lp = (LayoutParams) headerView.getLayoutParams();
            lp.setMargins(0, scroll, 0, 0);
            headerView.requestLayout();
        }
    }

    @SuppressLint("NewApi")
    private static class HeaderScroller11 extends HeaderScroller {
        @Override
        void scrollHeader(View headerView, int scroll) {
            // Scroll callbacks can arrive before setHeader, while the header is still null.
            if (headerView != null) {
                headerView.setTranslationY(scroll);
            }
        }
    }
}
