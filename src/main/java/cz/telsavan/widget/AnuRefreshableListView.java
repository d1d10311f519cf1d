/*
 * A ListView with a pull-to-refresh header and a section header that can be pinned over the top
 * rows. A LinearLayout holding an inflated header layout is added as a non-selectable list header,
 * and a negative top margin hides it. Touch moves at the top of the list that pass a
 * density-scaled threshold switch to own scrolling, which shrinks that margin. On release, the
 * header offset decides between calling refresh and sliding the header away with a translate
 * animation whose listener resets the state. With a SectionListAdapter and section drawing
 * switched on, draw paints the current section's header over the first rows.
 */
package cz.telsavan.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import cz.dalretra.pubtran.R;

public class AnuRefreshableListView extends ListView {
   public static final int REFRESH_HEADER_ANIMATION_DURATION = 250;
   /**
    * Threshold in dp. init scales it by screen density, so at density 2.0 it becomes 80 px.
    */
   private static final int PULL_TO_REFRESH_TRASHOLD = 40;

   //list header stuff
   private int mRefreshHeaderRes;
   private int mRefreshHeaderTitle;
   private View mRefreshHeaderView;
   /**
    * How far the header is pulled into view, in px. onPullToRefresh clamps it to
    * 0..mRefreshHeaderHeight, and a release refreshes only when it equals that height.
    */
   private int mRefreshHeaderOffset = 0;
   private int mMaxHiddenHeight = 0;
   /**
    * Distance that must be revealed to refresh. onLayout sets it while it is still zero, or
    * setInvisibleRefresh sets it directly.
    */
   private int mRefreshHeaderHeight = 0;
   //touch events
   private float mScrollY = 0;
   private float mPullToRefreshTrashhold = 0;
   /**
    * Y at ACTION_DOWN. The pull distance for the threshold is measured from this point.
    */
   private float mTouchStartY = 0;
   //list scroll mode
   private ScrollMode mScrollMode = ScrollMode.SM_Extended;
   //caching values
   private boolean mTopPosition = true;
   //callback
   private OnRefreshListListener mOnRefreshListListener;

   private LinearLayout mRefreshHeaderContainer;

   private boolean mPullToRefreshEnabled = true;

   private boolean mRefreshing = false;

   private boolean mLockHeaderOnRefresh = true;

   private boolean mInvisibleRefresh = false;

   private RefreshHeaderListener mRefreshHeaderListener;

   // section header stuff
   private int mSectionHeaderPosition = ListView.INVALID_POSITION - 1;
   private View mSectionHeaderView;
   private int mSectionHeaderHeight;
   private int mSectionHeaderWidth;
   private int mDividerHeight = 0;
   /**
    * Added to the measured section header height and used as the default draw offset. onLayout
    * sets it to -1 only when the divider height is -1, otherwise to 0.
    */
   private int mDividerCorrection = -1;
   private boolean mHasSectionListAdapter = false;
   private boolean mDrawSectionHeader = false;

   public AnuRefreshableListView(final Context context) {
      super(context);
      // Without attributes the default header layout is used with no title. mLockHeaderOnRefresh
      // keeps its true default here, while the attribute constructors default it to false.
      mRefreshHeaderRes = R.layout.layout_refresh_header;
      init(context);
   }

   public AnuRefreshableListView(final Context context, final AttributeSet attrs) {
      super(context, attrs);
      readStyleParameters(context, attrs);
      init(context);
   }

   public AnuRefreshableListView(final Context context, final AttributeSet attrs, final int defStyle) {
      super(context, attrs, defStyle);
      readStyleParameters(context, attrs);
      init(context);
   }

