/*
 * Sends plain text through the system share chooser, with the title as both subject and chooser
 * heading.
 */
package com.velsadex.slib.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Shares a text through the system chooser.
 */
public class SShare {
    private final Context mContext;

    public SShare(Context context) {
        mContext = context;
    }

    public void share(String title, String content) {
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, content);
        Intent chooser = Intent.createChooser(send, title);
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (!(mContext instanceof Activity))
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(chooser);
    }
}
