// Stand-in for the author's ad SDK entry point: no ads are shown.
package com.velsadex.slib.ad.core;

/**
 * Ad stand-in: one instance, no behaviour.
 */
public class SMain {
    private static final String TAG = "SMain";
    private static final boolean DEBUG = false;

    private static SMain sInstance;

    public static SMain getInstance() {
        if (sInstance == null) sInstance = new SMain();
        return sInstance;
    }
}
