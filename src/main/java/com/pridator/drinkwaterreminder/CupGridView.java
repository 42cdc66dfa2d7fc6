/*
 * Shows cup icons in a four-column SListView, where each item carries an ItemData holding an icon
 * id. A negative or missing id marks an empty cell, which cannot be selected and renders blank.
 * The item views use the item_cup layout, and a selected cup is marked by showing its item_v_sel
 * overlay.
 */
package com.pridator.drinkwaterreminder;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.velsadex.slib.list.SListView;

public class CupGridView extends SListView {
    private static final String TAG = "CupGridView";
    private static final boolean DEBUG = false;

    public CupGridView(Context context) {
        this(context, null);
    }

    public CupGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CupGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init() {
        log("init");
        setDefaultItemType(R.layout.item_cup);
    }

    @Override
    protected int gridNum() {
        return 4;
    }

    /**
     * Blocks selection of empty cells, meaning null data or a negative icon id.
     */
    @Override
    protected boolean selectable(int position, Item item) {
        final ItemData data = getData(item);
        if (data == null || data.iconId < 0) {
            log("selectable false");
            return false;
        }

        return true;
    }

    @Override
    protected void itemViewOnUpdate(View v, Item item, String tag) {
        log("itemViewOnUpdate");

        final ItemData data = getData(item);
        // Missing data is treated like id -1, so the cell renders empty.
        final int iconId = data != null ? data.iconId : -1;
        final boolean itemSelected = item != null ? item.isSelected() : false;

        if (v != null) {
            final View viewSel = v.findViewById(R.id.item_v_sel);
            final ImageView ivCup = v.findViewById(R.id.item_iv_cup);
            if (iconId < 0) {
                // Clears both the image and the background so that a view which showed a cup
                // earlier now shows nothing.
                viewSel.setVisibility(INVISIBLE);
                ivCup.setImageResource(0);
                ivCup.setBackgroundResource(0);
            } else {
                if (itemSelected) {
                    viewSel.setVisibility(VISIBLE);
                } else {
                    viewSel.setVisibility(INVISIBLE);
                }
                ivCup.setImageResource(Cup.getDrawableRes(iconId));
                ivCup.setBackgroundResource(Cup.getBgDrawableRes(iconId));
            }
        }
    }

    /**
     * The no-argument constructor gives id -1, an empty placeholder cell.
     */
    public static class ItemData {
        final int iconId;

        public ItemData() {
            this.iconId = -1;
        }

        public ItemData(int iconId) {
            this.iconId = iconId;
        }
    }

    static ItemData getData(Item item) {
        if (item == null) {
            return null;
        }

        return item.getData(ItemData.class);
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
