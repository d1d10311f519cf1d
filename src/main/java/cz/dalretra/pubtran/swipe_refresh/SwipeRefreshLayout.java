package cz.dalretra.pubtran.swipe_refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Pull-to-refresh layout whose intercepting a child can switch off directly. The AndroidX layout
 * ignores requestDisallowInterceptTouchEvent from a child without nested scrolling (a ListView),
 * so a horizontal swipe inside a list row could start a refresh; view/TouchHackView calls
 * setDisallowIntercept instead. Like the framework's flag, it lasts until the next gesture starts.
 */
public class SwipeRefreshLayout extends androidx.swiperefreshlayout.widget.SwipeRefreshLayout {

    private boolean disallowIntercept;

    public SwipeRefreshLayout(Context context) {
        super(context);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDisallowIntercept(boolean disallowIntercept) {
        this.disallowIntercept = disallowIntercept;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
            disallowIntercept = false;
        return !disallowIntercept && super.onInterceptTouchEvent(ev);
    }
}
