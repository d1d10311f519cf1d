/*
 * Builds a tappable row from an inflated layout that holds a checkbox, an icon and a label, all
 * configured from XML attributes. A tap anywhere on the row flips the checkbox. The checkbox's
 * change listener then swaps the icon between the checked and unchecked images, and the stored
 * click listener is called with this view. Setting the state in code also swaps the icon but does
 * not call the click listener.
 */
package cz.dalretra.pubtran.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dalretra.pubtran.R;

import app.util.ViewFinder;

/**
 * A checkbox with a transport mode icon and a text.
 */
public class TransportModeCheckbox extends FrameLayout {

	private OnClickListener clickListener;

	public TransportModeCheckbox(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews(attrs);
	}

	private void setupViews(AttributeSet attrs) {
		TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.TransportModeCheckbox);
		// Attributes are read by their position in the styleable; a missing one yields -1.
		final int iconChecked = ta.getResourceId(1, -1);
		final int iconUnchecked = ta.getResourceId(0, -1);
		int text = ta.getResourceId(2, -1);
		ta.recycle();

		LayoutInflater inf = LayoutInflater.from(getContext());
		// Inflated without attaching, so the root is added exactly once, by the addView call
		// below.
		final View view = inf.inflate(R.layout.transport_mode_checkbox, this, false);
		addView(view);

		view.setOnClickListener(this::onViewClicked);

		ViewFinder.findViewOfClass(TextView.class, view, R.id.text).setText(text);
		ViewFinder.findViewOfClass(ImageView.class, view, R.id.icon)
			.setImageResource(iconUnchecked);

		// The icon starts as the unchecked image, as the checkbox starts unchecked, and changes only
		// when the checked state changes.
		CheckBox checkBox = (CheckBox) ViewFinder.findView(this, R.id.checkbox);
		// Not clickable, so taps fall through to the row's listener, making toggleChecked the only
		// path that flips the state on touch.
		checkBox.setClickable(false);
		// The icon follows the checked state.
		checkBox.setOnCheckedChangeListener((btn, checked) ->
			updateIcon(iconChecked, iconUnchecked, view, btn, checked));
	}

	private void onViewClicked(View v) {
		toggleChecked();
	}

	private static void updateIcon(int iconChecked, int iconUnchecked, View view,
		CompoundButton btn, boolean checked) {
		int iconResId = checked ? iconChecked : iconUnchecked;
		ViewFinder.findViewOfClass(ImageView.class, view, R.id.icon)
			.setImageResource(iconResId);
	}

	private void toggleChecked() {
		CheckBox checkBox = (CheckBox) ViewFinder.findView(this, R.id.checkbox);
		checkBox.setChecked(!checkBox.isChecked());
		// Runs after setChecked, so the listener already sees the new state and the updated icon.
		clickListener.onClick(this);
	}

	public boolean isChecked() {
		CheckBox checkBox = ViewFinder.findViewOfClass(CheckBox.class, this,
			R.id.checkbox);
		return checkBox.isChecked();
	}

	public void setChecked(boolean checked) {
		CheckBox checkBox = ViewFinder.findViewOfClass(CheckBox.class, this,
			R.id.checkbox);
		checkBox.setChecked(checked);
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		clickListener = l;
	}

}
