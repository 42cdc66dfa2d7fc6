/*
 * Keeps the user's settings (body data, waking and sleeping clocks, notification choices and four
 * pad icon and amount pairs) in one shared instance and copies them between its fields and
 * Configs. load and save each run the base class step first and then move every field from or to
 * Configs. decode rebuilds a Params from JSON with Gson. Pad fields numbered 1 to 4 map to Configs
 * slots 0 to 3.
 */
package com.pridator.drinkwaterreminder;

import com.google.gson.Gson;
import com.velsadex.slib.account.SAccParams;

class Params extends SAccParams {
    private static final String TAG = "Params";
    private static final boolean DEBUG = false;

    private static Params sInstance;
    
    /**
     * Creates the single instance on the first call and returns that same object afterwards. The
     * constructor is private, so this is the only way to get one.
     */
    public static Params current() {
        if (sInstance == null) sInstance = new Params();
        
        return sInstance;
    }
    
    private Params() {

    }

    private static void log(String msg) {
    }
    
    float weight;
    int height;
    int dailyGoal;

    int wakeUpTime;
    int sleepingTime;

    String notifyPhrase;
    int padIcon1;
    int padIcon2;
    int padIcon3;
    int padIcon4;
    int padMl1;
    int padMl2;
    int padMl3;
    int padMl4;

    boolean isGuideOn;
    boolean isNotificationWindowOn;
    int notifyWays;
    int tone;

    /**
     * Any failure to parse, including malformed JSON, is caught and returns null, so callers must
     * handle null. A successful parse builds a new Params object and does not fill the shared
     * instance.
     */
    @Override
    protected SAccParams decode(String json) {
        try {
            Gson gson = new Gson();
            return gson.fromJson(json, Params.class);
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
            return null;
        }
    }

    @Override
    protected void load() {
        // The base class step runs first, and then every field here is overwritten with the value
        // read from Configs.
        super.load();

        dailyGoal = Configs.getDailyGoal();
        height = Configs.getHeight();
        weight = Configs.getWeight();
        wakeUpTime = Configs.getWakeUpTime();
        sleepingTime = Configs.getSleepingTime();

        notifyPhrase = Configs.getNotifyPhrase();

        // Field padIconN and field padMlN take Configs slot N - 1. For example, padIcon1 reads
        // slot 0.
        padIcon1 = Configs.getPadIcon(0);
        padIcon2 = Configs.getPadIcon(1);
        padIcon3 = Configs.getPadIcon(2);
        padIcon4 = Configs.getPadIcon(3);

        padMl1 = Configs.getPadMl(0);
        padMl2 = Configs.getPadMl(1);
        padMl3 = Configs.getPadMl(2);
        padMl4 = Configs.getPadMl(3);

        isGuideOn = Configs.isGuideOn();
        isNotificationWindowOn = Configs.isNotificationWindowOn();
        notifyWays = Configs.getNotifyWays();
        tone = Configs.getTone();
    }

    @Override
    protected void save() {
        // The base class step runs before every field is written back to Configs, using the same
        // slot mapping as load.
        super.save();

        Configs.setDailyGoal(dailyGoal);
        Configs.setHeight(height);
        Configs.setWeight(weight);
        Configs.setWakeUpTime(wakeUpTime);
        Configs.setSleepingTime(sleepingTime);

        Configs.setNotifyPhrase(notifyPhrase);

        Configs.setPadIcon(0, padIcon1);
        Configs.setPadIcon(1, padIcon2);
        Configs.setPadIcon(2, padIcon3);
        Configs.setPadIcon(3, padIcon4);

        Configs.setPadMl(0, padMl1);
        Configs.setPadMl(1, padMl2);
        Configs.setPadMl(2, padMl3);
        Configs.setPadMl(3, padMl4);

        Configs.setGuideOn(isGuideOn);
        Configs.setNotificationWindowOn(isNotificationWindowOn);
        Configs.setNotifyWays(notifyWays);
        Configs.setTone(tone);
    }
}
