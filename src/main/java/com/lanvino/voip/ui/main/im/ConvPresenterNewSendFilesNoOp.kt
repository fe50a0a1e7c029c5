/*
 * A Runnable whose run does nothing, for places where an action is required.
 */
package com.lanvino.voip.ui.main.im

internal object ConvPresenterNewSendFilesNoOp : Runnable {
    override fun run() { // NOOP
    }
}
