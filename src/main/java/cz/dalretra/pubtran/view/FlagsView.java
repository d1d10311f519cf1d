/*
 * Builds a horizontal row of small flags for a stop or a ride and keeps the row's child views
 * matched to the flag list. Each public entry point gathers drawable ids or strings into a list in
 * a fixed order and passes it to the private setData. That method reuses, inflates or removes
 * vehicle_flag children, then shows each flag as either an icon or a text.
 */
package cz.dalretra.pubtran.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.domain.JourneyPart;
import cz.dalretra.pubtran.domain.JourneyPartRide;
import cz.dalretra.pubtran.domain.RouteItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FlagsView extends LinearLayout {

    public FlagsView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
    }

    /**
     * The accessible flag is added only when handicapped is true. Request-stop and booking flags
     * follow it, and the entrance or exit value, when present, always comes last.
     */
    public void collectFlags(RouteItem source, boolean handicapped) {
        List<Object> flags = new ArrayList<>();

        Map<Long, String> notes = source.getNotes();
        if (notes.containsKey(RouteItem.FLAG_ACCESSIBLE) && handicapped)
            flags.add(R.drawable.flag_accessible);
        if (notes.containsKey(RouteItem.FLAG_REQUEST))
            flags.add(R.drawable.flag_request_stop);
        if (notes.containsKey(RouteItem.FLAG_NEEDS_BOOKING))
            flags.add(R.drawable.flag_disruption);

        if (source.getEntranceOrExit() != null)
            flags.add(source.getEntranceOrExit());

        setData(flags);
    }

    /**
     * Passes true, so the accessible flag is never filtered out on this path.
     */
    public void setData(RouteItem source) {
        collectFlags(source, true);
    }

    /**
     * Only the presence of each info key matters. Its mapped string is not shown, and the icons
     * keep the order accessible, AC, bicycle, wifi.
     */
    public void setData(JourneyPartRide source) {
        List<Object> flags = new ArrayList<>();

        Map<Long, String> infos = source.getInfos();
        if (infos.containsKey(JourneyPart.INFO_ACCESSIBLE))
            flags.add(R.drawable.flag_accessible);
        if (infos.containsKey(JourneyPart.INFO_AC))
            flags.add(R.drawable.flag_ac);
        if (infos.containsKey(JourneyPart.INFO_BICYCLE))
            flags.add(R.drawable.flag_bicycle);
        if (infos.containsKey(JourneyPart.INFO_WIFI))
            flags.add(R.drawable.flag_wifi);

        setData(flags);
    }

    // Flags are either drawable resource ids (shown as icons) or strings (shown as text)
    private void setData(List<Object> flags) {
        // Children are reused across calls. With 3 flags and 1 child, n is 2 and two rows are
        // inflated. With 1 flag and 3 children, n is -2, nothing is inflated, and the next step
        // removes the 2 extra children from index 1.
        for (int i = 0, n = flags.size() - getChildCount(); i < n; i++)
            View.inflate(getContext(), R.layout.vehicle_flag, this);
        if (getChildCount() > flags.size())
            removeViews(flags.size(), getChildCount() - flags.size());

        for (int i = 0; i < flags.size(); i++) {
            View child = getChildAt(i);
            ImageView icon = (ImageView) child.findViewById(R.id.icon);
            TextView text = (TextView) child.findViewById(R.id.text);

            // Any flag that is not a String must be an Integer drawable id, or the cast below
            // throws.
            boolean isText = flags.get(i) instanceof String;

            icon.setVisibility(isText ? View.GONE : View.VISIBLE);
            text.setVisibility(isText ? View.VISIBLE : View.GONE);

            if (isText)
                text.setText((String) flags.get(i));
            else
                icon.setImageResource((Integer) flags.get(i));
        }
    }
}
