/*
 * Each xmlTag names one child of a stored room element; toXml writes them in declared order, and
 * updateFields switches on the constant.
 */
package com.lanvino.common.controller.im.chatroom.joinedroom

/**
 * Fields kept per joined room in the server-side private storage, each under its XML tag.
 */
enum class JoinRoomStorageField(val xmlTag: String) {
    ROOM_ID("roomId"),
    ROOM_NAME("roomName"),
    ROOM_CREATOR("roomCreator"),
    JOIN_TIME("joinTime"),
    LAST_VIEWED("lastViewed"),
    LAST_VIEWED_ID("lastViewedId")
}
