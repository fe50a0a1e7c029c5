/*
 * Error consumer that drops any Throwable without logging or rethrowing it.
 */
package com.lanvino.common.controller.im.xmpp

import io.reactivex.functions.Consumer

private object ChatUpdaterErrorIgnorer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        // do nothing
    }
}
