/*
 * Binds a reminder row, or an "add new" row, in a list. A normal row holds a clock value and a
 * flags bit set. setupView shows a collapsed or an expanded layout depending on full, fills the
 * clock text, the enabled switch and the weekday chips from flags, and wires each control to the
 * EventHandler. Switch and weekday taps change flags in place through DataController helpers and
 * then report the new value. Clock, expand/collapse, remove and new taps only notify the handler.
 */
package com.pridator.drinkwaterreminder;

import android.graphics.Color;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.widget.SImageSwitcher;
import com.velsadex.slib.widget.listview.SListViewItem;

class ReminderItem extends SListViewItem {
    private static final String TAG = "ReminderItem";
    private static final boolean DEBUG = false;
    /**
     * Used both as ViewType values and as keys of getLayoutResMap, so a row's type selects
     * item_reminder or item_add_new.
     */
    static final int ITEM_TYPE_NORMAL = 1;
    static final int ITEM_TYPE_ADD = 2;

    /**
     * Three parallel tables indexed by weekday 0 to 6: the tappable container, its label, and the
     * day-name string. The same index is the weekday number passed to DataController.
     */
    private static final int[] LAY_WEEK_IDS = {
            R.id.item_lay_w0,
            R.id.item_lay_w1,
            R.id.item_lay_w2,
            R.id.item_lay_w3,
            R.id.item_lay_w4,
            R.id.item_lay_w5,
            R.id.item_lay_w6
    };

    private static final int[] TV_WEEK_IDS = {
            R.id.item_tv_w0,
            R.id.item_tv_w1,
            R.id.item_tv_w2,
            R.id.item_tv_w3,
            R.id.item_tv_w4,
            R.id.item_tv_w5,
            R.id.item_tv_w6
    };

    private static final int[] WEEK_NAME_RESID = {
            R.string.slib_ww0,
            R.string.slib_ww1,
            R.string.slib_ww2,
            R.string.slib_ww3,
            R.string.slib_ww4,
            R.string.slib_ww5,
            R.string.slib_ww6
    };

    /**
     * Clock value handed to STimestamp for validation and formatting; the constructor starts it at
     * -1.
     */
    int clock;
    /**
     * Bit set for the enabled state and the weekdays, read and written only through DataController
     * helpers; it starts at 0xFF, with the low eight bits set.
     */
    int flags;
    /**
     * true shows the expanded layout. Nothing in this class changes it; that is left to whoever
     * receives onMoreLessClick.
     */
    boolean full;

    private EventHandler mEventHandler;

    interface EventHandler {
        void onClockClick(ReminderItem item);
        void onFlagsChanged(ReminderItem item, int flags);
        void onMoreLessClick(ReminderItem item, boolean full);
        void onRemoveClick(ReminderItem item);
        void onNewClick(ReminderItem item);
    }

    /**
     * Any view type other than ITEM_TYPE_ADD falls back to ITEM_TYPE_NORMAL.
     */
    ReminderItem(int viewType) {
        clock = -1;
        flags = 0xFF;
        full = false;
        if (viewType == ITEM_TYPE_ADD)
            ViewType = ITEM_TYPE_ADD;
        else
            ViewType = ITEM_TYPE_NORMAL;
    }

    static SparseIntArray getLayoutResMap() {
        SparseIntArray arr = new SparseIntArray();
        arr.put(ITEM_TYPE_NORMAL, R.layout.item_reminder);
        arr.put(ITEM_TYPE_ADD, R.layout.item_add_new);
        return arr;
    }

