/*
 * Compact ride card used as one RidePager page. setJourneyPart fills the name, the stops with
 * times, the vehicle icon and the disruption and booking marks, then applies the delay and
 * platform. setUncatchable picks the background from its argument and the highlight stored by
 * setJourneyPart, so it must be called after setJourneyPart. The pager calls
 * updateDelayAndPlatform again with fresh delay data.
 */
package cz.dalretra.pubtran.view;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.domain.JourneyPartRide;

import static cz.dalretra.pubtran.utils.Find.find;
import static cz.dalretra.pubtran.utils.TimeUtils.formatTime;
import static cz.dalretra.pubtran.utils.UiUtils.formatPlatform;

public class RideView extends FrameLayout {

    /**
     * Set by setJourneyPart and read by setUncatchable.
     */
    private boolean highlight;

    public RideView(Context context) {
        super(context);
        inflate(getContext(), R.layout.ride, this);
    }

    public void setJourneyPart(JourneyPartRide ride, boolean highlight) {

        this.highlight = highlight;

        TextView name = (TextView) find(this, R.id.name);
        name.setText(ride.getLongName());
        // Screen readers announce the verbose name instead of the short one shown.
        name.setContentDescription(ride.getVerboseName());
        name.setTextColor(ride.getColor());

        // Replaced a few lines later by updateDelayAndPlatform with the platform-aware text.
        find(TextView.class, this, R.id.start_name).setText(ride.getStartStopName());
        find(TextView.class, this, R.id.start_time).setText(formatTime(ride.getDepartureTime(), false));

        find(TextView.class, this, R.id.end_name).setText(ride.getEndStopName());
        find(TextView.class, this, R.id.end_time).setText(formatTime(ride.getArrivalTime(), true));

        find(ImageView.class, this, R.id.icon).setImageResource(ride.getVehicleType().getResId());

        find(this, R.id.disruption).setVisibility(ride.getDisruptions().isEmpty() ? View.GONE : View.VISIBLE);

        ((FlagsView) find(this, R.id.flags)).setData(ride);

        updateDelayAndPlatform(ride);
        find(this, R.id.needs_booking).setVisibility(ride.needsBooking() ? View.VISIBLE : View.GONE);

    }

    /**
     * Uncatchable takes priority over highlight; a plain ride has its background cleared.
     */
    public void setUncatchable(boolean uncatchable) {
        if (uncatchable) setBackgroundColor(0x0aff0000);
        else if (highlight) setBackgroundColor(0x0a000000);
        else setBackgroundColor(0x00000000);
    }

    /**
     * Takes the ride as an argument because this view does not store it; the pager passes the ride
     * from the page tag.
     */
    public void updateDelayAndPlatform(JourneyPartRide ride) {

        find(DelayView.class, this, R.id.delay).setData(ride);

        CharSequence startStopWithPlatform = formatStopAndPlatform(ride.getStartStopName(), ride.getStartPlatform());
        find(TextView.class, this, R.id.start_name).setText(startStopWithPlatform);

    }

    /**
     * Same layout as the detail card's version, e.g. "Main (<platform>)" with the colour from
     * index 5, but without the typeface span.
     */
    private static CharSequence formatStopAndPlatform(String stop, String platform) {
        if (platform == null) return stop;
        SpannableStringBuilder res = new SpannableStringBuilder();
        res.append(stop).append(" (").append(formatPlatform(platform)).append(")");
        ForegroundColorSpan color = new ForegroundColorSpan(0xff4caf50);
        res.setSpan(color, stop.length() + 1, res.length(), 0);
        return res;
    }

}