   private void readStyleParameters(final Context context, final AttributeSet attrs) {
      // Reads the header layout, an optional title view id whose height stays visible when the
      // header is hidden, and whether the header stays open while refreshing.
      final TypedArray typedAttrs = context.obtainStyledAttributes(attrs, R.styleable.AnuRefreshableListView);
      try {
         mRefreshHeaderRes = typedAttrs.getResourceId(R.styleable.AnuRefreshableListView_anuRefreshHeader,
                                                      R.layout.layout_refresh_header);
         mRefreshHeaderTitle = typedAttrs.getResourceId(R.styleable.AnuRefreshableListView_anuRefreshHeaderTitle, 0);
         mLockHeaderOnRefresh = typedAttrs.getBoolean(R.styleable.AnuRefreshableListView_anuLockHeaderOnRefresh,
                                                      false);
      } finally {
         // Recycling in finally returns the TypedArray even if a lookup throws.
         typedAttrs.recycle();
      }
   }

   @SuppressWarnings("deprecation")
   private void init(final Context context) {
      final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      mPullToRefreshTrashhold = PULL_TO_REFRESH_TRASHOLD * getResources().getDisplayMetrics().density;
      mRefreshHeaderContainer = new LinearLayout(context);
      // Inflated without a parent, so layout params are set explicitly. Margins on this inner view
      // move it inside the container that the list owns as its header.
      mRefreshHeaderView = inflater.inflate(mRefreshHeaderRes, null);
      mRefreshHeaderView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      mRefreshHeaderContainer.addView(mRefreshHeaderView);
      // Added from the constructor, before any adapter, so getAdapter later returns a
      // HeaderViewListAdapter and drawHeader's cast holds.
      addHeaderView(mRefreshHeaderContainer, null, false);
   }

   @SuppressWarnings("deprecation")
   @Override
   public boolean onTouchEvent(final MotionEvent event) {
      if (mPullToRefreshEnabled) {
         switch (event.getAction()) {
            // Records both the start point for the threshold and the running point for deltas.
            case MotionEvent.ACTION_DOWN: {
               mScrollY = event.getY();
               mTouchStartY = mScrollY;
               break;
            }
            case MotionEvent.ACTION_UP: {
               // refresh or hide the header depending on how far it was pulled
               checkRefreshableHeaderState();
               // Every release returns to normal scrolling and restores the scrollbar hidden
               // during the pull.
               mScrollMode = ScrollMode.SM_Extended;
               mTopPosition = true;
               setVerticalScrollBarEnabled(true);
               break;
            }
            case MotionEvent.ACTION_CANCEL: {
               // an interrupted pull only hides the header, it never starts a refresh
               if (mScrollMode == ScrollMode.SM_Own && mRefreshHeaderOffset > 0) {
                  hideRefreshHeader();
               }
               mScrollMode = ScrollMode.SM_Extended;
               mTopPosition = true;
               setVerticalScrollBarEnabled(true);
               break;
            }
            case MotionEvent.ACTION_MOVE: {
               // Positive when the finger moves up, negative when it pulls down. For example, a
               // previous Y of 300 and a new Y of 312 give -12.
               final int yMove = (int)(mScrollY - event.getY());
               mScrollY = event.getY();
               if (mScrollMode == ScrollMode.SM_Extended) {
                  // The list counts as at the top only when child 0 is position 0, the refresh
                  // header container, with its top at 0. Once false, the flag stays false until
                  // release or cancel.
                  if (getFirstVisiblePosition() == 0 && getChildAt(0).getTop() == 0) {
                     mTopPosition &= true;
                  } else {
                     mTopPosition = false;
                  }
                  // Switches only while at the top, moving down, with the total pull reaching the
                  // threshold. With an 80 px threshold and ACTION_DOWN at 100, the switch happens
                  // on the move that reaches 180.
                  final float yPull = mScrollY - mTouchStartY;
                  if (mTopPosition && yMove < 0) {
                     if (yPull >= mPullToRefreshTrashhold) {
                        setVerticalScrollBarEnabled(false);
                        mScrollMode = ScrollMode.SM_Own;
                     }
                  }
               } else {
                  onPullToRefresh(yMove);
               }
               break;
            }
         }
      }

      // Super still receives every event, including moves handled as a pull.
      return super.onTouchEvent(event);
   }

