// Stand-in for the account-synced settings of the author's sign-in service (see SLogin).
package com.velsadex.slib.account;

import android.content.Context;

import com.google.gson.Gson;

/**
 * Settings that follow the account: upload() sends them as JSON, onUpdated() takes them back.
 */
public abstract class SAccParams {
    private static final String TAG = "SAccParams";
    private static final boolean DEBUG = false;

    protected abstract SAccParams decode(String json);

    protected void load() {
    }

    protected void save() {
    }

    public void upload() {
        load();
        SLogin.upload(new Gson().toJson(this));
    }

    public void onUpdated(Context context, String json) {
        if (json != null) {
            SAccParams p = decode(json);
            if (p != null) p.save();
        }
    }
}
