/*
 * Login coordinator screen for the Ubefone presenter. It suppresses the credentials-prompt and
 * progress events and hands every other coordinator event to the base screen.
 */
package com.lanvino.voip.ui.login.coordinator

import android.os.Bundle
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.voip.R

@Layout(R.layout.activity_login_p)
class UbefoneLoginCoordinatorScreen : LoginCoordinatorScreen<UbefoneLoginCoordinatorPresenter>() {

    override fun getPresenterClass(): Class<UbefoneLoginCoordinatorPresenter> = UbefoneLoginCoordinatorPresenter::class.java

    public override fun onPresenterEvent(event: PresenterEvent) {
        // Events whose type is not a LoginCoordinatorEvents value never reach the base class,
        // because nothing happens for them here.
        if (event.type is LoginCoordinatorPresenter.LoginCoordinatorEvents) {
            when (event.type as LoginCoordinatorPresenter.LoginCoordinatorEvents) {
                // credentials prompt and progress are not shown on this screen
                LoginCoordinatorPresenter.LoginCoordinatorEvents.PROMPT_FOR_CREDENTIALS,
                LoginCoordinatorPresenter.LoginCoordinatorEvents.DISPLAY_PROGRESS -> return
                else -> super.onPresenterEvent(event)
            }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
