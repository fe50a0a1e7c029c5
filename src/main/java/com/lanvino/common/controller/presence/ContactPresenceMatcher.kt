package com.lanvino.common.controller.presence

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.TextUtils
import com.lanvino.common.controller.contacts.buddy.SipBuddies

open class ContactPresenceMatcher(val context: Context, val sipBuddies: SipBuddies) : IPresenceMatcher
{
    /**
     * It's possible for this function to return null in case when no info about presence is available for given id.
     */
    override fun getPresence(id: String): BuddyPresence? = sipBuddies.allBuddies.find { TextUtils.equals(it.contactId, id) }?.presence ?: null

    override fun getPresenceResources(id: String): Pair<Drawable?, String?>
    {
        return getPresence(id)?.run()
        {
            // A presence without a status gives both parts null, the same as an unknown id.
            status?.let { Pair(it.getIcon(context), getPresenceNote(context)) } ?: Pair(null, null)
        } ?: Pair(null, null)
    }
}
