/*
 * Keeps a background service that rechecks drink notifications and re-arms the alarm service on
 * time broadcasts, doing nothing at all when SBuild.isS() is true. onCreate loads Configs,
 * registers a receiver for clock ticks, time and date changes, minute ticks and a stop action, and
 * starts a background HandlerThread. Each start command re-arms the alarm and queues a
 * notification check on that thread. It also goes foreground with the service notification while
 * the notification window setting is on. The stop action turns that setting off, removes the
 * notification and stops the service. start() restarts the service, using a foreground start when
 * required.
 */
package com.pridator.drinkwaterreminder;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.velsadex.slib.android.SAlarmService;
import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.android.SNotification;
import com.velsadex.slib.android.SNotifySounds;

public class MainService extends Service {
    /**
     * The receiver honours this stop action only when EXTRA_FOREGROUND_PKG_NAME carries this app's
     * package name.
     */
    public static final String ACTION_STOP_FOREGROUND_SERVCIE = "ACTION_STOP_FOREGROUND_SERVCIE";
    public static final String EXTRA_FOREGROUND_PKG_NAME = "EXTRA_FOREGROUND_PKG_NAME";

    private static final boolean DEBUG = false;
    private static final String TAG = "MainService";

    private ServiceHandler mServiceHandler;
    private BasicReceiver mBasicReceiver;
    private SAlarmService mAlarmService;

    /**
     * onCreate, onStartCommand, onDestroy and start all check this first and skip their work when
     * it is true.
     */
    public static boolean notAvailable() {
        return SBuild.isS();
    }

    @Override
    public void onCreate() {
        log("MainService onCreate.");
        super.onCreate();

        if (notAvailable()) {
            return;
        }

        // Configs are loaded before the receiver is registered, because its handlers read them.
        Configs.load(getBaseContext());
        registerBasicReceiver();
        SNotifySounds.getInstance().load(this);

        mAlarmService = new SAlarmService();

        // Notification checks run on this background-priority thread, not the main one; onDestroy
        // quits its looper.
        HandlerThread thread = new HandlerThread("MainService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        Looper serviceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(serviceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("MainService onStartCommand");

        if (notAvailable()) {
            // START_STICKY is returned even when no work is done.
            return START_STICKY;
        }

        if (mAlarmService != null)
            mAlarmService.start(getBaseContext());

        // Each start command queues one message, and handleMessage ignores its fields and runs one
        // notification check on the background thread.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);

        // Exceptions are caught and only logged in debug. setForegroundNotifyEnabled(true) is
        // recorded only after startForeground returns.
        if (Configs.isNotificationWindowOn()) {
            try {
                Notification notification = DataController.major(getBaseContext()).getServiceNotification(getBaseContext());
                ServiceCompat.startForeground(this, SNotification.SERVICE_NOTIFICATION_ID, notification, 0);
                Configs.setForegroundNotifyEnabled(true);
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }
        }

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        log("MainService onDestroy.");

        // The fields used here are created only when the service is available, so teardown is
        // skipped otherwise. quitSafely lets messages that are already due finish first.
        if (!notAvailable()) {
            unregisterBasicReceiver();
            mAlarmService.stop();
            mServiceHandler.getLooper().quitSafely();
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            SNotifySounds.getInstance().release();
        }

        super.onDestroy();
    }

    private final class ServiceHandler extends Handler {
        ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            DataController.checkForNotification(getBaseContext());
        }
    }

    private class BasicReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null)
                return;

            switch (intent.getAction()) {
                // A clock tick only re-arms the alarm, while time or date changes also refresh the
                // service notification and widgets.
                case Intent.ACTION_TIME_TICK:
                    log("ACTION_TIME_TICK");
                    mAlarmService.start(context);
                    break;

                case Intent.ACTION_TIME_CHANGED:
                case Intent.ACTION_DATE_CHANGED:
                    log("ACTION_TIME_CHANGED|ACTION_DATE_CHANGED");
                    DataController.checkForNotification(getBaseContext());
                    DataController.updateServiceNotification(getBaseContext());
                    DataController.updateWidgets(getBaseContext());
                    mAlarmService.start(context);
                    break;

                case SAlarmService.ACTION_MINUTE_TICK:
                    log("SAlarmService.ACTION_MINUTE_TICK");
                    DataController.checkForNotification(getBaseContext());
                    mAlarmService.start(context);
                    break;

                case ACTION_STOP_FOREGROUND_SERVCIE:
                    log("ACTION_STOP_FOREGROUND_SERVCIE");
                    String callerPkgName = intent.getStringExtra(EXTRA_FOREGROUND_PKG_NAME);

                    log("BasicReceiver getPackageName " + context.getPackageName() + " pkg " + callerPkgName);
                    // Only honour stop requests coming from this app
                    if (callerPkgName != null && callerPkgName.equals(context.getPackageName())) {
                        Configs.setNotificationWindowOn(false);
                        context.sendBroadcast(new Intent(SettingsActivity.ACTION_UPDATE_SETTINGS));
                        Configs.setForegroundNotifyEnabled(false);

                        // The notification window is off, so its notification goes too.
                        ServiceCompat.stopForeground(MainService.this, ServiceCompat.STOP_FOREGROUND_REMOVE);
                        stopSelf();
                    }

                    // The alarm is re-armed for this action whether or not the stop was accepted.
                    mAlarmService.start(context);
                    break;
            }
        }
    }

    private void registerBasicReceiver() {
        // One receiver instance is created and reused across registrations.
        if (mBasicReceiver == null)
            mBasicReceiver = new BasicReceiver();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
        intentFilter.addAction(SAlarmService.ACTION_MINUTE_TICK);
        intentFilter.addAction(ACTION_STOP_FOREGROUND_SERVCIE);
        // Registered as not exported, so other apps can't deliver these actions to it, while
        // system time broadcasts still arrive.
        ContextCompat.registerReceiver(this, mBasicReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterBasicReceiver() {
        if (mBasicReceiver != null) {
            unregisterReceiver(mBasicReceiver);
            mBasicReceiver = null;
        }
    }

    public static void start(Context context) {
        if (notAvailable()) {
            return;
        }

        // Any running instance is stopped before the new start. With SBuild.isOreo() true and the
        // notification window on, it uses startForegroundService, which onStartCommand answers by
        // calling startForeground. Exceptions are swallowed.
        try {
            Intent intent = new Intent();
            intent.setClass(context, MainService.class);
            context.stopService(intent);

            if (!SBuild.isOreo() || !Configs.isNotificationWindowOn()) {
                context.startService(intent);
            } else {
                ContextCompat.startForegroundService(context, intent);
            }
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
    }

    private static void log(String content) {
        if (DEBUG)
            Log.i(TAG, content);
    }
}
