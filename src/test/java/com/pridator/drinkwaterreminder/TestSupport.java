/*
 * Gives the tests one starting point and two shortcuts. newInstall, run from each test's setUp,
 * pauses Robolectric's choreographer so frames follow the fake clock, grants the notification
 * permission and clears DataController's static instance. text reads a view's text. record writes
 * one row into the app's records table, turning a day number and a minute clock into epoch
 * seconds.
 */
package com.pridator.drinkwaterreminder;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.velsadex.slib.db.SDbQuery;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.TimeZone;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric gives each test a fresh application, while the app's singletons are static: this
 * drops them so every test starts on a new install.
 */
final class TestSupport {
    private TestSupport() {
    }

    static void newInstall() {
        // The main screen's wave loops for as long as it is shown: frames come with the clock, so
        // idling the looper ends.
        ShadowChoreographer.setPaused(true);
        // StatTest's frames() idles in 20 ms steps, so each step passes at least one 15 ms frame.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(15));
        // The notification permission is granted, so starting a screen asks for nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        try {
            Field f = DataController.class.getDeclaredField("sInstance");
            f.setAccessible(true);
            // Setting the static field to null drops the instance built for an earlier test's
            // application.
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String text(Activity activity, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Stores a drink (cup 1) as addRecord leaves it, daySum being the day's running total, through
     * slib's query builder on the app's database; clock is in minutes.
     */
    static void record(int depoch, int clock, int ml, int goal, int daySum, int combo) {
        Context app = RuntimeEnvironment.getApplication();
        // Called before the database is opened, so any setup DataController.major makes comes
        // first.
        DataController.major(app);
        // Seconds in UTC: day * 86400 plus clock * 60, less the zone offset at instant 0. At UTC+8
        // the offset is 28800 s, so clock 600 (10:00 local) is stored as 02:00 UTC of that day.
        long epoch = depoch * 86400L + clock * 60L - TimeZone.getDefault().getOffset(0) / 1000;
        HashMap<String, String> v = new HashMap<>();
        String[] kv = {"depoch", "" + depoch, "cup", "1", "clock", "" + clock, "ml", "" + ml,
                "goal", "" + goal, "daySum", "" + daySum, "combo", "" + combo, "cre_at", "" + epoch,
                "upd_at", "" + epoch, "created_at", "0", "updated_at", "0"};
        for (int i = 0; i < kv.length; i += 2) v.put(kv[i], kv[i + 1]);
        // The file name must match the app's database, or the row would land in a database the app
        // does not read.
        SQLiteDatabase db = app.openOrCreateDatabase("slf.qwater", Context.MODE_PRIVATE, null);
        new SDbQuery(db).table("records").insert(v);
        db.close();
    }
}
