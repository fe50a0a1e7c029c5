/*
 * Base for providers that publish a complete new list after each reload() instead of item-level
 * changes.
 */
package com.lanvino.common.uireusable.dataprovider

import io.reactivex.subjects.PublishSubject

/**
 * A provider that loads its whole list again on reload() and hands each new list to the
 * subscribers of remotlyChanged, which work out what changed.
 */
abstract class AbstractDiffDataProvider<DataType> {

    /**
     * Replays nothing, so a subscriber that joins after a reload sees only the next list.
     */
    val remotlyChanged: PublishSubject<List<DataType>> = PublishSubject.create()

    /**
     * Loads the list again; the result arrives through remotlyChanged.
     */
    abstract fun reload()

    /**
     * Forgets the items picked so far, as when the provider moves to another folder. This base
     * keeps no selection; a provider that keeps one clears it here.
     */
    open fun clearSelection() {
    }
}
