/*
 * Gives empty bodies for all three observer callbacks, so a subclass overrides only the events it
 * needs.
 */
package com.lanvino.common.controller.contacts.genband

open class GenbandObserverAdapter: IGenbandContactModuleObserver {
    override fun onDirectoryContactListUpdated() {}

    override fun onFriendListUpdated() {}

    override fun onFriendPresenceChanged(genbandFriendDataObject: GenbandFriendDataObject?) {}

}
