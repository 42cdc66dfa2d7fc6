package com.velsadex.slib.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.gson.Gson;
import com.velsadex.slib.R;
import com.velsadex.slib.utils.SNet;

import java.io.InputStreamReader;

/**
 * Lists the author's products from res/raw/slib_activities_works.json; a row opens the
 * product's store page.
 */
public class SAuthorsWorksActivity extends SActivityBase {
    private static final String TAG = "SAuthorsWorksActivity";
    private static final boolean DEBUG = false;

    public static class SPdtInfo {
        /**
         * Gson fills these by field name, so the JSON keys must be name, brief, logo and pkg.
         */
        public String name, brief, logo, pkg;
    }

    public static void startActivity(Activity activity) {
        activity.startActivity(new Intent(activity, SAuthorsWorksActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(list);
        setContentView(scrollView);

        SPdtInfo[] infos = new Gson().fromJson(
                new InputStreamReader(getResources().openRawResource(R.raw.slib_activities_works)), SPdtInfo[].class);
        for (SPdtInfo info : infos) {
            SAuthorsWorksItem item = new SAuthorsWorksItem(info);
            // The handler gets the clicked item and reads the pkg from that item's own info.
            item.setEventHandler(it -> SNet.openBrowser(this, "market://details?id=" + it.getInfo().pkg));
            // Inflated with the list as parent but not attached, so the list's layout params
            // apply; addView below attaches it.
            View view = getLayoutInflater().inflate(
                    SAuthorsWorksItem.getLayoutResMap().get(SAuthorsWorksItem.ITEM_TYPE_NORMAL), list, false);
            item.setupView(view);
            list.addView(view);
        }
    }
}
