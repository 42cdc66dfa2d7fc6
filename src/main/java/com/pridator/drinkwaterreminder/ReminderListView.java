/*
 * Shows the reminders as list rows plus one add row, and hands every user action on a row to
 * callbacks set by the owner instead of changing stored data itself. A reminder row is collapsed
 * or expanded according to whether it is selected. The expanded form holds per-day toggles and the
 * remove and close controls. Each bind reads the Reminder kept in the row's ItemData, so a tap
 * computes new flags from that reminder's current flags and passes them out through the flags
 * callback.
 */
package com.pridator.drinkwaterreminder;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.list.SListView;
import com.velsadex.slib.widget.SImageSwitcher;

public class ReminderListView extends SListView {
    private static final String TAG = "ReminderListView";
    private static final boolean DEBUG = false;

    /**
     * Set by the owner, and each may be null. When one is null, the matching tap does nothing
     * beyond the local recolouring of a day label.
     */
    private ItemClockClickCallback mItemClockClickCallback;
    private ItemRemoveClickCallback mItemRemoveClickCallback;
    private ItemFlagsChangedCallback mItemFlagsChangedCallback;

    public ReminderListView(Context context) {
        this(context, null);
    }

    public ReminderListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReminderListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private static void log(String msg) {
    }

    /**
     * Type for the add row; reminder rows use the default type set in init.
     */
    private static final int ITEM_TYPE_ADD = 1;

    /**
     * Index i in this array, in TV_WEEK_IDS and in WEEK_NAME_RESID stands for weekday i, which is
     * flag bit i in Reminder.
     */
    private static final int[] LAY_WEEK_IDS = {
            R.id.item_lay_w0, R.id.item_lay_w1, R.id.item_lay_w2, R.id.item_lay_w3, R.id.item_lay_w4,
            R.id.item_lay_w5, R.id.item_lay_w6
    };

    private static final int[] TV_WEEK_IDS = {
            R.id.item_tv_w0, R.id.item_tv_w1, R.id.item_tv_w2, R.id.item_tv_w3, R.id.item_tv_w4,
            R.id.item_tv_w5, R.id.item_tv_w6
    };

    private static final int[] WEEK_NAME_RESID = {
            R.string.slib_ww0, R.string.slib_ww1, R.string.slib_ww2, R.string.slib_ww3,
            R.string.slib_ww4, R.string.slib_ww5, R.string.slib_ww6
    };

    @Override
    protected void init() {
        log("init");
        // The add row is registered with addItemViewOnUpdate as its binder. Its ItemData holds no
        // reminder, so itemViewOnUpdate would leave it untouched anyway.
        addItemType(ITEM_TYPE_ADD, R.layout.item_reminder_add, this::addItemViewOnUpdate);

        setDefaultItemType(R.layout.item_reminder_unit);
    }

    /**
     * Returning true allows the single selection to be cleared, not only moved to another row.
     */
    @Override
    protected boolean singleSelCanClear() {
        return true;
    }

    /**
     * Only reminder rows can be selected. The add row and a null item return false, so the add row
     * never takes the expanded form.
     */
    @Override
    protected boolean selectable(int pos, Item item) {
        if (item != null && item.isDefaultType()) return true;

        log("selectable false");
        return false;
    }

