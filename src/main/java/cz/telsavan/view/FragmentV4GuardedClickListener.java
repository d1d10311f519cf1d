/*
 * Same guard as the framework Fragment variant but for an androidx Fragment held weakly. A click
 * passes only when the Fragment is still reachable, added and resumed, and in every other case it
 * is dropped.
 */
package cz.telsavan.view;

import android.view.View;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

public class FragmentV4GuardedClickListener extends GuardedClickListener {
    private WeakReference<Fragment> mFragmentRef;

    FragmentV4GuardedClickListener(Fragment fragment, View.OnClickListener wrapperClickListener) {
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
