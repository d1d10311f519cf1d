/*
 * Looks up views by id in an activity or a parent view and returns them as the caller's type.
 * findView casts unchecked, so a mismatch surfaces as ClassCastException where the result is
 * assigned, while findViewOfClass checks inside through Class.cast. A missing id gives null in
 * both, and find and findAs are short aliases for the parent-view versions.
 */
package app.util;

import android.app.Activity;
import android.view.View;

public abstract class ViewFinder {

    public static <T extends View> T findView(Activity activity, int id) {
        return (T) activity.findViewById(id);
    }

    public static <T extends View> T findViewOfClass(Class<T> cls, Activity activity, int id) {
        return cls.cast(activity.findViewById(id));
    }

    public static <T extends View> T findView(View parent, int id) {
        return (T) parent.findViewById(id);
    }

    public static <T extends View> T findViewOfClass(Class<T> cls, View parent, int id) {
        return cls.cast(parent.findViewById(id));
    }

    public static <T extends View> T find(View parent, int id) {
        return findView(parent, id);
    }

    public static <T extends View> T findAs(Class<T> cls, View parent, int id) {
        return findViewOfClass(cls, parent, id);
    }

}
