/*
 * Stand-in for the NumberPicker widget of the com.fhucho.numberpicker library, a fork of the
 * framework NumberPicker backports that Maven Central does not serve. It has only the members
 * view/DateTimePicker calls. The value, between the minimum and the maximum, is shown formatted in
 * an input with the library's id np__numberpicker_input, between the previous and the next value;
 * tapping the previous or the next one steps to it (around the ends when the wheel wraps) and tells
 * the value-change listener, as scrolling the library's wheel does. setValue tells no listener.
 */
package com.fhucho.numberpicker;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dalretra.pubtran.R;

public class NumberPicker extends LinearLayout {

    public interface Formatter {
        String format(int value);
    }

    public interface OnValueChangeListener {
        void onValueChange(NumberPicker picker, int oldVal, int newVal);
    }

    private final TextView previousView;
    private final EditText input;
    private final TextView nextView;
    private int minValue;
    private int maxValue;
    private int value;
    private boolean wrapSelectorWheel = true;
    private Formatter formatter;
    private OnValueChangeListener onValueChangeListener;

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        previousView = addText(new TextView(context), 16, Color.GRAY);
        input = (EditText) addText(new EditText(context), 20, Color.BLACK);
        input.setId(R.id.np__numberpicker_input);
        input.setBackground(null);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        nextView = addText(new TextView(context), 16, Color.GRAY);
        setBaselineAlignedChildIndex(1);

        previousView.setOnClickListener(v -> step(-1));
        nextView.setOnClickListener(v -> step(1));
        updateTexts();
    }

    private TextView addText(TextView view, int sizeSp, int color) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        return view;
    }

    /** The value delta away, wrapped around the ends when the wheel wraps; -1 past an end otherwise. */
    private int valueAt(int delta) {
        int v = value + delta;
        if (v >= minValue && v <= maxValue) {
            return v;
        }
        if (!wrapSelectorWheel) {
            return -1;
        }
        int count = maxValue - minValue + 1;
        return minValue + ((v - minValue) % count + count) % count;
    }

    private void step(int delta) {
        int newValue = valueAt(delta);
        if (newValue == -1 || newValue == value) {
            return;
        }
        int oldValue = value;
        value = newValue;
        updateTexts();
        if (onValueChangeListener != null) {
            onValueChangeListener.onValueChange(this, oldValue, newValue);
        }
    }

    private String format(int v) {
        return formatter != null ? formatter.format(v) : String.valueOf(v);
    }

    private void updateTexts() {
        int previous = valueAt(-1);
        int next = valueAt(1);
        previousView.setText(previous == -1 ? " " : format(previous));
        input.setText(format(value));
        nextView.setText(next == -1 ? " " : format(next));
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
        setValue(value);
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        setValue(value);
    }

    public void setWrapSelectorWheel(boolean wrapSelectorWheel) {
        this.wrapSelectorWheel = wrapSelectorWheel;
        updateTexts();
    }

    public void setFormatter(Formatter formatter) {
        this.formatter = formatter;
        updateTexts();
    }

    /** With editing off the value can only be stepped, not typed. */
    public void setEditingEnabled(boolean enabled) {
        input.setFocusable(enabled);
        input.setFocusableInTouchMode(enabled);
        input.setCursorVisible(enabled);
    }

    public void setOnValueChangedListener(OnValueChangeListener listener) {
        onValueChangeListener = listener;
    }

    public int getValue() {
        return value;
    }

    /** Kept between the minimum and the maximum, wrapped around when the wheel wraps. */
    public void setValue(int value) {
        if (wrapSelectorWheel && maxValue >= minValue && (value < minValue || value > maxValue)) {
            int count = maxValue - minValue + 1;
            value = minValue + ((value - minValue) % count + count) % count;
        }
        this.value = Math.max(minValue, Math.min(maxValue, value));
        updateTexts();
    }
}
