/*
 * Implements pull-to-refresh in a FrameLayout whose first child is a refresh header and whose
 * second is the content. When the watched scrollable view is at its top and the finger drags down
 * past a threshold, the layout takes the gesture and pushes the content down by an offset. It
 * clips a ClipableView header to the uncovered gap and reports progress to the listener. On
 * release the header either animates back to zero, or settles at header height and triggers a
 * refresh. An auto-hide timer can later animate it away. Animation progress is passed back through
 * Handler messages as whole percentages.
 */
package cz.telsavan.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.lang.ref.WeakReference;

import cz.dalretra.pubtran.R;

public class AnuRefreshableLayout extends FrameLayout {
	
	/**
	 * Given in dp and multiplied by screen density in init. With 0, any downward move from the
	 * touch-down point is enough to start pulling.
	 */
	private static final int PULL_TO_REFRESH_THRESHOLD = 0;
	
	/**
	 * In milliseconds.
	 */
	private static final int DEFAULT_AUTO_HIDE_TIMEOUT = 5000;

	/**
	 * A watched ListView that implements this can forbid pulling even when it is scrolled to the
	 * top.
	 */
	public static interface RefreshableLayoutStateInterface {

		boolean canRefresh();

	}
	
	public static interface AnimationProgressListener {
		
		void onAnimationProgress(float percent);
		
	}
	
	
	private View mContentView;
	private View mRefreshHeader;
	
	/**
	 * Current pixel distance the content is pushed down. The header height is measured at the
	 * first layout that has both children.
	 */
	private int mRefreshHeaderOffset = 0;
	private int mRefreshHeaderHeight = 0;
	
	/**
	 * Id of the scrollable view whose scroll position decides whether pulling may start
	 */
	private int mLockEntity;
	
	/**
	 * The last touch Y is used to compute per-event deltas, while mTouchStartY keeps the
	 * touch-down Y for the threshold test.
	 */
	private float mScrollY = 0;
	private ScrollMode mScrollMode = ScrollMode.SM_Extended;
	private float mTouchStartY = 0;
	private float mPullToRefreshThreshold;
	
	private boolean mPullToRefreshEnabled = true;
	
	private boolean mLockHeaderOnRefresh = true;
	
	/**
	 * While this is true, both touch handlers ignore gestures, so a refresh cannot be pulled
	 * again.
	 */
	private boolean mRefreshing = false;
	/**
	 * True from touch-down until release; onLayout then leaves the header's visibility alone.
	 */
	private boolean mMoving = false;
	
	// set when showRefreshHeader is called before the first layout
	private boolean mShowHeaderOnLayout = false;
	
	// if true, the header can be pulled beyond its height (with damping)
	private boolean mInfinityMode = true;
	
	private AnuRefreshableListView.OnRefreshListListener mOnRefreshListListener;
	
	private AutoResetRunnable mAutoHideRunnable = null;
	private int mAutoHideTimeout = DEFAULT_AUTO_HIDE_TIMEOUT;
	
	private ViewScroller mContentScroller;
	
