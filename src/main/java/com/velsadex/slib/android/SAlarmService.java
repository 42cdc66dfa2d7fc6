/*
 * Schedules single alarms. start() builds a broadcast PendingIntent for ACTION_MINUTE_TICK limited
 * to this app's package and sets it for the next whole minute, waking the device. stop() cancels
 * the pending alarm.
 */
package com.velsadex.slib.android;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * One alarm at the next whole minute that broadcasts ACTION_MINUTE_TICK to this app. Callers
 * start() it again on every tick.
 */
public class SAlarmService {
    private static final String TAG = "SAlarmService";
    private static final boolean DEBUG = false;

    public static final String ACTION_MINUTE_TICK = "com.velsadex.slib.ACTION_MINUTE_TICK";

    private AlarmManager mAlarmManager;
    private PendingIntent mPendingIntent;

    public SAlarmService() {
    }

    public void start(Context context) {
        Intent intent = new Intent(ACTION_MINUTE_TICK).setPackage(context.getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so a
        // new start() replaces the earlier alarm rather than adding one.
        mPendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Rounds up to the next minute boundary: at 125,500 ms, 125,500 / 60,000 = 2, plus 1,
        // times 60,000 gives 180,000.
        long nextMinute = (System.currentTimeMillis() / 60000 + 1) * 60000;
        mAlarmManager.set(AlarmManager.RTC_WAKEUP, nextMinute, mPendingIntent);
    }

    public void stop() {
        // Does nothing if start() never ran on this instance.
        if (mAlarmManager != null && mPendingIntent != null)
            mAlarmManager.cancel(mPendingIntent);
    }
}
