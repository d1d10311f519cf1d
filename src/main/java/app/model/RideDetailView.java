/*
 * Renders one ride of a journey: vehicle icon, start and end stops with times, platforms and
 * flags, intermediate stops, delay, metro cars, duration, booking note and agencies. bind fills
 * everything from a JourneyPartRide and keeps the ride for later partial refreshes through
 * bindDelayAndPlatforms and for the click handlers. The intermediate-stops container is shown or
 * hidden by animating its height. When it grows, the enclosing ScrollView is scrolled so the new
 * area becomes visible. Expand toggles and disruption taps are forwarded to the parent view, which
 * must be a RideViewPager.
 */
package app.model;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.analytics.AnalyticsLogger;
import app.util.AppUtils;
import app.util.JourneyFormatter;
import app.util.TimeUtils;
import app.util.ViewFinder;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.activity.RouteActivity;
import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.domain.RouteItem;
import cz.dalretra.pubtran.view.DelayView;
import cz.dalretra.pubtran.view.FlagsView;
import cz.dalretra.pubtran.view.VagonsView;

public class RideDetailView extends FrameLayout {

    /**
     * The running height animation; it is cancelled before a new one starts so two animators never
     * write the container's height at once.
     */
    private ValueAnimator expandAnimator;
    /**
     * The target expansion state; applyExpandFrame reads it to pick the direction in which the
     * icon rotates.
     */
    private boolean expanded = false;
    private boolean isAlternativeRide;
    private JourneyPartRide ride;

    public RideDetailView(Context context) {
        super(context);
        inflate(getContext(), R.layout.ride_detail, this);
    }

    /**
     * Maps this view's rect into the coordinates of the ScrollView's parent and adds the coming
     * growth. It scrolls only by the overflow, capped at the rect top so this view's top stays
     * visible. Example: top 300, bottom 800, growth 400, parent height 1000 gives an overflow of
     * 200 and min(200, 300) = 200; with top 100 it scrolls only 100.
     */
    private void scrollIntoView(int addHeight) {
        Rect rect = new Rect();
        getDrawingRect(rect);

        ScrollView scrollView = findScrollView();
        ViewGroup contentView = (ViewGroup) scrollView.getParent();
        contentView.offsetDescendantRectToMyCoords(this, rect);
        int bottom = rect.bottom + addHeight;
        boolean showBottom = bottom > contentView.getHeight();
        if (!showBottom) {
            return;
        }

        int scrollAmount = Math.min(bottom - contentView.getHeight(), Math.max(rect.top, 0));
        ValueAnimator scrollAnimator = ValueAnimator.ofFloat(scrollView.getScrollY(), scrollView.getScrollY() + scrollAmount);
        scrollAnimator.addUpdateListener(animation -> applyScrollAnimation(scrollView, animation));
        scrollAnimator.setDuration(200);
        scrollAnimator.start();
    }

    /**
     * Precondition: some ancestor must be a ScrollView, because the loop only stops when it finds
     * one.
     */
    private ScrollView findScrollView() {
        ViewParent parent = getParent();
        while (!(parent instanceof ScrollView)) {
            parent = parent.getParent();
        }
        return (ScrollView) parent;
    }

    /**
     * A null platform returns the bare name. Otherwise the spans start after the space and cover
     * "(platform)". Example: "Main" has length 4, so the spans run from index 5 to the end.
     */
    private static CharSequence formatStopName(String stopName, String platform, Context context) {
        if (platform == null) {
            return stopName;
        }

        int colorAccent = ContextCompat.getColor(context, R.color.accent);

        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(stopName).append(" (").append(JourneyFormatter.formatPlatform(platform)).append(")");
        sb.setSpan(new ForegroundColorSpan(colorAccent), stopName.length() + 1, sb.length(), 0);
        sb.setSpan(new TypefaceSpan("sans-serif"), stopName.length() + 1, sb.length(), 0);

        return sb;
    }

