/*
 * Shows drinking statistics on three pager pages: week, month and year. The page position drives
 * both the highlighted nav tab and the index passed to ShareActivity. A handler creates the
 * ViewPager2 10 ms after onCreate, and onDestroy cancels that post if it is still pending and
 * unregisters the page callback. onResume and every page selection call updateNav, which recolors
 * the tabs and rewires their click listeners. setDepochRange stores each page's day range for
 * share to send, and getInitialDepoch and getRecentDepoch supply day numbers with fallbacks to
 * today.
 */
package com.pridator.drinkwaterreminder;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.core.SHandler;

public class StatActivity extends SActivityBase {
    private static final String TAG = "StatActivity";
    private static final boolean DEBUG = false;
    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    /**
     * The two arrays are parallel: entry i is both tab i and pager position i. getItemCount uses
     * the text array while the range arrays are sized from the layout array, so both arrays need
     * the same length.
     */
    private static final int[] TV_NAV_IDS = { R.id.tv_stat_week, R.id.tv_stat_month, R.id.tv_stat_year };
    private static final int[] LAY_NAV_IDS = { R.id.lay_stat_week, R.id.lay_stat_month, R.id.lay_stat_year };

    private SHandler mHandler;

    private ViewPager2 mViewPager;
    private int mCurPageIndex = 0;
    /**
     * A page's range stays 0 until setDepochRange is called for it.
     */
    private final int[] mDepochStarts = new int[LAY_NAV_IDS.length];
    private final int[] mDepochEnds = new int[LAY_NAV_IDS.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        containInterstitialAds = true;

        setContentView(R.layout.activity_stat, R.id.stat_main_view);

        findViewById(R.id.sib_stat_back).setOnClickListener(v -> finish());
        findViewById(R.id.sib_stat_share).setOnClickListener(v -> share());

        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableInitViewPager, 10);
    }

    @Override
    protected void onResume() {
        super.onResume();

        update();
    }

    @Override
    protected void onDestroy() {
        if (mViewPager != null) {
            mViewPager.unregisterOnPageChangeCallback(mPageChangeCallback);
        }
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableInitViewPager);
            mHandler = null;
        }

        super.onDestroy();
    }

    /**
     * mHandler is cleared when the post runs, so onDestroy skips removing a runnable that has
     * already run.
     */
    private final Runnable mRunnableInitViewPager = () -> {
        mHandler = null;
        initViewPager();
    };

    private void initViewPager() {
        mViewPager = findViewById(R.id.vp_stat_frame);

        // A limit of 1 keeps the adjacent pages created while another page is shown.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.registerOnPageChangeCallback(mPageChangeCallback);

        PagerAdapter pagerAdapter = new PagerAdapter(this);
        mViewPager.setAdapter(pagerAdapter);
    }

    private class PagerAdapter extends FragmentStateAdapter {
        public PagerAdapter(SActivityBase activity) {
            super(activity);
        }

        @Override
        public Fragment createFragment(int position) {
            log("createFragment position " + position);
            return createSubPage(position);
        }

        @Override
        public int getItemCount() {
            log("getItemCount");
            return TV_NAV_IDS.length;
        }
    }

    private final ViewPager2.OnPageChangeCallback mPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            log("onPageScrolled: " + position + "," + positionOffset + "," + positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            log("onPageSelected: " + position);
            mCurPageIndex = position;
            updateNav();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            log("onPageScrollStateChanged: " + state);
        }
    };

    private void update() {
        updateNav();
        updateCombo();
    }

    private void updateNav() {
        final int nonSelColor = ContextCompat.getColor(this, R.color.colorMinorText);
        final int selColor = ContextCompat.getColor(this, R.color.colorMajorText);

        for (int i = 0; i < TV_NAV_IDS.length; i++) {
            final TextView tv = findViewById(TV_NAV_IDS[i]);
            final View lay = findViewById(LAY_NAV_IDS[i]);
            // The selected tab has no click listener, so tapping it does nothing. The other tabs
            // jump to their page. INVISIBLE keeps the indicator's space, so the row doesn't shift.
            if (i == mCurPageIndex) {
                tv.setTextColor(selColor);
                tv.setOnClickListener(null);

                lay.setVisibility(View.VISIBLE);
            } else {
                tv.setTextColor(nonSelColor);

                final int index = i;
                tv.setOnClickListener(v -> {
                    if (mViewPager != null) {
                        mViewPager.setCurrentItem(index);
                    }
                });

                lay.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void updateCombo() {
        DataController.major(this).queryCombo(combo -> {
            ((TextView) findViewById(R.id.tv_stat_cur_combo)).setText(combo.cur + getString(R.string.slib_unit_day));
            ((TextView) findViewById(R.id.tv_stat_top_combo)).setText(combo.max + getString(R.string.slib_unit_day));
        });
    }

    private Fragment createSubPage(int position) {
        // These positions must match ShareActivity's index: 1 is monthly, 2 is yearly and anything
        // else is weekly.
        switch (position) {
            case 1:
                return StatMonthlyFragment.newInstance();
            case 2:
                return StatYearlyFragment.newInstance();
            default:
                return StatWeeklyFragment.newInstance();
        }
    }

    void setDepochRange(int index, int start, int end) {
        // An index outside the range arrays is ignored.
        if ((index < 0) || (index >= mDepochStarts.length)) {
            return;
        }

        mDepochStarts[index] = start;
        mDepochEnds[index] = end;
    }

    private void share() {
        int pageIndex = 0;
        int start = mDepochStarts[pageIndex];
        int end = mDepochEnds[pageIndex];

        // share uses page 0's range unless the current page is a valid non-zero index.
        // mCurPageIndex itself is sent as the page index.
        if ((mCurPageIndex > 0) && (mCurPageIndex < mDepochStarts.length)) {
            pageIndex = mCurPageIndex;
            start = mDepochStarts[pageIndex];
            end = mDepochEnds[pageIndex];
        }

        ShareActivity.startActivityForResult(this, mCurPageIndex, start, end);
    }

    int getInitialDepoch() {
        final int depoch = DataController.major(this).getInitialDepoch();
        // When no initial day is recorded, today's day number is returned.
        if (STimestamp.isDepNull(depoch)) {
            return STimestamp.getDepoch();
        }

        return depoch;
    }

    int getRecentDepoch() {
        final int depochNow = STimestamp.getDepoch();
        final int depochLast = DataController.major(this).getLastDepoch();

        // The later of today and the last recorded day wins, so a last day after today is returned
        // unchanged.
        if (depochNow > depochLast) {
            return depochNow;
        }

        return depochLast;
    }
}
