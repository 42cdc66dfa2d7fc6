/*
 * Stores reminder items as a Gson JSON array in the app's files folder and posts due ones as a
 * notification, with sound and vibration as the settings choose. init sets the application
 * context, and getInstance loads the file lazily on first use after that; save and del rewrite the
 * whole file. check is the periodic entry: under the instance lock it marks each due item with
 * today's day and stores the list, then posts the notifications once the lock is released.
 */
package com.velsadex.slib.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import com.google.gson.Gson;
import com.velsadex.slib.R;
import com.velsadex.slib.android.SBuild;
import com.velsadex.slib.android.SNotification;
import com.velsadex.slib.android.SNotifySounds;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.info.SConfigsBase;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reminder items, kept in a JSON file in the app's files folder. check() posts the notification of
 * each item that is due now, at most once a day per item.
 */
public class SNotifyController {
    private static final String TAG = "SNotifyController";
    private static final boolean DEBUG = false;

    private static final String FILE_NAME = "slib_notify_items.json";
    /**
     * All reminders share one id, so a later reminder replaces one still showing.
     */
    private static final int REMINDER_NOTIFICATION_ID = SNotification.SERVICE_NOTIFICATION_ID + 1;
    /**
     * Bits of SConfigsBase.getNotifyWays(); 3 means both sound and vibrate.
     */
    private static final int WAY_SOUND = 1;
    private static final int WAY_VIBRATE = 2;
    private static final int VIBRATE_MS = 300;
    private static final String WEEKLY_MARK = "w";

    /**
     * Null until init. While it is null, file() gives null and load and store do nothing.
     */
    private static Context sAppContext;
    private static SNotifyController sInstance;

    private final List<Item> mItems = new ArrayList<>();

    /**
     * d is the first day and e the last, both as depochs, with depNull() as e meaning no end.
     * c0..c1 is the clock window in minutes, c0 included and c1 excluded. fired is private but
     * Gson writes it to the JSON with the other fields, so the once-a-day rule holds across
     * restarts.
     */
    public static class Item {
        /** type 1: every v days from day d; type 2: on the weekdays whose bits are set in v. */
        public int id, type, v, d, e, c0, c1;
        /** The text ("XX" is replaced by param); null means the default phrase. */
        public String cont, param;
        public int tone;
        /** The day it last fired. */
        private int fired = STimestamp.depNull();
    }

