/*
 * Holds one name and value pair of the im_status table, laid out like ImMetaData; the annotations
 * name its columns, with _id as key.
 */
package com.lanvino.common.controller.im.storiodb.entities;

import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteColumn;
import com.pushtorefresh.storio3.sqlite.annotations.StorIOSQLiteType;

/**
 * A named value in the "im_status" table.
 */
@StorIOSQLiteType(
        table = "im_status",
        generateTableClass = false)
public class ImStatusData {
    @StorIOSQLiteColumn(name = "_id", key = true)
    Long id;
    @StorIOSQLiteColumn(name = "Name")
    String name;
    @StorIOSQLiteColumn(name = "Value")
    String value;

    /**
     * Filled field by field by ImStatusDataSQLiteTypeMapping's GetResolver.
     */
    ImStatusData() {
    }

    public ImStatusData(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
