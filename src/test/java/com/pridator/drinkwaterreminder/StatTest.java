/*
 * Checks the statistics screen by writing drink rows straight into the database with
 * TestSupport.record, opening the screen from the main screen's button, and walking its week,
 * month and year pages with the tab and prev/next buttons. Each page is read through its texts and
 * through its chart values, which bars pulls from StatBarChart's private fields. Share pages are
 * opened from the page in view and must match it. Day numbers from day() and the field today are
 * treated as one count of days, so they can be subtracted and used to move Robolectric's clock.
 * Waiting is done by frames(), which advances the clock that the paused choreographer draws by.
 */
package com.pridator.drinkwaterreminder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.velsadex.slib.calendar.STimestamp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Arrays;

/**
 * The statistics screen (week, month and year pages, streaks) and the share page made from it.
 */
@RunWith(RobolectricTestRunner.class)
public class StatTest {
    /**
     * Current day as STimestamp.getDepoch counts it, read once in setUp; the share test subtracts
     * day() values from it.
     */
    private int today;

    @Before
    public void setUp() {
        TestSupport.newInstall();
        today = STimestamp.getDepoch();
    }

    @Test
    public void statisticsShowWeekMonthAndYear() {
        // Each row is day, clock 600 (minutes, so 10:00), ml, goal, daySum and combo. The expected
        // streaks follow the stored combo values: the largest is 3 and today's row holds 1, while
        // counting met goals alone would give no run longer than 1 here.
        TestSupport.record(day(2025, 3, 30), 600, 2500, 2000, 2500, 1);
        TestSupport.record(day(2025, 3, 31), 600, 1000, 2000, 1000, 2);
        TestSupport.record(day(2025, 4, 1), 600, 1500, 1500, 1500, 3);
        TestSupport.record(today, 600, 700, 2000, 700, 1);
        StatActivity stat = openStat();
        assertEquals("1 days", TestSupport.text(stat, R.id.tv_stat_cur_combo));
        assertEquals("3 days", TestSupport.text(stat, R.id.tv_stat_top_combo));

        // This week: today only, averaged over seven days, 700 short of its goal.
        assertEquals(View.VISIBLE, stat.findViewById(R.id.lay_stat_week).getVisibility());
        // Only today's row falls in the current week, so the week total is 700, 700 / 7 gives the
        // 100 ml average, and with 700 under 2000 there is no goal day.
        assertEquals("700ml", TestSupport.text(stat, R.id.tv_swk_total));
        // A positive height shows the page was laid out by the frames openStat ran, not only
        // filled in.
        assertTrue(stat.findViewById(R.id.tv_swk_total).getHeight() > 0);
        assertEquals("100ml", TestSupport.text(stat, R.id.tv_swk_avg));
        assertEquals("0 days", TestSupport.text(stat, R.id.tv_swk_acc));
        int[] week = new int[7];
        // The chart has one slot per weekday, indexed by getDepochWeekday, so only today's slot
        // holds 700.
        week[STimestamp.getDepochWeekday(today)] = 700;
        assertArrayEquals(week, bars(stat, R.id.sbc_swk_bar_chart));
        assertEquals(View.VISIBLE, stat.findViewById(R.id.sib_swk_prev).getVisibility());
        // The current week is the newest page, so next is hidden, while prev stays because older
        // rows exist.
        assertEquals(View.INVISIBLE, stat.findViewById(R.id.sib_swk_next).getVisibility());

        tab(stat, R.id.tv_stat_month, 1);
        assertEquals(View.INVISIBLE, stat.findViewById(R.id.lay_stat_week).getVisibility());
        // back taps prev until the March page is in view; its total 3500 is 2500 + 1000, and 3500
        // / 31 = 112.9 is shown as 112, so the fraction is dropped.
        back(stat, R.id.sib_smt_prev, R.id.tv_smt_title, "2025-03");
        assertEquals("3500ml", TestSupport.text(stat, R.id.tv_smt_total));
        assertEquals("112ml", TestSupport.text(stat, R.id.tv_smt_avg));
        // Only the 2500 day reached its 2000 goal; the 1000 day did not.
        assertEquals("1 days", TestSupport.text(stat, R.id.tv_smt_acc));
        int[] march = bars(stat, R.id.sbc_smt_bar_chart);
        // One bar per day of the month, bar i being day i + 1, so the 30th and 31st sit at 29 and
        // 30.
        assertEquals(31, march.length);
        assertEquals(2500, march[29]);
        assertEquals(1000, march[30]);
        // March holds the earliest row, so there is no page before it and prev is hidden.
        assertEquals(View.INVISIBLE, stat.findViewById(R.id.sib_smt_prev).getVisibility());
        stat.findViewById(R.id.sib_smt_next).performClick();
        assertEquals("2025-04", TestSupport.text(stat, R.id.tv_smt_title));
        assertEquals("1500ml", TestSupport.text(stat, R.id.tv_smt_total));

        tab(stat, R.id.tv_stat_year, 2);
        back(stat, R.id.sib_syr_prev, R.id.tv_syr_title, "2025");
        // The year sums the three stored days, 2500 + 1000 + 1500 = 5000; 5000 / 365 = 13.7 shows
        // as 13, and two days, the 2500 and the 1500, met their goals.
        assertEquals("5000ml", TestSupport.text(stat, R.id.tv_syr_total));
        assertEquals("13ml", TestSupport.text(stat, R.id.tv_syr_avg));
        assertEquals("2 days", TestSupport.text(stat, R.id.tv_syr_acc));
        // Each year bar is a month's total over that month's day count: March 3500 / 31 = 112 and
        // April 1500 / 30 = 50. Java's integer division gives the same as the truncated floats
        // bars returns.
        assertArrayEquals(new int[] {0, 0, 3500 / 31, 1500 / 30, 0, 0, 0, 0, 0, 0, 0, 0},
                bars(stat, R.id.sbc_syr_bar_chart));
        assertEquals(View.INVISIBLE, stat.findViewById(R.id.sib_syr_prev).getVisibility());
        assertEquals(View.VISIBLE, stat.findViewById(R.id.sib_syr_next).getVisibility());

        // Returning to the first tab checks page 0 and the week mark again after the other two.
        tab(stat, R.id.tv_stat_week, 0);
    }

