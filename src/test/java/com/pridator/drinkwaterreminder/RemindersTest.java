/*
 * Drives the reminders list, the minute alarm and DataController's notification check through
 * Robolectric, and time moves only through the helpers at and tick. setUp makes a fresh install
 * and sets the clock to 08:10 on SUNDAY, so all eight seeded reminders are still ahead. In minutes
 * of the day the seeds are 500, 600, 680, 845, 930, 1010, 1075 and 1260, and SEEDS lists them as
 * the list shows them. Tests read state back in three ways: through DataController.major(app),
 * through the shadowed NotificationManager via posted, and through the list rows via row, count
 * and shown. Every helper that clicks or moves time then idles the main looper, so posted work has
 * run before any assertion.
 */
package com.pridator.drinkwaterreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.ToneGenerator;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.info.SConfigsBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The reminders screen and reminder notifications. slib's time (STimestamp, SAlarmService)
 * is instrumented here, so it reads Robolectric's clock, which the tests move forward.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp", instrumentedPackages = {"com.velsadex.slib.calendar", "com.velsadex.slib.android"})
public class RemindersTest {
    /** 2024-10-06, a Sunday. */
    private static final int SUNDAY = 20002;
    // The eight reminders of a fresh install, in clock order, as the rows show them.
    private static final String SEEDS = "08:20,10:00,11:20,14:05,15:30,16:50,17:55,21:00";

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Each test starts from a fresh install, so reminders, settings and posted notifications
        // from earlier tests cannot leak in.
        TestSupport.newInstall();
        // 08:10 is ten minutes before the first seed; minuteTicksPostTheReminderAtItsClock counts
        // those minutes off one tick at a time.
        at(SUNDAY, 8 * 60 + 10);
    }

    @Test
    public void remindersScreenListsEditsAddsAndRemoves() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.lay_main_next).performClick();
        // The intent that the main screen's next-reminder row starts is reused below to open
        // RemindersActivity the way the app does.
        Intent toList = started(main);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.lay_set_reminders).performClick();
        assertEquals(RemindersActivity.class.getName(), started(settings).getComponent().getClassName());

        ActivityController<RemindersActivity> ctl = Robolectric.buildActivity(RemindersActivity.class, toList).setup();
        RemindersActivity act = ctl.get();
        // Nine rows: the eight seeds, then the add row.
        assertEquals(SEEDS + ",+", shown(act));
        assertEquals("Every day", text(row(act, 0), R.id.item_tv_days));

        row(act, 0).findViewById(R.id.item_sib_open).performClick();
        assertEquals(View.VISIBLE, row(act, 0).findViewById(R.id.item_lay_opened_weeks).getVisibility());
        // The first weekday box clears the lowest bit, so 0xFF becomes 0xFE; a second click sets
        // the bit again.
        row(act, 0).findViewById(R.id.item_lay_w0).performClick();
        assertEquals(0xFE, flags(500));
        row(act, 0).findViewById(R.id.item_lay_w0).performClick();
        assertEquals(0xFF, flags(500));
        // The switch clears the top bit: 0xFF becomes 0x7F, and the weekday bits stay.
        row(act, 0).findViewById(R.id.item_sis_enable).performClick();
        assertEquals(0x7F, flags(500));
        row(act, 0).findViewById(R.id.item_sib_close).performClick();
        assertEquals(View.GONE, row(act, 0).findViewById(R.id.item_lay_opened_weeks).getVisibility());

        // 08:20 moved to 10:00, which is taken: it lands on 10:01 with its flags.
        row(act, 0).findViewById(R.id.item_tv_clock).performClick();
        // The picker must open at the row's clock, 08:20. Choosing 10:00 collides with the seed at
        // 600, so the reminder is stored at 601 and keeps its 0x7F flags.
        pick(8, 20, 10, 0);
        assertEquals("10:00,10:01,11:20,14:05,15:30,16:50,17:55,21:00,+", shown(act));
        assertEquals(0x7F, flags(601));
        // Row 8 is the add row, and its picker opens at the current time, 08:10.
        row(act, 8).findViewById(R.id.item_tv_new).performClick();
        pick(8, 10, 7, 0);
        assertEquals("07:00,10:00,10:01,11:20,14:05,15:30,16:50,17:55,21:00,+", shown(act));

        row(act, 0).findViewById(R.id.item_sib_open).performClick();
        row(act, 0).findViewById(R.id.item_tv_remove).performClick();
        // Cancelling keeps all ten rows: nine reminders plus the add row.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(10, count(act));
        row(act, 0).findViewById(R.id.item_tv_remove).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("10:00,10:01,11:20,14:05,15:30,16:50,17:55,21:00,+", shown(act));

        // Back on the screen it shows what changed meanwhile; with 16 reminders the add row goes.
        for (int i = 0; i < 8; i++) DataController.major(app).addReminder(1200, null);
        // Pausing and resuming makes the screen reload a list that changed while it was in the
        // background.
        ctl.pause().resume();
        assertEquals(16, count(act));
        assertEquals("21:00", text(row(act, 15), R.id.item_tv_clock));
    }

    @Test
    public void minuteTicksPostTheReminderAtItsClock() {
        // Loads the config store before setTone, so the tone is written into it.
        SConfigsBase.load(app);
        Configs.setTone(3);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("08:20", TestSupport.text(main, R.id.tv_main_next));
        // Nine ticks move the clock through 08:11 to 08:19, and none of them reaches the 08:20
        // reminder.
        for (int m = 11; m < 20; m++) {
            tick(main);
            assertNull(posted());
        }
        // The tenth tick lands on 08:20 and posts.
        tick(main);
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("08:20 Time to drink a glass of water", posted());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
        assertEquals(ToneGenerator.TONE_PROP_PROMPT, tones.get(tones.size() - 1).type());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds() > 0);
        assertEquals("10:00", TestSupport.text(main, R.id.tv_main_next));

        // The phrase from settings is used from then on.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.lay_set_notify_phrase).performClick();
        // Hands settings the input result with request code 1, as if the text input screen had
        // returned "Drink up".
        shadowOf(settings).receiveResult(started(settings), 1, new Intent().putExtra("EXTRA_TEXT_INPUT_RESULT", "Drink up"));
        // 09:59 is chosen so the next tick lands exactly on the 10:00 reminder.
        at(SUNDAY, 9 * 60 + 59);
        tick(main);
        assertEquals("10:00 Drink up", posted());
    }

    @Test
    public void takenClockMovesToTheNextFreeMinute() {
        Robolectric.buildActivity(MainActivity.class).setup();
        DataController dc = DataController.major(app);
        // 600 is taken, so these two adds become 601 and 602. The first 1439 is free, and the
        // second wraps past midnight to 0.
        dc.addReminder(600, null);
        dc.addReminder(600, null);
        dc.addReminder(1439, null);
        dc.addReminder(1439, null);
        // Updates: to a taken clock moves on past itself; to its own clock keeps it.
        dc.updateReminder(500, 600, 0x81, null);
        dc.updateReminder(680, 680, 0x82, null);
        // 1439 and then 0 are taken, so this lands on 1. The move of 500 to 600 above went past
        // 600, 601 and 602 and landed on 603.
        dc.updateReminder(1075, 1439, 0x83, null);
        List<String> got = new ArrayList<>();
        dc.queryReminderList(list -> {
            for (Reminder r : list) got.add(r.clock + "/" + Integer.toHexString(r.flags));
        });
        // Each entry is clock/hex flags, in clock order; 500 and 1075 are missing because they
        // were moved.
        assertEquals("[0/ff, 1/83, 600/ff, 601/ff, 602/ff, 603/81, 680/82, 845/ff, 930/ff, 1010/ff, 1260/ff, 1439/ff]",
                got.toString());
    }

    @Test
    public void nextReminderIsTheNextLaterElseTheFirstElseNone() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DataController dc = DataController.major(app);
        // 07:00 (420) is earlier than every seed.
        dc.addReminder(7 * 60, null);
        at(SUNDAY, 8 * 60 + 20);
        // The tick moves the clock to 08:21, after the 08:20 reminder, so 10:00 is next.
        tick(main);
        assertEquals("10:00", TestSupport.text(main, R.id.tv_main_next));
        at(SUNDAY, 21 * 60 + 30);
        // At 21:31 no reminder is later that day, so the earliest one, 07:00, is shown.
        tick(main);
        assertEquals("07:00", TestSupport.text(main, R.id.tv_main_next));
        // Removes 07:00 and all eight seeds, leaving no reminder, so the row becomes INVISIBLE
        // rather than GONE.
        for (int c : new int[] {420, 500, 600, 680, 845, 930, 1010, 1075, 1260}) dc.removeReminder(c, null);
        tick(main);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.lay_main_next).getVisibility());
    }

    @Test
    public void checkPostsInsideTheWindowOnceADayWhileSwitchedOn() {
        Robolectric.buildActivity(MainActivity.class).setup();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        DataController dc = DataController.major(app);
        // A window is [clock, clock + 15); the weekly item (Sundays) is 18:00 to 21:00.
        String[] expect = {null, "08:20 Time to drink a glass of water", null, null,
                "Take a look at this week's statistics"};
        // 08:19 is before the 08:20 window, and 08:34 is inside [500, 515). The second 08:34 finds
        // that reminder already posted today. 10:15 is just past [600, 615), and 18:30 is inside
        // the weekly window.
        int[] at = {8 * 60 + 19, 8 * 60 + 34, 8 * 60 + 34, 10 * 60 + 15, 18 * 60 + 30};
        for (int i = 0; i < at.length; i++) {
            at(SUNDAY, at[i]);
            // Called directly rather than through the alarm, so only the clock set by at decides
            // what posts.
            DataController.checkForNotification(app);
            assertEquals(expect[i], posted());
        }
        // The next day (no weekly item) 08:20 fires again; not while the settings switch is off;
        // a removed reminder no longer fires.
        at(SUNDAY + 1, 8 * 60 + 20);
        // With notifications switched off in settings, the check posts nothing even inside the
        // window.
        settings.findViewById(R.id.sis_set_notify).performClick();
        DataController.checkForNotification(app);
        assertNull(posted());
        settings.findViewById(R.id.sis_set_notify).performClick();
        DataController.checkForNotification(app);
        assertEquals("08:20 Time to drink a glass of water", posted());
        dc.removeReminder(600, null);
        at(SUNDAY + 1, 10 * 60);
        DataController.checkForNotification(app);
        assertNull(posted());
        // Monday 18:30 posts nothing, because the weekly item is only for Sundays.
        at(SUNDAY + 1, 18 * 60 + 30);
        DataController.checkForNotification(app);
        assertNull(posted());
    }

    @Test
    public void switchWeekdaysToneAndMovesDecideWhatPosts() {
        Robolectric.buildActivity(MainActivity.class).setup();
        DataController dc = DataController.major(app);
        // 11:20 switched off, 14:05 without Sunday, 15:30 with no weekday: none posts on Sunday.
        dc.updateReminder(680, 680, 0x7F, null);
        dc.updateReminder(845, 845, 0xFE, null);
        dc.updateReminder(930, 930, 0x80, null);
        for (int clock : new int[] {680, 845, 930}) {
            // Each reminder is checked at its own clock, the start of its window.
            at(SUNDAY, clock);
            DataController.checkForNotification(app);
            assertNull(posted());
        }
        // An enabled one posts, with the tone that settings hold when it fires.
        Configs.setTone(1);
        at(SUNDAY, 16 * 60 + 50);
        DataController.checkForNotification(app);
        assertEquals("16:50 Time to drink a glass of water", posted());
        List<ShadowToneGenerator.Tone> tones = ShadowToneGenerator.getPlayedTones();
        assertEquals(ToneGenerator.TONE_PROP_BEEP2, tones.get(tones.size() - 1).type());
        // Moved later, it posts again that day at its new clock; rebuilt items post nothing twice.
        dc.updateReminder(1010, 1050, 0xFF, null);
        at(SUNDAY, 17 * 60 + 30);
        DataController.checkForNotification(app);
        assertEquals("17:30 Time to drink a glass of water", posted());
        // Rebuilding the notify items after the 17:30 post must not let the same window post
        // twice.
        dc.makeNotifyItems();
        DataController.checkForNotification(app);
        assertNull(posted());
    }

    /** Moves the clock forward to that local day and minute. */
    private static void at(int depoch, int clock) {
        long now = STimestamp.getCurEpoch();
        // Minutes to the target are the day difference times 1440 plus the minute-of-day
        // difference; for example, SUNDAY 08:10 to SUNDAY + 1 08:20 gives 1440 + 10.
        long min = (long) (depoch - STimestamp.getDepoch(now)) * 1440 + clock - STimestamp.getClock(now);
        // Subtracting the seconds already past the minute puts the clock exactly at the start of
        // the target minute.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(min * 60 - Math.floorMod(now, 60)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Moves the clock to the next whole minute and fires SAlarmService's alarm, which is due. */
    private static void tick(MainActivity main) {
        ShadowAlarmManager am = shadowOf(main.getSystemService(AlarmManager.class));
        // The alarm is read before time moves; it is the one set for the coming minute.
        ShadowAlarmManager.ScheduledAlarm alarm = am.peekNextScheduledAlarm();
        long now = ShadowSystem.currentTimeMillis();
        // Advances to the next whole minute; from an exact minute boundary this is a full 60000
        // ms.
        ShadowSystemClock.advanceBy(Duration.ofMillis(60000 - now % 60000));
        // Fails if the alarm was scheduled later than the minute just reached.
        assertTrue(alarm.getTriggerAtMs() <= ShadowSystem.currentTimeMillis());
        am.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the posted reminder notification (null for none), which is then cleared. */
    private String posted() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        // Cancelling everything means the next call sees only notifications posted after this one.
        nm.cancelAll();
        return all.isEmpty() ? null : all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    // Returns the flags of the reminder at that clock, or -1 if there is none. The result is seen
    // only if queryReminderList calls back before it returns.
    private int flags(int clock) {
        int[] out = {-1};
        DataController.major(app).queryReminderList(list -> {
            for (Reminder r : list) if (r.clock == clock) out[0] = r.flags;
        });
        return out[0];
    }

    private static Intent started(android.app.Activity a) {
        // GuideActivity starts are skipped, so the result is the first other screen started, or
        // null.
        Intent i = shadowOf(a).getNextStartedActivity();
        while (i != null && i.getComponent().getClassName().equals(GuideActivity.class.getName()))
            i = shadowOf(a).getNextStartedActivity();
        return i;
    }

    private static void pick(int hour, int minute, int newHour, int newMinute) {
        TimePickerDialog dlg = (TimePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Compares in minutes of the day, so the dialog must open at exactly the expected hour and
        // minute.
        assertEquals(hour * 60 + minute, shadowOf(dlg).getHourOfDay() * 60 + shadowOf(dlg).getMinute());
        dlg.updateTime(newHour, newMinute);
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(int button) {
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // Fails unless the latest alert dialog is the remove prompt.
        assertEquals("Remove this reminder?", shadowOf(prompt).getMessage().toString());
        prompt.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RecyclerView list(RemindersActivity act) {
        // One 20 ms frame lets the list rebind after data changes before any row is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return (RecyclerView) ((ViewGroup) act.findViewById(R.id.slv_rmds_list)).getChildAt(0);
    }

    private static View row(RemindersActivity act, int pos) {
        // Only positions the RecyclerView has laid out have a view holder; the tall h2000dp screen
        // in @Config lets all 16 rows be laid out.
        return list(act).findViewHolderForAdapterPosition(pos).itemView;
    }

    private static int count(RemindersActivity act) {
        return list(act).getAdapter().getItemCount();
    }

    /** The rows' clocks, "+" for the add row. */
    private static String shown(RemindersActivity act) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < count(act); i++) {
            TextView tv = row(act, i).findViewById(R.id.item_tv_clock);
            // The add row has no item_tv_clock, so it appears as "+".
            s.append(i > 0 ? "," : "").append(tv == null ? "+" : tv.getText());
        }
        return s.toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
