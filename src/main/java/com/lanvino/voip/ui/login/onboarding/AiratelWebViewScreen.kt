/*
 * Web-view screen for device-registration onboarding. It configures the web view, then either
 * shows a progress dialog while registration runs or loads the onboarding URL. Presenter events
 * switch between the progress dialog, the onboarding page, the configured error page and a loading
 * page. A reconnect either restores the page when registration is complete or starts registration
 * again.
 */
package com.lanvino.voip.ui.login.onboarding

import android.annotation.SuppressLint
import android.app.Dialog
import android.app.ProgressDialog
import android.graphics.Color
import android.os.Bundle
import android.support.annotation.MainThread
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.voip.R

@Layout(R.layout.onboarding_web_view_screen)
class AiratelWebViewScreen : OnboardingWebViewScreen<AiratelWebViewPresenter>() {
    companion object {
        /**
         * The same code must be used by showDialog, dismissDialog and createDialog so they refer
         * to one dialog.
         */
        private val DIALOG_PROGRESS = 13631623
    }

    override fun getPresenterClass(): Class<AiratelWebViewPresenter> = AiratelWebViewPresenter::class.java

    @SuppressLint("MissingSuperCall")
    @MainThread
    public override fun onCreate(savedInstanceState: Bundle?) {
        // The base onCreate is not called, hence the lint suppression, so web view setup happens
        // here. Each call is skipped silently if the view is null.
        mWebView?.setBackgroundColor(Color.TRANSPARENT)
        mWebView?.setWebViewListener(presenter)
        mWebView?.getSettings()?.setJavaScriptEnabled(true)
        mWebView?.getSettings()?.setDomStorageEnabled(true)
        mWebView?.clearCache(true)

        // While registration is already running, only the dialog is shown. The page loads later,
        // when DISMISS_PROGRESS_DIALOG arrives.
        if (presenter.isOnboardingInProgress()) {
            showDialog(DIALOG_PROGRESS)
        } else {
            mWebView?.loadUrl(presenter.urlToLoad)
        }
    }

    protected override fun createDialog(code: Int, args: Bundle?): Dialog? {
        if (code == DIALOG_PROGRESS) {
            // The dialog is indeterminate and not cancelable, so the user cannot close it while
            // registration runs.
            return ProgressDialog.show(getActivity(),
                    getString(R.string.tSingleLoggedInPush),
                    getString(R.string.tPushRegisteringMessage),
                    true, false)
        }
        return super.createDialog(code, args)
    }

    public override fun onPresenterEvent(event: PresenterEvent) {
        // The base screen handles the event first, then Airatel events are handled below.
        super.onPresenterEvent(event)
        if (event.type is AiratelWebViewPresenter.Events) {
            when (event.type as AiratelWebViewPresenter.Events) {
                AiratelWebViewPresenter.Events.DISMISS_PROGRESS_DIALOG -> {
                    dismissDialog(DIALOG_PROGRESS)
                    mWebView?.loadUrl(presenter.urlToLoad)
                }

                AiratelWebViewPresenter.Events.SHOW_ERROR_MESSAGE -> {
                    dismissDialog(DIALOG_PROGRESS)
                    toastLong(R.string.tRegistrationError)
                    mWebView?.loadUrl(presenter.getAiratelErrorPage())
                }

                // On reconnect, a completed registration just restores the onboarding page.
                // Otherwise registration restarts and the dialog stays until a result event
                // arrives.
                AiratelWebViewPresenter.Events.NETWORK_CONNECTED -> if (presenter.isOnboardingComplete()) {
                    dismissDialog(DIALOG_PROGRESS)
                    mWebView?.loadUrl(presenter.urlToLoad)
                }
                else {
                    presenter.registerAiratelDevice()
                    showDialog(DIALOG_PROGRESS)
                }

                AiratelWebViewPresenter.Events.NETWORK_DISCONNECTED -> {
                    dismissDialog(DIALOG_PROGRESS)
                    // Without a network, the loading page replaces the onboarding URL.
                    mWebView?.loadUrl(presenter.loadingPage)
                    toastShort(R.string.tNoDataNetworkAvailable)
                }
                else -> {}
            }
        }
    }
}
