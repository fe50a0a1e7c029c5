/*
 * Shutdown callback that tears down a LicenseController by calling its destroy method.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.license.LicenseController

object LicenseControllerDestroyer : (LicenseController) -> Unit {
    override fun invoke(controller: LicenseController) {
        controller.destroy()
    }
}
