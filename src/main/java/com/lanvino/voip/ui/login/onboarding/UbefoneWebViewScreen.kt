/*
 * Ubefone variant of the onboarding screen that chooses between trying a login, loading the start
 * URL and showing the presenter's failedPage. Its onCreate does not call the parent's onCreate and
 * repeats the web view setup itself. A saved state holding the "Device Activation Limit Reached"
 * key, or no available network, leads to failedPage.
 */
package com.lanvino.voip.ui.login.onboarding

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle

import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.voip.R

@Layout(R.layout.onboarding_web_view_screen)
class UbefoneWebViewScreen: OnboardingWebViewScreen<UbefoneWebViewPresenter>()
{

    private val TAG = "UbefoneWebViewScreen"

    override fun getPresenterClass(): Class<UbefoneWebViewPresenter>
    {
        return UbefoneWebViewPresenter::class.java
    }

    @SuppressLint("MissingSuperCall")
    override fun onCreate(aSavedInstanceState: Bundle?)
    {

        // The listener is registered before any login attempt.
        mWebView!!.setWebViewListener(presenter)
        var wAdminPortalLogoutSuccess = false

        // Only the key's presence counts, not its value.
        if (aSavedInstanceState != null && aSavedInstanceState.containsKey("Device Activation Limit Reached"))
        {
            wAdminPortalLogoutSuccess = true
        }

        val wHasAvailableNetwork = presenter.networkAvailable()

        if (wHasAvailableNetwork) {
            if (presenter.canToTryLogin()!! && !wAdminPortalLogoutSuccess)
            {
                // Only an explicit true stops here; otherwise the web view is set up below.
                if (presenter.attemptToLogIn() == true)
                {
                    return
                }
            }
        }

        mWebView!!.setBackgroundColor(Color.TRANSPARENT)
        mWebView!!.getSettings().setJavaScriptEnabled(true)
        mWebView!!.getSettings().setDomStorageEnabled(true)
        mWebView!!.clearCache(true)

        // No network gives failedPage whatever the key; with network and the key, failedPage too;
        // otherwise the start URL.
        if (wAdminPortalLogoutSuccess || !wHasAvailableNetwork)
        {
            mWebView!!.loadData(presenter.failedPage, "text/html", "utf-8")
        }
        else
        {
            mWebView!!.loadUrl(presenter.urlToLoad)
        }
    }

    override fun onNewConfig(aSavedInstanceState: Bundle?)
    {
        super.onNewConfig(aSavedInstanceState)

        // After a configuration change, the key again makes failedPage replace the current
        // content.
        if (aSavedInstanceState != null && aSavedInstanceState.containsKey("Device Activation Limit Reached"))
        {
            mWebView!!.loadData(presenter.failedPage, "text/html", "utf-8")
            return
        }
    }
}
