/*
 * A list of one day's Report records, one row each, built from the item_report layout with a cup
 * icon, the clock time, the amount in ml and a delete icon. Each row's data is an ItemData that
 * wraps a Report and is read back through getData. The delete icon passes its row to the callback
 * that the owning screen sets, and an empty list shows a hint text.
 */
package com.pridator.drinkwaterreminder;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.list.SListView;
import com.velsadex.slib.utils.SScreen;

public class ReportListView extends SListView {
    private static final String TAG = "ReportListView";
    private static final boolean DEBUG = false;

    /**
     * Set by the owning screen to handle a tap on a row's delete icon.
     */
    interface ItemRemoveClickCallback {
        void onRemoveClick(Item item);
    }

    /**
     * Stored as the row data and read back by its class in getData.
     */
    static public class ItemData {
        final Report rpt;
        ItemData(Report rpt) {
            this.rpt = rpt;
        }
    }

    private ItemRemoveClickCallback mItemRemoveClickCallback;

    public ReportListView(Context context) {
        this(context, null);
    }

    public ReportListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReportListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        log("init");
        setDefaultItemType(R.layout.item_report);
    }

    @Override
    protected int selectMax() {
        return 0;
    }

    @Override
    protected EmptyUIConfig emptyUIConfig() {
        String emptyHint = getContext().getString(R.string.report_list_empty);
        EmptyUIConfig config = new EmptyUIConfig(0, emptyHint);
        // The hint is drawn in the subtext color at 14 dp, converted to pixels.
        config.setup(ContextCompat.getColor(getContext(), R.color.colorSubText),
                SScreen.dpToPx(14.0F));
        return config;
    }

    @Override
    protected void itemViewOnUpdate(View view, final Item item, String changeTag) {
        log("itemViewOnUpdate");
        final ItemData data = getData(item);
        final Report rpt = (data != null) ? data.rpt : null;
        // Rows without a view or a Report are left untouched.
        if ((view == null) || (rpt == null)) return;

        ((ImageView)view.findViewById(R.id.item_iv_cup)).setImageResource(Cup.getDrawableRes(rpt.cup));
        ((TextView)view.findViewById(R.id.item_tv_clock)).setText(STimestamp.getClockString(rpt.clock));
        ((TextView)view.findViewById(R.id.item_tv_ml)).setText(rpt.ml + view.getContext().getString(R.string.unit_ml));
        ImageView ivDel = view.findViewById(R.id.item_iv_del);
        // The listener is set again on each update so a tap reports the item bound now; the
        // callback is checked at tap time, so taps before one is set do nothing.
        ivDel.setOnClickListener(v -> {
            if (mItemRemoveClickCallback != null) mItemRemoveClickCallback.onRemoveClick(item);
        });
    }

    void setItemRemoveClickCallback(ItemRemoveClickCallback callback) {
        mItemRemoveClickCallback = callback;
    }

    static ItemData getData(Item item) {
        // Null-safe, so callers only need to check the result.
        if (item == null) return null;
        return item.getData(ItemData.class);
    }

    private static void log(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }
}
