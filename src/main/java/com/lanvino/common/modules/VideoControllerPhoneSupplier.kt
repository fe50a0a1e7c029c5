/*
 * Supplies BriaGraph's phone controller as IPhoneCtrlEvents, reading it on each get and narrowing
 * the return type to PhoneController.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.phone.IPhoneCtrlEvents
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.javashims.JavaSupplier

internal object VideoControllerPhoneSupplier : JavaSupplier<IPhoneCtrlEvents> {
  override fun get(): PhoneController = BriaGraph.phoneCtrl
}
