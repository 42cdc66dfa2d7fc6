/*
 * Builds its whole view in code, since layoutResId() is 0: for each Info, a title, a number picker
 * and a message line, stacked vertically. showDialog hands the caller's Info list in through
 * onShowDialog before the dialog is created. Each picker change is written back into its Info,
 * refreshes the message and then reaches the listener.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.widget.SNumberPicker;

import java.util.List;

/**
 * One number picker per Info, each with its title and message. Every change is reported at once.
 */
public class SNumberPickerDlg extends SDialogBase {
    private static final String TAG = "SNumberPickerDlg";
    private static final boolean DEBUG = false;

    /**
     * These are the caller's own list and Info objects, so value changes are visible to the
     * caller.
     */
    private List<Info> mInfos;

    public static class Info {
        public String title;
        public int minValue;
        public int maxValue;
        public int value;
        public OnEventListener listener;
    }

    public interface OnEventListener {
        void onValueChanged(SNumberPickerDlg dlg, int oldValue, int newValue);
        String getDisplayValue(int value);
        /**
         * null: no message.
         */
        String getMessage(int value);
    }

    @Override
    protected int layoutResId() {
        return 0;
    }

    @Override
    protected void setupViews(Dialog dlg) {
        final Context ctx = dlg.getContext();
        final int pad = SScreen.dp2Px(16);
        final LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        for (Info info : mInfos) {
            final TextView tvTitle = new TextView(ctx);
            tvTitle.setText(info.title);
            tvTitle.setTextSize(18);
            tvTitle.setGravity(Gravity.CENTER);
            root.addView(tvTitle);

            final SNumberPicker picker = new SNumberPicker(ctx);
            // Blocking descendant focus keeps the picker's text field from taking focus, so values
            // are picked by scrolling rather than typed.
            picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            picker.setMinValue(info.minValue);
            picker.setMaxValue(info.maxValue);
            // One label per value: min 1 and max 5 give five labels, for 1..5. NumberPicker needs
            // at least that many displayed values to cover the range.
            final String[] values = new String[info.maxValue - info.minValue + 1];
            for (int i = 0; i < values.length; i++) {
                values[i] = info.listener.getDisplayValue(info.minValue + i);
            }
            picker.setDisplayedValues(values);
            picker.setValue(info.value);
            root.addView(picker);

            final TextView tvMsg = new TextView(ctx);
            tvMsg.setGravity(Gravity.CENTER);
            // The first message matches the starting value.
            showMessage(tvMsg, info.listener.getMessage(info.value));
            root.addView(tvMsg);

            picker.setOnValueChangedListener((p, oldValue, newValue) -> {
                // The value is stored before the listener runs, so the listener and any later read
                // of this Info see the new number.
                info.value = newValue;
                showMessage(tvMsg, info.listener.getMessage(newValue));
                info.listener.onValueChanged(this, oldValue, newValue);
            });
        }
        dlg.setContentView(root);
    }

    private static void showMessage(TextView tv, String msg) {
        tv.setText(msg);
        // GONE rather than INVISIBLE, so a null message takes no space.
        tv.setVisibility(msg != null ? View.VISIBLE : View.GONE);
    }

    public static void showDialog(SActivityBase activity, List<Info> infos) {
        SDialogBase.showDialog(activity, new OnShowDialogListener() {
            @Override
            public SDialogBase newInstance() {
                return new SNumberPickerDlg();
            }

            @Override
            public String tag() {
                // Used as the fragment tag passed to show().
                return TAG;
            }

            @Override
            public void onShowDialog(SDialogBase dlg) {
                ((SNumberPickerDlg) dlg).mInfos = infos;
            }
        });
    }
}
