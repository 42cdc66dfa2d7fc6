/*
 * Builds a new platform AlertDialog on each open call from the texts stored by setupButtons. It
 * records which button was pressed in mWhich and reports that value from the dismiss listener.
 */
package com.velsadex.slib.widget;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * A message with two buttons. The closed listener gets 1 for the first button, 2 for the second
 * and 0 when the window is closed otherwise.
 */
public class SPromptWindow {
    private static final String TAG = "SPromptWindow";
    private static final boolean DEBUG = false;

    private final Activity mActivity;
    private String mText1;
    private String mText2;
    /**
     * Reset to 0 on every open, so a window closed without a button reports 0 even after an
     * earlier window reported 1 or 2.
     */
    private int mWhich;
    private OnWindowClosedListener mOnWindowClosedListener;

    public interface OnWindowClosedListener {
        void onWindowClosed(int which);
    }

    public SPromptWindow(Activity activity) {
        mActivity = activity;
    }

    /**
     * The styles are not used: both are plain dialog buttons.
     */
    public void setupButtons(String text1, int style1, String text2, int style2) {
        mText1 = text1;
        mText2 = text2;
    }

    public void setOnWindowClosed(OnWindowClosedListener listener) {
        mOnWindowClosedListener = listener;
    }

    /**
     * type and extra are not used.
     */
    public void open(int type, String message, String extra) {
        mWhich = 0;
        // A button's click listener runs before the dialog dismisses, so the dismiss listener
        // already sees 1 or 2.
        new AlertDialog.Builder(mActivity)
                .setMessage(message)
                .setPositiveButton(mText1, (d, w) -> mWhich = 1)
                .setNegativeButton(mText2, (d, w) -> mWhich = 2)
                .setOnDismissListener(d -> {
                    if (mOnWindowClosedListener != null) mOnWindowClosedListener.onWindowClosed(mWhich);
                })
                .show();
    }
}
