/*
 * Holds the table name, a query for all its rows, and the CREATE statement whose column names the
 * mapping relies on.
 */
package com.lanvino.common.controller.im.storiodb.table;

import com.pushtorefresh.storio3.sqlite.queries.Query;

/**
 * The "Conversations" table of the message store (ImConversationData).
 */
public class ImConversationTable {
    public static final String TABLE = "Conversations";

    /**
     * No where clause, so rows flagged deleted are returned too.
     */
    public static final Query QUERY_ALL = Query.builder().table(TABLE).build();

    public static String getCreateTableQuery() {
        // AUTOINCREMENT keeps SQLite from reusing the _id of a deleted conversation.
        return "CREATE TABLE " + TABLE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "type INTEGER NOT NULL DEFAULT 0, "
                + "participants TEXT, "
                + "displayName TEXT, "
                + "contactId INTEGER NOT NULL DEFAULT 0, "
                + "accountId TEXT, "
                + "modTime INTEGER NOT NULL DEFAULT 0, "
                + "remoteKey TEXT, "
                + "deleted INTEGER NOT NULL DEFAULT 0"
                + ");";
    }
}
