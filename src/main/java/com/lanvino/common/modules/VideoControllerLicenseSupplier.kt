/*
 * Supplies BriaGraph's license controller as ILicenseCtrlActions, reading it on each get; the
 * override narrows the return type to LicenseController.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.license.ILicenseCtrlActions
import com.lanvino.common.controller.license.LicenseController
import com.lanvino.common.javashims.JavaSupplier

internal object VideoControllerLicenseSupplier : JavaSupplier<ILicenseCtrlActions> {
  override fun get(): LicenseController = BriaGraph.licenseController
}
