/*
 * Stores and reads the reminder's settings as SharedPreferences entries in sSp, each keyed by a
 * CFG constant name, with every getter supplying a default when nothing is stored. Some setters
 * silently drop out-of-range values and keep the previous value. The daily goal is derived: a
 * stored positive goal wins, otherwise a recommendation from height and weight is rounded down to
 * GOAL_STEP. The four drink pads are addressed by index 0 to 3 and mapped onto per-pad keys; the
 * first three default to Cup's preset icons and amounts, and the fourth defaults to empty.
 */
package com.pridator.drinkwaterreminder;

import android.content.SharedPreferences;
import android.util.Log;

import com.velsadex.slib.info.SConfigsBase;

class Configs extends SConfigsBase {
    private static final String TAG = "Configs";
    private static final boolean DEBUG = false;

    /**
     * Keys are the constant names via toString(), so renaming or removing a constant loses access
     * to the value already stored under it.
     */
    private enum CFG {
        DAILY_GOAL,
        DAILY_GOAL_UNIT,
        HEIGHT,
        WEIGHT,
        WAKE_UP_TIME,
        SLEEPING_TIME,
        NOTIFY_PHRASE,
        PAD_ICON_1,
        PAD_ML_1,
        PAD_UNIT_1,
        PAD_ICON_2,
        PAD_ML_2,
        PAD_UNIT_2,
        PAD_ICON_3,
        PAD_ML_3,
        PAD_UNIT_3,
        PAD_ICON_4,
        PAD_ML_4,
        PAD_UNIT_4,
        CAP_UNIT,
        GUIDE_ON,
    }

    /**
     * Bounds enforced by setDailyGoal; a goal computed by getGoal is not clamped to them.
     */
    static final int GOAL_MIN  = 1000;
    static final int GOAL_MAX  = 9000;
    static final int GOAL_STEP = 50;

    static final int NOTIFY_PHRASE_LENGTH = 100;
    static final int NOTIFY_MAX = 16;

    /**
     * Capped at 100, and integer division truncates: ml 750 of goal 2000 gives 37.
     */
    static int getPercent(int ml, int goal) {
        if (ml >= goal)
            return 100;

        return ml * 100 / goal;
    }

    static int getDailyGoal() {
        // A default of 0 means no explicit goal has been set, which getGoal uses to fall back to
        // the recommendation.
        return sSp.getInt(CFG.DAILY_GOAL.toString(), 0);
    }

