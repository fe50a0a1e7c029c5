/*
 * Shows an onboarding web page in a CpcWebView with a progress bar, unless the presenter's
 * attemptToLogIn reports success when the screen is created. Otherwise onCreate sets up the web
 * view, makes the presenter its listener and loads the presenter's urlToLoad. The presenter is
 * subscribed from onStart to onStop, and its events drive the view: hiding the progress bar,
 * reloading a given URL, rendering HTML error markup, or moving to the login screen.
 */
package com.lanvino.voip.ui.login.onboarding

import android.graphics.Color
import android.os.Bundle
import android.support.annotation.MainThread
import android.view.View
import android.widget.ProgressBar

import com.lanvino.common.ui.webview.CpcWebView
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.login.misc.ELoginScreenList
import com.lanvino.voip.ui.login.onboarding.OnboardingWebViewPresenter.Events

@Layout(R.layout.onboarding_web_view_screen)
open class OnboardingWebViewScreen<Presenter : OnboardingWebViewPresenter> : AbstractScreen<Presenter>()
{

    private val TAG = "OnboardingWebViewScreen"

    @InjectView(R.id.onboarding_web_view_screen_web_view)
    internal var mWebView: CpcWebView? = null

    @InjectView(R.id.onboarding_web_view_screen_progress_bar)
    protected var mProgressBar: ProgressBar? = null

    override fun getPresenterClass(): Class<Presenter>
    {
        // Unchecked cast; subclasses override this to return their own presenter class.
        return OnboardingWebViewPresenter::class.java as Class<Presenter>
    }

    @MainThread
    override fun onCreate(aSavedInstanceState: Bundle?)
    {
        super.onCreate(aSavedInstanceState)

        // On success, return before any web view setup, so no listener is registered and no page
        // is loaded.
        if (presenter.attemptToLogIn())
        {
            Log.d(TAG, "we have already stored username/password, trigger provisioning login")
            return
        }

        mWebView!!.setBackgroundColor(Color.TRANSPARENT)
        mWebView!!.setWebViewListener(presenter)
        mWebView!!.getSettings().setJavaScriptEnabled(true)
        mWebView!!.getSettings().setDomStorageEnabled(true)
        // Clearing the cache before the first load makes the page come from the network.
        mWebView!!.clearCache(true)
        mWebView!!.loadUrl(presenter.urlToLoad)
    }

    @MainThread
    override fun onStart(aSavedInstanceState: Bundle?)
    {
        super.onStart(aSavedInstanceState)
        // Paired with the unsubscribe in onStop.
        presenter.subscribe(this)
    }

    @MainThread
    override fun onStop(aFinishing: Boolean)
    {
        super.onStop(aFinishing)
        presenter.unsubscribe()
    }

    @MainThread
    override fun onDestroy(aFinishing: Boolean)
    {
        super.onDestroy(aFinishing)
        destroyPresenter()
    }

    override fun getTitle(): String?
    {
        return ""
    }

    override fun onPresenterEvent(event: PresenterEvent)
    {
        // Events of any other type are ignored.
        if (event.getType() is OnboardingWebViewPresenter.Events)
        {
            val events = event.getType() as OnboardingWebViewPresenter.Events
            when (events)
            {
                Events.LOADING_FINISHED -> mProgressBar!!.setVisibility(View.GONE)

                Events.REFRESH_URL ->
                {
                    // The progress bar is shown again and history and cache are cleared so the
                    // reload starts fresh; the data is the URL string, which
                    // UbefoneWebViewPresenter fills with urlToLoad.
                    mProgressBar?.setVisibility(View.VISIBLE)
                    mWebView?.clearHistory()
                    mWebView?.clearCache(true)
                    mWebView?.refreshUrl(event.getData() as String)
                }

                Events.ERROR_PAGE_LOADED ->
                {
                    // The data is HTML markup rendered in place of the current page.
                    mWebView!!.loadData(event.getData() as String, "text/html", "utf-8")
                }

                Events.PROMPT_FOR_CREDENTIALS ->
                {
                    // Credentials are needed, so control moves to the login screen.
                    mCoordinator.flow().goTo(ELoginScreenList.LOGIN_SCREEN)
                }
            }
        }
    }
}
