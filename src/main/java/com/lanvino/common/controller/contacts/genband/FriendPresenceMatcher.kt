/*
 * Turns an id into a presence icon and note for display. An id containing "SIP" is looked up as a
 * friend key in the Genband contact module, and any other id comes back as the note text with no
 * icon. getPresence always returns null, so only the resource pair carries presence.
 */
package com.lanvino.common.controller.contacts.genband

import android.content.Context
import android.graphics.drawable.Drawable

import com.lanvino.common.controller.presence.BuddyPresence
import com.lanvino.common.controller.presence.IPresenceMatcher

open class FriendPresenceMatcher(
        val context: Context, val genbandContactModule: GenbandContactModule?)
    : IPresenceMatcher {

    override fun getPresence(id: String): BuddyPresence? {
        return null
    }

    override fun getPresenceResources(id: String): Pair<Drawable?, String?> {
        return if (id.contains("SIP")) {
            val person = genbandContactModule!!.getFriendContactByFriendKey(id)
            val presence = person?.presence

            // A missing friend, a missing presence or a missing status each give a pair of two
            // nulls.
            if (presence != null) {
                val status = presence.status
                if (status != null) {
                    Pair(status.getIcon(context), presence.getPresenceNote(context))
                } else {
                    Pair(null, null)
                }
            } else {
                Pair(null, null)
            }
        } else {
            Pair(null, id)
        }
    }
}