    static void setDailyGoal(int v) {
        // Values outside 1000 to 9000 are ignored, so this setter can never store 0 to return to
        // the recommended goal.
        if (v < GOAL_MIN || v > GOAL_MAX) {
            return;
        }

        final SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.DAILY_GOAL.toString(), v);
        editor.apply();
    }

    static int getGoal() {
        // Integer division rounds down to a multiple of 50: height 165 and weight 62.7 give (165 +
        // 62) * 10 = 2270, then 2270 / 50 * 50 = 2250.
        final int goal = getRecomendedDailyGoal(getHeight(), getWeight()) / GOAL_STEP * GOAL_STEP;
        final int dailyGoal = getDailyGoal();
        // Any positive stored goal overrides the recommendation entirely.
        return dailyGoal > 0 ? dailyGoal : goal;
    }

    static int getHeight() {
        return sSp.getInt(CFG.HEIGHT.toString(), 160);
    }

    static void setHeight(int v) {
        final SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.HEIGHT.toString(), v);
        editor.apply();
    }

    static float getWeight() {
        return sSp.getFloat(CFG.WEIGHT.toString(), 50);
    }

    static void setWeight(float v) {
        final SharedPreferences.Editor editor = sSp.edit();
        editor.putFloat(CFG.WEIGHT.toString(), v);
        editor.apply();
    }

    static int getWakeUpTime() {
        // Stored as a count of minutes, with 420 as the default when unset.
        return sSp.getInt(CFG.WAKE_UP_TIME.toString(), 420);
    }

    static void setWakeUpTime(int minutes) {
        final SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.WAKE_UP_TIME.toString(), minutes);
        editor.apply();
    }

    static int getSleepingTime() {
        return sSp.getInt(CFG.SLEEPING_TIME.toString(), 1320);
    }

    static void setSleepingTime(int minutes) {
        final SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.SLEEPING_TIME.toString(), minutes);
        editor.apply();
    }

    static String getNotifyPhrase() {
        return sSp.getString(CFG.NOTIFY_PHRASE.toString(), "");
    }

    static void setNotifyPhrase(String v) {
        final SharedPreferences.Editor editor = sSp.edit();
        editor.putString(CFG.NOTIFY_PHRASE.toString(), v);
        editor.apply();
    }

    /**
     * Indexes outside 0 to 3 return -1; pad index 3 also defaults to -1, which CupGridView treats
     * as an empty cell.
     */
    static int getPadIcon(int index) {
        CFG cfg = null;
        int defIconId = -1;
        switch (index) {
            case 0:
                cfg = CFG.PAD_ICON_1;
                defIconId = Cup.ICON_ID_DEF_0;
                break;
            case 1:
                cfg = CFG.PAD_ICON_2;
                defIconId = Cup.ICON_ID_DEF_1;
                break;
            case 2:
                cfg = CFG.PAD_ICON_3;
                defIconId = Cup.ICON_ID_DEF_2;
                break;
            case 3:
                cfg = CFG.PAD_ICON_4;
                defIconId = -1;
                break;
        }
        if (cfg == null)
            return -1;

        return sSp.getInt(cfg.toString(), defIconId);
    }

    static void setPadIcon(int index, int icon) {
        CFG cfg = null;
        switch (index) {
            case 0:
                cfg = CFG.PAD_ICON_1;
                break;
            case 1:
                cfg = CFG.PAD_ICON_2;
                break;
            case 2:
                cfg = CFG.PAD_ICON_3;
                break;
            case 3:
                cfg = CFG.PAD_ICON_4;
                break;
        }
        if (cfg == null)
            return;

        // Negative ids and ids above Cup.ICON_ID_MAX are ignored, so a pad cannot be set back to
        // empty (-1) through this setter.
        if (icon < 0 || icon > Cup.ICON_ID_MAX)
            return;

        final SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(cfg.toString(), icon);
        editor.apply();
    }

    static int getPadMl(int index) {
        CFG cfg = null;
        int defMl = 0;
        switch (index) {
            case 0:
                cfg = CFG.PAD_ML_1;
                defMl = Cup.ML_DEF_0;
                break;
            case 1:
                cfg = CFG.PAD_ML_2;
                defMl = Cup.ML_DEF_1;
                break;
            case 2:
                cfg = CFG.PAD_ML_3;
                defMl = Cup.ML_DEF_2;
                break;
            case 3:
                cfg = CFG.PAD_ML_4;
                // An amount of 0 is Cup.ML_USE_DEFAULT, which Cup.getMl replaces with the default
                // for the cup's icon.
                defMl = 0;
                break;
        }
        if (cfg == null)
            return 0;

        return sSp.getInt(cfg.toString(), defMl);
    }

    static void setPadMl(int index, int ml) {
        CFG cfg = null;
        switch (index) {
            case 0:
                cfg = CFG.PAD_ML_1;
                break;
            case 1:
                cfg = CFG.PAD_ML_2;
                break;
            case 2:
                cfg = CFG.PAD_ML_3;
                break;
            case 3:
                cfg = CFG.PAD_ML_4;
                break;
        }
        if (cfg == null)
            return;

        // Amounts must lie within Cup.ML_MIN to Cup.ML_MAX (100 to 1200), so 0 can't be stored
        // here either.
        if (ml < Cup.ML_MIN || ml > Cup.ML_MAX)
            return;

        final SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(cfg.toString(), ml);
        editor.apply();
    }

    public static int getCapUnit() {
        return sSp.getInt(CFG.CAP_UNIT.toString(), 0);
    }

    public static void setCapUnit(int unitKey) {
        final SharedPreferences.Editor editor = sSp.edit();
        editor.putInt(CFG.CAP_UNIT.toString(), unitKey);
        editor.apply();
    }

    static boolean isGuideOn() {
        // The guide counts as on until setGuideOn(false) has been stored.
        return sSp.getBoolean(CFG.GUIDE_ON.toString(), true);
    }

    static void setGuideOn(boolean on) {
        final SharedPreferences.Editor editor = sSp.edit();
        editor.putBoolean(CFG.GUIDE_ON.toString(), on);
        editor.apply();
    }

    static int getRecomendedDailyGoal(int height, float weight) {
        // Weight is truncated before summing: height 160 and weight 50.9 give (160 + 50) * 10 =
        // 2100.
        return (height + (int)weight) * 10;
    }

    private static void log(String msg) {
        // Logs only when DEBUG is true, which it is not here.
        if (DEBUG) Log.d(TAG, msg);
    }
}
