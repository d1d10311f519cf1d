/*
 * A horizontally scrolling strip of equal-width text tabs, with a colored selector bar drawn along
 * its bottom edge, that can be driven by a ViewPager. Tab views are inflated into one inner
 * horizontal LinearLayout and kept in a parallel list, and each view's tag holds its list index.
 * Clicks go through setSelectedTabImpl, which swaps text appearances, moves the pager or the
 * selector, and notifies the selection listener. A connected pager's scroll callbacks feed
 * setTabSelectorPosition, which stores a fractional offset, scrolls the strip and invalidates so
 * draw can place the bar between two adjacent tabs.
 */
package cz.telsavan.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import cz.dalretra.pubtran.R;

public class TabBarWidget extends HorizontalScrollView {

    /**
     * A default color of the selector.
     */
    public static final int DEFAULT_SELECTOR_COLOR = 0xFF3F4346;

    /**
     * A default height of the selector.
     */
    public static final int DEFAULT_SELECTOR_HEIGHT = 7;

    /**
     * The only child of this scroll view; its children are the tab views in the same order as
     * mTabs.
     */
    private LinearLayout mTabContainer;

    /**
     * A tab's index here equals its child index in mTabContainer and its view tag.
     */
    private ArrayList<Tab> mTabs = new ArrayList<Tab>();

    private Paint mPaint;
    private int mTabDividerRef = R.drawable.tab_divider;
    /**
     * Index of the tab the bar starts from; mTabSelectorOffset is the fraction, from the pager's
     * positionOffset, of the way toward the next tab.
     */
    private int mTabSelectorPosition = 0;
    private RectF mTabSelectorRect = new RectF();
    private float mTabSelectorOffset = 0.0f;
    /**
     * The selector's last x in container coordinates, kept only so the next move can compute a
     * scroll delta.
     */
    private float mGlobalSelectorOffset = 0.0f;
    private int mSelectedTab = 0;
    /**
     * A value of 0 here and in the next two fields means unset, because every check uses > 0.
     */
    private int mTabAppearance = 0;
    private int mTabSelectedAppearance = 0;
    private int mTabBackground = 0;
    private int mTabSelectorColor = DEFAULT_SELECTOR_COLOR;
    private boolean mTabDividerEnabled = true;
    private boolean mTabSelectorEnabled = true;
    private int mTabSelectorHeight;
    private boolean mTabFillViewport = false;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mOnPageChangeListener;
    private InternalOnPageChangeListener mInternalOnPageChangeListener;
    private OnTabSelectedListener mOnTabSelectedListener;

    private OnTabClickListenerInternal mOnTabClickListenerInternal = new OnTabClickListenerInternal();

    public TabBarWidget(Context context) {
        super(context);
        init(context, null);
    }

    public TabBarWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TabBarWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // The container is added before attributes are read, so it is the scroll view's sole
        // child.
        mTabContainer = new LinearLayout(context);
        mTabContainer.setOrientation(LinearLayout.HORIZONTAL);
        mTabContainer.setGravity(Gravity.CENTER_VERTICAL);
        addView(mTabContainer);

