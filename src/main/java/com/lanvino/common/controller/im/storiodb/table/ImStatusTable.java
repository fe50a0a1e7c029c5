/*
 * Supplies the im_status name and CREATE statement, with the same three columns as im_meta.
 */
package com.lanvino.common.controller.im.storiodb.table;

/**
 * The "im_status" table: named values the message store keeps about itself (ImStatusData).
 */
public class ImStatusTable {
    public static final String TABLE = "im_status";

    public static String getCreateTableQuery() {
        // No IF NOT EXISTS, so running it again on the same database fails.
        return "CREATE TABLE " + TABLE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "Name TEXT, "
                + "Value TEXT"
                + ");";
    }
}
