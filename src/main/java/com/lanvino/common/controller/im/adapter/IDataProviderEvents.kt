/*
 * Callback pair a data provider calls around loading its message list.
 */
package com.lanvino.common.controller.im.adapter

/**
 * Told by a message data provider when it starts loading its list and how many items it loaded.
 */
interface IDataProviderEvents {
    fun onListLoading()
    fun onListLoaded(size: Int)
}
