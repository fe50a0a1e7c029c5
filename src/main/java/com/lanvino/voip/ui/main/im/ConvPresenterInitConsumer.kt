/*
 * Handles the boolean result of parsing the bundle. On success it sets up a contact lookup or
 * room-state updates depending on the conversation type, then publishes and announces the
 * conversation and replays any text or files carried in the bundle. On failure it logs and leaves.
 */
package com.lanvino.voip.ui.main.im

import android.os.Bundle

import com.lanvino.common.util.Log

import io.reactivex.functions.Consumer

internal class ConvPresenterInitConsumer(val presenter: ConvPresenter, private val bundle: Bundle) : Consumer<Boolean> {

    override fun accept(parsed: Boolean) {
        if (parsed) {
            // An SMS conversation looks up its contact only when a remote address exists. A chat
            // room subscribes to room state instead, and the subscription is tracked in the
            // presenter's disposables.
            if (presenter.conversationData.isSmsType()) {
                val remoteAddress = presenter.conversationData.getRemoteAddress()
                if (remoteAddress.isNotEmpty()) {
                    presenter.findContactByNumberAsync(remoteAddress)
                }
            } else if (presenter.conversationData.isChatRoom()) {
                presenter.disposables.add(presenter.chatApi.chatRoomApi.onChatRoomStateObservable
                        .filter(ConvPresenterRoomKeyFilter(this))
                        .subscribe(ConvPresenterRoomStateConsumer(this), ConvPresenterRoomErrorConsumer(this)))
            }

            Log.d(presenter.TAG, "Init Conversation")
            presenter.publishActiveConversation()
            presenter.dataProvider.setChatData(presenter.conversationData.getChatId(), presenter.conversationData)
            presenter.firePresenterEvent(ConvPresenter.Events.CONVERSATION_UPDATED)
            // Draft text is prepared before any queued text or files are sent. A missing key gives
            // an empty draft.
            presenter.prepareInputText(bundle.getString("KEY_TEXT_FOR_TEXT_EDIT", ""))
            if (bundle.containsKey("INPUT_TEXT")) {
                val string: String = bundle.getString("INPUT_TEXT") ?: ""
                Log.d(presenter.TAG, "Trying to send message")
                presenter.sendMessage(string)
            }
            if (bundle.containsKey("FILES_TO_SEND")) {
                bundle.getStringArray("FILES_TO_SEND")?.let { stringArray -> presenter.sendFiles(stringArray) }
            }
        } else {
            Log.w(presenter.TAG, "Parsing of bundle failed.")
            presenter.cleanAndGoUp()
        }
    }
}
