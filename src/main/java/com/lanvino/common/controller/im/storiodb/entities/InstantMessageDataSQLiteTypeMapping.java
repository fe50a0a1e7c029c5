/*
 * Maps message objects to rows of the Messages table and back for StorIO, with one resolver each
 * for put, get and delete, all wired in by the constructor. A put updates the row whose _id equals
 * the object's, or under StorIO's default put inserts when none has it, writing all seventeen
 * columns; a get builds one object per cursor row; a delete removes by _id. The column list must
 * stay in step with InstantMessageTable.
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
 * Maps InstantMessageData to the "Messages" table (written by hand in place of StorIO's generated mapping).
 */
public class InstantMessageDataSQLiteTypeMapping extends SQLiteTypeMapping<InstantMessageData> {
    public InstantMessageDataSQLiteTypeMapping() {
        super(new PutResolver(), new GetResolver(), new DeleteResolver());
    }

    /**
     * Insert and update both take their values from mapToContentValues, so a field left out there
     * is written by neither.
     */
    static class PutResolver extends DefaultPutResolver<InstantMessageData> {
        @NonNull @Override
        protected InsertQuery mapToInsertQuery(@NonNull InstantMessageData object) {
            return InsertQuery.builder().table("Messages").build();
        }

        @NonNull @Override
        protected UpdateQuery mapToUpdateQuery(@NonNull InstantMessageData object) {
            return UpdateQuery.builder().table("Messages").where("_id = ?").whereArgs(object.id).build();
        }

        @NonNull @Override
        protected ContentValues mapToContentValues(@NonNull InstantMessageData object) {
            // Seventeen puts follow, one per column of the table.
            ContentValues values = new ContentValues(17);
            values.put("_id", object.id);
            values.put("conversationId", object.conversationId);
            values.put("status", object.status);
            values.put("time", object.time);
            values.put("modTime", object.modTime);
            values.put("message", object.message);
            values.put("externalId", object.externalId);
            // deleted and swiped are booleans written as 1 or 0, the form GetResolver tests with
            // == 1.
            values.put("deleted", object.deleted);
            values.put("error", object.error);
            values.put("serverId", object.serverId);
            values.put("xmppThreadId", object.xmppThreadId);
            values.put("syncRev", object.syncRev);
            values.put("remoteAddress", object.remoteAddress);
            values.put("fileTransferState", object.fileTransferState);
            values.put("filePath", object.filePath);
            values.put("fileSize", object.fileSize);
            values.put("swiped", object.swiped);
            return values;
        }
    }

    static class GetResolver extends DefaultGetResolver<InstantMessageData> {
        @NonNull @Override
        public InstantMessageData mapFromCursor(@NonNull StorIOSQLite storIOSQLite, @NonNull Cursor cursor) {
            InstantMessageData object = new InstantMessageData();
            // _id, conversationId, serverId and syncRev are nullable columns, so each is read only
            // when non-NULL; getLong would otherwise turn NULL into 0, and the field would not
            // keep the value the new object starts with.
            int idIndex = cursor.getColumnIndex("_id");
            if (!cursor.isNull(idIndex)) object.id = cursor.getLong(idIndex);
            int conversationIdIndex = cursor.getColumnIndex("conversationId");
            if (!cursor.isNull(conversationIdIndex)) object.conversationId = cursor.getLong(conversationIdIndex);
            // These columns are NOT NULL with default 0, so plain getInt and getLong read them
            // without a NULL check; the text columns read NULL as null.
            object.status = cursor.getInt(cursor.getColumnIndex("status"));
            object.time = cursor.getLong(cursor.getColumnIndex("time"));
            object.modTime = cursor.getLong(cursor.getColumnIndex("modTime"));
            object.message = cursor.getString(cursor.getColumnIndex("message"));
            object.externalId = cursor.getString(cursor.getColumnIndex("externalId"));
            object.deleted = cursor.getInt(cursor.getColumnIndex("deleted")) == 1;
            object.error = cursor.getInt(cursor.getColumnIndex("error"));
            int serverIdIndex = cursor.getColumnIndex("serverId");
            if (!cursor.isNull(serverIdIndex)) object.serverId = cursor.getLong(serverIdIndex);
            object.xmppThreadId = cursor.getString(cursor.getColumnIndex("xmppThreadId"));
            int syncRevIndex = cursor.getColumnIndex("syncRev");
            if (!cursor.isNull(syncRevIndex)) object.syncRev = cursor.getLong(syncRevIndex);
            object.remoteAddress = cursor.getString(cursor.getColumnIndex("remoteAddress"));
            object.fileTransferState = cursor.getInt(cursor.getColumnIndex("fileTransferState"));
            object.filePath = cursor.getString(cursor.getColumnIndex("filePath"));
            object.fileSize = cursor.getLong(cursor.getColumnIndex("fileSize"));
            // swiped is the one nullable flag column; getInt reads NULL as 0, so such a row loads
            // as not swiped.
            object.swiped = cursor.getInt(cursor.getColumnIndex("swiped")) == 1;
            return object;
        }
    }

    /**
     * Removes only the one message row by _id; the conversation row is untouched.
     */
    static class DeleteResolver extends DefaultDeleteResolver<InstantMessageData> {
        @NonNull @Override
        protected DeleteQuery mapToDeleteQuery(@NonNull InstantMessageData object) {
            return DeleteQuery.builder().table("Messages").where("_id = ?").whereArgs(object.id).build();
        }
    }
}