        setHorizontalScrollBarEnabled(false);
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TabBarWidget);
            mTabSelectorColor = array.getColor(R.styleable.TabBarWidget_anuTabSelectorColor, DEFAULT_SELECTOR_COLOR);
            mTabSelectorEnabled = array.getBoolean(R.styleable.TabBarWidget_anuTabSelectorEnabled, true);
            mTabFillViewport = array.getBoolean(R.styleable.TabBarWidget_anuTabFillViewport, false);

            mTabAppearance = array.getResourceId(R.styleable.TabBarWidget_anuTabAppearance, 0);
            mTabSelectedAppearance = array.getResourceId(R.styleable.TabBarWidget_anuTabSelectedAppearance, 0);
            mTabBackground = array.getResourceId(R.styleable.TabBarWidget_anuTabBackground, 0);

            mTabDividerRef = array.getResourceId(R.styleable.TabBarWidget_anuTabDivider, R.drawable.tab_divider);
            mTabDividerEnabled = array.getBoolean(R.styleable.TabBarWidget_anuTabDividerEnabled, true);
            // The default is 7 dp converted to pixels and truncated, for example density 2.0 gives
            // 14 px.
            mTabSelectorHeight = array.getDimensionPixelSize(R.styleable.TabBarWidget_anuTabSelectorHeight,
                    (int) (getResources().getDisplayMetrics().density * DEFAULT_SELECTOR_HEIGHT));
            array.recycle();
        } else {
            mTabSelectorHeight = (int) (getResources().getDisplayMetrics().density * DEFAULT_SELECTOR_HEIGHT);
        }

        // mPaint exists only while the selector is enabled, and draw reads it only under the same
        // flag.
        if (mTabSelectorEnabled) {
            mPaint = new Paint();
            mPaint.setColor(mTabSelectorColor);
        }
        setFillViewport(mTabFillViewport);
        // createInstance returns null below API 11, and then dividers are skipped.
        TabDividerEnabler enabler = TabDividerEnabler.createInstance();
        if (enabler != null && mTabDividerEnabled) {
            enabler.enableDividers(mTabContainer, getResources().getDrawable(mTabDividerRef));
        }
    }

    public void setSelectedTab(int tabIndex) {
        setSelectedTabImpl(tabIndex, true);
    }

    /**
     * Both position and the previous mSelectedTab must be valid indexes in mTabs, because both are
     * read with get. animate is true only for click-driven calls.
     */
    private void setSelectedTabImpl(int position, boolean animate) {
        int previousTab = mSelectedTab;
        mSelectedTab = position;
        // The old tab reverts to mTabAppearance. If position equals the previous tab, the same
        // view ends with the selected appearance.
        if (mTabSelectedAppearance > 0) {
            mTabs.get(previousTab).tabView.setTextAppearance(getContext(), mTabAppearance);
            mTabs.get(position).tabView.setTextAppearance(getContext(), mTabSelectedAppearance);
        }
        // A changed pager page calls back here through onPageSelected with animate false, and that
        // call notifies the listener. Clicking the page already shown falls through and notifies
        // directly.
        if (mViewPager != null && animate) {
            int pagerItem = mViewPager.getCurrentItem();
            mViewPager.setCurrentItem(position);
            // A page change has already notified the listener through the pager callback.
            if (pagerItem != position) {
                return;
            }
        } else if (mViewPager == null) {
            setTabSelectorPosition(position, 0f);
            invalidate();
        }
        if (mOnTabSelectedListener != null) {
            mOnTabSelectedListener.onTabSelectedListener(position, mTabs.get(position).tabView);
        }
    }

    public void addTab(Tab tab) {
        tab.tabView = createTabView(tab);
        mTabContainer.addView(tab.tabView);
        mTabs.add(tab);
        // The tag is read back by OnTabClickListenerInternal to find the index.
        tab.tabView.setTag(mTabs.size() - 1);
        tab.tabView.setOnClickListener(mOnTabClickListenerInternal);
        // A weight sum equal to the tab count, with each tab at weight 1, gives every tab an equal
        // share of the width.
        mTabContainer.setWeightSum(mTabs.size());
    }

    @SuppressWarnings("deprecation")
    private TextView createTabView(Tab tab) {
        // The tab is inflated with no parent, and its layout params are replaced below.
        TextView tabView = (TextView) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.layout_stacked_tab, null);
        tabView.setText(tab.name);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        params.weight = 1.0f;
        tabView.setLayoutParams(params);
        if (mTabAppearance > 0) {
            tabView.setTextAppearance(getContext(), mTabAppearance);
        }
        if (mTabBackground > 0) {
            tabView.setBackgroundResource(mTabBackground);
        }
        return tabView;
    }

    @Override
    public void draw(Canvas canvas) {
        // The bar is drawn after the children so it sits above the tab views.
        super.draw(canvas);
        if (mTabSelectorEnabled) {
            // This guards against a stale position, for example after connectViewPager cleared the
            // tabs.
            if (mTabSelectorPosition < mTabs.size()) {
                View view = mTabs.get(mTabSelectorPosition).tabView;
                // For a tab with left 200 and width 100, a next tab 140 wide, and offset 0.5: x is
                // 50 plus padding, the width growth is (140 - 100) * 0.5 = 20, and the bar spans
                // 250 to 370 plus padding.
                float x = view.getWidth() * mTabSelectorOffset
                        + getPaddingLeft();
                float width =
                        mTabSelectorPosition < mTabs.size() - 1 ?
                                (float) (mTabs.get(mTabSelectorPosition + 1).tabView.getWidth() - view.getWidth()) * mTabSelectorOffset
                                : 0;
                mTabSelectorRect.set(view.getLeft() + x, getHeight() - mTabSelectorHeight,
                        view.getRight() + x + width,
                        getHeight());
                canvas.drawRect(mTabSelectorRect, mPaint);
            }
        }
    }

    private void setTabSelectorPosition(int position, float offset) {
        // With no tabs there is no view to measure, so nothing changes.
        if (mTabs.isEmpty()) {
            return;
        }
        mTabSelectorOffset = offset;
        View view = mTabs.get(position).tabView;
        float positionX = (view.getWidth() * mTabSelectorOffset + view.getLeft());

        // The strip scrolls by the same amount the selector moved, for example from 200 to 250
        // gives scrollBy(50). The cast drops the fractional part of each delta.
        int delta = (int) (positionX - mGlobalSelectorOffset);
        mGlobalSelectorOffset = positionX;
        scrollBy(delta, 0);
        mTabSelectorPosition = position;
        invalidate();
    }

    public void connectViewPager(ViewPager viewPager,
                                 ViewPager.OnPageChangeListener onPageChangeListener) {
        // The supplied listener receives each pager callback after the strip has handled it.
        this.mViewPager = viewPager;
        this.mOnPageChangeListener = onPageChangeListener;
        mInternalOnPageChangeListener = new InternalOnPageChangeListener();
        // setOnPageChangeListener holds a single listener, so any listener set earlier on this
        // pager is replaced.
        viewPager.setOnPageChangeListener(mInternalOnPageChangeListener);
        if (viewPager.getAdapter() != null) {
            // Tabs are rebuilt from the adapter's page titles, discarding any tabs added earlier.
            // Titles are converted to String.
            mTabContainer.removeAllViews();
            mTabs.clear();
            // Resetting to 0 keeps the previous-tab index valid for the rebuilt list.
            mSelectedTab = 0;
            PagerAdapter adapter = viewPager.getAdapter();
            int count = adapter.getCount();
            for (int i = 0; i < count; ++i) {
                CharSequence title = adapter.getPageTitle(i);
                addTab(new Tab(title != null ? title.toString() : null));
            }
            // setSelectedTabImpl indexes mTabs, so an empty adapter skips it. animate is false, so
            // the pager is not moved and the listener is notified directly.
            if (count > 0) {
                setSelectedTabImpl(viewPager.getCurrentItem(), false);
            }
        }
    }

    /**
     * This affects only tabs created or selected afterwards; existing tab views keep their current
     * appearance.
     */
    public void setTabAppearance(int appearance) {
        mTabAppearance = appearance;
    }

    public void setTabSelectedAppearance(int tabSelectedAppearance) {
        mTabSelectedAppearance = tabSelectedAppearance;
    }

    public void setTabDividerEnabled(boolean enabled) {
        mTabDividerEnabled = enabled;
        // Unlike the appearance setters, this applies at once to the existing container using the
        // current mTabDividerRef.
        TabDividerEnabler enabler = TabDividerEnabler.createInstance();
        if (enabler != null) {
            if (enabled) {
                enabler.enableDividers(mTabContainer, getResources().getDrawable(mTabDividerRef));
            } else {
                enabler.disableDividers(mTabContainer);
            }
        }
    }

    public void setTabSelectorEnabled(boolean enabled) {
        mTabSelectorEnabled = enabled;
        if (!mTabSelectorEnabled) {
            // draw checks mTabSelectorEnabled before using mPaint, so clearing it here is
            // consistent.
            mPaint = null;
        } else {
            mPaint = new Paint();
            mPaint.setColor(mTabSelectorColor);
        }
        invalidate();
    }

    public void setTabSelectorColor(int color) {
        // The color is kept even while disabled, so re-enabling the selector reuses it.
        mTabSelectorColor = color;
        if (mPaint != null) {
            mPaint.setColor(mTabSelectorColor);
            invalidate();
        }
    }

    public void setTabSelectorHeight(int height) {
        // The height is in pixels, like the value read in init.
        mTabSelectorHeight = height;
        if (mTabSelectorEnabled) {
            invalidate();
        }
    }

    public void setTabDividerRef(int dividerRef) {
        // This is used only the next time dividers are enabled.
        mTabDividerRef = dividerRef;
    }

    public int getTabCount() {
        return mTabs.size();
    }

    public void setOnTabSelectedListener(OnTabSelectedListener onTabSelectedListener) {
        mOnTabSelectedListener = onTabSelectedListener;
    }

    public static class Tab {
        private String name;
        /**
         * This is set by addTab, so a Tab added twice points only to its newest view.
         */
        private TextView tabView;

        public Tab(String name) {
            this.name = name;
        }
    }

    public interface OnTabSelectedListener {
        public void onTabSelectedListener(int position, View tabView);
    }

    private class InternalOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // positionOffset runs from 0 up to, but not including, 1 toward page position + 1,
            // which is exactly the range draw interpolates over.
            setTabSelectorPosition(position, positionOffset);
            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // animate is false because the pager already shows this page, so only appearances and
            // the listener are updated.
            setSelectedTabImpl(position, false);
            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    private class OnTabClickListenerInternal implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The tag is always an Integer index set in addTab.
            int position = (Integer) v.getTag();
            setSelectedTab(position);
        }
    }

    /**
     * The API 11 divider calls live in a separate subclass, picked by SDK version, so older
     * devices never reach them.
     */
    private static abstract class TabDividerEnabler {
        public abstract void enableDividers(LinearLayout container, Drawable divider);

        public abstract void disableDividers(LinearLayout container);

        public static TabDividerEnabler createInstance() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                return new TabDividerEnabler11();
            }
            return null;
        }
    }

    private static class TabDividerEnabler11 extends TabDividerEnabler {

        @TargetApi(11)
        @Override
        public void enableDividers(LinearLayout container, Drawable divider) {
            // Dividers are drawn only between tabs, not before the first or after the last.
            container.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            container.setDividerDrawable(divider);
        }

        @TargetApi(11)
        @Override
        public void disableDividers(LinearLayout container) {
            // The drawable stays set on the container and is only hidden, so re-enabling passes it
            // again anyway.
            container.setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);
        }
    }

}
