/*
 * Decides whether a call is an active call to one of the branded custom quick-start items that
 * have DTMF display enabled. The CallInfo overload reads those items from settings, along with the
 * call's state and remote user, and then delegates to the second overload, which works on any item
 * list.
 */
package com.lanvino.voip.ui.call.presenters

import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.settings.branding.CustomQuickStartMenuItem
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.ui.main.dialer.quickstart.QuickStartCustomItemsProvider

object AbstractCallPresenterHelper {

  private const val LOG_TAG = "AbstractCallPresenterHelper"

  fun isActiveCallToOneOfCustomQuickStartItemsWithDtmf(callInfo: CallInfo): Boolean {
    val provider = QuickStartCustomItemsProvider(BriaGraph.settings)
    val customQuickStartMenuItems = provider.customQuickStartItems
    val callState = callInfo.state
    val remoteUserName = callInfo.remoteUser
    return isActiveCallToOneOfCustomQuickStartItemsWithDtmf(
            callState, remoteUserName, customQuickStartMenuItems)
  }

  fun isActiveCallToOneOfCustomQuickStartItemsWithDtmf(callState: CallInfo.ECallState,
                                                       phoneNumber: String,
                                                       customQuickStartMenuItems: Iterable<CustomQuickStartMenuItem>): Boolean {
    // Only ACTIVE counts, and the number must equal an item's code exactly. An empty list, or one
    // with no DTMF-enabled items, gives false.
    return callState == CallInfo.ECallState.ACTIVE
            && customQuickStartMenuItems.filter { it.showDtmf }.any { it.code == phoneNumber }
  }
}
