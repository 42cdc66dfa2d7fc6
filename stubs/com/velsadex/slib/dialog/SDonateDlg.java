// Stand-in for the donation dialog and its billing service: the purchase is never made.
package com.velsadex.slib.dialog;

import com.velsadex.slib.activity.SActivityBase;

/**
 * Billing stand-in: answers unpaid (cancel = true) unless a test set paid.
 */
public class SDonateDlg {
    private static final String TAG = "SDonateDlg";
    private static final boolean DEBUG = false;

    private static boolean sPaidForTest;

    public interface OnDoneListener {
        void onDone(boolean cancel);
    }

    public static boolean available() {
        return true;
    }

    public static void showDialog(SActivityBase activity, OnDoneListener cb) {
        cb.onDone(!sPaidForTest);
    }

    public static void setPaidForTest(boolean paid) {
        sPaidForTest = paid;
    }
}
