/*
 * Base class for every wizard screen, binding its presenter type and holding two shared float
 * alpha levels.
 */
package com.lanvino.voip.ui.wizard.screens

import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.screens.AbstractScreen

abstract class AbstractWizardScreen<Presenter : AbstractPresenter> : AbstractScreen<Presenter>() {
    companion object {
        val FULL_ALPHA = 1.0f
        val FADED_ALPHA = 0.6f
    }
}
