/*
 * Error consumer that drops every Throwable it receives without logging it.
 */
package com.lanvino.common.controller.im.xmpp

import io.reactivex.functions.Consumer

private object ChatRemoverErrorIgnorer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        // do nothing
    }
}
