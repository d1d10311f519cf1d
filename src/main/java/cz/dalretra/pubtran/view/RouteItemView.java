/*
 * Renders one stop row of a route list from a RouteItem. setParams fills the bullet, a two-colour
 * title, the note icons, the zone and the time, and makes the row open a map of that stop. Each
 * widget is set or hidden on every call, so a reused row keeps nothing from an earlier item.
 */
package cz.dalretra.pubtran.view;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.activity.MapStopActivity;
import cz.dalretra.pubtran.domain.RouteItem;
import cz.dalretra.pubtran.utils.Find;
import cz.dalretra.pubtran.utils.UiUtils;

public class RouteItemView extends FrameLayout {

    public RouteItemView(Context context) {
        super(context);
        init();
    }

    public RouteItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.item_route, this);
    }

    /**
     * The first, last, my and waiting flags and color go straight to the bullet. The item's isIn
     * flag picks normal or grey colours for the text below.
     */
    public void setParams(RouteItem routeItem, boolean first, boolean last, boolean my, boolean waiting, int color) {
        boolean in = routeItem.isIn();

        RouteBulletView bullet = (RouteBulletView) Find.find(this, R.id.bullet);
        bullet.setHighlight(color, first, last, in, my, waiting);

        int textColor = getResources().getColor(in ? R.color.text : R.color.text_gray_2);
        int platformColor = in ? Color.GRAY : 0xFFBBBBBB;

        SpannableStringBuilder title = new SpannableStringBuilder(routeItem.getStopName());
        // The stop name gets the text colour. A platform, when present, is appended with its own
        // span: name "X" and formatted platform "2" give "X (2)", with only " (2)" in the platform
        // colour.
        title.setSpan(new ForegroundColorSpan(textColor), 0, title.length(), 0);
        if (routeItem.getPlatform() != null) {
            int start = title.length();
            String formattedPlatform = UiUtils.formatPlatform(routeItem.getPlatform());
            title.append(" (").append(formattedPlatform).append(")");
            title.setSpan(new ForegroundColorSpan(platformColor), start, title.length(), 0);
        }
        Find.find(TextView.class, this , R.id.text).setText(title);


        // Only the presence of note key 24 (accessible icon) or 28 (request-stop icon) is checked;
        // the note values are not read.
        boolean accessible = routeItem.getNotes().containsKey((long)24);
        Find.find(this, R.id.accessible).setVisibility(accessible ? VISIBLE : GONE);


        boolean requestStop = routeItem.getNotes().containsKey((long)28);
        Find.find(this, R.id.request_stop).setVisibility(requestStop ? VISIBLE : GONE);


        String zone = routeItem.getZone();
        TextView zoneTv = (TextView) Find.find(this, R.id.zone);
        zoneTv.setVisibility(zone != null ? VISIBLE : GONE);
        // The text is cleared when there is no zone, so the hidden view keeps no old value.
        zoneTv.setText(zone != null ? zone : "");


        TextView time = (TextView) Find.find(this, R.id.time);
        time.setText(routeItem.formatTime());
        time.setTextColor(textColor);




        // The listener is replaced on each call and captures this routeItem, opening
        // MapStopActivity at its name and coordinates.
        setOnClickListener(v -> {
            getContext().startActivity(
                    MapStopActivity.LaunchIntent.create(getContext(), routeItem.getStopName(), routeItem.getLat(), routeItem.getLon()));
        });

    }
}
