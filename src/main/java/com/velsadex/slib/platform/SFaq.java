/*
 * Opens the FAQ screen: startActivity launches it from any Activity, and onCreate, after the base
 * activity is set up, hands the FAQ string resource to STermsOfUseActivity.showText to fill this
 * screen.
 */
package com.velsadex.slib.platform;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.STermsOfUseActivity;

/**
 * The FAQ screen, with a back button.
 */
public class SFaq extends SActivityBase {
    private static final String TAG = "SFaq";
    private static final boolean DEBUG = false;

    public static void startActivity(Activity activity) {
        activity.startActivity(new Intent(activity, SFaq.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        STermsOfUseActivity.showText(this, R.string.slib_activities_faq);
    }
}
