/*
 * Onboarding web-view presenter for the CircuitID screen, adding nothing.
 */
package com.lanvino.voip.ui.login.onboarding

open class CircuitIDWebViewPresenter : OnboardingWebViewPresenter()
