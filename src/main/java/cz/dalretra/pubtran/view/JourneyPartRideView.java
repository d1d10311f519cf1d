/*
 * Draws one ride of a journey: start and end stops with times, a vehicle icon with a short label,
 * and the full line name when it is long or the ride is by train. The detail flag, fixed at
 * construction, selects the padded look and makes a tap open the route screen for the ride;
 * without it the row has no background and no click action.
 */
package cz.dalretra.pubtran.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.activity.RouteActivity;
import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.domain.TransportType;
import cz.dalretra.pubtran.stats.Analytics;
import cz.dalretra.pubtran.utils.Find;
import cz.dalretra.pubtran.utils.TimeUtils;
import cz.dalretra.pubtran.utils.Utils;

public class JourneyPartRideView extends FrameLayout {

    private final boolean detail;

    // ---------------------------------------------------------------------------------------------
    // Constructor
    // ---------------------------------------------------------------------------------------------

    public JourneyPartRideView(Context context, boolean detail) {
        super(context);
        this.detail = detail;

        inflate(getContext(), R.layout.journey_part_ride, this);
        // getChildAt(0) is the root of the layout just inflated, whose padding or background is
        // adjusted below.
        View v = getChildAt(0);
        if (detail) {
            v.setPadding(
                    Utils.dpToPx(8),
                    Utils.dpToPx(16),
                    Utils.dpToPx(16),
                    Utils.dpToPx(16)
            );
            v.findViewById(R.id.right).setPadding(Utils.dpToPx(8), 0, 0, 0);
        } else {
            v.setBackgroundDrawable(null);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Journey part
    // ---------------------------------------------------------------------------------------------

    public void setJourneyPart(final JourneyPartRide jp) {
        final String name = jp.getName();

        Find.textView(this, R.id.start_name).setText(jp.getStartStopName());
        Find.textView(this, R.id.start_time).setText(TimeUtils.formatTime(jp.getDepartureTime()));
        Find.textView(this, R.id.end_name).setText(jp.getEndStopName());
        Find.textView(this, R.id.end_time).setText(TimeUtils.formatTime(jp.getArrivalTime()));

        Find.imageView(this, R.id.icon).setImageResource(jp.getVehicleType().getResId());

        // text next to the icon: first word of the name, or a short name as a whole
        final TextView iconText = (TextView) Find.view(this, R.id.icon_text);
        // Worked cases: "22 Depot" gives "22", "A" gives "A", and "Express" gives an empty label,
        // as it has no space and is five or more characters long.
        if (name != null && name.contains(" ")) {
            iconText.setText(name.substring(0, name.indexOf(" ")));
        } else if (name != null && name.length() < 5) {
            iconText.setText(name);
        } else {
            iconText.setText("");
        }

        // full name is shown for trains and for long names, otherwise it stays hidden
        if (jp.getVehicleType() == TransportType.TRAIN ||
                (name != null && name.length() > 4)) {
            String title = jp.getName();
            if (jp.getVehicleType() == TransportType.BUS) {
                title = "Bus " + title;
            }

            TextView nameView = (TextView) Find.view(this, R.id.name);
            nameView.setText(title);
            nameView.setVisibility(View.VISIBLE);
        }

        if (detail) {
            // The listener is set on each call and captures jp, so the route screen opens for the
            // last part set.
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.logEvent("detail_linky");

                    Intent intent = RouteActivity.LaunchIntent.create(jp);
                    getContext().startActivity(intent);
                }
            });
        }
    }

}
