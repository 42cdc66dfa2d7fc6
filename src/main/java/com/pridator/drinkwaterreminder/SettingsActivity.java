/*
 * Runs the app's settings screen: each row opens a number or time picker, a text input, another
 * screen or an outside action, and most changes are saved to Configs and then redrawn by update.
 * Changes made through the pickers and switches are uploaded through Params after a one-second
 * debounce held in mHandler, and onDestroy sends any upload still waiting. While the screen is in
 * the foreground it listens for a private broadcast that asks it to redraw, registering in
 * onResume and unregistering in onPause. Rows tied to notifications, donation and ad control are
 * shown or hidden on each refresh.
 */
package com.pridator.drinkwaterreminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.account.SLogin;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.SAuthorsWorksActivity;
import com.velsadex.slib.activity.STermsOfUseActivity;
import com.velsadex.slib.activity.STextInputActivity;
import com.velsadex.slib.android.SNotification;
import com.velsadex.slib.android.SNotifySounds;
import com.velsadex.slib.android.SWidgets;
import com.velsadex.slib.business.SAdController;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.dialog.SDonateDlg;
import com.velsadex.slib.dialog.SNumberPickerDlg;
import com.velsadex.slib.dialog.STimePickerDlg;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.platform.SFaq;
import com.velsadex.slib.utils.SNet;
import com.velsadex.slib.widget.SImageSwitcher;
import com.velsadex.slib.widget.SRedDotTextView;
import com.velsadex.slib.widget.STextView;
import com.velsadex.slib.widget.SWaitingWindow;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings screen built on SActivityBase; onAccParamsUpdated below overrides a hook of that base
 * class.
 */
public class SettingsActivity extends SActivityBase {
    private static final String TAG = "SettingsActivity";

    private static void log(String s) {
    }

    private static final boolean DEBUG = false;

    /**
     * Runs one second after the last change scheduled by uploadParams; clearing mHandler first
     * marks that no upload is pending, so onDestroy will not send it a second time.
     */
    private final Runnable mRunnableUploadParams = () -> {
        mHandler = null;
        Params.current().upload();
    };
    /**
     * Non-null only while an upload is scheduled; uploadParams replaces it on each change, and
     * running the upload runnable clears it.
     */
    private SHandler mHandler;
    private SWaitingWindow mWaitingWindow;

