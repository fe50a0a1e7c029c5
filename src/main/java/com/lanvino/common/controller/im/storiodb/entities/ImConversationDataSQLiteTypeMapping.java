/*
 * Maps conversation objects to Conversations rows and back for StorIO through three nested
 * resolvers, which the constructor hands to SQLiteTypeMapping. PutResolver gives the table, the
 * _id match and the column values; GetResolver builds one object per cursor row; DeleteResolver
 * removes the row with the object's _id. Column names must match those ImConversationTable
 * creates.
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
 * Maps ImConversationData to the "Conversations" table (written by hand in place of StorIO's generated mapping).
 */
public class ImConversationDataSQLiteTypeMapping extends SQLiteTypeMapping<ImConversationData> {
    public ImConversationDataSQLiteTypeMapping() {
        super(new PutResolver(), new GetResolver(), new DeleteResolver());
    }

    /**
     * StorIO's default put looks for a row matching mapToUpdateQuery and updates it, or inserts
     * through mapToInsertQuery when none matches, writing the values below either way.
     */
    static class PutResolver extends DefaultPutResolver<ImConversationData> {
        @NonNull @Override
        protected InsertQuery mapToInsertQuery(@NonNull ImConversationData object) {
            return InsertQuery.builder().table("Conversations").build();
        }

        @NonNull @Override
        protected UpdateQuery mapToUpdateQuery(@NonNull ImConversationData object) {
            return UpdateQuery.builder().table("Conversations").where("_id = ?").whereArgs(object.id).build();
        }

        @NonNull @Override
        protected ContentValues mapToContentValues(@NonNull ImConversationData object) {
            // Capacity 9 matches the nine puts below; a new column needs a put here, a read in
            // GetResolver and a column in ImConversationTable.
            ContentValues values = new ContentValues(9);
            // _id is among the values, so an update writes back the same key it matched on.
            values.put("_id", object.id);
            values.put("type", object.type);
            values.put("participants", object.participants);
            values.put("displayName", object.displayName);
            values.put("contactId", object.contactId);
            values.put("accountId", object.accountId);
            values.put("modTime", object.modTime);
            values.put("remoteKey", object.remoteKey);
            // A boolean is stored as 1 or 0, the form GetResolver compares with 1.
            values.put("deleted", object.deleted);
            return values;
        }
    }

    static class GetResolver extends DefaultGetResolver<ImConversationData> {
        @NonNull @Override
        public ImConversationData mapFromCursor(@NonNull StorIOSQLite storIOSQLite, @NonNull Cursor cursor) {
            ImConversationData object = new ImConversationData();
            // getLong on a NULL column gives 0, so _id is read only when present; otherwise the
            // field keeps the value the new object starts with.
            int idIndex = cursor.getColumnIndex("_id");
            if (!cursor.isNull(idIndex)) object.id = cursor.getLong(idIndex);
            // getColumnIndex gives -1 for a column the query did not select, so a query feeding
            // this resolver must select every mapped column.
            object.type = cursor.getInt(cursor.getColumnIndex("type"));
            object.participants = cursor.getString(cursor.getColumnIndex("participants"));
            object.displayName = cursor.getString(cursor.getColumnIndex("displayName"));
            object.contactId = cursor.getInt(cursor.getColumnIndex("contactId"));
            object.accountId = cursor.getString(cursor.getColumnIndex("accountId"));
            object.modTime = cursor.getLong(cursor.getColumnIndex("modTime"));
            object.remoteKey = cursor.getString(cursor.getColumnIndex("remoteKey"));
            // Any stored value but 1, say 2, reads as not deleted.
            object.deleted = cursor.getInt(cursor.getColumnIndex("deleted")) == 1;
            return object;
        }
    }

    /**
     * Removes only the conversation row and leaves its Messages rows;
     * CascadeDeleteConversationResolver deletes both.
     */
    static class DeleteResolver extends DefaultDeleteResolver<ImConversationData> {
        @NonNull @Override
        protected DeleteQuery mapToDeleteQuery(@NonNull ImConversationData object) {
            return DeleteQuery.builder().table("Conversations").where("_id = ?").whereArgs(object.id).build();
        }
    }
}
