/*
 * Holds a start/end place pair in a SearchOptions and shows each place in a TextView. The swap
 * button exchanges the two places, redraws both labels and plays a crossing animation that calls
 * autofill when it ends. Location updates are pushed into any MY_LOCATION place before the labels
 * are redrawn.
 */
package cz.dalretra.pubtran.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cz.dalretra.pubtran.App;
import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.domain.Place;
import cz.dalretra.pubtran.domain.SearchOptions;
import cz.dalretra.pubtran.utils.Find;
import cz.dalretra.pubtran.utils.SimpleAnimatorListener;

public class SearchFormView extends FrameLayout {

    private Location location;
    /**
     * Starts with two UNKNOWN placeholder places named "Start" and "Cíl", so getStart and getEnd
     * are non-null until something replaces them.
     */
    private SearchOptions options = new SearchOptions();
    /**
     * When true, the matching label draws a non-MY_LOCATION name in gray rather than black.
     */
    private boolean startAutofilled;
    private boolean endAutofilled;
    private AnimatorSet anim;

    public SearchFormView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflate(getContext(), R.layout.search_form, this);
        Find.find(this, R.id.start).setOnClickListener((v) -> onStartClicked());
        Find.find(this, R.id.end).setOnClickListener((v) -> onEndClicked());
        Find.find(this, R.id.swap).setOnClickListener((v) -> onSwapClicked());

        options.setStart(new Place(null, null, null, null, "Start", null, null, Place.Type.UNKNOWN, ""));
        options.setEnd(new Place(null, null, null, null, "Cíl", null, null, Place.Type.UNKNOWN, ""));
    }

    private void onStartClicked() {

    }

    private void onEndClicked() {

    }

    private void onSwapClicked() {
        Place temp = options.getStart();
        options.setStart(options.getEnd());
        options.setEnd(temp);
        // After the swap, a non-null place on either side is treated as user-chosen, so its
        // autofilled flag is cleared and the label turns black.
        if (options.getStart() != null) {
            startAutofilled = false;
        }
        if (options.getEnd() != null) {
            endAutofilled = false;
        }
        updatePlacesUi();
        animateSwap();
    }

    /**
     * Location is needed for Place.Type.MY_LOCATION
     */
    public void onLocationChanged(Location location) {
        // Only places of type MY_LOCATION receive the new fix. autofill runs before
        // updatePlacesUi, so the labels show the state after autofill.
        this.location = location;

        if (options.getStart() != null && options.getStart().getType() == Place.Type.MY_LOCATION) {
            options.getStart().setMyLocation(location);
        }

        if (options.getEnd() != null && options.getEnd().getType() == Place.Type.MY_LOCATION) {
            options.getEnd().setMyLocation(location);
        }

        autofill();
        updatePlacesUi();
    }

    public void autofill() {
    }

    private void updatePlacesUi() {
        updatePlaceUi(options.getStart(), startAutofilled, Find.find(TextView.class, this, R.id.start));
        updatePlaceUi(options.getEnd(), endAutofilled, Find.find(TextView.class, this, R.id.end));
    }

    /**
     * A null place shows a single space rather than an empty string.
     */
    private void updatePlaceUi(Place place, boolean autofilled, TextView tv) {
        if (place == null) {
            tv.setText(" ");
            return;
        }

        String text;
        int nameColor;
        int nameEnd;
        // For MY_LOCATION, only the "my position" part is coloured black and the bracketed
        // accuracy is gray.
        if (place.getType() == Place.Type.MY_LOCATION) {
            nameEnd = App.get().getString(R.string.my_position).length();
            text = App.get().getString(R.string.my_position) + " (" + place.getMyLocationAccuracyText() + ")";
            nameColor = Color.BLACK;
        } else {
            // Here the whole text is the name, so the gray span below runs from nameEnd to length
            // and covers nothing.
            nameEnd = place.getName().length();
            text = place.getName();
            nameColor = autofilled ? Color.GRAY : Color.BLACK;
        }

        Spannable spanButton = new SpannableString(text);
        spanButton.setSpan(new ForegroundColorSpan(nameColor), 0, nameEnd, 0);
        spanButton.setSpan(new ForegroundColorSpan(Color.GRAY), nameEnd, spanButton.length(), 0);

        tv.setText(spanButton);
    }

    private void animateSwap() {
        // Any running swap animation is cancelled first, so two animators never move the same
        // views at once.
        if (anim != null) {
            anim.cancel();
        }

        View startTv = Find.find(this, R.id.start);
        View endTv = Find.find(this, R.id.end);

        // swap positions instantly, then animate back into place
        float y1 = startTv.getY();
        startTv.setY(endTv.getY());
        endTv.setY(y1);

        // The targets are the top (0) and bottom (parent height minus view height). Example:
        // parent 200, view 80, start at 0 and end at 120. After the instant swap, start is at 120
        // and end at 0; start then slides 120→0 and end 0→120.
        float swapParentHeight = ((View)startTv.getParent()).getHeight();
        float start1Y = swapParentHeight - startTv.getHeight();
        float end1Y = 0;
        float startY = startTv.getY();
        float endY = endTv.getY();

        anim = new AnimatorSet();
        anim.play(ObjectAnimator.ofFloat(startTv, View.Y, startY, end1Y));
        anim.play(ObjectAnimator.ofFloat(endTv, View.Y, endY, start1Y));
        // The swap button turns half a circle over the same 200 ms.
        anim.play(ObjectAnimator.ofFloat(Find.find(this, R.id.swap), View.ROTATION, 0, 180));
        anim.setDuration(200);
        anim.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                autofill();
            }
        });
        anim.start();
    }

}
