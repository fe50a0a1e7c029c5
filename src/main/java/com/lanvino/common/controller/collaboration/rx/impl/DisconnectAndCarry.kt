/*
 * Used with Single.compose, it turns a Single of EventHolder into a Single of the bare value.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import com.lanvino.common.controller.collaboration.rx.entities.EventHolder
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.SingleTransformer

/**
 * Disconnects the account a result came from and then hands on the result alone.
 */
class DisconnectAndCarry<T>(private val api: ReactiveCollabApiImpl) : SingleTransformer<EventHolder<T>, T> {
    /**
     * flatMap waits on the Single that disconnectAccount returns, so the value arrives only once
     * that succeeds, and an error from it replaces the value.
     */
    override fun apply(upstream: Single<EventHolder<T>>): SingleSource<T> =
            upstream.flatMap { holder -> api.disconnectAccount(holder.accountId, holder.data) }
}
