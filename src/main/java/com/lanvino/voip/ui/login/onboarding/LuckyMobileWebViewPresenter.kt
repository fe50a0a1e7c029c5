/*
 * Intercepts navigation inside the onboarding web view for two custom URL schemes and turns those
 * links into app actions instead of page loads. A provisioning-scheme link carries credentials and
 * an optional server URL, which are saved to settings and passed to provisioning login. A
 * web-view-scheme link asks the screen to redirect, hands a URL to an outside viewer, or asks the
 * screen to reload the start page. Returning true tells the web view the link was consumed, and
 * false lets it load normally.
 */
package com.lanvino.voip.ui.login.onboarding

import android.content.Intent
import android.net.Uri

import com.lanvino.common.controller.provisioning.core.IProvisioning
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum

class LuckyMobileWebViewPresenter : OnboardingWebViewPresenter(){
companion object {
    internal val PROV_SCHEME = "luckyprov"
    internal val WEBVIEW_SCHEME = "luckymobile"
    internal val OPEN_URL = "open_url"

    internal val PROV_SERVER_URL = "url"
    internal val RESTART = "restart"
    internal val REDIRECT = "redirect"
}

    private val settings: ISettings<ESetting>
        get() = BriaGraph.settings

    private val provisioning: IProvisioning
        get() = BriaGraph.provisioning

    override fun shouldOverrideUrlLoading(aUrl : String): Boolean {
        debug("Lucky shouldOverrideUrlLoading Url: " + aUrl)
        val uri = Uri.parse(aUrl)
        if(null!=uri && null!=uri.scheme){
            val scheme = uri.scheme
            if(scheme == PROV_SCHEME){
                val username = uri.getQueryParameter("username")
                val password = uri.getQueryParameter("password")
                // The stored server URL is the fallback, and a non-empty url parameter replaces it
                // in settings so later logins reuse it.
                val savedServerUrl = settings.getStr(ESetting.ProvisioningServerUrl)
                var serverUrl : String? = uri.getQueryParameter(PROV_SERVER_URL)
                if(null == serverUrl || serverUrl.isEmpty()) {
                    serverUrl = savedServerUrl
                } else {
                    settings.set(ESetting.ProvisioningServerUrl,serverUrl)
                }
                debug("[Lucky Onboarding]: Scheme: " + scheme + " Username: " + username + " Password: " + (if (password.isNullOrEmpty()) password else "***") + "  Server URL: " + serverUrl)
                // Login happens only when both username and password are non-empty; otherwise
                // false is returned and the link falls through to the web view.
                if (null != username && username.isNotEmpty() && null!= password && password.isNotEmpty()) {
                    settings.set(ESetting.ProvisioningUsername, username!!)
                    settings.set(ESetting.ProvisioningPassword, password!!)
                    settings.set(ESetting.ProvisioningRememberPassword, true)
                    provisioning.logIn(username!!, password!!, serverUrl)
                    return true
                } else {
                    return false
                }
            } else if(WEBVIEW_SCHEME == scheme){
               val openUrl = uri.getQueryParameter(OPEN_URL)
                val redirect = uri.getQueryParameter(REDIRECT)
                if ( null!= redirect && redirect!!.isNotEmpty() ) {
                    firePresenterEvent(Events.REDIRECT_URL, redirect)
                    return true
                } else if ( null!= openUrl && openUrl!!.isNotEmpty() ) {
                    val uri = Uri.parse(openUrl)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    // The target opens through an implicit view intent, so it leaves the web view
                    // for whichever activity handles it.
                    context.startActivity(intent)
                    return true
                }else if(aUrl!!.contains(RESTART)){
                    firePresenterEvent(Events.GO_START_PAGE)
                    return true
                }

            }
        }
        return false
    }

    enum class Events : IPresenterEventTypeEnum {
        GO_START_PAGE,
        REDIRECT_URL
    }
}
