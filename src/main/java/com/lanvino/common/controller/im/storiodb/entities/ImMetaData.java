/*
 * Holds one name and value pair of the im_meta table; the annotations name its columns, with _id
 * as key.
 */
package com.lanvino.common.controller.im.storiodb.entities;

import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteColumn;
import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteType;

/**
 * A named value in the "im_meta" table.
 */
@StorIOSQLiteType(
        table = "im_meta",
        generateTableClass = false)
public class ImMetaData {
    @StorIOSQLiteColumn(name = "_id", key = true)
    Long id;
    @StorIOSQLiteColumn(name = "Name")
    String name;
    @StorIOSQLiteColumn(name = "Value")
    String value;

    /**
     * Used by ImMetaDataSQLiteTypeMapping's GetResolver, which fills the fields from a cursor.
     */
    ImMetaData() {
    }

    public ImMetaData(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
