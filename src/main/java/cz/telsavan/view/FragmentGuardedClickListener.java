/*
 * Click guard bound to a framework Fragment that is held weakly. Clicks pass only while the
 * Fragment still exists, is added and is resumed, so clicks that arrive while it is paused or
 * detached are dropped.
 */
package cz.telsavan.view;

import android.app.Fragment;
import android.view.View;

import java.lang.ref.WeakReference;

public class FragmentGuardedClickListener extends GuardedClickListener {
    private WeakReference<Fragment> mFragmentRef;

    FragmentGuardedClickListener(Fragment fragment, View.OnClickListener wrapperClickListener) {
        super(wrapperClickListener);
        mFragmentRef = new WeakReference<Fragment>(fragment);
    }

    @Override
    protected boolean isInClickableState() {
        Fragment fragment = mFragmentRef.get();
        if (fragment != null && fragment.isAdded() && fragment.isResumed()) {
            return true;
        }
        return false;
    }

}
