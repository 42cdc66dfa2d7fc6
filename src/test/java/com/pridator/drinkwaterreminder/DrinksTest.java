/*
 * Drives the water-reminder screens through Robolectric and then checks DataController's stored
 * numbers directly. Each test starts with TestSupport.newInstall() and a default time zone shifted
 * so the wall clock reads noon, and mToday is taken from that clock. UI tests tap views, step the
 * main looper in 16 ms frames and find dialogs by fragment tag. Data tests seed rows through
 * TestSupport.record and read them back with SDbQuery over a second connection to the app's
 * database file; tearDown closes that connection and restores the zone.
 */
package com.pridator.drinkwaterreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.db.SDbQuery;
import com.velsadex.slib.list.SListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Log a drink, set up a cup pad, the day report; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class DrinksTest {
    /**
     * Pad view ids in on-screen order; indexes 0 to 3 are the pad numbers that drink and the tests
     * pass.
     */
    private static final int[] PADS = {R.id.sib_main_drink_button1, R.id.sib_main_drink_button2,
            R.id.sib_main_drink_button3, R.id.sib_main_drink_button4};
    /**
     * The zone in force before setUp, restored in tearDown so later tests see the real default.
     */
    private TimeZone mZone;
    /**
     * Day number for today in the noon zone; seeded rows use offsets from it, such as mToday - 1
     * for yesterday.
     */
    private int mToday;
    /**
     * Opened lazily by db() and closed in tearDown; it stays null in tests that never read rows
     * directly.
     */
    private SQLiteDatabase mDb;

    @Before
    public void setUp() {
        TestSupport.newInstall();
        // STimestamp reads the wall clock: a zone that puts it at local noon keeps "today" from
        // turning over while a test runs.
        mZone = TimeZone.getDefault();
        // msOfDay is the current UTC time of day in ms, and an offset of noon minus that puts
        // local time at exactly 12:00. For example, at 18:00 UTC msOfDay is 64800000 and the
        // offset is -21600000, which is UTC-6 and reads 12:00.
        long msOfDay = Math.floorMod(STimestamp.getCurEpoch() * 1000, 86400000L);
        TimeZone.setDefault(new SimpleTimeZone((int) (43200000L - msOfDay), "noon"));
        // Read after the zone change, so it is the same day the app sees; drinks logged through
        // the UI are stamped 12:00, as logDrinkShowsPercentThenCongrats checks.
        mToday = STimestamp.getDepoch();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mZone);
        if (mDb != null) mDb.close();
    }

    /** Runs the main looper frame by frame: one long idleFor gives an animation a single frame. */
    private static void run(int ms) {
        // Steps in 16 ms frames and rounds up: run(20) runs two frames (32 ms) and run(600) runs
        // 38.
        for (int t = 0; t < ms; t += 16)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    private static void tap(View v) {
        v.performClick();
        run(20);
    }

    private static Dialog dialog(FragmentActivity activity, String tag) {
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Returns null once the fragment has been removed, which is how the tests assert that a
        // dialog closed.
        return f == null ? null : f.getDialog();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static int image(View v) {
        // The drawable resource id the ImageView's drawable was loaded from, so assertions can
        // compare it with R.drawable ids.
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    private static RecyclerView rows(View listView) {
        // The SListView's first child is its RecyclerView; the day report test reads child 1 as
        // the empty-list hint.
        return (RecyclerView) ((SListView) listView).getChildAt(0);
    }

    private static View cell(RecyclerView rows, int row, int id) {
        // row counts laid-out children, so it only reaches rows that are currently attached.
        return rows.getChildAt(row).findViewById(id);
    }

    /** Taps a pad, then the drink dialog's body, and waits out the grow/shrink animation. */
    private static Dialog drink(MainActivity main, int pad) {
        tap(main.findViewById(PADS[pad]));
        Dialog d = dialog(main, "DrinkDialog");
        d.findViewById(R.id.drk_dlg_lay_body).performClick();
        run(600);
        // The dialog is still open after the drink; the caller decides whether to tap the body
        // again, which closes it, or use the dialog's buttons.
        return d;
    }

    /** The app's database through slib's query builder. */
    private SDbQuery db() {
        if (mDb == null) {
            // major() runs first so the app's helper has created or upgraded the file before it is
            // opened here, because OPEN_READWRITE alone does not create a missing file.
            DataController.major(RuntimeEnvironment.getApplication());
            mDb = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                    .getDatabasePath("slf.qwater").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        }
        // A new SDbQuery for each call, all over the one shared connection.
        return new SDbQuery(mDb);
    }

    private List<String> stored(int depoch, String col) {
        List<String> out = new ArrayList<>();
        // The rows of one day in id order, which is insertion order, read as strings; the list is
        // empty when the day has no rows.
        for (HashMap<String, String> row : db().table("records").where("depoch", "=", "" + depoch)
                .orderBy("id", "asc").get())
            out.add(row.get(col));
        return out;
    }

    @Test
    public void logDrinkShowsPercentThenCongrats() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With a 1000 ml goal, the 400 ml pad gives 40%, and the third drink reaches 1200 ml, past
        // the goal.
        Configs.setDailyGoal(1000);
        tap(main.findViewById(PADS[2]));
        Dialog d = dialog(main, "DrinkDialog");
        assertEquals(R.drawable.img_cup_c, image(d.findViewById(R.id.drk_dlg_iv_icon)));
        assertEquals("400ml", text(d.findViewById(R.id.drk_dlg_tv_msg)));
        assertEquals("Tap to drink", text(d.findViewById(R.id.drk_dlg_tv_hint)));
        assertTrue(text(d.findViewById(R.id.drk_dlg_tv_tip)).startsWith("Tip: "));
        d.findViewById(R.id.drk_dlg_lay_body).performClick();
        run(600);
        // 400 of 1000 ml.
        assertEquals("Completed 40%", text(d.findViewById(R.id.drk_dlg_tv_hint)));
        // Waits for the main screen's level to rise before reading it.
        run(1100);
        assertEquals("400ml", TestSupport.text(main, R.id.tv_main_current));
        int height = main.findViewById(R.id.lay_main_data).getHeight();
        assertTrue(height > 0);
        // The water bar's height is 40% of the data area's, for example 200 px in a 500 px area.
        assertEquals(height * 40 / 100, main.findViewById(R.id.lay_main_water_bar).getHeight());
        assertEquals("400ml", TestSupport.text(main, R.id.tv_main_prev));
        // 12:00 comes from the noon zone set in setUp.
        assertEquals("Last drink 12:00", TestSupport.text(main, R.id.tv_main_prev_time));
        assertEquals("14:05", TestSupport.text(main, R.id.tv_main_next));
        tap(d.findViewById(R.id.drk_dlg_sib_close));
        assertNull(dialog(main, "DrinkDialog"));

        // A body tap after the drink closes; at the goal the congrats page offers the statistics.
        tap(drink(main, 2).findViewById(R.id.drk_dlg_lay_body));
        assertNull(dialog(main, "DrinkDialog"));
        d = drink(main, 2);
        // The third drink reaches 1200 of 1000 ml, so the dialog turns to the congrats page.
        assertEquals("Well done!", text(d.findViewById(R.id.drk_dlg_tv_msg)));
        assertEquals(R.drawable.img_congrats, image(d.findViewById(R.id.drk_dlg_iv_icon)));
        tap(d.findViewById(R.id.drk_dlg_stb_stat));
        assertNull(dialog(main, "DrinkDialog"));
        assertEquals("1200ml", TestSupport.text(main, R.id.tv_main_current));
        // The stat button starts StatActivity from main, which shows up as the next started
        // intent.
        assertEquals(StatActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void setUpCupPad() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A long press opens the cup setup for that pad instead of the drink dialog.
        main.findViewById(PADS[0]).performLongClick();
        run(20);
        Dialog d = dialog(main, "CupSetupDialog");
        assertEquals("Choose a cup", text(d.findViewById(R.id.cup_dlg_tv_title)));
        RecyclerView grid = rows(d.findViewById(R.id.cup_dlg_slv1));
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Twelve icons in four columns, and only the icon pad 0 uses is marked as selected.
        assertEquals(12, grid.getChildCount());
        for (int i = 0; i < 12; i++)
            assertEquals(i == 0, cell(grid, i, R.id.item_v_sel).getVisibility() == View.VISIBLE);

        // Picking icon 7 moves to the amount page, preset to that icon's 150 ml.
        tap(grid.getChildAt(7));
        assertEquals("Choose the amount", text(d.findViewById(R.id.cup_dlg_tv_title)));
        NumberPicker picker = d.findViewById(R.id.cup_dlg_snp_amount);
        String[] labels = picker.getDisplayedValues();
        assertEquals("150ml", labels[picker.getValue() - picker.getMinValue()]);
        assertEquals("100ml", labels[0]);
        assertEquals("1200ml", labels[picker.getMaxValue() - picker.getMinValue()]);
        // What a turn of the wheel to 330 ml reports.
        picker.setValue(33);
        // setValue does not call the change listener, so the test calls it directly; values step
        // in 10 ml, so 15 was 150 ml and 33 is 330 ml.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 15, 33);
        // Tapping the title confirms and closes the setup, and the pad then shows the new amount
        // and the chosen icon's image.
        tap(d.findViewById(R.id.cup_dlg_lay_title));
        assertNull(dialog(main, "CupSetupDialog"));
        assertEquals("330", TestSupport.text(main, R.id.tv_main_drink_button1));
        assertEquals(R.drawable.img_cup_h, image(main.findViewById(PADS[0])));

        // The drink dialog's edit button opens the setup of its pad.
        tap(main.findViewById(PADS[1]));
        // Edit closes the drink dialog and opens the setup for pad 1 with its icon, cell 1,
        // selected.
        tap(dialog(main, "DrinkDialog").findViewById(R.id.drk_dlg_sib_edit));
        assertNull(dialog(main, "DrinkDialog"));
        grid = rows(dialog(main, "CupSetupDialog").findViewById(R.id.cup_dlg_slv1));
        assertEquals(View.VISIBLE, cell(grid, 1, R.id.item_v_sel).getVisibility());
    }

    @Test
    public void dayReportListsAndRemovesDrinks() {
        // With no records, the report shows the empty text and hides the list.
        ReportActivity none = Robolectric.buildActivity(ReportActivity.class).setup().get();
        assertEquals(View.VISIBLE, none.findViewById(R.id.tv_report_empty).getVisibility());
        assertEquals(View.GONE, none.findViewById(R.id.slv_report_list).getVisibility());

        // The second argument is the clock in minutes (720 shows as 12:00, 480 as 08:00), the
        // fifth is the stored day sum and the sixth the streak, as stored() reads them back in the
        // data tests.
        TestSupport.record(mToday - 2, 600, 500, 2000, 500, 1);
        TestSupport.record(mToday, 720, 400, 2000, 550, 1);
        TestSupport.record(mToday, 480, 150, 2000, 150, 1);
        // Foreground notifications are on, so removing a record posts the one notification counted
        // at the end.
        Configs.setForegroundNotifyEnabled(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tapping the last-drink area starts ReportActivity, and its intent is replayed into a
        // second controller.
        main.findViewById(R.id.lay_main_prev).performClick();
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        run(100);
        SListView listView = report.findViewById(R.id.slv_report_list);
        RecyclerView list = rows(listView);
        assertEquals(2, list.getChildCount());
        // Rows run earliest first: 08:00, then the 400 ml drink at 12:00.
        assertEquals("08:00", text(cell(list, 0, R.id.item_tv_clock)));
        assertEquals("400ml", text(cell(list, 1, R.id.item_tv_ml)));
        assertEquals(R.drawable.img_cup_b, image(cell(list, 1, R.id.item_iv_cup)));
        assertEquals(STimestamp.getDepochDateString(mToday, false), TestSupport.text(report, R.id.tv_report_day));
        // The day's last sum over 2000: 550 / 2000 = 27.5, shown as 27%.
        assertEquals("27%", TestSupport.text(report, R.id.tv_report_percent));
        int barWidth = report.findViewById(R.id.lay_report_compl_bg).getWidth();
        assertTrue(barWidth > 0);
        assertEquals(barWidth * 27 / 100, report.findViewById(R.id.lay_report_compl_fg).getWidth());
        // Next is hidden on today because there is no later day to show.
        assertEquals(View.INVISIBLE, report.findViewById(R.id.sib_report_next).getVisibility());

        // A day without drinks shows the list's empty hint; the first day with data stops prev.
        tap(report.findViewById(R.id.sib_report_prev));
        // Yesterday has no rows, so it shows 0% and the list's hint child appears instead of rows.
        assertEquals("0%", TestSupport.text(report, R.id.tv_report_percent));
        assertEquals(0, list.getChildCount());
        assertEquals("No records for this day", text(listView.getChildAt(1)));
        assertEquals(View.VISIBLE, listView.getChildAt(1).getVisibility());
        tap(report.findViewById(R.id.sib_report_prev));
        // Two days back: 500 / 2000 = 25%, and prev hides because no earlier day has records.
        assertEquals("25%", TestSupport.text(report, R.id.tv_report_percent));
        assertEquals(1, list.getChildCount());
        assertEquals(View.INVISIBLE, report.findViewById(R.id.sib_report_prev).getVisibility());
        // This tap lands on the hidden prev button and must not change the day, so the two next
        // taps bring the report back to today with its two rows.
        tap(report.findViewById(R.id.sib_report_prev));
        tap(report.findViewById(R.id.sib_report_next));
        tap(report.findViewById(R.id.sib_report_next));

        // Deleting asks first: cancel keeps the row, OK removes it and lowers the later total.
        tap(cell(list, 0, R.id.item_iv_del));
        // The confirmation is a platform AlertDialog, found as the latest one shown.
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Remove this record?", shadowOf(ask).getMessage().toString());
        tap(ask.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(2, list.getChildCount());
        NotificationManager nm = report.getSystemService(NotificationManager.class);
        // Clears notifications first, so the count at the end holds only what the removal posted.
        nm.cancelAll();
        tap(cell(list, 0, R.id.item_iv_del));
        tap(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(1, list.getChildCount());
        // The 08:00 row is gone and the 12:00 row's sum drops from 550 to 400, which is 20% of
        // 2000.
        assertEquals("12:00", text(cell(list, 0, R.id.item_tv_clock)));
        assertEquals("20%", TestSupport.text(report, R.id.tv_report_percent));
        assertEquals(1, shadowOf(nm).size());
    }

    @Test
    public void levelAndWavesSettleWhenTheScreenPausesMidRise() {
        // The controller is kept so the test can pause and resume the activity.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        Configs.setDailyGoal(1000);
        // First drink: 400 of 1000 ml, closed with a body tap, then 1100 ms to let the level
        // settle.
        tap(drink(main, 2).findViewById(R.id.drk_dlg_lay_body));
        run(1100);
        // A second drink redraws while the waves play, and the screen pauses while the bar rises.
        drink(main, 2);
        c.pause();
        View wave = main.findViewById(R.id.lay_main_wave_a);
        float x = wave.getTranslationX();
        // While the activity is paused, the wave's horizontal offset must not move for 500 ms.
        run(500);
        assertEquals(x, wave.getTranslationX(), 0);
        c.resume();
        run(1100);
        // After resuming, the bar finishes its rise at full scale and the wave rests at zero
        // vertical offset.
        assertEquals(1, main.findViewById(R.id.lay_main_water_bar).getScaleY(), 0);
        assertEquals(0, wave.getTranslationY(), 0);
    }

    @Test
    public void addRecordKeepsRunningSumAndStreak() {
        // Each callback result is read right after its call, so the callbacks must have run by the
        // time each call returns.
        DataController dc = DataController.major(RuntimeEnvironment.getApplication());
        List<Integer> totals = new ArrayList<>();
        // No drink yesterday: the streak starts again at 1, whatever came before.
        TestSupport.record(mToday - 2, 600, 2000, 2000, 2000, 7);
        // The day sum starts at the drink itself: 250.
        dc.addRecord(0, 250, 2000, totals::add);
        // Yesterday at 4: today's drinks carry 5, each with the day's sum so far.
        TestSupport.record(mToday - 1, 600, 300, 2000, 300, 4);
        TestSupport.record(mToday - 1, 700, 500, 2000, 800, 4);
        // 250 plus 400 gives 650, and 100 more gives 750; the first row keeps streak 1 even after
        // yesterday's rows appear.
        dc.addRecord(2, 400, 2000, totals::add);
        dc.addRecord(1, 100, 2000, totals::add);
        assertEquals(List.of(250, 650, 750), totals);
        assertEquals(List.of("250", "650", "750"), stored(mToday, "daySum"));
        assertEquals(List.of("1", "5", "5"), stored(mToday, "combo"));
    }

    @Test
    public void removeRecordLowersLaterSumsOfTheDay() {
        TestSupport.record(mToday - 1, 600, 250, 2000, 250, 1);
        TestSupport.record(mToday, 480, 150, 2000, 150, 2);
        TestSupport.record(mToday, 600, 250, 2000, 400, 2);
        TestSupport.record(mToday, 720, 400, 2000, 800, 2);
        DataController dc = DataController.major(RuntimeEnvironment.getApplication());
        List<Report> reports = new ArrayList<>();
        // Reports come back in clock order, so index 1 is the 10:00 drink of 250 ml.
        dc.queryReports(mToday, reports::addAll);
        assertEquals(600, reports.get(1).clock);
        dc.removeRecord(reports.get(1), () -> { });
        // Only the later row of the same day drops by 250 (800 becomes 550, 150 stays), and
        // yesterday's 250 is untouched.
        assertEquals(List.of("150", "550"), stored(mToday, "daySum"));
        assertEquals(List.of("250"), stored(mToday - 1, "daySum"));
    }

    @Test
    public void removeRecordLowersLaterStreaksOnlyOnceItsDayIsEmpty() {
        TestSupport.record(mToday - 1, 550, 250, 2000, 250, 1);
        TestSupport.record(mToday - 1, 1290, 300, 2000, 550, 1);
        TestSupport.record(mToday, 480, 150, 2000, 150, 2);
        TestSupport.record(mToday, 600, 250, 2000, 400, 2);
        DataController dc = DataController.major(RuntimeEnvironment.getApplication());
        List<Report> reports = new ArrayList<>();
        dc.queryReports(mToday - 1, reports::addAll);
        // Yesterday keeps its 09:10 drink after its 21:30 one goes: today's streak stays.
        dc.removeRecord(reports.get(1), () -> { });
        assertEquals(List.of("2", "2"), stored(mToday, "combo"));
        // Removing the last of yesterday's rows empties that day, so the streak in every one of
        // today's rows falls from 2 to 1.
        dc.removeRecord(reports.get(0), () -> { });
        assertEquals(List.of("1", "1"), stored(mToday, "combo"));
    }

    @Test
    public void dayPercentIsCappedAt100() {
        TestSupport.record(mToday - 1, 600, 1500, 2000, 1500, 1);
        TestSupport.record(mToday - 1, 700, 1000, 2000, 2500, 1);
        TestSupport.record(mToday, 600, 750, 2000, 750, 2);
        DataController dc = DataController.major(RuntimeEnvironment.getApplication());
        List<Integer> percents = new ArrayList<>();
        // Yesterday's 2500 of 2000 would be 125% and is capped at 100; today's 750 / 2000 = 37.5
        // shows as 37; two days back has no rows and gives 0.
        for (int day : new int[] {mToday - 1, mToday, mToday - 2})
            dc.queryDayPercent(day, percents::add);
        assertEquals(List.of(100, 37, 0), percents);
    }

    @Test
    public void tapOnEmptyPadOpensSetupInsteadOfDrink() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Pad 3 starts empty, with no amount and the placeholder image.
        assertEquals("", TestSupport.text(main, R.id.tv_main_drink_button4));
        assertEquals(R.drawable.img_cup_more, image(main.findViewById(PADS[3])));
        // A tap on an empty pad goes straight to setup.
        tap(main.findViewById(PADS[3]));
        assertNull(dialog(main, "DrinkDialog"));
        Dialog d = dialog(main, "CupSetupDialog");
        tap(rows(d.findViewById(R.id.cup_dlg_slv1)).getChildAt(3));
        tap(d.findViewById(R.id.cup_dlg_lay_title));
        // Once set up, the pad drinks: icon 3 with its default 250 ml.
        assertEquals("250", TestSupport.text(main, R.id.tv_main_drink_button4));
        tap(main.findViewById(PADS[3]));
        assertNull(dialog(main, "CupSetupDialog"));
        d = dialog(main, "DrinkDialog");
        assertEquals("250ml", text(d.findViewById(R.id.drk_dlg_tv_msg)));
        assertEquals(R.drawable.img_cup_d, image(d.findViewById(R.id.drk_dlg_iv_icon)));
    }
}
