/*
 * Enumerates room anonymity modes, each carrying its form value; getMucWhoIsValue folds both
 * anonymous modes, semi and full, into "moderators".
 */
package com.lanvino.common.controller.im.roomdb.entities

/**
 * Who may see the members' real JIDs; stored by name. value is the room's anonymity form value.
 */
enum class ChatRoomAnonymousMode(val value: String) {
    NON_ANONYMOUS("nonanonymous"),
    SEMI_ANONYMOUS("semianonymous"),
    FULL_ANONYMOUS("fullanonymous");

    /** The muc#roomconfig_whois value: only a non-anonymous room shows real JIDs to anyone. */
    fun getMucWhoIsValue(): String = if (this == NON_ANONYMOUS) "anyone" else "moderators"
}
