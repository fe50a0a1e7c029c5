/*
 * Shutdown callback that calls destroy on any PhoneController, including the Genband variant.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.phone.PhoneController

object PhoneControllerDestroyer : (PhoneController) -> Unit {
    override fun invoke(controller: PhoneController) {
        controller.destroy()
    }
}
