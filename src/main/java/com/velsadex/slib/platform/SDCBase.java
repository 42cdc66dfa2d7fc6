/*
 * Builds and upgrades an app's SQLite schema from the DbInfo a subclass returns. Data work then
 * runs through query(), which hands a task an SDbQuery over the writable database and gives its
 * result or an error code to a callback on the same thread. initDb must run before query,
 * fixEpochData or getFixEpochDataCount, because all of them read mHelper; prepareData calls initDb
 * itself while mHelper is still null. The map helpers turn string row values into numbers with
 * fallbacks, and getWithYouDays builds a day count on top of query.
 */
package com.velsadex.slib.platform;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.core.SNotifyController;
import com.velsadex.slib.db.SDbQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base of an app's data controller: owns the SQLite database described by getDbInfo() and runs
 * queries synchronously on the calling thread.
 */
public abstract class SDCBase {
    private static final String TAG = "SDCBase";
    private static final boolean DEBUG = false;

    /**
     * Set once by initDb and null until then, which is how prepareData tells whether the database
     * still has to be opened.
     */
    private SQLiteOpenHelper mHelper;

    public static class DbInfo {
        public final String name;
        public final int version;
        public final TableEntry[] tables;
        public final IndexEntry[] indexes;
        /** upgradeColumns[v - 1]: the ADD COLUMNs for version v -> v + 1. */
        public final TableEntry[][] upgradeColumns;
        /**
         * upgradeIndexes[v - 1] holds the indexes created when stepping from version v to v + 1,
         * after that step's columns.
         */
        public final IndexEntry[][] upgradeIndexes;

        public DbInfo(String name, int version, TableEntry[] tables, IndexEntry[] indexes,
                      TableEntry[][] upgradeColumns, IndexEntry[][] upgradeIndexes) {
            this.name = name;
            this.version = version;
            this.tables = tables;
            this.indexes = indexes;
            this.upgradeColumns = upgradeColumns;
            this.upgradeIndexes = upgradeIndexes;
        }
    }

    public static class TableEntry {
        public final String table;
        /** Column definitions; in upgradeColumns, one column definition. */
        public final String columns;
        /**
         * Column list that the provider's VALUES tuples fill when the table is created; it is not
         * read when provider is null or returns nothing.
         */
        public final String initColumns;
        public final InitValuesProvider provider;

        public TableEntry(String table, String columns) {
            this(table, columns, null, null);
        }

        public TableEntry(String table, String columns, String initColumns, InitValuesProvider provider) {
            this.table = table;
            this.columns = columns;
            this.initColumns = initColumns;
            this.provider = provider;
        }
    }

    public static class IndexEntry {
        public final String name;
        public final String table;
        public final String columns;

        public IndexEntry(String name, String table, String columns) {
            this.name = name;
            this.table = table;
            this.columns = columns;
        }

        /**
         * IF NOT EXISTS lets an index appear in both the install list and an upgrade list, or lets
         * an upgrade step run again, without failing.
         */
        void create(SQLiteDatabase db) {
            db.execSQL("CREATE INDEX IF NOT EXISTS " + name + " ON " + table + " (" + columns + ")");
        }
    }

    /** Gives the "(..),(..)" VALUES tuples inserted into a new table, or "" for none. */
    public interface InitValuesProvider {
        String provide(String table);
    }

    public interface ActionCallback {
        void onDone();
    }

    public interface GetWithYouDaysCallback {
        void onDone(int days);
    }

    public interface QueryTask {
        Object run(SDbQuery query);
    }

    public interface QueryCallback {
        void onDone(int err_code, Object result);
    }

    protected abstract DbInfo getDbInfo();

    /**
     * The version handed to SQLiteOpenHelper; raising it above the installed one makes onUpgrade
     * run every step in between.
     */
    protected abstract int DB_VER_NUM();

    protected abstract String[] TABLE_NAMES();

    protected abstract void doPrepareData(SDbQuery query);

    protected abstract int getPrepareDataCount(SDbQuery query);

