/*
 * Deletes a conversation with all of its messages as one unit, and reports both tables as changed
 * so StorIO observers of either are notified.
 */
package com.lanvino.common.controller.im.storiodb.resolvers;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.pushtorefresh.storio3.sqlite.StorIOSQLite;
import com.pushtorefresh.storio3.sqlite.operations.delete.DeleteResolver;
import com.pushtorefresh.storio3.sqlite.operations.delete.DeleteResult;
import com.pushtorefresh.storio3.sqlite.queries.DeleteQuery;

import java.util.HashSet;
import java.util.Set;

/**
 * Deletes a conversation together with its messages, in one transaction.
 */
public class CascadeDeleteConversationResolver extends DeleteResolver<ImConversationData> {

    @NonNull
    @Override
    public DeleteResult performDelete(@NonNull StorIOSQLite storIOSQLite, @NonNull ImConversationData conversation) {
        final StorIOSQLite.LowLevel lowLevel = storIOSQLite.lowLevel();
        // The same id string selects the messages by conversationId and the conversation by _id.
        final String id = String.valueOf(conversation.getId());
        lowLevel.beginTransaction();
        try {
            // Messages go first, and the transaction makes the two deletes all or nothing: if
            // either throws, endTransaction rolls both back.
            lowLevel.delete(DeleteQuery.builder().table("Messages").where("conversationId = ?").whereArgs(id).build());
            // Only the Conversations delete is counted, so the result is 0 or 1 however many
            // messages went.
            final int deleted = lowLevel.delete(DeleteQuery.builder().table("Conversations").where("_id = ?").whereArgs(id).build());
            lowLevel.setTransactionSuccessful();
            final Set<String> tables = new HashSet<>();
            tables.add("Conversations");
            tables.add("Messages");
            return DeleteResult.newInstance(deleted, tables);
        } finally {
            lowLevel.endTransaction();
        }
    }
}
