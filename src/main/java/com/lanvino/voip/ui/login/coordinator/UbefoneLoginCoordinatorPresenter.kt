/*
 * Narrows the base login coordinator's provisioning handling in two ways. Server errors whose
 * message contains "Limit Reached" are dropped. A fall to logged-out after the last stored request
 * finished successfully becomes an onboarding trigger, with a flag set in the event bundle. Every
 * other error and state change goes to the base class unchanged.
 */
package com.lanvino.voip.ui.login.coordinator

import android.os.Bundle
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.provisioning.core.ProvisioningError
import com.lanvino.common.controller.provisioning.core.ProvisioningRequest
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.ProvisioningRequestInfo
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph

class UbefoneLoginCoordinatorPresenter : LoginCoordinatorPresenter() {
    
        public override fun onProvisioningError(error: ProvisioningError) {
        if (error.error === ProvisioningError.EError.ErrorFromServer) {
            val message = error.message
            // The match is a case-sensitive substring check. Only ErrorFromServer errors are
            // checked, so other error kinds with the same text still reach the base handler.
            if (message.contains("Limit Reached")) {
                // ignore the server's limit reached error
                return
            }
        }

        super.onProvisioningError(error)
    }

    public override fun onProvisioningStateChanged() {
        val state = BriaGraph.provisioning.getLoginState()
        // Reads the last successful provisioning request stored in settings. Its state, together
        // with the current login state, picks the branch below.
        val lastSuccessProvReq = Settings.get(context)
                .getObject<ProvisioningRequestInfo>(ESetting.ProvisioningLastSuccessRequest, ProvisioningRequestInfo::class.java)
        debug("onProvisioningLoginStateChanged() called with: loginState = [$state]")
        if (lastSuccessProvReq.state == ProvisioningRequest.ERequestState.FinishedSuccess
                && state == EProvisioningState.LoggedOut) {
            // logged out after a successful request: device activation limit reached
            val bundle = Bundle()
            bundle.putBoolean("Device Activation Limit Reached", true)
            // The base onProvisioningStateChanged is not called on this branch, so its default
            // reaction to LoggedOut does not run.
            firePresenterEvent(LoginCoordinatorPresenter.LoginCoordinatorEvents.TRIGGER_ONBOARDING, bundle)
        } else {
            super.onProvisioningStateChanged()
        }
    }
}
