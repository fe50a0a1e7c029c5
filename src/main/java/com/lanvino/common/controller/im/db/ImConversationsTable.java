/*
 * Holds the table name and its DDL, run through SQLiteDatabase.execSQL; onUpgrade simply reruns
 * onCreate.
 */
package com.lanvino.common.controller.im.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * The "ImConversations" table: the conversations of the legacy IM database.
 */
public class ImConversationsTable {
    public static final String TABLE = "ImConversations";

    public static void onCreate(SQLiteDatabase database) {
        // IF NOT EXISTS makes a rerun leave an existing table and its rows untouched;
        // AUTOINCREMENT keeps SQLite from reusing ids of deleted rows, and rows inserted without
        // Deleted get 0.
        database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (Id INTEGER PRIMARY KEY AUTOINCREMENT"
                + ", Type INTEGER"
                + ", ImAddress TEXT"
                + ", DisplayName TEXT"
                + ", ContactId INTEGER"
                + ", AccountId TEXT"
                + ", ModTime INTEGER"
                + ", ExternalId TEXT"
                + ", MUCRoom TEXT"
                + ", Deleted INTEGER DEFAULT 0"
                + ")");
    }

    /** The schema has not changed across versions; a database that lacks the table gets it. */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        onCreate(database);
    }
}
