/*
 * Plain holder of two int counters, cur and max, with only a debug log helper.
 */
package com.pridator.drinkwaterreminder;

import android.util.Log;

class StatCombo {
    private static final String TAG = StatCombo.class.getSimpleName();
    private static final boolean DEBUG = false;

    int cur, max;

    private static void log(final String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
