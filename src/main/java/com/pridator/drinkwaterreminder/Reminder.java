/*
 * Describes one reminder as a clock value and a flags word, with static helpers that read and
 * change that word. Bits 0 to 6 mark weekdays 0 to 6, and bit 7 marks the reminder as enabled. The
 * helpers return new flag values and never change a Reminder. The private helpers turn the weekday
 * bits into a colour and background for a day label, or into a comma-joined list of day names.
 */
package com.pridator.drinkwaterreminder;

import android.content.Context;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

class Reminder {
    private static final String TAG = "Reminder";
    private static final boolean DEBUG = false;

    /**
     * Minutes of the day, as RemindersActivity builds it from hour * 60 + min.
     */
    int clock;
    int flags;

    /**
     * Example: flags 0x85 is enabled (0x80) with days 0 and 2 on (0x01 | 0x04).
     */
    static final int MASK_REMINDER_WEEKS = 0x7F;
    static final int MASK_REMINDER_ENABLED = 0x80;

    private static final int[] WEEK_NAME_RESID = {
            R.string.slib_ww0, R.string.slib_ww1, R.string.slib_ww2, R.string.slib_ww3, R.string.slib_ww4,
            R.string.slib_ww5, R.string.slib_ww6
    };

    Reminder(int clock, int flags) {
        this.clock = clock;
        this.flags = flags;
    }

    private static void log(String msg) {
    }

    static boolean reminderEnabled(int flag) {
        return (flag & MASK_REMINDER_ENABLED) == MASK_REMINDER_ENABLED;
    }

    /**
     * Only bit 7 changes. setReminderEnabled(0x85, false) gives 0x05, and setReminderEnabled(0x05,
     * true) gives 0x85.
     */
    static int setReminderEnabled(int flag, boolean enabled) {
        if (enabled) return (flag | MASK_REMINDER_ENABLED);
        else return (flag & (~MASK_REMINDER_ENABLED));
    }

    /**
     * A day outside 0..6 is reported as off, so no bit beyond the weekday bits, including the
     * enabled bit, is ever tested here.
     */
    static boolean reminderWeekdayOn(int flag, int day) {
        if (day >= 0 && day < 7) {
            int mask = (1 << day);
            return ((flag & mask) == mask);
        } else return false;
    }

    /**
     * A day outside 0..6 returns the flags unchanged. For example, setReminderWeekdayOn(0x01, 3,
     * true) gives 0x09.
     */
    static int setReminderWeekdayOn(int flag, int day, boolean on) {
        if (day >= 0 && day < 7) {
            int mask = (1 << day);
            if (on) return (flag | mask);
            else return (flag & (~mask));
        } else return flag;
    }

    private void updateWeekTv(TextView tv, int week) {
        boolean isSelected = reminderWeekdayOn(flags, week);
        int fgColor, bgResId;
        if (isSelected) {
            fgColor = 0xFFFFFFFF;
            bgResId = R.drawable.xml_reminder_week_sel;
        } else {
            fgColor = ContextCompat.getColor(tv.getContext(), R.color.colorSubText);
            bgResId = R.drawable.xml_reminder_week_unsel;
        }

        if (tv != null) {
            tv.setTextColor(fgColor);
            tv.setBackgroundResource(bgResId);
        }
    }

    /**
     * Joins the names of the days that are on with ", ". When all seven are on, the single
     * everyday string replaces the list, and a null context gives an empty string.
     */
    private String getDaysString(Context context) {
        StringBuilder output = new StringBuilder();
        if (context != null) {
            int cnt = 0;
            for (int i=0; i<WEEK_NAME_RESID.length; i++) {
                if (reminderWeekdayOn(flags, i)) {
                    if (output.length() > 0) output.append(", ");
                    output.append(context.getString(WEEK_NAME_RESID[i]));
                    cnt ++;
                }
            }

            if (cnt >= WEEK_NAME_RESID.length) return context.getString(R.string.slib_everyday);
        }
        return output.toString();
    }
}
