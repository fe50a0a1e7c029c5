/*
 * Plain constants without data; their declared order fixes ordinal and compareTo, running from not
 * being in the room to the room being removed.
 */
package com.lanvino.common.controller.im.chatroom

/**
 * Where the user stands in a chat room known to the cache, from invitation through joining and
 * syncing with the joined-rooms storage to leaving.
 */
enum class ChatRoomCacheState {
    NOT_IN_CHAT_ROOM,
    INVITED,
    WAITING_TO_JOIN,
    WAITING_TO_JOIN_FROM_SYNC,
    JOINED_WAITING_FOR_SYNC,
    JOINED_SYNCED,
    JOINED_NOT_SYNCABLE,
    LOCALLY_LEFT,
    REMOTELY_LEFT,
    BEING_REMOVED
}
