/*
 * Lists a ride's stops as a column of RouteItemView rows and places a pointer beside the column
 * where the vehicle is now. The position is a fractional stop index worked out from timetable
 * times plus any live delay. That index is then mapped to a pixel offset using the rows' measured
 * heights. setRide must run first, because the other methods all read the stored ride.
 */
package cz.dalretra.pubtran.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.domain.RouteItem;

import app.util.AppUtils;
import app.util.ViewFinder;

import app.model.RouteItemView;

import java.util.List;

public class RouteView extends RelativeLayout {

    /**
     * Pixel height that the highlight methods assume for each stop row.
     */
    private int itemHeight;

    private JourneyPartRide ride;

    public RouteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private double getYForPosition(double targetPosition) {
        ViewGroup stops = (LinearLayout) ViewFinder.findView(this, R.id.stops);
        // Before layout, or with no rows, every position maps to 0.
        if (getHeight() == 0 || stops.getChildCount() == 0) return 0;
        // Starts at the first row's centre and adds centre-to-centre gaps, each half of one row
        // plus half of the next. E.g. rows 40 and 60 px tall at position 0.5 give 20 + 50 × 0.5 =
        // 45. A position past the last row ends at the last row's centre.
        double y = stops.getChildAt(0).getHeight() / 2.0;
        for (int i = 0; i < stops.getChildCount() - 1; i++) {
            View current = stops.getChildAt(i);
            View next = stops.getChildAt(i + 1);
            double height = current.getHeight() / 2.0 + next.getHeight() / 2.0;
            if (targetPosition >= i && targetPosition < i + 1) {
                y += height * (targetPosition - Math.floor(targetPosition));
                break;
            }
            y += height;
        }
        return y;
    }

    private void initView() {
        inflate(getContext(), R.layout.route_view, this);
        itemHeight = getContext().getResources().getDimensionPixelSize(R.dimen.route_item_height);
    }

    private Double getPosition() {
        long currentTime = System.currentTimeMillis();
        List<RouteItem> route = ride.getRoute();
        for (int i = 0; i < route.size() - 1; i++) {
            RouteItem current = route.get(i);
            RouteItem next = route.get(i + 1);
            // A single delay, when not expired, shifts every time on the route; otherwise the
            // timetable times are used.
            Integer delaySeconds = ride.getDelay().delaySecondsIfNotExpired();
            if (delaySeconds == null) delaySeconds = 0;
            long currentArrival = current.getArrivalTime() + delaySeconds * 1000;
            long currentDeparture = current.getDepartureTime() + delaySeconds * 1000;
            long nextArrival = next.getArrivalTime() + delaySeconds * 1000;
            // E.g. departure at 0 ms, next arrival at 120000 ms and now at 30000 ms give i + 0.25.
            // Null is returned before the first arrival and from the last stop's arrival on, since
            // the last stop's dwell is never checked.
            if (currentTime >= currentArrival && currentTime < currentDeparture) {
                // the train is at current stop
                return (double) i;
            } else if (currentTime >= currentDeparture && currentTime < nextArrival) {
                // the train is between the two stops
                return i + ((double) (currentTime - currentDeparture)) / (nextArrival - currentDeparture);
            }
        }
        return null;
    }

    public void updatePointer() {
        RoutePointerView pointer = (RoutePointerView) ViewFinder.findView(this, R.id.pointer);
        pointer.setColor(ride.getColor(getContext()));
        Double pointerPos = getPosition();
        if (pointerPos == null) {
            // hide
            pointer.setVisibility(GONE);
        } else {
            pointer.setVisibility(VISIBLE);
            int pointerHeight = AppUtils.dpToPx(14);
            // Subtracting half the pointer's 14 dp height centres it on the computed y. The
            // pointer's layout params must be margin params for the cast.
            int translationY = (int) (getYForPosition(pointerPos) - pointerHeight * 0.5);
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) pointer.getLayoutParams();
            marginLayoutParams.topMargin = translationY;
            pointer.setLayoutParams(marginLayoutParams);
        }
    }

    public int getHighlightedPartHeight() {
        int count = 0;
        for (int i = 0; i < ride.getRoute().size(); i++) {
            if (ride.isBoardedAtStop(i)) {
                count++;
            }
        }
        // Assumes every boarded row is exactly itemHeight tall, e.g. three boarded stops give
        // three row heights.
        return count * itemHeight;
    }

    public int getHighlightedPartY() {
        // 16 dp above the first row, plus one row for each stop before the first boarded one. With
        // no boarded stop, the result lies below the last row.
        int y = AppUtils.dpToPx(16);
        for (int i = 0; i < ride.getRoute().size(); i++) {
            if (ride.isBoardedAtStop(i)) break;
            y += itemHeight;
        }
        return y;
    }

    public void setRide(JourneyPartRide ride) {
        this.ride = ride;
        List<RouteItem> routes = ride.getRoute();
        ViewGroup stops = (LinearLayout) ViewFinder.findView(this, R.id.stops);
        for (int i = 0; i < routes.size(); i++) {
            RouteItem route = routes.get(i);
            boolean boarded = this.ride.isBoardedAtStop(i);
            // These flags describe each row's neighbours above and below, and whether each of
            // those neighbours is boarded.
            boolean hasEntrance = i > 0;
            boolean entranceBoarded = hasEntrance && this.ride.isBoardedAtStop(i - 1);
            boolean hasExit = i < routes.size() - 1;
            boolean exitBoarded = hasExit && this.ride.isBoardedAtStop(i + 1);
            RouteItemView view = new RouteItemView(getContext());
            view.bind(
                    route,
                    boarded,
                    hasEntrance,
                    entranceBoarded,
                    exitBoarded,
                    hasExit,
                    ride.getColor(getContext()),
                    false
            );
            // Rows are appended to whatever the stops column already holds.
            stops.addView(view);
        }
        // If the view is not laid out yet, the pointer gets its top margin from y 0 and needs a
        // later updatePointer to move.
        updatePointer();
    }

}
