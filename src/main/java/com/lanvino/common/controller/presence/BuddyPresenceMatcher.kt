package com.lanvino.common.controller.presence

import android.content.Context
import android.graphics.drawable.Drawable
import com.lanvino.common.controller.contacts.buddy.Buddies

open class BuddyPresenceMatcher(val context: Context, val buddies: Buddies) : IPresenceMatcher
{
    /**
     * It's possible for this function to return null in case when no info about presence is available for given id.
     */
    override fun getPresence(id: String): BuddyPresence? = buddies.getBuddyByNewKey(id)?.presence ?: null

    override fun getPresenceResources(id: String): Pair<Drawable?, String?>
    {
        return when
        {
            // Only ids naming a SIP or XMPP account are looked up; any other id is returned as the
            // note with no icon.
            id.contains("SIP") || id.contains("XMPP") ->
            {
                getPresence(id)?.run()
                {
                    // The icon is force-unwrapped, so a status that yields no icon throws here
                    // instead of returning null.
                    status?.let { Pair(it.getIcon(context)!!, getPresenceNote(context)) } ?: Pair(null, null)
                } ?: Pair(null, null)
            }
            else -> Pair(null, id)
        }
    }
}
