/*
 * Shows a five-car metro train as image views inside the inflated layout. Each car's drawable and
 * tint come from the accessible and normal car indices of a MetroCars value. setData stores the
 * data and the highlight colour, then redraws. updateVagonImages reads metroCars, so setData must
 * run first.
 */
package cz.dalretra.pubtran.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import cz.dalretra.pubtran.R;
import cz.dalretra.pubtran.domain.MetroCars;

/**
 * Draws the vagons of a metro train, marking the accessible and normal ones.
 */
public class VagonsView extends FrameLayout {

    private MetroCars metroCars;
    private int selectedColor;
    private int normalColor;

    public VagonsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.vagons_view, this);
        // Tint of vagons that are neither normal nor accessible.
        normalColor = ContextCompat.getColor(context, R.color.vagon);
    }

    /**
     * Linear scan; an empty array gives false.
     */
    private static boolean contains(int[] array, int vagon) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == vagon) {
                return true;
            }
        }
        return false;
    }

    public void setData(MetroCars metroCars, int selectedColor) {
        this.metroCars = metroCars;
        this.selectedColor = selectedColor;
        updateVagonImages();
    }

    /**
     * Update vagon icons according to metro.
     */
    public void updateVagonImages() {
        ViewGroup vagons = (LinearLayout) getChildAt(0);
        // Expects the first child to be a LinearLayout with at least five ImageViews, indexed 0 to
        // 4 like the car numbers.
        for (int j = 0; j < 5; j++) {
            int resId;
            /* Vars for easier reasoning. */
            boolean isAccessible = contains(metroCars.accessible, j);
            // True only for cars listed in normal but not in accessible, so it never holds
            // together with isAccessible.
            boolean isNotSpecial = !contains(metroCars.accessible,
                    j) && contains(metroCars.normal, j);

            // Car 0 uses the left-end drawables. Only accessible cars get the accessible drawable;
            // every other car keeps the highlighted one.
            if (j == 0) {
                resId = R.drawable.vagon_left_highlighted;
                if (!isNotSpecial) {
                    if (isAccessible) {
                        resId = R.drawable.vagon_left_accessible;
                    }
                }
            } else {
                resId = R.drawable.vagon_highlighted;
                if (!isNotSpecial) {
                    if (isAccessible) {
                        resId = R.drawable.vagon_accessible;
                    }
                }
            }

            // Example with accessible {4} and normal {1, 2}: cars 0 and 3 get normalColor. Cars 1,
            // 2 and 4 get selectedColor, and car 4 also gets the accessible image.
            int tintColor = normalColor;
            if (isNotSpecial || isAccessible) {
                tintColor = selectedColor;
            }
            ImageView img = (ImageView) vagons.getChildAt(j);
            ImageViewCompat.setImageTintList(img, ColorStateList.valueOf(tintColor));

            img.setImageResource(resId);
        }
    }

}
