/*
 * Builds a TextView and a dot View side by side in a horizontal LinearLayout, all in code. setText
 * styles the text, and setRedDot only toggles the dot's visibility.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * A text with a small red dot after it, shown by setRedDot.
 */
public class SRedDotTextView extends LinearLayout {
    private static final String TAG = "SRedDotTextView";
    private static final boolean DEBUG = false;

    private final TextView mTextView;
    private final View mDot;

    public SRedDotTextView(Context context) {
        this(context, null);
    }

    public SRedDotTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SRedDotTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        mTextView = new TextView(context);
        addView(mTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Sizes are given in dp and converted with this context's density, then truncated: 6 dp at
        // density 2.75 gives 16 px.
        final float density = context.getResources().getDisplayMetrics().density;
        final GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(0xFFFF3B30);
        mDot = new View(context);
        mDot.setBackground(dot);
        // GONE rather than INVISIBLE, so a hidden dot takes no width and the layout is only as
        // wide as the text.
        mDot.setVisibility(GONE);
        final LayoutParams lp = new LayoutParams((int) (6 * density), (int) (6 * density));
        // Keeps the dot at the top of the row, next to the upper edge of the text, with a 2 dp
        // gap.
        lp.gravity = Gravity.TOP;
        lp.leftMargin = (int) (2 * density);
        addView(mDot, lp);
    }

    public void setText(String text, int sp, int colorRes) {
        mTextView.setText(text);
        // Sizes in scaled pixels follow the user's font setting; colorRes must be a color resource
        // id, not a color value.
        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        mTextView.setTextColor(ContextCompat.getColor(getContext(), colorRes));
    }

    public void setRedDot(boolean on) {
        mDot.setVisibility(on ? VISIBLE : GONE);
    }
}
