/*
 * Lets the user answer one friend request. initData fills the action list with four string
 * resources and fires UPDATE_TITLE carrying the requester's display name. The chosen answer is
 * then passed, with its request, to the buddy requests controller held by BriaGraph.
 */
package com.lanvino.voip.ui.main.contacts.genband

import com.lanvino.common.controller.contacts.buddy.BuddyRequest
import com.lanvino.common.controller.contacts.buddy.IBuddyRequest
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.AbstractBuddyRequestActionPresenter

/**
 * Offers the answers to one Genband friend request (approve, approve and add, decline, show
 * offline) and sends the one picked.
 */
class GenbandBuddyRequestActionPresenter : AbstractBuddyRequestActionPresenter() {

    /**
     * Fired by initData; its data is the display name to show as the title.
     */
    enum class Events : IPresenterEventTypeEnum {
        UPDATE_TITLE
    }

    /** Fills the answers and shows who asked as the title. */
    fun initData() {
        setActions(R.string.tApprove, R.string.tApproveAndAdd, R.string.tDecline, R.string.tShowOffline)
        firePresenterEvent(Events.UPDATE_TITLE, buddyRequest.displayName)
    }

    /**
     * Passes the request and the picked answer on unchanged.
     */
    fun handleFriendRequestResponse(request: BuddyRequest, responseType: IBuddyRequest.EGenbandResponseType) {
        BriaGraph.buddyRequests.handleGenbandResponse(request, responseType)
    }
}