    private void addIntermediateStops(JourneyPartRide ride) {
        ViewGroup lStops = (ViewGroup) ViewFinder.findView(this, R.id.intermediate_stops_container);
        // The view is recycled by the pager, so the old rows are cleared first to avoid
        // duplicates.
        lStops.removeAllViews();
        for (RouteItem item : ride.getIntermediateStops()) {
            View stopItem = LayoutInflater.from(getContext()).inflate(R.layout.intermediate_stop, lStops, false);
            lStops.addView(stopItem);
            ViewFinder.findViewOfClass(TextView.class, stopItem, R.id.time).setText(item.formatTime());
            SpannableStringBuilder stopName = new SpannableStringBuilder(item.getStopName());
            // Each flag appends " _" and then covers the underscore with an ImageSpan. mutate()
            // keeps the tint and alpha from leaking into other users of the same drawable.
            // Explicit bounds are required because ImageSpan sizes itself from them.
            if (item.getNotes().containsKey(RouteItem.FLAG_ACCESSIBLE)) {
                ImageSpan imageSpan = new ImageSpan(getResources().getDrawable(R.drawable.flag_accessible), ImageSpan.ALIGN_BASELINE);
                imageSpan.getDrawable().mutate();
                imageSpan.getDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.icon_tint_1), PorterDuff.Mode.SRC_IN);
                imageSpan.getDrawable().setAlpha(89);
                imageSpan.getDrawable().setBounds(0, 0, AppUtils.dpToPx(11), AppUtils.dpToPx(11));
                stopName.append(" _");
                stopName.setSpan(imageSpan, stopName.length() - 1, stopName.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            if (item.getNotes().containsKey(RouteItem.FLAG_REQUEST)) {
                ImageSpan imageSpan = new ImageSpan(getResources().getDrawable(R.drawable.flag_request_stop), ImageSpan.ALIGN_BASELINE);
                imageSpan.getDrawable().mutate();
                imageSpan.getDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.icon_tint_1), PorterDuff.Mode.SRC_IN);
                imageSpan.getDrawable().setAlpha(89);
                imageSpan.getDrawable().setBounds(0, 0, AppUtils.dpToPx(11), AppUtils.dpToPx(11));
                stopName.append(" _");
                stopName.setSpan(imageSpan, stopName.length() - 1, stopName.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            ViewFinder.findViewOfClass(TextView.class, stopItem, R.id.name).setText(stopName);
        }
    }

    private static void applyScrollAnimation(ScrollView scrollView, ValueAnimator animation) {
        // The animator yields floats; scrollTo needs whole pixels.
        int scrollY = (int) ((Float) animation.getAnimatedValue()).floatValue();
        scrollView.scrollTo(0, scrollY);
    }

    private void onDisruptionClick(View view) {
        showOnMap();
    }

    private void onExpandClick(View view) {
        toggleExpanded();
    }

    private void onLinkClick(View view) {
        AnalyticsLogger.logEvent("detail_linky");
        Intent intent = RouteActivity.RouteIntents.createIntent(ride);
        getContext().startActivity(intent);
    }

    /**
     * f runs from 0 to 1. When expanding, the icon turns from 180 to 0 degrees; when collapsing,
     * from 0 to 180. Height is interpolated linearly; for example, startH 0, endH 300 and f 0.5
     * give 150.
     */
    private void applyExpandFrame(ImageView expandIcon, int startH, int endH, View container, ValueAnimator animation) {
        float f = animation.getAnimatedFraction();

        expandIcon.setRotation(180.0f * (expanded ? 1.0f - f : f));

        ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
        layoutParams.height = (int) (startH * (1.0f - f) + endH * f);
        container.setLayoutParams(layoutParams);
    }

    private void toggleExpanded() {
        // Runs before the parent call so that the parent receives the updated state. With no
        // intermediate stops the state stays unchanged, and that unchanged value is what gets
        // passed on.
        setExpanded(!expanded, true);
        ((RideViewPager) getParent()).setExpandedView(this, expanded);
    }

    private void showOnMap() {
        ((RideViewPager) getParent()).showRide(ride);
    }

    /**
     * Requires bind to have run first, since it reads the ride. A ride with no intermediate stops
     * ignores the call.
     */
    public void setExpanded(boolean expanded, boolean animated) {
        boolean hasIntermediateStops = ride.getIntermediateStops().size() != 0;
        if (hasIntermediateStops) {
            this.expanded = expanded;
            this.animateExpansion(animated);
        }
    }

