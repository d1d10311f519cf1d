package cz.telsavan.util;

import java.util.Locale;

/**
 * Logger over android.util.Log. With arguments the message is a String.format pattern; without
 * them it is logged as it is, so a '%' in a plain message does no harm.
 */
public final class Log {

    private Log() {
    }

    public static void v(String tag, String msg, Object... args) {
        android.util.Log.v(tag, format(msg, args));
    }

    public static void d(String tag, String msg, Object... args) {
        android.util.Log.d(tag, format(msg, args));
    }

    public static void i(String tag, String msg, Object... args) {
        android.util.Log.i(tag, format(msg, args));
    }

    public static void w(String tag, String msg, Object... args) {
        android.util.Log.w(tag, format(msg, args));
    }

    public static void e(String tag, String msg, Object... args) {
        android.util.Log.e(tag, format(msg, args));
    }

    static String format(String msg, Object... args) {
        if (msg == null || args == null || args.length == 0) {
            return String.valueOf(msg);
        }
        return String.format(Locale.US, msg, args);
    }
}
