/*
 * Base presenter for onboarding web views: it supplies the start and failure pages, handles web
 * view callbacks, onboarding results and network changes, and starts provisioning login from
 * stored credentials. Observers are attached to the onboarding controller and network module in
 * onCreate and detached in onDestroy, so those callbacks arrive only while the presenter lives.
 * The screen is updated through presenter events. LOADING_FINISHED fires when a page finishes.
 * ERROR_PAGE_LOADED carries the failure HTML on a page error or network loss.
 * PROMPT_FOR_CREDENTIALS fires when a completed registration must go through the login screen. By
 * default no URL is intercepted, and subclasses override shouldOverrideUrlLoading for that.
 */
package com.lanvino.voip.ui.login.onboarding

import android.support.annotation.MainThread
import android.support.annotation.RawRes
import android.text.TextUtils

import com.lanvino.common.controller.onboarding.OnboardingCtrl
import com.lanvino.common.controller.provisioning.core.IProvisioning
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.ui.webview.IWebViewListener
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.LocalString
import com.lanvino.common.util.Log
import com.lanvino.common.util.http.HttpRequestParams
import com.lanvino.voip.R

import java.io.IOException

open class OnboardingWebViewPresenter() : AbstractPresenter(), IWebViewListener, OnboardingCtrl.IObserver, INetworkObserver {
    private var mNetworkModule: NetworkModule? = null

    private val settings: ISettingsReader<ESetting>
        get() = BriaGraph.settings

    private val onboardingCtrl: OnboardingCtrl
        get() = BriaGraph.onboardingCtrl

    private val provisioning: IProvisioning
        get() = BriaGraph.provisioning

    /**
     * Reads the onboarding page setting and resolves it through LocalString branding on every
     * access, so a changed setting takes effect on the next load.
     */
    val urlToLoad: String
        get() {
            val onboardingPageUrl = settings.getStr(ESetting.UrlToOnboardingWebPage)
            return LocalString.getBrandedString(context, onboardingPageUrl)
        }

    val loadingPage: String
        get() = getString(R.string.LocalConnectingHtmlPage)

    /**
     * The raw resource is read again on every access, and the page is empty if reading fails.
     */
    val failedPage: String
        get() = getResourcePage(R.raw.onboarding_failedtoconnect)

    enum class Events : IPresenterEventTypeEnum {
        LOADING_FINISHED, REFRESH_URL, ERROR_PAGE_LOADED, PROMPT_FOR_CREDENTIALS
    }

    @MainThread
    override fun onCreate() {
        super.onCreate()
        mNetworkModule = BriaGraph.networkModule
        onboardingCtrl.getObservable().attachWeakObserver(this)
        mNetworkModule?.attachWeakObserver(this)
    }

    @MainThread
    override fun onDestroy() {
        super.onDestroy()
        onboardingCtrl.getObservable().detachObserver(this)
        mNetworkModule?.detachObserver(this)
    }

    /**
     * Returns true for any connection type other than NONE; it queries the graph directly rather
     * than the field set in onCreate.
     */
    internal fun networkAvailable(): Boolean {
        return BriaGraph.networkModule.connectionType != INetworkObserver.ENetworkType.NONE
    }

     override fun handleHTTPAuth(aUrl: String): HttpRequestParams? {
        // HTTP authentication is not handled here
        return null
    }

    override fun shouldOverrideUrlLoading(aUrl: String): Boolean {
        return false
    }

    override fun onRedirect(aUrl: String) {
        //do nothing
    }

    override fun onPageLoadProgress(progress: Int) {
        //do nothing
    }

    override fun onPageStarted(url: String) {
        //do nothing
    }

    override fun onPageFinished(url: String, title: String) {
        firePresenterEvent(Events.LOADING_FINISHED)
    }

    override fun onPageError(): Boolean {
        debug("[Onboarding] onPageError()")
        // The failure page is built as offloaded work. An empty page sends no event, and returning
        // true reports the error as handled here.
        offloadLightWork(Runnable {
            if (!TextUtils.isEmpty(failedPage)) {
                firePresenterEvent(Events.ERROR_PAGE_LOADED, failedPage)
            }
        })
        return true
    }

    /**
     * Decodes the resource bytes with the platform default charset; on IOException the error is
     * logged and an empty string is returned.
     */
    private fun getResourcePage(@RawRes rawRes: Int): String {
        var page = ""
        try {
            resources.openRawResource(rawRes).use { `is` ->
                val b = ByteArray(`is`.available())
                `is`.read(b)

                page = String(b)
            }
        } catch (e: IOException) {
            Log.e(TAG, "[Onboarding] getErrorPage(): Unable to get the error page.", e)
        }

        return page
    }

    fun attemptToLogIn(): Boolean {
        val userName = settings.getStr(ESetting.ProvisioningUsername)
        val password = settings.getStr(ESetting.ProvisioningPassword)
        val serverURL = settings.getStr(ESetting.ProvisioningServerUrl)

        // All three stored values must be non-empty. Otherwise nothing is sent, and the values are
        // logged with a non-empty password masked.
        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(serverURL)) {
            provisioning.logIn(userName, password, serverURL)
            return true
        }

        debug("[Onboarding] attemptToLogIn(): Parameters missing. \nUsername: " + userName + "\nPassword: " + (if (TextUtils.isEmpty(password)) password else "***") + "\nServer URL: " + serverURL)
        return false
    }

    override fun onRegisterDeviceResult(result: Boolean) {
        if (result) {
            // A failed registration is ignored. On success the controller decides between
            // prompting for credentials and logging in with stored values.
            if (onboardingCtrl.forceLoginScreenOnCompletedOnboarding()) {
                firePresenterEvent(Events.PROMPT_FOR_CREDENTIALS)
            } else {
                attemptToLogIn()
            }
        }
    }

    override fun onNetworkConnected(conType: INetworkObserver.ENetworkType, cellType: INetworkObserver.EMobileType) {
    }

    override fun onNetworkDisconnected() {
        firePresenterEvent(Events.ERROR_PAGE_LOADED, failedPage)
    }

    /**
     * Checks only username and password, not the server URL that attemptToLogIn also requires, and
     * it returns either true or false, never null.
     */
    fun canToTryLogin(): Boolean? {
        val userName = Settings.get(context).getStr(ESetting.ProvisioningUsername)
        val password = Settings.get(context).getStr(ESetting.ProvisioningPassword)
        return !TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)
    }

    companion object {

        private val TAG = "OnboardingWebViewPresenter"
    }
}
