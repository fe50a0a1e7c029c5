/*
 * Drives the join-room screen. It owns a JoinRoomsDataProvider over the chat repository, the
 * expansion State for the list adapter, and two Rx subscriptions that are collected in one
 * CompositeDisposable. Changes to the server room list refilter the provider. A room error that
 * concerns a room waiting to be joined is reported as ERROR_JOINING_THE_ROOM. The view receives
 * results through presenter events, and initialize resets the filter and the expansion state.
 */
package com.lanvino.voip.ui.main.im.chatroom.join

import android.util.Log
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.roomdb.ChatRepo
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.voip.R
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class JoinRoomPresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        DATA_LOADED,
        DATA_LOADING,
        ERROR_JOINING_THE_ROOM,
        ROOM_LIST_UPDATED,
        GO_UP,
        GO_TO
    }

    companion object {
        private const val TAG = "JoinRoomPresenter"
    }

    /**
     * Reads the graph on each access, not once at construction.
     */
    private val chatApi : ChatApi
        get() = BriaGraph.chatApi

    private val chatRoomRepo : ChatRepo
        get() = BriaGraph.CHAT_REPO

    val settings : Settings
        get() = Settings.get(context)

    var disposable = CompositeDisposable()

    var title: String = getString(R.string.tJoinRooms)
    val dataProvider = JoinRoomsDataProvider(chatRoomRepo)

    /**
     * Pending join keys. An error for any of them clears the whole list.
     */
    var waitingForRoomCreation = ""
    val waitingForJoin = mutableListOf<Jid>()

    /**
     * Replaced, not cleared, by initialize, so an adapter built with the earlier object keeps it.
     */
    var adapterState = JoinRoomAdapter.State()
        private set

    // Kept as a field because the data provider only holds a weak reference to it
    private val dataProviderListener = object : IFilterableDataProvider.DataProviderListener {
        override fun onDataLoaded(isEmpty: Boolean) {
            // The event carries whether the filtered list came out empty.
            firePresenterEvent(Events.DATA_LOADED, isEmpty)
        }

        override fun onDataLoading() {}
    }

    fun initialize(){
        filterBy("")
        // A new State object means previously expanded rooms start collapsed.
        adapterState = JoinRoomAdapter.State()
    }

    init {
        disposable.add(chatRoomRepo.onServerRoomListChangedObservable
                .sample(2, TimeUnit.SECONDS, Schedulers.computation())
                .subscribe ({
                    dataProvider.refilter()
                }, { throwable -> Log.e(TAG, "Room list update failed", throwable) }))

        disposable.add(chatApi.chatRoomApi.onErrorEventObservable
                .subscribe ({ event ->
                    if (waitingForJoin.contains(event.chatKey)) {
                        waitingForJoin.clear()
                        firePresenterEvent(Events.ERROR_JOINING_THE_ROOM, event.chatKey)
                    }
                }, { throwable -> Log.e(TAG, "Chat room error event failed", throwable) }))

        // A weak listener only, which is why the listener is held in a field above.
        dataProvider.attachWeakListener(dataProviderListener)
    }

    var activeFilter: String = ""

    fun updateList() {
        chatApi.updateRoomList(false)
    }

    fun filterBy(searchString: String?) {
        // A null query is treated as empty, both for the provider and for the stored active
        // filter.
        dataProvider.filterData(searchString ?: "")
        activeFilter = searchString ?: ""
    }

    fun getRoomInfoFor(accId: String, chatKey: Jid) {
        chatApi.chatRoomApi.getRoomInfo(accId, chatKey)
    }

}
