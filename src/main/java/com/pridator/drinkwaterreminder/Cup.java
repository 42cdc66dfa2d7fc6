/*
 * Represents one drinking vessel as an icon id and a millilitre amount, and maps icon ids to
 * drawable resources. The static lookups accept any id, falling back to no image or to the first
 * icon. getMl normalises the stored amount to the step and range, and substitutes a per-icon
 * default when the amount is zero.
 */
package com.pridator.drinkwaterreminder;

import android.util.Log;

public class Cup {
    private static final String TAG = "Cup";
    private static final boolean DEBUG = false;

    /**
     * Array order defines the icon ids: id n is DRAWABLE_RES_IDS[n].
     */
    private static final int[] DRAWABLE_RES_IDS = {
            R.drawable.img_cup_a,
            R.drawable.img_cup_b,
            R.drawable.img_cup_c,
            R.drawable.img_cup_d,
            R.drawable.img_cup_e,
            R.drawable.img_cup_f,
            R.drawable.img_cup_g,
            R.drawable.img_cup_h,
            R.drawable.img_cup_i,
            R.drawable.img_cup_j,
            R.drawable.img_cup_k,
            R.drawable.img_cup_l,
    };

    /**
     * Equals the icon count, one past the last valid index (ICON_ID_LIST_END).
     */
    static final int ICON_ID_MAX = DRAWABLE_RES_IDS.length;
    static final int ICON_ID_LIST_START = 0;
    static final int ICON_ID_LIST_END = DRAWABLE_RES_IDS.length - 1;

    static final int ICON_ID_DEF_0 = 0;
    static final int ICON_ID_DEF_1 = 1;
    static final int ICON_ID_DEF_2 = 2;

    static final int ML_MIN = 100;
    static final int ML_MAX = 1200;
    static final int ML_STEP = 10;

    /**
     * A stored amount of 0 means the icon's default amount is used.
     */
    static final int ML_USE_DEFAULT = 0;
    static final int ML_DEF_0 = 150;
    private static final int ML_DEFAULT = 250;
    static final int ML_DEF_1 = 250;
    static final int ML_DEF_2 = 400;

    int iconId = 0;
    int ml = 0;

    Cup() {

    }

    int getDrawableRes() {
        return getDrawableRes(iconId);
    }

    static int getDrawableRes(int iconId) {
        // A negative id means an empty cup and yields resource 0, which ImageView treats as no
        // image.
        if (iconId < 0) {
            return 0;
        }

        // Ids past the end fall back to the first icon instead of indexing out of bounds.
        if (iconId >= ICON_ID_MAX) {
            iconId = 0;
        }

        return DRAWABLE_RES_IDS[iconId];
    }

    /**
     * getMl also writes the normalised value back into ml: 257 becomes 250, 1500 becomes 1200, and
     * 5 becomes 0, which then returns 400 for icon 2 or 250 for icon 7.
     */
    int getMl() {
        // round down to the step and clamp to the range
        ml = ml / ML_STEP * ML_STEP;
        if (ml < 0) {
            ml = 0;
        }
        if (ml > ML_MAX) {
            ml = ML_MAX;
        }

        if (ml != 0) {
            return ml;
        }

        switch (iconId) {
            case ICON_ID_DEF_0:
                return ML_DEF_0;
            case ICON_ID_DEF_1:
                return ML_DEF_1;
            case ICON_ID_DEF_2:
                return ML_DEF_2;
            default:
                return ML_DEFAULT;
        }
    }

    /**
     * another must be non-null; both fields are copied, including an amount that has not yet been
     * normalised.
     */
    void copyTo(Cup another) {
        another.iconId = iconId;
        another.ml = ml;
    }

    /**
     * Every non-negative id shares the same background image.
     */
    static int getBgDrawableRes(int iconId) {
        if (iconId < 0) {
            return 0;
        }
        return R.drawable.img_cup_bg;
    }

    private static void log(String msg) {
        if (DEBUG) Log.d(TAG, msg);
    }
}
