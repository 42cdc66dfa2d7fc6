/*
 * Base for dialog fragments built from a layout or in code. showDialog creates the fragment
 * through the listener, lets it inject fields with onShowDialog, and then shows it under the
 * listener's tag. onCreateDialog later builds the dialog and calls setupViews and then update.
 * Fields set by onShowDialog aren't saved with the fragment, which is why a re-created fragment
 * closes itself.
 */
package com.velsadex.slib.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.velsadex.slib.activity.SActivityBase;

/**
 * A dialog fragment whose dialog shows layoutResId(). Subclasses find their views on the dialog
 * in setupViews and redraw them in update.
 */
public abstract class SDialogBase extends DialogFragment {
    private static final String TAG = "SDialogBase";
    private static final boolean DEBUG = false;

    public interface OnShowDialogListener {
        SDialogBase newInstance();
        String tag();
        void onShowDialog(SDialogBase dlg);
    }

    /**
     * 0: no layout, setupViews sets the content itself.
     */
    protected abstract int layoutResId();

    protected abstract void setupViews(Dialog dlg);

    /**
     * 0: the context's dialog theme.
     */
    protected int styleResId() {
        return 0;
    }

    /**
     * 0: centred; otherwise at the bottom.
     */
    protected int windowAt() {
        return 0;
    }

    /**
     * Called once after setupViews, and again whenever a subclass calls it.
     */
    protected void update(Dialog dlg) {
    }

    /**
     * Called when the dialog closes.
     */
    public void onDismiss(SDialogBase dlg) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A re-created dialog (e.g. after a rotation) lacks what onShowDialog set up: close it.
        if (savedInstanceState != null) {
            // setShowsDialog(false) keeps the fragment from showing a dialog of its own.
            // dismissAllowingStateLoss removes it even after state has been saved.
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = styleResId() != 0
                ? new Dialog(requireContext(), styleResId()) : new Dialog(requireContext());
        // The title is removed before setContentView, since window features can't be requested
        // once content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (layoutResId() != 0) dialog.setContentView(layoutResId());
        // Any non-zero windowAt() value gives bottom gravity.
        if (windowAt() != 0) dialog.getWindow().setGravity(Gravity.BOTTOM);
        setupViews(dialog);
        update(dialog);
        return dialog;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Forwards to the subclass hook, which takes this fragment rather than the
        // DialogInterface.
        onDismiss(this);
    }

    /**
     * Makes the dialog, lets the caller set it up, then shows it with the given tag.
     */
    public static void showDialog(SActivityBase activity, OnShowDialogListener listener) {
        final SDialogBase dlg = listener.newInstance();
        // onShowDialog runs before show(), so its fields are set by the time onCreateDialog calls
        // setupViews.
        listener.onShowDialog(dlg);
        dlg.show(activity.getSupportFragmentManager(), listener.tag());
    }
}
