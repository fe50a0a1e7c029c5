/*
 * Looks up the buddy behind a chip by scanning every held buddy and returning the first whose
 * unique identifier equals the id, else null.
 */
package com.lanvino.common.uireusable.dataprovider

import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.Buddy

class BuddyPickerChipsProvider(
    private val buddies: Buddies
) : IChipsViewDataProvider<Buddy> {
    override fun getItemById(id: String): Buddy? {
        return buddies.allBuddies.firstOrNull {
            it.uniqueIdentifier.equals(id)
        }
    }
}
