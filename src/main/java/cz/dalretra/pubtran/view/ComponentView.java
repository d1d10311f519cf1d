/*
 * Gives custom views onResume/onPause callbacks tied to their activity. Each ComponentView looks
 * up or creates one headless fragment shared per activity, and when that fragment resumes or
 * pauses it walks the activity's content view tree and calls resumeIfPossible or pauseIfPossible
 * on every ComponentView it finds. A view is resumed only while it is attached to a window and the
 * fragment is resumed. Attach, detach and fragment events can arrive in any order, and the resumed
 * flag keeps each onResume matched by at most one onPause.
 */
package cz.dalretra.pubtran.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * A base class for views that have a lifecycle. A headless fragment added to the activity
 * forwards its onResume/onPause calls to every ComponentView in the content view.
 */
public abstract class ComponentView extends FrameLayout {

	/**
	 * Fragments committed but not yet attached, so views inflated before the transaction runs share
	 * the same one.
	 */
	private static final Map<FragmentActivity, DummyFragment> pendingFragments = new WeakHashMap<>();

	/**
	 * Shared with every other ComponentView in the same activity and set once at construction.
	 */
	private DummyFragment fragment;
	private boolean attachedToWindow = false;
	private boolean resumed = false;

	public ComponentView(Context context) {
		super(context);
		init();
	}

	public ComponentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		if (isInEditMode()) return;
		// The cast assumes the view is inflated with a FragmentActivity context; any other context
		// throws ClassCastException.
		fragment = getFragment((FragmentActivity) getContext());
	}

	public void resumeIfPossible() {
		// The resumed flag turns repeated calls into no-ops, so the fragment walk and window
		// attach can both call this without a double onResume.
		if (!resumed && fragment.isResumed() && attachedToWindow) {
			resumed = true;
			onResume();
		}
	}

	public void pauseIfPossible() {
		if (resumed) {
			resumed = false;
			onPause();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// In edit mode init never sets the fragment, so lifecycle tracking is skipped entirely.
		if (isInEditMode()) return;
		attachedToWindow = true;
		resumeIfPossible();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (isInEditMode()) return;
		attachedToWindow = false;
		pauseIfPossible();
	}

	protected abstract void onResume();
	protected abstract void onPause();

	/**
	 * Lookup order matters: commit() runs later, so findFragmentByTag misses a new fragment until
	 * its transaction executes, and the pending map supplies it meanwhile; without the map every
	 * view inflated in the same pass would add its own fragment.
	 */
	private static DummyFragment getFragment(FragmentActivity activity) {
		FragmentManager fm = activity.getSupportFragmentManager();
		DummyFragment f = (DummyFragment) fm.findFragmentByTag(DummyFragment.TAG);
		if (f == null) f = pendingFragments.get(activity);
		if (f == null) {
			f = new DummyFragment();
			fm.beginTransaction().add(f, DummyFragment.TAG).commit();
			pendingFragments.put(activity, f);
		}
		return f;
	}

	public static class DummyFragment extends Fragment {
		private static String TAG = "dummy_fragment";

		@Override
		public void onAttach(Context context) {
			super.onAttach(context);
			// The map is keyed by activity, so this removal relies on the attach context being the
			// host activity.
			pendingFragments.remove(context);
		}

		@Override
		public void onResume() {
			super.onResume();
			resumeRecursively(getActivity().findViewById(android.R.id.content));
		}

		@Override
		public void onPause() {
			super.onPause();
			pauseRecursively(getActivity().findViewById(android.R.id.content));
		}

		/**
		 * Pre-order walk; ComponentView is itself a ViewGroup, so ComponentViews nested inside one
		 * are reached too.
		 */
		private static void resumeRecursively(View v) {
			if (v instanceof ComponentView) {
				((ComponentView) v).resumeIfPossible();
			}
			if (v instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) v;
				for (int i = 0; i < vg.getChildCount(); i++) {
					resumeRecursively(vg.getChildAt(i));
				}
			}
		}

		private static void pauseRecursively(View v) {
			if (v instanceof ComponentView) {
				((ComponentView) v).pauseIfPossible();
			}
			if (v instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) v;
				for (int i = 0; i < vg.getChildCount(); i++) {
					pauseRecursively(vg.getChildAt(i));
				}
			}
		}
	}
}
