/*
 * Exercises the first-run guide, the settings screen, the home-screen widget, the rows that start
 * other apps or library screens, and how settings flow into Params and Configs. Each test begins
 * from a fresh install with the Params singleton cleared. The helpers drive dialogs the way a user
 * does: pick opens a number picker fragment and scrolls it, and pickTime confirms a
 * TimePickerDialog. Both idle frames afterwards, so fragment transactions and saved values have
 * landed before assertions read the views. The goal picker's value counts 50 ml steps, so 50 means
 * 2500 ml and 60 means 3000 ml.
 */
package com.pridator.drinkwaterreminder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.ToneGenerator;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.velsadex.slib.activity.SAuthorsWorksActivity;
import com.velsadex.slib.activity.STermsOfUseActivity;
import com.velsadex.slib.activity.STextInputActivity;
import com.velsadex.slib.android.SNotification;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.platform.SFaq;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The guide, settings, the widget, the rows that reach outside and the settings sync. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Before
    public void setUp() {
        TestSupport.newInstall();
        // Clears Params' cached instance so Params.current() does not carry state over from an
        // earlier test.
        ReflectionHelpers.setStaticField(Params.class, "sInstance", null);
    }

    /** One frame: fragment transactions and animations wait for frames. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Opens the row's number picker, scrolls it to each value in turn, closes it. */
    private static NumberPicker pick(FragmentActivity activity, int rowId, int... values) {
        activity.findViewById(rowId).performClick();
        idle();
        // The picker is a DialogFragment found by its tag, so idle must have run the transaction
        // first.
        DialogFragment dlg = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SNumberPickerDlg");
        // Takes the first NumberPicker in the dialog's view tree.
        NumberPicker picker = find(dlg.requireDialog().getWindow().getDecorView(), NumberPicker.class);
        for (int value : values) {
            int old = picker.getValue();
            picker.setValue(value);
            // NumberPicker.setValue does not notify the change listener, so the listener is called
            // by hand. That call is what stores and shows the choice.
            shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
        }
        // Dismissing and then idling lets the fragment removal finish, so the next pick finds a
        // new dialog.
        dlg.dismiss();
        idle();
        return picker;
    }

    private static void pickTime(Activity activity, int rowId, int hour, int minute) {
        activity.findViewById(rowId).performClick();
        TimePickerDialog dlg = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Confirming with the positive button is the path that saves the chosen time.
        dlg.updateTime(hour, minute);
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static <T> T find(View view, Class<T> type) {
        // Depth-first: returns the view itself if it matches, otherwise the first match among its
        // descendants, or null.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T t = find(((ViewGroup) view).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static String started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Explicit intents give their class name; implicit ones, such as store pages, give the
        // action and the data string joined by a space.
        return intent.getComponent() != null ? intent.getComponent().getClassName()
                : intent.getAction() + " " + intent.getDataString();
    }

    private static String widgetText(ShadowAppWidgetManager awm, int widgetId, int viewId) {
        return ((TextView) awm.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    @Test
    public void guidePickersStoreAndShowEachChange() {
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        pick(guide, R.id.lay_guide_height, 170);
        assertEquals("170cm", TestSupport.text(guide, R.id.tv_guide_height));
        pick(guide, R.id.lay_guide_weight, 60);
        assertEquals("60kg", TestSupport.text(guide, R.id.tv_guide_weight));

        // 1000..9000 ml in 50 ml steps; (170 + 60) * 10 = 2300 ml is marked, and the tip shows.
        NumberPicker goal = pick(guide, R.id.lay_guide_goal, 50);
        String[] shown = goal.getDisplayedValues();
        assertEquals(161, shown.length);
        assertEquals("1000ml", shown[0]);
        assertEquals("9000ml", shown[160]);
        // Index (2300 - 1000) / 50 = 26 holds the recommended goal, marked with " *".
        assertEquals("2300ml *", shown[(2300 - 1000) / 50]);
        assertEquals(guide.getString(R.string.goal_tip),
                ((TextView) ((ViewGroup) goal.getParent()).getChildAt(2)).getText().toString());
        assertEquals("2500ml", TestSupport.text(guide, R.id.tv_guide_goal));

        pickTime(guide, R.id.lay_guide_wake_up_time, 6, 45);
        assertEquals("06:45", TestSupport.text(guide, R.id.tv_guide_wake_up_time));
        pickTime(guide, R.id.lay_guide_sleeping_time, 23, 5);
        assertEquals("23:05", TestSupport.text(guide, R.id.tv_guide_sleeping_time));

        guide.findViewById(R.id.stb_guide_start).performClick();
        assertTrue(guide.isFinishing());
    }

    @Test
    public void settingsPickersToneAndPhrase() throws Exception {
        ActivityController<SettingsActivity> ctl = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity set = ctl.get();
        assertEquals("V1.8.68", TestSupport.text(set, R.id.tv_set_version));
        pick(set, R.id.lay_set_height, 180);
        pick(set, R.id.lay_set_weight, 75);
        pick(set, R.id.lay_set_goal, 60);
        pickTime(set, R.id.lay_set_wake_up_time, 8, 0);
        pickTime(set, R.id.lay_set_sleeping_time, 22, 30);
        assertEquals("180cm", TestSupport.text(set, R.id.tv_set_height));
        assertEquals("75kg", TestSupport.text(set, R.id.tv_set_weight));
        assertEquals("3000ml", TestSupport.text(set, R.id.tv_set_goal));
        assertEquals("08:00", TestSupport.text(set, R.id.tv_set_wake_up_time));
        assertEquals("22:30", TestSupport.text(set, R.id.tv_set_sleeping_time));

        // Each tone scrolled to is played.
        pick(set, R.id.lay_set_tone, 2, 4);
        // Scrolling to 2 and then 4 plays one tone for each, in order; the row shows the last one,
        // Pip.
        assertEquals(ToneGenerator.TONE_PROP_ACK, ShadowToneGenerator.getPlayedTones().get(0).type());
        assertEquals(ToneGenerator.TONE_CDMA_PIP, ShadowToneGenerator.getPlayedTones().get(1).type());
        assertEquals("Pip", TestSupport.text(set, R.id.tv_set_tone));

        set.findViewById(R.id.lay_set_notify_phrase).performClick();
        Intent toInput = shadowOf(set).getNextStartedActivity();
        // Settings is paused and stopped, as when the input screen covers it, so the later restart
        // and resume make it read the new phrase.
        ctl.pause().stop();
        STextInputActivity input = Robolectric.buildActivity(STextInputActivity.class, toInput).setup().get();
        find(input.getWindow().getDecorView(), EditText.class).setText("Sip some water");
        // The first Button on the input screen submits the typed text.
        find(input.getWindow().getDecorView(), Button.class).performClick();
        // Passes the input screen's own result code and intent back to settings.
        shadowOf(set).receiveResult(toInput, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
        ctl.restart().resume();
        assertEquals("Sip some water", TestSupport.text(set, R.id.tv_set_notify_phrase));
        // The new phrase is also written into the saved notify items, after an "XX " prefix.
        String items = new String(Files.readAllBytes(new File(set.getFilesDir(), "slib_notify_items.json").toPath()));
        assertTrue(items, items.contains("XX Sip some water"));

        set.findViewById(R.id.lay_set_report).performClick();
        assertEquals(ReportActivity.class.getName(), started(set));
        set.findViewById(R.id.lay_set_reminders).performClick();
        assertEquals(RemindersActivity.class.getName(), started(set));
    }

    @Test
    public void widgetShowsTodayAndFollowsDrinksAndGoal() {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager awm = shadowOf(manager);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, WidgetProvider.class);
        awm.addInstalledProvider(info);
        int id = awm.createWidget(WidgetProvider.class, R.layout.widget_water);
        // A new widget shows nothing drunk and the goal of a fresh install.
        assertEquals("0ml", widgetText(awm, id, R.id.tv_widget_ml));
        assertEquals("Goal 2100ml", widgetText(awm, id, R.id.tv_widget_goal));

        // A drink of the first cup (150 ml) on the main screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opens the drink dialog for the first cup, 150 ml.
        main.findViewById(R.id.sib_main_drink_button1).performClick();
        idle();
        DialogFragment drink = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("DrinkDialog");
        drink.requireDialog().findViewById(R.id.drk_dlg_lay_body).performClick();
        // Forty 20 ms frames let the drink finish and the widget update.
        for (int i = 0; i < 40; i++) idle();
        assertEquals("150ml", widgetText(awm, id, R.id.tv_widget_ml));

        SettingsActivity set = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        pick(set, R.id.lay_set_goal, 50);
        // The goal on the existing widget follows the settings change.
        assertEquals("Goal 2500ml", widgetText(awm, id, R.id.tv_widget_goal));

        awm.setRequestPinAppWidgetSupported(true);
        // With pinning supported, the widget row requests a pin, and the shadow adds a second
        // widget id.
        set.findViewById(R.id.lay_set_widget).performClick();
        assertEquals(2, manager.getAppWidgetIds(info.provider).length);
        // The question mark shows the library's widget FAQ text.
        set.findViewById(R.id.iv_set_widget_q).performClick();
        assertEquals(set.getString(com.velsadex.slib.R.string.slib_data_widget_faq),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void outsideRowsStartTheirScreens() {
        SettingsActivity set = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        set.findViewById(R.id.lay_set_share).performClick();
        Intent chooser = shadowOf(set).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share row wraps its send intent in a chooser, and the inner intent carries the share
        // text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(set.getString(R.string.share_content), send.getStringExtra(Intent.EXTRA_TEXT));

        set.findViewById(R.id.lay_set_score).performClick();
        // Rating opens this package's store page and records in the "configs" preferences that the
        // user has already scored.
        assertEquals(Intent.ACTION_VIEW + " market://details?id=" + set.getPackageName(), started(set));
        assertTrue(set.getSharedPreferences("configs", 0).getBoolean("SLIB_ALREADY_SCORED", false));

        set.findViewById(R.id.lay_set_faq).performClick();
        assertEquals(SFaq.class.getName(), started(set));
        set.findViewById(R.id.lay_set_terms_of_use).performClick();
        assertEquals(STermsOfUseActivity.class.getName(), started(set));
        // No ICP, and the ad stand-in has no consent form.
        assertEquals(View.GONE, set.findViewById(R.id.lay_set_icp).getVisibility());
        assertEquals(View.GONE, set.findViewById(R.id.lay_set_privacy_settings).getVisibility());

        set.findViewById(R.id.lay_set_authors_works).performClick();
        Intent toWorks = shadowOf(set).getNextStartedActivity();
        assertEquals(SAuthorsWorksActivity.class.getName(), toWorks.getComponent().getClassName());
        // Builds the works screen from the intent that settings started.
        SAuthorsWorksActivity works = Robolectric.buildActivity(SAuthorsWorksActivity.class, toWorks).setup().get();
        assertEquals("Drink Water Reminder", TestSupport.text(works, com.velsadex.slib.R.id.slib_tv_item_name));
        works.findViewById(com.velsadex.slib.R.id.slib_lay_item_body).performClick();
        assertEquals(Intent.ACTION_VIEW + " market://details?id=com.pridator.drinkwaterreminder", started(works));

        // Billing answers unpaid: nothing opens.
        assertEquals(View.VISIBLE, set.findViewById(R.id.lay_set_thanks).getVisibility());
        set.findViewById(R.id.lay_set_thanks).performClick();
        // getNextStartedActivity returns null because the click started nothing.
        assertNull(shadowOf(set).getNextStartedActivity());
    }

    @Test
    public void settingsChangeUploadsAfterOneSecondAndJsonComesBack() {
        SettingsActivity set = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        pick(set, R.id.lay_set_height, 177);
        // At 900 ms after the pick Params still lacks the new height, and at 1000 ms it has it:
        // the change reaches Params one second after the pick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNotEquals(177, Params.current().height);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(177, Params.current().height);

        // Serialises the current Params with Gson, changes two fields, and feeds the JSON back as
        // an incoming update.
        JsonObject json = new Gson().toJsonTree(Params.current()).getAsJsonObject();
        json.addProperty("height", 185);
        json.addProperty("dailyGoal", 3200);
        Params.current().onUpdated(set, json.toString());
        // onUpdated writes the incoming values into Configs.
        assertEquals(185, Configs.getHeight());
        assertEquals(3200, Configs.getGoal());
    }

    @Test
    public void goalRangeAndRecommendedGoal() {
        SConfigsBase.load(RuntimeEnvironment.getApplication());
        // No goal set: (163 + 58) * 10 rounded down to 50 ml.
        Configs.setHeight(163);
        Configs.setWeight(58.7f);
        // (163 + 58.7) × 10 = 2217, rounded down to a multiple of 50, gives 2200.
        assertEquals(2200, Configs.getGoal());
        // 999 and 9001 lie outside 1000 to 9000 and are ignored, so no goal is set and the
        // recommended 2200 remains.
        Configs.setDailyGoal(999);
        Configs.setDailyGoal(9001);
        assertEquals(2200, Configs.getGoal());
        // Both bounds, 1000 and 9000, are accepted.
        Configs.setDailyGoal(1000);
        assertEquals(1000, Configs.getGoal());
        Configs.setDailyGoal(9000);
        // 0 is ignored like any other out-of-range value, so 9000 stays rather than falling back
        // to the recommended goal.
        Configs.setDailyGoal(0);
        assertEquals(9000, Configs.getGoal());
    }

    @Test
    public void padSettersKeepTheirRanges() {
        SConfigsBase.load(RuntimeEnvironment.getApplication());
        Configs.setPadIcon(3, Cup.ICON_ID_LIST_END);
        // -1 and ICON_ID_MAX + 1 are ignored, so pads 0 and 1 end up with icons 0 and 1, while
        // ICON_ID_LIST_END is stored for pad 3.
        Configs.setPadIcon(0, -1);
        Configs.setPadIcon(1, Cup.ICON_ID_MAX + 1);
        // 99 and 1201 are ignored, leaving pads 0 and 1 at 150 and 250 ml; 100 and 1200 are
        // inclusive bounds and are stored.
        Configs.setPadMl(0, 99);
        Configs.setPadMl(1, 1201);
        Configs.setPadMl(2, 100);
        Configs.setPadMl(3, 1200);
        assertArrayEquals(new int[] {0, 1, 2, Cup.ICON_ID_LIST_END, 150, 250, 100, 1200}, new int[] {
                Configs.getPadIcon(0), Configs.getPadIcon(1), Configs.getPadIcon(2), Configs.getPadIcon(3),
                Configs.getPadMl(0), Configs.getPadMl(1), Configs.getPadMl(2), Configs.getPadMl(3)});
    }

    @Test
    public void reminderSwitchHidesItsRows() {
        // Notifications are off before the screen is built, so it must start with the dependent
        // rows and their dividers hidden.
        SNotification.setEnabled(RuntimeEnvironment.getApplication(), false);
        SettingsActivity set = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        int[] rows = {R.id.lay_set_wake_up_time, R.id.lay_set_wake_up_time_line, R.id.lay_set_sleeping_time,
                R.id.lay_set_sleeping_time_line, R.id.lay_set_tone, R.id.lay_set_tone_line,
                R.id.lay_set_notify_phrase, R.id.lay_set_notify_phrase_line};
        for (int row : rows) assertEquals(View.GONE, set.findViewById(row).getVisibility());

        // Switching on enables notifications and shows every dependent row.
        set.findViewById(R.id.sis_set_notify).performClick();
        assertTrue(SNotification.isEnabled(set));
        for (int row : rows) assertEquals(View.VISIBLE, set.findViewById(row).getVisibility());
        // MainService is idle on SDK 31 and later: the notification-window row stays hidden.
        assertEquals(View.GONE, set.findViewById(R.id.lay_set_notification_window).getVisibility());

        // Switching off again hides the same rows.
        set.findViewById(R.id.sis_set_notify).performClick();
        assertFalse(SNotification.isEnabled(set));
        for (int row : rows) assertEquals(View.GONE, set.findViewById(row).getVisibility());
    }
}
