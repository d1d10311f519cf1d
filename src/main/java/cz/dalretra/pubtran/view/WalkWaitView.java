/*
 * Renders one walking or waiting step of a journey. The Type decides the label prefix and which
 * connector line is hidden. A walk part with a start point makes the row clickable through the
 * hosting JourneyActivity; otherwise the arrow is hidden.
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
import cz.dalretra.pubtran.activity.JourneyActivity;
import cz.dalretra.pubtran.domain.JourneyPart;
import cz.dalretra.pubtran.domain.JourneyPartWalk;
import cz.dalretra.pubtran.utils.Find;
import cz.dalretra.pubtran.utils.TimeUtils;

public class WalkWaitView extends FrameLayout {

    public WalkWaitView(Context context) {
        super(context);
        init();
    }

    public WalkWaitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WalkWaitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.walk_wait_detail, this);
    }

    /**
     * walkPart may be null only for the middle types, where it means a wait; wholePart then gives
     * the wait duration.
     */
    public void setJourneyPart(JourneyPartWalk walkPart, JourneyPart wholePart, Type type) {

        TextView tv_text = (TextView)Find.find(this, R.id.text);
        ImageView img_icon = (ImageView)Find.find(this, R.id.icon);


        // For START and END, the distance is added whenever it is not -1, so a distance of 0 is
        // still shown.
        if (type == Type.START || type == Type.END) {

            // duration
            String text = App.get().getResources().getString(type.text) + " ";
            text += TimeUtils.formatDuration(walkPart.getDuration());


            // km
            if (walkPart.distance != -1) {
                text += ", " + walkPart.distanceString();
            }

            // line
            if (type == Type.START) {
                // START hides the line above the row and END the line below, so the row opens or
                // closes the route.
                this.findViewById(R.id.top_line).setVisibility(View.GONE);
            } else {
                this.findViewById(R.id.bottom_line).setVisibility(View.GONE);
            }

            tv_text.setText(text);


        } else {
            // The wait text uses the wait string and wait icon; type.text is not used in this
            // case.
            if (walkPart == null) {
                // WAIT time
                tv_text.setText(App.get().getResources().getString(R.string.wait) + " " + TimeUtils.formatDuration(wholePart.getDuration()));
                img_icon.setImageResource(R.drawable.wait);

            } else {
                // duration
                String text = App.get().getResources().getString(type.text) + " ";
                text += TimeUtils.formatDuration(walkPart.getDuration());

                // km
                if (walkPart.distance > 0) {
                    text += ", " + walkPart.distanceString();
                }

                tv_text.setText(text);
            }
        }


        // The click casts the context to JourneyActivity, so this view must be hosted directly in
        // that activity.
        if ((walkPart != null) && (walkPart.getStartPoint() != null)) {
            // detail
            setOnClickListener(v -> {
                ((JourneyActivity)getContext()).onWalkPartClicked(walkPart);
            });
        } else {
            // no detail, no arrow
            Find.find(this, R.id.arrow).setVisibility(View.GONE);
        }

    }


    /**
     * Each constant carries the string resource used as the label prefix for the walk duration.
     */
    public enum Type {
        START(R.string.walk_start),
        END(R.string.walk_end),
        WITHIN_ONE_STATION(R.string.walk_within_one_station),
        NOT_WITHIN_ONE_STATION(R.string.walk_not_within_one_station);

        int text;

        Type(int text) {
            this.text = text;
        }
    }
}
