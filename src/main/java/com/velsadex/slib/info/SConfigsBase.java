/*
 * Holds slib's settings in the private "configs" preferences through the static sSp. load must run
 * before any getter or setter, since they all read sSp; it also hands the context to
 * SNotifyController.init. Setters use apply(), which updates memory at once and writes the file in
 * the background.
 */
package com.velsadex.slib.info;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.ToneGenerator;

import com.velsadex.slib.R;
import com.velsadex.slib.core.SNotifyController;

/**
 * Settings shared by slib and the app's Configs subclass, in the "configs" preferences.
 */
public class SConfigsBase {
    private static final String TAG = "SConfigsBase";
    private static final boolean DEBUG = false;

    private static final String KEY_NOTIFICATION_WINDOW_ON = "SLIB_NOTIFICATION_WINDOW_ON";
    private static final String KEY_NOTIFY_WAYS = "SLIB_NOTIFY_WAYS";
    private static final String KEY_TONE = "SLIB_TONE";
    private static final String KEY_FOREGROUND_NOTIFY_ENABLED = "SLIB_FOREGROUND_NOTIFY_ENABLED";
    private static final String KEY_ALREADY_SCORED = "SLIB_ALREADY_SCORED";

    /** System tones (ToneGenerator ids) and their names, by tone index. */
    private static final int[] TONE_IDS = {
            ToneGenerator.TONE_PROP_BEEP,
            ToneGenerator.TONE_PROP_BEEP2,
            ToneGenerator.TONE_PROP_ACK,
            ToneGenerator.TONE_PROP_PROMPT,
            ToneGenerator.TONE_CDMA_PIP,
    };
    /**
     * Parallel to TONE_IDS: the same index gives a tone and its name, so both arrays must keep the
     * same length and order.
     */
    private static final int[] TONE_NAMES = {
            R.string.slib_data_tone_beep,
            R.string.slib_data_tone_double_beep,
            R.string.slib_data_tone_ack,
            R.string.slib_data_tone_prompt,
            R.string.slib_data_tone_pip,
    };

    /**
     * Protected so the app's Configs subclass uses the same preferences.
     */
    protected static SharedPreferences sSp;

    public static void load(Context context) {
        sSp = context.getApplicationContext().getSharedPreferences("configs", Context.MODE_PRIVATE);
        SNotifyController.init(context);
    }

    public static boolean isNotificationWindowOn() {
        return sSp.getBoolean(KEY_NOTIFICATION_WINDOW_ON, false);
    }

    public static void setNotificationWindowOn(boolean on) {
        sSp.edit().putBoolean(KEY_NOTIFICATION_WINDOW_ON, on).apply();
    }

    /** Bits: 1 = sound, 2 = vibrate. */
    public static int getNotifyWays() {
        // The default of 3 turns on both sound and vibrate.
        return sSp.getInt(KEY_NOTIFY_WAYS, 3);
    }

    public static void setNotifyWays(int ways) {
        sSp.edit().putInt(KEY_NOTIFY_WAYS, ways).apply();
    }

    /** The tone index into getToneIdArray(). */
    public static int getTone() {
        // The default of 0 is the first tone. A stored index beyond the arrays makes getToneName
        // and getToneId throw ArrayIndexOutOfBoundsException.
        return sSp.getInt(KEY_TONE, 0);
    }

    public static void setTone(int index) {
        sSp.edit().putInt(KEY_TONE, index).apply();
    }

    public static int[] getToneIdArray() {
        // Returns the array itself, whose length is the number of tones.
        return TONE_IDS;
    }

    public static int getToneName(int index) {
        return TONE_NAMES[index];
    }

    public static int getToneId(int index) {
        return TONE_IDS[index];
    }

    public static boolean isForegroundNotifyEnabled() {
        return sSp.getBoolean(KEY_FOREGROUND_NOTIFY_ENABLED, false);
    }

    public static void setForegroundNotifyEnabled(boolean enabled) {
        sSp.edit().putBoolean(KEY_FOREGROUND_NOTIFY_ENABLED, enabled).apply();
    }

    public static void setAlreadyScored(boolean scored) {
        sSp.edit().putBoolean(KEY_ALREADY_SCORED, scored).apply();
    }
}
