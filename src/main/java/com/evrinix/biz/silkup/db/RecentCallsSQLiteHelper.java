/*
 * Opens the local silknet.db SQLite database and defines its single RecentCalls table, whose
 * columns are the ones RecentCall reads and writes.
 */
package com.evrinix.biz.silkup.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RecentCallsSQLiteHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "silknet.db";
    /**
     * Raising this number makes onUpgrade run on existing installs, which drops every stored
     * recent call.
     */
    private static final int DATABASE_VERSION = 2;


    private static final String DATABASE_CREATE = "CREATE TABLE IF NOT EXISTS RecentCalls(_id INTEGER PRIMARY KEY, "+
            "number TEXT, user_name TEXT, call_type INTEGER, date INTEGER, duration INTEGER, display_name TEXT,"+
            " photo_thumb_uri TEXT, photo_uri TEXT, group_id TEXT, contact_lookup TEXT);";

    public RecentCallsSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades keep no data: the table is dropped and then recreated empty.
        db.execSQL("DROP TABLE IF EXISTS RecentCalls");
        onCreate(db);
    }
}
