/*
 * Binds one logged drink record in a list. setupView shows the cup icon, the clock time and the
 * amount with a unit suffix. The delete icon reports a remove request to the registered
 * EventHandler and leaves the item itself unchanged.
 */
package com.pridator.drinkwaterreminder;

import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.widget.listview.SListViewItem;

class ReportItem extends SListViewItem {
    private static final String TAG = "ReportItem";
    private static final boolean DEBUG = false;
    private static final int ITEM_TYPE_NORMAL = 1;

    int id;
    int cup;
    int clock;
    int ml;
    /**
     * depoch and createdAt start at STimestamp's null values, and setupView does not read them.
     */
    int depoch;
    long createdAt;
    int combo;

    private EventHandler mEventHandler;

    interface EventHandler {
        void onRemoveClick(ReportItem item);
    }

    ReportItem() {
        depoch = STimestamp.depNull();
        createdAt = STimestamp.NULL();
        ViewType = ITEM_TYPE_NORMAL;
    }

    static SparseIntArray getLayoutResMap() {
        SparseIntArray arr = new SparseIntArray();
        arr.put(ITEM_TYPE_NORMAL, R.layout.item_report);
        return arr;
    }

    @Override
    protected void setupView(View view) {
        // The views are cast and used without null checks, so the item_report layout is expected
        // to contain all four ids.
        if (view != null) {
            ((ImageView)view.findViewById(R.id.item_iv_cup))
                    .setImageResource(Cup.getDrawableRes(cup));
            ((TextView)view.findViewById(R.id.item_tv_clock))
                    .setText(STimestamp.getClockString(clock));
            ((TextView)view.findViewById(R.id.item_tv_ml))
                    .setText(ml + view.getContext().getString(R.string.unit_ml));
            view.findViewById(R.id.item_iv_del).setOnClickListener(v -> {
                if (mEventHandler != null)
                    mEventHandler.onRemoveClick(ReportItem.this);
            });
        }
    }

    void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    private static void log(String s) {
        if (DEBUG)
            Log.d(TAG, s);
    }
}
