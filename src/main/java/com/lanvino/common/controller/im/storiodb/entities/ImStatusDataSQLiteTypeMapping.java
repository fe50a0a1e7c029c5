/*
 * Converts name and value pairs to im_status rows and back for StorIO, with one resolver per
 * operation passed up by the constructor. Put and delete both address a row by its _id; under
 * StorIO's default put, a put with an _id no row has becomes an insert. Get turns each cursor row
 * into an object through the package-private constructor of ImStatusData.
 */
package com.lanvino.common.controller.im.storiodb.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.pushtorefresh.storio3.sqlite.SQLiteTypeMapping;
import com.pushtorefresh.storio3.sqlite.StorIOSQLite;
import com.pushtorefresh.storio3.sqlite.operations.delete.DefaultDeleteResolver;
import com.pushtorefresh.storio3.sqlite.operations.get.DefaultGetResolver;
import com.pushtorefresh.storio3.sqlite.operations.put.DefaultPutResolver;
import com.pushtorefresh.storio3.sqlite.queries.DeleteQuery;
import com.pushtorefresh.storio3.sqlite.queries.InsertQuery;
import com.pushtorefresh.storio3.sqlite.queries.UpdateQuery;

/**
 * Maps ImStatusData to the "im_status" table (written by hand in place of StorIO's generated mapping).
 */
public class ImStatusDataSQLiteTypeMapping extends SQLiteTypeMapping<ImStatusData> {
    public ImStatusDataSQLiteTypeMapping() {
        super(new PutResolver(), new GetResolver(), new DeleteResolver());
    }

    static class PutResolver extends DefaultPutResolver<ImStatusData> {
        @NonNull @Override
        protected InsertQuery mapToInsertQuery(@NonNull ImStatusData object) {
            return InsertQuery.builder().table("im_status").build();
        }

        @NonNull @Override
        protected UpdateQuery mapToUpdateQuery(@NonNull ImStatusData object) {
            return UpdateQuery.builder().table("im_status").where("_id = ?").whereArgs(object.id).build();
        }

        @NonNull @Override
        protected ContentValues mapToContentValues(@NonNull ImStatusData object) {
            // One value per column of ImStatusTable; adding a column means a put here, a read in
            // GetResolver and a column in the table.
            ContentValues values = new ContentValues(3);
            // A null id is written as NULL, which SQLite replaces with the next key when the row
            // is inserted.
            values.put("_id", object.id);
            values.put("Name", object.name);
            values.put("Value", object.value);
            return values;
        }
    }

    static class GetResolver extends DefaultGetResolver<ImStatusData> {
        @NonNull @Override
        public ImStatusData mapFromCursor(@NonNull StorIOSQLite storIOSQLite, @NonNull Cursor cursor) {
            ImStatusData object = new ImStatusData();
            // _id is read only when non-NULL, since getLong reads NULL as 0.
            int id = cursor.getColumnIndex("_id");
            if (!cursor.isNull(id)) object.id = cursor.getLong(id);
            // getString gives null for a NULL Name or Value, so either field may come back null.
            object.name = cursor.getString(cursor.getColumnIndex("Name"));
            object.value = cursor.getString(cursor.getColumnIndex("Value"));
            return object;
        }
    }

    static class DeleteResolver extends DefaultDeleteResolver<ImStatusData> {
        @NonNull @Override
        protected DeleteQuery mapToDeleteQuery(@NonNull ImStatusData object) {
            return DeleteQuery.builder().table("im_status").where("_id = ?").whereArgs(object.id).build();
        }
    }
}
