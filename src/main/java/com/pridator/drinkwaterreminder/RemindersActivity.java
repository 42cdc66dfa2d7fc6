/*
 * Lists the stored reminders and turns each row action into a DataController call. The list
 * callbacks are wired in onCreate, and every onResume reloads the list. Clock edits, additions and
 * removals reload the list again through update when DataController calls back. Flag toggles
 * change the row's Reminder in place and save it without a reload.
 */
package com.pridator.drinkwaterreminder;

import android.os.Bundle;
import android.view.View;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.dialog.STimePickerDlg;
import com.velsadex.slib.list.SListView;
import com.velsadex.slib.widget.SPromptWindow;

import java.util.ArrayList;
import java.util.List;

public class RemindersActivity extends SActivityBase {
    private static final String TAG = "RemindersActivity";
    private static final boolean DEBUG = false;

    private int mOpenedClock = -1;

    private static void log(String msg) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminders, R.id.reminders_main_view);

        View sib = findViewById(R.id.sib_rmds_back);
        sib.setOnClickListener(view -> {
            finish();
        });

        ReminderListView slv = findViewById(R.id.slv_rmds_list);
        slv.setItemClockClickCallback(this::onItemClockClick);
        slv.setItemRemoveClickCallback(this::onItemRemoveClick);
        slv.setItemFlagsChangedCallback(this::onItemFlagsChanged);
    }

    @Override
    protected void onResume() {
        super.onResume();
        update();
    }

    private void update() {
        // Builds one row for each non-null reminder, then adds the add row only while the count is
        // below Configs.NOTIFY_MAX, so the add row disappears once that limit is reached.
        DataController.major(this).queryReminderList(rmds -> {
            List<SListView.Item> items = new ArrayList<>();
            if (rmds != null) {
                for (Reminder rmd : rmds) {
                    if (rmd != null) items.add(ReminderListView.newItem(rmd));
                }
            }
            if (items.size() < Configs.NOTIFY_MAX) items.add(ReminderListView.newItem());
            RemindersActivity.this.<ReminderListView>findViewById(R.id.slv_rmds_list).setItems(items);
        });
    }

    private void onItemClockClick(Reminder rmd) {
        // A null reminder, which comes from the add row, or an invalid clock starts the picker at
        // the current time of day.
        int clock = (rmd != null) ? rmd.clock : -1;
        if (!STimestamp.validClock(clock)) {
            long curEpoch = STimestamp.getCurEpoch();
            clock = STimestamp.getClock(curEpoch);
        }

        // The clock counts minutes of the day. A clock of 450 opens the picker at 7:30 (450 / 60
        // and 450 % 60), and picking 8:15 gives 8 * 60 + 15 = 495.
        STimePickerDlg.showDialog(this, clock / 60, clock % 60, (hour, min) -> {
            int newClock = hour * 60 + min;
            if (rmd == null) {
                DataController.major(RemindersActivity.this).addReminder(newClock, this::update);
            } else {
                // The old clock is passed together with the new one, and the flags are kept as
                // they are.
                DataController.major(RemindersActivity.this).updateReminder(rmd.clock, newClock, rmd.flags, this::update);
            }
        });
    }

    private void onItemRemoveClick(Reminder rmd) {
        if (rmd == null) return;

        SPromptWindow promptWindow = new SPromptWindow(this);
        promptWindow.setupButtons(getString(R.string.slib_ok), 1, getString(R.string.slib_cancel), 1);
        // The reminder is removed only when the window closes with which equal to 1. The clock is
        // the key passed to removeReminder, and update reloads the list afterwards.
        promptWindow.setOnWindowClosed(which -> {
            if (which == 1) {
                mOpenedClock = -1;
                DataController.major(RemindersActivity.this).removeReminder(rmd.clock, this::update);
            }
        });
        promptWindow.open(0, getString(R.string.remove_reminder_question), null);
    }

    private void onItemFlagsChanged(Reminder rmd, int newFlags) {
        if (rmd == null) return;
        // The clock is unchanged and no refresh callback is passed, because the row already shows
        // the new state; the row's reminder takes the new flags, so the next tap starts from them.
        rmd.flags = newFlags;
        DataController.major(RemindersActivity.this).updateReminder(rmd.clock, rmd.clock, newFlags, null);
    }
}
