/*
 * Sums up non-default search options as a row of icons plus an optional via line, and hides itself
 * when the options have no extended settings. collectIcons picks the icons, and setOptions
 * rebuilds all children on each call.
 */
package cz.dalretra.pubtran.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dalretra.pubtran.App;
import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.domain.SearchOptions;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ExtendedOptionsInfo extends LinearLayout {
	public ExtendedOptionsInfo(Context context) {
		super(context);
		init();
	}

	@SuppressWarnings("UnusedDeclaration")
	public ExtendedOptionsInfo(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
	}

	private static List collectIcons(SearchOptions options) {
		Set<SearchOptions.TransportMode> disabledModes = new HashSet<SearchOptions.TransportMode>(options.disabledTransportModes);
		Set<SearchOptions.TransportMode> enabledModes = new HashSet<SearchOptions.TransportMode>(Arrays.asList(SearchOptions.TransportMode.values()));
		enabledModes.removeAll(disabledModes);
		// Shows whichever set is smaller, and on a tie the disabled icons are shown. With eight
		// modes and two disabled, six enabled is not fewer than two, so the two disabled-mode
		// icons appear.
		boolean showEnabled = enabledModes.size() < disabledModes.size();
		List<SearchOptions.TransportMode> modes = new ArrayList<SearchOptions.TransportMode>(showEnabled ? enabledModes : disabledModes);
		// Sorting follows enum declaration order, so the icon order does not depend on set
		// iteration.
		Collections.sort(modes);
		List<Integer> icons = new ArrayList<Integer>();
		for (SearchOptions.TransportMode mode : modes) {
			icons.add(showEnabled ? mode.icon : mode.disabledIcon);
		}
		// If every mode is disabled the journey is walking only, which gets its own icon after the
		// disabled-mode icons.
		if (enabledModes.isEmpty()) {
			icons.add(R.drawable.filter_only_walk);
		}
		if (options.onlyDirect) {
			icons.add(R.drawable.filter_direct);
		}
		if (options.onlyAccessible) {
			icons.add(R.drawable.filter_accessible);
		}
		if (options.onlyBike) {
			icons.add(R.drawable.filter_bike);
		}
		if (options.onlyBabyCarriage) {
			icons.add(R.drawable.filter_stroller);
		}
		return icons;
	}

	@SuppressWarnings({"WeakerAccess", "ForLoopReplaceableByForEach"})
	public void setOptions(SearchOptions options) {
		removeAllViews();
		if (!options.hasExtendedOptions()) {
			setVisibility(GONE);
			return;
		}
		setVisibility(VISIBLE);

		LinearLayout icons = new LinearLayout(getContext());
		icons.setOrientation(HORIZONTAL);
		icons.setGravity(Gravity.CENTER_VERTICAL);
		icons.setPadding(0, AppUtils.dpToPx(8), 0, AppUtils.dpToPx(4));

		List<Integer> iconList = collectIcons(options);
		for (int i = 0; i < iconList.size(); i++) {
			int icon = iconList.get(i);
			ImageView image = new ImageView(getContext());
			image.setImageResource(icon);
			icons.addView(image);
			if (i > 0) {
				// addView has given the image the parent's default LinearLayout params, so they
				// exist and can be cast here. Each icon after the first gets a 6 dp gap.
				LayoutParams params = (LayoutParams) image.getLayoutParams();
				params.leftMargin = AppUtils.dpToPx(6);
			}
		}
		// The row is added only if at least one icon was collected, so a via-only summary has no
		// empty row.
		if (icons.getChildCount() > 0) {
			addView(icons);
		}

		if (options.via != null) {
			String via = App.getInstance().getString(R.string.via) + " " + options.getVia().getName();
			TextView view = new TextView(getContext());
			view.setText(via);
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			addView(view);
		}
	}
}
