/*
 * Builds a shareable summary of one statistics period. A page index selects the kind of period: 1
 * is monthly, 2 is yearly and any other value is weekly. An inclusive range of day numbers gives
 * its bounds. The static startActivityForResult packs the index and range as intent extras, and
 * onCreate copies them into fields that update later reads. update fills the title, the bar chart
 * with its total, average and goal-met day count, and the combo counts. Chart, info and combo data
 * arrive through DataController callbacks, so those views are filled when the callbacks run.
 */
package com.pridator.drinkwaterreminder;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SShareActivityBase;
import com.velsadex.slib.calendar.STimestamp;

public class ShareActivity extends SShareActivityBase {
    private static final String TAG = "ShareActivity";
    private static final boolean DEBUG = false;
    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    /**
     * These keys are shared by startActivityForResult and parseIntentExtra, so both sides must use
     * the same names.
     */
    private static final String EXTRA_INDEX  = "EXTRA_INDEX";
    private static final String EXTRA_START  = "EXTRA_START";
    private static final String EXTRA_END    = "EXTRA_END";

    /**
     * The page index and the inclusive start and end day numbers stay 0 when the intent carries no
     * extras.
     */
    private int mIndex;
    private int mDepochStart;
    private int mDepochEnd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        parseIntentExtra();
    }

    private void parseIntentExtra() {
        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mIndex = extras.getInt(EXTRA_INDEX, 0);
            mDepochStart = extras.getInt(EXTRA_START, 0);
            mDepochEnd = extras.getInt(EXTRA_END, 0);
        }
    }

    @Override
    protected void update(UpdateCallback callback) {
        updateTitle();
        updateStatChart();
        updateCombo();
    }

    @Override
    protected void updateInfo(UpdateInfoCallback callback) {
        DataController.major(this).getWithYouDays(days -> {
            String info;
            // Fewer than two days falls back to the logo text. Otherwise "XX" in the template is
            // replaced with the count, so 15 days puts 15 in place of XX.
            if (days <= 1) {
                info = getString(R.string.text_logo);
            } else {
                info = getString(R.string.slib_with_you_info).replace("XX", "" + days);
            }
            // The callback may be null, in which case the text is built but not delivered.
            if (callback != null) {
                callback.doUpdate(info);
            }
        });
    }

    @Override
    protected void hideBeforeShare() {
    }

    @Override
    protected void showAfterShare() {
    }

    private void updateTitle() {
        final TextView tv = findViewById(R.id.tv_share_title);
        String title;

        if (mIndex == 1) {
            title = StatInfo.getMonthTitle(this, mDepochStart);
        } else if (mIndex == 2) {
            title = StatInfo.getYearTitle(this, mDepochStart);
        } else {
            // The week belongs to the year that contains its last day (start + 6). The first week
            // starts at that year's first day minus the first day's weekday. For example, if
            // yearBegin is day 1000 with weekday 3, firstWeekStart is 997. A week starting at 997
            // is then week 1, and one starting at 1011 is 14 / 7 + 1 = 3.
            final int yearBegin = STimestamp.getYearBeginDepoch(mDepochStart + 6);
            final int firstWeekStart = yearBegin - STimestamp.getDepochWeekday(yearBegin);
            final int week = (mDepochStart - firstWeekStart) / 7 + 1;
            // Week 1 is titled from the year's first day instead of the week's start, which can
            // lie in the previous year.
            title = StatInfo.getWeekTitle(this, (week == 1) ? yearBegin: mDepochStart, week);
        }

        tv.setText(title);
    }

    private void updateStatChart() {
        DataController.major(this).queryStatInfo(mDepochStart, mDepochEnd, this::doUpdateStatChart);
    }

    private void doUpdateStatChart(SparseArray<StatInfo> statInfoRes) {
        // With no query result nothing is drawn, and the totals keep their previous text.
        if (statInfoRes == null) {
            return;
        }

        final StatBarChart chart = findViewById(R.id.sbc_share_bar_chart);
        final int range = mDepochEnd - mDepochStart;
        // For a 31-day month, end is start + 30, so count is 31. count is also the divisor for the
        // average shown below.
        final int count = range + 1; //date range, inclusive
        String[] labels;
        int[] data;
        int total = 0;
        int accumulation = 0;

        if (mIndex == 1) {
            labels = new String[count];
            data = new int[count];

            for (int i = 0; i < count; i++) {
                int day = i + 1;
                // Only every fifth day (1, 6, 11, ...) and the last day get a label. A fifth-day
                // label must be below range - 2 so it doesn't crowd the last label. With 28 days
                // (range 27), day 26 fails 26 < 25, so the labels end at 21 and 28. With 31 days,
                // both 26 and 31 are shown.
                if ((day == count) || ((day % 5 == 1) && (day < (range - 2)))) {
                    labels[i] = "" + day;
                } else {
                    labels[i] = "";
                }

                final StatInfo statInfo = statInfoRes.get(mDepochStart + i);
                data[i] = 0;
                if (statInfo != null) {
                    data[i] = statInfo.daySum;
                    total += statInfo.daySum;
                    // A day counts as met when its sum reaches that day's stored goal, not the
                    // configured goal drawn on the chart.
                    if (statInfo.daySum >= statInfo.goal) {
                        accumulation++;
                    }
                }
            }
        } else if (mIndex == 2) { //yearly
            labels = new String[12];
            data = new int[12];

            labels[0] = getString(R.string.slib_m1);
            labels[1] = getString(R.string.slib_m2);
            labels[2] = getString(R.string.slib_m3);
            labels[3] = getString(R.string.slib_m4);
            labels[4] = getString(R.string.slib_m5);
            labels[5] = getString(R.string.slib_m6);
            labels[6] = getString(R.string.slib_m7);
            labels[7] = getString(R.string.slib_m8);
            labels[8] = getString(R.string.slib_m9);
            labels[9] = getString(R.string.slib_m10);
            labels[10] = getString(R.string.slib_m11);
            labels[11] = getString(R.string.slib_m12);

            // The yearly case walks every day of the range and opens a new month whenever i leaves
            // [monthStart, monthEnd). monthIndex is 0 until a month has been opened, so the guard
            // keeps the first switch from writing a bar.
            int monthStart = STimestamp.depNull();
            int monthEnd = STimestamp.depNull();
            int monthSum = 0;
            int monthIndex = 0;

            for (int i = mDepochStart; i <= mDepochEnd; i++) {
                StatInfo statInfo = statInfoRes.get(i);
                if ((i < monthStart) || (i >= monthEnd)) {
                    if ((monthIndex > 0) && (monthIndex <= 12)) {
                        // Each month bar is the average per calendar day: the month's summed
                        // intake divided by its length, with unrecorded days counted as zero. For
                        // example, 62000 over a 31-day month gives 2000.
                        data[monthIndex - 1] = monthSum / (monthEnd - monthStart);
                    }
                    monthIndex++;
                    monthStart = STimestamp.getMonthBeginDepoch(i);
                    // When i is the first day of a month, i + 31 always falls in the next month,
                    // because no month exceeds 31 days. Its month begin is therefore the end
                    // bound.
                    monthEnd = STimestamp.getMonthBeginDepoch(i + 31);
                    monthSum = 0;
                }
                if (statInfo != null) {
                    monthSum += statInfo.daySum;
                    total += statInfo.daySum;
                    if (statInfo.daySum >= statInfo.goal) {
                        accumulation++;
                    }
                }
            }
            // The last month is written after the loop, because no later day crosses its end bound
            // to flush it.
            if ((monthIndex > 0) && (monthIndex <= 12)) {
                data[monthIndex - 1] = monthSum / (monthEnd - monthStart);
            }
        } else {
            labels = new String[7];
            data = new int[7];

            labels[0] = getString(R.string.slib_w0);
            labels[1] = getString(R.string.slib_w1);
            labels[2] = getString(R.string.slib_w2);
            labels[3] = getString(R.string.slib_w3);
            labels[4] = getString(R.string.slib_w4);
            labels[5] = getString(R.string.slib_w5);
            labels[6] = getString(R.string.slib_w6);

            // The weekly case always reads seven days from the start, independent of mDepochEnd.
            for (int i = 0; i < 7; i++) {
                StatInfo statInfo = statInfoRes.get(mDepochStart + i);
                data[i] = 0;
                if (statInfo != null) {
                    data[i] = statInfo.daySum;
                    total += statInfo.daySum;
                    if (statInfo.daySum >= statInfo.goal) {
                        accumulation++;
                    }
                }
            }
        }

        // The configured goal is passed to the chart. The average below is total / count in
        // integer division over every day of the range.
        chart.setup(labels, Configs.getGoal());
        chart.update(data);

        ((TextView) findViewById(R.id.tv_share_total)).setText(StatInfo.getCapacityString(this, total));
        ((TextView) findViewById(R.id.tv_share_avg)).setText(StatInfo.getCapacityString(this, total / count));
        ((TextView) findViewById(R.id.tv_share_acc)).setText(accumulation + getString(R.string.slib_unit_day));
    }

    private void updateCombo() {
        // cur and max are shown as day counts with the day unit appended.
        DataController.major(this).queryCombo(combo -> {
            ((TextView) findViewById(R.id.tv_share_cur_combo)).setText(combo.cur + getString(R.string.slib_unit_day));
            ((TextView) findViewById(R.id.tv_share_top_combo)).setText(combo.max + getString(R.string.slib_unit_day));
        });
    }

    /**
     * A null activity makes this a no-op. pageIndex uses the same values as StatActivity page
     * positions.
     */
    public static void startActivityForResult(SActivityBase activity, int pageIndex, int depochStart, int depochEnd) {
        if (activity == null) {
            return;
        }
        final Intent intent = new Intent(activity, ShareActivity.class);
        intent.putExtra(EXTRA_INDEX, pageIndex);
        intent.putExtra(EXTRA_START, depochStart);
        intent.putExtra(EXTRA_END, depochEnd);

        // This delegates to the inherited two-argument overload with the prepared intent.
        startActivityForResult(activity, intent);
    }
}
