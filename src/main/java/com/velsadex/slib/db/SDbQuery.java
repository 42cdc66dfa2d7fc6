/*
 * Builds and runs SQLite queries on one database through a fluent chain. table() clears the table,
 * conditions, order and distinct flag. where, orderBy and distinct add to that state. value,
 * first, get, sum, max, insert, update and delete read the state without clearing it, so a second
 * query on the same object keeps the earlier conditions until table() is called again.
 */
package com.velsadex.slib.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A small query builder over one SQLiteDatabase. table() starts a fresh query; where() values are
 * bound as parameters. Rows come back as column -> string maps.
 */
public class SDbQuery {
    private static final String TAG = "SDbQuery";
    private static final boolean DEBUG = false;

    /**
     * op is written into the SQL text, so only these comparison operators are accepted.
     */
    private static final List<String> OPS = Arrays.asList("=", ">", "<", ">=", "<=", "!=");

    private final SQLiteDatabase mDb;
    private String mTable;
    private final StringBuilder mWhere = new StringBuilder();
    private final List<String> mArgs = new ArrayList<>();
    private String mOrderBy;
    private boolean mDistinct;

    public SDbQuery(SQLiteDatabase db) {
        mDb = db;
    }

    public SDbQuery table(String name) {
        mTable = name;
        mWhere.setLength(0);
        mArgs.clear();
        mOrderBy = null;
        mDistinct = false;
        return this;
    }

    public SDbQuery where(String col, String op, String value) {
        if (!OPS.contains(op))
            throw new IllegalArgumentException("op " + op);
        if (mWhere.length() > 0)
            mWhere.append(" AND ");
        // Example: where("a", "=", "1").where("b", ">", "2") gives "a = ? AND b > ?" with args
        // ["1", "2"].
        mWhere.append(col).append(' ').append(op).append(" ?");
        mArgs.add(value);
        return this;
    }

    public SDbQuery orderBy(String col, String dir) {
        // Only the last call counts. Any dir other than "desc" in any case, null included, sorts
        // ascending.
        mOrderBy = col + ("desc".equalsIgnoreCase(dir) ? " DESC" : " ASC");
        return this;
    }

    public SDbQuery distinct() {
        mDistinct = true;
        return this;
    }

    /**
     * The first row's value of col, or null without rows.
     */
    public String value(String col) {
        HashMap<String, String> row = first(Arrays.asList(col));
        // Null both when there is no row and when the column's value is NULL.
        return row == null ? null : row.get(col);
    }

    public HashMap<String, String> first() {
        return first(null);
    }

    public HashMap<String, String> first(List<String> cols) {
        // The limit "1" asks SQLite for a single row.
        List<HashMap<String, String>> rows = select(cols, "1");
        return rows.isEmpty() ? null : rows.get(0);
    }

    public List<HashMap<String, String>> get() {
        return get(null);
    }

    public List<HashMap<String, String>> get(List<String> cols) {
        return select(cols, null);
    }

    public int sum(String col) {
        // The result is read with getInt, and 0 comes back both for no rows and for a NULL result.
        // distinct and orderBy don't apply to sum or max.
        return aggregate("SUM(" + col + ")");
    }

    public int max(String col) {
        return aggregate("MAX(" + col + ")");
    }

    public long insert(HashMap<String, String> values) {
        // SQLiteDatabase.insert returns the new row id, or -1 on error.
        return mDb.insert(mTable, null, toContentValues(values));
    }

    public int update(HashMap<String, String> values) {
        // With no where() the selection is null, so every row of the table is updated. The same
        // holds for delete.
        return mDb.update(mTable, toContentValues(values), selection(), args());
    }

    public int delete() {
        return mDb.delete(mTable, selection(), args());
    }

    private List<HashMap<String, String>> select(List<String> cols, String limit) {
        List<HashMap<String, String>> rows = new ArrayList<>();
        // Null columns select all columns.
        String[] columns = cols == null ? null : cols.toArray(new String[0]);
        try (Cursor c = mDb.query(mDistinct, mTable, columns, selection(), args(), null, null, mOrderBy, limit)) {
            while (c.moveToNext()) {
                HashMap<String, String> row = new HashMap<>();
                // Every value is read as a string and keyed by column name, so two result columns
                // with the same name keep only the later one.
                for (int i = 0; i < c.getColumnCount(); i++)
                    row.put(c.getColumnName(i), c.getString(i));
                rows.add(row);
            }
        }
        return rows;
    }

    private int aggregate(String expr) {
        try (Cursor c = mDb.query(mTable, new String[] {expr}, selection(), args(), null, null, null)) {
            if (c.moveToFirst() && !c.isNull(0))
                return c.getInt(0);
        }
        return 0;
    }

    private String selection() {
        // Null rather than an empty string, which the SQLite API reads as no clause.
        return mWhere.length() > 0 ? mWhere.toString() : null;
    }

    private String[] args() {
        return mArgs.isEmpty() ? null : mArgs.toArray(new String[0]);
    }

    private static ContentValues toContentValues(HashMap<String, String> values) {
        ContentValues cv = new ContentValues();
        for (Map.Entry<String, String> e : values.entrySet())
            cv.put(e.getKey(), e.getValue());
        return cv;
    }
}
