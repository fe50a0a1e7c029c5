/*
 * Swallows every error passed to it, so subscriptions using it as their error callback never
 * report failures.
 */
package com.lanvino.common.controller.im.v2

import io.reactivex.functions.Consumer

internal object IgnoreErrorConsumer : Consumer<Throwable> {
  override fun accept(t: Throwable?) {}
}
