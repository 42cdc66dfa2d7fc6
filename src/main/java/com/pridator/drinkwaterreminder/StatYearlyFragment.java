/*
 * Shows one year of water intake. It turns any day into that year's first and last day, asks
 * DataController for the per-day StatInfo records of that range, and folds them into twelve
 * monthly daily averages for StatBarChart. It also shows the year's total, its daily average and
 * the count of days that met their goal. updateDepochs() must run before update(), since update()
 * reads the range it sets: onViewCreated does the first run and onResume draws. The prev and next
 * buttons move mDepochStart into a neighbouring year, then run both steps again.
 */
package com.pridator.drinkwaterreminder;

import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velsadex.slib.calendar.STimestamp;

/**
 * Yearly stats page: one bar per month of the shown year, each the month's daily average, plus the
 * total, the daily average over the year and the days that reached their goal.
 */
public class StatYearlyFragment extends Fragment {
    private static final String TAG = StatYearlyFragment.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Indexed by month 0 to 11 in the chart loop, so it must keep twelve entries in calendar
     * order.
     */
    private static final int[] MONTH_NAME_RESID = {
            R.string.slib_m1, R.string.slib_m2, R.string.slib_m3, R.string.slib_m4,
            R.string.slib_m5, R.string.slib_m6, R.string.slib_m7, R.string.slib_m8,
            R.string.slib_m9, R.string.slib_m10, R.string.slib_m11, R.string.slib_m12
    };

    /**
     * Both stay depNull until updateDepochs() first runs; mDepochStart may hold any day of the
     * year to show.
     */
    private int mDepochStart = STimestamp.depNull(), mDepochEnd = STimestamp.depNull();

    public static StatYearlyFragment newInstance() {
        return new StatYearlyFragment();
    }

    public StatYearlyFragment() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stat_yearly, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        updateDepochs();
        view.findViewById(R.id.sib_syr_prev).setOnClickListener(v -> prev());
        view.findViewById(R.id.sib_syr_next).setOnClickListener(v -> next());
    }

    @Override
    public void onResume() {
        super.onResume();
        update();
    }

    /**
     * Expands whichever day mDepochStart holds to its whole year. Range index 2 is the one this
     * page reports to the activity.
     */
    private void updateDepochs() {
        // On first use mDepochStart is still depNull, so today's day number picks the year; later
        // it holds the day that prev() or next() placed in the wanted year.
        int today = mDepochStart;
        if (STimestamp.isDepNull(today)) {
            today = STimestamp.getDepoch();
        }
        mDepochStart = STimestamp.getYearBeginDepoch(today);
        mDepochEnd = STimestamp.getYearEndDepoch(today);

        // getHost() is null while the fragment is not attached; the range is then only kept in the
        // fields.
        StatActivity act = (StatActivity)getHost();
        if (act != null) {
            act.setDepochRange(2, mDepochStart, mDepochEnd);
        }
    }

    /**
     * Does nothing until the fragment has both a StatActivity host and a view.
     */
    private void update() {
        StatActivity act = (StatActivity)getHost();
        View view = getView();
        if (act == null || view == null) {
            return;
        }

        TextView tv = view.findViewById(R.id.tv_syr_title);
        tv.setText(StatInfo.getYearTitle(act, mDepochStart));

        // Prev shows only while the year starts after the initial day, and next only while the day
        // after the year is no later than the recent day. These are the same tests prev() and
        // next() apply, so hidden buttons and refused clicks agree; INVISIBLE keeps the buttons'
        // space in the layout.
        view.findViewById(R.id.sib_syr_prev).setVisibility(
                mDepochStart > act.getInitialDepoch() ? View.VISIBLE : View.INVISIBLE);
        view.findViewById(R.id.sib_syr_next).setVisibility(
                mDepochEnd + 1 <= act.getRecentDepoch() ? View.VISIBLE : View.INVISIBLE);

        // Results come back through doUpdateStatChart as a map from day number to that day's
        // StatInfo.
        DataController.major(act).queryStatInfo(mDepochStart, mDepochEnd, this::doUpdateStatChart);
    }

    private void doUpdateStatChart(final SparseArray<StatInfo> statInfos) {
        StatActivity act = (StatActivity)getHost();
        View view = getView();
        // Checked again because the host or view may be gone when the results come back; a null
        // result draws nothing.
        if (view == null || act == null || statInfos == null) {
            return;
        }

        String[] sbcLabels = new String[12];
        int[] sbcItems = new int[12];
        int sum = 0, acc = 0;
        int monthStart = mDepochStart;
        // Walks the months by day number, each pass starting where the last ended, so twelve
        // passes cover mDepochStart to mDepochEnd exactly. For a January starting at day D, D + 31
        // is 1 February, so January covers 31 days. For February, 1 February + 31 lands on 3 or 4
        // March, whose month begins on 1 March.
        for (int m = 0; m < 12; m++) {
            sbcLabels[m] = act.getString(MONTH_NAME_RESID[m]);
            // From a month's first day, 31 days later is always in the next month.
            int monthEnd = STimestamp.getMonthBeginDepoch(monthStart + 31);
            int monthSum = 0;
            for (int d = monthStart; d < monthEnd; d++) {
                // Days without a record are absent from the map and add nothing.
                StatInfo info = statInfos.get(d);
                if (info != null) {
                    // monthSum also feeds the year total below.
                    monthSum += info.daySum;
                    // Each day is judged against its own stored goal.
                    if (info.daySum >= info.goal) {
                        acc += 1;
                    }
                }
            }
            // The month's daily average counts its days with no record.
            sbcItems[m] = monthSum / (monthEnd - monthStart);
            sum += monthSum;
            monthStart = monthEnd;
        }

        StatBarChart sbc = view.findViewById(R.id.sbc_syr_bar_chart);
        // The chart's reference line uses the current goal from Configs, while acc above judged
        // each day by its own stored goal.
        sbc.setup(sbcLabels, Configs.getGoal());
        sbc.update(sbcItems);
        TextView tv = view.findViewById(R.id.tv_syr_total);
        tv.setText(StatInfo.getCapacityString(act, sum));
        tv = view.findViewById(R.id.tv_syr_avg);
        // mDepochEnd is the year's last day, inclusive, so the divisor is 365 or 366; a total of
        // 730,000 over 365 days shows 2,000.
        tv.setText(StatInfo.getCapacityString(act, sum / (mDepochEnd - mDepochStart + 1)));
        tv = view.findViewById(R.id.tv_syr_acc);
        // The count of days that reached their goal, followed by the day unit string.
        tv.setText("" + acc + act.getString(R.string.slib_unit_day));
    }

    private void prev() {
        StatActivity act = (StatActivity)getHost();
        // The same test that shows the prev button, so stepping back stops at the year holding the
        // initial day.
        if (act != null && mDepochStart > act.getInitialDepoch()) {
            // The day before the year's first day lies in the previous year.
            mDepochStart = mDepochStart - 1;
            updateDepochs();
            update();
        }
    }

    private void next() {
        StatActivity act = (StatActivity)getHost();
        if (act != null && mDepochEnd + 1 <= act.getRecentDepoch()) {
            // The day after the year's last day is the next year's first day; updateDepochs then
            // expands it to that whole year.
            mDepochStart = mDepochEnd + 1;
            updateDepochs();
            update();
        }
    }

    private static void log(final String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
