/*
 * Renders one walk and/or wait step between rides as a row with connector lines, an icon, a
 * caption and durations. Type chooses the caption: START and END show the type's caption with the
 * walk duration in its own view and hide the connector line at the open end, while the two station
 * types put the duration into the caption text and can add a separate wait line. The caller passes
 * the walk part, the wait part or both, with null for the missing one.
 */
package cz.dalretra.pubtran.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dalretra.pubtran.App;
import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.domain.JourneyPart;
import cz.dalretra.pubtran.utils.Find;
import cz.dalretra.pubtran.utils.TimeUtils;

public class JourneyPartWalkWaitView extends FrameLayout {

    public enum Type {
        // @formatter:off
        START                   (R.string.walk_start),
        END                     (R.string.walk_end),
        WITHIN_ONE_STATION      (R.string.walk_within_one_station),
        NOT_WITHIN_ONE_STATION  (R.string.walk_not_within_one_station);
        // @formatter:on

        int text;

        Type(int text) {
            this.text = text;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Constructor
    // ---------------------------------------------------------------------------------------------

    public JourneyPartWalkWaitView(Context context) {
        super(context);
        init();
    }

    public JourneyPartWalkWaitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public JourneyPartWalkWaitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.journey_part_walk_wait_detail, this);
    }

    // ---------------------------------------------------------------------------------------------
    // Journey part
    // ---------------------------------------------------------------------------------------------

    public void setJourneyPart(JourneyPart jWalkPart, JourneyPart jWaitPart, Type type) {
        View topLine = Find.view(this, R.id.top_line);
        View bottomLine = Find.view(this, R.id.bottom_line);
        ImageView icon = (ImageView) Find.view(this, R.id.icon);
        TextView text = (TextView) Find.view(this, R.id.text);
        TextView wait = (TextView) Find.view(this, R.id.wait);
        TextView duration = (TextView) Find.view(this, R.id.duration);

        if (type == Type.START || type == Type.END) {

            topLine.setVisibility(type == Type.START ? GONE : VISIBLE);
            bottomLine.setVisibility(type == Type.END ? GONE : VISIBLE);

            text.setText(App.get().getResources().getString(type.text));
            // START and END read only the walk part, so they need a non-null jWalkPart; a wait
            // part passed with them is not shown.
            duration.setText(TimeUtils.formatDuration(jWalkPart.getDurationMinutes()));

        } else {
            duration.setVisibility(GONE);
            // With only a wait part the icon is swapped for the wait drawable; the other cases
            // keep the icon from the layout.
            if (jWalkPart == null) {
                icon.setImageResource(R.drawable.wait);
                text.setText(App.get().getResources().getString(R.string.wait) + " " +
                        TimeUtils.formatDuration(jWaitPart.getDurationMinutes()));
            } else if (jWaitPart == null) {
                text.setText(App.get().getResources().getString(type.text) + " " +
                        TimeUtils.formatDuration(jWalkPart.getDurationMinutes()));
            } else {
                text.setText(App.get().getResources().getString(type.text) + " " +
                        TimeUtils.formatDuration(jWalkPart.getDurationMinutes()));

                // Only a merged walk and wait shows this second line, giving the walk caption with
                // its duration on top and the wait text below.
                wait.setVisibility(VISIBLE);
                wait.setText(App.get().getResources().getString(R.string.wait) + " " +
                        TimeUtils.formatDuration(jWaitPart.getDurationMinutes()));
            }
        }
    }

}
