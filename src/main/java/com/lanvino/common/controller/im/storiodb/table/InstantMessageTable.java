/*
 * Supplies the Messages table name, its CREATE statement and two indexes; the conversationId index
 * serves the filters of CascadeDeleteConversationResolver and MarkReadResolver.
 */
package com.lanvino.common.controller.im.storiodb.table;

/**
 * The "Messages" table of the message store (InstantMessageData).
 */
public class InstantMessageTable {
    /**
     * The index statements spell out Messages instead of using TABLE, so renaming the table means
     * editing them too.
     */
    public static final String TABLE = "Messages";

    /** Messages are looked up by conversation and by external id. */
    public static final String[] TABLE_INDEXES = {
            "CREATE INDEX IF NOT EXISTS Messages_conversationId ON Messages (conversationId)",
            "CREATE INDEX IF NOT EXISTS Messages_externalId ON Messages (externalId)"
    };

    /**
     * Must run before TABLE_INDEXES, whose statements need the table; those carry IF NOT EXISTS
     * and may be rerun, but this one may not. swiped is the only flag column without NOT NULL.
     */
    public static String getCreateTableQuery() {
        return "CREATE TABLE " + TABLE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "conversationId INTEGER, "
                + "status INTEGER NOT NULL DEFAULT 0, "
                + "time INTEGER NOT NULL DEFAULT 0, "
                + "modTime INTEGER NOT NULL DEFAULT 0, "
                + "message TEXT, "
                + "externalId TEXT, "
                + "deleted INTEGER NOT NULL DEFAULT 0, "
                + "error INTEGER NOT NULL DEFAULT 0, "
                + "serverId INTEGER, "
                + "xmppThreadId TEXT, "
                + "syncRev INTEGER, "
                + "remoteAddress TEXT, "
                + "fileTransferState INTEGER NOT NULL DEFAULT 0, "
                + "filePath TEXT, "
                + "fileSize INTEGER NOT NULL DEFAULT 0, "
                + "swiped INTEGER DEFAULT 0"
                + ");";
    }
}
