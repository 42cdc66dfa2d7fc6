/*
 * Holds a day's depoch, goal and total, and static helpers that format week, month and year titles
 * and millilitre amounts for the statistics screens.
 */
package com.pridator.drinkwaterreminder;

import android.content.Context;
import android.util.Log;

import com.velsadex.slib.calendar.STimestamp;

class StatInfo {
    private static final String TAG = StatInfo.class.getSimpleName();
    private static final boolean DEBUG = false;

    int depoch, goal, daySum;

    static String getWeekTitle(final Context context, final int depoch, final int week) {
        if (context == null) {
            return "";
        }
        String yy = STimestamp.getDepYearString(depoch);
        // Replaces X with the week number first, then YY with the depoch's year string.
        return context.getString(R.string.week_no).replace("X", week + "").replace("YY", yy);
    }

    static String getMonthTitle(final Context context, final int depoch) {
        if (context == null) {
            return "";
        }
        return STimestamp.getDepYearMonthString(depoch, false);
    }

    static String getYearTitle(final Context context, final int depoch) {
        if (context == null) {
            return "";
        }
        return STimestamp.getDepYearString(depoch);
    }

    /**
     * Picks a unit by size and truncates rather than rounds: 9999 stays in ml, 12345 gives 12.3
     * with the litre unit, and 1234567 gives 1.23 with the kilolitre unit, its hundredths coming
     * from (ml / 1000 % 100) / 10.
     */
    static String getCapacityString(final Context context, int ml) {
        String str = "";
        String unit;

        if (ml < 10000) {
            str += ml;
            unit = context.getString(R.string.unit_ml);
        } else if (ml < 1000000) {
            str += (ml / 1000) + "." + (ml % 1000) / 100;
            unit = context.getString(R.string.unit_litre);
        } else {
            str += (ml / 1000000) + "." + (ml / 1000 % 1000) / 100 + (ml / 1000 % 100) / 10;
            unit = context.getString(R.string.unit_kl);
        }

        return str + unit;
    }

    private static void log(final String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
