/*
 * Builds the answer rows and the title from the request that setConfiguration stored, so initData
 * must run after it. The chosen answer goes straight to BriaGraph.buddyRequests.
 */
package com.lanvino.voip.ui.main.contacts

import com.lanvino.common.controller.contacts.buddy.BuddyRequest
import com.lanvino.common.controller.contacts.buddy.IBuddyRequest
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.voip.R

/** Offers the answers to one XMPP buddy request (accept, decline, ignore) and sends the one picked. */
class BuddyRequestActionPresenter : AbstractBuddyRequestActionPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        UPDATE_TITLE
    }

    /** Fills the answers and shows who asked as the title. */
    fun initData() {
        setActions(R.string.tAccept, R.string.tDecline, R.string.tIgnore)
        // Reads buddyRequest, which throws if setConfiguration found no request.
        firePresenterEvent(Events.UPDATE_TITLE, buddyRequest.displayName)
    }

    fun handleRequestResponse(request: BuddyRequest, responseType: IBuddyRequest.EXmppResponseType) {
        // Works on the request passed in, not on buddyRequest.
        BriaGraph.buddyRequests.handleXmppResponse(request, responseType)
    }
}
