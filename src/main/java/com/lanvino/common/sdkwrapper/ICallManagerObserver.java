/*
 * Callback contract for call changes: a call id together with the kind of list change or the media
 * type that changed, and per-conversation statistics from the SDK as they arrive.
 */
package com.lanvino.common.sdkwrapper;

import com.rendator.sdk.pb.Conversation.ConversationStatistics;

/**
 * Observer of CallManager: calls added to or removed from its list, media status changes and new
 * call statistics.
 */
public interface ICallManagerObserver {

    enum EMediaType {
        Audio,
        Video
    }

    enum ECallListChangeType {
        Add,
        Remove
    }

    void onCallListChanged(int changedCallId, ECallListChangeType changeType);

    void onMediaStatusUpdated(int changedCallId, EMediaType mediaType);

    void onCallStatisticsUpdated(int conversationId, ConversationStatistics conversationStatistics);
}
