/*
 * Builds the expandable detail card for one ride. setJourneyPart fills the icon, name, start and
 * end stops with times and note marks, the intermediate-stop rows, metro cars, duration, booking
 * note and a price/agency line, then calls updateUi(false) to apply the expanded state at once.
 * setExpanded and updateDelayAndPlatform read the stored ride, so setJourneyPart must run first.
 * Tapping the expand area toggles the stop list with a height and arrow animation, may scroll the
 * enclosing ScrollView and reports the new state to the parent RideDetailPager. Tapping anywhere
 * else on the card opens the route screen for the ride.
 */
package cz.dalretra.pubtran.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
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

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.activity.RouteActivity;
import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.domain.RouteItem;
import cz.dalretra.pubtran.stats.Analytics;

import static cz.dalretra.pubtran.utils.Find.find;
import static cz.dalretra.pubtran.utils.TimeUtils.formatDuration;
import static cz.dalretra.pubtran.utils.TimeUtils.formatTime;
import static cz.dalretra.pubtran.utils.UiUtils.formatPlatform;

public class RideDetailView extends FrameLayout {

    /**
     * Running height animation, kept so that a new toggle can cancel it before starting another
     * from the current height.
     */
    private ValueAnimator anim;

    private JourneyPartRide ride;

    /**
     * Not reset by setJourneyPart, so a card filled again keeps its previous expanded state.
     */
    private boolean expanded = false;
    /**
     * Read only by setUncatchable to choose the background when the ride is catchable.
     */
    private boolean highlight;

    public RideDetailView(Context context) {
        super(context);
        inflate(getContext(), R.layout.ride_detail, this);
    }

    /**
     * The journey is used only to check whether the whole journey already has a ticket price. Each
     * call also replaces both click listeners, which read this.ride when clicked.
     */
    public void setJourneyPart(Journey journey, JourneyPartRide ride, boolean highlight) {

        this.ride = ride;
        this.highlight = highlight;

        find(ImageView.class, this, R.id.icon).setImageResource(ride.getVehicleType().getResId());

        View disruption = find(this, R.id.disruption);
        disruption.setVisibility(ride.getDisruptions().isEmpty() ? View.GONE : View.VISIBLE);
        disruption.setOnClickListener(v -> onWarningClicked());

        TextView name = (TextView) find(this, R.id.name);
        name.setText(ride.getLongName());
        name.setTextColor(ride.getColor());

        String startTime = formatTime(ride.getDepartureTime(), false);

        find(TextView.class, this, R.id.start_name).setText(ride.getStartStopName());
        find(TextView.class, this, R.id.start_time).setText(startTime);

        // Note keys 24 and 28 switch the start_accessible and start_request_stop marks. The same
        // keys drive the end marks and the intermediate-stop icons.
        boolean wheelchairAccessible = ride.getStartNotes().containsKey(24L);
        find(this, R.id.start_accessible).setVisibility(wheelchairAccessible ? View.VISIBLE : View.GONE);

        boolean requestStop = ride.getStartNotes().containsKey(28L);
        find(this, R.id.start_request_stop).setVisibility(requestStop ? View.VISIBLE : View.GONE);

        int stops = ride.getIntermediateStops().size();
        // The count includes the final stop, so 3 intermediate stops give quantity 4, with the
        // heading as the second format argument.
        String stopsTitle = getResources().getQuantityString(R.plurals.journey_stops, stops + 1, stops + 1, ride.getHeading());
        find(TextView.class, this, R.id.stops_title).setText(stopsTitle);

        // Without intermediate stops there is nothing to expand, which matches the early return in
        // setExpanded.
        find(this, R.id.expand_icon).setVisibility(stops == 0 ? View.GONE : View.VISIBLE);

        initIntermediateStops(ride);

        String endTime = formatTime(ride.getArrivalTime(), true);
        find(TextView.class, this, R.id.end_name).setText(ride.getEndStopName());
        find(TextView.class, this, R.id.end_time).setText(endTime);
        boolean endWheelchairAccessible = ride.getEndNotes().containsKey(24L);
        find(this, R.id.end_accessible).setVisibility(endWheelchairAccessible ? View.VISIBLE : View.GONE);
        boolean endRequestStop = ride.getEndNotes().containsKey(28L);
        find(this, R.id.end_request_stop).setVisibility(endRequestStop ? View.VISIBLE : View.GONE);

        VagonsView vagonsView = (VagonsView) find(this, R.id.vagons_view);
        if (ride.getMetroCars() != null) {
            vagonsView.setVisibility(View.VISIBLE);
            vagonsView.setData(ride.getMetroCars(), ride.getVehicleType().getColor());
        } else {
            vagonsView.setVisibility(View.GONE);
        }

        String duration = formatDuration(ride.getDuration());
        find(TextView.class, this, R.id.duration).setText(duration);

        // Overwrites the start name set above with the name plus a platform suffix when a platform
        // is known.
        updateDelayAndPlatform();

        // The booking mark and the note are shown only together; the note text is cleared when no
        // booking is needed.
        find(this, R.id.needs_booking).setVisibility(ride.needsBooking() ? View.VISIBLE : View.GONE);
        find(this, R.id.note).setVisibility(ride.needsBooking() ? View.VISIBLE : View.GONE);
        find(TextView.class, this, R.id.note).setText(ride.needsBooking() ? ride.getNote() : "");

        ((FlagsView) find(this, R.id.flags)).setData(ride);

        // agency and price
        StringBuilder extra = new StringBuilder();

        String ticketPrice = ride.getFareInfo().ticketPriceText();
        // The ride price is shown only when the journey as a whole has no ticket price. The line
        // then reads "<price label>: <price>, <agency>". If both parts are missing, the view is
        // hidden.
        if (journey.getFareInfo().ticketPrice == null && ticketPrice != null) {
            extra.append(getContext().getString(R.string.price) + ": " + ticketPrice);
        }

        // agency
        if (ride.getAgency() != null) {
            if (extra.length() > 0) extra.append(", ");
            extra.append(ride.getAgency());
        }

        TextView priceAndAgency = (TextView) find(this, R.id.price_and_agency);
        priceAndAgency.setVisibility(extra.length() == 0 ? View.GONE : View.VISIBLE);
        priceAndAgency.setText(extra);

        // listeners
        find(this, R.id.click_to_expand).setOnClickListener(v -> onClicked());
        // Whole-card click opens the route screen; the expand area has its own listener that
        // toggles instead.
        setOnClickListener(v -> {
            Analytics.logEvent("detail_linky");
            Intent intent = RouteActivity.LaunchIntent.create(this.ride);
            getContext().startActivity(intent);
        });

        // A zero-length animation jumps the stop list and arrow straight to the state stored in
        // expanded.
        updateUi(false);

    }