    /**
     * instrumentedPackages lets Robolectric rewrite the calendar classes so that their clock reads
     * follow ShadowSystemClock, which is moved by the gap between the wanted day and the current
     * one. Every page of the latest day starts on that day, and the row a month earlier gives prev
     * a page to go to, so backAndForth can leave and come back.
     */
    @Test
    @Config(instrumentedPackages = "com.velsadex.slib.calendar")
    public void nextReachesThePageThatTheLatestDayStarts() {
        // Robolectric's clock moves to Sunday 2034-01-01, which starts a week, a month and a year.
        ShadowSystemClock.advanceBy(Duration.ofDays(day(2034, 1, 1) - STimestamp.getDepoch()));
        TestSupport.record(day(2033, 12, 1), 600, 500, 2000, 500, 1);
        TestSupport.record(day(2034, 1, 1), 600, 500, 2000, 500, 1);
        StatActivity stat = openStat();
        // The week starting on 1 January is week 1 of the new year.
        backAndForth(stat, R.id.sib_swk_prev, R.id.sib_swk_next, R.id.tv_swk_title, "Week 1, 2034");
        tab(stat, R.id.tv_stat_month, 1);
        backAndForth(stat, R.id.sib_smt_prev, R.id.sib_smt_next, R.id.tv_smt_title, "2034-01");
        tab(stat, R.id.tv_stat_year, 2);
        backAndForth(stat, R.id.sib_syr_prev, R.id.sib_syr_next, R.id.tv_syr_title, "2034");
    }

