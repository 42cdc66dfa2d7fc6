// Stand-in for the ad controller (ad limits and the ad privacy consent form): no ads are shown.
package com.velsadex.slib.business;

import android.app.Activity;
import android.view.View;

/**
 * Ads are never forbidden, and there is no consent form to open.
 */
public class SAdController {
    private static final String TAG = "SAdController";
    private static final boolean DEBUG = false;

    private static SAdController sInstance;

    public static SAdController getInstance() {
        if (sInstance == null) sInstance = new SAdController();
        return sInstance;
    }

    public boolean adCtrlForbidden() {
        return false;
    }

    /**
     * No consent form: hides the privacy-settings row and its line.
     */
    public void privacySettingsUpdate(Activity activity, int rowId, int lineId) {
        activity.findViewById(rowId).setVisibility(View.GONE);
        activity.findViewById(lineId).setVisibility(View.GONE);
    }
}
