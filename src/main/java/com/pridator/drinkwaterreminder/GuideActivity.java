/*
 * Setup screen that shows height, weight, daily goal, wake-up time and sleeping time from Configs
 * and lets the user change each through a picker dialog. Every picker callback writes the new
 * value to Configs, schedules a parameter upload and redraws the rows with update. mHandler and
 * mRunnableUploadParams together act as a one-second debounce for uploads: a non-null mHandler
 * means an upload is pending, and onDestroy sends it at once. The Start button only finishes the
 * activity.
 */
package com.pridator.drinkwaterreminder;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.dialog.SNumberPickerDlg;
import com.velsadex.slib.dialog.STimePickerDlg;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"FieldCanBeLocal", "TextFieldCanBeLocal"})
public class GuideActivity extends SActivityBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "GuideActivity";

    // Non-null only while an upload is scheduled; the runnable clears it when it runs.
    private SHandler mHandler;
    // The pending marker is cleared before uploading, so onDestroy does not send the same upload
    // again.
    private final Runnable mRunnableUploadParams = new Runnable() {
        @Override
        public void run() {
            mHandler = null;
            Params.current().upload();
        }
    };

    public GuideActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        adNotifyBarResId = R.id.anb_guide_bar;
        setContentView(R.layout.activity_guide, 0);

        // The guide flag is cleared as soon as the screen is created, not when Start is pressed.
        Configs.setGuideOn(false);

        findViewById(R.id.lay_guide_height).setOnClickListener(view -> openHeightDialog());
        findViewById(R.id.lay_guide_weight).setOnClickListener(view -> openWeightDialog());
        findViewById(R.id.lay_guide_goal).setOnClickListener(view -> openGoalDialog());
        findViewById(R.id.lay_guide_wake_up_time).setOnClickListener(view -> openWakeUpTimeDialog());
        findViewById(R.id.lay_guide_sleeping_time).setOnClickListener(view -> openSleepingTimeDialog());
        findViewById(R.id.stb_guide_start).setOnClickListener(view -> finish());
    }

    @Override
    protected void onResume() {
        super.onResume();

        setupSystemBars(this, R.id.lay_guide_status_bar, R.id.lay_guide_navigation_bar);

        // Rows are redrawn on each resume, so values changed elsewhere in the meantime are shown.
        update();
    }

    @Override
    protected void onDestroy() {
        // A pending upload is sent now, before the activity goes.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUploadParams);
            mRunnableUploadParams.run();
        }

        super.onDestroy();
    }

    @Override
    protected void onAccParamsUpdated(String accParams) {
        log("onAccParamsUpdated " + (accParams == null ? "NULL" : accParams));
        // Forwards the account parameters, which may be null, to the current Params.
        Params.current().onUpdated(this, accParams);
    }

    // Reads every value back from Configs rather than from the pickers, so the rows show what was
    // stored. Weight is a float truncated for display, so 65.8 shows as 65.
    private void update() {
        final int height = Configs.getHeight();
        final float weight = Configs.getWeight();

        TextView tv = findViewById(R.id.tv_guide_height);
        tv.setText("" + height + getString(R.string.cm));
        tv = findViewById(R.id.tv_guide_weight);
        tv.setText("" + (int)weight + getString(R.string.kg));
        tv = findViewById(R.id.tv_guide_goal);
        tv.setText("" + Configs.getGoal() + getString(R.string.unit_ml));
        tv = findViewById(R.id.tv_guide_wake_up_time);
        tv.setText(STimestamp.getClockString(Configs.getWakeUpTime()));
        tv = findViewById(R.id.tv_guide_sleeping_time);
        tv.setText(STimestamp.getClockString(Configs.getSleepingTime()));
    }

    // Cancels any pending upload and posts a new one 1000 ms later, so several quick changes lead
    // to one upload. For example, edits at 0, 0.4 and 0.9 s upload once, at 1.9 s.
    private void uploadParams() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUploadParams);
            mHandler = null;
        }
        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUploadParams, 1000);
    }

    private void openHeightDialog() {
        final List<SNumberPickerDlg.Info> list = new ArrayList<>();
        SNumberPickerDlg.Info info = new SNumberPickerDlg.Info();
        info.title = getString(R.string.height);
        // Heights run from 50 to 220, in centimetres as getDisplayValue labels them.
        info.minValue = 50; info.maxValue = 220;
        info.value = Configs.getHeight();
        info.listener = new SNumberPickerDlg.OnEventListener() {
            @Override
            public void onValueChanged(SNumberPickerDlg dlg, int index, int value) {
                Configs.setHeight(value);
                uploadParams();
                update();
            }

            @Override
            public String getDisplayValue(int value) {
                return "" + value + getString(R.string.cm);
            }

            @Override
            public String getMessage(final int value) {
                return null;
            }
        };
        list.add(info);
        SNumberPickerDlg.showDialog(this, list);
    }

    private void openWeightDialog() {
        final List<SNumberPickerDlg.Info> list = new ArrayList<>();
        SNumberPickerDlg.Info info = new SNumberPickerDlg.Info();
        info.title = getString(R.string.weight);
        // Weight runs from 20 to 200; the stored float is truncated to seed the picker, and the
        // chosen whole number is written back.
        info.minValue = 20; info.maxValue = 200;
        info.value = (int) Configs.getWeight();
        info.listener = new SNumberPickerDlg.OnEventListener() {
            @Override
            public void onValueChanged(SNumberPickerDlg dlg, int index, int value) {
                Configs.setWeight(value);
                uploadParams();
                update();
            }

            @Override
            public String getDisplayValue(int value) {
                return "" + value + getString(R.string.kg);
            }

            @Override
            public String getMessage(final int value) {
                return null;
            }
        };
        list.add(info);
        SNumberPickerDlg.showDialog(this, list);
    }

    private void openGoalDialog() {
        final List<SNumberPickerDlg.Info> list = new ArrayList<>();
        SNumberPickerDlg.Info info = new SNumberPickerDlg.Info();
        // Integer division followed by multiplication rounds the recommended goal down to a
        // multiple of GOAL_STEP, so it lines up with a picker value.
        final int recommended = Configs.getRecomendedDailyGoal(Configs.getHeight(), Configs.getWeight()) / Configs.GOAL_STEP * Configs.GOAL_STEP;
        info.title = getString(R.string.daily_goal);
        // The picker counts in steps of GOAL_STEP, not millilitres. Its values 20 to 180 become 20
        // and 180 times GOAL_STEP, and the stored goal is divided by the step to seed the picker.
        info.minValue = 20; info.maxValue = 180;
        info.value = Configs.getGoal() / Configs.GOAL_STEP;
        info.listener = new SNumberPickerDlg.OnEventListener() {
            @Override
            public void onValueChanged(SNumberPickerDlg dlg, int index, int value) {
                Configs.setDailyGoal(value * Configs.GOAL_STEP);
                uploadParams();
                // Besides the rows, the service notification and widgets are refreshed after a
                // goal change.
                DataController.updateServiceNotification(GuideActivity.this);
                DataController.updateWidgets(GuideActivity.this);
                update();
            }

            @Override
            public String getDisplayValue(int value) {
                final int recGoal = recommended / Configs.GOAL_STEP;
                String display = "" + value * Configs.GOAL_STEP + getString(R.string.unit_ml);
                // The step equal to the rounded recommendation is marked with an asterisk.
                if (recGoal == value) display += " *";
                return display;
            }

            @Override
            public String getMessage(final int value) {
                return getString(R.string.goal_tip);
            }
        };
        list.add(info);
        SNumberPickerDlg.showDialog(this, list);
    }

    private void openWakeUpTimeDialog() {
        // Times are stored as minutes of the day, split into hour and minute for the picker and
        // joined back. For example, 450 opens at 7:30, and 7:30 is stored as 450.
        STimePickerDlg.showDialog(this, Configs.getWakeUpTime() / 60, Configs.getWakeUpTime() % 60, (hour, minute) -> {
            Configs.setWakeUpTime(hour * 60 + minute);
            uploadParams();
            update();
        });
    }

    private void openSleepingTimeDialog() {
        STimePickerDlg.showDialog(this, Configs.getSleepingTime() / 60, Configs.getSleepingTime() % 60, (hour, minute) -> {
            Configs.setSleepingTime(hour * 60 + minute);
            uploadParams();
            update();
        });
    }

    // Does nothing for a null activity.
    public static void startActivityForResult(SActivityBase activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, GuideActivity.class);
            activity.startActivityForResult(intent, null);
        }
    }

    private static void log(String s) {
    }
}
