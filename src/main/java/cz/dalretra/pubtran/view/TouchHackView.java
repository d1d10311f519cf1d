/*
 * Copies every incoming touch event. On each press it finds the deepest clickable view under the
 * finger by screen position. Only when that view is this layout itself does it also feed the
 * intercepted events to its own onTouchEvent, while the superclass still decides interception.
 * When a descendant disallows intercepting, the stored copy is replayed as a cancel to that target
 * and the request is passed up to the enclosing SwipeRefreshLayout.
 */
package cz.dalretra.pubtran.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cz.dalretra.pubtran.swipe_refresh.SwipeRefreshLayout;

/**
 * Linear layout that passes intercepted touch events to itself when it is the touched clickable
 * view, cancels that touch when a child disallows intercepting, and forwards the disallow
 * request to the enclosing SwipeRefreshLayout.
 */
public class TouchHackView extends LinearLayout {

	private View touchTarget = null;

	public TouchHackView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Hit-tests in screen coordinates so it can be matched against raw event positions. A
	 * clickable descendant wins over its parent, and among overlapping siblings the later child
	 * wins.
	 */
	private static View findTouchedView(View view, int x, int y) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		Rect rect = new Rect(location[0], location[1], location[0] + view.getWidth(),
			location[1] + view.getHeight());
		if (!rect.contains(x, y)) {
			return null;
		}
		View result = null;
		if (view.isClickable()) {
			result = view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View childView = findTouchedView(group.getChildAt(i), x, y);
				if (childView != null) {
					result = childView;
				}
			}
		}
		return result;
	}

	/**
	 * Walks up the parent chain and stops only at a SwipeRefreshLayout, so this view is expected
	 * to sit inside one.
	 */
	void propagateDisallowIntercept(ViewGroup viewGroup, boolean disallowIntercept) {
		if (viewGroup instanceof SwipeRefreshLayout) {
			((SwipeRefreshLayout) viewGroup).setDisallowIntercept(disallowIntercept);
		} else {
			propagateDisallowIntercept((ViewGroup) viewGroup.getParent(), disallowIntercept);
		}
	}

	private MotionEvent lastEvent;

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (lastEvent != null) {
			lastEvent.recycle();
		}
		// Kept as an owned copy because the framework reuses its event objects; the previous copy
		// is recycled first.
		lastEvent = MotionEvent.obtain(event);

		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchTarget = findTouchedView(this, (int) event.getRawX(), (int) event.getRawY());
		}

		// A press on a clickable child clears the target, so only presses on this layout itself
		// are fed to its onTouchEvent. Later events of the same gesture keep the choice made on
		// the press.
		if (touchTarget != this) {
			touchTarget = null;
		}

		if (touchTarget != null) {
			touchTarget.onTouchEvent(event);
			// you may return true, or call super
			// depends on what behavior you expect
		}

		return super.onInterceptTouchEvent(event);
	}

	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		if (disallowIntercept && lastEvent != null) {
			// Only the copy is turned into a cancel. Clearing lastEvent below means the cancel is
			// sent at most once per stored event.
			lastEvent.setAction(MotionEvent.ACTION_CANCEL);
			if (touchTarget != null) {
				touchTarget.onTouchEvent(lastEvent);
			}
			lastEvent.recycle();
			lastEvent = null;
		}
		super.requestDisallowInterceptTouchEvent(disallowIntercept);
		propagateDisallowIntercept(this, disallowIntercept);
	}
}
