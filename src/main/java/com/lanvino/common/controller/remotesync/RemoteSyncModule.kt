/*
 * Base for a sync module that picks its own accounts through isCorrect and reports to observers on
 * three streams: state, errors and a completed-sync signal. Subclasses push events through the
 * protected notify methods. Connection queries for the accounts this module accepts are answered
 * by RemoteSyncConnectionManager.
 */
package com.lanvino.common.controller.remotesync

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.remotesync.connection.RemoteSyncConnectionManager
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.CrashInDebug

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

abstract class RemoteSyncModule {

    protected abstract val TAG: String
    /**
     * A BehaviorSubject replays the latest state to each new subscriber, while error and synced
     * are PublishSubjects, so late subscribers miss earlier events.
     */
    private val stateSubject: BehaviorSubject<ERemoteSyncState> = BehaviorSubject.create()

    val state: Observable<ERemoteSyncState> = stateSubject.hide()

    private val errorSubject: PublishSubject<Pair<String, String>> = PublishSubject.create()

    val error: Observable<Pair<String, String>> = errorSubject.hide()

    private val syncedSubject: PublishSubject<Any> = PublishSubject.create()

    val synced: Observable<Any> = syncedSubject.hide()

    /** Whether this module handles sync connections for the given account's type. */
    protected abstract fun Account.isCorrect(): Boolean

    fun areAllAccountsConnected(): Boolean {
        return RemoteSyncConnectionManager.areAllConnected(getAllSyncableAccounts())
    }

    fun isConnected(account: Account): Boolean {
        // An account of another type is reported through CrashInDebug and counts as not connected,
        // without asking the connection manager.
        if (!account.isCorrect()) {
            CrashInDebug.with(TAG, "Wrong sync module! This RemoteSyncModule dose not create connections for this ${account.type} account type.")
            return false
        }
        return RemoteSyncConnectionManager.isConnected(account)
    }

    fun enabledSyncAccountsPresent(): Boolean {
        // False when this module accepts no account at all.
        return getAllSyncableAccounts().any { it.state != ERegistrationState.Unregistered }
    }

    protected open fun notifyStateChanged(newState: ERemoteSyncState) {
        stateSubject.onNext(newState)
    }

    protected fun notifyErrorOccurred(error: Pair<String, String>) {
        errorSubject.onNext(error)
    }

    protected fun notifySynced() {
        // The value 1 carries no meaning; subscribers only react to the emission.
        syncedSubject.onNext(1)
    }


    private fun getAllSyncableAccounts(): List<Account> {
        return BriaGraph.accounts.getAccounts(IAccountsFilter { it.isCorrect() })
    }

}
