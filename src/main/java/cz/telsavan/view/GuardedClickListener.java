/*
 * Debounces clicks and forwards them to a wrapped listener only when the owner is in a clickable
 * state. The create overloads choose the subclass for an Activity, a framework Fragment or an
 * androidx Fragment. Each subclass answers isInClickableState, and the final onClick applies the
 * timing check they share.
 */
package cz.telsavan.view;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;

public abstract class GuardedClickListener implements View.OnClickListener {

    public static final long DEFAULT_CLICK_INTERVAL = 500;

    protected View.OnClickListener mWrapperClickListener;

    private long mLastClickEvent;
    private long mClickInterval = DEFAULT_CLICK_INTERVAL;

    GuardedClickListener(View.OnClickListener wrapperClickListener) {
        mWrapperClickListener = wrapperClickListener;
    }

    public static GuardedClickListener create(Activity activity, View.OnClickListener wrapperClickListener) {
        return new ActivityGuardedClickListener(activity, wrapperClickListener);
    }

    public static GuardedClickListener create(Fragment fragment, View.OnClickListener wrapperClickListener) {
        return new FragmentGuardedClickListener(fragment, wrapperClickListener);
    }

    public static GuardedClickListener create(androidx.fragment.app.Fragment fragment, View.OnClickListener wrapperClickListener) {
        return new FragmentV4GuardedClickListener(fragment, wrapperClickListener);
    }

    public void setClickInterval(long clickInterval) {
        mClickInterval = clickInterval;
    }

    @Override
    public final void onClick(View v) {
        long now = System.currentTimeMillis();
        // Only forwarded clicks update mLastClickEvent, and the test is strict. With 500 ms and a
        // forward at 1000, a click at 1500 is dropped and one at 1501 passes.
        boolean isClickEventNotMuchFrequent = now - mLastClickEvent > mClickInterval;
        boolean isInClickableState = isInClickableState();
        if (isClickEventNotMuchFrequent && isInClickableState) {
            mLastClickEvent = now;
            mWrapperClickListener.onClick(v);
        }
    }

    protected abstract boolean isInClickableState();

}
