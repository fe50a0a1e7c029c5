/*
 * Runs one UPDATE on Messages and reports it for that table, so StorIO observers of Messages
 * refresh.
 */
package com.lanvino.common.controller.im.storiodb.resolvers;

import android.content.ContentValues;
import android.support.annotation.NonNull;

import com.pushtorefresh.storio3.sqlite.StorIOSQLite;
import com.pushtorefresh.storio3.sqlite.operations.put.PutResolver;
import com.pushtorefresh.storio3.sqlite.operations.put.PutResult;
import com.pushtorefresh.storio3.sqlite.queries.UpdateQuery;

/**
 * Sets the given read status on every unread incoming message (status 10 or 12) of the
 * conversation named in the values ("conversationId", "status").
 */
public class MarkReadResolver extends PutResolver<ContentValues> {

    @NonNull
    @Override
    public PutResult performPut(@NonNull StorIOSQLite storIOSQLite, @NonNull ContentValues values) {
        // Only status is written; every other column of the matched rows keeps its value.
        final ContentValues update = new ContentValues(1);
        update.put("status", values.getAsInteger("status"));
        // Rows already at another status don't match, so a second call for the same conversation
        // updates 0 rows; for example, three messages at 10, 12 and 11 marked 11 update two.
        final int updated = storIOSQLite.lowLevel().update(UpdateQuery.builder()
                .table("Messages")
                .where("conversationId = ? AND status IN (?, ?)")
                .whereArgs(values.getAsLong("conversationId"), 10, 12)
                .build(), update);
        return PutResult.newUpdateResult(updated, "Messages");
    }
}
