/*
 * Onboarding screen that skips the web view when the presenter can log in with stored credentials.
 * Otherwise it enables JavaScript and DOM storage, clears the cache and loads the onboarding URL.
 * The base onCreate is never called.
 */
package com.lanvino.voip.ui.login.onboarding

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.support.annotation.MainThread
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.util.Log
import com.lanvino.voip.R

@Layout(R.layout.onboarding_web_view_screen)
class CircuitIDWebViewScreen : OnboardingWebViewScreen<CircuitIDWebViewPresenter>() {
    private val TAG = "OnboardingWebViewScreen"
    override fun getPresenterClass(): Class<CircuitIDWebViewPresenter> = CircuitIDWebViewPresenter::class.java

    @SuppressLint("MissingSuperCall")
    @MainThread
    public override fun onCreate(savedInstanceState: Bundle?) {
        // A true result means a provisioning login was started, so no page is loaded.
        if (presenter.attemptToLogIn()) {
            Log.d(TAG, "we have already stored username/password, trigger provisioning login")
            return
        }
        // mWebView is forced non-null, so a missing view throws here.
        mWebView!!.setBackgroundColor(Color.TRANSPARENT)
        mWebView!!.setWebViewListener(getPresenter())
        mWebView!!.getSettings().setJavaScriptEnabled(true)
        mWebView!!.getSettings().setDomStorageEnabled(true)
        mWebView!!.clearCache(true)
        mWebView!!.loadUrl(presenter.urlToLoad)
    }
}
