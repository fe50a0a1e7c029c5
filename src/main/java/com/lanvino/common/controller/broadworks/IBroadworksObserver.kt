/*
 * Declares a single callback that carries no data, so an observer must read the current list
 * itself.
 */
package com.lanvino.common.controller.broadworks

/** Told when the BroadWorks enterprise directory has been read again. */
interface IBroadworksObserver {
    fun onBWContactListUpdated()
}
