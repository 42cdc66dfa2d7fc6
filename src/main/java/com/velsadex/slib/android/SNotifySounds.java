/*
 * Process-wide tone player. getInstance() gives one shared object whose ToneGenerator on the
 * notification stream is made on first need, by load() or play(), and freed by release(); play()
 * after release() builds a new one.
 */
package com.velsadex.slib.android;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * Plays the system's short tones (ToneGenerator ids); no audio files.
 */
public class SNotifySounds {
    private static final String TAG = "SNotifySounds";
    private static final boolean DEBUG = false;

    private static final int TONE_MS = 500;

    private static SNotifySounds sInstance;

    private ToneGenerator mGenerator;

    public static synchronized SNotifySounds getInstance() {
        if (sInstance == null)
            sInstance = new SNotifySounds();
        return sInstance;
    }

    public synchronized void load(Context context) {
        generator();
    }

    public synchronized void play(int toneId) {
        // Each tone lasts up to 500 ms.
        generator().startTone(toneId, TONE_MS);
    }

    public synchronized void stop() {
        if (mGenerator != null)
            mGenerator.stopTone();
    }

    private ToneGenerator generator() {
        if (mGenerator == null)
            mGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        return mGenerator;
    }

    public synchronized void release() {
        if (mGenerator != null) {
            mGenerator.release();
            // Cleared so the next use creates a fresh generator instead of touching the released
            // one.
            mGenerator = null;
        }
    }
}
