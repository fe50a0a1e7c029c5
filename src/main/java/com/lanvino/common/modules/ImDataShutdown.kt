/*
 * Ignores the instance it receives and calls ImData.destroyInstance instead.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.im.ImData

internal object ImDataShutdown : (ImData) -> Unit {
    override fun invoke(controller: ImData) {
        ImData.destroyInstance()
    }
}
