/*
 * Holds one shared string constant for the chat room add screens.
 */
package com.lanvino.voip.ui.main.im.chatroom.add

object Constants {
    /** The address part of the buddy keys built for room members, which carry no name of their own. */
    const val BUDDY_SPARE_NAME = "spare"
}
