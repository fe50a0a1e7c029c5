package com.lanvino.common.controller.im.util

import android.content.Context
import android.text.Html
import android.text.TextUtils
import com.lanvino.common.R
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.roomdb.entities.Message
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.modules.BriaGraph
import java.net.URL
import java.net.URLDecoder
import kotlin.math.abs

object ImHelper {

    fun processIncomingMessage(incomingMessage: String?, contentType: String?): String {
        if (incomingMessage == null || incomingMessage.isEmpty()) {
            return ""
        }
        // The nullable String equals extension gives false for a null contentType, so only a
        // text/html type, in any letter case, is converted to plain text; every other body comes
        // back unchanged.
        if (contentType.equals("text/html", ignoreCase = true)) {
            return Html.fromHtml(incomingMessage).toString()
        }
        return incomingMessage
    }


    /**
     * Two messages are duplicates when their text matches and their times differ by less than 200.
     */
    fun isDuplicate(message1: InstantMessageData?, message2: InstantMessageData?): Boolean {
        if (message1 == null && message2 == null) {
            return true
        }

        if (message1 == null || message2 == null) return false

        // Example: times 1000 and 1150 differ by 150, so equal text counts as a duplicate; times
        // 1000 and 1200 differ by exactly 200 and do not.
        return message1.message == message2.message && abs(message1.time - message2.time) < 200
    }

    fun isDuplicate(message1: Message?, message2: Message?): Boolean {
        if (message1 == null && message2 == null) {
            return true
        }

        if (message1 == null || message2 == null) return false

        return message1.text == message2.text && abs(message1.creationTime - message2.creationTime) < 200
    }

    /**
     * Local event messages have the form "EVENT|buddyKey".
     */
    fun formatLocalMessage(context: Context, rawMessage: String): String {

        val messageDelimeterPos = rawMessage.indexOf("|")
        if (messageDelimeterPos == -1) {
            return rawMessage
        }
        val actionStr = rawMessage.substring(0, messageDelimeterPos)
        // Only JOINED, LEFT and ADDED carry a buddy key after the pipe; LOCAL_JOINED and
        // LOCAL_INVITED leave the name empty and never use it.
        val usernameStr =
            if (actionStr.isNullOrBlank() || !listOf("JOINED", "LEFT", "ADDED").contains(actionStr))
                ""
            else
                rawMessage.substring(messageDelimeterPos + 1).let {
                    // The name falls back in order: the known buddy's display name, then the
                    // username from the key's IM address, then the raw key itself.
                    val existingBuddy = BriaGraph.buddies.getBuddyByNewKey(it)
                    if (existingBuddy != null) {
                        existingBuddy.displayName
                    } else {
                        BuddyKeyUtils.getImAdressFromNewBuddyKey(it)?.let { address ->
                            ImpsUtils.getUsernameFromAddress(address)
                        } ?: it
                    }
                }

        // A leading pipe gives an empty action, and an unknown action reaches the else branch;
        // both return the raw text. Example: LEFT|k where k is buddy Ann formats tParticipantLeft
        // with Ann.
        return if (TextUtils.isEmpty(actionStr)) {
            rawMessage
        } else
            when (actionStr) {
                "JOINED" -> context.getString(R.string.tParticipantJoined, usernameStr) ?: "${usernameStr}has joined the Group Chat"
                "LOCAL_JOINED" -> context.getString(R.string.tYouHaveEnteredTheRoom)
                "LEFT" -> context.getString(R.string.tParticipantLeft, usernameStr) ?: "${usernameStr}has left the Group Chat"
                "ADDED" -> context.getString(R.string.tAddedParticipant, usernameStr) ?: "Added $usernameStr"
                "LOCAL_INVITED" -> context.getString(R.string.tYouWereInvitedToChatRoom)
                else -> rawMessage
            }

    }

    fun parseRoomInvite(message: String): Pair<String, String>? {
        if (message.startsWith("pcr://")) {
            val newMessage = message.replace("pcr://", "http://")
            return URL(newMessage).let {
                if (it.authority.isNotBlank() && it.query?.startsWith("roomName=") == true) {
                    Pair(
                        it.authority,
                        URLDecoder.decode(it.query.removePrefix("roomName="), "utf-8")
                    )
                } else
                    null
            }
        }
        return null
    }
}
