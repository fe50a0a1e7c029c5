/*
 * Supplies the join-room list from ChatRepo's server room list, with local rooms hidden and no
 * room info loaded. The search query goes to the repository rather than filtering fullDataSet in
 * memory. Each load keeps its result in activeList for jid lookups.
 */
package com.lanvino.voip.ui.main.im.chatroom.join

import com.lanvino.common.controller.im.roomdb.ChatRepo
import com.lanvino.common.controller.im.roomdb.LocalRoomInfo
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider

class JoinRoomsDataProvider (private val chatRepo: ChatRepo): AbstractFilterableListDataProvider<LocalRoomInfo>() {

    var activeList: List<LocalRoomInfo> = emptyList()
    override fun provideFullDataSet(): List<LocalRoomInfo> {
        activeList = chatRepo.getServerRoomList("", withInfo = false, hideLocalRooms = true)
        return activeList
    }

    override fun provideFilteredDataSet(fullDataSet: List<LocalRoomInfo>, query: String): List<LocalRoomInfo> {
        activeList = chatRepo.getServerRoomList(query, withInfo = false, hideLocalRooms = true)
        return activeList
    }

    /**
     * Searches only the last loaded list, so a room filtered out by the current query returns
     * null.
     */
    fun getByRoomKey(key: Jid): LocalRoomInfo?{
        return activeList.firstOrNull { it.jid == key}
    }
}
