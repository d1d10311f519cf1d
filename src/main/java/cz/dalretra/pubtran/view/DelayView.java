/*
 * Shows one delay badge for a ride: the live delay label when there is one, otherwise a dimmed
 * note about the ride's usual delay, otherwise nothing at all.
 */
package cz.dalretra.pubtran.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.domain.Delay;
import cz.dalretra.pubtran.domain.JourneyPartRide;

import app.util.JourneyFormatter;

public class DelayView extends FrameLayout {

	@SuppressWarnings("UnusedDeclaration")
	public DelayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.view_delay, this);
	}

	public void setData(JourneyPartRide r) {
		Delay.DelayLabel delay = r.getDelay().label();
		// The first child of the inflated layout is the badge text.
		TextView label = (TextView) getChildAt(0);
		if (delay != null) {
			setVisibility(VISIBLE);
			label.setText(delay.text);
			int resId;
			switch (delay.color) {
			case GREEN:
				resId = R.drawable.bg_delay_green;
				break;
			case RED:
				resId = R.drawable.bg_delay_red;
				break;
			case GRAY:
				resId = R.drawable.bg_delay_gray;
				break;
			default:
				throw new AssertionError();
			}
			label.setBackgroundResource(resId);
			// Full opacity marks a live delay; the usual-delay case below is drawn dimmed.
			label.setAlpha(1f);
		} else if (r.usualDelay != null) {
			setVisibility(VISIBLE);
			// usualDelay is treated as seconds and rounded to whole minutes: 90 gives 2, and 29
			// gives 0, which falls to the on-time text.
			int delayMinutes = (int) Math.round(r.usualDelay / 60.0);
			int resId;
			String text;
			if (delayMinutes > 0) {
				text =  getResources().getString(R.string.usually_delayed_by, delayMinutes);
				resId = R.drawable.bg_delay_red;
			} else {
				text = getResources().getString(R.string.usually_on_time);
				resId = R.drawable.bg_delay_green;
			}
			label.setText(text);
			label.setBackgroundResource(resId);
			label.setAlpha(JourneyFormatter.isDarkTheme(getContext()) ? .5f : .33f);
		} else {
			setVisibility(GONE);
		}
	}
}
