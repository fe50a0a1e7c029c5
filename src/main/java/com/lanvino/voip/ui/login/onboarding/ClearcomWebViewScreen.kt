/*
 * Onboarding screen that tries an automatic login first when a network is available and login is
 * allowed. It falls back to the base onboarding setup when no login starts.
 */
package com.lanvino.voip.ui.login.onboarding

import android.os.Bundle
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.util.Log
import com.lanvino.voip.R

@Layout(R.layout.onboarding_web_view_screen)
class ClearcomWebViewScreen : OnboardingWebViewScreen<ClearcomWebViewPresenter>() {
    private val TAG = "ClearcomWebViewScreen"
    override fun getPresenterClass(): Class<ClearcomWebViewPresenter> = ClearcomWebViewPresenter::class.java

    public override fun onCreate(savedInstanceState: Bundle?) {
        Log.i("XXX", "DAS")

        if (presenter.networkAvailable()) {
            // canToTryLogin is forced non-null, so a null result throws. attemptToLogIn runs only
            // when it returns true.
            if (presenter.canToTryLogin()!! && presenter.attemptToLogIn()) {
                return
            }
        }// otherwise fall through to the on-boarding page

        super.onCreate(savedInstanceState)
        mWebView!!.setIgnoreHttpManager(true)
    }
}
