/*
 * Shows one cup's volume with a tip picked from the clock, and turns a tap on the dialog body into
 * a recorded drink. The tap runs a short grow animation and then a shrink animation. When the
 * shrink ends, the drink is added through DataController and the text switches to either a
 * congratulation state or a completion percentage. mDrinking blocks taps while animating, mPage
 * turns the next body tap into a dismiss, and mAnimatorSet holds the running animation so onPause
 * can cancel it. The close, edit and statistics buttons each record a cause, which onDismiss
 * reports together with the cup.
 */
package com.pridator.drinkwaterreminder;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.dialog.SDialogBase;

import java.util.ArrayList;
import java.util.Collection;

@SuppressWarnings({"FieldCanBeLocal", "TextFieldCanBeLocal"})
public class DrinkDialog extends SDialogBase {
    private static final boolean DEBUG = false;
    private static final String TAG = "DrinkDialog";
    // Causes handed to OnEventListener.onDismiss, telling which control closed the dialog. A body
    // tap after drinking keeps the value set in setupViews, CAUSE_CLOSE.
    public static final int CAUSE_CLOSE = 0;
    public static final int CAUSE_TO_EDIT = 1;
    public static final int CAUSE_TO_STAT = 2;
    private int mCauseOfDismiss = CAUSE_CLOSE;
    // Number of tip strings; it must match the cases in the switch in setupViews, or some tips
    // would never be chosen.
    private static final int TIP_TOTAL = 6;

    // The dialog's own cup, filled by setCup; setupViews creates a default one if none was set, so
    // it can read the cup safely.
    private Cup mCup;
    // True from the first body tap until the shrink animation ends; while it is set, further body
    // taps are ignored.
    private boolean mDrinking = false;
    // 0 before the drink is recorded and 1 once both animations finish; on page 1 a body tap
    // dismisses instead of drinking again.
    private int mPage = 0;
    // Animation currently running, or null; each end listener clears it.
    private AnimatorSet mAnimatorSet;

    // onDrinkDone fires after addRecord's callback has redrawn the dialog; onDismiss receives one
    // of the CAUSE_ values and the dialog's cup.
    public interface OnEventListener {
        void onDrinkDone();
        void onDismiss(int cause, Cup cup);
    }

    private DrinkDialog.OnEventListener mOnEventListener;

    public DrinkDialog() {
    }

    @Override
    protected int layoutResId() {
        return R.layout.dialog_drink;
    }

    @Override
    protected int styleResId() {
        return R.style.DrinkDialog;
    }

    @Override
    protected int windowAt() {
        return 0;
    }

    @Override
    protected void setupViews(final Dialog dialog) {
        // Reset so a rebuilt dialog reports a plain close unless a button sets another cause.
        mCauseOfDismiss = CAUSE_CLOSE;
        if (mCup == null) mCup = new Cup();
        final ImageView iv = dialog.findViewById(R.id.drk_dlg_iv_icon);
        final int resId = mCup.getDrawableRes();
        // A zero resource id means the cup has no drawable, so the layout's own image is kept.
        if (resId != 0) iv.setImageResource(resId);
        TextView tv = dialog.findViewById(R.id.drk_dlg_tv_msg);
        tv.setText(mCup.getMl() + dialog.getContext().getString(R.string.unit_ml));
        tv = dialog.findViewById(R.id.drk_dlg_tv_hint);
        tv.setText(dialog.getContext().getString(R.string.tap_to_drink));
        tv = dialog.findViewById(R.id.drk_dlg_tv_tip);
        int tipId;
        // The epoch modulo 6 picks the tip, e.g. 1000 gives 4 and so tip5; a negative remainder
        // would fall to the default branch and show tip1.
        switch ((int) (STimestamp.getCurEpoch() % TIP_TOTAL)) {
            default:
            case 0:
                tipId = R.string.tip1;
                break;
            case 1:
                tipId = R.string.tip2;
                break;
            case 2:
                tipId = R.string.tip3;
                break;
            case 3:
                tipId = R.string.tip4;
                break;
            case 4:
                tipId = R.string.tip5;
                break;
            case 5:
                tipId = R.string.tip6;
                break;
        }
        tv.setText(dialog.getContext().getString(R.string.tip) + ": " + dialog.getContext().getString(tipId));
        // Taps during the animation do nothing; the first tap on page 0 starts the drink, and a
        // tap on page 1 closes the dialog.
        dialog.findViewById(R.id.drk_dlg_lay_body).setOnClickListener(view -> {
            if (!mDrinking) {
                if (mPage == 0) {
                    mDrinking = true;
                    playDrinkEffect(dialog);
                } else dismiss();
            }
        });
        // Each button sets its cause before dismiss so onDismiss can pass it on.
        dialog.findViewById(R.id.drk_dlg_sib_close).setOnClickListener(view -> {mCauseOfDismiss = CAUSE_CLOSE; dismiss();});
        dialog.findViewById(R.id.drk_dlg_sib_edit).setOnClickListener(view -> {mCauseOfDismiss = CAUSE_TO_EDIT; dismiss();});
        dialog.findViewById(R.id.drk_dlg_stb_stat).setOnClickListener(view -> {mCauseOfDismiss = CAUSE_TO_STAT; dismiss();});
    }

