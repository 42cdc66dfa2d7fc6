/*
 * Runs the main screen of a water-drinking tracker. It shows today's total against the goal as a
 * water bar that rises in a one-second animation under five wave views that scroll sideways
 * without end. It also shows the next reminder clock, the last drink and four cup pads. A tap on a
 * pad opens a drink dialog, and a finished drink redraws the screen. A long press opens cup setup,
 * whose result is saved to Configs, with the params upload debounced by one second. onResume
 * records the day, starts the alarm service, starts MainService 300 ms later and redraws. onPause
 * stops both animations.
 */
package com.pridator.drinkwaterreminder;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.ad.core.SMain;
import com.velsadex.slib.android.SAlarmService;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.core.SHandler;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SImageButton;

import java.util.ArrayList;
import java.util.Collection;

public class MainActivity extends SActivityBase {
    private final static boolean DEBUG = false;
    private final static String TAG = "MainActivity";

    private SAlarmService mAlarmService;
    private DataController mDc;

    private SHandler mHandler;
    private boolean mLayoutPending;
    private boolean mWavePlaying;

    private AnimatorSet mWaveAnimatorSet;
    private AnimatorSet mLevelAnimatorSet;

    private int mCurDepoch = STimestamp.depNull();
    /**
     * Index of the pad whose dialog is open, or -1 when none is. The setup dialog's result is
     * written to this index, not to the one passed in.
     */
    private int mCurBtnIndex = -1;
    /**
     * mCurLevel and mTopLevel are percents of the goal, not pixels. mTopLevel is the latest
     * target, and mCurLevel is where the last rise finished, which levelEffect uses as its start.
     */
    private int mCurLevel = 0;
    private int mTopLevel = 0;

    /**
     * This array and TV_PAD_IDS are parallel: entry i of each is the icon button and the ml label
     * of pad i. Their length of four bounds every pad index check.
     */
    private static final int[] SIB_PAD_IDS = {
            R.id.sib_main_drink_button1,
            R.id.sib_main_drink_button2,
            R.id.sib_main_drink_button3,
            R.id.sib_main_drink_button4
    };

    private static final int[] TV_PAD_IDS = {
            R.id.tv_main_drink_button1,
            R.id.tv_main_drink_button2,
            R.id.tv_main_drink_button3,
            R.id.tv_main_drink_button4
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // enableBasicReceiver is set before super.onCreate, while the other base flags are set
        // after it.
        enableBasicReceiver = true;
        super.onCreate(savedInstanceState);

        sMainCb = SMain.getInstance();
        autoQueryStatInterval = 60;
        adNotifyBarResId = R.id.anb_main_bar;

        isMainActivity = true;
        needNotificationPermission = true;
        containInterstitialAds = true;
        supportNotifySounds = true;
        setContentView(R.layout.activity_main, 0);
        SScreen.setStatusBarLightTheme(this, true);

        initServices();

        DataController.major(this);
        // The callback shows the red dot when enabled and otherwise hides it as INVISIBLE, which
        // keeps its layout space.
        rdm.registerMenu(1, 196608, enabled -> {
                View view = findViewById(R.id.v_main_red_dot);
                if (enabled)
                    view.setVisibility(View.VISIBLE);
                else
                    view.setVisibility(View.INVISIBLE);
        });

        findViewById(R.id.sib_main_stat).setOnClickListener(v -> {
            Intent intent = new Intent(MainActivity.this, StatActivity.class);
            MainActivity.this.startActivity(intent);
        });
        findViewById(R.id.sib_main_menu).setOnClickListener(v -> {
            Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
            MainActivity.this.startActivity(intent);
        });


        findViewById(R.id.lay_main_next).setOnClickListener(v -> {
            Intent intent = new Intent(MainActivity.this, RemindersActivity.class);
            MainActivity.this.startActivity(intent);
        });
        findViewById(R.id.lay_main_prev).setOnClickListener(v -> {
            Intent intent = new Intent(MainActivity.this, ReportActivity.class);
            MainActivity.this.startActivity(intent);
        });

        // index is captured on each pass so every listener keeps its own pad. A long press returns
        // true to consume the event, so no tap follows it.
        for (int i = 0; i < SIB_PAD_IDS.length; i++) {
            View view = findViewById(SIB_PAD_IDS[i]);
            final int index = i;

            view.setOnClickListener(v -> {
                onButtonClick(index);
            });
            view.setOnLongClickListener(v -> {
                openCupSetupDialog(index);
                return true;
            });
        }

        DataController.major(this).prepareData(this, null);
    }

