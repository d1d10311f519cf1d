/*
 * A FrameLayout base class that runs onActivate only while the view is attached to a window and
 * its host fragment is resumed, and runs onDeactivate when either condition ends. One headless
 * HostFragment is shared per FragmentActivity and looked up by a fixed tag. On pause and resume it
 * walks the activity's content view tree and toggles every instance it finds. The resumed flag
 * pairs the calls, so each onActivate is followed by at most one onDeactivate. Outside edit mode,
 * the view's context must itself be a FragmentActivity.
 */
package app.model;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public abstract class ResumeAwareFrameLayout extends FrameLayout {

    private HostFragment hostFragment;

    /**
     * Tracks the window attachment state, which is set before activate() runs so that its check
     * can pass.
     */
    private boolean attached = false;
    /**
     * True only between a successful onActivate and the matching onDeactivate.
     */
    private boolean resumed = false;

    public ResumeAwareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHostFragment();
    }

    /**
     * Reuses the fragment already registered under the tag, so all instances in one activity share
     * it. commit() is asynchronous, so a newly added fragment is not yet resumed, and activation
     * then waits for its onResume.
     */
    private static HostFragment findOrAddHostFragment(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        HostFragment df = (HostFragment) fm.findFragmentByTag(HostFragment.getFragmentTag());
        if (df == null) {
            df = new HostFragment();
            fm.beginTransaction().add(df, HostFragment.getFragmentTag()).commit();
        }
        return df;
    }

    private void initHostFragment() {
        if (isInEditMode()) {
            return;
        }
        // The cast throws ClassCastException when the context is anything other than a
        // FragmentActivity, including a wrapper around one.
        hostFragment = findOrAddHostFragment((FragmentActivity) getContext());
    }

    public void deactivate() {
        // Repeated calls do nothing unless an activation happened first.
        if (resumed) {
            resumed = false;
            onDeactivate();
        }
    }

    public void activate() {
        // All three conditions must hold; whichever event completes the set (attach or fragment
        // resume) triggers the activation.
        if (!resumed && hostFragment.isResumed() && attached) {
            resumed = true;
            onActivate();
        }
    }

    public static class HostFragment extends Fragment {

        private static String FRAGMENT_TAG = "dummy_fragment";

        static String getFragmentTag() {
            return FRAGMENT_TAG;
        }

        /**
         * Depth-first walk that deactivates every instance, including instances nested inside
         * another.
         */
        private static void pauseViews(View view) {
            if (view instanceof ResumeAwareFrameLayout) {
                ((ResumeAwareFrameLayout) view).deactivate();
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    pauseViews(((ViewGroup) view).getChildAt(i));
                }
            }
        }

        private static void resumeViews(View view) {
            if (view instanceof ResumeAwareFrameLayout) {
                ((ResumeAwareFrameLayout) view).activate();
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    resumeViews(((ViewGroup) view).getChildAt(i));
                }
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            // Starts at the android.R.id.content root, so only views under that container are
            // reached.
            pauseViews(getActivity().findViewById(android.R.id.content));
        }

        @Override
        public void onResume() {
            super.onResume();
            resumeViews(getActivity().findViewById(android.R.id.content));
        }

    }

    protected abstract void onDeactivate();
    protected abstract void onActivate();

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isInEditMode()) {
            return;
        }
        // The flag is set before activate() so that its attached check passes; detach mirrors this
        // order.
        attached = true;
        activate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (isInEditMode()) {
            return;
        }
        attached = false;
        deactivate();
    }
}
