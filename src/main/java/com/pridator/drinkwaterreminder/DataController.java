/*
 * Stores intake records (cup, millilitres, running day sum, streak count) and a list of daily
 * reminder clocks in a local database, and answers questions about them for screens, the ongoing
 * notification and home-screen widgets. Every read or write goes through the inherited query(name,
 * worker, done) helper. The worker lambda gets an SDbQuery and returns a value, and the done
 * lambda turns that value into a typed callback result, or a default when the error code is not 0
 * or the type does not match. Reminder writes rebuild the SNotifyController items from the
 * reminders table. The singleton also caches the first and last record day, which several write
 * paths keep current.
 */
package com.pridator.drinkwaterreminder;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.RemoteViews;

import com.google.gson.Gson;
import com.velsadex.slib.android.SNotification;
import com.velsadex.slib.android.SShare;
import com.velsadex.slib.android.SWidgets;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.core.SNotifyController;
import com.velsadex.slib.db.SDbQuery;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.platform.SDCBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Extends SDCBase, which supplies initDb, query, the fixEpochData helpers and the mapGet* readers
 * used here. This class describes the two tables and turns their rows into results.
 */
class DataController extends SDCBase {
    /**
     * Because this is a compile-time false, log() prints nothing and the DEBUG-guarded lines are
     * skipped.
     */
    private static final boolean DEBUG = false;
    private static final String TAG = "DataController";

    /**
     * Length of each reminder's notification window in clock units. doMakeNotifyItems shortens the
     * window when the next reminder starts sooner.
     */
    private static final int NOTIFY_CLOCK_TOLERANCE = 15;
    /**
     * 18*60 = 1080 and 21*60 = 1260 are the fixed start and end clocks of the weekly item built in
     * updateWeekNotifyItems.
     */
    private static final int NOTIFY_TIME_CLOCK = 18*60;
    private static final int NOTIFY_TIME_BEFORE = 21*60;
    /**
     * Seed reminder clocks written as hour*60+minute, e.g. 8*60+20 = 500. They are inserted by
     * getInitialNotifies when the reminders table is created. The last entry reuses
     * NOTIFY_TIME_BEFORE (1260).
     */
    private static final int[] INIT_NOTIFY_CLOCKS = new int[] {
            8*60+20,
            10*60,
            11*60+20,
            14*60+5,
            15*60+30,
            16*60+50,
            17*60+55,
            NOTIFY_TIME_BEFORE,
    };

    private static final String TBL_RECORDS = "records";
    private static final String TBL_REMINDERS = "reminders";

    /**
     * Created once by major() and kept for the life of the process.
     */
    private static DataController sInstance = null;

    /**
     * Smallest and largest depoch among records. Both hold depNull until doPrepareData reads them.
     * removeRecord re-reads them, and updateLastDepoch widens them after inserts.
     */
    private int mInitDepoch = STimestamp.depNull();
    private int mLastDepoch = STimestamp.depNull();

    /**
     * Schema version 2 with two tables. The reminders entry names the columns filled by
     * getInitialNotifies, so its seed tuples must list values in the order clock, flags,
     * created_at, updated_at. The one nested group repeats the four nullable columns (usr_id,
     * flag, cre_at, upd_at) of each table that also appear in the create statements.
     */
    private final DbInfo DB_INFO = new DbInfo(
            "slf.qwater",
            DB_VER_NUM(),
            new TableEntry[] {
                new TableEntry(TBL_RECORDS,
                        "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, usr_id BIGINT NULL, " +
                                "depoch int(11) NOT NULL, cup int(11) NOT NULL, clock int(8) NOT NULL, " +
                                "ml int(8) NOT NULL, goal int(11) NOT NULL, daySum int(11) NOT NULL, " +
                                "combo int(11) NOT NULL, flag varchar(3) NULL, " +
                                "cre_at BIGINT NULL," +
                                "upd_at BIGINT NULL," +
                                "created_at int(11) NOT NULL, " +
                                "updated_at int(11) NOT NULL"),
                new TableEntry(TBL_REMINDERS,
                        "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, usr_id BIGINT NULL, " +
                                "clock int(8) NOT NULL, " +
                                "flags int(8) NOT NULL, " +
                                "flag varchar(3) NULL, " +
                                "cre_at BIGINT NULL," +
                                "upd_at BIGINT NULL," +
                                "created_at int(11) NOT NULL, " +
                                "updated_at int(11) NOT NULL",
                        "clock, flags, created_at, updated_at",
                        this::getInitialNotifies),
            },
            new IndexEntry[] {
            },
            new TableEntry[][] {
                {
                    new TableEntry(TBL_RECORDS, "usr_id BIGINT NULL"),
                    new TableEntry(TBL_RECORDS, "flag varchar(3) NULL"),
                    new TableEntry(TBL_RECORDS, "cre_at BIGINT NULL"),
                    new TableEntry(TBL_RECORDS, "upd_at BIGINT NULL"),
                    new TableEntry(TBL_REMINDERS, "usr_id BIGINT NULL"),
                    new TableEntry(TBL_REMINDERS, "flag varchar(3) NULL"),
                    new TableEntry(TBL_REMINDERS, "cre_at BIGINT NULL"),
                    new TableEntry(TBL_REMINDERS, "upd_at BIGINT NULL"),
                },
            },
            new IndexEntry[][]{

            }
    );

