/*
 * Shortcuts for findViewById on an activity or view, returning the view type the caller expects.
 */
package cz.dalretra.pubtran.utils;

import android.app.Activity;
import android.view.View;

public class Find {

    public static <T extends View> T find(Activity activity, int id) {
        return (T) activity.findViewById(id);
    }

    public static <T extends View> T find(View view, int id) {
        return (T) view.findViewById(id);
    }

    /**
     * These overloads cast via Class.cast, so a wrong type throws here; a missing id still yields
     * null.
     */
    public static <T extends View> T find(Class<T> klass, Activity activity, int id) {
        return klass.cast(activity.findViewById(id));
    }

    public static <T extends View> T find(Class<T> klass, View view, int id) {
        return klass.cast(view.findViewById(id));
    }

}
