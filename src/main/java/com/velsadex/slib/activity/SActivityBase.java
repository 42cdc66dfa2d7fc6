/*
 * Common base for the library's activities. onCreate loads SConfigsBase before the framework
 * onCreate. When enableBasicReceiver is set, it registers a receiver that turns minute ticks into
 * actTimeTick(false) and date or clock changes into actDateChanged(today); onDestroy unregisters
 * it. onResume asks once for the notification permission and refreshes the red dots through rdm.
 * startActivityForResult with a listener gives each launch its own request code and routes the
 * matching result back to that listener.
 */
package com.velsadex.slib.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.velsadex.slib.ad.core.SMain;
import com.velsadex.slib.android.SAlarmService;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.info.SConfigsBase;

/**
 * Base of the app's screens: loads the configs, drives the time receiver, red dots, the
 * notification permission and results of started activities.
 */
public class SActivityBase extends FragmentActivity {
    private static final String TAG = "SActivityBase";
    private static final boolean DEBUG = false;

    public static SMain sMainCb;

    protected int adNotifyBarResId;
    protected int autoQueryStatInterval;
    protected boolean containInterstitialAds;
    protected boolean enableBasicReceiver;
    protected boolean isMainActivity;
    protected boolean needNotificationPermission;
    protected boolean supportNotifySounds;
    /** False during the first onResume, true after it. */
    protected boolean isOnResumeFinished;
    /**
     * Built with this activity; rdm.update() runs on every onResume to redraw the registered dots.
     */
    protected SRedDotManager rdm = new SRedDotManager(this);

    private BroadcastReceiver mBasicReceiver;
    private boolean mPermissionAsked;
    /**
     * Request codes handed out by startActivityForResult, counting up from 0x100 (256).
     */
    private int mNextRequestCode = 0x100;
    /**
     * Request code to listener; an entry is removed when its result arrives.
     */
    private final SparseArray<OnActivityResultListener> mResultListeners = new SparseArray<>();

    public interface OnActivityResultListener {
        void onActivityResult(int resultCode, Intent data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs first, so the configs are in place before the framework onCreate and the rest of
        // this method.
        SConfigsBase.load(this);
        super.onCreate(savedInstanceState);

        // Read here, inside a subclass's call to super.onCreate, so a subclass must set it before
        // that call, for example in a field initializer.
        if (enableBasicReceiver) {
            mBasicReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // Both the system minute tick and the alarm-driven ACTION_MINUTE_TICK count as
                    // a tick; the other filtered actions, date or time changes, report today's day
                    // number.
                    if (Intent.ACTION_TIME_TICK.equals(action) || SAlarmService.ACTION_MINUTE_TICK.equals(action))
                        actTimeTick(false);
                    else
                        actDateChanged(STimestamp.getDepoch());
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(SAlarmService.ACTION_MINUTE_TICK);
            filter.addAction(Intent.ACTION_DATE_CHANGED);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            // Not exported, so other apps cannot send to it while system broadcasts still arrive;
            // ACTION_MINUTE_TICK comes from this app's own alarm.
            ContextCompat.registerReceiver(this, mBasicReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Subclasses set the flag after super.onCreate, so it is read here.
        if (needNotificationPermission && !mPermissionAsked && Build.VERSION.SDK_INT >= 33
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            // Set before the request, so later resumes, including the one after the dialog closes,
            // do not ask again in this instance.
            mPermissionAsked = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
        rdm.update();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // onPostResume runs after onResume, so subclass onResume code sees false on the first
        // pass.
        isOnResumeFinished = true;
    }

    @Override
    protected void onDestroy() {
        // Null when the receiver was never registered.
        if (mBasicReceiver != null) {
            unregisterReceiver(mBasicReceiver);
            mBasicReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * mainViewId 0 means the layout has no main view.
     */
    public void setContentView(int layoutResId, int mainViewId) {
        setContentView(layoutResId);
    }

    /**
     * Sizes the two spacer views to the status and navigation bar heights.
     */
    public void setupSystemBars(Activity activity, int statusBarViewId, int navBarViewId) {
        setHeight(activity.findViewById(statusBarViewId), "status_bar_height");
        setHeight(activity.findViewById(navBarViewId), "navigation_bar_height");
    }

    private void setHeight(View view, String dimenName) {
        // getIdentifier returns 0 when the system has no such dimen; the spacer then gets height
        // 0.
        int id = getResources().getIdentifier(dimenName, "dimen", "android");
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = id == 0 ? 0 : getResources().getDimensionPixelSize(id);
        view.setLayoutParams(params);
    }

    protected void onAccParamsUpdated(String accParams) {
    }

    protected void actTimeTick(boolean refreshWidgets) {
    }

    protected void actDateChanged(int depoch) {
    }

    /**
     * Ad stand-in: shows nothing.
     */
    public void showInterstitialAd() {
    }

    /**
     * Starts the activity; the listener (may be null) gets its result.
     */
    @SuppressWarnings("deprecation")
    public void startActivityForResult(Intent intent, OnActivityResultListener listener) {
        // Each call takes a fresh code, such as 0x100, then 0x101, so overlapping launches keep
        // separate listeners.
        int requestCode = mNextRequestCode++;
        // A null listener is stored too; its result is then dropped.
        mResultListeners.put(requestCode, listener);
        startActivityForResult(intent, requestCode);
    }

    public static void startActivityForResult(SActivityBase activity, Intent intent) {
        activity.startActivityForResult(intent, null);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Removed before the listener runs, so each code fires at most once; results for codes not
        // in this map find no listener and are ignored.
        OnActivityResultListener listener = mResultListeners.get(requestCode);
        mResultListeners.remove(requestCode);
        if (listener != null)
            listener.onActivityResult(resultCode, data);
    }
}