    /**
     * Binds every row to its handler; the values themselves are filled in later by update, called
     * from onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The second id names the root view, the same view the waiting window is attached to
        // below.
        setContentView(R.layout.activity_settings, R.id.settings_main_view);

        // Ties the FAQ and authors' works rows to two distinct flag values, each a single bit.
        rdm.register(65536, R.id.rdtv_set_faq);
        rdm.register(131072, R.id.rdtv_set_authors_works);

        ((SRedDotTextView) findViewById(R.id.rdtv_set_faq)).setText(getString(R.string.slib_faq),
                16, R.color.colorMainText);
        ((SRedDotTextView) findViewById(R.id.rdtv_set_authors_works)).setText(getString(R.string.slib_authors_works),
                16, R.color.colorMainText);

        // Account params from login are handed to Params the same way as in onAccParamsUpdated, so
        // both paths update the same state.
        SLogin.init(this, accParams -> {
            Params.current().onUpdated(SettingsActivity.this, accParams);
        });

        mWaitingWindow = new SWaitingWindow(findViewById(R.id.settings_main_view), 1);

        findViewById(R.id.sib_set_back).setOnClickListener(
                v -> finish());
        findViewById(R.id.lay_set_report).setOnClickListener(
                v -> startActivity(new Intent(SettingsActivity.this, ReportActivity.class)));
        findViewById(R.id.lay_set_height).setOnClickListener(
                v -> openHeightDialog());
        findViewById(R.id.lay_set_weight).setOnClickListener(
                v -> openWeightDialog());
        ((SImageSwitcher) findViewById(R.id.sis_set_notify)).setOnSideChangedListener(
                toSideA -> {
                    // Side A is the off position: moving to side A disables notifications, moving
                    // to side B enables them, and updateNotify then shows or hides the dependent
                    // rows.
                    SNotification.setEnabled(this, !toSideA);
                    updateNotify();
                    uploadParams();
                });
        ((SImageSwitcher) findViewById(R.id.sis_set_notification_window)).setOnSideChangedListener(
                toSideA -> {
                    // The flag is stored before MainService.start is called, so the start comes
                    // after the new value is saved.
                    Configs.setNotificationWindowOn(!toSideA);
                    uploadParams();
                    MainService.start(this);
                });
        findViewById(R.id.lay_set_goal).setOnClickListener(
                v -> openGoalDialog());
        findViewById(R.id.lay_set_reminders).setOnClickListener(
                v -> startActivity(new Intent(SettingsActivity.this, RemindersActivity.class)));
        findViewById(R.id.lay_set_wake_up_time).setOnClickListener(
                v -> openWakeUpTimeDialog());
        findViewById(R.id.lay_set_sleeping_time).setOnClickListener(
                v -> openSleepingTimeDialog());
        findViewById(R.id.lay_set_tone).setOnClickListener(
                v -> openToneDialog());
        findViewById(R.id.lay_set_notify_phrase).setOnClickListener(
                v -> setNotifyPhrase());
        findViewById(R.id.lay_set_widget).setOnClickListener(
                v -> putDesktopWidget());
        findViewById(R.id.iv_set_widget_q).setOnClickListener(
                v -> desktopWidgetQuestion());
        findViewById(R.id.lay_set_share).setOnClickListener(
                v -> share());
        findViewById(R.id.lay_set_score).setOnClickListener(
                v -> score());
        findViewById(R.id.lay_set_authors_works).setOnClickListener(
                v -> openAuthorsWorksActivity());
        findViewById(R.id.lay_set_faq).setOnClickListener(
                v -> SFaq.startActivity(SettingsActivity.this));
        findViewById(R.id.lay_set_terms_of_use).setOnClickListener(
                v -> openTermsOfUseActivity());

        // Unlike the rows refreshed in onResume, this row is set up only once, here in onCreate.
        setupIcp();
    }

    @Override
    protected void onResume() {
        // Registered before super.onResume and before update, so a broadcast missed while paused
        // is covered by the refresh at the end of this method and later ones reach the new
        // receiver.
        registerUpdateSettingsReceiver();

        super.onResume();
        SLogin.onResume(this);
        // Passes the privacy settings row and its divider so the ad controller can set them up for
        // this screen.
        SAdController.getInstance().privacySettingsUpdate(this, R.id.lay_set_privacy_settings, R.id.v_set_privacy_settings_line);
        setupThankCoffee();
        updateAuthorsWorks();
        // Redraws every value from Configs, picking up changes made while the screen was paused.
        update();
    }

    @Override
    protected void onPause() {
        // Registered again on resume, which also refreshes the screen.
        unregisterUpdateSettingsReceiver();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unregisterUpdateSettingsReceiver();

        // Sends a pending debounced upload now, so a change made less than a second before the
        // screen is destroyed is uploaded too.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUploadParams);
            mRunnableUploadParams.run();
        }
        super.onDestroy();
    }

    @Override
    protected void onAccParamsUpdated(String accParams) {
        log("onAccParamsUpdated " + (accParams == null ? "NULL" : accParams));
        // Same hand-off to Params as the SLogin callback set in onCreate.
        Params.current().onUpdated(this, accParams);
    }

    private void setupIcp() {
        View vIcp = findViewById(R.id.lay_set_icp);
        View vIcpLine = findViewById(R.id.lay_set_icp_line);
        String icp = SAppInfo.getAppIcp(this);
        // An empty string hides the row and its divider and returns before any click listener is
        // attached.
        if (icp.isEmpty()) {
            vIcp.setVisibility(View.GONE);
            vIcpLine.setVisibility(View.GONE);
            return;
        }
        vIcp.setVisibility(View.VISIBLE);
        vIcpLine.setVisibility(View.VISIBLE);
        TextView tvIcp = findViewById(R.id.tv_set_icp);
        tvIcp.setText(icp);
        STextView.setUnderline(tvIcp, true);

        vIcp.setOnClickListener(
                v -> {
                    // Tapping the underlined text opens a fixed public web page in the browser.
                    SNet.openBrowser(this, "https://beian.miit.gov.cn");
                });
    }

    /**
     * Refreshes every value shown on the screen from Configs; each picker callback calls it after
     * saving, and onResume and the broadcast receiver call it too.
     */
    private void update() {
        //  height
        int height = Configs.getHeight();
        // Weight is stored as a float but shown truncated, so 68.9 shows as 68 followed by the
        // kilogram unit.
        float weight = Configs.getWeight();

        ((TextView)findViewById(R.id.tv_set_height)).setText(height + getString(R.string.cm));

        //  weight
        ((TextView)findViewById(R.id.tv_set_weight)).setText((int)weight + getString(R.string.kg));

        //  goal
        ((TextView)findViewById(R.id.tv_set_goal)).setText(Configs.getGoal() + getString(R.string.unit_ml));

        //  notify
        updateNotify();

        //  version
        ((TextView)findViewById(R.id.tv_set_version)).setText(SAppInfo.getVer(this));
    }

