/*
 * Refreshes, pins and explains this app's home-screen widgets. providers() narrows the system's
 * installed providers to those in this app's package; notifyUpdate sends each of them a refresh,
 * and putOnDesktop pins the first one or falls back to the help dialog when a pin request can't be
 * made.
 */
package com.velsadex.slib.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;

import com.velsadex.slib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's home-screen widgets: refresh, pin request and a how-to.
 */
public class SWidgets {
    private static final String TAG = "SWidgets";
    private static final boolean DEBUG = false;

    /**
     * Sends ACTION_APPWIDGET_UPDATE with its ids to each widget provider of this app.
     */
    public static void notifyUpdate(Context context) {
        AppWidgetManager awm = AppWidgetManager.getInstance(context);
        if (awm == null)
            return;
        for (AppWidgetProviderInfo info : providers(context, awm)) {
            // setComponent makes the broadcast explicit, so only this provider gets it, along with
            // the ids of all its placed widgets. A provider with no placed widgets gets an empty
            // id array.
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .setComponent(info.provider)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, awm.getAppWidgetIds(info.provider));
            context.sendBroadcast(intent);
        }
    }

    /**
     * Asks the launcher to pin this app's widget, or shows how to add it by hand.
     */
    public static void putOnDesktop(Activity activity) {
        AppWidgetManager awm = AppWidgetManager.getInstance(activity);
        // With no manager the list is empty, so the test below stops at !list.isEmpty() and never
        // touches awm.
        List<AppWidgetProviderInfo> list = awm == null ? new ArrayList<>() : providers(activity, awm);
        // requestPinAppWidget exists only from API 26, hence the version test. Only the first
        // provider found is offered.
        if (SBuild.isOreo() && !list.isEmpty() && awm.isRequestPinAppWidgetSupported())
            awm.requestPinAppWidget(list.get(0).provider, null, null);
        else
            showOnDesktopFaq(activity);
    }

    public static void showOnDesktopFaq(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.slib_data_widget_faq_title)
                .setMessage(R.string.slib_data_widget_faq)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private static List<AppWidgetProviderInfo> providers(Context context, AppWidgetManager awm) {
        List<AppWidgetProviderInfo> list = new ArrayList<>();
        for (AppWidgetProviderInfo info : awm.getInstalledProviders()) {
            // Matching by package keeps every provider the app declares, in the order the system
            // lists them.
            if (info.provider.getPackageName().equals(context.getPackageName()))
                list.add(info);
        }
        return list;
    }
}
