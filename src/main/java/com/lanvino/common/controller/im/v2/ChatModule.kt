/*
 * Contract for a module that lists all XMPP chats, looks one up by participant or by id and type,
 * reports whether chat rooms are enabled, and is released through destroy.
 */
package com.lanvino.common.controller.im.v2

import com.lanvino.common.controller.im.roomdb.entities.ChatType
import io.reactivex.Maybe
import io.reactivex.Single
import java.util.ArrayList

interface ChatModule {

    fun getAllChats(): Single<ArrayList<XmppChat>>

    fun chatRoomsEnabled(): Boolean

    fun getXmppChat(participant: ChatParticipant): Maybe<XmppChat>
    fun getXmppChat(id: Long, type: ChatType): Maybe<XmppChat>

    fun destroy()

    companion object {
        const val inUse = false

        fun typeFromInt(typeId: Int): ChatType {
            return with(ChatType.values()) {
                // A linear scan returns the first ChatType whose typeId matches; an unknown id
                // yields ChatType.INVALID rather than throwing.
                forEach {
                    if (it.typeId == typeId) {
                        return it
                    }
                }
                return ChatType.INVALID
            }
        }
    }
}
