package com.lanvino.common.controller.im.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * The "ImMessages" table: the messages of the legacy IM database.
 */
public class ImMessagesTable {
    public static final String TABLE = "ImMessages";

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (Id INTEGER PRIMARY KEY AUTOINCREMENT"
                + ", ConversationId INTEGER"
                + ", Incoming INTEGER"
                + ", Read INTEGER DEFAULT 0"
                + ", Time INTEGER"
                + ", ModTime INTEGER"
                + ", Message TEXT"
                + ", ExternalId TEXT"
                + ", Pending INTEGER DEFAULT 0"
                + ", Delivery INTEGER DEFAULT 0"
                + ", Deleted INTEGER DEFAULT 0"
                + ", Error INTEGER DEFAULT 0"
                + ", ServerId TEXT"
                + ", XmppThreadId TEXT"
                + ", SyncRev TEXT"
                + ", RemoteAddress TEXT"
                + ")");
    }

    /** The schema has not changed across versions; a database that lacks the table gets it. */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        onCreate(database);
    }
}
