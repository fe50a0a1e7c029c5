/*
 * Two one-line helpers that return a participant's key or its remote address, so both kinds of
 * member key are derived in one place.
 */
package com.lanvino.voip.ui.main.im.chatroom.members

import com.lanvino.common.util.im.Participant

/**
 * The keys the members picker matches room members by: a member of the room is fixed by its buddy
 * key (the buddy's unique identifier); an invited one is preselected by its IM address.
 */
object BuddyUniqueIdentifierUtils {

    fun activeMemberKey(participant: Participant): String = participant.key

    fun tentativeMemberKey(participant: Participant): String = participant.remoteAddress
}