    @Override
    public void onPause() {
        super.onPause();
        // The running animation is cancelled when the dialog pauses, and the reference is dropped.
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
    }

    @Override
    public void onDismiss(SDialogBase dlg) {
        super.onDismiss(dlg);

        // The listener is told first; then the hosting activity, if there is one, is asked to show
        // an interstitial ad.
        if (mOnEventListener != null) mOnEventListener.onDismiss(mCauseOfDismiss, mCup);

        SActivityBase activity = (SActivityBase) getActivity();
        if (activity != null) activity.showInterstitialAd();
    }

    private void playDrinkEffect(final Dialog dialog) {
        // The edit button is hidden once drinking starts, and this class never makes it visible
        // again.
        dialog.findViewById(R.id.drk_dlg_sib_edit).setVisibility(View.GONE);
        scaleOut(dialog);
    }

    // First stage: scales the icon from 1 to 1.1 on both axes over 200 ms with deceleration. Its
    // end listener clears mAnimatorSet and starts rollback.
    private void scaleOut(final Dialog dialog) {
        // Any animation still held is cancelled before a new set replaces it.
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
        final View ivIcon = dialog.findViewById(R.id.drk_dlg_iv_icon);
        mAnimatorSet = new AnimatorSet();
        final Collection<Animator> list = new ArrayList<>();
        final ObjectAnimator animatorX = new ObjectAnimator();
        animatorX.setTarget(ivIcon);
        animatorX.setPropertyName("scaleX");
        animatorX.setFloatValues(1f, 1.1f);
        list.add(animatorX);
        final ObjectAnimator animatorY = new ObjectAnimator();
        animatorY.setTarget(ivIcon);
        animatorY.setPropertyName("scaleY");
        animatorY.setFloatValues(1f, 1.1f);
        list.add(animatorY);
        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(200);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mAnimatorSet = null;
                rollback(dialog);
            }
        });
        mAnimatorSet.playTogether(list);
        mAnimatorSet.start();
    }

    // Second stage: scales the icon back from 1.1 to 1 over 300 ms. When it ends, taps are allowed
    // again, mPage becomes 1 and updateDrinkDone records the drink.
    private void rollback(Dialog dialog) {
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
            mAnimatorSet = null;
        }
        final View ivIcon = dialog.findViewById(R.id.drk_dlg_iv_icon);
        mAnimatorSet = new AnimatorSet();
        final Collection<Animator> list = new ArrayList<>();
        final ObjectAnimator animatorX = new ObjectAnimator();
        animatorX.setTarget(ivIcon);
        animatorX.setPropertyName("scaleX");
        animatorX.setFloatValues(1.1f, 1f);
        list.add(animatorX);
        final ObjectAnimator animatorY = new ObjectAnimator();
        animatorY.setTarget(ivIcon);
        animatorY.setPropertyName("scaleY");
        animatorY.setFloatValues(1.1f, 1f);
        list.add(animatorY);
        mAnimatorSet.setInterpolator(new DecelerateInterpolator(1.5f));
        mAnimatorSet.setDuration(300);
        mAnimatorSet.removeAllListeners();
        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The set is cleared before the follow-up work, so a later scaleOut or onPause
                // finds nothing left to cancel.
                mAnimatorSet = null;
                mDrinking = false;
                mPage = 1;

                updateDrinkDone(dialog);
            }
        });

        mAnimatorSet.playTogether(list);
        mAnimatorSet.start();
    }

    // Adds the cup's icon id and volume against the current goal through DataController. In the
    // callback it refreshes the notification and widgets and redraws the dialog from the amount
    // passed back. If Configs.getPercent returns 75, the tip stays and the hint shows the
    // completion text with 75%; at 100 or more, the statistics button and congrats image appear
    // instead.
    private void updateDrinkDone(final Dialog dialog) {
        // A null dialog or cup skips recording entirely, so no record is added and onDrinkDone is
        // not called.
        if ((dialog != null) && (mCup != null)) {
            final int goal = Configs.getGoal();
            DataController.major(dialog.getContext()).addRecord(mCup.iconId, mCup.getMl(), goal, (amount) -> {
                final ImageView iv = dialog.findViewById(R.id.drk_dlg_iv_icon);
                final TextView tv = dialog.findViewById(R.id.drk_dlg_tv_tip);
                DataController.updateServiceNotification(getContext());
                DataController.updateWidgets(getContext());
                final int percent = Configs.getPercent(amount, goal);
                String msg;
                String hint;
                if (percent >= 100) {
                    dialog.findViewById(R.id.drk_dlg_stb_stat).setVisibility(View.VISIBLE);
                    tv.setVisibility(View.GONE);
                    iv.setImageResource(R.drawable.img_congrats);
                    msg = dialog.getContext().getString(R.string.congrats);
                    hint = dialog.getContext().getString(R.string.congrats_hint);
                } else {
                    dialog.findViewById(R.id.drk_dlg_stb_stat).setVisibility(View.GONE);
                    tv.setVisibility(View.VISIBLE);
                    // Below the goal, the cup's own icon is restored, again only when it has a
                    // drawable.
                    if (mCup.getDrawableRes() != 0) iv.setImageResource(mCup.getDrawableRes());
                    msg = mCup.getMl() + dialog.getContext().getString(R.string.unit_ml);
                    hint = dialog.getContext().getString(R.string.compl) + " " + percent + "%";
                }
                TextView tmp = dialog.findViewById(R.id.drk_dlg_tv_msg);
                tmp.setText(msg);
                tmp = dialog.findViewById(R.id.drk_dlg_tv_hint);
                tmp.setText(hint);

                // Fired inside the addRecord callback, after the dialog text is updated.
                if (mOnEventListener != null) mOnEventListener.onDrinkDone();
            });
        }
    }

    //-------- Interfaces From Activity --------//
    private void setCup(Cup cup) {
        if (mCup == null) mCup = new Cup();
        if (cup != null) cup.copyTo(mCup);
    }

    private void setOnEventListener(DrinkDialog.OnEventListener listener) {
        mOnEventListener = listener;
    }

    // Shows the dialog through SDialogBase.showDialog with a factory for new instances, TAG as its
    // tag, and a callback that hands the instance the cup and listener.
    public static void showDialog(final SActivityBase activity, final Cup cup, final DrinkDialog.OnEventListener listener) {
        showDialog(activity, new SDialogBase.OnShowDialogListener() {
            @Override
            public DrinkDialog newInstance() {
                return new DrinkDialog();
            }

            @Override
            public String tag() {
                return TAG;
            }

            @Override
            public void onShowDialog(final SDialogBase dlg) {
                final DrinkDialog dialog = (DrinkDialog) dlg;
                dialog.setCup(cup);
                dialog.setOnEventListener(listener);
            }
        });
    }

    private static void log(String s) {
    }
}
