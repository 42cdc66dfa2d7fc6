/*
 * Posts notifications on one silent channel. The constructor creates the channel on Android 8 and
 * later, get() builds a notification that opens the given activity on tap, and send() posts it as
 * the ongoing one under SERVICE_NOTIFICATION_ID. The enabled switch is a separate preference flag
 * read through static calls, default true.
 */
package com.velsadex.slib.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.velsadex.slib.R;

/**
 * Builds and posts the app's notifications on one channel. isEnabled() is the user's reminder
 * switch.
 */
public class SNotification {
    private static final String TAG = "SNotification";
    private static final boolean DEBUG = false;

    public static final int SERVICE_NOTIFICATION_ID = 1;

    private static final String CHANNEL_ID = "slib_data_channel";
    private static final String PREFS = "slib_notification";
    private static final String KEY_ENABLED = "ENABLED";

    private final Context mContext;
    private final int mSmallIcon;
    private final int mLargeIcon;

    public SNotification(Context context, int smallIcon, int largeIcon) {
        mContext = context;
        mSmallIcon = smallIcon;
        mLargeIcon = largeIcon;
        // Channels exist only from API 26; creating a channel whose id already exists keeps the
        // user's settings for it.
        if (SBuild.isOreo()) {
            // Silent: reminder tones are played by SNotifySounds.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(null, null);
            manager().createNotificationChannel(channel);
        }
    }

    public Notification get(String title, String content, Class<?> activity, RemoteViews rv, boolean ongoing) {
        // FLAG_IMMUTABLE states the mutability that apps targeting Android 12 must declare;
        // FLAG_UPDATE_CURRENT refreshes an existing matching PendingIntent in place.
        PendingIntent pi = PendingIntent.getActivity(mContext, 0, new Intent(mContext, activity),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Ongoing notifications alert only on first post and not on updates, while non-ongoing
        // ones clear when tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(mSmallIcon)
                .setLargeIcon(bitmap(mLargeIcon))
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pi)
                .setOngoing(ongoing)
                .setOnlyAlertOnce(ongoing)
                .setAutoCancel(!ongoing);
        // When given, the custom view replaces the standard title and text layout.
        if (rv != null)
            builder.setCustomContentView(rv);
        return builder.build();
    }

    public void send(String title, String content, RemoteViews rv, Class<?> activity) {
        // Always ongoing and always the same id, so each call replaces the notification already
        // shown.
        manager().notify(SERVICE_NOTIFICATION_ID, get(title, content, activity, rv, true));
    }

    public static boolean isEnabled(Context context) {
        // Defaults to true until setEnabled stores a value.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, true);
    }

    public static void setEnabled(Context context, boolean enabled) {
        // apply() writes to disk in the background, while the in-memory value changes at once.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    private NotificationManager manager() {
        return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Bitmap bitmap(int resId) {
        Drawable d = ContextCompat.getDrawable(mContext, resId);
        // Drawables with no intrinsic size report -1; max(1, ...) keeps the bitmap at least 1 by
        // 1.
        Bitmap b = Bitmap.createBitmap(Math.max(1, d.getIntrinsicWidth()), Math.max(1, d.getIntrinsicHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        d.setBounds(0, 0, c.getWidth(), c.getHeight());
        d.draw(c);
        return b;
    }
}
