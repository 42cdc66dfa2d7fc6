/*
 * Shows one day's drinking report: a date with previous and next arrows, a completion percentage
 * with a proportional bar, and the records of that day, each removable after a prompt. The chosen
 * day lives in mCurDepoch, and the arrows move it one step at a time between the initial depoch
 * from DataController and today's. update() runs on every resume and after each step or removal:
 * it sets which views are visible, then asks DataController for the percent and the records
 * through callbacks that fill in the views. The bar width is applied by a runnable posted 30 ms
 * later, either at once or after the bar view first gets a size.
 */
package com.pridator.drinkwaterreminder;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.list.SListView;
import com.velsadex.slib.widget.SPromptWindow;

import java.util.ArrayList;
import java.util.List;

public class ReportActivity extends SActivityBase {
    private static final String TAG = "ReportActivity";
    private static final boolean DEBUG = false;

    private SHandler mHandler;
    /**
     * Starts as the null depoch so the first update() can tell that no day is chosen yet and pick
     * today's; after that the choice survives resumes.
     */
    private int mCurDepoch = STimestamp.depNull();
    /**
     * Filled by the queryDayPercent callback and read later by the bar runnable, so the bar always
     * uses the latest answer.
     */
    private int mCurPercent = 0;
    /**
     * True while the bar still waits for a measured size; the layout listener draws only while it
     * is set and clears it, so later layout passes do not draw again.
     */
    private boolean mLayoutPending;

    /**
     * Sets the foreground width to background width times percent over 100, multiplying first so
     * integer division loses little, e.g. 300 px at 45 gives 135 px. It clears mHandler because
     * the post has run, leaving onDestroy nothing to cancel.
     */
    final private Runnable mRunnableUpdatePercentBar = () -> {
        mHandler = null;
        View layoutCompl = findViewById(R.id.lay_report_compl_bg);
        View layoutComplFg = findViewById(R.id.lay_report_compl_fg);
        ViewGroup.LayoutParams lp = layoutComplFg.getLayoutParams();
        lp.width = layoutCompl.getWidth() * mCurPercent / 100;
        log("lp.width " + lp.width);
        layoutComplFg.setLayoutParams(lp);
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report, R.id.report_main_view);

        findViewById(R.id.sib_report_back).setOnClickListener(v -> finish());
        findViewById(R.id.sib_report_prev).setOnClickListener(v -> {
            int initialDepoch = DataController.major(this).getInitialDepoch();
            // With no initial depoch, today is the lower bound, so this arrow does nothing.
            if (STimestamp.isDepNull(initialDepoch)) initialDepoch = STimestamp.getDepoch();
            // Same bounds that update() uses to hide the arrows, so a click can never step outside
            // the recorded range.
            if (mCurDepoch > initialDepoch) {
                mCurDepoch--;
                update();
            }
        });
        findViewById(R.id.sib_report_next).setOnClickListener(v -> {
            int curDepoch = STimestamp.getDepoch();
            if (mCurDepoch < curDepoch) {
                mCurDepoch++;
                update();
            }
        });

