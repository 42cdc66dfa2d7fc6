/*
 * Runs a two-step dialog that edits a private copy of a Cup. Page 0 is a grid for choosing the
 * icon; clicking a cup stores its id and advances to page 1, a number picker for the amount. On
 * dismissal the edited copy is handed to the listener. showDialog creates the instance, and its
 * show callback supplies the cup and listener. Because setCup copies the cup, the caller's Cup is
 * left unchanged. Tapping the title dismisses the dialog at either step.
 */
package com.pridator.drinkwaterreminder;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.dialog.SDialogBase;
import com.velsadex.slib.widget.SNumberPicker;

import java.util.ArrayList;
import java.util.List;

public class CupSetupDialog extends SDialogBase {
    private static final String TAG = "CupSetupDialog";
    private static final boolean DEBUG = false;

    /**
     * Holds the copy made by setCup; it stays null unless a non-null cup was given, yet setupCups
     * and setupPicker dereference it.
     */
    private Cup mCup;
    /**
     * update shows the picker only for 1, and any other value falls back to the shape page.
     */
    private int mCurPage = 0;

    private OnEventListener mOnEventListener;

    public interface OnEventListener {
        public void onDismiss(Cup cup);
    }

    @Override
    protected int layoutResId() {
        return R.layout.dialog_cup_setup;
    }

    @Override
    protected void setupViews(Dialog dlg) {
        dlg.findViewById(R.id.cup_dlg_lay_title).setOnClickListener(view -> {
            dismiss();
        });
        // Every time the views are set up, the dialog restarts on the shape page.
        mCurPage = 0;
    }

    @Override
    public void onDismiss(SDialogBase d) {
        super.onDismiss(d);
        if (mOnEventListener != null) {
            // The listener receives the dialog's copy, carrying whatever icon and amount were
            // chosen before dismissal.
            mOnEventListener.onDismiss(mCup);
        }
    }

    private void setupCups(Dialog dlg) {
        final List<Object> data = new ArrayList<>();
        int selectedPosition = -1;
        // Because the list starts at id 0, position equals id: icon 3 selects position 3, and an
        // id outside the list leaves -1.
        for (int i = Cup.ICON_ID_LIST_START; i <= Cup.ICON_ID_LIST_END; i++) {
            final CupGridView.ItemData itemData = new CupGridView.ItemData(i);
            data.add(itemData);
            if (mCup.iconId == itemData.iconId)
                selectedPosition = i - Cup.ICON_ID_LIST_START;
        }

        final CupGridView slv = dlg.findViewById(R.id.cup_dlg_slv1);
        slv.setData(data);
        slv.setSelected(selectedPosition);
        slv.setItemClickCallback((position, item) -> {
            final CupGridView.ItemData clicked = CupGridView.getData(item);
            if (clicked != null && clicked.iconId >= 0) {
                mCup.iconId = clicked.iconId;
                // Moves to the capacity page; update then hides the grid and builds the picker.
                mCurPage++;
                update(dlg);
            }
        });
    }

    private void setupPicker(Dialog dlg) {
        final SNumberPicker snpAmount = dlg.findViewById(R.id.cup_dlg_snp_amount);
        snpAmount.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Drops any labels from a previous call before min and max change, so old labels never
        // apply to the new range.
        snpAmount.setDisplayedValues(null);
        // The picker value counts ML_STEP units, so 10 to 120 covers 100 to 1200 ml, matching
        // Cup.ML_MIN to Cup.ML_MAX.
        snpAmount.setMinValue(10);
        snpAmount.setMaxValue(120);
        // There are 120 - 10 + 1 = 111 labels; label i is shown for value i + 10, so i = 0 reads
        // 100 and i = 110 reads 1200, each followed by the unit.
        final String[] displayedValues = new String[111];
        final String unit = dlg.getContext().getString(R.string.unit_ml);
        for (int i = 0; i < displayedValues.length; i++) {
            displayedValues[i] = i * Cup.ML_STEP + Cup.ML_MIN + unit;
        }
        snpAmount.setDisplayedValues(displayedValues);
        // Starts at the cup's effective amount, where 250 ml gives value 25; a zero amount starts
        // at the icon default.
        snpAmount.setValue(mCup.getMl() / Cup.ML_STEP);
        snpAmount.setOnValueChangeListener((picker, oldValue, newValue) -> {
            // ml changes only when the user moves the picker, and value 37 stores 370.
            mCup.ml = newValue * Cup.ML_STEP;
        });
    }

    @Override
    protected void update(Dialog dlg) {
        final TextView tvTitle = dlg.findViewById(R.id.cup_dlg_tv_title);
        String title;
        switch (mCurPage) {
            // default is placed before case 0 so unexpected page values show the shape page.
            default:
            case 0:
                title = dlg.getContext().getString(R.string.choose_shape);
                dlg.findViewById(R.id.cup_dlg_slv1).setVisibility(View.VISIBLE);
                dlg.findViewById(R.id.cup_dlg_lay2).setVisibility(View.GONE);
                setupCups(dlg);
                break;
            case 1:
                title = dlg.getContext().getString(R.string.choose_capacity);
                dlg.findViewById(R.id.cup_dlg_slv1).setVisibility(View.GONE);
                dlg.findViewById(R.id.cup_dlg_lay2).setVisibility(View.VISIBLE);
                setupPicker(dlg);
                break;
        }
        tvTitle.setText(title);
    }

    private void setCup(Cup cup) {
        // A null cup is ignored, leaving mCup as it was.
        if (cup == null)
            return;

        if (mCup == null) {
            mCup = new Cup();
        }
        cup.copyTo(mCup);
    }

    private void setOnEventListener(OnEventListener listener) {
        mOnEventListener = listener;
    }

    public static void showDialog(SActivityBase activityBase, Cup cup, OnEventListener listener) {
        // newInstance creates the dialog, and onShowDialog casts the instance it receives back to
        // CupSetupDialog to set its cup and listener.
        SDialogBase.showDialog(activityBase, new OnShowDialogListener() {
            @Override
            public CupSetupDialog newInstance() {
                return new CupSetupDialog();
            }

            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public void onShowDialog(SDialogBase dlg) {
                final CupSetupDialog setupDialog = (CupSetupDialog)dlg;
                setupDialog.setCup(cup);
                setupDialog.setOnEventListener(listener);
            }
        });
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