    @Override
    protected void onStart() {
        log("onStart");
        super.onStart();
    }

    @Override
    protected void onResume() {
        // The current day is recorded and the alarm started before super.onResume runs.
        mCurDepoch = STimestamp.getDepoch();
        mAlarmService.start(this);
        super.onResume();

        setupSystemBars(this, R.id.lay_main_status_bar, R.id.lay_main_navigation_bar);
        // MainService.start runs 300 ms later from a new SHandler, not inline.
        new SHandler().postDelayed(mRunnableStart, 300);

        update();

        // The guide opens only while the base class's isOnResumeFinished flag is false and
        // Configs.isGuideOn() is true.
        if (!isOnResumeFinished && Configs.isGuideOn()) {
            GuideActivity.startActivityForResult(this);
        }
    }

    @Override
    public void onPause () {
        // The flag must be cleared before cancel(): cancelling fires the wave end listener, which
        // calls waveEffect, and the cleared flag makes that call return instead of starting a new
        // loop.
        mWavePlaying = false;
        if (mWaveAnimatorSet != null) {
            mWaveAnimatorSet.cancel();
            mWaveAnimatorSet = null;
        }
        if (mLevelAnimatorSet != null) {
            // end() puts the bar and waves at the level that its end listener records.
            mLevelAnimatorSet.end();
            mLevelAnimatorSet = null;
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mAlarmService.stop();
        mAlarmService = null;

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
        Params.current().onUpdated(this, accParams);
    }

    @Override
    protected void actTimeTick(boolean refreshWidgets) {
        DataController.checkForNotification(this);
        mAlarmService.start(this);
        updateNextReminder();

        if (refreshWidgets) {
            update();
        }
    }

    @Override
    protected void actDateChanged(int depoch) {
        // The new day is stored and the whole screen is redrawn for it.
        mCurDepoch = depoch;
        update();
    }

    /**
     * Sets the goal line, next reminder, last drink and pads directly. The total text and the
     * water level are set from the queryTodayTotal callback, which is the only caller of
     * updateWave here.
     */
    private void update() {
        Log.i(TAG, "[test] update ------ ");
        DataController.updateWidgets(this);

        Log.i(TAG, "[test] update ------ 1");
        String unit = getString(R.string.unit_ml);
        Log.i(TAG, "[test] update ------ 2");
        int goal = Configs.getGoal();
        Log.i(TAG, "[test] update ------ 3");

        DataController.major(this).queryTodayTotal(total -> {
            Log.i(TAG, "[test] queryTodayTotal: " + total);
            TextView tvCurrent = findViewById(R.id.tv_main_current);
            tvCurrent.setText(total + unit);

            int percent = Configs.getPercent(total, goal);
            updateWave(percent);
        });

        Log.i(TAG, "[test] update ------ 4");
        TextView tvGoal = findViewById(R.id.tv_main_goal);
        tvGoal.setText(getString(R.string.goal) + ": " + goal + unit);

        updateNextReminder();
        updateLastReport();
        updatePads();
    }

    private void updateNextReminder() {
        DataController.major(this).queryNextReminderClock(clock -> {
            Log.i(TAG, "[test] queryNextReminderClock: " + clock);
            String clockStr = STimestamp.getClockString(clock);

            View view = findViewById(R.id.lay_main_next);
            // The row is hidden as INVISIBLE when the clock string is null or empty, keeping its
            // space in the layout.
            if (clockStr != null && !clockStr.isEmpty()) {
                view.setVisibility(View.VISIBLE);
                TextView tv = findViewById(R.id.tv_main_next);
                tv.setText(clockStr);
            } else {
                view.setVisibility(View.INVISIBLE);
            }
        });
    }

    private void updateLastReport() {
        DataController.major(this).queryLastReport(record -> {
            View view = findViewById(R.id.lay_main_prev);
            // A null record means there is no last drink to show, so the row is hidden.
            if (record == null)
                view.setVisibility(View.INVISIBLE);
            else {
                view.setVisibility(View.VISIBLE);
                TextView tvMl = findViewById(R.id.tv_main_prev);
                tvMl.setText(record.ml + getString(R.string.unit_ml));
                TextView tvTime = findViewById(R.id.tv_main_prev_time);
                tvTime.setText(getString(R.string.last_drink) + " " + STimestamp.getClockString(record.clock));
            }
        });
    }

    private void updatePads() {
        for (int i = 0; i < SIB_PAD_IDS.length; i++) {
            SImageButton sib = findViewById(SIB_PAD_IDS[i]);
            // img_cup_more is the fallback whenever Cup.getDrawableRes returns 0 for the pad's
            // icon id.
            int iconRes = R.drawable.img_cup_more;
            int drawableRes = Cup.getDrawableRes(Configs.getPadIcon(i));
            if (drawableRes != 0)
                iconRes = drawableRes;
            sib.setImageResource(iconRes);
        }

        for (int i = 0; i < TV_PAD_IDS.length; i++) {
            TextView tv = findViewById(TV_PAD_IDS[i]);
            int ml = Configs.getPadMl(i);
            // A zero or negative ml leaves the label blank; 250, for example, shows "250".
            String text = "";
            if (ml > 0)
                text = "" + ml;
            tv.setText(text);
        }
    }

    private void updateWave(int percent) {
        Log.i(TAG, "[test] updateWave " + percent);
        View view = findViewById(R.id.lay_main_data);
        // A height of 0 means the container is not laid out yet, so the level can't be turned into
        // pixels.
        if (view.getHeight() > 0) {
            mLayoutPending = false;
            updateWaveBg(percent);
        } else {
            // Wait for the first layout pass to know the container height
            mLayoutPending = true;
            view.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                // These listeners are never removed. The first one to see a nonzero height clears
                // mLayoutPending and draws. Every later layout pass returns here until another
                // deferred call sets the flag again.
                if (!mLayoutPending)
                    return;
                if (v.getHeight() > 0) {
                    mLayoutPending = false;
                    updateWaveBg(percent);
                }
            });
        }
    }

    private void updateWaveBg(int percent) {
        log("updateWaveBg");
        // The wave loop is restarted before the level is set and animated.
        mWavePlaying = true;
        waveEffect();

        // Percent to pixels: with an 800 px container and 45 percent, 800 * 45 / 100 = 360 px.
        // Integer division rounds down.
        int level = findViewById(R.id.lay_main_data).getHeight() * percent / 100;
        View lay = findViewById(R.id.lay_main_water_bar);
        ViewGroup.LayoutParams params = lay.getLayoutParams();
        // The bar gets its full target height at once; levelEffect then animates its scale up to
        // that height.
        params.height = level;
        lay.setLayoutParams(params);

        // mTopLevel keeps the percent, while the pixel level goes to levelEffect.
        mTopLevel = percent;
        levelEffect(level);
    }

    private void waveEffect() {
        // The loop runs one 50 s set at a time. The end listener clears the field and calls this
        // method again, which starts a new set for as long as mWavePlaying stays true.
        if (!mWavePlaying)
            return;

        log("waveEffect");

        if (mWaveAnimatorSet != null) {
            // Its end listener would start another wave set that nothing holds.
            mWaveAnimatorSet.removeAllListeners();
            mWaveAnimatorSet.cancel();
            mWaveAnimatorSet = null;
        }

        final View view0 = findViewById(R.id.lay_main_wave_a);
        final View view1 = findViewById(R.id.lay_main_wave_b);
        final View view2 = findViewById(R.id.lay_main_wave_c);
        final View view3 = findViewById(R.id.lay_main_wave_d);
        final View view4 = findViewById(R.id.lay_main_wave_a0);
        // Each wave view starts one view width further left than the one before, and all move
        // right by four widths. With width 100, view0 goes from 0 to 400 and view4 from -400 to 0,
        // so the row of copies slides four widths each cycle.
        int width = view0.getWidth();

        mWaveAnimatorSet = new AnimatorSet();
        Collection<Animator> animators = new ArrayList<>();

        ObjectAnimator animator = new ObjectAnimator();
        animator.setTarget(view0);
        animator.setPropertyName("translationX");
        animator.setFloatValues(0, width * 4);
        animators.add(animator);

        animator = new ObjectAnimator();
        animator.setTarget(view1);
        animator.setPropertyName("translationX");
        animator.setFloatValues(-width, width * 3);
        animators.add(animator);

        animator = new ObjectAnimator();
        animator.setTarget(view2);
        animator.setPropertyName("translationX");
        animator.setFloatValues(-width * 2, width * 2);
        animators.add(animator);

        animator = new ObjectAnimator();
        animator.setTarget(view3);
        animator.setPropertyName("translationX");
        animator.setFloatValues(-width * 3, width);
        animators.add(animator);

        animator = new ObjectAnimator();
        animator.setTarget(view4);
        animator.setPropertyName("translationX");
        animator.setFloatValues(-width * 4, 0);
        animators.add(animator);

        mWaveAnimatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        // Set on the AnimatorSet, the interpolator and duration apply to every child animator.
        mWaveAnimatorSet.setDuration(50000);
        mWaveAnimatorSet.removeAllListeners();
        mWaveAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator anim) {
                super.onAnimationEnd(anim);

                mWaveAnimatorSet = null;
                waveEffect();
            }
        });
        mWaveAnimatorSet.playTogether(animators);

        mWaveAnimatorSet.start();
    }

    private void levelEffect(int topLevel) {
        // topLevel is the target bar height in pixels, while the start point comes from the two
        // percent fields.
        if (mLevelAnimatorSet != null) {
            // end() puts the bar and waves at the level that its end listener records.
            mLevelAnimatorSet.end();
            mLevelAnimatorSet = null;
        }

        // Only rises are animated: nothing runs when the target is 0 or the last reached level is
        // already at or above it, so a lower total just snaps the bar, and the next rise starts
        // from it.
        if (mTopLevel <= 0 || mCurLevel >= mTopLevel) {
            mCurLevel = mTopLevel;
            return;
        }

        final View view0 = findViewById(R.id.lay_main_wave_a);
        final View view1 = findViewById(R.id.lay_main_wave_b);
        final View view2 = findViewById(R.id.lay_main_wave_c);
        final View view3 = findViewById(R.id.lay_main_wave_d);
        final View view4 = findViewById(R.id.lay_main_wave_a0);
        final View viewLay = findViewById(R.id.lay_main_water_bar);

        mLevelAnimatorSet = new AnimatorSet();

        // With mCurLevel 20 and mTopLevel 50 this gives 0.4, so the bar starts at 40 percent of
        // its new height.
        float scale = (float)mCurLevel / mTopLevel;
        Collection<Animator> animators = new ArrayList<>();

        ObjectAnimator animator = new ObjectAnimator();
        // The pivot sits at the bar's own height, its bottom edge since updateWaveBg just gave it
        // that height, so the scale grows the bar upward.
        viewLay.setPivotY(topLevel);
        animator.setTarget(viewLay);
        animator.setPropertyName("ScaleY");
        animator.setFloatValues(scale, 1);
        animators.add(animator);

        animator = new ObjectAnimator();
        animator.setTarget(view0);
        animator.setPropertyName("TranslationY");
        // The waves start lowered by the part of the bar not yet shown, for example 360 * (1 -
        // 0.4) = 216 px, and rise to 0 level with the bar's top.
        animator.setFloatValues(topLevel * (1 - scale), 0);
        animators.add(animator);

        animator = new ObjectAnimator();
        animator.setTarget(view1);
        animator.setPropertyName("TranslationY");
        animator.setFloatValues(topLevel * (1 - scale), 0);
        animators.add(animator);

        animator = new ObjectAnimator();
        animator.setTarget(view2);
        animator.setPropertyName("TranslationY");
        animator.setFloatValues(topLevel * (1 - scale), 0);
        animators.add(animator);

        animator = new ObjectAnimator();
        animator.setTarget(view3);
        animator.setPropertyName("TranslationY");
        animator.setFloatValues(topLevel * (1 - scale), 0);
        animators.add(animator);

        animator = new ObjectAnimator();
        animator.setTarget(view4);
        animator.setPropertyName("TranslationY");
        animator.setFloatValues(topLevel * (1 - scale), 0);
        animators.add(animator);

        mLevelAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mLevelAnimatorSet.setDuration(1000);
        mLevelAnimatorSet.removeAllListeners();
        mLevelAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator anim) {
                super.onAnimationEnd(anim);

                mLevelAnimatorSet = null;
                // Both a normal finish and end() from onPause or a new levelEffect call reach this
                // listener, so the reached level becomes the target.
                mCurLevel = mTopLevel;
            }
        });

        mLevelAnimatorSet.playTogether(animators);
        mLevelAnimatorSet.start();
    }

    private void onButtonClick(int index) {
        if (index < 0 || index >= SIB_PAD_IDS.length)
            return;

        mCurBtnIndex = index;
        int iconId = Configs.getPadIcon(index);
        // A negative icon id marks a pad that is not set up yet, so setup opens instead of the
        // drink dialog.
        if (iconId < 0) {
            openCupSetupDialog(index);
            return;
        }

        // The dialog gets a Cup built from the pad's saved icon id and ml.
        Cup cup = new Cup();
        cup.iconId = iconId;
        cup.ml = Configs.getPadMl(index);
        DrinkDialog.showDialog(this, cup, new DrinkDialog.OnEventListener() {
            @Override
            public void onDrinkDone() {
                update();
            }

            @Override
            public void onDismiss(int cause, Cup cup) {
                // CAUSE_TO_EDIT reopens setup for this pad, CAUSE_TO_STAT opens statistics, and
                // anything else clears the selected pad.
                if (cause == DrinkDialog.CAUSE_TO_EDIT) {
                    openCupSetupDialog(index);
                } else if (cause == DrinkDialog.CAUSE_TO_STAT) {
                    Intent intent = new Intent(MainActivity.this, StatActivity.class);
                    MainActivity.this.startActivity(intent);
                } else {
                    mCurBtnIndex = -1;
                }
            }
        });
    }

    private void openCupSetupDialog(int index) {
        if (index < 0 || index >= SIB_PAD_IDS.length)
            return;

        mCurBtnIndex = index;
        Cup cup = new Cup();
        cup.iconId = Configs.getPadIcon(index);
        cup.ml = Configs.getPadMl(index);
        // The result is written to mCurBtnIndex, which is range-checked again because it may
        // change while the dialog is open. A negative result icon id saves nothing, and the index
        // goes back to -1 either way.
        CupSetupDialog.showDialog(this, cup, result -> {
            if (mCurBtnIndex >= 0 && mCurBtnIndex < SIB_PAD_IDS.length) {
                if (result.iconId >= 0) {
                    Configs.setPadIcon(mCurBtnIndex, result.iconId);
                    Configs.setPadMl(mCurBtnIndex, result.getMl());
                    // Saving schedules a params upload and redraws the pads at once.
                    uploadParams();
                    updatePads();
                }
            }

            mCurBtnIndex = -1;
        });
    }

    private final Runnable mRunnableUploadParams = () -> {
        // Clearing mHandler marks that no upload is pending, which onDestroy checks before running
        // the upload itself.
        mHandler = null;
        Params.current().upload();
    };
    private void uploadParams() {
        // Each call removes the pending run and posts a new one 1000 ms later, so several saves
        // within a second lead to a single upload.
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnableUploadParams);
            mHandler = null;
        }

        mHandler = new SHandler();
        mHandler.postDelayed(mRunnableUploadParams, 1000);
    }

    private void initServices() {
        mAlarmService = new SAlarmService();
    }

    private final Runnable mRunnableStart = () -> {
        MainService.start(MainActivity.this);
    };

    private static void log(String content) {
        // DEBUG is false, so log() prints nothing, while the direct Log.i calls in update and its
        // callbacks still print.
        if (DEBUG)
            Log.i(TAG, content);
    }
}
