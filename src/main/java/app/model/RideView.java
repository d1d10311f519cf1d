/*
 * Shows one ride of a journey. bind fills the name, start and end stops and times, flags, vehicle
 * icon, and disruption and booking markers, then the delay and start label through updateRide. The
 * delay and start-name views are cached in bind, so updateRide can later refresh just those two
 * parts; bind must therefore run before updateRide, bindDelay or bindStartName. setUncatchable
 * picks the background colour, using the swiped flag from the latest bind.
 */
package app.model;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.util.JourneyFormatter;
import app.util.TimeUtils;
import app.util.ViewFinder;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.view.DelayView;
import cz.dalretra.pubtran.view.FlagsView;

/**
 * Ride details.
 */
public class RideView extends FrameLayout {

    /**
     * Cached by bind and used by bindDelay.
     */
    private DelayView delayView;
    private TextView startNameView;
    /**
     * Set by bind and read by setUncatchable when the ride is catchable.
     */
    private boolean swiped;

    public RideView(Context context) {
        super(context);
        View.inflate(getContext(), R.layout.ride, this);
    }

    /**
     * With no platform, only the name is returned. Otherwise the label is name, space and the
     * formatted platform in parentheses. The accent span starts at name length + 1: for "Main" it
     * starts at index 5, the "(", leaving the space uncoloured.
     */
    private static CharSequence buildStartLabel(String stopName, String platform, Context context) {
        if(platform == null)
            return stopName;
    
        int accentColor = ContextCompat.getColor(context, R.color.accent);
    
        SpannableStringBuilder ss = new SpannableStringBuilder();
        ss.append(stopName).append(" (").append(JourneyFormatter.formatPlatform(platform)).append(")");
        ss.setSpan(new ForegroundColorSpan(accentColor), stopName.length() + 1, ss.length(), 0);
    
        return ss;
    }

    /**
     * Binds ride details to the view.
     */
    public void bind(JourneyPartRide ride, boolean swiped) {
        this.swiped = swiped;

        delayView = (DelayView)ViewFinder.findView(this, R.id.delay);
        startNameView = (TextView)ViewFinder.findView(this, R.id.start_name);

        // Service name.
        TextView nameView = (TextView)ViewFinder.findView(this, R.id.name);
        nameView.setText(ride.getLongName());
        nameView.setContentDescription(ride.getVerboseName());
        nameView.setTextColor(ride.getColor(getContext()));

        // Start details.
        ViewFinder.findViewOfClass(TextView.class, this, R.id.start_name).setText(ride.getStartStopName());
        ViewFinder.findViewOfClass(TextView.class, this, R.id.start_time).setText(TimeUtils.formatTime(ride.getDepartureTime(), false));
        ViewFinder.findViewOfClass(FlagsView.class, this, R.id.start_flags).collectFlags(ride.getStartRouteItem(), false);

        // End details.
        ViewFinder.findViewOfClass(TextView.class, this, R.id.end_name).setText(ride.getEndStopName());
        ViewFinder.findViewOfClass(TextView.class, this, R.id.end_time).setText(TimeUtils.formatTime(ride.getArrivalTime(), true));
        ViewFinder.findViewOfClass(FlagsView.class, this, R.id.end_flags).collectFlags(ride.getEndRouteItem(), false);

        // Icon.
        ViewFinder.findViewOfClass(ImageView.class, this, R.id.icon).setImageResource(ride.getVehicleType().getResId());

        // Info flags.
        ViewFinder.findView(this, R.id.disruption).setVisibility(ride.getDisruptions().isEmpty() ? GONE : VISIBLE);
        ViewFinder.findViewOfClass(FlagsView.class, this, R.id.flags).setData(ride);

        // Both parts are bound in full, including the start label with platform.
        updateRide(ride, true, true);

        // Requires booking.
        ViewFinder.findView(this, R.id.needs_booking).setVisibility(ride.getNeedsBookingNote() == null ? GONE : VISIBLE);
    }
    
    /**
     * Binds delay info.
     */
    public void bindDelay(JourneyPartRide ride) {
        delayView.setData(ride);
    }

    public void updateRide(JourneyPartRide ride, boolean updateDelay, boolean updateStartName) {
        if(updateDelay)
            bindDelay(ride);

        if(updateStartName)
            bindStartName(ride);
    }

    public void bindStartName(JourneyPartRide ride) {
        CharSequence labelText = buildStartLabel(ride.getStartStopName(), ride.getStartPlatform(), getContext());
        startNameView.setText(labelText);
    }

    /**
     * Sets the background highlight for an uncatchable or swiped ride.
     */
    public void setUncatchable(boolean uncatchable) {
        // Uncatchable takes priority over swiped; a ride with neither gets a transparent
        // background.
        if(uncatchable)
            setBackgroundColor(ContextCompat.getColor(getContext(), R.color.ride_uncatchable));
        else if(swiped)
            setBackgroundColor(ContextCompat.getColor(getContext(), R.color.ride_swiped));
        else
            setBackgroundColor(android.graphics.Color.TRANSPARENT);
    }
}
