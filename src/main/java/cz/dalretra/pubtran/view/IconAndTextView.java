/*
 * Inflates a layout given by an XML attribute into a frame and fills its icon and text from two
 * more attributes. The icon is tinted with the drawer icon colour, and setText can change the text
 * later by resource id.
 */
package cz.dalretra.pubtran.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cz.dalretra.pubtran.R;

import app.util.ViewFinder;

public class IconAndTextView extends FrameLayout {

    public IconAndTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attrs) {
        // The ints below are positions in R.styleable.IconAndTextView: 0 is the icon, 1 the
        // layout, 2 the text. Absent attributes give -1.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.IconAndTextView);

        // The layout is inflated first because the icon and text views are looked up inside it. An
        // absent layout attribute gives -1, which is not a valid layout id.
        final int layoutId = typedArray.getResourceId(1, -1);
        View root = View.inflate(getContext(), layoutId, this);

        final int iconId = typedArray.getResourceId(0, -1);
        ImageView icon = (ImageView) ViewFinder.find(root, R.id.icon);
        icon.setImageResource(iconId);
        // Every icon gets the same drawer tint, whatever colours the drawable had.
        icon.setColorFilter(ContextCompat.getColor(getContext(), R.color.drawer_icon_tint));

        final int textId = typedArray.getResourceId(2, -1);
        setText(textId);

        // Recycled only after all three reads, since the TypedArray cannot be used afterwards.
        typedArray.recycle();
    }

    public void setText(int id) {
        ViewFinder.findAs(TextView.class, this, R.id.text).setText(id);
    }
}