   protected void checkRefreshableHeaderState() {
      // Only a fully revealed header triggers refresh, and a partial pull slides back. When
      // locking, the header stays open until hideRefreshHeader or resetRefreshHeader is called.
      if (mRefreshHeaderOffset == mRefreshHeaderHeight) {
         refresh();
         if (!mLockHeaderOnRefresh) {
            hideRefreshHeader();
         }
      } else if (mRefreshHeaderOffset > 0) {
         hideRefreshHeader();
      }
   }

   @Override
   protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
      super.onLayout(changed, l, t, r, b);
      // The height is taken at the first layout where it is still zero, then the header is moved
      // up by a margin. With a title id, the title's height stays visible: a 120 px header with a
      // 40 px title gives a height of 80 and a margin of -80.
      if (mRefreshHeaderHeight == 0 && !mInvisibleRefresh) {
         if (mRefreshHeaderTitle > 0) {
            final View columnHeader = findViewById(mRefreshHeaderTitle);
            mRefreshHeaderHeight = mRefreshHeaderView.getMeasuredHeight() - columnHeader.getMeasuredHeight();
         } else {
            mRefreshHeaderHeight = mRefreshHeaderView.getMeasuredHeight();
         }
         final MarginLayoutParams lp = (MarginLayoutParams)mRefreshHeaderView.getLayoutParams();
         lp.setMargins(0, -(mRefreshHeaderHeight - mRefreshHeaderOffset), 0, 0);
         mRefreshHeaderView.setLayoutParams(lp);
      } else if (mInvisibleRefresh) {
         final MarginLayoutParams lp = (MarginLayoutParams)mRefreshHeaderView.getLayoutParams();
         lp.height = 0;
         mRefreshHeaderView.setLayoutParams(lp);
      }

