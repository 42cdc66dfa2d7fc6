package com.velsadex.slib.activity;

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

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Button back = new Button(this);
        back.setText(R.string.slib_activities_back);
        back.setOnClickListener(v -> finish());
        root.addView(back);

        TextView tv = new TextView(this);
        int pad = SScreen.dp2Px(16);
        tv.setPadding(pad, pad, pad, pad);
        tv.setText(R.string.slib_activities_terms_of_use);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(tv);
        root.addView(scrollView);
        setContentView(root);
    }
}
