/*
 * Observer callbacks of one contact module: list changes carry no data, and a presence change
 * passes the friend, which may be null.
 */
package com.lanvino.common.controller.contacts.genband

/** Told of changes to the Genband directory search results, the friend list and friends' presence. */
interface IGenbandContactModuleObserver {
    fun onDirectoryContactListUpdated()

    fun onFriendListUpdated()

    fun onFriendPresenceChanged(genbandFriendDataObject: GenbandFriendDataObject?)
}
