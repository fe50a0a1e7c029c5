package com.lanvino.voip.ui.login.onboarding

import com.lanvino.voip.ui.login.onboarding.OnboardingWebViewPresenter.Events

class UbefoneWebViewPresenter: OnboardingWebViewPresenter()
{
    override fun shouldOverrideUrlLoading(aUrl: String): Boolean
    {
        // webview received a URL with "id=undefined"; reload the start URL
        if (aUrl.contains("id=undefined"))
        {
            // The 100 passed with the start URL is forwarded unchanged to firePresenterEvent.
            firePresenterEvent(Events.REFRESH_URL, urlToLoad, 100)
        }

        return super.shouldOverrideUrlLoading(aUrl)
    }
}
