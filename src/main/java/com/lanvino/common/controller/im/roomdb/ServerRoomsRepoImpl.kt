package com.lanvino.common.controller.im.roomdb

import com.lanvino.common.controller.im.v2.Jid

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * The rooms the chat servers list, kept in memory by room JID; every change publishes the whole
 * list.
 */
class ServerRoomsRepoImpl : ServerRoomsRepo {
    private val rooms = LinkedHashMap<Jid, LocalRoomInfo>()
    private val listChanged = PublishSubject.create<List<LocalRoomInfo>>()

    @Synchronized
    override fun add(info: LocalRoomInfo) {
        rooms[info.jid] = info
        publish()
    }

    @Synchronized
    override fun has(jid: Jid): Boolean = rooms.containsKey(jid)

    @Synchronized
    override fun get(jid: Jid): LocalRoomInfo? = rooms[jid]

    @Synchronized
    override fun remove(jid: Jid) {
        if (rooms.remove(jid) != null) publish()
    }

    @Synchronized
    override fun update(info: LocalRoomInfo) {
        rooms[info.jid] = info
        publish()
    }

    /** Rooms whose name contains the query, ignoring case; with withInfo only those whose details were read. */
    @Synchronized
    override fun getListFor(query: String, withInfo: Boolean): List<LocalRoomInfo> =
            rooms.values.filter { it.name.contains(query, ignoreCase = true) && (!withInfo || it.hasInfo) }.toMutableList()

    @Synchronized
    override fun replace(list: List<LocalRoomInfo>) {
        rooms.clear()
        list.forEach { rooms[it.jid] = it }
        publish()
    }

    @Synchronized
    override fun removeForAccount(accId: String) {
        if (rooms.values.removeAll { it.accId == accId }) publish()
    }

    @Synchronized
    override fun clear() {
        rooms.clear()
        publish()
    }

    @Synchronized
    override fun nameInTheList(name: String): Boolean = rooms.values.any { it.name == name }

    override fun getListChangedObservable(): Observable<List<LocalRoomInfo>> = listChanged

    private fun publish() {
        listChanged.onNext(rooms.values.toList())
    }
}
