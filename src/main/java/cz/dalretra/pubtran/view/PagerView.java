/*
 * Horizontal swipe pager that shows one page at a time from an Adapter. Dragging moves the page by
 * a fraction of the view width; on release the position is projected from the fling velocity,
 * snapped to a whole page within bounds and animated there with a spring. When the spring settles,
 * currentPage shifts by the pages travelled, the offset resets to zero and the same left page view
 * is rebound to the new index, so onLayout only ever positions that one view.
 */
package cz.dalretra.pubtran.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.FloatValueHolder;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

public class PagerView extends ViewGroup {

	public interface Adapter {
		int pageCount();
		View createPage();
		void updatePage(View page, int position);
	}

	/**
	 * Offset in page widths: 0 is at rest, and -1 is one page to the left, which the end listener
	 * turns into currentPage + 1.
	 */
	private float fractionalPosition = 0f;
	private float initialFractionalPosition = 0f;
	private float initialEventX;
	private float initialEventY;

	private int pointerId;
	private VelocityTracker velocityTracker = VelocityTracker.obtain();
	private Adapter adapter;
	private SpringAnimation animation;
	/**
	 * onMeasure and onLayout read leftPage, so setAdapter must run before the first layout pass.
	 */
	private View leftPage;
	private View rightPage;
	private int currentPage = 0;

	public PagerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public PagerView(Context context) {
		this(context, null);
	}

	public PagerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		leftPage = adapter.createPage();
		addView(leftPage);
		LayoutParams lp = leftPage.getLayoutParams();
		lp.width = LayoutParams.MATCH_PARENT;
		lp.height = LayoutParams.MATCH_PARENT;

		rightPage = new FrameLayout(getContext());
		addView(rightPage);

		notifyDataSetChanged();
	}

	public void notifyDataSetChanged() {
		adapter.updatePage(leftPage, currentPage);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);

		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		// Without an exact size the pager takes the left page's measured size plus padding.
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
			measuredWidth = getPaddingLeft() + leftPage.getMeasuredWidth() + getPaddingRight();
		}
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			measuredHeight = getPaddingTop() + leftPage.getMeasuredHeight() + getPaddingBottom();
		}
		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	/**
	 * Formats a spec as text, e.g. AT_MOST with size 300 gives "at most 300".
	 */
	private String measureSpecToString(int measureSpec) {
		int mode = MeasureSpec.getMode(measureSpec);
		int size = MeasureSpec.getSize(measureSpec);
		if (mode == MeasureSpec.AT_MOST) {
			return "at most " + size;
		}
		if (mode == MeasureSpec.EXACTLY) {
			return "exactly " + size;
		}
		return "unspecified";
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int pageWidth = right - left;
		// Example: width 400 and fractionalPosition -0.25 give offset -100, so the page spans -100
		// to 300.
		int pageHorizontalOffset = (int)(fractionalPosition * pageWidth);
		leftPage.layout(pageHorizontalOffset, getPaddingTop(), pageWidth + pageHorizontalOffset, bottom - top - getPaddingBottom());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			pointerId = ev.getPointerId(0);
			initialEventX = ev.getX();
			initialEventY = ev.getY();
			initialFractionalPosition = fractionalPosition;
			velocityTracker.clear();
			if (animation != null) {
				animation.cancel();
			}
		}
		// Intercepting every event sends the whole gesture to onTouchEvent, so child views get no
		// touches. On DOWN the spring is cancelled so a new drag starts from wherever the page
		// currently sits.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_MOVE: {
				velocityTracker.addMovement(event);
				float dx = event.getX() - initialEventX;
				// Example: width 400 and a drag of 100 px to the left from rest give -0.25.
				fractionalPosition = initialFractionalPosition + (dx / getWidth());
				requestLayout();
				break;
			}
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP: {
				// 1000 yields velocity in pixels per second.
				velocityTracker.computeCurrentVelocity(1000);
				float velocityX = velocityTracker.getXVelocity(pointerId);
				// Projects where the page would be 0.25 s later, expressed in page widths.
				float projectedPosition = fractionalPosition + (0.25f * velocityX / getWidth());
				float floor = (float)Math.floor(fractionalPosition);
				float ceil = (float)Math.ceil(fractionalPosition);
				// Clamping between floor and ceil of the current position limits a release to the
				// nearest page boundary on either side. Example: width 400, position -0.3 and
				// velocity -800 px/s project -0.8, which rounds to -1 and stays -1.
				float finalPosition = ensureRange(Math.round(projectedPosition), floor, ceil);
				// Keeps the target within the adapter's pages: with currentPage 0 and 3 pages the
				// range is -2 to 0.
				finalPosition = ensureRange(finalPosition, currentPage - (adapter.pageCount() - 1), currentPage);
				animateToFinalPosition(velocityX, finalPosition);
				break;
			}
		}
		return true;
	}

	private void animateToFinalPosition(float velocityX, float finalPosition) {
		// The spring runs in pixels because the start velocity is in pixels per second; the update
		// listener converts back to page widths.
		FloatValueHolder tmpPosition = new FloatValueHolder(fractionalPosition * getWidth());
		animation = new SpringAnimation(tmpPosition);
		animation.setStartVelocity(velocityX);
		SpringForce spring = new SpringForce();
		spring.setStiffness(600f);
		spring.setDampingRatio(SpringForce.DAMPING_RATIO_NO_BOUNCY);
		animation.setSpring(spring);
		animation.addUpdateListener((DynamicAnimation dynamicAnimation, float value, float velocity) -> {
			fractionalPosition = value / getWidth();
			requestLayout();
		});
		animation.addEndListener((DynamicAnimation dynamicAnimation, boolean c, float v, float v1) -> {
			animation = null;
			// Only a spring that reaches its target commits the page change; one cancelled by a
			// new touch leaves the offset in place so the next drag continues from it. After the
			// example above, currentPage becomes 1.
			if (!c) {
				currentPage -= Math.round(fractionalPosition);
				fractionalPosition = 0f;
				notifyDataSetChanged();
				requestLayout();
			}
		});
		animation.animateToFinalPosition(finalPosition * getWidth());
	}

	/**
	 * If min exceeds max, max is returned.
	 */
	private static float ensureRange(float value, float min, float max) {
		return Math.min(Math.max(value, min), max);
	}
}
