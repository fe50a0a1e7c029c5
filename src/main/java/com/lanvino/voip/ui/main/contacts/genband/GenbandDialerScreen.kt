/*
 * Specializes the shared dialer screen for the Genband variant, binding it to
 * GenbandDialerPresenter and the dialer layout. A message from the Genband call-mode screen that
 * carries a number is forwarded to the presenter as the number to dial. Every other message gets
 * only the base handling.
 */
package com.lanvino.voip.ui.main.contacts.genband

import android.os.Bundle
import android.support.annotation.MainThread

import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.StayUnderKeyboard
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.dialer.DialerScreen
import com.lanvino.voip.ui.main.misc.EScreenList

@StayUnderKeyboard
@Layout(R.layout.dialer_layout)
class GenbandDialerScreen : DialerScreen<GenbandDialerPresenter>() {
    public override fun getPresenterClass() = GenbandDialerPresenter::class.java

    @MainThread
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * The base handler runs first for every message. The forwarding step runs only when the sender
     * is the call-mode screen and the bundle holds that key. The value under the key must be a
     * String, or the cast throws.
     */
    override fun onNewMessage(message: Bundle, screenEnum: IScreenEnum) {
        super.onNewMessage(message, screenEnum)
        if (screenEnum == EScreenList.GENBAND_CALL_MODE_SCREEN) {
            if (message.containsKey("")) {
                // pass the received number to the dialer as the number to dial
                presenter.fireToRefreshNumberToDial(message.get("") as String)
            }
        }
    }
}
