/*
 * Registers itself as an accounts state observer on construction. It fans each channel state
 * change out to one of three PublishSubjects, picked by the runtime type of the state. Subscribers
 * see only changes made after they subscribe; the current state is not replayed. Changes to an
 * account's overall registration state are not published.
 */
package com.lanvino.common.util.rx

import android.content.Context
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager.RegistrationChannelId
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp.EXmppRegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp_jsonproxy.EXmppProxyRegistrationState
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * The registration state changes of the accounts' channels as streams, one per kind of channel:
 * each emits the account and the new state of its channel.
 */
class AccountRegistrationStateTracker(accounts: IAccounts, context: Context) : IAccountsStateObserver {

    /**
     * Pairs the account with its new SIP channel state, so one stream serves all accounts.
     */
    data class SipChannelAccountState(val account: Account, val state: ESipRegistrationState)

    data class XmppChannelAccountState(val account: Account, val state: EXmppRegistrationState)

    data class XmppProxyChannelAccountState(val account: Account, val state: EXmppProxyRegistrationState)

    /**
     * Declared before the init block, so the subjects exist before attachStateObserver can call
     * back into this object.
     */
    private val sipChannelSubject = PublishSubject.create<SipChannelAccountState>()
    private val xmppChannelSubject = PublishSubject.create<XmppChannelAccountState>()
    private val xmppProxyChannelSubject = PublishSubject.create<XmppProxyChannelAccountState>()

    val sipChannelObservable: Observable<SipChannelAccountState> = sipChannelSubject.serialize()
    val xmppChannelObservable: Observable<XmppChannelAccountState> = xmppChannelSubject.serialize()
    val xmppProxyChannelObservable: Observable<XmppProxyChannelAccountState> = xmppProxyChannelSubject.serialize()

    init {
        accounts.attachStateObserver(this)
    }

    /**
     * Only channel states are published, so nothing is emitted here.
     */
    override fun onStateChanged(account: Account, state: ERegistrationState) {
    }

    override fun onChannelStateChanged(account: Account, id: RegistrationChannelId, state: IRegistrationChannelState) {
        // The channel id is not passed on, and a state of any other type is dropped without an
        // emission.
        when (state) {
            is ESipRegistrationState -> sipChannelSubject.onNext(SipChannelAccountState(account, state))
            is EXmppRegistrationState -> xmppChannelSubject.onNext(XmppChannelAccountState(account, state))
            is EXmppProxyRegistrationState -> xmppProxyChannelSubject.onNext(XmppProxyChannelAccountState(account, state))
        }
    }
}