    @Test
    public void shareSendsThePageInView() {
        TestSupport.record(today, 600, 700, 2000, 700, 1);
        // One day with the app: the share page shows the logo text instead.
        ShareActivity share = share(openStat());
        assertEquals("Drink Water Reminder", TestSupport.text(share, R.id.slib_tv_share_info));
        // With only today's row, the share page copies the total of the week page in view.
        assertEquals("700ml", TestSupport.text(share, R.id.tv_share_total));

        TestSupport.record(day(2025, 3, 30), 600, 2500, 2000, 2500, 1);
        TestSupport.record(day(2025, 3, 31), 600, 1000, 2000, 1000, 2);
        // openStat builds a new main and statistics screen, so the two rows added since are read.
        StatActivity stat = openStat();
        tab(stat, R.id.tv_stat_month, 1);
        back(stat, R.id.sib_smt_prev, R.id.tv_smt_title, "2025-03");
        // Shared from the March month page, the title, totals, goal days and bars are the month
        // page's, while the streaks cover every row.
        share = share(stat);
        assertEquals("2025-03", TestSupport.text(share, R.id.tv_share_title));
        assertEquals("3500ml", TestSupport.text(share, R.id.tv_share_total));
        assertEquals("112ml", TestSupport.text(share, R.id.tv_share_avg));
        assertEquals("1 days", TestSupport.text(share, R.id.tv_share_acc));
        assertArrayEquals(bars(stat, R.id.sbc_smt_bar_chart), bars(share, R.id.sbc_share_bar_chart));
        assertEquals("1 days", TestSupport.text(share, R.id.tv_share_cur_combo));
        // Top streak 2 is the largest stored combo among the rows, and today's row gives the
        // current 1.
        assertEquals("2 days", TestSupport.text(share, R.id.tv_share_top_combo));
        // Days are counted inclusively from the earliest row: a first day ten days before today
        // gives 11.
        assertEquals("With you for " + (today - day(2025, 3, 30) + 1) + " days",
                TestSupport.text(share, R.id.slib_tv_share_info));

        // The share button starts a chooser that wraps an ACTION_SEND intent, read back from
        // EXTRA_INTENT.
        share.findViewById(R.id.slib_stb_share).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        // Only the URI's last segment is used, to find the file under the cache directory.
        Uri png = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The provider's cache-path "slib_share" holds the file (opening the URI needs java.io opened to Robolectric).
        Bitmap page = BitmapFactory.decodeFile(new File(share.getCacheDir(), "slib_share/" + png.getLastPathSegment()).getPath());
        // decodeFile returns null when the file is missing or is not a readable image, so a
        // non-null bitmap of positive size shows that the page was written.
        assertNotNull(page);
        assertTrue(page.getWidth() > 0 && page.getHeight() > 0);
    }

