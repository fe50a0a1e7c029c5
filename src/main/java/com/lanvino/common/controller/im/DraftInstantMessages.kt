/*
 * Keeps drafts in memory, keyed by ChatId. All three methods are synchronized on the instance, so
 * calls from different threads never run on the map at the same time.
 */
package com.lanvino.common.controller.im

import android.text.Editable
import android.text.SpannableStringBuilder

import com.lanvino.common.controller.im.roomdb.ChatId
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.uireusable.datatypes.ExtendedConversationData

/**
 * The text typed but not sent in each conversation, kept with its spans (mentions) while the app
 * runs. Another user (settings owner) starts without drafts.
 */
class DraftInstantMessages(settings: Settings) : ISettingsOwnerObserver {

    private val drafts = HashMap<ChatId, Editable>()

    init {
        // Registration makes settings call onOwnerChanged, which empties the map.
        settings.attachWeakOwnerObserver(this)
    }

    @Synchronized
    fun retrieve(conversation: ExtendedConversationData): Editable? = drafts[conversation.getChatId()]

    /** A null or empty text removes the draft. */
    @Synchronized
    fun store(conversation: ExtendedConversationData, text: Editable?) {
        // isNullOrEmpty covers both null and a text of length 0, such as an emptied input field.
        if (text.isNullOrEmpty()) {
            drafts.remove(conversation.getChatId())
        } else {
            // A copy is stored, so later edits to the caller's Editable leave the draft unchanged;
            // retrieve hands back that stored copy itself.
            drafts[conversation.getChatId()] = SpannableStringBuilder(text)
        }
    }

    @Synchronized
    override fun onOwnerChanged() {
        drafts.clear()
    }
}
