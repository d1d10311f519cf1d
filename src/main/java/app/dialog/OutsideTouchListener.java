/*
 * Forwards touches that land outside a dialog's content area to the dialog as outside-touch
 * events. It builds the content rectangle from a fixed offset plus the content view's position.
 * Touches inside pass through untouched. Touches outside are copied, rewritten and handed to
 * Dialog.onTouchEvent.
 */
package app.dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class OutsideTouchListener implements View.OnTouchListener {

    private final Dialog dialog;
    private final int left;
    private final int top;
    /**
     * Scaled window touch slop, used on older platforms to place the synthetic touch beyond the
     * slop margin.
     */
    private final int touchSlop;

    public OutsideTouchListener(Dialog dialog, Rect offset) {
        super();
        this.dialog = dialog;

        this.left = offset.left;
        this.top = offset.top;

        touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The touched view must contain a content view, since a null result here would throw on
        // the next line.
        View viewContent = view.findViewById(android.R.id.content);

        // With offset left 10, content left 5 and width 100, the rectangle spans x from 15 to 115.
        int l = left + viewContent.getLeft();
        int r = l + viewContent.getWidth();
        int t = top + viewContent.getTop();
        int b = t + viewContent.getHeight();
        RectF r2 = new RectF(l, t, r, b);
        // Returning false leaves inside touches to normal view dispatch.
        if (r2.contains(event.getX(), event.getY())) {
            return false;
        } else {
            // The event is copied so the original is not altered, and the copy is recycled once
            // the dialog has seen it.
            MotionEvent motionEvent = MotionEvent.obtain(event);
            motionEvent.setAction(MotionEvent.ACTION_OUTSIDE);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                //WARNING: trik, protože WINDOW_TOUCH_SLOP bude zaporné a <, tak se donutí, aby to vzal jako outside touch
                motionEvent.setAction(MotionEvent.ACTION_DOWN);
                // With a slop of 16 the point becomes (-17, -17), one pixel past the margin.
                motionEvent.setLocation(-this.touchSlop - 1, -this.touchSlop - 1);
            }
            view.performClick();
            // The dialog's answer becomes this listener's consumed flag.
            boolean handled = this.dialog.onTouchEvent(motionEvent);
            motionEvent.recycle();
            return handled;
        }
    }
}
