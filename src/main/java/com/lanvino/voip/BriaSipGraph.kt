/*
 * Builds chat-room and account UI helpers from shared dependencies held in BriaGraph. The two
 * factory functions create a new instance on each call, so the values they read from BriaGraph are
 * taken at that moment. The two lazy properties are created once, on first access, and the same
 * instance is returned after that. Kotlin's default lazy is synchronized, so concurrent first
 * reads still create one object.
 */
package com.lanvino.voip

import android.content.Context
import android.support.annotation.ColorInt
import com.lanvino.common.controller.contacts.ContactsSortBy
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.ui.main.accounts.AccountIcons
import com.lanvino.voip.ui.main.im.ImStatusChangePresenter
import com.lanvino.voip.ui.main.im.chatroom.members.ChatRoomMembersDataProvider
import com.lanvino.voip.ui.main.im.chatroom.mentions.ChatRoomMentionsAdapter

object BriaSipGraph {

    /**
     * The caller supplies the mention span colour, so different screens can get differently
     * coloured adapters.
     */
    fun chatRoomMentionsAdapter(@ColorInt spanForeColor: Int): ChatRoomMentionsAdapter {
        return ChatRoomMentionsAdapter(
                BriaGraph.application as Context,
                BriaGraph.settings,
                BriaGraph.xmppBuddies,
                BriaGraph.CHAT_REPO,
                BriaGraph.chatRoomApi,
                spanForeColor)
    }

    fun chatRoomMembersDataProvider() : ChatRoomMembersDataProvider {
        return ChatRoomMembersDataProvider(
                ContactsSortBy.fromRawIntValue(BriaGraph.settings.getInt(ESetting.ContactSortOrder)),
                BriaGraph.xmppBuddies)
    }

    val accountIcons by lazy {
        AccountIcons(BriaGraph.settings)
    }

    /**
     * Shares one decider across callers, built from the settings, the presence-change enablement
     * provider and the own-presence manager.
     */
    val imStatusChangePresenterEditabilityDecider by lazy {
        ImStatusChangePresenter.EditabilityDecider(
                BriaGraph.settings,
                BriaGraph.presenceStatusChangeEnabledProvider,
                BriaGraph.ownPresenceManager)
    }
}
