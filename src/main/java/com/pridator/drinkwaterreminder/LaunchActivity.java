/*
 * Launch activity that adds nothing to its base class except naming MainActivity as the main
 * activity class.
 */
package com.pridator.drinkwaterreminder;

import com.velsadex.slib.activity.SLaunchActivityBase;

public class LaunchActivity extends SLaunchActivityBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "LaunchActivity";

    @Override
    public Class<?> mainActivityClass() {
        return MainActivity.class;
    }

    static private void log(String s) {
    }
}
