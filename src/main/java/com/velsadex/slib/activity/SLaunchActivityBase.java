/*
 * Launch screen that only forwards: onCreate starts the class given by mainActivityClass() and
 * finishes at once, so back does not return here.
 */
package com.velsadex.slib.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Entry screen: starts the main activity and finishes.
 */
public abstract class SLaunchActivityBase extends Activity {
    private static final String TAG = "SLaunchActivityBase";
    private static final boolean DEBUG = false;

    public abstract Class<?> mainActivityClass();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, mainActivityClass()));
        finish();
    }
}
