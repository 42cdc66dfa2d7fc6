/*
 * Converts dp to pixels using the system display density, and sets or clears the light-status-bar
 * flag on an activity's window.
 */
package com.velsadex.slib.utils;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;

public class SScreen {
    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static int dp2Px(float dp) {
        // Adding 0.5 before truncating rounds positive sizes to the nearest pixel, so 2.6 px
        // becomes 3.
        return (int) (dpToPx(dp) + 0.5f);
    }

    /**
     * Dark status bar icons (for a light background) when light is true; Android 6+ only.
     */
    public static void setStatusBarLightTheme(Activity activity, boolean light) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;
        View decor = activity.getWindow().getDecorView();
        // Starts from the current flags so the other system UI bits are kept.
        int flags = decor.getSystemUiVisibility();
        if (light)
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        else
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        decor.setSystemUiVisibility(flags);
    }
}
