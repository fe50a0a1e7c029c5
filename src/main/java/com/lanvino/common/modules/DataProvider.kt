/*
 * Adapts PresenceStatuses to ISimpleDataProvider; the null-safe calls make a null or cleaned
 * source look like an empty list.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.presence.PresenceStatuses
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider

/**
 * The presence statuses the user may pick, by position; reads the current list on each call, so
 * it follows the statuses as the accounts change.
 */
internal class DataProvider(private var presenceStatuses: PresenceStatuses?) : ISimpleDataProvider<EPresenceStatus> {

    override fun getItemsCount(): Int = presenceStatuses?.list?.size ?: 0

    /**
     * Out-of-range positions give null: position 5 with three statuses returns null.
     */
    override fun getItemAt(position: Int): EPresenceStatus? = presenceStatuses?.list?.getOrNull(position)

    override fun clean() {
        // After clean the count is 0 and every item is null.
        presenceStatuses = null
    }
}
