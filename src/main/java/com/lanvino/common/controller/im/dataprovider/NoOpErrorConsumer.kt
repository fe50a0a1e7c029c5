package com.lanvino.common.controller.im.dataprovider

import io.reactivex.functions.Consumer

/**
 * Empty implementation of the consumer for RxJava subscribe call (prevents exceptions).
 */
internal object NoOpErrorConsumer : Consumer<Throwable> {
    /**
     * Errors are dropped so a failing stream does not raise an unhandled Rx error.
     */
    override fun accept(throwable: Throwable?) = Unit
}
