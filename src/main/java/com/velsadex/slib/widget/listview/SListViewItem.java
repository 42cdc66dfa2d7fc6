/*
 * Subclasses set ViewType and override setupView; the base setupView draws nothing.
 */
package com.velsadex.slib.widget.listview;

import android.view.View;

/**
 * A row of a list: its view type and how it draws itself into a view of that type.
 */
public abstract class SListViewItem {
    protected int ViewType;

    protected void setupView(View view) {
    }
}
