/*
 * Fills a compact journey card: the leaving-in and duration texts, and a row holding one
 * MiniRideView per ride with a small dot between each pair. setData rebuilds the whole row on each
 * call, so a recycled card shows only the new journey. updateTimes refreshes just the two time
 * texts.
 */
package cz.dalretra.pubtran.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.domain.Journey;
import cz.dalretra.pubtran.domain.JourneyPartRide;

import app.util.AppUtils;
import app.util.JourneyFormatter;
import app.util.ViewFinder;

public class MiniJourneyView extends LinearLayout {

    public MiniJourneyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Builds layout params from dp values for a width, a height and four margins, converting each
     * value to pixels.
     */
    private static ViewGroup.MarginLayoutParams createMargins(int width, int height, int left, int top, int right, int bottom) {
        ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(
                AppUtils.dpToPx(width),
                AppUtils.dpToPx(height)
        );
        marginLayoutParams.leftMargin = AppUtils.dpToPx(left);
        marginLayoutParams.topMargin = AppUtils.dpToPx(top);
        marginLayoutParams.rightMargin = AppUtils.dpToPx(right);
        marginLayoutParams.bottomMargin = AppUtils.dpToPx(bottom);
        return marginLayoutParams;
    }

    public void updateTimes(Journey journey) {
        TextView leavesIn = ViewFinder.findViewOfClass(TextView.class, this, R.id.leaves_in);
        TextView duration = ViewFinder.findViewOfClass(TextView.class, this, R.id.duration);
        JourneyFormatter.bindJourneyViews(journey, leavesIn, duration);
    }

    public void setData(Journey journey) {
        updateTimes(journey);
        ViewGroup rides = (ViewGroup) ViewFinder.findView(this, R.id.rides);
        // Clearing first drops the views left over from the journey this card showed before.
        rides.removeAllViews();
        for (int i = 0; i < journey.getRideCount(); i++) {
            JourneyPartRide ride = journey.getRide(i);
            MiniRideView view = new MiniRideView(getContext());
            view.setData(ride);
            rides.addView(view);
            ImageView dot = new ImageView(getContext());
            dot.setImageResource(R.drawable.circle);
            // A 4 by 4 dp dot with a 4 dp margin on its left and on its right, so it stands 4 dp
            // away from the ride on each side.
            dot.setLayoutParams(createMargins(4, 4, 4, 0, 4, 0));
            rides.addView(dot);
        }
        // Each ride adds a ride view and then a dot, so dropping the last child leaves dots only
        // between rides. A walk-only journey has no rides and so no dot.
        if (rides.getChildCount() > 0) {
            rides.removeViewAt(rides.getChildCount() - 1); // remove last dot
        }
    }

    public MiniJourneyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