    @Override
    protected void itemViewOnUpdate(View view, Item item, String tag) {
        log("itemViewOnUpdate");
        // Missing data, or the add row's null reminder, leaves the view untouched by this method.
        ItemData itemData = getData(item);
        Reminder rmd = itemData != null ? itemData.rmd : null;
        boolean selected = item != null ? item.isSelected() : false;

        if (view != null && rmd != null) {
            View layClosed = view.findViewById(R.id.item_lay_closed);
            View layClosedLine = view.findViewById(R.id.item_lay_closed_line);
            View layOpenedWeeks = view.findViewById(R.id.item_lay_opened_weeks);
            View layOpenedLine = view.findViewById(R.id.item_lay_opened_line);
            View layOpenedCtrl = view.findViewById(R.id.item_lay_opened_ctrl);

            // A selected row shows the expanded layouts on the foreground colour, and any other
            // row shows the collapsed summary on the background colour.
            if (selected) {
                view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.colorFg));
                if (layClosed != null) layClosed.setVisibility(View.GONE);
                if (layClosedLine != null) layClosedLine.setVisibility(View.GONE);
                if (layOpenedWeeks != null) layOpenedWeeks.setVisibility(View.VISIBLE);
                if (layOpenedLine != null) layOpenedLine.setVisibility(View.VISIBLE);
                if (layOpenedCtrl != null) layOpenedCtrl.setVisibility(View.VISIBLE);
            } else {
                view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.colorBg));
                if (layClosed != null) layClosed.setVisibility(View.VISIBLE);
                if (layClosedLine != null) layClosedLine.setVisibility(View.VISIBLE);
                if (layOpenedWeeks != null) layOpenedWeeks.setVisibility(View.GONE);
                if (layOpenedLine != null) layOpenedLine.setVisibility(View.GONE);
                if (layOpenedCtrl != null) layOpenedCtrl.setVisibility(View.GONE);
            }

            TextView tv = view.findViewById(R.id.item_tv_clock);
            // If the clock is invalid, the label is neither given text nor made clickable.
            if (tv != null && STimestamp.validClock(rmd.clock)) {
                tv.setText(STimestamp.getClockString(rmd.clock));
                tv.setOnClickListener(v -> {
                    if (mItemClockClickCallback != null) mItemClockClickCallback.onClockClick(rmd);
                });
            }
            // Side B is shown when the reminder is enabled. The listener enables it when toSideA
            // is false.
            SImageSwitcher sis = view.findViewById(R.id.item_sis_enable);
            if (sis != null) {
                boolean isOn = Reminder.reminderEnabled(rmd.flags);
                if (isOn) sis.setToSideB();
                else sis.setToSideA();

                sis.setOnSideChangedListener(toSideA -> {
                    // toSideA being false means the switch moved to side B, which enables the
                    // reminder. The row's Reminder itself is not changed here.
                    int newFlags = Reminder.setReminderEnabled(rmd.flags, !toSideA);
                    if (mItemFlagsChangedCallback != null) mItemFlagsChangedCallback.onFlagsChanged(rmd, newFlags);
                });
            }
            // For example, flags with bits 0 and 1 set show the names of days 0 and 1 joined by a
            // comma, and all seven bits set give the everyday text.
            tv = view.findViewById(R.id.item_tv_days);
            if (tv != null) tv.setText(getDaysString(view, rmd.flags));

            View v = view.findViewById(R.id.item_sib_open);
            // The open button and the close button both pass the tap on as a click on this row's
            // item.
            if (v != null) v.setOnClickListener(view2 -> {
                performItemOnClick(item);
            });

            if (layOpenedWeeks != null) {
                for (int i=0; i<LAY_WEEK_IDS.length; i++) {
                    final int week = i;
                    // Each toggle reads rmd.flags at tap time, recolours only that day's label
                    // from the new flags and reports them. rmd.flags is not changed here, so a
                    // second tap sees the first toggle's result only if the callback stores
                    // newFlags in rmd.
                    view.findViewById(LAY_WEEK_IDS[i]).setOnClickListener(view2 -> {
                        boolean isSelected = Reminder.reminderWeekdayOn(rmd.flags, week);
                        int newFlags = Reminder.setReminderWeekdayOn(rmd.flags, week, !isSelected);
                        updateWeekTv(view, week, newFlags);
                        if (mItemFlagsChangedCallback != null) mItemFlagsChangedCallback.onFlagsChanged(rmd, newFlags);
                    });

                    // Each day label is painted from the stored flags on every bind, so a rebind
                    // shows the flags held in rmd.
                    updateWeekTv(view, i, rmd.flags);
                }
            }

            v = view.findViewById(R.id.item_tv_remove);
            if (v != null) v.setOnClickListener(view2 -> {
                if (mItemRemoveClickCallback != null) mItemRemoveClickCallback.onRemoveClick(rmd);
            });

            v = view.findViewById(R.id.item_sib_close);
            if (v != null) v.setOnClickListener(view2 -> {
                performItemOnClick(item);
            });
        }
    }

    protected void addItemViewOnUpdate(View view, Item item, String tag) {
        if (view != null) {
            // A tap on the add row asks for a clock with a null reminder, which RemindersActivity
            // treats as adding a new reminder.
            view.findViewById(R.id.item_tv_new).setOnClickListener(view2 -> {
                if (mItemClockClickCallback != null) mItemClockClickCallback.onClockClick(null);
            });
        }
    }

    /**
     * A day outside the id table is ignored. A selected day gets white text and the selected
     * background, and any other day gets the sub-text colour and the unselected background.
     */
    private void updateWeekTv(View view, int week, int flags) {
        if (week >= 0 && week < TV_WEEK_IDS.length) {
            TextView tv = view.findViewById(TV_WEEK_IDS[week]);

            boolean isSelected = Reminder.reminderWeekdayOn(flags, week);
            int fgColor, bgResId;
            if (isSelected) {
                fgColor = 0xFFFFFFFF;
                bgResId = R.drawable.xml_reminder_week_sel;
            } else {
                fgColor = ContextCompat.getColor(view.getContext(), R.color.colorSubText);
                bgResId = R.drawable.xml_reminder_week_unsel;
            }
            tv.setTextColor(fgColor);
            tv.setBackgroundResource(bgResId);
        }
    }

    /**
     * Gives the same result as Reminder's day string but takes the flags as a parameter. A null
     * view gives an empty string.
     */
    private String getDaysString(View view, int flags) {
        StringBuilder output = new StringBuilder();
        if (view != null) {
            int cnt = 0;
            for (int i=0; i<WEEK_NAME_RESID.length; i++) {
                if (Reminder.reminderWeekdayOn(flags, i)) {
                    if (output.length() > 0) output.append(", ");
                    output.append(view.getContext().getString(WEEK_NAME_RESID[i]));
                    cnt ++;
                }
            }

            if (cnt >= WEEK_NAME_RESID.length) return view.getContext().getString(R.string.slib_everyday);
        }
        return output.toString();
    }

    /**
     * Builds the add row: an ItemData with no reminder.
     */
    static Item newItem() {
        return new Item(ITEM_TYPE_ADD, new ItemData());
    }

    static Item newItem(Reminder rmd) {
        ItemData data = new ItemData(rmd);
        return new Item(data);
    }

    interface ItemClockClickCallback {
        void onClockClick(Reminder rmd);
    }

    void setItemClockClickCallback(ItemClockClickCallback callback) {
        mItemClockClickCallback = callback;
    }

    interface ItemRemoveClickCallback {
        void onRemoveClick(Reminder rmd);
    }

    void setItemRemoveClickCallback(ItemRemoveClickCallback callback) {
        mItemRemoveClickCallback = callback;
    }

    interface ItemFlagsChangedCallback {
        void onFlagsChanged(Reminder rmd, int newFlags);
    }

    void setItemFlagsChangedCallback(ItemFlagsChangedCallback callback) {
        mItemFlagsChangedCallback = callback;
    }

    /**
     * Returns null for a null item; otherwise returns the item's data as ItemData.
     */
    static ItemData getData(Item item) {
        if (item == null) return null;
        return item.getData(ItemData.class);
    }

    /**
     * rmd is final, so giving a row a different reminder means building a new Item, while the
     * Reminder object itself can still have its fields changed.
     */
    public static class ItemData {
        final Reminder rmd;

        ItemData() {
            this.rmd = null;
        }

        ItemData(Reminder rmd) {
            this.rmd = rmd;
        }
    }
}
