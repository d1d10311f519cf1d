/*
 * One detail row for a walk or wait part of a journey. bind hides the connector line on the outer
 * side of the first or last row, fills the labels, swaps in the wait icon for a pure wait, and
 * makes the row clickable only for a walk with a start point. A click asks JourneyActivity to show
 * that walk.
 */
package app.model;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.TimeUtils;
import app.util.ViewFinder;

import cz.dalretra.pubtran.App;
import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.activity.JourneyActivity;
import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.JourneyPartWait;
import cz.dalretra.pubtran.domain.JourneyPartWalk;

public class WalkWaitView extends FrameLayout {

    public WalkWaitView(Context context) {
        super(context);
        inflateLayout();
    }

    private void inflateLayout() {
        View.inflate(getContext(), R.layout.walk_wait_detail, this);
    }

    private void onWalkClick(JourneyPartWalk walk, View view) {
        ((JourneyActivity)getContext()).showPart(walk);
    }

    /**
     * The first/last test wins over the part type: end rows show the journey's stop name plus the
     * walk distance, middle walks show the transfer text, and middle waits show minutes. A middle
     * row with neither walk nor wait throws RuntimeException.
     */
    private void bindLabels(TextView bigView, TextView textView, JourneyPartWalk walk, JourneyPartWait wait, boolean isFirst, boolean isLast, Journey journey) {
        String distance = walk != null ? walk.formatDistanceAndDuration() : null;
        
        if(isFirst)
        {
            bigView.setVisibility(VISIBLE);
            bigView.setText(journey.getStartStopName());
            textView.setText(", " + distance);
        }
        else if(isLast)
        {
            bigView.setVisibility(VISIBLE);
            bigView.setText(journey.getEndStopName());
            textView.setText(", " + distance);
        }
        else if(walk != null)
        {
            bigView.setVisibility(GONE);
            textView.setText(App.getInstance().getString(R.string.transfer) + " " + distance);
        }
        else if(wait != null)
        {
            bigView.setVisibility(GONE);
            textView.setText(App.getInstance().getString(R.string.wait) + " " + TimeUtils.formatDurationMinutes(wait.getDuration()));
        }
        else
        {
            throw new RuntimeException();
        }
    }

    public void bind(JourneyPartWalk walk, JourneyPartWait wait, boolean isFirst, boolean isLast, Journey journey) {
        // isFirst is tested first, so a row that is both first and last only hides its top line.
        if(isFirst)
            findViewById(R.id.top_line).setVisibility(View.GONE);
        else if(isLast)
            findViewById(R.id.bottom_line).setVisibility(View.GONE);

        TextView bigView = (TextView)ViewFinder.findView(this, R.id.big_text);
        TextView textView = (TextView)ViewFinder.findView(this, R.id.normal_text);
        bindLabels(bigView, textView, walk, wait, isFirst, isLast, journey);

        // The default icon is kept unless the row is a wait without a walk.
        if(walk == null && wait != null)
            ViewFinder.findViewOfClass(ImageView.class, this, R.id.icon).setImageResource(R.drawable.wait);

        // Without a walk start point, the arrow is hidden and no click listener is set.
        if(walk != null && walk.getStartPoint() != null)
            setOnClickListener(it -> onWalkClick(walk, it));
        else
            ViewFinder.findView(this, R.id.arrow).setVisibility(View.GONE);
    }
}
