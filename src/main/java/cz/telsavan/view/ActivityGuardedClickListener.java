/*
 * Click guard bound to an Activity that is held only weakly. Clicks count as allowed for as long
 * as the Activity has not been garbage collected.
 */
package cz.telsavan.view;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;

public class ActivityGuardedClickListener extends GuardedClickListener {
    private WeakReference<Activity> mActivityRef;

    ActivityGuardedClickListener(Activity activity, View.OnClickListener wrapperClickListener) {
        super(wrapperClickListener);
        mActivityRef = new WeakReference<Activity>(activity);
    }

    @Override
    protected boolean isInClickableState() {
        Activity activity = mActivityRef.get();
        if (activity != null) {
            return true;
        }
        return false;
    }

}
