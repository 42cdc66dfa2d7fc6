/*
 * The constructor ignores both arguments and keeps no reference to the parent.
 */
package com.velsadex.slib.widget;

import android.view.ViewGroup;

/**
 * A waiting indicator over a parent view. Nothing in the app shows it, so it holds nothing.
 */
public class SWaitingWindow {
    public SWaitingWindow(ViewGroup parent, int style) {
    }
}