    /**
     * Called only through major(). A null context skips initDb, and that instance is still the one
     * kept by major().
     */
    private DataController(Context context) {
        log("new data controller");
        if (context == null)
            return;
        initDb(context);
    }

    /**
     * Lazily creates the shared instance. Later calls ignore their context argument and return the
     * first instance.
     */
    static DataController major(Context context) {
        if (sInstance == null)
            sInstance = new DataController(context);
        return sInstance;
    }

    @Override
    protected DbInfo getDbInfo() {
        return DB_INFO;
    }

    /**
     * Passed into DB_INFO at field initialisation, so this must stay a constant that does not
     * depend on constructor work.
     */
    @Override
    protected int DB_VER_NUM() {
        return 2;
    }

    @Override
    protected final String[] TABLE_NAMES() {
        return new String[] {
                TBL_RECORDS,
                TBL_REMINDERS,
        };
    }

    /**
     * Builds the VALUES body for the seed rows, one "(clock,255,epoch,epoch)" tuple per entry of
     * INIT_NOTIFY_CLOCKS. The first one reads "(500,255,E,E)" where E is the current epoch. Any
     * table other than reminders gets an empty string.
     */
    private String getInitialNotifies(String tableName) {
        StringBuilder s = new StringBuilder();
        if (tableName.equals(TBL_REMINDERS)) {
            for (int clock : INIT_NOTIFY_CLOCKS) {
                // The first tuple gets no leading comma, so the result joins cleanly as
                // "(..),(..)".
                if (s.length() <= 0)
                    s.append("(");
                else
                    s.append(",(");
                s.append(clock).append(",");
                // Appending the int 0xFF writes its decimal form 255, which is the same flags
                // value addReminder stores.
                s.append(0xFF).append(",");
                // The epoch is read again for each tuple, so created_at and updated_at match
                // inside one tuple but may differ between tuples.
                long curEpoch = STimestamp.getCurEpoch();
                s.append(curEpoch).append(",");
                s.append(curEpoch);
                s.append(")");
            }
        }
        return s.toString();
    }

    /**
     * Runs the one-time data preparation. It fixes epoch columns in both tables first, then caches
     * the first and last record day, then builds notification items only if none are stored yet.
     */
    @Override
    protected void doPrepareData(SDbQuery query) {
        final List<String> from = new ArrayList<>();
        from.add("created_at");
        from.add("updated_at");
        final List<String> to = new ArrayList<>();
        to.add("cre_at");
        to.add("upd_at");
        // The from and to lists are paired by index: created_at goes to cre_at and updated_at to
        // upd_at. Reordering either list would cross the columns.
        fixEpochData(query, TBL_REMINDERS, from, to);
        fixEpochData(query, TBL_RECORDS, from, to);

        mInitDepoch = readInitialDepoch(query);
        mLastDepoch = readLastDepoch(query);

        loadNotifyItems(query);
    }

    /**
     * Counts the work doPrepareData will do by asking about the same tables, this time naming only
     * the new BIGINT columns.
     */
    @Override
    protected int getPrepareDataCount(SDbQuery query) {
        final List<String> args = new ArrayList<>();
        args.add("cre_at");
        args.add("upd_at");
        return getFixEpochDataCount(query, TBL_REMINDERS, args) +
                getFixEpochDataCount(query, TBL_RECORDS, args);
    }