    public void bind(Journey journey, JourneyPartRide journeyRide, boolean isAlternativeRide) {
        // Stored first because addIntermediateStops, bindDelayAndPlatforms and the click handlers
        // all read the ride.
        this.ride = journeyRide;
        this.isAlternativeRide = isAlternativeRide;

        ViewFinder.findViewOfClass(ImageView.class, this, R.id.icon).setImageResource(journeyRide.getVehicleType().getResId());

        View disruption = ViewFinder.findView(this, R.id.disruption);
        disruption.setVisibility(journeyRide.getDisruptions().isEmpty() ? GONE : VISIBLE);
        disruption.setOnClickListener(v -> onDisruptionClick(v));

        TextView name = (TextView) ViewFinder.findView(this, R.id.name);
        name.setText(journeyRide.getLongName());
        name.setTextColor(journeyRide.getColor(getContext()));

        String startTime = TimeUtils.formatTime(journeyRide.getDepartureTime(), false);
        // This plain name is overwritten by bindDelayAndPlatforms below with the
        // platform-decorated form.
        ViewFinder.findViewOfClass(TextView.class, this, R.id.start_name).setText(journeyRide.getStartStopName());
        ViewFinder.findViewOfClass(TextView.class, this, R.id.start_time).setText(startTime);
        ViewFinder.findViewOfClass(FlagsView.class, this, R.id.start_flags).setData(journeyRide.getStartRouteItem());


        int intermediateStopsCnt = journeyRide.getIntermediateStops().size();
        // The quantity is the intermediate count plus one. Example: 3 intermediate stops select
        // the plural for 4, which is also passed as the first format argument, with the heading as
        // the second.
        String stopsText = getResources().getQuantityString(R.plurals.journey_stops, intermediateStopsCnt + 1, intermediateStopsCnt + 1, journeyRide.getHeading());
        ViewFinder.findViewOfClass(TextView.class, this, R.id.stops_title).setText(stopsText);
        ViewFinder.findView(this, R.id.expand_icon).setVisibility(intermediateStopsCnt == 0 ? GONE : VISIBLE);


        addIntermediateStops(journeyRide);

        String arrivalText = TimeUtils.formatTime(journeyRide.getArrivalTime(), true);
        ViewFinder.findViewOfClass(TextView.class, this, R.id.end_name).setText(journeyRide.getEndStopName());
        ViewFinder.findViewOfClass(TextView.class, this, R.id.end_time).setText(arrivalText);
        ViewFinder.findViewOfClass(FlagsView.class, this, R.id.end_flags).setData(journeyRide.getEndRouteItem());

        VagonsView vagons = (VagonsView) ViewFinder.findView(this, R.id.vagons_view);
        if (journeyRide.getMetroCars() != null) {
            vagons.setVisibility(VISIBLE);
            vagons.setData(journeyRide.getMetroCars(), journeyRide.getVehicleType().getColor(getContext()));
        } else {
            vagons.setVisibility(GONE);
        }

        String duration = TimeUtils.formatDurationMinutes(journeyRide.getDuration());
        ViewFinder.findViewOfClass(TextView.class, this, R.id.duration).setText(duration);

        // Fills the delay view and the start and end names with their platforms.
        bindDelayAndPlatforms(true, true);

        String needsBooking = journeyRide.getNeedsBookingNote();
        ViewFinder.findView(this, R.id.needs_booking).setVisibility(needsBooking != null ? VISIBLE : GONE);
        ViewFinder.findView(this, R.id.note).setVisibility(needsBooking != null ? VISIBLE : GONE);
        // A null note is still set, which clears stale text left in a recycled view.
        ViewFinder.findViewOfClass(TextView.class, this, R.id.note).setText(needsBooking);

        FlagsView flags = ViewFinder.findViewOfClass(FlagsView.class, this, R.id.flags);
        flags.setData(journeyRide);

        String priceAndAgency = journeyRide.getAgencies();
        TextView priceAndAgencyView = (TextView) ViewFinder.findView(this, R.id.price_and_agency);
        // An empty agencies string hides the row.
        priceAndAgencyView.setVisibility(priceAndAgency.length() == 0 ? View.GONE : View.VISIBLE);
        priceAndAgencyView.setText(priceAndAgency);

        // Only the expand area toggles the stops; a tap anywhere else on the view opens the route
        // screen.
        ViewFinder.findView(this, R.id.click_to_expand).setOnClickListener(v -> onExpandClick(v));
        setOnClickListener(v -> onLinkClick(v));

        // Syncs the container height to the current state without animation, because a recycled
        // view may hold a different number of stops.
        animateExpansion(false);
    }

    /**
     * Lets the pager refresh live delay or platform data without a full rebind. It relies on the
     * ride stored by bind.
     */
    public void bindDelayAndPlatforms(boolean delay, boolean platform) {
        if (delay) {
            DelayView delayView = ViewFinder.findViewOfClass(DelayView.class, this, R.id.delay);
            delayView.setData(ride);
        }
        if (platform) {
            CharSequence startName = formatStopName(ride.getStartStopName(), ride.getStartPlatform(), getContext());
            ViewFinder.findViewOfClass(TextView.class, this, R.id.start_name).setText(startName);
            CharSequence endName = formatStopName(ride.getEndStopName(), ride.getEndPlatform(), getContext());
            ViewFinder.findViewOfClass(TextView.class, this, R.id.end_name).setText(endName);
        }
    }

    /**
     * Red tint for rides that cannot be caught, light tint for alternative rides.
     */
    public void setUncatchable(boolean uncatchable) {
        // Colors are ARGB: the small alpha keeps the tint faint, and 0 removes the background.
        if (uncatchable) {
            setBackgroundColor(0x0AFF0000);
        } else if (isAlternativeRide) {
            setBackgroundColor(0x0A000000);
        } else {
            setBackgroundColor(0);
        }
    }

    private void animateExpansion(boolean animated) {
        View container = ViewFinder.findView(this, R.id.intermediate_stops_container);
        ImageView expandIcon = (ImageView) ViewFinder.findView(this, R.id.expand_icon);

        // h3 is the height currently on screen. h2 is the target: the natural measured height when
        // expanding, or 0 when collapsing.
        container.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int h3 = container.getHeight();
        int h2 = expanded ? container.getMeasuredHeight() : 0;

        if (expandAnimator != null) {
            expandAnimator.cancel();
        }

        expandAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        expandAnimator.addUpdateListener(animation -> applyExpandFrame(expandIcon, h3, h2, container, animation));
        // A duration of 0 still delivers a final frame, which applies the target height
        // immediately.
        expandAnimator.setDuration(animated ? 200 : 0);
        expandAnimator.start();

        // Scrolls only for an animated expansion, by the growth amount. Example: going from 0 to
        // 240 makes room for 240 more pixels.
        if (animated && h2 > h3) {
            scrollIntoView(h2 - h3);
        }
    }

}
