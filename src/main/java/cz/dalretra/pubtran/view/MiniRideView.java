/*
 * Shows one ride as a compact chip: a background in the ride's color with 2 dp rounded corners,
 * the vehicle type's icon and the ride name.
 */
package cz.dalretra.pubtran.view;

import android.content.Context;
import android.graphics.drawable.PaintDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.domain.JourneyPartRide;

import app.util.AppUtils;
import app.util.ViewFinder;

public class MiniRideView extends FrameLayout {

	public MiniRideView(Context context) {
		super(context);
		inflate(getContext(), R.layout.mini_ride, this);
	}

	public void setData(JourneyPartRide ride) {
		// A new drawable is built on each call, so chips do not share one background object.
		PaintDrawable d = new PaintDrawable(ride.getColor(getContext()));
		d.setCornerRadius(AppUtils.dpToPx(2));
		ViewFinder.find(this, R.id.mini_ride).setBackground(d);
		ViewFinder.findAs(ImageView.class, this, R.id.icon).setImageResource(ride.getVehicleType().getResId());
		ViewFinder.findAs(TextView.class, this, R.id.text).setText(ride.getName());
	}
}
