/*
 * Keeps one process-wide SQLite wrapper whose helper creates the events table the first time the
 * database file is opened. Callers obtain it through getInstance and then run raw SQL, raw
 * queries, inserts or updates. Each of those calls reopens a readable or writable handle into mDb
 * just before use. Any exception is printed and turned into a sentinel return: false, null or -1.
 */
package com.dalneno.sdk.apm2.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库助手类
 *
 */
public class DataBase {
    private static final String DB_NAME = "dalneno_apm_v1.db";
    public static final String TABLE_NAME = "events";
    private static final int DB_VERSION = 1;

    /**
     * Lazily created singleton; creation is guarded by the synchronized getInstance.
     */
    private static DataBase mDataBase;

    private DBHelper helper;
    /**
     * Shared handle that every public method reassigns right before using it, so it holds whatever
     * the most recent call opened.
     */
    private SQLiteDatabase mDb;
    private Context context;
    /**
     * Schema run by onDataBaseCreate; every numeric column defaults to -1 except transTime, which
     * defaults to 0, so rows inserted without these values still satisfy NOT NULL.
     */
    public static final String createTable = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" ("
            + "_id INTEGER PRIMARY KEY,"
            + "proxy TEXT,"
            + "host TEXT,"
            + "path TEXT,"// path
            + "serverIP TEXT,"// server ip
            + "clientIP TEXT,"// client ip
            + "netMode INTEGER NOT NULL DEFAULT -1,"// 联网方式
            + "pingState INTEGER NOT NULL DEFAULT -1,"// 是否能ping通
            + "connectTime INTEGER NOT NULL DEFAULT -1,"// 连接耗时
            + "transTime INTEGER NOT NULL DEFAULT 0,"// 数据传输耗时
            + "errCode INTEGER NOT NULL DEFAULT -1,"// error code
            + "requestLength INTEGER NOT NULL DEFAULT -1,"
            + "responseLength INTEGER NOT NULL DEFAULT -1,"
            + "divideVersion TEXT,"
            + "requestTime INTEGER NOT NULL DEFAULT -1,"// 请求时间
            + "countryCode TEXT,"
            + "resultCode TEXT"
            + ");";

    /**
     * Opens DB_NAME at DB_VERSION with the default cursor factory; onCreate delegates to the outer
     * onDataBaseCreate so the table definition lives in one place.
     */
    private class DBHelper extends SQLiteOpenHelper {
        public DBHelper(Context context, String name, int version) {
            super(context, name, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            onDataBaseCreate(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private DataBase(Context c) {
        context = c;
        helper = new DBHelper(context, DB_NAME, DB_VERSION);
    }

    /**
     * Stores the application context rather than the caller's, so the singleton keeps no reference
     * to an Activity; the first caller's context is used and later arguments are ignored.
     */
    public static synchronized DataBase getInstance(Context c) {
        if (mDataBase == null) {
            mDataBase = new DataBase(c.getApplicationContext());
        }
        return mDataBase;
    }

    /**
     * Called by SQLiteOpenHelper only when the file is first created; IF NOT EXISTS makes a
     * repeated run harmless.
     */
    public void onDataBaseCreate(SQLiteDatabase db) {
        db.execSQL(DataBase.createTable);
    }

    private void getReadableDatabaseSure() {
        mDb = helper.getReadableDatabase();
    }

    private void makesureWriteable() {
        mDb = helper.getWritableDatabase();
    }

    /**
     * Returns true only when both opening and the statement ran without throwing.
     */
    public boolean execSQL(String sql) {
        try {
            makesureWriteable();
            mDb.execSQL(sql);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns an open Cursor that the caller must close, or null when opening or the query throws.
     */
    public Cursor query(String sql) {
        try {
            getReadableDatabaseSure();
            return mDb.rawQuery(sql, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the new row id; SQLiteDatabase.insert already yields -1 on failure, and the catch
     * maps thrown exceptions to the same -1.
     */
    public long insert(String table, ContentValues values) {
        try {
            makesureWriteable();
            return mDb.insert(table, null, values);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Returns the number of affected rows; -1 marks an exception, which is distinct from 0 rows
     * matched.
     */
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            makesureWriteable();
            return mDb.update(table, values, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

}
