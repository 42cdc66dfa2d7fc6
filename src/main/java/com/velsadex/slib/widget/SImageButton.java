/*
 * A plain ImageButton subclass whose three constructors pass straight through to the platform
 * ones, so layouts can inflate it with or without a style.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An ImageButton.
 */
public class SImageButton extends ImageButton {
    public SImageButton(Context context) {
        super(context);
    }

    public SImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