    /**
     * Returns the depoch of the first row in ascending depoch order. It falls back to depNull for
     * a null query, an empty table or a non-numeric value.
     */
    private int readInitialDepoch(SDbQuery query) {
        int result = STimestamp.depNull();
        if (query == null)
            return result;

        String initDepochString = query.table(TBL_RECORDS).orderBy("depoch", "asc").value("depoch");
        if (initDepochString != null) {
            try {
                result = Integer.parseInt(initDepochString);
            } catch (Exception e) {
                log("Exception:" + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Mirror of readInitialDepoch with descending order, giving the latest record day or depNull.
     */
    private int readLastDepoch(SDbQuery query) {
        int result = STimestamp.depNull();
        if (query == null)
            return result;

        String lastDepochString = query.table(TBL_RECORDS).orderBy("depoch", "desc").value("depoch");
        if (lastDepochString != null) {
            try {
                result = Integer.parseInt(lastDepochString);
            } catch (Exception e) {
                log("Exception:" + e.getMessage());
            }
        }
        return result;
    }

    interface QueryDayPercentCallback {
        void onDone(int percent);
    }
    /**
     * Reports progress for one day as a whole percent, or 0 when the day has no rows or the query
     * fails. The row with the largest daySum carries that day's running total. For example, goal
     * 2000 and daySum 1500 give 1500*100/2000 = 75.
     */
    void queryDayPercent(int depoch, QueryDayPercentCallback callback) {
        query("queryDayPercent", query -> {
            int percent = 0;
            final List<String> fields = new ArrayList<>();
            fields.add("goal");
            fields.add("daySum");
            HashMap<String, String> valueMap = query.table(TBL_RECORDS)
                    .where("depoch", "=", "" + depoch)
                    .orderBy("daySum", "desc")
                    .first(fields);
            if (valueMap != null) {
                int goal = mapGetInt(valueMap, "goal");
                int daySum = mapGetInt(valueMap, "daySum");
                log("goal " + goal);
                log("daySum " + daySum);
                // Reaching or passing the goal reports exactly 100, so the division runs only
                // while daySum is below goal.
                percent = 100;
                if (daySum < goal)
                    percent = (daySum * 100) / goal;
            }
            return percent;
        }, (err_code, result) -> {
            int percent = 0;
            if ((err_code == 0) && (result instanceof Integer))
                percent = (int) result;
            if (callback != null)
                callback.onDone(percent);
        });
    }

    interface QueryReportListCallback {
        void onDone(List<Report> reports);
    }
    /**
     * Lists one day's records ordered by clock. The list is empty when there are none or the query
     * fails.
     */
    void queryReports(int depoch, QueryReportListCallback callback) {
        query("queryReports", query -> {
            List<Report> reports = new ArrayList<>();
            List<HashMap<String, String>> maps = query.table(TBL_RECORDS)
                    .where("depoch", "=", "" + depoch)
                    .orderBy("clock", "asc")
                    .get();
            if (maps != null) {
                Report rpt;
                for (HashMap<String, String> map : maps) {
                    rpt = new Report();
                    rpt.id = mapGetInt(map, "id");
                    log("rpt.id " + rpt.id);
                    rpt.cup = mapGetInt(map, "cup");
                    log("rpt.cup " + rpt.cup);
                    rpt.depoch = mapGetDepoch(map, "depoch");
                    rpt.clock = mapGetInt(map, "clock");
                    rpt.ml = mapGetInt(map, "ml");
                    rpt.combo = mapGetInt(map, "combo");
                    // createdAt keeps the full cre_at time. removeRecord compares it to find the
                    // rows of the same day written after this one.
                    rpt.createdAt = mapGetTime(map, "cre_at");
                    reports.add(rpt);
                }
            }
            return reports;
        }, (err_code, result) -> {
            List<Report> reports = new ArrayList<>();
            if ((err_code == 0) && (result instanceof List<?>))
                reports = (List<Report>) result;
            if (callback != null)
                callback.onDone(reports);
        });
    }

    interface QueryReportCallback {
        void onDone(Report report);
    }
    /**
     * Returns today's record with the latest cre_at. The callback gets null when today has no rows
     * or the query fails.
     */
    void queryLastReport(QueryReportCallback callback) {
        query("queryLastReport", query -> {
            Report rpt = null;
            int depoch = STimestamp.getDepoch();
            HashMap<String, String> map = query.table(TBL_RECORDS)
                    .where("depoch", "=", "" + depoch)
                    .orderBy("cre_at", "desc")
                    .first();
            if (map != null) {
                rpt = new Report();
                rpt.id = mapGetInt(map, "id");
                rpt.cup = mapGetInt(map, "cup");
                rpt.depoch = mapGetDepoch(map, "depoch");
                rpt.clock = mapGetInt(map, "clock");
                rpt.ml = mapGetInt(map, "ml");
                rpt.combo = mapGetInt(map, "combo");
                rpt.createdAt = mapGetTime(map, "cre_at");
            }
            return rpt;
        }, (err_code, result) -> {
            Report report = null;
            if ((err_code == 0) && (result instanceof Report))
                report = (Report) result;
            if (callback != null)
                callback.onDone(report);
        });
    }

    int getInitialDepoch() {
        return mInitDepoch;
    }

    int getLastDepoch() {
        return mLastDepoch;
    }

    /**
     * Keeps the cached day range covering a newly written depoch. It fills mInitDepoch only while
     * that is still unset and only ever raises mLastDepoch. depNull input changes nothing.
     */
    private void updateLastDepoch(int depoch) {
        if (STimestamp.isDepNull(depoch))
            return;
        if (STimestamp.isDepNull(mInitDepoch))
            mInitDepoch = depoch;
        if (mLastDepoch < depoch)
            mLastDepoch = depoch;
    }

    interface QueryStatInfoCallback {
        void onDone(SparseArray<StatInfo> infoArray);
    }
    /**
     * Collects one StatInfo per day in the inclusive range [initDepoch, lastDepoch], keyed by
     * depoch in a SparseArray.
     */
    void queryStatInfo(int initDepoch, int lastDepoch, QueryStatInfoCallback callback) {
        query("queryStatInfo", query -> {
            SparseArray<StatInfo> infoArray = new SparseArray<>();
            List<String> fields = new ArrayList<>();
            fields.add("depoch");
            fields.add("goal");
            fields.add("daySum");

            List<HashMap<String, String>> maps = query.table(TBL_RECORDS).
                    where("depoch", ">=", "" + initDepoch)
                    .where("depoch", "<=", "" + lastDepoch)
                    .get(fields);

            StatInfo info;
            int key;
            StatInfo curInfo;

            if (maps != null) {
                for (HashMap<String, String> map : maps) {
                    info = new StatInfo();
                    key = info.depoch = mapGetDepoch(map, "depoch");
                    info.daySum = mapGetInt(map, "daySum");
                    info.goal = mapGetInt(map, "goal");
                    curInfo = infoArray.get(key);
                    // Each insert stores a running daySum, so the row with the largest daySum
                    // holds the day's total. Rows 300, 800 and 500 leave 800.
                    if ((curInfo == null) || (info.daySum > curInfo.daySum))
                        infoArray.put(key, info);
                }
            }
            return infoArray;
        }, (err_code, result) -> {
            SparseArray<StatInfo> infoArray = new SparseArray<>();
            if ((err_code == 0) && (result instanceof SparseArray<?>))
                infoArray = (SparseArray<StatInfo>) result;
            if (callback != null)
                callback.onDone(infoArray);
        });

    }

    interface QueryTotalCallback {
        void onDone(int total);
    }
    /**
     * Sums ml over all rows of the current day. The callback gets 0 when there are none or the
     * query fails.
     */
    void queryTodayTotal(QueryTotalCallback callback) {
        Log.i(TAG, "[tsk] queryTodayTotal 0 ");
        query("queryTodayTotal", query -> {
            Log.i(TAG, "[tsk] queryTodayTotal IN ");
            int depoch = STimestamp.getDepoch();
            return query.table(TBL_RECORDS)
                    .where("depoch", "=", "" + depoch)
                    .sum("ml");
        }, (err_code, result) -> {
            Log.i(TAG, "[tsk] queryTodayTotal OUT ");
            int total = 0;
            if ((err_code == 0) && (result instanceof Integer))
                total = (int) result;
            if (callback != null)
                callback.onDone(total);
        });
    }

    interface QueryComboCallback {
        void onDone(StatCombo combo);
    }
    /**
     * Fills both streak values inside one worker call. An error still returns a fresh StatCombo
     * rather than null.
     */
    void queryCombo(QueryComboCallback callback) {
        query("queryCombo", query -> {
            StatCombo combo = new StatCombo();
            combo.cur = getCurCombo(query);
            combo.max = getMaxCombo(query);
            return combo;
        }, (err_code, result) -> {
            StatCombo combo = new StatCombo();
            if ((err_code == 0) && (result instanceof StatCombo))
                combo = (StatCombo) result;
            if (callback != null)
                callback.onDone(combo);
        });
    }

    /**
     * Reads combo from any row of today without ordering. It gives 0 when today has no rows, the
     * query is null or the value is not numeric.
     */
    private int getCurCombo(SDbQuery query) {
        if (query == null)
            return 0;

        int curCombo = 0;
        int depoch = STimestamp.getDepoch();
        String value = query.table(TBL_RECORDS)
                .where("depoch", "=", "" + depoch)
                .value("combo");
        if (value != null) {
            try {
                curCombo = Integer.parseInt(value);
            } catch (Exception e) {
                log("Exception:" + e.getMessage());
            }
        }
        return curCombo;
    }

    /**
     * The largest combo across all records, with no day filter.
     */
    private int getMaxCombo(SDbQuery query) {
        if (query == null)
            return 0;
        return query.table(TBL_RECORDS)
                .max("combo");
    }

    interface QueryNextRmdClkCallback {
        void onDone(int clock);
    }
    /**
     * Finds the first reminder clock strictly after the current clock. For example, with reminders
     * at 500 and 1260 and the time at 700, it returns 1260.
     */
    void queryNextReminderClock(QueryNextRmdClkCallback callback) {
        Log.i(TAG, "[tsk] queryNextReminderClock 0 ");
        query("queryNextReminderClock", query -> {
            Log.i(TAG, "[tsk] queryNextReminderClock IN ");
            // Stays -1 if the stored clock value cannot be parsed.
            int clock = -1;
            int curClock = STimestamp.getClock(STimestamp.getCurEpoch());
            String value = query.table(TBL_REMINDERS)
                    .where("clock", ">", ""+curClock)
                    .orderBy("clock", "asc")
                    .value("clock");
            // When nothing is left today, falls back to the earliest clock. An empty table gives
            // -1.
            if (value == null) {
                value = query.table(TBL_REMINDERS)
                        .orderBy("clock", "asc")
                        .value("clock");
                if (value == null)
                    return clock;
            }
            try {
                clock = Integer.parseInt(value);
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
            }
            return clock;
        }, (err_code, result) -> {
            Log.i(TAG, "[tsk] queryNextReminderClock OUT ");
            int clock = -1;
            if ((err_code == 0) && (result instanceof Integer))
                clock = (int) result;
            if (callback != null)
                callback.onDone(clock);
        });
    }

    interface QueryRemindersCallback {
        void onDone(List<Reminder> list);
    }
    /**
     * Returns reminders in clock order, stopping once Configs.NOTIFY_MAX entries are collected, so
     * later clocks are dropped.
     */
    void queryReminderList(QueryRemindersCallback callback) {
        query("queryReminderList", query -> {
            List<Reminder> list = new ArrayList<>();
            List<HashMap<String, String>> maps = query.table(TBL_REMINDERS)
                    .orderBy("clock", "asc")
                    .get();
            if (maps != null) {
                Reminder rmd;
                for (HashMap<String, String> map : maps) {
                    int clock = mapGetInt(map, "clock");
                    int flags = mapGetInt(map, "flags");
                    rmd = new Reminder(clock, flags);
                    list.add(rmd);
                    if (list.size() >= Configs.NOTIFY_MAX)
                        break;
                }
            }
            return list;
        }, (err_code, result) -> {
            List<Reminder> list = new ArrayList<>();
            if ((err_code == 0) && (result instanceof List<?>))
                list = (List<Reminder>) result;
            if (callback != null)
                callback.onDone(list);
        });
    }

    /**
     * Inserts one intake and returns the new day total. combo continues the previous day's streak:
     * a previous-day maximum of 4 gives 5, and no previous-day rows give 1. The done callback gets
     * 0 on failure.
     */
    void addRecord(int cup, int ml, int goal, QueryTotalCallback callback) {
        query("addRecord", query -> {
            long curEpoch = STimestamp.getCurEpoch();
            int depoch = STimestamp.getDepoch(curEpoch);
            int clock = STimestamp.getClock(curEpoch);
            int daySum = query.table(TBL_RECORDS)
                    .where("depoch", "=", "" + depoch)
                    .sum("ml");
            // An ml of 0 or less writes nothing and returns the day's existing total unchanged.
            if (ml > 0) {
                // The previous day is depoch - 1, so the streak only continues from the calendar
                // day just before.
                int preComboDay = depoch - 1;
                int preCombo = query.table(TBL_RECORDS)
                        .where("depoch", "=", "" + preComboDay)
                        .max("combo");
                // A previous day with no rows may give a max of 0 or less. Clamping to 0 makes the
                // new combo start at 1.
                if (preCombo <= 0)
                    preCombo = 0;
                int combo = preCombo + 1;

                daySum += ml;
                HashMap<String, String> values = new HashMap<>();
                values.put("depoch", "" + depoch);
                values.put("cup", "" + cup);
                values.put("clock", "" + clock);
                values.put("ml", "" + ml);
                values.put("goal", "" + goal);
                values.put("daySum", "" + daySum);
                values.put("combo", "" + combo);
                values.put("cre_at", "" + curEpoch);
                values.put("upd_at", "" + curEpoch);
                // The int columns get 0 here. The real times go into the BIGINT cre_at and upd_at
                // columns, which the read paths use.
                values.put("created_at", "0");
                values.put("updated_at", "0");
                query.table(TBL_RECORDS)
                        .insert(values);
                // Widens the cached day range only after the row is inserted.
                updateLastDepoch(depoch);
            }
            return daySum;
        }, (err_code, result) -> {
            int total = 0;
            if ((err_code == 0) && (result instanceof Integer))
                total = (int) result;
            if (callback != null)
                callback.onDone(total);
        });
    }

    /**
     * Deletes one record and repairs what later rows derived from it. A null report returns at
     * once without calling the callback. Otherwise the callback runs whatever the error code.
     */
    void removeRecord(Report rpt, ActionCallback callback) {
        if (rpt == null)
            return;
        query("removeRecord", query -> {
            query.table(TBL_RECORDS)
                    .where("id", "=", "" + rpt.id)
                    .delete();
            // Re-read after the delete because the removed row may have been the first or last
            // record day.
            mInitDepoch = readInitialDepoch(query);
            mLastDepoch = readLastDepoch(query);
            List<String> fields = new ArrayList<>();
            fields.add("id");
            fields.add("combo");
            fields.add("daySum");
            // These same-day rows created at or after the removed one are used only by the else
            // branch below.
            List<HashMap<String, String>> maps = query.table(TBL_RECORDS)
                    .where("depoch", "=", ""+rpt.depoch)
                    .where("cre_at", ">=", ""+rpt.createdAt)
                    .get(fields);
            // With no rows of that day left, only the streak of later days is adjusted. Otherwise
            // the later running totals of that day are lowered.
            if (query.table(TBL_RECORDS).where("depoch", "=", "" + rpt.depoch).value("id") == null) {
                log("removeRecord combo " + rpt.combo);
                fields.clear();
                fields.add("depoch");
                fields.add("combo");
                maps = query.table(TBL_RECORDS)
                        .where("depoch", ">", ""+rpt.depoch)
                        .orderBy("depoch", "asc")
                        .distinct()
                        .get(fields);
                if (maps != null) {
                    log("removeRecord combo maps " + maps.size());
                    int depoch;
                    int combo;
                    for (HashMap<String, String> map : maps) {
                        depoch = mapGetInt(map, "depoch");
                        combo = mapGetInt(map, "combo");
                        log("removeRecord [ "+depoch+" : "+combo+"]");
                        // Later days are walked in ascending order and lose the removed day's
                        // combo while theirs is larger. For example, a removed combo of 3 with
                        // later days at 4, 5, 1 makes them 1, 2, and the walk stops at the day
                        // holding 1.
                        if (combo > rpt.combo) {
                            combo -= rpt.combo;
                            HashMap<String, String> update = new HashMap<>();
                            update.put("combo", ""+combo);
                            query.table(TBL_RECORDS)
                                    .where("depoch", "=", ""+depoch)
                                    .update(update);
                            updateLastDepoch(rpt.depoch);
                        } else
                            break;
                    }
                }
            } else {
                log("removeRecord maps " + maps.size());
                int id;
                int sum;
                // Each later running total larger than the removed ml drops by that ml. Removing
                // 200 ml turns later totals of 700 and 900 into 500 and 700.
                for (HashMap<String, String> map : maps) {
                    id = mapGetInt(map, "id");
                    sum = mapGetInt(map, "daySum");
                    if (sum > rpt.ml) {
                        sum -= rpt.ml;
                        HashMap<String, String> update = new HashMap<>();
                        update.put("daySum", ""+sum);
                        query.table(TBL_RECORDS)
                                .where("id", "=", ""+id)
                                .update(update);
                        updateLastDepoch(rpt.depoch);
                    }
                }
            }
            return null;
        }, (err_code, result) -> {
            if (callback != null)
                callback.onDone();
        });
    }

    /**
     * Hands the records table to the inherited overload.
     */
    void getWithYouDays(GetWithYouDaysCallback callback) {
        getWithYouDays(TBL_RECORDS, callback);
    }

    /**
     * Inserts a reminder at the first free clock at or after the requested one, then rebuilds
     * notification items. If 600 and 601 are taken, a request for 600 lands on 601's successor,
     * 602.
     */
    void addReminder(int clock, ActionCallback callback) {
        query("addReminder", query -> {
            int tgtClock = clock;
            while (true) {
                String value = query.table(TBL_REMINDERS)
                        .where("clock", "=", "" + tgtClock)
                        .value("clock");
                if (value != null) {
                    ++tgtClock;
                    // Stepping past the last valid clock wraps to 0, so the probe continues from
                    // the start of the day.
                    if (!STimestamp.validClock(tgtClock))
                        tgtClock = 0;
                } else
                    break;
            }
            HashMap<String, String> values = new HashMap<>();
            values.put("clock", "" + tgtClock);
            // 255 is the same flags value used for the seed rows.
            values.put("flags", "255");
            long curEpoch = STimestamp.getCurEpoch();
            values.put("cre_at", "" + curEpoch);
            values.put("upd_at", "" + curEpoch);
            values.put("created_at", "0");
            values.put("updated_at", "0");
            query.table(TBL_REMINDERS)
                    .insert(values);
            doMakeNotifyItems(query);
            return null;
        }, (err_code, result) -> {
            if (callback != null)
                callback.onDone();
        });
    }

    /**
     * Moves the reminder stored at clock to the first free clock at or after tgtClock and sets its
     * flags. Asking for the same clock only changes flags. The row is matched by its old clock, so
     * that clock must exist for anything to change.
     */
    void updateReminder(int clock, int tgtClock, int flag, ActionCallback callback) {
        query("updateReminder", query -> {
            int tgtClock2 = tgtClock;
            // Skip same test
            if (clock != tgtClock2) {
                while (true) {
                    String value = query.table(TBL_REMINDERS)
                            .where("clock", "=", "" + tgtClock2)
                            .value("clock");
                    if (value != null) {
                        ++tgtClock2;
                        // Skip itself
                        if (tgtClock2 == clock)
                            ++tgtClock2;
                        if (!STimestamp.validClock(tgtClock2))
                            tgtClock2 = 0;
                    } else
                        break;
                }
            }
            HashMap<String, String> values = new HashMap<>();
            values.put("clock", "" + tgtClock2);
            values.put("flags", "" + flag);
            query.table(TBL_REMINDERS)
                    .where("clock", "=", "" + clock)
                    .update(values);
            doMakeNotifyItems(query);
            return null;
        }, (err_code, result) -> {
            if (callback != null)
                callback.onDone();
        });
    }

    /**
     * Looks up the reminder id by its clock and deletes both the row and the notification item
     * saved under that id. A clock that has no row does nothing. The remaining items are not
     * rebuilt.
     */
    void removeReminder(int clock, ActionCallback callback) {
        query("removeReminder", query -> {
            String value = query.table(TBL_REMINDERS)
                    .where("clock", "=", "" + clock)
                    .value("id");
            int id = 0;
            if (value != null) {
                try {
                    id = Integer.parseInt(value);
                } catch (Exception e) {
                    log("Exception: " + e.getMessage());
                }
            }
            if (id > 0) {
                query.table(TBL_REMINDERS)
                        .where("id", "=", "" + id)
                        .delete();
                SNotifyController.getInstance().del(id);
            }
            return null;
        }, (err_code, result) -> {
            if (callback != null)
                callback.onDone();
        });
    }

    /*** Notify ***/
    private SparseIntArray getNotifyClock(SDbQuery dbQuery) {
        // Maps reminder clock to row id. SparseIntArray keeps keys sorted, so iteration runs in
        // ascending clock order. Rows whose id or clock does not parse are skipped.
        SparseIntArray clockIdArray = new SparseIntArray();
        if (dbQuery != null) {
            List<HashMap<String, String>> maps = dbQuery.table(TBL_REMINDERS)
                    .orderBy("clock", "asc")
                    .get();
            if (maps != null) {
                for (HashMap<String, String> map : maps) {
                    String idString = mapGet(map, "id");
                    String clockString = mapGet(map, "clock");
                    try {
                        int id = Integer.parseInt(idString);
                        int clock = Integer.parseInt(clockString);
                        clockIdArray.put(clock, id);
                    } catch (Exception e) {
                        log("Exception: " + e.getMessage());
                    }
                }
            }
        }
        return clockIdArray;
    }

    /**
     * Builds notification items at preparation time only when the controller holds none. This
     * keeps items saved on an earlier run.
     */
    private void loadNotifyItems(SDbQuery query) {
        if (query == null)
            return;
        Configs.setNotifyWays(3);
        if (SNotifyController.getInstance().isEmpty()) {
            if (DEBUG) log("db notify file doesn't exist");
            doMakeNotifyItems(query);
            updateWeekNotifyItems();
        }
    }

    void makeNotifyItems() {
        query("makeNotifyItems", query -> {
            doMakeNotifyItems(query);
            return null;
        }, null);
    }

    /**
     * Saves one notification item per enabled reminder, with the item id equal to the reminder row
     * id so removeReminder can delete it. Disabled reminders have their item deleted instead.
     * Flags are read again per row by id.
     */
    private void doMakeNotifyItems(SDbQuery query) {
        if (query == null)
            return;
        int depoch = STimestamp.getDepoch();
        SparseIntArray clockIdArray = getNotifyClock(query);
        int clock;
        int nextClock;
        int id;
        log("luvjane list size: " + clockIdArray.size());
        SNotifyController.Item item;
        final String phrase = Configs.getNotifyPhrase();
        for (int i = 0; i < clockIdArray.size(); i++) {
            clock = clockIdArray.keyAt(i);
            // The window runs from this clock to the earlier of clock+15 and the next reminder.
            // Clocks 500 and 505 give 505, 500 and 600 give 515, and the last reminder always gets
            // clock+15.
            nextClock = (i < (clockIdArray.size() - 1)) ? clockIdArray.keyAt(i+1) : (clock + NOTIFY_CLOCK_TOLERANCE);
            id = clockIdArray.valueAt(i);
            int flags = mapGetInt(query.table(TBL_REMINDERS).where("id", "=", "" + id).first(), "flags");
            // A reminder switched off has no item; the others post on their checked weekdays.
            if (!Reminder.reminderEnabled(flags)) {
                SNotifyController.getInstance().del(id);
                continue;
            }
            item = new SNotifyController.Item();
            item.id = id;
            item.type = 2;
            // Only the weekday bits of flags are kept for the item.
            item.v = flags & Reminder.MASK_REMINDER_WEEKS;
            item.d = depoch;
            item.e = STimestamp.depNull();
            item.c0 = clock;
            item.c1 = Math.min(clock + NOTIFY_CLOCK_TOLERANCE, nextClock);
            // With an empty phrase, cont is left as the Item default.
            if (!phrase.isEmpty())
                item.cont = "XX " + phrase;
            item.param = STimestamp.getClockString(clock);
            item.tone = Configs.getTone();
            SNotifyController.getInstance().save(item);
        }
    }

    /**
     * Saves the fixed weekly item with id 0, running from 1080 to 1260. SQLite AUTOINCREMENT ids
     * start at 1, so this id never matches a reminder item.
     */
    private void updateWeekNotifyItems() {
        int depoch = STimestamp.getDepoch();
        SNotifyController.Item item = new SNotifyController.Item();
        item.id = 0;
        item.type = 2;
        item.v = STimestamp.setWeekdayFlag(0, 0, true);
        item.d = depoch;
        item.e = STimestamp.depNull();
        item.c0 = NOTIFY_TIME_CLOCK;
        item.c1 = NOTIFY_TIME_BEFORE;
        item.cont = "w";
        item.tone = Configs.getTone();
        SNotifyController.getInstance().save(item);
    }

    static void checkForNotification(Context context) {
        SNotifyController.check(context, MainActivity.class);
    }

    /*** Foreground notification ***/
    Notification getServiceNotification(Context context) {
        if (context == null)
            return null;
        SNotification notification =
                new SNotification(context,
                        R.drawable.ic_notification,
                        R.drawable.ic_notification_large);
        String title = context.getString(R.string.app_name);
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_foreground);
        setupNotifyRemoteViews(context, remoteViews);
        return notification.get(title, "",
                MainActivity.class, remoteViews,
                true);
    }

    /**
     * Re-posts the same notification layout with fresh numbers, but only while the foreground
     * notification is enabled in Configs.
     */
    static void updateServiceNotification(Context context) {
        if (!Configs.isForegroundNotifyEnabled())
            return;
        if (context == null)
            return;

        SNotification notification =
                new SNotification(context,
                        R.drawable.ic_notification,
                        R.drawable.ic_notification_large);
        String title = context.getString(R.string.app_name);
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_foreground);
        setupNotifyRemoteViews(context, remoteViews);
        notification.send(title, "", remoteViews, MainActivity.class);
    }

    /*** Share ***/
    static void share(Context context) {
        SShare shareContent = new SShare(context);
        String title = context.getString(R.string.share_title);
        String content = context.getString(R.string.share_content);
        shareContent.share(title, content);
    }

    /*** Widget ***/
    interface QueryWidgetJsonCallback {
        void onDone(String jsonString);
    }
    /**
     * Loads Configs first so the goal is current, then converts today's total into display strings
     * and returns them as Gson JSON. getWidgetData parses that JSON back.
     */
    static void queryWidgetJson(Context context, QueryWidgetJsonCallback callback) {
        Configs.load(context);
        DataController.major(context).queryTodayTotal(total -> {
            WidgetData data = new WidgetData();
            int goal = Configs.getGoal();
            String ml = context.getString(R.string.unit_ml);
            String prefix = context.getString(R.string.goal);
            data.goal = prefix + " " + goal + ml;
            data.ml = total + ml;
            Gson gson = new Gson();
            String jsonString = gson.toJson(data);
            if (callback != null)
                callback.onDone(jsonString);
        });
    }
    static void updateWidgets(Context context) {
        SWidgets.notifyUpdate(context);
    }
    /**
     * Both fields are display-ready strings with the unit appended, for example "500ml".
     */
    static class WidgetData {
        String goal;
        String ml;
    }
    static WidgetData getWidgetData(String jsonString) {
        Gson gson = new Gson();
        return gson.fromJson(jsonString, WidgetData.class);
    }

    /**
     * Fills the ongoing notification's texts and close button once today's total arrives. It does
     * nothing when MainService reports it is not available. The channel check decides whether the
     * bottom layout is shown.
     */
    private static void setupNotifyRemoteViews(Context context, RemoteViews remoteViews) {
        if (MainService.notAvailable())
            return;
        final int goal = Configs.getGoal();
        DataController.major(context).queryTodayTotal(total -> {
            // Percent is truncated and capped at 100. A goal of 2000 with 500 ml gives 25, and
            // 2500 ml gives 100.
            int percent = (total * 100) / goal;
            if (percent > 100)
                percent = 100;

            // Huawei
            if (SAppInfo.getChannel(context).equals("Huawei"))
                remoteViews.setViewVisibility(R.id.ntf_lay_bottom, View.VISIBLE);
            else
                remoteViews.setViewVisibility(R.id.ntf_lay_bottom, View.GONE);

            String unit = context.getString(R.string.unit_ml);
            remoteViews.setTextViewText(R.id.ntf_tv_goal, context.getString(R.string.goal) + " " + goal + unit);
            remoteViews.setTextViewText(R.id.ntf_tv_ml, total + unit);
            String percentString = "" + percent;
            // Single-digit values get a leading space, so 7 shows as " 7".
            if (percent < 10)
                percentString = " " + percentString;
            remoteViews.setTextViewText(R.id.ntf_tv_percent, percentString);

            // MainService's receiver takes this action and extra.
            Intent intent = new Intent(MainService.ACTION_STOP_FOREGROUND_SERVCIE);
            log("setupNotifyRemoteViews getPackageName " + context.getPackageName());
            intent.putExtra(MainService.EXTRA_FOREGROUND_PKG_NAME, context.getPackageName());
            // Request code 0 with FLAG_IMMUTABLE. Each call builds an equal intent with the same
            // action and extra.
            PendingIntent intentBroadcast = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE);
            remoteViews.setOnClickPendingIntent(R.id.ntf_iv_close, intentBroadcast);
        });

    }

    /**
     * Prints only when DEBUG is true, with a "### " prefix under TAG.
     */
    private static void log(String message) {
        if (DEBUG) Log.i(TAG, "### " + message);
    }
}
