/*
 * Groups the presence, settings, accounts, license and presence-change-enabled dependencies behind
 * instance methods. Each method returns whatever BriaGraph holds at the moment of the call, with
 * no caching. A presenter that takes this object therefore always sees the current graph values.
 */
package com.lanvino.voip.ui.main.im

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.license.ILicenseCtrlActions
import com.lanvino.common.controller.presence.PresenceStatusChangeEnabledProvider
import com.lanvino.common.controller.presence.PresenceStatuses
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider

class ImStatusChangePresenterDependencies {

    /**
     * Every getter here follows the same pattern: a direct read of the matching BriaGraph
     * property.
     */
    fun getPresenceStatuses(): PresenceStatuses {
        return BriaGraph.presenceStatuses
    }

    fun getPresenceDataProvider(): ISimpleDataProvider<EPresenceStatus> {
        return BriaGraph.presenceDataProvider
    }

    fun getSettings(): Settings {
        return BriaGraph.settings
    }

    fun getAccountsController(): IAccounts {
        return BriaGraph.accounts
    }

    fun getLicenseController(): ILicenseCtrlActions {
        return BriaGraph.licenseController
    }

    fun getPresenceStatusChangeEnabledProvider(): PresenceStatusChangeEnabledProvider {
        return BriaGraph.presenceStatusChangeEnabledProvider
    }
}