    /**
     * Keeps the application context that locates the items file. A new application (as in tests)
     * reloads the items.
     */
    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        // A different application context drops the instance, so the next getInstance reads the
        // file again. The same context keeps the loaded items.
        if (app != sAppContext) {
            sAppContext = app;
            sInstance = null;
        }
    }

    public static synchronized SNotifyController getInstance() {
        if (sInstance == null) {
            sInstance = new SNotifyController();
            // init must come first: without a context, load finds no file and the list stays
            // empty.
            sInstance.load();
        }
        return sInstance;
    }

    public synchronized boolean isEmpty() {
        return mItems.isEmpty();
    }

    /**
     * Adds the item or replaces the one with its id (which keeps its last fired day while its
     * window start is unchanged).
     */
    public synchronized void save(Item item) {
        Item old = find(item.id);
        if (old != null) {
            // Example: an item that fired today in an 08:00 window and is moved to 09:00 keeps the
            // new item's fired at depNull(), so it fires again at 09:00 today. With the same c0 it
            // keeps today and won't fire twice.
            if (old.c0 == item.c0)
                item.fired = old.fired;
            // remove matches by identity, since Item has no equals. The replacement goes to the
            // end of the list.
            mItems.remove(old);
        }
        mItems.add(item);
        store();
    }

    public synchronized void del(int id) {
        Item old = find(id);
        if (old != null) {
            mItems.remove(old);
            store();
        }
    }

    public static void check(Context context, Class<?> activity) {
        // init comes first so getInstance can find the file even when nothing else has set the
        // context in this process.
        init(context);
        if (!SNotification.isEnabled(context))
            return;
        SNotifyController ctl = getInstance();
        long now = STimestamp.getCurEpoch();
        int today = STimestamp.getDepoch(now);
        int clock = STimestamp.getClock(now);
        List<Item> due = new ArrayList<>();
        synchronized (ctl) {
            for (Item item : ctl.mItems) {
                // The fired test stops repeated calls within the same window from posting twice.
                // Items are marked here and stored before any posting, so the mark is kept even if
                // posting fails.
                if (item.fired != today && isDue(item, today, clock)) {
                    item.fired = today;
                    due.add(item);
                }
            }
            if (!due.isEmpty())
                ctl.store();
        }
        // Posting runs outside the lock, so notify's system calls don't hold up save, del or
        // isEmpty.
        for (Item item : due)
            notify(context, item, activity);
    }

    private static boolean isDue(Item item, int today, int clock) {
        if (today < item.d || (!STimestamp.isDepNull(item.e) && today > item.e))
            return false;
        // c1 is excluded, so a window with c0 == c1 never fires.
        if (clock < item.c0 || clock >= item.c1)
            return false;
        if (item.type == 1)
            return item.v > 0 && (today - item.d) % item.v == 0;
        if (item.type == 2)
            return (item.v & (1 << STimestamp.getDepochWeekday(today))) != 0;
        // Any other type is never due.
        return false;
    }

    private static void notify(Context context, Item item, Class<?> activity) {
        // "w" marks the weekly item, which asks to look at the week's statistics.
        String text = WEEKLY_MARK.equals(item.cont) ? context.getString(R.string.slib_week_notify_phrase)
                : item.cont != null ? item.cont : context.getString(R.string.def_notify_phrase);
        // The "XX" placeholder is replaced in whichever phrase was chosen, the default phrases
        // included.
        if (item.param != null)
            text = text.replace("XX", item.param);
        Notification n = new SNotification(context, R.drawable.ic_notification, R.drawable.ic_notification_large)
                .get(context.getString(R.string.app_name), text, activity, null, false);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(REMINDER_NOTIFICATION_ID, n);

        // Sets the preferences here, so the getters below don't rely on the caller having loaded
        // them.
        SConfigsBase.load(context);
        if ((SConfigsBase.getNotifyWays() & WAY_SOUND) != 0) {
            SNotifySounds.getInstance().stop();
            // The tone comes from the app settings, not from the item.
            SNotifySounds.getInstance().play(SConfigsBase.getToneId(SConfigsBase.getTone()));
        }
        if ((SConfigsBase.getNotifyWays() & WAY_VIBRATE) != 0) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // VibrationEffect exists only from API 26; older systems take the plain duration in
            // ms.
            if (SBuild.isOreo())
                vibrator.vibrate(VibrationEffect.createOneShot(VIBRATE_MS, VibrationEffect.DEFAULT_AMPLITUDE));
            else
                vibrator.vibrate(VIBRATE_MS);
        }
    }

    private Item find(int id) {
        for (Item item : mItems) {
            if (item.id == id)
                return item;
        }
        return null;
    }

    private File file() {
        return sAppContext == null ? null : new File(sAppContext.getFilesDir(), FILE_NAME);
    }

    private void load() {
        File f = file();
        // A missing file simply means no items.
        if (f == null || !f.exists())
            return;
        try (Reader r = new FileReader(f)) {
            Item[] items = new Gson().fromJson(r, Item[].class);
            // Gson gives null for an empty file. On a parse error, addAll never runs, so the list
            // stays empty.
            if (items != null)
                mItems.addAll(Arrays.asList(items));
        } catch (Exception e) {
            log("load Exception: " + e);
        }
    }

    private void store() {
        File f = file();
        if (f == null)
            return;
        // FileWriter truncates the file, so it always holds exactly the current list.
        try (Writer w = new FileWriter(f)) {
            new Gson().toJson(mItems, w);
        } catch (Exception e) {
            // Failures are logged only with DEBUG on. The in-memory list still holds the change.
            log("store Exception: " + e);
        }
    }

    private static void log(String s) {
        if (DEBUG)
            Log.d(TAG, s);
    }
}
