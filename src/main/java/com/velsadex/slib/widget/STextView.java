/*
 * Sets or clears only the underline bit of the view's paint flags and leaves the other flags as
 * they are.
 */
package com.velsadex.slib.widget;

import android.graphics.Paint;
import android.widget.TextView;

/**
 * TextView helpers.
 */
public class STextView {
    public static void setUnderline(TextView tv, boolean on) {
        if (on) tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        else tv.setPaintFlags(tv.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
    }
}
