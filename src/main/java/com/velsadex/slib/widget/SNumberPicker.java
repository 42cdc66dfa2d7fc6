/*
 * Subclasses NumberPicker only to add setOnValueChangeListener, which forwards to the platform's
 * setOnValueChangedListener, so both names register the same single listener; the constructors
 * pass through unchanged.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * A NumberPicker, with the listener setter under the name slib callers use.
 */
public class SNumberPicker extends NumberPicker {
    public SNumberPicker(Context context) {
        super(context);
    }

    public SNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SNumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        setOnValueChangedListener(listener);
    }
}
