/*
 * Lazily fetches the chat API from the shared graph on first use.
 */
package com.lanvino.voip.ui.shared.pickers

import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.modules.BriaGraph

class BuddyPickerPresenterDependencies {

    val chatApi: ChatApi by lazy {
        BriaGraph.chatApi
    }

}