    /**
     * Clears the container and adds one row per intermediate stop in route order, so calling it
     * again never duplicates rows.
     */
    private void initIntermediateStops(JourneyPartRide ride) {

        ViewGroup container = (ViewGroup) find(this, R.id.intermediate_stops_container);

        container.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getContext());

        for (RouteItem stop : ride.getIntermediateStops()) {

            View v = inflater.inflate(R.layout.intermediate_stop, container, false);

            container.addView(v);

            find(TextView.class, v, R.id.time).setText(stop.formatTime());

            SpannableStringBuilder name = new SpannableStringBuilder(stop.getStopName());

            if (stop.getNotes().containsKey(24L)) {
                Drawable icon = getResources().getDrawable(R.drawable.accessible);
                icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                ImageSpan imageSpan = new ImageSpan(icon, ImageSpan.ALIGN_BASELINE);
                // Appends a space and a placeholder character, then puts the image span on that
                // last character so the icon replaces it. The space keeps a gap from the text.
                name.append(" _");
                name.setSpan(imageSpan, name.length() - 1, name.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            if (stop.getNotes().containsKey(28L)) {
                Drawable icon = getResources().getDrawable(R.drawable.request_stop);
                icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                ImageSpan imageSpan = new ImageSpan(icon, ImageSpan.ALIGN_BASELINE);
                // A stop with both notes gets the two icons in this order, each with its own
                // spacer and placeholder.
                name.append(" _");
                name.setSpan(imageSpan, name.length() - 1, name.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }

            find(TextView.class, v, R.id.name).setText(name);

        }

    }

    /**
     * If the ride has no intermediate stops, setExpanded leaves the state unchanged and the parent
     * is told the same value again.
     */
    private void onClicked() {
        setExpanded(!expanded, true);
        ((RideDetailPager) getParent()).onRideViewExpandedChanged(this, expanded);
    }

    /**
     * Hands the current ride to the parent pager, which owns the handling of disruption warnings.
     */
    private void onWarningClicked() {
        ((RideDetailPager) getParent()).onWarningClicked(ride);
    }

    public void setUncatchable(boolean uncatchable) {
        // The uncatchable colour wins over the highlight colour; otherwise the background is
        // cleared.
        if (uncatchable) setBackgroundColor(0x0aff0000);
        else if (highlight) setBackgroundColor(0x0a000000);
        else setBackgroundColor(0x00000000);
    }

    public void setExpanded(boolean expanded, boolean animate) {

        // Does nothing for rides without intermediate stops, so expanded can never become true for
        // them.
        if (ride.getIntermediateStops().size() == 0) return;

        this.expanded = expanded;
        updateUi(animate);

    }

    /**
     * Animates the stop container from its current laid-out height to its measured height when
     * expanded, or to 0 when collapsed. The arrow turns 180 degrees over the same fraction.
     */
    private void updateUi(boolean animate) {

        View container = find(this, R.id.intermediate_stops_container);
        ImageView icon = (ImageView) find(this, R.id.expand_icon);

        container.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // Starting from the actual height lets a toggle in mid-animation reverse smoothly from
        // where the list is.
        int hideHeight = container.getHeight();
        int expandHeight = expanded ? container.getMeasuredHeight() : 0;

        // Without cancelling, two animators would write the container height at the same time.
        if (anim != null) anim.cancel();

        anim = ValueAnimator.ofFloat(0, 1);
        anim.addUpdateListener(animation -> {

            float fraction = animation.getAnimatedFraction();
            // When expanding, the arrow goes from 180 to 0 degrees; when collapsing, from 0 to
            // 180.
            float rotationFraction = expanded ? 1f - fraction : fraction;

            icon.setRotation(rotationFraction * 180);

            // interpolate from the current height to the target height
            ViewGroup.LayoutParams params = container.getLayoutParams();
            // With hideHeight 0, expandHeight 300 and fraction 0.5, the height is 150.
            params.height = (int) (hideHeight * (1f - fraction) + expandHeight * fraction);
            container.setLayoutParams(params);

        });
        // With duration 0 the listener still runs, so the final height and rotation are still
        // applied.
        anim.setDuration(animate ? 200 : 0);
        anim.start();

        // Scrolling is needed only when the card grows; a collapse never scrolls.
        if (animate && expandHeight > hideHeight) {
            expandScrollAnim(expandHeight - hideHeight);
        }

    }

    /**
     * Scrolls the enclosing ScrollView just enough that the grown card ends at the bottom edge.
     * The scroll never pushes the card's top above the top edge.
     */
    private void expandScrollAnim(int difference) {

        // x,y relatively to scroll view container
        Rect listItem = new Rect();
        getDrawingRect(listItem);
        ScrollView scrollView = findParentScrollView();
        ViewGroup scrollViewContainer = (ViewGroup) scrollView.getParent(); // destination for the coordinates
        // Moves the card's rectangle into the coordinates of the ScrollView's parent, so it can be
        // compared with that parent's height.
        scrollViewContainer.offsetDescendantRectToMyCoords(this, listItem);
        listItem.bottom += difference; // taking into account expand animation of this item
        // If the bottom after growing still fits, no scroll is needed.
        if (listItem.bottom <= scrollViewContainer.getHeight()) return; // already visible, no need to scroll

        int maxScroll = listItem.bottom - scrollViewContainer.getHeight();
        int minScroll = Math.max(listItem.top, 0); // ensure top of the expanded element
        // For top 300, grown bottom 1100 and height 1000: maxScroll 100 and minScroll 300, so it
        // scrolls 100. For top 50 and bottom 1200 it scrolls 50, which puts the top at the edge.
        int scroll = Math.min(maxScroll, minScroll); // respect both limits

        ValueAnimator anim = ValueAnimator.ofFloat(scrollView.getScrollY(), scrollView.getScrollY() + scroll);
        // The animated value is a boxed Float and is truncated to whole pixels.
        anim.addUpdateListener(animation -> scrollView.scrollTo(0, (int) (float) (Float) animation.getAnimatedValue()));
        anim.setDuration(200);
        anim.start();

    }

    /**
     * Climbs the parent chain until the nearest ScrollView ancestor.
     */
    private ScrollView findParentScrollView() {
        ViewParent result = getParent();
        while (!(result instanceof ScrollView)) {
            result = result.getParent();
        }
        return (ScrollView) result;
    }

    /**
     * Public so the owner can refresh the delay and the platform after new delay data, without
     * rebuilding the card.
     */
    public void updateDelayAndPlatform() {

        find(DelayView.class, this, R.id.delay).setData(ride);

        CharSequence startStopWithPlatform = formatStopAndPlatform(ride.getStartStopName(), ride.getStartPlatform());
        find(TextView.class, this, R.id.start_name).setText(startStopWithPlatform);
    }

    /**
     * Returns the plain name if there is no platform. Otherwise for stop "Main" it builds "Main
     * (<platform>)", and both spans start at index 5, so they cover only the bracketed part.
     */
    private static CharSequence formatStopAndPlatform(String stop, String platform) {
        if (platform == null) return stop;
        SpannableStringBuilder res = new SpannableStringBuilder();
        res.append(stop).append(" (").append(formatPlatform(platform)).append(")");
        ForegroundColorSpan color = new ForegroundColorSpan(0xff4caf50);
        res.setSpan(color, stop.length() + 1, res.length(), 0);
        res.setSpan(new TypefaceSpan("sans-serif"), stop.length() + 1, res.length(), 0);
        return res;
    }

}
