/*
 * Supplies the im_meta name and CREATE statement; Name has no UNIQUE constraint, so one name may
 * have several rows.
 */
package com.lanvino.common.controller.im.storiodb.table;

/**
 * The "im_meta" table: named values the message store keeps about itself (ImMetaData).
 */
public class ImMetaTable {
    public static final String TABLE = "im_meta";

    public static String getCreateTableQuery() {
        return "CREATE TABLE " + TABLE + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "Name TEXT, "
                + "Value TEXT"
                + ");";
    }
}
