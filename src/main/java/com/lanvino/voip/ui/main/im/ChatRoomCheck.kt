/*
 * Exposes the presenter's isChatRoom answer as a no-argument Boolean function.
 */
package com.lanvino.voip.ui.main.im

internal class ChatRoomCheck(private val presenter: ConvPresenterNew) : () -> Boolean {
    override fun invoke(): Boolean {
        return presenter.isChatRoom()
    }
}
