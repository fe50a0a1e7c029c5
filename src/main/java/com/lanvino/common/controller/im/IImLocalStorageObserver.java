/*
 * Callback interface for changes to locally stored conversations and messages. Conversation
 * changes are reported per item. Message changes come in several shapes: single items, lists, or
 * maps keyed by Long. Two methods cover broader changes: a replaced message list, and a generic
 * change carrying any object.
 */
package com.lanvino.common.controller.im;

import com.lanvino.common.controller.im.storiodb.entities.ImConversationData;
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public interface IImLocalStorageObserver
{
    void localConversationAdded(ImConversationData conversation);
    void localConversationUpdated(ImConversationData conversation);
    void localConversationRemoved(ImConversationData conversation);
    void localConversationMarkedRead(ImConversationData conversation);

    /**
     * messageId is the id the message was stored under.
     */
    void localMessageAdded(Long messageId, InstantMessageData message);
    void localMessageUpdated(InstantMessageData message);
    void localMessageRemoved(InstantMessageData message);

    void localMessagesUpdated(List<InstantMessageData> messages);
    void localMessagesRead(List<InstantMessageData> messages);

    /**
     * Conversations arrive as a map keyed by Long rather than as a list.
     */
    void localBulkConversationsAdded(HashMap<Long, ImConversationData> conversationMap);

    void localConversationListAdded(ArrayList<ImConversationData> conversationList);

    void localListMessagesAdded(List<InstantMessageData> messageList);
    void localListMessagesRemoved(List<InstantMessageData> messageList);

    void localBulkMessagesAdded(HashMap<Long, InstantMessageData> messageMap);

    /**
     * Takes an untyped object, so an implementation must check its runtime type before using it.
     */
    void localDataChanged(Object changedObject);

    void localMessagesReplaced(List<InstantMessageData> messages);
}
