/*
 * Shows a labelled text field. The label comes from the view's XML attribute once at construction,
 * while the text and its colour are set in code.
 */
package cz.dalretra.pubtran.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cz.dalretra.pubtran.R;

import app.util.ViewFinder;

public class PlaceView extends FrameLayout {

    public PlaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context, attrs);
    }

    private void inflateLayout(Context context, AttributeSet attrs) {
        // Inflated without attaching so the layout gets params generated for this view, then added
        // as this view's only child.
        View view = LayoutInflater.from(context)
                .inflate(R.layout.place_view, this, false);
        addView(view);
        readAttributes(view, context, attrs);
    }

    private void readAttributes(View view, Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.PlaceView);
        // Index 0 of the PlaceView styleable is the label text, which is null when not set.
        String label = array.getString(0);
        TextView labelView = ViewFinder.findViewOfClass(TextView.class, view, R.id.label);
        labelView.setText(label);
        // The typed array is returned to the pool once the label has been read.
        array.recycle();
    }

    public void setText(CharSequence text) {
        ViewFinder.findViewOfClass(TextView.class, this, R.id.text).setText(text);
    }

    public void setTextColor(int color) {
        ViewFinder.findViewOfClass(TextView.class, this, R.id.text).setTextColor(color);
    }

}
