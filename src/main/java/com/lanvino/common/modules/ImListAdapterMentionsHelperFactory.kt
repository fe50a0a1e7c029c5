/*
 * Builds an ImListAdapterMentionsHelper from the graph's xmppBuddies each time this function
 * object is invoked.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.im.adapter.ImListAdapterMentionsHelper

object ImListAdapterMentionsHelperFactory : () -> ImListAdapterMentionsHelper {
    override fun invoke(): ImListAdapterMentionsHelper = ImListAdapterMentionsHelper(BriaGraph.xmppBuddies)
}
