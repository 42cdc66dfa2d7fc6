/*
 * Keeps the mSideA flag and the shown image in step through setToSideA and setToSideB. The click
 * listener set in the constructor flips the side through those methods and then reports the new
 * side.
 */
package com.velsadex.slib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.velsadex.slib.R;

/**
 * A two-sided switch: side A shows the off image, side B the on image. A tap flips it and tells
 * the listener; setToSideA/B do not.
 */
public class SImageSwitcher extends ImageView {
    private static final String TAG = "SImageSwitcher";
    private static final boolean DEBUG = false;

    private boolean mSideA = true;
    private OnSideChangedListener mOnSideChangedListener;

    public interface OnSideChangedListener {
        void onSideChanged(boolean toSideA);
    }

    public SImageSwitcher(Context context) {
        this(context, null);
    }

    public SImageSwitcher(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SImageSwitcher(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Starts on side A with the off image, matching mSideA's initial true.
        setImageResource(R.drawable.slib_img_switch_off);
        setOnClickListener(v -> {
            if (mSideA) setToSideB();
            else setToSideA();
            // The listener gets the side after the flip, so true means the tap has just moved to
            // side A.
            if (mOnSideChangedListener != null) mOnSideChangedListener.onSideChanged(mSideA);
        });
    }

    public void setToSideA() {
        mSideA = true;
        setImageResource(R.drawable.slib_img_switch_off);
    }

    public void setToSideB() {
        mSideA = false;
        setImageResource(R.drawable.slib_img_switch_on);
    }

    public void setOnSideChangedListener(OnSideChangedListener listener) {
        // Replaces any earlier listener; passing null stops the reports.
        mOnSideChangedListener = listener;
    }
}
