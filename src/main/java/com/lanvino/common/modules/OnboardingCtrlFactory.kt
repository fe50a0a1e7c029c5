/*
 * Creates an OnboardingCtrl from application, settings and the push message observable, and
 * registers OnboardingCtrlDestroyer to destroy it at shutdown.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.onboarding.OnboardingCtrl

object OnboardingCtrlFactory : () -> OnboardingCtrl {
    override fun invoke(): OnboardingCtrl = BriaGraph.registerForShutdown(
        OnboardingCtrl(BriaGraph.application, BriaGraph.settings, PushMessageDispatcher.observable),
        OnboardingCtrlDestroyer
    )
}
