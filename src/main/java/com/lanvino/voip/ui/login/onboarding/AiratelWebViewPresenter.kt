/*
 * Onboarding web-view presenter that drives device registration. It starts registration through
 * the onboarding controller, reports whether registration is running or complete, and supplies the
 * error page URL from settings. Registration results and network changes become Events values.
 * Each callback only fires an event, and the screen decides which dialog to show and which page to
 * load.
 */
package com.lanvino.voip.ui.login.onboarding

import com.lanvino.common.controller.onboarding.OnboardingCtrl
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum

class AiratelWebViewPresenter : OnboardingWebViewPresenter() {

    /**
     * Both properties read BriaGraph on every access instead of caching a reference.
     */
    private val settings: ISettingsReader<ESetting>
        private get() = BriaGraph.settings
    private val onboardingCtrl: OnboardingCtrl
        private get() = BriaGraph.onboardingCtrl

    /**
     * Comes from the DeviceRegistrationFailedUrl setting and is loaded by the screen after a
     * failed registration.
     */
    internal fun getAiratelErrorPage(): String = settings.getStr(ESetting.DeviceRegistrationFailedUrl)


    internal fun isOnboardingInProgress() =  onboardingCtrl.isRegisterDeviceInProgress()
    internal fun isOnboardingComplete() =  onboardingCtrl.isRegisterDeviceComplete()
    /**
     * On failure only the error event is fired, which also dismisses the progress dialog, so the
     * error page stays; on success the dismiss event loads the normal page.
     */
    public override fun onRegisterDeviceResult(success: Boolean) {
        if (!success) {
            firePresenterEvent(AiratelWebViewPresenter.Events.SHOW_ERROR_MESSAGE)
        } else {
            firePresenterEvent(AiratelWebViewPresenter.Events.DISMISS_PROGRESS_DIALOG)
        }
    }

    /**
     * Connection type and mobile type are ignored, so any connection fires the same event.
     */
    public override fun onNetworkConnected(conType: INetworkObserver.ENetworkType, cellType: INetworkObserver.EMobileType) {
        firePresenterEvent(AiratelWebViewPresenter.Events.NETWORK_CONNECTED)
    }

    public override fun onNetworkDisconnected() {
        firePresenterEvent(AiratelWebViewPresenter.Events.NETWORK_DISCONNECTED)
    }

    internal fun registerAiratelDevice() {
        onboardingCtrl.registerDevice()
    }

    enum class Events : IPresenterEventTypeEnum {
        DISMISS_PROGRESS_DIALOG,
        SHOW_ERROR_MESSAGE,
        NETWORK_CONNECTED,
        NETWORK_DISCONNECTED,
    }
}
