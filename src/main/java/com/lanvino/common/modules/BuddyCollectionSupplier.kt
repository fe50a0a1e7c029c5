/*
 * Supplies a fresh mutable copy of all buddies, so callers' edits never touch the graph's own
 * buddy collection.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.javashims.JavaSupplier

internal object BuddyCollectionSupplier : JavaSupplier<MutableCollection<Buddy?>> {
    override fun get() = BriaGraph.buddies.allBuddies.toMutableList<Buddy?>()
}
