/*
 * Measures text width with one TextPaint and keeps the last width in c, reusing it while d is
 * false. Listener b is handed to the text appearance; its calls set d and notify the weakly held
 * b_2 callback. h installs a new appearance on the paint, marks the width stale and notifies the
 * callback, and j repeats the appearance's i call on the current one.
 */
package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.lang.ref.WeakReference;

public class f_2
{
    public interface b_2 {
        void a();

        int[] getState();
        boolean onStateChange(int[] state);
    }

    private final TextPaint a = new TextPaint(1);

    /**
     * On either call it marks the cached width stale and calls the callback's a, except b with z
     * true, which returns without changing anything.
     */
    private final d3.f_2 b = new d3.f_2() {

        @Override
        public void a(int i) {
            f_2.this.d = true;
            final b_2 callback = (b_2) f_2.this.e.get();
            if (callback != null) {
                callback.a();
            }
        }

        @Override
        public void b(Typeface typeface, boolean z) {
            if (z) {
                return;
            }
            f_2.this.d = true;
            final b_2 callback = (b_2) f_2.this.e.get();
            if (callback != null) {
                callback.a();
            }
        }
    };

    // Cached width of the last measured text; it is measured again while d is true.
    private float c;
    private boolean d = true;
    /**
     * A weak reference does not keep the callback reachable, so each use checks get() for null.
     */
    private WeakReference e = new WeakReference(null);
    private d3.d_2 f;

    private float c(CharSequence charSequence) {
        if (charSequence == null) return 0f;
        return a.measureText(charSequence, 0, charSequence.length());
    }


    public f_2(b_2 callback) {
        g(callback);
    }

    public d3.d_2 d() {
        return f;
    }

    public TextPaint e() {
        return a;
    }

    /**
     * The cache ignores the text argument, so a different string gets the old width until i(true),
     * h or listener b sets d again.
     */
    public float f(String text) {
        if (!d) {
            return c;
        }
        float width = c(text);
        this.c = width;
        d = false;
        return width;
    }

    public void g(b_2 callback) {
        this.e = new WeakReference(callback);
    }

    public void h(d3.d_2 textAppearance, Context context) {
        b_2 callback;
        // Only an appearance that differs by identity does anything; passing null clears f and
        // still notifies the callback.
        if (this.f != textAppearance) {
            this.f = textAppearance;
            if (textAppearance != null) {
                textAppearance.j(context, a, this.b);
                b_2 callback2 = (b_2) e.get();
                if (callback2 != null) {
                    // The callback's drawable state is copied into the paint between the
                    // appearance's j and i calls.
                    a.drawableState = callback2.getState();
                }
                textAppearance.i(context, a, this.b);
                d = true;
            }
            callback = (b_2) this.e.get();
            if (callback != null) {
                callback.a();
                callback.onStateChange(callback.getState());
            } 
        }
    }

    public void i(boolean dirty) {
        this.d = dirty;
    }

    /**
     * Needs h to have set a non-null appearance first; with f null this throws
     * NullPointerException.
     */
    public void j(Context context) {
        f.i(context, a, b);
    }
}
