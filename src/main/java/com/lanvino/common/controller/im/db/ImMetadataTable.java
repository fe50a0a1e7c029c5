package com.lanvino.common.controller.im.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * The "ImMetadata" table: named values the legacy IM database keeps about itself.
 */
public class ImMetadataTable {
    public static final String TABLE = "ImMetadata";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (Id INTEGER PRIMARY KEY AUTOINCREMENT"
                + ", Name TEXT"
                + ", Value TEXT"
                + ")");
    }

    /** The schema has not changed across versions; a database that lacks the table gets it. */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        onCreate(database);
    }
}
