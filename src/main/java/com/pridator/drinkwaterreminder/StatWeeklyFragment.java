/*
 * Shows one week of daily intake, weekday 0 through 6. The screen has a numbered week title,
 * prev/next arrows bounded by the host's initial and recent depochs, a seven-bar chart labelled
 * with weekday names, and the week's total, daily average and count of days that met their goal.
 * mDepochStart is kept on the week's first day, and mYearBeginDepoch is 1 January of the year
 * whose numbering the week uses. init() sets the labels and that year once, update() snaps the
 * start, reports the range and queries DataController, and prev()/next() step seven days and
 * switch the year at boundaries.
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

public class StatWeeklyFragment extends Fragment {
    private static final String TAG = StatWeeklyFragment.class.getSimpleName();
    private static final boolean DEBUG = false;

    private int mDepochStart = STimestamp.depNull(), mYearBeginDepoch = STimestamp.depNull();

    public static StatWeeklyFragment newInstance() {
        return new StatWeeklyFragment();
    }

    public StatWeeklyFragment() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        log("onCreateView");
        return inflater.inflate(R.layout.fragment_stat_weekly, container, false);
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

        StatActivity act = (StatActivity)getHost();
        View view = getView();
        if (act == null || view == null) {
            return;
        }

        if (STimestamp.isDepNull(mDepochStart)) {
            mDepochStart = STimestamp.getDepoch();
        }
        // Numbered in the year of the week's last day: a week holding January 1st is that year's week 1.
        mYearBeginDepoch = STimestamp.getYearBeginDepoch(
                mDepochStart - STimestamp.getDepochWeekday(mDepochStart) + 6);

        view.findViewById(R.id.sib_swk_prev).setOnClickListener(v -> prev());
        view.findViewById(R.id.sib_swk_next).setOnClickListener(v -> next());

        StatBarChart sbc = view.findViewById(R.id.sbc_swk_bar_chart);
        // Weekday labels and the goal are set only here; later refreshes pass nothing but values.
        sbc.setup(new String[] {
                act.getString(R.string.slib_w0),
                act.getString(R.string.slib_w1),
                act.getString(R.string.slib_w2),
                act.getString(R.string.slib_w3),
                act.getString(R.string.slib_w4),
                act.getString(R.string.slib_w5),
                act.getString(R.string.slib_w6),
        }, Configs.getGoal());
    }

    private void update() {
        log("update");

        StatActivity act = (StatActivity)getHost();
        View view = getView();
        if (act == null || view == null) {
            return;
        }

        if (STimestamp.isDepNull(mDepochStart)) {
            mDepochStart = STimestamp.getDepoch();
        }

        // Move back to the first day of the week
        int wday = STimestamp.getDepochWeekday(mDepochStart);
        if (wday > 0) {
            mDepochStart -= wday;
        }
        act.setDepochRange(0, mDepochStart, mDepochStart + 6);

        wday = STimestamp.getDepochWeekday(mYearBeginDepoch);
        // Counts weeks from the start of the week holding 1 January, which is the year begin minus
        // its weekday. With 1 January on weekday 3 at depoch Y, week 1 starts at Y-3, so a week
        // starting at Y+11 is 14/7 + 1 = week 3.
        int weekNo = (mDepochStart - (mYearBeginDepoch - wday)) / 7 + 1;
        TextView tv = view.findViewById(R.id.tv_swk_title);
        // Week 1 may start in December, so its title takes the year from 1 January rather than
        // from the week start.
        tv.setText(StatInfo.getWeekTitle(act,
                weekNo == 1 ? mYearBeginDepoch : mDepochStart, weekNo));

        if (mDepochStart > act.getInitialDepoch()) {
            view.findViewById(R.id.sib_swk_prev).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.sib_swk_prev).setVisibility(View.INVISIBLE);
        }
        // Next shows only when the following week starts on or before the most recent depoch.
        if (mDepochStart + 7 <= act.getRecentDepoch()) {
            view.findViewById(R.id.sib_swk_next).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.sib_swk_next).setVisibility(View.INVISIBLE);
        }

        DataController.major(act).queryStatInfo(mDepochStart, mDepochStart + 6, this::doUpdateStatChart);
    }

    private void doUpdateStatChart(final SparseArray<StatInfo> statInfos) {
        StatActivity act = (StatActivity)getHost();
        View view = getView();
        if (view == null || act == null || statInfos == null) {
            return;
        }

        StatBarChart sbc = view.findViewById(R.id.sbc_swk_bar_chart);
        int[] sbcItems = new int[7];
        int sum = 0, acc = 0;
        // Days without a record stay at zero and do not add to the met-goal count.
        for (int i = 0; i < 7; i++) {
            StatInfo info = statInfos.get(mDepochStart + i);
            sbcItems[i] = 0;
            if (info != null) {
                sum += info.daySum;
                sbcItems[i] = info.daySum;
                // Each day is judged against the goal stored in its own record, not the configured
                // goal that the chart line shows.
                if (info.daySum >= info.goal) {
                    acc += 1;
                }
            }
        }
        sbc.update(sbcItems);
        TextView tv = view.findViewById(R.id.tv_swk_total);
        tv.setText(StatInfo.getCapacityString(act, sum));
        tv = view.findViewById(R.id.tv_swk_avg);
        // Dividing by 7 counts missing days as zero and truncates to whole millilitres.
        tv.setText(StatInfo.getCapacityString(act, sum / 7));
        tv = view.findViewById(R.id.tv_swk_acc);
        tv.setText("" + acc + act.getString(R.string.slib_unit_day));
    }

    /**
     * update() leaves mDepochStart on a weekday-0 day, so stepping back seven days lands on the
     * previous week's start.
     */
    private void prev() {
        StatActivity act = (StatActivity)getHost();
        if (act != null && mDepochStart > act.getInitialDepoch()) {
            mDepochStart -= 7;
            int yearBeginWday = STimestamp.getDepochWeekday(mYearBeginDepoch);
            // A new start before week 1 of the tracked year belongs to the previous year. For
            // example, with 1 January on weekday 3 at Y, a start of Y-10 is before Y-3, so
            // numbering switches to the year holding Y-10.
            if (mDepochStart < mYearBeginDepoch - yearBeginWday) {
                mYearBeginDepoch = STimestamp.getYearBeginDepoch(mDepochStart);
            }
            update();
        }
    }

    private void next() {
        StatActivity act = (StatActivity)getHost();
        if (act != null && mDepochStart + 7 <= act.getRecentDepoch()) {
            mDepochStart += 7;
            int yearEndDepoch = STimestamp.getYearEndDepoch(mYearBeginDepoch);
            // A week that reaches past the year's last day holds the next year's first day and
            // counts as its week 1. Numbering switches once the week ends after the year's end.
            if (mDepochStart + 6 > yearEndDepoch) {
                mYearBeginDepoch = yearEndDepoch + 1;
            }
            update();
        }
    }

    private static void log(final String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
