/*
 * Tracks red dots for one activity. Menus register a bit mask with a listener, and views register
 * a bit with a view id; both are told at once whether the mask matches a set bit in the stored
 * preference value. update() replays every registration, and isOn reads preferences on each call,
 * so stored changes show on the next update.
 */
package com.velsadex.slib.activity;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.velsadex.slib.widget.SRedDotTextView;

/**
 * Red dots of one activity. The bits live in preferences (none set by default); a view or menu
 * shows its dot while a bit of its mask is set. Refreshed on each onResume.
 */
public class SRedDotManager {
    private static final String TAG = "SRedDotManager";
    private static final boolean DEBUG = false;
    private static final String PREFS = "slib_red_dot";
    private static final String KEY_BITS = "bits";

    public interface OnMenuUpdateListener {
        void onUpdate(boolean enabled);
    }

    private final Activity mActivity;
    private final SparseIntArray mMenuMasks = new SparseIntArray();
    private final SparseArray<OnMenuUpdateListener> mMenuListeners = new SparseArray<>();
    /** view id -> bit */
    private final SparseIntArray mViewBits = new SparseIntArray();

    /**
     * Package-private; SActivityBase makes one per activity.
     */
    SRedDotManager(Activity activity) {
        mActivity = activity;
    }

    public void registerMenu(int id, int bitMask, OnMenuUpdateListener cb) {
        mMenuMasks.put(id, bitMask);
        mMenuListeners.put(id, cb);
        // Told the current state at once, before any update().
        cb.onUpdate(isOn(bitMask));
    }

    public void register(int bit, int viewId) {
        // Keyed by view id, so registering the same view again replaces its bit.
        mViewBits.put(viewId, bit);
        updateView(viewId, bit);
    }

    void update() {
        for (int i = 0; i < mMenuMasks.size(); i++)
            mMenuListeners.get(mMenuMasks.keyAt(i)).onUpdate(isOn(mMenuMasks.valueAt(i)));
        for (int i = 0; i < mViewBits.size(); i++)
            updateView(mViewBits.keyAt(i), mViewBits.valueAt(i));
    }

    private void updateView(int viewId, int bit) {
        // Expects an SRedDotTextView with this id in the current layout.
        SRedDotTextView view = mActivity.findViewById(viewId);
        view.setRedDot(isOn(bit));
    }

    private boolean isOn(int mask) {
        int bits = mActivity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_BITS, 0);
        // True when any bit of the mask is set: bits 0b0101 with mask 0b0110 share 0b0100, so on;
        // with mask 0b1010, off.
        return (bits & mask) != 0;
    }
}
