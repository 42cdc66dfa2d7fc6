// Stand-in for the author's account sign-in service: nobody is signed in, nothing is uploaded.
package com.velsadex.slib.account;

import android.app.Activity;

import com.velsadex.slib.activity.SActivityBase;

/**
 * Sign-in stand-in: the callback is never called and uploads are dropped.
 */
public class SLogin {
    private static final String TAG = "SLogin";
    private static final boolean DEBUG = false;

    public interface OnAccParamsListener {
        void onAccParams(String accParams);
    }

    public static void init(SActivityBase activity, OnAccParamsListener cb) {
    }

    public static void onResume(Activity activity) {
    }

    /**
     * Keeps nothing.
     */
    public static void upload(String json) {
    }
}
