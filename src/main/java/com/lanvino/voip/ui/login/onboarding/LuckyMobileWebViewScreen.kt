/*
 * Hosts this brand's onboarding web view and reacts to the presenter's redirect and restart
 * events. On creation it locks orientation, makes the view transparent and registers the presenter
 * as the web view listener. It then enables JavaScript and DOM storage, empties the cache and
 * loads the presenter's start URL. On destroy the orientation lock is released.
 */
package com.lanvino.voip.ui.login.onboarding

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.view.View

import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.util.Utils
import com.lanvino.voip.R

@Layout(R.layout.onboarding_web_view_screen)
class LuckyMobileWebViewScreen : OnboardingWebViewScreen<LuckyMobileWebViewPresenter>() {

    override fun getPresenterClass() = LuckyMobileWebViewPresenter::class.java

    @SuppressLint("MissingSuperCall")
    override fun onCreate(bundle: Bundle?) {
        activity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        mWebView!!.setBackgroundColor(Color.TRANSPARENT)
        // The listener is attached before the first load, so the presenter sees every navigation
        // from the start page onward.
        mWebView!!.setWebViewListener(presenter)

        val webSettings = mWebView!!.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        mWebView!!.clearCache(true)
        mWebView!!.loadUrl(presenter.urlToLoad)
    }

    override fun onDestroy(finishing: Boolean) {
        super.onDestroy(finishing)
        activity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        super.onPresenterEvent(event)

        val eventType = event.type

        if (eventType is LuckyMobileWebViewPresenter.Events) {
            when (eventType) {
                LuckyMobileWebViewPresenter.Events.GO_START_PAGE -> {
                        mProgressBar!!.setVisibility(View.GONE)
                        // History and cache are cleared before reloading, so Back cannot return to
                        // the earlier flow and the start page is fetched fresh.
                        mWebView?.clearHistory()
                        mWebView?.clearCache(true);
                    mWebView?.loadUrl(presenter.urlToLoad)

                }
                LuckyMobileWebViewPresenter.Events.REDIRECT_URL -> {

                        mProgressBar!!.setVisibility(View.GONE)
                        mWebView?.clearHistory()
                        mWebView?.clearCache(true);
                        val deviceid = Utils.System.getHashedDeviceId(activity)
                        // The hashed device id is appended as an id query parameter: event data X
                        // becomes X/?id= followed by the hash.
                        val url = "${event.data}/?id=" + deviceid
                        mWebView?.loadUrl(url)

                }
            }
        }
    }
}
