/*
 * Opens links through ACTION_VIEW intents; view reports whether any app accepted the link, so a
 * caller can fall back to another address.
 */
package com.velsadex.slib.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class SNet {
    public static void openBrowser(Context context, String url) {
        view(context, url);
    }

    /**
     * This app's store page in the market app, else on the web.
     */
    public static void visitMarketDetail(Context context) {
        String pkg = context.getPackageName();
        // The market scheme needs a store app; when none handles it, the same package page opens
        // on the store's https site.
        if (!view(context, "market://details?id=" + pkg))
            view(context, "https://play.google.com/store/apps/details?id=" + pkg);
    }

    private static boolean view(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A context that is not an Activity has no task to start in, so NEW_TASK is needed.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
