/*
 * One row in a list of route items. bind draws the route bullet, the name with an optional
 * platform in parentheses, icons for note flags, the zone and the time, and makes the row open a
 * map centred on that stop. Stop rows use stronger text colours than other rows.
 */
package app.model;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.util.JourneyFormatter;
import app.util.ViewFinder;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.activity.MapStopActivity;
import cz.dalretra.pubtran.domain.RouteItem;
import cz.dalretra.pubtran.view.RouteBulletView;

/**
 * One route item (stop, platform, zone, etc).
 */
public class RouteItemView extends FrameLayout {

    public RouteItemView(Context context)
    {
        super(context);
        inflateLayout();
    }

    private void inflateLayout() {
        View.inflate(getContext(), R.layout.item_route, this);
    }

    /**
     * Passes the item's name and coordinates to MapStopActivity and starts it.
     */
    private void openStopMap(RouteItem item, View it) {
        Intent i = MapStopActivity.StopIntent.createIntent(getContext(), item.getStopName(),
                item.getLat(), item.getLon());

        getContext().startActivity(i);
    }

    /**
     * The bullet flags are passed to setState in a different order from this signature: offset,
     * top, selectedTop, stop, selectedBottom, bottom.
     */
    public void bind(RouteItem item, boolean stop, boolean showRouteBulletTop, boolean selectedTop, boolean selectedBottom, boolean showRouteBulletBottom, int routeBulletLeftOffset, boolean usesExactTime) {
        ((RouteBulletView)ViewFinder.findView(this, R.id.bullet)).setState(
                routeBulletLeftOffset, showRouteBulletTop, selectedTop, stop, selectedBottom, showRouteBulletBottom);

        // Stop rows use text and text_1, and other rows use text_1 and text_3 for the name and
        // platform.
        int mainTextColor = getResources().getColor(stop ? R.color.text : R.color.text_1);
        int platformTextColor = getResources().getColor(stop ? R.color.text_1 : R.color.text_3);

        SpannableStringBuilder ss = new SpannableStringBuilder(item.getStopName());
        ss.setSpan(new ForegroundColorSpan(mainTextColor), 0, ss.length(), 0);

        if(item.getPlatform() != null)
        {
            // Here the platform span starts at the space before "(", unlike the start label in
            // RideView.
            int index = ss.length();
            String platformString = JourneyFormatter.formatPlatform(item.getPlatform());
            ss.append(" (").append(platformString).append(")");
            ss.setSpan(new ForegroundColorSpan(platformTextColor), index, ss.length(), 0);
        }

        ViewFinder.findViewOfClass(TextView.class, this, R.id.text).setText(ss);

        // Each marker is shown only when its flag key is present in the notes map; the values are
        // not read.
        boolean showAccessible = item.getNotes().containsKey(RouteItem.FLAG_ACCESSIBLE);
        ViewFinder.findView(this, R.id.accessible).setVisibility(showAccessible ? VISIBLE : GONE);
        
        boolean showRequestStop = item.getNotes().containsKey(RouteItem.FLAG_REQUEST);
        ViewFinder.findView(this, R.id.request_stop).setVisibility(showRequestStop ? VISIBLE : GONE);

        boolean showGetOnOnly = item.getNotes().containsKey(RouteItem.FLAG_ONLY_GET_ON);
        ViewFinder.findView(this, R.id.get_on_only).setVisibility(showGetOnOnly ? VISIBLE : GONE);

        boolean showGetOffOnly = item.getNotes().containsKey(RouteItem.FLAG_ONLY_GET_OFF);
        ViewFinder.findView(this, R.id.get_off_only).setVisibility(showGetOffOnly ? VISIBLE : GONE);

        // A null zone hides the view and also empties its text, so a reused row shows no stale
        // zone.
        String zoneName = item.getZone();
        ((TextView)ViewFinder.findView(this, R.id.zone)).setVisibility(zoneName == null ? GONE : VISIBLE);
        ((TextView)ViewFinder.findView(this, R.id.zone)).setText(zoneName == null ? "" : zoneName);

        TextView timeView = (TextView)ViewFinder.findView(this, R.id.time);
        // Exact-time journeys show seconds, while others use the shorter format.
        timeView.setText(usesExactTime ? item.formatTimeWithSeconds() : item.formatTime());
        timeView.setTextColor(mainTextColor);

        // The listener is replaced on every bind, so a reused row opens the latest item.
        setOnClickListener(it -> openStopMap(item, it));
    }
}
