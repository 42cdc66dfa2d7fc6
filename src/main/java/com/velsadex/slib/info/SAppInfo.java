/*
 * Reads values about the installed app from the package manager, namely manifest meta-data strings
 * and the version name, and a URL from string resources. Lookups that fail return "" instead of
 * throwing.
 */
package com.velsadex.slib.info;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.velsadex.slib.R;

/**
 * Facts about the app from its manifest and settings.
 */
public class SAppInfo {
    private static final String TAG = "SAppInfo";
    private static final boolean DEBUG = false;

    /** The manifest's meta-data CHANNEL (store channel, e.g. "Play"), "" if none. */
    public static String getChannel(Context context) {
        return metaData(context, "CHANNEL");
    }

    /**
     * Base URL of the author's image server, from the slib_data_res_url setting (this machine).
     */
    public static String getResUrl(Context context, String name) {
        return context.getString(R.string.slib_data_res_url);
    }

    /** The manifest's meta-data ICP (Chinese ICP filing number), "" if none. */
    public static String getAppIcp(Context context) {
        return metaData(context, "ICP");
    }

    public static String getVer(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private static String metaData(Context context, String key) {
        try {
            Bundle data = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // metaData is null when the manifest declares none. getString gives null for a missing
            // key or a non-string value, and both cases end as "".
            String value = data == null ? null : data.getString(key);
            return value == null ? "" : value;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
