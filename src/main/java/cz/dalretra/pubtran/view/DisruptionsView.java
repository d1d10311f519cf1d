/*
 * Lists service disruptions as rows the user can tap, and can later highlight the ones that belong
 * to a given ride. setData stores the list and inflates one row per item in order, so row i in the
 * items container matches list entry i; highlightDisruptions relies on this. A tap first expands a
 * truncated description and opens its link only once the text is fully shown.
 */
package cz.dalretra.pubtran.view;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.domain.Disruption;
import cz.dalretra.pubtran.domain.JourneyPartRide;

import app.util.ViewFinder;
import app.util.AppUtils;

import java.util.List;

public class DisruptionsView extends FrameLayout {

	private List disruptions;

	public DisruptionsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressWarnings("WeakerAccess")
	public void setData(List<Disruption> disruptions) {
		this.disruptions = disruptions;
		// An empty list leaves the view without its inflated layout.
		if (disruptions.size() == 0) {
			return;
		}

		inflate(getContext(), R.layout.disruptions, this);

		LayoutInflater inflater = LayoutInflater.from(getContext());
		LinearLayout items = ViewFinder.findView(this, R.id.items);
		View lastItem = null;
		for (Object object : disruptions) {
			final Disruption disruption = (Disruption) object;
			lastItem = inflater.inflate(R.layout.disruption, items, false);
			items.addView(lastItem);
			TextView textView = ViewFinder.findViewOfClass(TextView.class, lastItem, R.id.text);
			textView.setText(((Disruption) object).description);
			lastItem.setOnClickListener((v) -> onDisruptionClicked(disruption, v));
			// The arrow hints that a tap can open a link, so it is hidden when the disruption has
			// none.
			lastItem.findViewById(R.id.arrow_right).setVisibility(disruption.url != null ? VISIBLE : GONE);
		}

		if (lastItem != null) {
			// The last row drops its separator so no divider trails the list.
			lastItem.findViewById(R.id.separator).setVisibility(GONE);
		}
	}

	private void onDisruptionClicked(Disruption d, View view) {
		openDisruption(view, d.url);
	}

	private static boolean isEllipsized(TextView view) {
		final Layout layout = view.getLayout();
		if (layout == null) {
			return false;
		}

		int lines = layout.getLineCount();
		if (lines == 0) {
			return false;
		}
		// Truncation shows as an ellipsis on the final line. A view not yet laid out, or one with
		// no lines, counts as not ellipsized.
		return layout.getEllipsisCount(lines - 1) > 0;
	}

	private void openDisruption(View view, String  url) {
		TextView text = ViewFinder.findView(view, R.id.text);
		if (isEllipsized(text)) {
			// 1000 lines acts as no limit, so the first tap on a truncated row only expands it.
			text.setMaxLines(1000);
		} else if (url != null) {
			AppUtils.openCustomTab(url, getContext());
		}
	}

	public void highlightDisruptions(JourneyPartRide journeyPart) {
		ViewGroup items = ViewFinder.findView(this, R.id.items);
		List<Disruption> disruptionsAll = journeyPart.getDisruptions();

		// Rows and the stored list share indices, and matching is by description text rather than
		// by object identity.
		for (int i = 0; i < (disruptions.size()); i++)
		{
			View view = items.getChildAt(i);
			TextView text = ViewFinder.findView(view, R.id.text);
			text.setMaxLines(2); // Collapse every item before expanding the ride's own ones

			for (int j = 0; j < disruptionsAll.size(); j++)
			{
				if (((Disruption)disruptions.get(i)).description.equals(disruptionsAll.get(j).description))
				{
					animateBackground(view);
					text.setMaxLines(1000);
				}
			}
		}
	}

	private void animateBackground(View disruptionView) {
		ValueAnimator animator = new ValueAnimator();
		// Both values have the same RGB and the alpha falls to zero, so the row flashes and fades
		// back to transparent. ArgbEvaluator interpolates each channel separately instead of the
		// raw int.
		animator.setIntValues(0x88FFAA55, 0x00FFAA55);
		animator.setEvaluator(new ArgbEvaluator());
		animator.setInterpolator(new DecelerateInterpolator());
		animator.setDuration(1000);
		animator.addUpdateListener(a -> applyAnimatedColor(disruptionView, a));
		animator.start();
	}

	private static void applyAnimatedColor(View disruptionView, ValueAnimator a) {
		int color = (int) a.getAnimatedValue();
		disruptionView.setBackgroundColor(color);
	}
}
