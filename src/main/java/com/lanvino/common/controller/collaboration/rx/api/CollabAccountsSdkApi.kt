/*
 * Declares the SDK account operations the Rx layer works through. Accounts are named by the Int
 * that createAccount returns. Enabling, disabling and observing all yield the same state change
 * event type, which the filters in the impl package sort by state.
 */
package com.lanvino.common.controller.collaboration.rx.api

import com.rendator.sdk.SipVccsAccountApi
import com.rendator.sdk.pb.VccsAccount.VccsAccountSettings
import com.rendator.sdk.pb.VccsAccount.VccsAccountStateChangedEvent
import io.reactivex.Observable

/**
 * The SDK's collaboration accounts: created, configured, enabled and disabled, with their state
 * changes as a stream. Without [immediate], enabling and disabling happen when the stream is
 * subscribed to.
 */
interface CollabAccountsSdkApi {
    fun createAccount(): Int
    fun enableAccount(id: Int, immediate: Boolean = false): Observable<VccsAccountStateChangedEvent>
    fun disableAccount(id: Int, immediate: Boolean = false): Observable<VccsAccountStateChangedEvent>
    fun observeAccounts(): Observable<VccsAccountStateChangedEvent>
    fun updateAccount(id: Int, settings: VccsAccountSettings): Boolean
    fun deleteAccount(id: Int): Boolean
    fun parseUrl(url: String): SipVccsAccountApi.CrackVCCSURLResult?
}