	/**
	 * anuScrollable defaults to 0, and canRefresh treats a view it cannot find as allowing a pull.
	 */
	private void readAttrs(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AnuRefreshableLayout);
		mLockEntity = a.getResourceId(R.styleable.AnuRefreshableLayout_anuScrollable, 0);
		mAutoHideTimeout = a.getInteger(R.styleable.AnuRefreshableLayout_anuAutoHideTimeout, DEFAULT_AUTO_HIDE_TIMEOUT);
		a.recycle();
	}
	
	public AnuRefreshableLayout(Context context) {
		super(context);
		init(context);
	}
	
	public AnuRefreshableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttrs(context, attrs);
		init(context);
	}

	public AnuRefreshableLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttrs(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		mPullToRefreshThreshold = PULL_TO_REFRESH_THRESHOLD * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Intercepts only while pulling is allowed, enabled and not already refreshing. Returning true
	 * hands the rest of the gesture to onTouchEvent in SM_Own mode.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(canRefresh() && mPullToRefreshEnabled && !mRefreshing) {
			int action = ev.getAction();
			switch(action) {
				
			case MotionEvent.ACTION_DOWN:
				mScrollY = ev.getY();
				mTouchStartY = mScrollY;
				mMoving = true;
				mScrollMode = ScrollMode.SM_Extended;
				break;
				
			case MotionEvent.ACTION_MOVE: {
				// A positive delta means the finger moved up. For example, a last Y of 100 and a
				// new Y of 130 give -30, a downward pull.
				int deltaY = (int)(mScrollY - ev.getY());
				mScrollY = ev.getY();
				
				// nastavení našeho modu na 'Pull To Refresh', jsme-li na vrchu listu a 
				// touchneme 
				if(mScrollMode == ScrollMode.SM_Extended && deltaY < 0 && mScrollY - mTouchStartY >= mPullToRefreshThreshold) {
					mRefreshHeader.setVisibility(View.VISIBLE);
					mScrollMode = ScrollMode.SM_Own;
					return true;
				}
				
				} break;
				
			case MotionEvent.ACTION_CANCEL:
				resetRefreshHeader();
				break;
				
			}
		}
		
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// If no child took the gesture, events reach here still in SM_Extended mode. Passing them
		// through the intercept logic lets such a drag switch to SM_Own, and returning true keeps
		// the events coming.
		if(mScrollMode != ScrollMode.SM_Own) {
			onInterceptTouchEvent(event);
			return true;
		}
		
		if(mPullToRefreshEnabled && !mRefreshing) {
			int action = event.getAction();
			switch(action) {
			
			case MotionEvent.ACTION_DOWN:
				break;
				
			// Release decides the header's fate, then restores SM_Extended so the next gesture
			// starts fresh.
			case MotionEvent.ACTION_UP:
				
				checkRefreshableHeaderState();
				
				mScrollMode = ScrollMode.SM_Extended;
				setVerticalScrollBarEnabled(true);
				mMoving = false;
				break;
				
			case MotionEvent.ACTION_MOVE: {
				
				int deltaY = (int)(mScrollY - event.getY());
				mScrollY = event.getY();
				onPullToRefresh(deltaY);
				return true;
			}
				
			case MotionEvent.ACTION_CANCEL:
				resetRefreshHeader();
				break;
				
			}
		}
		
		return true;
	}
	
	/**
	 * Take a header height of 100. An offset of 120 settles back to 100 and refreshes, or hides if
	 * locking is off. An offset of 60 animates away, and 0 just hides the header.
	 */
	protected void checkRefreshableHeaderState() {
		if(mRefreshHeaderOffset >= mRefreshHeaderHeight) {
			if(!mLockHeaderOnRefresh)
				hideRefreshHeader();
			else 
				settleRefreshHeader();
		} else if(mRefreshHeaderOffset > 0)
			hideRefreshHeader();
		else if(mRefreshHeaderOffset == 0) 
			mRefreshHeader.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * In infinity mode a downward pull moves the offset by half the finger distance until it
	 * reaches the header height. Past that, the move is damped by 0.5 raised to (percent - 1). For
	 * height 100, offset 150 and a delta of -40: 0.5^0.5 is about 0.707, giving -28.28, truncated
	 * to -28, then 28 / 2 = 14, so the offset becomes 164. Below the height, a 1 px step gives 1 /
	 * 2 = 0 and no movement. Upward moves subtract the full distance and clamp at 0. Without
	 * infinity mode, movement is 1:1 and clamped to the range 0 to the header height.
	 */
	private void onPullToRefresh(int deltaY) {
		
		if(mInfinityMode) {
			if(deltaY < 0) {
				float offsetPercent = (float)mRefreshHeaderOffset / (float)mRefreshHeaderHeight;
				if(offsetPercent <= 1) {
					mRefreshHeaderOffset += -deltaY / 2;
				} else {
					int moveBy = (-(int)((float)deltaY * ((float)Math.pow(0.5, offsetPercent - 1))) / 2);
					// Past the header height, each downward event advances at least 1 px even when
					// damping rounds the step to 0.
					mRefreshHeaderOffset += moveBy == 0 ? 1 : moveBy;
				}
				
				setHeaderOffset(mRefreshHeaderOffset);
				
				float scrollPercent = (float)mRefreshHeaderOffset / (float)mRefreshHeaderHeight;
				if(mOnRefreshListListener != null) 
					mOnRefreshListListener.onPullToRefresh(scrollPercent, mRefreshHeaderOffset, false);
				
			} else if(mRefreshHeaderOffset > 0 && deltaY > 0) {
				mRefreshHeaderOffset += -deltaY;
				if(mRefreshHeaderOffset < 0) mRefreshHeaderOffset = 0;
				
				setHeaderOffset(mRefreshHeaderOffset);
				
				if(mOnRefreshListListener != null) {
					float scrollPercent = (float)mRefreshHeaderOffset / (float)mRefreshHeaderHeight;
					mOnRefreshListListener.onPullToRefresh(scrollPercent, mRefreshHeaderOffset, false);
				}
			}
		} else {
			if((mRefreshHeaderOffset > 0 && deltaY > 0) || (deltaY < 0)) {
				mRefreshHeaderOffset += -deltaY;
				if(mRefreshHeaderOffset >= mRefreshHeaderHeight) mRefreshHeaderOffset = mRefreshHeaderHeight;
				else if(mRefreshHeaderOffset < 0) mRefreshHeaderOffset = 0;
				
				setHeaderOffset(mRefreshHeaderOffset);
				
				if(mOnRefreshListListener != null) {
					float scrollPercent = (float)mRefreshHeaderOffset / (float)mRefreshHeaderHeight;
					mOnRefreshListListener.onPullToRefresh(scrollPercent, mRefreshHeaderOffset, false);
				}
			}
		}
		
	}
	
	/**
	 * The clip height includes the content's top padding, so a header behind padded content stays
	 * visible across the padding.
	 */
	private void setHeaderOffset(int offset) {
		mContentScroller.scrollView(offset);
		
		if(mRefreshHeader instanceof ClipableView) {
			((ClipableView)mRefreshHeader).setClipRect(0, 0, mRefreshHeader.getWidth(), offset + mContentView.getPaddingTop());
			mRefreshHeader.invalidate();
		}
	}
	
	/**
	 * createInstance always returns the offsetTopAndBottom-based scroller.
	 */
	private static abstract class ViewScroller {

		protected View mView;
		
		public ViewScroller(View v) {
			this.mView = v;
		}

		public static ViewScroller createInstance(View v) {
			return new ViewScroller9(v);
		}

		public abstract void scrollView(int newTop);
		
		public abstract void clearOffset();
		
		public abstract void onLayout();
		
	}
	
	
	/**
	 * offsetTopAndBottom is relative, so the scroller remembers the applied offset and converts
	 * each absolute target into a delta. For example, current 40 and target 70 shift the view by
	 * 30.
	 */
	private static class ViewScroller9 extends ViewScroller {
		
		private int mCurrentOffset;
		
		public ViewScroller9(View v) {
			super(v);
		}

		@Override
		public void scrollView(int newTop) {
			int diff = newTop - mCurrentOffset;
			mView.offsetTopAndBottom(diff);
			mCurrentOffset = newTop;
		}
		
		/**
		 * Resets only the bookkeeping and does not move the view.
		 */
		@Override
		public void clearOffset() {
			mCurrentOffset = 0;
		}
		
		/**
		 * Layout puts the view back at its unshifted position, so the remembered offset is applied
		 * again.
		 */
		@Override
		public void onLayout() {
			mView.offsetTopAndBottom(mCurrentOffset);
		}
		
	}
	
	
	private static class ViewScroller11 extends ViewScroller {

		public ViewScroller11(View v) {
			super(v);
		}
		
		@Override
		@TargetApi(11)
		public void scrollView(int newTop) {
			mView.setTranslationY(newTop);
		}
		
		@Override
		public void clearOffset() {
			
		}
		
		@Override
		public void onLayout() {
			
		}
		
	}
	

	/**
	 * Cancels any pending auto-hide and returns the content to 0. The listener first gets a final
	 * progress of 0 with the animated flag, then onReset.
	 */
	private void resetRefreshHeader() {
		removeAutoHideRunnable();
		
		setHeaderOffset(0);
		
		mRefreshing = false;
		mRefreshHeaderOffset = 0;
		
		mRefreshHeader.setVisibility(View.INVISIBLE);
		
		if(mOnRefreshListListener != null) {
			mOnRefreshListListener.onPullToRefresh(0, 0, true);
			mOnRefreshListListener.onReset();
		}
	}
	
	/**
	 * Pins the content at exactly header height. It schedules auto-hide only for a positive
	 * timeout, then fires onRefresh through refresh.
	 */
	private void setRefresh() {
		
		mRefreshHeaderOffset = mRefreshHeaderHeight;
		
		setHeaderOffset(mRefreshHeaderHeight);
		
		// pokud je mAutoHideTimeout == 0, znamená to, že se zavírání refreshHeaderu 
		// bude ovládat 'manuálně'...
		if(mAutoHideTimeout > 0) {
			mAutoHideRunnable = new AutoResetRunnable(this);
			postDelayed(mAutoHideRunnable, mAutoHideTimeout);
		}

		refresh();
	}
	
	private void removeAutoHideRunnable() {
		if(mAutoHideRunnable != null) {
			removeCallbacks(mAutoHideRunnable);
			mAutoHideRunnable = null;
		}
	}
	
	/**
	 * Zobrazí se hlavička se správným offsetem, ale nespustí se automatický refresh...
	 */
	public final void showRefreshHeader() {
		mRefreshing = true;
		
		// Before the first layout there are no children to move, so onLayout repeats this call
		// once the content exists.
		if(mContentView == null) {
			mShowHeaderOnLayout = true;
			return;
		}
		
		mRefreshHeaderOffset = mRefreshHeaderHeight;
		mRefreshHeader.setVisibility(View.VISIBLE);
		setHeaderOffset(mRefreshHeaderOffset);
	}
	
	/**
	 * Only sets the flag and notifies the listener. The header is not moved.
	 */
	public final void refresh() {
		mRefreshing = true;
		
		if(mOnRefreshListListener != null) 
			mOnRefreshListListener.onRefresh();
	}
	
	/**
	 * Animates the content up by the whole current offset over 250 ms. The clip flag makes each
	 * progress step shrink the header clip and mRefreshHeaderOffset along with it. When the
	 * animation ends, HeaderAnimationListener performs the full reset.
	 */
	public final void hideRefreshHeader() {

		mShowHeaderOnLayout = false;
		if(mRefreshHeaderOffset == 0) return;
		
		removeAutoHideRunnable();
		
		HideHeaderAnimation anim = new HideHeaderAnimation(0, 0, 0,
				-mRefreshHeaderOffset, true);
		anim.setDuration(250);
		anim.setAnimationListener(new HeaderAnimationListener());
		anim.setFillAfter(false);
		anim.setFillBefore(true);
		anim.setFillEnabled(true);

		// Captured because mRefreshHeaderOffset shrinks during the animation, while progress must
		// be measured from where it started.
		final int startOffset = mRefreshHeaderOffset;
		anim.setAnimationProgressListener(new AnimationProgressListener() {
			@Override
			public void onAnimationProgress(float percent) {
				float offset = startOffset * (1f - percent);
				float scrollPercent = offset / (float)mRefreshHeaderHeight;
				if(mOnRefreshListListener != null) 
					mOnRefreshListListener.onPullToRefresh(scrollPercent, (int)offset, true);
			}
		});
			
		mContentView.startAnimation(anim);
	}

	/**
	 * Animates only the excess over header height. For example, offset 130 with height 100 moves
	 * up by 30. The offset is not clipped here, and the end listener pins the content at the
	 * height and starts the refresh.
	 */
	public final void settleRefreshHeader() {

		if(mRefreshHeaderOffset == 0) return;
		
		final int offsetDiff = mRefreshHeaderOffset - mRefreshHeaderHeight;
		
		HideHeaderAnimation anim = new HideHeaderAnimation(0, 0, 0,
				-offsetDiff, false);
		anim.setDuration(250);
		anim.setAnimationListener(new SettleAnimationListener());
		anim.setFillAfter(false);
		anim.setFillBefore(true);
		anim.setFillEnabled(true);

		anim.setAnimationProgressListener(new AnimationProgressListener() {
			@Override
			public void onAnimationProgress(float percent) {
				float offset = mRefreshHeaderOffset - (offsetDiff * percent);
				float scrollPercent = offset / (float)mRefreshHeaderHeight;
				if(mOnRefreshListListener != null) 
					mOnRefreshListListener.onPullToRefresh(scrollPercent, (int)offset, true);
			}
		});
		
		mContentView.startAnimation(anim);
	}
	
	public void setOnRefreshListListener(AnuRefreshableListView.OnRefreshListListener l) {
		mOnRefreshListListener = l;
	}
	
	public boolean isRefreshing() {
		return mRefreshing;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		// Children are bound only once, at the first layout that has at least two, with child 0 as
		// the header and child 1 as the content.
		if(mContentView == null && getChildCount() >= 2) {
			mRefreshHeader = getChildAt(0);
			mContentView = getChildAt(1);
			mRefreshHeaderHeight = mRefreshHeader.getMeasuredHeight();
			
			if(!mMoving && mRefreshHeaderOffset == 0)
				mRefreshHeader.setVisibility(View.INVISIBLE);
			
			mContentScroller = ViewScroller.createInstance(mContentView);
		}
		
		// super.onLayout repositions children, so an active offset is applied again here.
		if(mRefreshHeaderOffset > 0)
			mContentScroller.onLayout();
		
		if(mShowHeaderOnLayout && mContentView != null) {
			mShowHeaderOnLayout = false;
			showRefreshHeader();
		}
	}
	
	/**
	 * Pulling is allowed when the watched view is missing or of another type. For a ListView, it
	 * must be empty or have its first item at the top with a top of 0, and any interface veto must
	 * also pass. For a ScrollView, it must be scrolled to 0.
	 */
	private boolean canRefresh() {
		View contentView = findViewById(mLockEntity);
		if(contentView == null) return true;
		
		if(contentView instanceof ListView) {
			ListView lv = (ListView)contentView;
			if (contentView instanceof RefreshableLayoutStateInterface) {
				return ((RefreshableLayoutStateInterface) contentView).canRefresh() &&
						(lv.getChildCount() == 0 ||
						(lv.getFirstVisiblePosition() == 0 && lv.getChildAt(0).getTop() == 0));
			} else
				return lv.getChildCount() == 0 || 
						(lv.getFirstVisiblePosition() == 0 && lv.getChildAt(0).getTop() == 0);
		} else if(contentView instanceof android.widget.ScrollView) {
			android.widget.ScrollView sv = (android.widget.ScrollView)contentView;
			return sv.getScrollY() == 0;
		}
		
		return true;
	}
	
	public void enablePullToRefresh(boolean enable) {
		mPullToRefreshEnabled = enable;
	}
	
	private class SettleAnimationListener implements Animation.AnimationListener {

		private int mOriginHeight;
		
		@Override
		public void onAnimationEnd(Animation animation) {
			// The finished translation is removed from the content before setRefresh pins the real
			// offset at header height.
			mContentView.clearAnimation();
			setRefresh();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}

	}
	
	private class HeaderAnimationListener implements Animation.AnimationListener {

		private int mOriginHeight;
		
		@Override
		public void onAnimationEnd(Animation animation) {
			resetRefreshHeader();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationStart(Animation animation) {

		}

	}

	
	/**
	 * The start offset is captured at construction. applyTransformation runs during drawing, and
	 * it only posts the progress as an integer from 0 to 100 in the message's what field. The work
	 * is then done by a Handler bound to the constructing thread's looper.
	 */
	private class HideHeaderAnimation extends TranslateAnimation {

		private Handler mHandler = new AnimHandler();
		private boolean mClipHeader;
		private AnimationProgressListener mProgressListener;
		private int mStartOffset;
		 
		public HideHeaderAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta, boolean clipHeader) {
			super(fromXDelta, toXDelta, fromYDelta, toYDelta);
			mClipHeader = clipHeader;
			mStartOffset = mRefreshHeaderOffset;
		}
		
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			
			mHandler.sendEmptyMessage((int)(interpolatedTime * 100));
		}
		
		/**
		 * Progress arrives in whole hundredths. For example, an interpolated time of 0.257 is sent
		 * as 25 and arrives as 0.25.
		 */
		private void onAnimationProgress(float percent) {
			if(mProgressListener != null)
				mProgressListener.onAnimationProgress(percent);

			if(mClipHeader && mRefreshHeader instanceof ClipableView) {
				ClipableView cv = (ClipableView)mRefreshHeader;
				cv.setClipRect(0, 0, mRefreshHeader.getWidth(), (int)(mStartOffset * (1f - percent) + mContentView.getPaddingTop()));
				mRefreshHeader.invalidate();
			
				mRefreshHeaderOffset = (int)(mStartOffset * (1f - percent));
			}
		}
		
		public void setAnimationProgressListener(AnimationProgressListener listener) {
			mProgressListener = listener;
		}
		
		@SuppressLint("HandlerLeak")
		private class AnimHandler extends Handler {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				HideHeaderAnimation.this.onAnimationProgress((float)msg.what / 100);
			}
			
		}
		
	}
	
	public void setInfinityMode(boolean enable) {
		mInfinityMode = enable;
	}
	
	/**
	 * In milliseconds. A value of 0 or below disables auto-hide, and the value is read each time a
	 * refresh is pinned.
	 */
	public void setAutoHideTimeout(int timeout) {
		mAutoHideTimeout = timeout;
	}
	
	
	/**
	 * Holds the layout only weakly while the delayed post is pending, and does nothing if the
	 * layout has been collected.
	 */
	private static class AutoResetRunnable implements Runnable {

		private WeakReference<AnuRefreshableLayout> mLayoutRef;
		
		private AutoResetRunnable(AnuRefreshableLayout layoutRef) {
			this.mLayoutRef = new WeakReference<AnuRefreshableLayout>(layoutRef);
		}
		
		@Override
		public void run() {
			AnuRefreshableLayout layout = mLayoutRef.get();
			if(layout != null) layout.hideRefreshHeader();
		}
		
	}
	
	
	/**
	 * This value is taken as raw pixels, not scaled by density like the default.
	 */
	public void setPullToRefreshThreshold(int threshold) {
		mPullToRefreshThreshold = threshold;
	}
	
	
	/**
	 * In SM_Extended the children handle touches. In SM_Own this layout drives the header offset.
	 */
	private enum ScrollMode {
		SM_Extended, // roztažení listu - základní mód
		SM_Own // mód vlastního pohybu s listem
	}

}