      // Each layout drops the cached section header, so the next draw rebuilds it at the current
      // width.
      mSectionHeaderPosition = ListView.INVALID_POSITION - 1;
      mSectionHeaderView = null;
      mSectionHeaderHeight = 0;
      mSectionHeaderWidth = 0;
      mDividerHeight = getDividerHeight();
      mDividerCorrection = mDividerHeight == -1 ? -1 : 0;
   }

   @Override
   protected boolean overScrollBy(final int deltaX, final int deltaY, final int scrollX, final int scrollY,
                                  final int scrollRangeX, final int scrollRangeY, final int maxOverScrollX,
                                  final int maxOverScrollY, final boolean isTouchEvent) {
      // Passing 0 for both maximum overscroll distances keeps the list from overscrolling past its
      // ends.
      return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, 0, 0, isTouchEvent);
   }

   private void onPullToRefresh(final int yMove) {
      // adjust header position
      if (mRefreshHeaderOffset < mRefreshHeaderHeight && yMove < 0 || mRefreshHeaderOffset > 0 && yMove > 0) {
         mRefreshHeaderOffset += -yMove;
         if (mRefreshHeaderOffset >= mRefreshHeaderHeight) {
            mRefreshHeaderOffset = mRefreshHeaderHeight;
         } else if (mRefreshHeaderOffset < 0) {
            mRefreshHeaderOffset = 0;
         }

         if (!mInvisibleRefresh) {
            setHeaderOffset(-(mRefreshHeaderHeight - mRefreshHeaderOffset));
         }

         if (mOnRefreshListListener != null) {
            // canRelease is passed as false from here.
            final float progress = mRefreshHeaderOffset / (float)mRefreshHeaderHeight;
            mOnRefreshListListener.onPullToRefresh(progress, mRefreshHeaderOffset, false);
         }
      }
      // stay on first item
      setSelection(0);
   }

   public final void refresh() {
      // Only resetRefreshHeader clears this flag again.
      mRefreshing = true;
      if (mOnRefreshListListener != null) {
         mOnRefreshListListener.onRefresh();
      }
   }

   private void setHeaderOffset(final int offset) {
      final MarginLayoutParams lp = (MarginLayoutParams)mRefreshHeaderView.getLayoutParams();
      lp.setMargins(0, offset, 0, 0);
      mRefreshHeaderView.setLayoutParams(lp);
      // Requesting layout on the container makes the new margin take effect.
      mRefreshHeaderContainer.requestLayout();
   }

   /**
    * Hides the header fully and clears the refreshing flag and the offset. Called at the end of
    * the hide animation, or directly when the header is not on screen.
    */
   public void resetRefreshHeader() {
      if (!mInvisibleRefresh) {
         setHeaderOffset(-mRefreshHeaderHeight);
      }

      mRefreshing = false;
      mRefreshHeaderOffset = 0;
   }

   /**
    * The given height becomes the pull distance needed to refresh, and onLayout then collapses the
    * header view.
    */
   public void setInvisibleRefresh(final int height) {
      mInvisibleRefresh = true;
      mRefreshHeaderHeight = height;
   }

   public final void hideRefreshHeader() {

      // Animates only when the header container is the first visible child, sliding the whole list
      // up by the offset over 250 ms. Fill-after is off, so the list snaps back when the listener
      // has already reset the margin. The direct reset path does not notify
      // mRefreshHeaderListener.
      if (mRefreshHeaderContainer == getChildAt(0) && !mInvisibleRefresh) {
         final TranslateAnimation invisibleHeaderTransAnim = new TranslateAnimation(0, 0, 0, -mRefreshHeaderOffset);
         invisibleHeaderTransAnim.setDuration(REFRESH_HEADER_ANIMATION_DURATION);
         invisibleHeaderTransAnim.setAnimationListener(new HeaderAnimationListener());
         invisibleHeaderTransAnim.setInterpolator(new LinearInterpolator());
         invisibleHeaderTransAnim.setFillAfter(false);
         invisibleHeaderTransAnim.setFillBefore(true);
         invisibleHeaderTransAnim.setFillEnabled(true);

         startAnimation(invisibleHeaderTransAnim);
      } else {
         // just reset the header if is hidden
         resetRefreshHeader();
      }
   }

   public void setOnRefreshListListener(final OnRefreshListListener listener) {
      mOnRefreshListListener = listener;
   }

   public void enablePullToRefresh(final boolean enable) {
      mPullToRefreshEnabled = enable;
   }

   public boolean isPullToRefreshEnabled() {
      return mPullToRefreshEnabled;
   }

   public boolean isRefreshing() {
      return mRefreshing;
   }

   @Override
   public void setAdapter(final ListAdapter adapter) {
      super.setAdapter(adapter);
      if (adapter instanceof SectionListAdapter) {
         mHasSectionListAdapter = true;
      }
   }

   @Override
   public void draw(final Canvas canvas) {
      if (mHasSectionListAdapter && mDrawSectionHeader) {
         final int position = getFirstVisiblePosition();
         // List positions are one ahead of wrapped adapter positions because of the refresh
         // header, so this matches when the first visible row is the cached section header itself.
         // That row is hidden during super.draw so it is not painted twice.
         if (position == mSectionHeaderPosition + 1) {
            getChildAt(0).setVisibility(View.INVISIBLE);
         }
         //disable default scrollbars
         setVerticalScrollBarEnabled(false);

         super.draw(canvas);
         drawHeader(canvas);

         if (position == mSectionHeaderPosition + 1) {
            getChildAt(0).setVisibility(View.VISIBLE);
         }

         setVerticalScrollBarEnabled(true);
         onDrawScrollBars(canvas);
      } else {
         super.draw(canvas);
      }
   }

   private void drawHeader(final Canvas canvas) {
      final SectionListAdapter sla = ((SectionListAdapter)((HeaderViewListAdapter)getAdapter()).getWrappedAdapter());
      if (sla.isEmpty()) {
         mSectionHeaderPosition = ListView.INVALID_POSITION - 1;
         return;
      }
      final int firstPosition = getFirstVisiblePosition();
      // At position 0 the refresh header is at the top, so no section header is pinned.
      if (firstPosition == 0) {
         mSectionHeaderPosition = ListView.INVALID_POSITION - 1;
         return;
      }
      int headerPosition;
      // Subtracting one turns the list position into a wrapped adapter position.
      headerPosition = sla.getHeaderForPosition(firstPosition - 1);
      if (headerPosition == -1) {
         mSectionHeaderPosition = ListView.INVALID_POSITION - 1;
         return;
      }
      if (mSectionHeaderPosition != headerPosition) {
         mSectionHeaderPosition = headerPosition;
         // Built without a convertView, then measured at the exact list width and its natural
         // height.
         mSectionHeaderView = sla.getView(headerPosition, null, null);
         final int widthSpec = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY);
         final int heightSpec = MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED);
         mSectionHeaderView.measure(widthSpec, heightSpec);
         mSectionHeaderWidth = mSectionHeaderView.getMeasuredWidth();
         mSectionHeaderHeight = mSectionHeaderView.getMeasuredHeight() + mDividerCorrection;
         mSectionHeaderView.layout(0, 0, mSectionHeaderWidth, mSectionHeaderHeight);
      }

      // set already defined correction for direct access
      int correction = mDividerCorrection;
      // check for amount of divider visible
      // if last visible item (-1) is currently a header
      final int nextPosition = firstPosition - 1 + 1;
      if (nextPosition < getAdapter().getCount()) {
         final SectionListItem sli = sla.getItem(nextPosition);
         if (sli.isSectionHeader()) {
            final int mAdapterChildTop = getChildAt(0).getBottom();
            if (mAdapterChildTop < mSectionHeaderView.getHeight()) {
               correction = mAdapterChildTop - mSectionHeaderView.getHeight();
            }
         }
      }

      // When the first visible row is the section header and it sits below the top, the pinned
      // header follows it down.
      if (headerPosition == firstPosition - 1) {
         final View firstView = getChildAt(0);
         if (firstView.getTop() > 0) {
            correction = firstView.getTop();
         }
      }

      // Save and restore keep the translate and clip from affecting later drawing.
      canvas.save();
      canvas.translate(0, correction);
      canvas.clipRect(0, 0, mSectionHeaderWidth, mSectionHeaderHeight);
      mSectionHeaderView.draw(canvas);
      canvas.restore();
   }

   /**
    * Returns the adapter given to setAdapter, unwrapping the HeaderViewListAdapter the list
    * creates for its header view.
    */
   public ListAdapter getOriginalAdapter() {
      final ListAdapter adapter = getAdapter();
      if (adapter instanceof HeaderViewListAdapter) {
         return ((HeaderViewListAdapter)adapter).getWrappedAdapter();
      }
      return adapter;
   }

   private enum ScrollMode {
      SM_Extended, SM_Own
   }

   public interface OnRefreshListListener {
      public void onPullToRefresh(float progress, int offsetY, boolean canRelease);

      public void onReset();

      public void onRefresh();
   }

   public interface RefreshHeaderListener {
      public void onRefreshHeaderHide();
   }

   public void setRefreshHeaderListener(final RefreshHeaderListener listener) {
      mRefreshHeaderListener = listener;
   }

   /**
    * Grows the list's height while the hide animation runs and restores it, then resets the header
    * when it ends.
    */
   private class HeaderAnimationListener implements Animation.AnimationListener {

      private int mOriginHeight;

      @Override
      public void onAnimationEnd(final Animation animation) {
         // Order matters: the list stays at the top, its height is restored, the header margin is
         // reset, and only then is the listener told.
         setSelection(0);
         final ViewGroup.LayoutParams params = getLayoutParams();
         // set back original size
         params.height = mOriginHeight;
         setLayoutParams(params);
         resetRefreshHeader();
         if (mRefreshHeaderListener != null) {
            mRefreshHeaderListener.onRefreshHeaderHide();
         }
      }

      @Override
      public void onAnimationRepeat(final Animation animation) {
      }

      @Override
      public void onAnimationStart(final Animation animation) {
         final ViewGroup.LayoutParams params = getLayoutParams();
         mOriginHeight = params.height;
         // enlarge the list by the visible header part while it slides away
         params.height = getHeight() + mRefreshHeaderOffset;
         setLayoutParams(params);
      }
   }
}
