package com.velsadex.slib.platform;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velsadex.slib.R;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.utils.SScreen;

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

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Button back = new Button(this);
        back.setText(R.string.slib_activities_back);
        back.setOnClickListener(v -> finish());
        root.addView(back);

        TextView tv = new TextView(this);
        int pad = SScreen.dp2Px(16);
        tv.setPadding(pad, pad, pad, pad);
        tv.setText(R.string.slib_activities_faq);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(tv);
        root.addView(scrollView);
        setContentView(root);
    }
}
