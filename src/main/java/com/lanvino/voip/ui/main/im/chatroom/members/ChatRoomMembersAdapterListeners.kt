/*
 * Two listeners that turn data provider callbacks into rebinds of ChatRoomMembersAdapter: a change
 * at one position rebinds that row, while a whole-set change or a finished load rebinds
 * everything.
 */
package com.lanvino.voip.ui.main.im.chatroom.members

import com.lanvino.common.uireusable.dataprovider.IDataChangeListener
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider

/** Rebinds the rows of the adapter whose members the data provider reports as changed. */
internal class DataChangeListener(private val adapter: ChatRoomMembersAdapter) : IDataChangeListener {
    override fun onItemChanged(position: Int) {
        adapter.notifyDataChanged(position)
    }

    override fun onDataSetChanged() {
        adapter.notifyDataChanged()
    }
}

/** Rebinds the adapter once the data provider has loaded (or filtered) its members. */
internal class DataProviderListener(private val adapter: ChatRoomMembersAdapter) : IFilterableDataProvider.DataProviderListener {
    /**
     * The start of a load changes nothing shown.
     */
    override fun onDataLoading() {}

    /**
     * A cancelled load rebinds the same way as a completed one.
     */
    override fun onDataLoaded(isCancelled: Boolean) {
        adapter.notifyDataChanged()
    }
}
