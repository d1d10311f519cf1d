/*
 * Resolves color state lists for a context. On API 23 and up they come straight from the context.
 * On older versions they are inflated from XML with the context's theme and cached per context and
 * resource id. Each cache entry remembers the configuration it was stored under, so it is
 * discarded once the configuration differs. Plain color resources and failed inflations fall back
 * to ContextCompat.
 */
package app.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.widget.b2_2;

import java.util.WeakHashMap;

import app.compat.ColorStateListInflater;

public abstract class ResourceColors {

    /**
     * Per-thread scratch value reused by isColorResource, so each check avoids allocating a new
     * TypedValue.
     */
    private static final ThreadLocal<TypedValue> typedValueHolder = new ThreadLocal<>();
    /**
     * Weak keys let a context's cached entries disappear once the context is no longer referenced
     * elsewhere. Every access goes through the lock below, because WeakHashMap is not
     * synchronized.
     */
    private static final WeakHashMap<Context, SparseArray<ColorStateListEntry>> colorStateListCache = new WeakHashMap<>(0);
    private static final Object colorStateListCacheLock = new Object();

    private static void cacheColorStateList(Context context, int resId, ColorStateList value) {
        synchronized (colorStateListCacheLock) {
            SparseArray<ColorStateListEntry> entries = colorStateListCache.get(context);
            if (entries == null) {
                entries = new SparseArray<>();
                colorStateListCache.put(context, entries);
            }
            // append replaces any existing entry for the same id. The configuration is stored so
            // that later lookups can detect a change.
            entries.append(resId, new ColorStateListEntry(value, context.getResources().getConfiguration()));
        }
    }

    private static ColorStateList getCachedColorStateList(Context context, int resId) {
        synchronized (colorStateListCacheLock) {
            final SparseArray<ColorStateListEntry> entries = colorStateListCache.get(context);
            if (entries != null && entries.size() > 0) {
                final ColorStateListEntry entry = entries.get(resId);
                if (entry != null) {
                    // A mismatched configuration, such as after a rotation or a night mode switch,
                    // makes the entry stale. It is removed and null is returned, which forces a
                    // fresh inflation.
                    if (entry.configuration.equals(context.getResources().getConfiguration())) {
                        // If the current configuration matches the entry's, we can
                        // use the cached value
                        return entry.colorStateList;
                    }
                    // Else we'll remove the entry
                    entries.remove(resId);
                }
            }
        }
        return null;
    }

    /**
     * Retrieve a {@link ColorStateList} for the given {@code resId} using the context's current
     * theme.
     */
    public static ColorStateList getColorStateList(Context context,
                                                   int resId) {
        // Newer platforms resolve themed color state lists themselves, so the local cache is
        // skipped there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColorStateList(resId);
        }

        ColorStateList csl = getCachedColorStateList(context, resId);
        if (csl != null) {
            return csl;
        }

        csl = inflateColorStateList(context, resId);
        if (csl != null) {
            cacheColorStateList(context, resId, csl);
            return csl;
        }

        // Reached when the resource is a plain color or inflation failed; nothing is cached in
        // that case.
        return androidx.core.content.ContextCompat.getColorStateList(context, resId);
    }

    public static Drawable getDrawable(Context context, int resourceId) {
        return b2_2.h().j(context, resourceId);
    }

    private static TypedValue obtainTypedValue() {
        TypedValue tv = typedValueHolder.get();
        if (tv == null) {
            tv = new TypedValue();
            typedValueHolder.set(tv);
        }
        return tv;
    }

    private static ColorStateList inflateColorStateList(Context context,
                                                        int resId) {
        // Returning null here sends plain colors to the ContextCompat fallback in
        // getColorStateList.
        if (isColorResource(context, resId)) {
            // The resource is a color. We don't support this as a ColorStateList
            return null;
        }

        Resources r = context.getResources();
        XmlResourceParser parser = r.getXml(resId);
        try {
            return ColorStateListInflater.inflate(r, parser, context.getTheme());
        } catch (Exception e) {
            Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
        }
        return null;
    }

    private static boolean isColorResource(Context context, int resId) {
        Resources r = context.getResources();
        TypedValue value = obtainTypedValue();
        // Passing true resolves references, so a resource that points to a color is also treated
        // as a color.
        r.getValue(resId, value, true);

        // If a resource is between TYPE_FIRST_COLOR_INT and TYPE_LAST_COLOR_INT it is a color value.
        return value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
    }


    /**
     * Pairs a cached list with the configuration that was in effect when it was stored.
     */
    private static class ColorStateListEntry {
        final ColorStateList colorStateList;
        final Configuration configuration;

        ColorStateListEntry(ColorStateList c, Configuration config) {
            colorStateList = c;
            configuration = config;
        }
    }

}
