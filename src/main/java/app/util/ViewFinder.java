package app.util;

import android.app.Activity;
import android.view.View;

/**
 * For absent ids these return null, since casting null passes. The OfClass variants throw
 * ClassCastException when the view is not of cls.
 */
public abstract class ViewFinder {

    public static View findView(Activity activity, int id) {
        return activity.findViewById(id);
    }

    public static View findViewOfClass(Class<?> cls, Activity activity, int id) {
        return (View) cls.cast(activity.findViewById(id));
    }

    public static View findView(View parent, int id) {
        return parent.findViewById(id);
    }

    public static View findViewOfClass(Class<?> cls, View parent, int id) {
        return (View) cls.cast(parent.findViewById(id));
    }

}