    @Override
    protected void setupView(View view) {
        if (view != null) {

            // One setupView serves both layouts, and a view absent from the inflated layout comes
            // back null, so each lookup is null-checked before use.
            View laySimple = view.findViewById(R.id.item_lay_closed);
            View laySimpleLine = view.findViewById(R.id.item_lay_closed_line);
            View layAll = view.findViewById(R.id.item_lay_opened_weeks);
            View layAllLine = view.findViewById(R.id.item_lay_opened_line);
            View layAllCtrl = view.findViewById(R.id.item_lay_opened_ctrl);

            // The expanded and collapsed states are exact opposites. The background switches
            // between colorFg and colorBg, and each group of views is VISIBLE in one state and
            // GONE in the other.
            if (this.full) {
                view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.colorFg));
                if (laySimple != null)
                    laySimple.setVisibility(View.GONE);
                if (laySimpleLine != null)
                    laySimpleLine.setVisibility(View.GONE);
                if (layAll != null)
                    layAll.setVisibility(View.VISIBLE);
                if (layAllLine != null)
                    layAllLine.setVisibility(View.VISIBLE);
                if (layAllCtrl != null)
                    layAllCtrl.setVisibility(View.VISIBLE);
            } else {
                view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.colorBg));
                if (laySimple != null)
                    laySimple.setVisibility(View.VISIBLE);
                if (laySimpleLine != null)
                    laySimpleLine.setVisibility(View.VISIBLE);
                if (layAll != null)
                    layAll.setVisibility(View.GONE);
                if (layAllLine != null)
                    layAllLine.setVisibility(View.GONE);
                if (layAllCtrl != null)
                    layAllCtrl.setVisibility(View.GONE);
            }

            TextView tvClock = view.findViewById(R.id.item_tv_clock);
            if (tvClock != null) {
                // The text and the tap listener are set only when STimestamp.validClock accepts
                // the clock.
                if (STimestamp.validClock(this.clock)) {
                    tvClock.setText(STimestamp.getClockString(this.clock));
                    tvClock.setOnClickListener(v -> {
                        if (mEventHandler != null)
                            mEventHandler.onClockClick(ReminderItem.this);
                    });
                }
            }

            SImageSwitcher imageSwitcher = view.findViewById(R.id.item_sis_enable);
            if (imageSwitcher != null) {
                // Side B of the switcher stands for enabled, side A for disabled.
                if (DataController.reminderEnabled(this.flags))
                    imageSwitcher.setToSideB();
                else
                    imageSwitcher.setToSideA();
                imageSwitcher.setOnSideChangedListener(toSideA -> {
                    // Moving to side A disables the reminder and side B enables it; flags is
                    // updated before the handler is notified.
                    flags = DataController.setReminderEnabled(flags, !toSideA);
                    if (mEventHandler != null)
                        mEventHandler.onFlagsChanged(ReminderItem.this,flags);
                });
            }

            TextView tvDays = view.findViewById(R.id.item_tv_days);
            if (tvDays != null)
                tvDays.setText(getDaysString(view));

            View sibOpen = view.findViewById(R.id.item_sib_open);
            if (sibOpen != null) {
                sibOpen.setOnClickListener(v -> {
                    if (mEventHandler != null)
                        mEventHandler.onMoreLessClick(ReminderItem.this, full);
                });
            }

            if (layAll != null) {
                for (int i = 0; i < LAY_WEEK_IDS.length; i++) {
                    // Copy of i for the lambda, which needs an effectively final variable.
                    int w = i;
                    View layWeek = view.findViewById(LAY_WEEK_IDS[i]);
                    layWeek.setOnClickListener(v -> {
                        boolean on = DataController.reminderWeekdayOn(flags,w);
                        // Flips only weekday w, then repaints just that chip before reporting the
                        // new flags.
                        flags = DataController.setReminderWeekdayOn(flags, w,!on);
                        updateWeekTv(view, w);
                        if (mEventHandler != null)
                            mEventHandler.onFlagsChanged(ReminderItem.this,flags);
                    });
                    // Paints each chip's starting state from the current flags.
                    updateWeekTv(view, i);
                }
            }

            View tvRemove = view.findViewById(R.id.item_tv_remove);
            if (tvRemove != null) {
                tvRemove.setOnClickListener(v -> {
                    if (mEventHandler != null)
                        mEventHandler.onRemoveClick(ReminderItem.this);
                });
            }

            View sibClose = view.findViewById(R.id.item_sib_close);
            if (sibClose != null) {
                // Like the open button, this passes the current full value, so the handler can
                // toggle from it.
                sibClose.setOnClickListener(v -> {
                    if (mEventHandler != null)
                        mEventHandler.onMoreLessClick(ReminderItem.this, full);
                });
            }

            View layNew = view.findViewById(R.id.item_lay_new);
            if (layNew != null) {
                layNew.setOnClickListener(v -> {
                    if (mEventHandler != null)
                        mEventHandler.onNewClick(ReminderItem.this);
                });
            }
        }
    }

    /**
     * Enabled days get white text on the week_sel drawable; others get colorSubText on week_unsel.
     * Any w outside 0 to 6 is ignored.
     */
    private void updateWeekTv(View view, int w) {
        if (w >= 0 && w < TV_WEEK_IDS.length) {
            TextView tv = view.findViewById(TV_WEEK_IDS[w]);
            int fontColor;
            int resId;
            if (DataController.reminderWeekdayOn(this.flags, w)) {
                fontColor = Color.WHITE;
                resId = R.drawable.xml_reminder_week_sel;
            } else {
                fontColor = ContextCompat.getColor(view.getContext(), R.color.colorSubText);
                resId = R.drawable.xml_reminder_week_unsel;
            }
            tv.setTextColor(fontColor);
            tv.setBackgroundResource(resId);
        }
    }

    /**
     * Joins enabled day names with ", " in table order; for example, days 1 and 3 on gives name1 +
     * ", " + name3. When all seven are on, cnt reaches 7 and the list is replaced by the
     * slib_everyday string. With no days on, or a null view, the result is empty.
     */
    private String getDaysString(View view) {
        StringBuilder sb = new StringBuilder();
        if (view != null) {
            int cnt = 0;
            for (int i = 0; i < WEEK_NAME_RESID.length; i++) {
                if (DataController.reminderWeekdayOn(this.flags, i)) {
                    if (sb.length() > 0)
                        sb.append(", ");
                    String w = view.getContext().getString(WEEK_NAME_RESID[i]);
                    sb.append(w);
                    cnt++;
                }
            }
            if (cnt >= WEEK_NAME_RESID.length) {
                sb = new StringBuilder(view.getContext().getString(R.string.slib_everyday));
            }
        }
        return sb.toString();
    }

    void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    private static void log(String s) {
        if (DEBUG)
            Log.d(TAG, s);
    }
}