    /**
     * Below 10000 ml the value stays in ml. Up to 999999 it is litres with one decimal, cut rather
     * than rounded (12399 gives 12.3, 999999 gives 999.9). From 1000000 it is kilolitres with two
     * decimals, also cut (12345678 gives 12.34).
     */
    @Test
    public void capacityStringRanges() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("0ml", StatInfo.getCapacityString(c, 0));
        assertEquals("9999ml", StatInfo.getCapacityString(c, 9999));
        assertEquals("10.0L", StatInfo.getCapacityString(c, 10000));
        assertEquals("12.3L", StatInfo.getCapacityString(c, 12399));
        assertEquals("999.9L", StatInfo.getCapacityString(c, 999999));
        assertEquals("1.00kL", StatInfo.getCapacityString(c, 1000000));
        assertEquals("1.05kL", StatInfo.getCapacityString(c, 1050000));
        assertEquals("12.34kL", StatInfo.getCapacityString(c, 12345678));
    }

    @Test
    public void weeksAreNumberedAcrossYearEnds() {
        // One old row keeps prev enabled back across several year ends, so back can walk from now
        // to each checked week.
        TestSupport.record(day(2022, 12, 20), 600, 500, 2000, 500, 1);
        StatActivity stat = openStat();
        // The week holding 1 January is week 1 of the new year, on the page and on its share page.
        back(stat, R.id.sib_swk_prev, R.id.tv_swk_title, "Week 1, 2026");
        // The share page takes the same week title.
        assertEquals("Week 1, 2026", TestSupport.text(share(stat), R.id.tv_share_title));
        stat.findViewById(R.id.sib_swk_prev).performClick();
        // The week holding 1 January 2026 starts on Sunday 28 December. The week before is the
        // last of 2025, number 52, since 2025's week 1 is the one holding its first day.
        assertEquals("Week 52, 2025", TestSupport.text(stat, R.id.tv_swk_title));
        stat.findViewById(R.id.sib_swk_next).performClick();
        assertEquals("Week 1, 2026", TestSupport.text(stat, R.id.tv_swk_title));

        // 2022 ends on a Saturday: its last week lies wholly in 2022, and 2023 begins on a Sunday.
        back(stat, R.id.sib_swk_prev, R.id.tv_swk_title, "Week 52, 2022");
        // 2022 began on a Saturday, so its week 1 ends on that day and week 2 starts the next
        // Sunday. The Sunday 50 weeks after that starts week 52, which holds the row, and the
        // Sunday after it starts week 53.
        stat.findViewById(R.id.sib_swk_next).performClick();
        assertEquals("Week 53, 2022", TestSupport.text(stat, R.id.tv_swk_title));
        assertEquals("Week 53, 2022", TestSupport.text(share(stat), R.id.tv_share_title));
        stat.findViewById(R.id.sib_swk_next).performClick();
        // After week 53 comes week 1 of 2023, which starts on 1 January itself; prev leads back to
        // week 53.
        assertEquals("Week 1, 2023", TestSupport.text(stat, R.id.tv_swk_title));
        stat.findViewById(R.id.sib_swk_prev).performClick();
        assertEquals("Week 53, 2022", TestSupport.text(stat, R.id.tv_swk_title));
    }

    @Test
    public void yearlyBarsAreMonthlyAverages() {
        // 2024 is a leap year; a day's total is its largest running sum.
        TestSupport.record(day(2024, 1, 31), 600, 3100, 2000, 3100, 1);
        // Both rows fall on the leap day and the day counts as 2900, so February's bar is 2900 /
        // 29 = 100, like January's and December's 3100 / 31 = 100.
        TestSupport.record(day(2024, 2, 29), 600, 1000, 2000, 1000, 1);
        TestSupport.record(day(2024, 2, 29), 600, 2900, 2000, 2900, 1);
        TestSupport.record(day(2024, 12, 1), 600, 3100, 2000, 3100, 1);
        StatActivity stat = openStat();
        tab(stat, R.id.tv_stat_year, 2);
        back(stat, R.id.sib_syr_prev, R.id.tv_syr_title, "2024");
        int[] months = {100, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 100};
        assertArrayEquals(months, bars(stat, R.id.sbc_syr_bar_chart));
        // The year total is 3100 + 2900 + 3100 = 9100, and 9100 / 366 = 24.9 shows as 24.
        assertEquals("9100ml", TestSupport.text(stat, R.id.tv_syr_total));
        assertEquals("24ml", TestSupport.text(stat, R.id.tv_syr_avg));
        assertArrayEquals(months, bars(share(stat), R.id.sbc_share_bar_chart));
    }

    @Test
    public void goalDayCountsAgainstThatDaysGoal() {
        // Today's goal is 2100: the first day reached its own lower goal, the second missed its higher one.
        TestSupport.record(day(2025, 6, 2), 600, 1800, 1500, 1800, 1);
        // Both days fall in the week starting Sunday 1 June, week 23 of 2025, and in the same
        // month and year. So the week, its share page, the month and the year must each give the
        // same single goal day: 1800 reached 1500, while 2200 missed 2500.
        TestSupport.record(day(2025, 6, 3), 600, 2200, 2500, 2200, 2);
        StatActivity stat = openStat();
        back(stat, R.id.sib_swk_prev, R.id.tv_swk_title, "Week 23, 2025");
        assertEquals("1 days", TestSupport.text(stat, R.id.tv_swk_acc));
        assertEquals("1 days", TestSupport.text(share(stat), R.id.tv_share_acc));
        tab(stat, R.id.tv_stat_month, 1);
        back(stat, R.id.sib_smt_prev, R.id.tv_smt_title, "2025-06");
        assertEquals("1 days", TestSupport.text(stat, R.id.tv_smt_acc));
        tab(stat, R.id.tv_stat_year, 2);
        back(stat, R.id.sib_syr_prev, R.id.tv_syr_title, "2025");
        assertEquals("1 days", TestSupport.text(stat, R.id.tv_syr_acc));
    }

    /**
     * Days since 1970-01-01, used as the same count as STimestamp's depoch; the clock move and the
     * share page's day count rely on this.
     */
    private static int day(int year, int month, int dayOfMonth) {
        return (int) LocalDate.of(year, month, dayOfMonth).toEpochDay();
    }

    /** The main screen's statistics button, then frames until the pager has built its pages. */
    private static StatActivity openStat() {
        // A new main screen is built each time, so the statistics screen reads the rows stored by
        // then.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.sib_main_stat).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        StatActivity stat = Robolectric.buildActivity(StatActivity.class, intent).setup().get();
        frames();
        return stat;
    }

    private static void frames() {
        // 30 steps of 20 ms move the clock 600 ms. With the choreographer paused by newInstall,
        // frames run only as the clock passes each 15 ms delay, so each step draws a frame and
        // runs the work posted for it.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Taps a tab and checks that its page is current and its mark alone is shown. */
    private static void tab(StatActivity stat, int tabId, int page) {
        stat.findViewById(tabId).performClick();
        frames();
        // Page index: 0 is week, 1 is month and 2 is year, matching the order of the marks below.
        assertEquals(page, ((ViewPager2) stat.findViewById(R.id.vp_stat_frame)).getCurrentItem());
        int[] marks = {R.id.lay_stat_week, R.id.lay_stat_month, R.id.lay_stat_year};
        for (int i = 0; i < marks.length; i++) {
            assertEquals(i == page ? View.VISIBLE : View.INVISIBLE, stat.findViewById(marks[i]).getVisibility());
        }
    }

    /** Taps a page's prev button until it shows the given title. */
    private static void back(StatActivity stat, int prevId, int titleId, String title) {
        // Stops after 400 taps, over seven years of weeks, so a title that never shows fails the
        // assert below instead of looping without end.
        for (int i = 0; i < 400 && !title.equals(TestSupport.text(stat, titleId)); i++) {
            stat.findViewById(prevId).performClick();
        }
        assertEquals(title, TestSupport.text(stat, titleId));
    }

    /** From the page with the title, prev leaves it; next shows, comes back, then hides. */
    private static void backAndForth(StatActivity stat, int prevId, int nextId, int titleId, String title) {
        assertEquals(title, TestSupport.text(stat, titleId));
        stat.findViewById(prevId).performClick();
        // Once the latest page is left, next must be visible; after returning it hides, since no
        // later page exists.
        assertEquals(View.VISIBLE, stat.findViewById(nextId).getVisibility());
        stat.findViewById(nextId).performClick();
        assertEquals(title, TestSupport.text(stat, titleId));
        assertEquals(View.INVISIBLE, stat.findViewById(nextId).getVisibility());
    }

    /** The statistics screen's share button, then the share page it opens, laid out. */
    private static ShareActivity share(StatActivity stat) {
        // The share button uses whichever page is in view, so callers move there first.
        stat.findViewById(R.id.sib_stat_share).performClick();
        Intent intent = shadowOf(stat).getNextStartedActivity();
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        frames();
        return share;
    }

    private static int[] bars(Activity activity, int chartId) {
        try {
            StatBarChart chart = activity.findViewById(chartId);
            // The chart keeps its values in mArrItem, of which only the first mArrItemSize count;
            // copyOf drops the rest.
            Field items = StatBarChart.class.getDeclaredField("mArrItem");
            Field size = StatBarChart.class.getDeclaredField("mArrItemSize");
            items.setAccessible(true);
            size.setAccessible(true);
            float[] values = Arrays.copyOf((float[]) items.get(chart), size.getInt(chart));
            int[] result = new int[values.length];
            for (int i = 0; i < values.length; i++) {
                // The cast truncates, so 112.9 reads as 112, which the expected integer divisions
                // match.
                result[i] = (int) values[i];
            }
            return result;
        } catch (ReflectiveOperationException e) {
            // A field that cannot be found or read fails the test as an assertion.
            throw new AssertionError(e);
        }
    }
}