    protected void initDb(Context context) {
        SNotifyController.init(context);
        final DbInfo info = getDbInfo();
        // The application context keeps the helper from holding on to an Activity that was passed
        // in.
        mHelper = new SQLiteOpenHelper(context.getApplicationContext(), info.name, null, DB_VER_NUM()) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Tables are created and seeded in array order, and indexes only after all tables,
                // so each index's table already exists.
                for (TableEntry t : info.tables) {
                    db.execSQL("CREATE TABLE " + t.table + " (" + t.columns + ")");
                    String values = t.provider == null ? null : t.provider.provide(t.table);
                    if (values != null && !values.isEmpty())
                        db.execSQL("INSERT INTO " + t.table + " (" + t.initColumns + ") VALUES " + values);
                }
                for (IndexEntry i : info.indexes)
                    i.create(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Step v applies upgradeColumns[v - 1] and upgradeIndexes[v - 1]; for example,
                // going from 2 to 4 runs entries 1 and 2, and a step past the end of either array
                // does nothing for that array.
                for (int v = oldVersion; v < newVersion; v++) {
                    if (v - 1 < info.upgradeColumns.length) {
                        for (TableEntry c : info.upgradeColumns[v - 1]) {
                            // The column name is the first word of the definition, so "amount
                            // INTEGER DEFAULT 0" checks "amount"; a column that already exists is
                            // skipped, so a repeated step adds nothing twice.
                            if (!hasColumn(db, c.table, c.columns.trim().split("\\s+")[0]))
                                db.execSQL("ALTER TABLE " + c.table + " ADD COLUMN " + c.columns);
                        }
                    }
                    if (v - 1 < info.upgradeIndexes.length) {
                        for (IndexEntry i : info.upgradeIndexes[v - 1])
                            i.create(db);
                    }
                }
            }
        };
        // Opening the database here makes onCreate or onUpgrade run now rather than inside the
        // first query.
        mHelper.getWritableDatabase();
    }

    private static boolean hasColumn(SQLiteDatabase db, String table, String column) {
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                if (column.equalsIgnoreCase(c.getString(c.getColumnIndexOrThrow("name"))))
                    return true;
            }
        }
        return false;
    }

    public void prepareData(Context context, ActionCallback callback) {
        if (mHelper == null)
            initDb(context);
        // The callback ignores err_code, so a failed doPrepareData still reports done.
        query("prepareData", query -> {
            doPrepareData(query);
            return null;
        }, (err_code, result) -> {
            if (callback != null)
                callback.onDone();
        });
    }

    /**
     * Runs the task, then the callback, both on the calling thread before returning. err_code is 0
     * on success; when the task throws it is 1 and the result null.
     */
    protected void query(String name, QueryTask task, QueryCallback callback) {
        int errCode = 0;
        Object result = null;
        // Only Exception is caught: an Error thrown by the task propagates and the callback is
        // skipped.
        try {
            result = task.run(new SDbQuery(mHelper.getWritableDatabase()));
        } catch (Exception e) {
            // log writes only when DEBUG is true; otherwise the error code is the only trace of
            // the failure.
            log(name + " Exception: " + e);
            errCode = 1;
        }
        if (callback != null)
            callback.onDone(errCode, result);
    }

    protected static String mapGet(HashMap<String, String> map, String key) {
        return map == null ? null : map.get(key);
    }

    protected static int mapGetInt(HashMap<String, String> map, String key) {
        try {
            // Integer.parseInt throws on null and on non-numeric text, so a missing map, a missing
            // key or a bad value all give 0.
            return Integer.parseInt(mapGet(map, key));
        } catch (Exception e) {
            return 0;
        }
    }

    protected static int mapGetDepoch(HashMap<String, String> map, String key) {
        try {
            return Integer.parseInt(mapGet(map, key));
        } catch (Exception e) {
            // Same parsing as mapGetInt, but a missing or bad value falls back to
            // STimestamp.depNull() instead of 0.
            return STimestamp.depNull();
        }
    }

    protected static long mapGetTime(HashMap<String, String> map, String key) {
        try {
            return Long.parseLong(mapGet(map, key));
        } catch (Exception e) {
            return STimestamp.NULL();
        }
    }

    /**
     * Copies each column from.get(i) into to.get(i) in the rows where the latter is NULL.
     */
    protected void fixEpochData(SDbQuery query, String table, List<String> from, List<String> to) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // For example, from ["a"] and to ["b"] on table t run UPDATE t SET b = a WHERE b IS NULL;
        // to needs at least as many entries as from.
        for (int i = 0; i < from.size(); i++)
            db.execSQL("UPDATE " + table + " SET " + to.get(i) + " = " + from.get(i) + " WHERE " + to.get(i) + " IS NULL");
    }

    /**
     * Counts the rows where any of the columns is NULL.
     */
    protected int getFixEpochDataCount(SDbQuery query, String table, List<String> columns) {
        // For example, columns x and y give WHERE x IS NULL OR y IS NULL, so a row counts once
        // however many of its columns are NULL.
        List<String> conds = new ArrayList<>();
        for (String col : columns)
            conds.add(col + " IS NULL");
        return (int) DatabaseUtils.longForQuery(mHelper.getReadableDatabase(),
                "SELECT COUNT(*) FROM " + table + " WHERE " + TextUtils.join(" OR ", conds), null);
    }

    /**
     * Days from the first recorded day (min depoch) to today, inclusive; 0 without records.
     */
    public void getWithYouDays(String table, GetWithYouDaysCallback callback) {
        query("getWithYouDays", query -> {
            // The smallest depoch, found by sorting ascending and taking the first value; null
            // when the table has no rows.
            String first = query.table(table).orderBy("depoch", "asc").value("depoch");
            // For example, a first day of 100 and today 104 give 5; a stored value that fails to
            // parse throws, and query turns that into err_code 1.
            return first == null ? 0 : STimestamp.getDepoch() - Integer.parseInt(first) + 1;
        }, (err_code, result) -> {
            if (callback != null)
                callback.onDone((err_code == 0 && result instanceof Integer) ? (int) result : 0);
        });
    }

    private static void log(String s) {
        if (DEBUG)
            Log.d(TAG, s);
    }
}
