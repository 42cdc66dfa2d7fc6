/*
 * Shows one calendar month of daily intake: a title, prev/next arrows bounded by the host's
 * initial and recent depochs, a per-day bar chart, and the month's total, daily average and count
 * of days that met their goal. Navigation moves mDepochStart to any day in the target month.
 * updateDepochs() then snaps mDepochStart and mDepochEnd to that month's bounds and reports them
 * to the host. update() refreshes the header and queries DataController, whose callback fills the
 * chart and totals.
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

public class StatMonthlyFragment extends Fragment {
    private static final String TAG = StatMonthlyFragment.class.getSimpleName();
    private static final boolean DEBUG = false;

    private int mDepochStart = STimestamp.depNull(), mDepochEnd = STimestamp.depNull();

    public static StatMonthlyFragment newInstance() {
        return new StatMonthlyFragment();
    }

    public StatMonthlyFragment() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        log("onCreateView");
        return inflater.inflate(R.layout.fragment_stat_monthly, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        log("onViewCreated");
        init();
    }

    @Override
    public void onResume() {
        super.onResume();

        log("onResume");
        update();
    }

    private void init() {
        log("init");

        View view = getView();
        if (view != null) {
            updateDepochs();

            view.findViewById(R.id.sib_smt_prev).setOnClickListener(v -> prev());
            view.findViewById(R.id.sib_smt_next).setOnClickListener(v -> next());
        }
    }

    /**
     * Treats mDepochStart as any day inside the wanted month, or today when unset, and snaps the
     * range to that month's first and last day.
     */
    private void updateDepochs() {
        int today = mDepochStart;
        if (STimestamp.isDepNull(today)) {
            today = STimestamp.getDepoch();
        }
        mDepochStart = STimestamp.getMonthBeginDepoch(today);
        mDepochEnd = STimestamp.getMonthEndDepoch(today);

        StatActivity act = (StatActivity)getHost();
        if (act != null) {
            act.setDepochRange(1, mDepochStart, mDepochEnd);
        }
    }

    private void update() {
        log("update");

        StatActivity act = (StatActivity)getHost();
        View view = getView();
        if (act == null || view == null) {
            return;
        }

        TextView tv = view.findViewById(R.id.tv_smt_title);
        String txt = StatInfo.getMonthTitle(act, mDepochStart);
        tv.setText(txt);

        int days = mDepochEnd - mDepochStart + 1;
        // Prev shows only after the initial depoch; next shows only when the following month
        // starts on or before the most recent depoch.
        if (mDepochStart > act.getInitialDepoch()) {
            view.findViewById(R.id.sib_smt_prev).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.sib_smt_prev).setVisibility(View.INVISIBLE);
        }
        if (mDepochStart + days <= act.getRecentDepoch()) {
            view.findViewById(R.id.sib_smt_next).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.sib_smt_next).setVisibility(View.INVISIBLE);
        }

        DataController.major(act).queryStatInfo(mDepochStart, mDepochEnd, this::doUpdateStatChart);
    }

    /**
     * Days with no record become zero-height bars and do not add to the met-goal count.
     */
    private void doUpdateStatChart(final SparseArray<StatInfo> statInfos) {
        StatActivity act = (StatActivity)getHost();
        View view = getView();
        if (view == null || act == null || statInfos == null) {
            return;
        }

        int days = mDepochEnd - mDepochStart + 1;
        StatBarChart sbc = view.findViewById(R.id.sbc_smt_bar_chart);
        String[] sbcLabels = new String[days];
        int[] sbcItems = new int[days];
        int sum = 0, acc = 0;
        for (int i = 0; i < days; i++) {
            // Labels days 1, 6, 11 and so on, plus the last day, dropping a 5-step label within
            // three days of the end: a 31-day month labels 1 to 26 and 31, while a 28-day month
            // labels up to 21 and 28.
            if ((i + 1) == days || ((i + 1) % 5) == 1 && (i + 1) < days - 3) {
                //空出最後兩天
                sbcLabels[i] = "" + (i + 1);
            } else {
                sbcLabels[i] = "";
            }
            StatInfo info = statInfos.get(mDepochStart + i);
            sbcItems[i] = 0;
            if (info != null) {
                sum += info.daySum;
                sbcItems[i] = info.daySum;
                // Each day is judged against the goal stored in its own record, while the chart
                // line uses the currently configured goal.
                if (info.daySum >= info.goal) {
                    acc += 1;
                }
            }
        }
        // setup() runs before update(), so labels and goal are already in place when the new
        // values trigger recomputation and redraw.
        sbc.setup(sbcLabels, Configs.getGoal());
        sbc.update(sbcItems);
        TextView tv = view.findViewById(R.id.tv_smt_total);
        tv.setText(StatInfo.getCapacityString(act, sum));
        tv = view.findViewById(R.id.tv_smt_avg);
        // Integer division truncates the average to whole millilitres.
        tv.setText(StatInfo.getCapacityString(act, sum / days));
        tv = view.findViewById(R.id.tv_smt_acc);
        tv.setText("" + acc + act.getString(R.string.slib_unit_day));
    }

    /**
     * One day before the month's first day is in the previous month, which updateDepochs() then
     * snaps to.
     */
    private void prev() {
        StatActivity act = (StatActivity)getHost();
        if (act != null && mDepochStart > act.getInitialDepoch()) {
            mDepochStart = mDepochStart - 1;
            updateDepochs();
            update();
        }
    }

    /**
     * Adding 31 to a month's first day always lands in the following month: 1 January + 31 is 1
     * February, and 1 February + 31 is 3 or 4 March, which updateDepochs() snaps back to the 1st.
     */
    private void next() {
        int days = mDepochEnd - mDepochStart + 1;
        StatActivity act = (StatActivity)getHost();
        if (act != null && mDepochStart + days <= act.getRecentDepoch()) {
            mDepochStart = mDepochStart + 31;
            updateDepochs();
            update();
        }
    }

    private static void log(final String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
