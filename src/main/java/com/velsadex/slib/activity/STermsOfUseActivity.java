/*
 * Shows a text resource as a page: showText builds a back button above a scrolling TextView and
 * makes them the activity's content; onCreate uses it for the terms of use string.
 */
package com.velsadex.slib.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.utils.SScreen;

/**
 * Shows the terms of use, with a back button.
 */
public class STermsOfUseActivity extends SActivityBase {
    private static final String TAG = "STermsOfUseActivity";
    private static final boolean DEBUG = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showText(this, R.string.slib_activities_terms_of_use);
    }

    /**
     * Makes the activity's page a back button over a scrolling text.
     */
    public static void showText(Activity activity, int textResId) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        Button back = new Button(activity);
        back.setText(R.string.slib_activities_back);
        // Back only finishes the activity passed in; no result is set.
        back.setOnClickListener(v -> activity.finish());
        root.addView(back);

        TextView tv = new TextView(activity);
        // 16 dp converted to pixels, used on all four sides.
        int pad = SScreen.dp2Px(16);
        tv.setPadding(pad, pad, pad, pad);
        tv.setText(textResId);
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(tv);
        root.addView(scrollView);
        // Replaces any content the activity already had.
        activity.setContentView(root);
    }
}