    /**
     * Debounces uploads: each call cancels any pending upload and schedules a new one on a fresh
     * SHandler 1000 ms later, so three changes made 300 ms apart cause one upload about one second
     * after the third.
     */
    private void uploadParams() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUploadParams);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUploadParams, 1000);
    }

    /**
     * Sets the notification switch from SNotification.isEnabled, side B meaning on; the wake-up,
     * sleeping, tone and phrase rows with their dividers are visible only while notifications are
     * enabled.
     */
    private void updateNotify() {
        SImageSwitcher vNotify = findViewById(R.id.sis_set_notify);
        View vWakeUpTime = findViewById(R.id.lay_set_wake_up_time);
        View vWakeUpTimeLine = findViewById(R.id.lay_set_wake_up_time_line);
        View vSleepingTime = findViewById(R.id.lay_set_sleeping_time);
        View vSleepingTimeLine = findViewById(R.id.lay_set_sleeping_time_line);
        View vTone = findViewById(R.id.lay_set_tone);
        View vToneLine = findViewById(R.id.lay_set_tone_line);
        View vNotifyPhrase = findViewById(R.id.lay_set_notify_phrase);
        View vNotifyPhraseLine = findViewById(R.id.lay_set_notify_phrase_line);

        if (SNotification.isEnabled(this)) {
            vNotify.setToSideB();
            vWakeUpTime.setVisibility(View.VISIBLE);
            vWakeUpTimeLine.setVisibility(View.VISIBLE);
            vSleepingTime.setVisibility(View.VISIBLE);
            vSleepingTimeLine.setVisibility(View.VISIBLE);
            vTone.setVisibility(View.VISIBLE);
            vToneLine.setVisibility(View.VISIBLE);
            vSleepingTimeLine.setVisibility(View.VISIBLE);
            vNotifyPhrase.setVisibility(View.VISIBLE);
            vNotifyPhraseLine.setVisibility(View.VISIBLE);
        } else {
            vNotify.setToSideA();
            vWakeUpTime.setVisibility(View.GONE);
            vWakeUpTimeLine.setVisibility(View.GONE);
            vSleepingTime.setVisibility(View.GONE);
            vSleepingTimeLine.setVisibility(View.GONE);
            vTone.setVisibility(View.GONE);
            vToneLine.setVisibility(View.GONE);
            vSleepingTimeLine.setVisibility(View.GONE);
            vNotifyPhrase.setVisibility(View.GONE);
            vNotifyPhraseLine.setVisibility(View.GONE);
        }


        View vNotifyWindow = findViewById(R.id.lay_set_notification_window);
        View vNotifyWindowLine = findViewById(R.id.lay_set_notification_window_line);
        // The notification window row needs both notifications enabled and MainService available;
        // otherwise it is hidden together with its divider.
        if (SNotification.isEnabled(this) && !MainService.notAvailable()) {
            vNotifyWindow.setVisibility(View.VISIBLE);
            vNotifyWindowLine.setVisibility(View.VISIBLE);
        } else {
            vNotifyWindow.setVisibility(View.GONE);
            vNotifyWindowLine.setVisibility(View.GONE);
        }

        SImageSwitcher vNotifyWindowImageSwitcher = findViewById(R.id.sis_set_notification_window);
        // The switch position follows the saved flag even while its row is hidden.
        if (Configs.isNotificationWindowOn())
            vNotifyWindowImageSwitcher.setToSideB();
        else
            vNotifyWindowImageSwitcher.setToSideA();

        ((TextView)findViewById(R.id.tv_set_wake_up_time)).setText(STimestamp.getClockString(Configs.getWakeUpTime()));
        ((TextView)findViewById(R.id.tv_set_sleeping_time)).setText(STimestamp.getClockString(Configs.getSleepingTime()));
        ((TextView)findViewById(R.id.tv_set_tone)).setText(getString(Configs.getToneName(Configs.getTone())));

        TextView tvPhrase = findViewById(R.id.tv_set_notify_phrase);
        String phrase = Configs.getNotifyPhrase();
        // An empty saved phrase shows the default phrase text without its first three characters,
        // the same text setNotifyPhrase offers as the hint.
        tvPhrase.setText(
                phrase.isEmpty() ?
                        getString(R.string.def_notify_phrase).substring(3) : phrase);
    }

    /**
     * Opens a single-column picker for height in centimetres, 50 to 220; each reported change is
     * saved, queued for the debounced upload and shown at once.
     */
    private void openHeightDialog() {
        List<SNumberPickerDlg.Info> infoList = new ArrayList<>();
        SNumberPickerDlg.Info info = new SNumberPickerDlg.Info();
        info.title = getString(R.string.height);
        info.minValue = 50;
        info.maxValue = 220;
        info.value = Configs.getHeight();
        info.listener = new SNumberPickerDlg.OnEventListener() {
            @Override
            public String getDisplayValue(int value) {
                return value + getString(R.string.cm);
            }

            @Override
            public void onValueChanged(SNumberPickerDlg dlg, int oldValue, int newValue) {
                Configs.setHeight(newValue);
                uploadParams();
                update();
            }

            @Override
            public String getMessage(int value) {
                return null;
            }
        };
        infoList.add(info);
        SNumberPickerDlg.showDialog(this, infoList);
    }

    private void openWeightDialog() {
        List<SNumberPickerDlg.Info> infoList = new ArrayList<>();
        SNumberPickerDlg.Info info = new SNumberPickerDlg.Info();
        info.title = getString(R.string.weight);
        info.minValue = 20;
        info.maxValue = 200;
        // The float weight is truncated to fit the integer picker, so a stored 70.6 starts at 70,
        // and a new choice is saved as a whole number.
        info.value = (int)Configs.getWeight();
        info.listener = new SNumberPickerDlg.OnEventListener() {
            @Override
            public String getDisplayValue(int value) {
                return value + getString(R.string.kg);
            }

            @Override
            public void onValueChanged(SNumberPickerDlg dlg, int oldValue, int newValue) {
                Configs.setWeight(newValue);
                uploadParams();
                update();
            }

            @Override
            public String getMessage(int value) {
                return null;
            }
        };
        infoList.add(info);
        SNumberPickerDlg.showDialog(this, infoList);
    }

    private void openGoalDialog() {
        List<SNumberPickerDlg.Info> infoList = new ArrayList<>();
        SNumberPickerDlg.Info info = new SNumberPickerDlg.Info();
        // The recommended goal is rounded down to a multiple of GOAL_STEP; with a step of 50, say,
        // 2130 becomes 2100, which is picker index 42.
        int recommended = Configs.getRecomendedDailyGoal(Configs.getHeight(), Configs.getWeight()) / Configs.GOAL_STEP * Configs.GOAL_STEP;
        info.title = getString(R.string.daily_goal);
        info.minValue = 20;
        info.maxValue = 180;
        // The picker works in steps rather than millilitres: indices 20 to 180 mean 20 to 180
        // times GOAL_STEP, and the current goal is divided down, dropping any remainder.
        info.value = Configs.getGoal() / Configs.GOAL_STEP;
        info.listener = new SNumberPickerDlg.OnEventListener() {
            @Override
            public String getDisplayValue(int value) {
                // Marks the row whose index equals the rounded recommendation; with the example
                // above, index 42 shows 2100 plus the unit and a star.
                int recGoal = recommended / Configs.GOAL_STEP;
                String display = value * Configs.GOAL_STEP + getString(R.string.unit_ml);
                // mark the recommended goal
                if (recGoal == value)
                    display += " *";
                return display;
            }

            @Override
            public void onValueChanged(SNumberPickerDlg dlg, int oldValue, int newValue) {
                // Converts the index back to millilitres before saving, then refreshes the service
                // notification and the widgets before the screen itself.
                Configs.setDailyGoal(newValue * Configs.GOAL_STEP);
                uploadParams();

                DataController.updateServiceNotification(SettingsActivity.this);
                DataController.updateWidgets(SettingsActivity.this);

                update();
            }

            @Override
            public String getMessage(int value) {
                // The same tip is shown for every value.
                return getString(R.string.goal_tip);
            }
        };
        infoList.add(info);
        SNumberPickerDlg.showDialog(this, infoList);
    }

    /**
     * Times are stored as minutes after midnight: 450 opens the picker at 7:30, and choosing 7:30
     * saves 7 * 60 + 30 = 450.
     */
    private void openWakeUpTimeDialog() {
        STimePickerDlg.showDialog(this,
                Configs.getWakeUpTime() / 60, Configs.getWakeUpTime() % 60,
                (hour, minute) -> {
                    Configs.setWakeUpTime(hour * 60 + minute);
                    uploadParams();
                    update();
                });
    }

    /**
     * Uses the same minutes-after-midnight form as the wake-up time.
     */
    private void openSleepingTimeDialog() {
        STimePickerDlg.showDialog(this,
                Configs.getSleepingTime() / 60, Configs.getSleepingTime() % 60,
                (hour, minute) -> {
                    Configs.setSleepingTime(hour * 60 + minute);
                    uploadParams();
                    update();
                });
    }

    private void openToneDialog() {
        List<SNumberPickerDlg.Info> infoList = new ArrayList<>();
        SNumberPickerDlg.Info info = new SNumberPickerDlg.Info();
        info.title = getString(R.string.slib_tone);
        info.minValue = 0;
        // Picker values are indices into the tone array, so the range runs from 0 to its length
        // minus one; with four tones, 0 to 3.
        info.maxValue = Configs.getToneIdArray().length - 1;
        info.value = Configs.getTone();
        info.listener = new SNumberPickerDlg.OnEventListener() {
            @Override
            public String getDisplayValue(int value) {
                int id = Configs.getToneName(value);
                return getString(id);
            }

            @Override
            public void onValueChanged(SNumberPickerDlg dlg, int oldValue, int newValue) {
                Configs.setTone(newValue);
                uploadParams();

                // Stops any sound already playing before previewing the newly chosen tone.
                SNotifySounds.getInstance().stop();
                SNotifySounds.getInstance().play(Configs.getToneId(newValue));

                update();
            }

            @Override
            public String getMessage(int value) {
                return null;
            }
        };
        infoList.add(info);
        SNumberPickerDlg.showDialog(this, infoList);
    }

    /**
     * Opens the text input screen with the saved phrase, the default phrase minus its first three
     * characters as the hint, and the phrase length limit.
     */
    private void setNotifyPhrase() {
        String text = Configs.getNotifyPhrase();
        String hint = getString(R.string.def_notify_phrase).substring(3);
        STextInputActivity.startActivityForResult(this,
                getString(R.string.notify_phrase), text, hint, Configs.NOTIFY_PHRASE_LENGTH,
                (resultCode, data) -> {
                    // Only result code 1 with data saves the text; this path uploads at once
                    // instead of through the debounce, then rebuilds the notify items.
                    if (resultCode == 1 && data != null) {
                        Configs.setNotifyPhrase(data.getStringExtra(STextInputActivity.EXTRA_TEXT_INPUT_RESULT));
                        Params.current().upload();
                        DataController.major(this).makeNotifyItems();
                    }
                });
    }

    private void putDesktopWidget() {
        SWidgets.putOnDesktop(this);
    }

    private void desktopWidgetQuestion() {
        SWidgets.showOnDesktopFaq(this);
    }

    private void share() {
        DataController.share(this);
    }

    private void updateAuthorsWorks() {
        View vAuthorsWorks = findViewById(R.id.lay_set_authors_works);
        View vAuthorsWorksLine = findViewById(R.id.lay_set_authors_works_line);
        // Hidden with its divider when ad control is forbidden; checked again on each resume.
        if (SAdController.getInstance().adCtrlForbidden()) {
            vAuthorsWorks.setVisibility(View.GONE);
            vAuthorsWorksLine.setVisibility(View.GONE);
        } else {
            vAuthorsWorks.setVisibility(View.VISIBLE);
            vAuthorsWorksLine.setVisibility(View.VISIBLE);
        }
    }
    private void setupThankCoffee() {
        View vThanks = findViewById(R.id.lay_set_thanks);
        View vThanksLine = findViewById(R.id.lay_set_thanks_line);
        // Visibility follows SDonateDlg.available() on each resume; the click listener is set
        // either way.
        if (SDonateDlg.available()) {
            vThanks.setVisibility(View.VISIBLE);
            vThanksLine.setVisibility(View.VISIBLE);
        } else {
            vThanks.setVisibility(View.GONE);
            vThanksLine.setVisibility(View.GONE);
        }
        vThanks.setOnClickListener(v -> thanksCoffee());
    }

    private void thanksCoffee() {
        // The cancel callback does nothing.
        SDonateDlg.showDialog(this, cancel -> {});
    }

    private void score() {
        SNet.visitMarketDetail(this);
        // The flag is set as soon as the store page is opened.
        Configs.setAlreadyScored(true);
    }

    private void openAuthorsWorksActivity() {
        SAuthorsWorksActivity.startActivity(this);
    }

    private void openTermsOfUseActivity() {
        startActivity(new Intent(this, STermsOfUseActivity.class));
    }

    /**
     * Redraws the host when ACTION_UPDATE_SETTINGS arrives; it holds the activity through a weak
     * reference, so the receiver itself does not keep the activity reachable.
     */
    private static class UpdateSettingsReceiver extends BroadcastReceiver {
        private final WeakReference<SettingsActivity> mHostRef;

        public UpdateSettingsReceiver(SettingsActivity host) {
            mHostRef = new WeakReference<>(host);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Null intents and intents without an action are ignored.
            if (intent == null)
                return;

            String action = intent.getAction();
            if (action == null)
                return;

            // onReceive(...) is executed in main thread.
            SettingsActivity host = mHostRef.get();
            if (action.equals(ACTION_UPDATE_SETTINGS))
                host.update();
        }
    }
    /**
     * Non-null only while registered; unregistering clears it, so each resume registers a new
     * instance.
     */
    private UpdateSettingsReceiver mUpdateSettingsReceiver;
    /**
     * Action a sender must use to make a visible settings screen redraw.
     */
    public static final String ACTION_UPDATE_SETTINGS = "com.pridator.drinkwaterreminder.action.ACTION_UPDATE_SETTINGS";

    private void registerUpdateSettingsReceiver() {
        if (mUpdateSettingsReceiver == null) {
            mUpdateSettingsReceiver = new UpdateSettingsReceiver(this);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_UPDATE_SETTINGS);
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering this broadcast to the receiver.
        ContextCompat.registerReceiver(this, mUpdateSettingsReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterUpdateSettingsReceiver() {
        // The null check lets onDestroy call this after onPause without unregistering twice.
        if (mUpdateSettingsReceiver != null) {
            unregisterReceiver(mUpdateSettingsReceiver);
            mUpdateSettingsReceiver = null;
        }
    }
}
