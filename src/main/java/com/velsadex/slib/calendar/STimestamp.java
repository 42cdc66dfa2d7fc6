/*
 * Converts between epoch seconds, local day numbers and minute-of-day clocks, and formats those
 * days and finds the bounds of their months and years. Epochs are shifted into local time once, in
 * localMs, and split into day and clock by floor division, so times before 1970 still land on the
 * right day. Day numbers go back to dates through a UTC calendar, where day n starts at exactly n
 * days of milliseconds.
 */
package com.velsadex.slib.calendar;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time helpers. An epoch is seconds since 1970 UTC; a depoch is a local day number (days since
 * 1970-01-01 in the local time zone); a clock is minutes since local midnight (0..1439).
 */
public class STimestamp {
    private static final String TAG = "STimestamp";
    private static final boolean DEBUG = false;

    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /**
     * Smaller than any real day, so "last < day" comparisons treat it as the earliest.
     */
    public static int depNull() {
        return Integer.MIN_VALUE;
    }

    public static long NULL() {
        return Long.MIN_VALUE;
    }

    public static boolean isDepNull(int depoch) {
        return depoch == depNull();
    }

    public static long getCurEpoch() {
        return System.currentTimeMillis() / 1000;
    }

    public static int getDepoch() {
        return getDepoch(getCurEpoch());
    }

    public static int getDepoch(long epochSec) {
        // Example in a zone at UTC+8: epoch 0 becomes 28,800,000 local ms, which is day 0.
        return (int) Math.floorDiv(localMs(epochSec), DAY_MS);
    }

    public static int getClock(long epochSec) {
        // floorMod keeps the clock in 0..1439 before 1970: local ms of -60,000 gives day -1 and
        // clock 1439 (23:59). In the UTC+8 example, epoch 0 gives 480, that is 08:00.
        return (int) (Math.floorMod(localMs(epochSec), DAY_MS) / 60000);
    }

    public static boolean validClock(int clock) {
        return clock >= 0 && clock < 24 * 60;
    }

    public static String getClockString(int clock) {
        if (!validClock(clock))
            return "";
        // Example: 605 gives "10:05".
        return String.format(Locale.US, "%02d:%02d", clock / 60, clock % 60);
    }

    public static String getDepYearString(int depoch) {
        return "" + date(depoch).get(Calendar.YEAR);
    }

    /**
     * "2026-12", or "26-12" with shortYear.
     */
    public static String getDepYearMonthString(int depoch, boolean shortYear) {
        Calendar c = date(depoch);
        // A short year keeps its last two digits, zero-padded, so 2005 in March gives "05-03".
        return String.format(Locale.US, shortYear ? "%02d-%02d" : "%d-%02d",
                shortYear ? c.get(Calendar.YEAR) % 100 : c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1);
    }

    /**
     * "2026-12-15", or "26-12-15" with shortYear.
     */
    public static String getDepochDateString(int depoch, boolean shortYear) {
        return getDepYearMonthString(depoch, shortYear)
                + String.format(Locale.US, "-%02d", date(depoch).get(Calendar.DAY_OF_MONTH));
    }

    public static int getMonthBeginDepoch(int depoch) {
        Calendar c = date(depoch);
        c.set(Calendar.DAY_OF_MONTH, 1);
        return depoch(c);
    }

    /**
     * The month's last day (inclusive).
     */
    public static int getMonthEndDepoch(int depoch) {
        Calendar c = date(depoch);
        // getActualMaximum follows the month's length, so any day in February 2024 gives the 29th.
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return depoch(c);
    }

    public static int getYearBeginDepoch(int depoch) {
        Calendar c = date(depoch);
        c.set(Calendar.DAY_OF_YEAR, 1);
        return depoch(c);
    }

    /**
     * The year's last day (inclusive).
     */
    public static int getYearEndDepoch(int depoch) {
        Calendar c = date(depoch);
        // The year's length is taken into account, so the last day is day 366 in a leap year.
        c.set(Calendar.DAY_OF_YEAR, c.getActualMaximum(Calendar.DAY_OF_YEAR));
        return depoch(c);
    }

    /**
     * 0 = Sunday .. 6 = Saturday (1970-01-01 was a Thursday).
     */
    public static int getDepochWeekday(int depoch) {
        // Adding 4 lines day 0 up with Thursday. floorMod keeps negative days in range, so day -1
        // gives 3, Wednesday.
        return Math.floorMod(depoch + 4, 7);
    }

    public static int setWeekdayFlag(int flags, int day, boolean on) {
        // Bit n stands for weekday n as getDepochWeekday counts, which is how isDue reads these
        // flags. Example: flags 0 with day 3 on gives 8.
        return on ? (flags | (1 << day)) : (flags & ~(1 << day));
    }

    private static long localMs(long epochSec) {
        long ms = epochSec * 1000;
        // getOffset(ms) takes the offset in force at that instant, so daylight-saving shifts are
        // included.
        return ms + TimeZone.getDefault().getOffset(ms);
    }

    /**
     * The day as a UTC calendar date, so no zone shift applies.
     */
    private static Calendar date(int depoch) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        // depoch is widened to long before the multiply, so far-off days don't overflow int.
        c.setTimeInMillis(depoch * DAY_MS);
        return c;
    }

    private static int depoch(Calendar c) {
        return (int) Math.floorDiv(c.getTimeInMillis(), DAY_MS);
    }
}
