/*
 * Declares a contract for looking up, by id, a presence and the icon and note used to display it.
 */
package com.lanvino.common.controller.presence

import android.graphics.drawable.Drawable

interface IPresenceMatcher
{
    fun getPresence(id: String): BuddyPresence?
    fun getPresenceResources(id: String): Pair<Drawable?, String?>
}
