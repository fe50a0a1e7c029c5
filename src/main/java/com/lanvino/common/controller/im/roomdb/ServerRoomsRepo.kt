/*
 * Declares a store of LocalRoomInfo records looked up by Jid, with bulk replacement, per-account
 * removal, text queries and an RxJava stream of changes.
 */
package com.lanvino.common.controller.im.roomdb

import com.lanvino.common.controller.im.v2.Jid
import io.reactivex.Observable

interface ServerRoomsRepo {
    fun add(info: LocalRoomInfo)
    fun has(jid: Jid): Boolean
    fun get(jid: Jid): LocalRoomInfo?
    fun remove(jid: Jid)
    fun update(info: LocalRoomInfo)

    fun getListFor(query: String, withInfo: Boolean): List<LocalRoomInfo>
    fun replace(list: List<LocalRoomInfo>)
    fun removeForAccount(accId: String)
    fun clear()
    fun nameInTheList(name: String): Boolean
    /**
     * Each emission carries a whole list of LocalRoomInfo rather than a single changed entry.
     */
    fun getListChangedObservable(): Observable<List<LocalRoomInfo>>
}
