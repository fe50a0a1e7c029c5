/*
 * Builds a forwarding request from the messages selected in the provider and passes it to the
 * presenter as a FORWARD_MESSAGES event that carries a Bundle. An invalid buddy list ends the run
 * early with a toast. Otherwise the bundle receives the valid file transfers, the text cut to the
 * limit and a chat type taken from the buddies.
 */
package com.lanvino.voip.ui.main.im

import android.os.Bundle

import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.v2.ChatMessagesProvider
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.SdkStringCutter
import com.lanvino.voip.R

internal class ConvPresenterNewForwardRunnable constructor(
        private val provider: ChatMessagesProvider,
        private val presenter: ConvPresenterNew,
        private val buddyList: ArrayList<String>,
) : Runnable {

    override fun run() {
        if (!presenter.isBuddyListValid(buddyList)) {
            presenter.firePresenterEvent(ConvPresenterNew.Events.SHOW_TOAST, R.string.tUnableToCreateSessionForBuddies)
            return
        }

        // Files that are not valid for forwarding are dropped. A null path becomes an empty
        // string; it is not skipped.
        val filesToForward = provider.selectedFileTransferMessages
                .filter { it.isTransferValidForForwarding() }
                .map { it.filePath ?: "" }

        var forwardedMessageText: String = provider.selectedMessagesAsString.text
        val bundle = Bundle()
        bundle.putStringArrayList("BUDDY_IDS", buddyList)
        if (filesToForward.isNotEmpty()) {
            bundle.putStringArray("FILES_TO_SEND", filesToForward.toTypedArray())
        }

        // Text over the maximum length is cut to that length and a toast tells the user, but
        // forwarding still goes ahead.
        if (forwardedMessageText.length > GlobalConstants.MAX_IM_MESSAGE_LENGTH) {
            forwardedMessageText = SdkStringCutter.truncate(forwardedMessageText, GlobalConstants.MAX_IM_MESSAGE_LENGTH)
            presenter.firePresenterEvent(ConvPresenterNew.Events.SHOW_TOAST, R.string.tMaxMeassage)
        }

        // The type stays XMPP for an empty list or for a single buddy that is neither SIP nor
        // SMSAPI. Two or more buddies give a group chat.
        var type: Int = ChatType.XMPP.typeId
        if (buddyList.isNotEmpty()) {
            if (buddyList.size > 1) {
                type = ChatType.GROUPCHAT_XMPP.typeId
            } else {
                val participantType = Participant(buddyList[0]).type
                if (participantType == Participant.EParticipantType.SIP) {
                    type = ChatType.SIP.typeId
                } else if (participantType == Participant.EParticipantType.SMSAPI) {
                    type = ChatType.SMS_API.typeId
                }
            }
        }

        if (!forwardedMessageText.isBlank()) {
            bundle.putString("INPUT_TEXT", forwardedMessageText)
        }

        bundle.putInt("CONVERSATION_TYPE", type)
        presenter.firePresenterEvent(ConvPresenterNew.Events.FORWARD_MESSAGES, bundle)
    }
}
