/*
 * Holds one intake record: an id, a clock, an ml amount, combo and cup values, and depoch and
 * createdAt starting at STimestamp's null values.
 */
package com.pridator.drinkwaterreminder;

import com.velsadex.slib.calendar.STimestamp;

class Report {
    private static final String TAG = "Report";
    private static final boolean DEBUG = false;

    int id;
    private static void log(String msg) {
    }

    int depoch = STimestamp.depNull();
    long createdAt = STimestamp.NULL();

    int clock;
    int ml;
    int combo;
    int cup;
}