        ReportListView listView = findViewById(R.id.slv_report_list);
        // Delete icons on the rows lead to the confirmation prompt.
        listView.setItemRemoveClickCallback(this::askRemoveItem);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on each resume shows records that changed while this screen was away.
        update();
    }

    @Override
    protected void onDestroy() {
        // Cancels a bar update that is still queued so it does not run on the views of a destroyed
        // activity.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUpdatePercentBar);
            mHandler = null;
        }
        super.onDestroy();
    }

    private void update() {
        int initialDepoch = DataController.major(this).getInitialDepoch();
        int curDepoch = STimestamp.getDepoch();

        if (STimestamp.isDepNull(mCurDepoch)) mCurDepoch = curDepoch;

        // A null initial depoch means nothing has been recorded: only the empty text is shown and
        // no queries are made.
        if (STimestamp.isDepNull(initialDepoch)) {
            findViewById(R.id.lay_report_sel).setVisibility(View.GONE);
            findViewById(R.id.lay_report_compl).setVisibility(View.GONE);
            findViewById(R.id.slv_report_list).setVisibility(View.GONE);
            findViewById(R.id.tv_report_empty).setVisibility(View.VISIBLE);
            return;
        } else {
            findViewById(R.id.lay_report_sel).setVisibility(View.VISIBLE);
            findViewById(R.id.lay_report_compl).setVisibility(View.VISIBLE);
            findViewById(R.id.slv_report_list).setVisibility(View.VISIBLE);
            findViewById(R.id.tv_report_empty).setVisibility(View.GONE);
        }

        // The arrows become INVISIBLE rather than GONE, so the header keeps its layout when an end
        // of the range is reached.
        if (mCurDepoch > initialDepoch) {
            findViewById(R.id.sib_report_prev).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.sib_report_prev).setVisibility(View.INVISIBLE);
        }

        if (mCurDepoch < curDepoch) {
            findViewById(R.id.sib_report_next).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.sib_report_next).setVisibility(View.INVISIBLE);
        }

        updateDayPercent();
        updateReportList();
    }

    private void updateDayPercent() {
        DataController.major(this).queryDayPercent(mCurDepoch, percent -> {
            mCurPercent = percent;
            log("mCurPercent " + mCurPercent);
            TextView tvDay = findViewById(R.id.tv_report_day);
            tvDay.setText(STimestamp.getDepochDateString(mCurDepoch, false));
            TextView tvPercent = findViewById(R.id.tv_report_percent);
            tvPercent.setText(mCurPercent + "%");
            View layoutCompl = findViewById(R.id.lay_report_compl_bg);
            View layoutComplFg = findViewById(R.id.lay_report_compl_fg);
            // Width and heights of zero mean the views are not measured yet, and a width read now
            // would give a zero-wide bar.
            if ((layoutCompl.getWidth() > 0) && (layoutCompl.getHeight() > 0) &&
                    (layoutComplFg.getHeight() > 0)) {
                mLayoutPending = false;
                updatePercentBar();
            } else {
                // Bar not measured yet: draw it once the layout has a size
                mLayoutPending = true;
                layoutCompl.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                    if (mLayoutPending && (v.getWidth() > 0) && (v.getHeight() > 0)) {
                        mLayoutPending = false;
                        updatePercentBar();
                    }
                });
            }
        });
    }

    private void updateReportList() {
        DataController.major(this).queryReports(mCurDepoch, records -> {
            List<ReportListView.ItemData> items = new ArrayList<>();
            // A null result is treated as no records, so the list shows its empty hint.
            if (records != null) {
                for (Report r : records) {
                    items.add(new ReportListView.ItemData(r));
                }
            }
            ReportListView listView = findViewById(R.id.slv_report_list);
            listView.setData(items);
        });
    }

    private void updatePercentBar() {
        // Posts the resize 30 ms later instead of applying it here; the runnable reads the
        // background width when it runs.
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUpdatePercentBar, 30);
    }

    private void askRemoveItem(SListView.Item item) {
        final ReportListView.ItemData data = ReportListView.getData(item);
        Report rpt = (data != null) ? data.rpt : null;
        // Rows without a Report get no prompt.
        if (rpt == null) return;

        SPromptWindow promptWin = new SPromptWindow(this);
        promptWin.setupButtons(getString(R.string.slib_ok), 1,
                getString(R.string.slib_cancel), 1);
        promptWin.setOnWindowClosed(result -> {
            // Only result 1 removes the record; on completion the service notification, the
            // widgets and this screen are refreshed, so all three show the new totals.
            if (result == 1) {
                DataController.major(this).removeRecord(rpt, () -> {
                    DataController.updateServiceNotification(this);
                    DataController.updateWidgets(this);
                    update();
                });
            }
        });
        promptWin.open(0, getString(R.string.remove_record_question), null);
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
