/*
 * Binds one cup-choice cell in a list. setupView reads iconId and the selected flag to draw the
 * cup image, its background and a selection marker, and sends taps to the EventHandler registered
 * with setEventHandler. A negative iconId gives an empty cell that does not react to taps.
 */
package com.pridator.drinkwaterreminder;

import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;

import com.velsadex.slib.widget.listview.SListViewItem;

class CupItem extends SListViewItem {
    private static final String TAG = "CupItem";
    private static final boolean DEBUG = false;
    private static final int ITEM_TYPE_NORMAL = 1;

    /**
     * Index passed to Cup for both the image and the background drawable; any negative value marks
     * a blank cell.
     */
    int iconId;
    private boolean selected;

    private EventHandler mEventHandler;

    interface EventHandler {
        void onClick(CupItem item);
    }

    CupItem(int iconId) {
        ViewType = ITEM_TYPE_NORMAL;
        this.iconId = iconId;
        this.selected = false;
    }

    static SparseIntArray getLayoutResMap() {
        SparseIntArray arr = new SparseIntArray();
        arr.put(ITEM_TYPE_NORMAL, R.layout.item_cup);
        return arr;
    }

    @Override
    protected void setupView(View view) {
        if (view != null) {
            View vSel = view.findViewById(R.id.item_v_sel);
            ImageView ivCup = view.findViewById(R.id.item_iv_cup);
            // Resource id 0 clears both the image and the background, and the null listener stops
            // the blank cell from reacting to taps.
            if (iconId < 0) {
                vSel.setVisibility(View.INVISIBLE);
                ivCup.setImageResource(0);
                ivCup.setBackgroundResource(0);
                view.setOnClickListener(null);
            } else {
                if (this.selected)
                    vSel.setVisibility(View.VISIBLE);
                else
                    vSel.setVisibility(View.INVISIBLE);
                ivCup.setImageResource(Cup.getDrawableRes(iconId));
                ivCup.setBackgroundResource(Cup.getBgDrawableRes(iconId));
                view.setOnClickListener(v -> {
                    if (mEventHandler != null)
                        mEventHandler.onClick(CupItem.this);
                });
            }
        }
    }

    /**
     * Only stores the flag; the marker changes the next time setupView runs for this item.
     */
    void setSelected(boolean yes) {
        selected = yes;
    }

    void setEventHandler(EventHandler handler) {
        mEventHandler = handler;
    }

    private static void log(String s) {
        if (DEBUG)
            Log.d(TAG, s);
    }
}
