/*
 * Deletes the provider's selected messages through its chat repository, blocking the running
 * thread while each one is looked up.
 */
package com.lanvino.common.controller.im.dataprovider

/**
 * Deletes the provider's selected chat messages
 */
internal class DeleteMessagesRunnable(private val provider: InstantMessageDataProvider): Runnable {
    override fun run() {
        provider.imData.chatRepo
            .deleteMessages(provider.getSelectedMessagesNew())
    }
}
