/*
 * Shutdown callback that releases an OnboardingCtrl through its destroy method.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.onboarding.OnboardingCtrl

object OnboardingCtrlDestroyer : (OnboardingCtrl) -> Unit {
    override fun invoke(controller: OnboardingCtrl) {
        controller.destroy()
    }
}
