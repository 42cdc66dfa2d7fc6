/*
 * Opens the platform time picker at hour and minute in 24-hour mode. On OK it passes the chosen
 * hour (0..23) and minute to the listener, dropping the picker view the platform hands back.
 */
package com.velsadex.slib.dialog;

import android.app.TimePickerDialog;

import com.velsadex.slib.activity.SActivityBase;

/**
 * A 24-hour time picker with OK and cancel; OK reports the picked time.
 */
public class STimePickerDlg {
    private static final String TAG = "STimePickerDlg";
    private static final boolean DEBUG = false;

    public interface OnTimeSetListener {
        void onTimeSet(int hour, int minute);
    }

    public static void showDialog(SActivityBase activity, int hour, int minute, OnTimeSetListener listener) {
        new TimePickerDialog(activity, (view, h, m) -> listener.onTimeSet(h, m), hour, minute, true).show();
    }
}
