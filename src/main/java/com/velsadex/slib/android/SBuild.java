/*
 * Answers API level checks against the running device's SDK_INT.
 */
package com.velsadex.slib.android;

import android.os.Build;

public class SBuild {
    /** Android 12 (API 31) or later. */
    public static boolean isS() {
        return Build.VERSION.SDK_INT >= 31;
    }

    /** Android 8 (API 26) or later. */
    public static boolean isOreo() {
        return Build.VERSION.SDK_INT >= 26;
    }
}
