/*
 * Keeps the list of presence statuses a user may choose from. The list is rebuilt from two feature
 * settings and from whether any account is active for IM. It is computed once during construction.
 * After that it is recomputed whenever an account's registration state or the set of accounts
 * changes, through an observer attached in init; shutdown detaches that observer. Observers
 * registered on observable are told only when a recomputed list differs from the previous one.
 * Settings are read on every recompute, but a settings change by itself triggers no recompute.
 */
package com.lanvino.common.controller.presence

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.SyncObservableDelegate

class PresenceStatuses(private val settings: ISettingsReader<ESetting>,
                       private val accountsController: IAccounts)
{
    /**
     * Implementers learn that list has new contents and should read it again.
     */
    interface IPresenceStatusesObserver
    {
        fun onPresenceListUpdated()
    }

    /**
     * A single stateless action handed to notifyObservers, which runs it once for each observer.
     */
    private object UpdatePresenceStatusesAction : INotificationAction<IPresenceStatusesObserver>
    {
        override fun execute(observer: IPresenceStatusesObserver) = observer.onPresenceListUpdated()
    }

    /**
     * Each update assigns a new list instead of changing this one, so a list already returned by
     * list keeps its contents.
     */
    private var mPresenceStatuses = listOf<EPresenceStatus>()
    private val mObservable = SyncObservableDelegate<IPresenceStatusesObserver>()
    /**
     * One object acts as both state and change observer, so the same instance is attached and
     * detached in both roles.
     */
    private val mAccountsObserver = object : IAccountsChangeObserver, IAccountsStateObserver
    {
        override fun onStateChanged(account: Account, state: ERegistrationState) = updatePresenceStatuses()
        override fun onAccountsChanged(changes: AccountsChangeInfo?) = updatePresenceStatuses()
        // Channel-level changes are ignored; only account state and account-set changes affect the
        // list.
        override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId, state: IRegistrationChannelState) {}
    }

    init
    {
        // This runs before the observers are attached and before anyone can subscribe to
        // mObservable, so any notification from this first computation reaches no one.
        updatePresenceStatuses()

        accountsController.attachStateObserver(mAccountsObserver)
        accountsController.attachChangeObserver(mAccountsObserver)
    }

    /**
     * After this call the list stays at its last value until a new instance is created.
     */
    fun shutdown()
    {
        accountsController.detachStateObserver(mAccountsObserver)
        accountsController.detachChangeObserver(mAccountsObserver)
    }

    val list: List<EPresenceStatus> get() = mPresenceStatuses

    val observable: IObservable<IPresenceStatusesObserver>
        get() = mObservable

    private fun updatePresenceStatuses()
    {
        // The checks go in order of priority: the Genband feature wins over passive presence,
        // which wins over the offline check. For example, with both flags on, the seven-entry
        // Genband list is used.
        val isGenbandMode = settings.getBool(ESetting.FeatureGenband)
        val isAccountsPassive = settings.getBool(ESetting.FeaturePassivePresence)
        // True when no account passes the ACTIVE_IM filter.
        val areAllAccountsOffline = accountsController.getAccounts(AccountsFilter.ACTIVE_IM).isEmpty()

        // The old list is kept so the rebuilt one can be compared against it below.
        val prevPresenceStatuses = mPresenceStatuses
        if (isGenbandMode)
        {
            mPresenceStatuses = listOf(
                EPresenceStatus.Connected,
                EPresenceStatus.Away,
                EPresenceStatus.OutToLunch,
                EPresenceStatus.Busy,
                EPresenceStatus.OnVacation,
                EPresenceStatus.DoNotDisturb,
                EPresenceStatus.AppearOffline)
        }
        else if (isAccountsPassive)
        {
            mPresenceStatuses = listOf(
                EPresenceStatus.Available,
                EPresenceStatus.Away,
                EPresenceStatus.Busy,
                EPresenceStatus.DoNotDisturb,
                EPresenceStatus.AppearOffline)
        }
        else if (areAllAccountsOffline)
        {
            // all accounts offline, deny change to Busy
            mPresenceStatuses = listOf(EPresenceStatus.Offline, EPresenceStatus.DoNotDisturb)
        }
        else
        {
            // Only this default list offers OnThePhone.
            mPresenceStatuses = listOf(
                EPresenceStatus.Available,
                EPresenceStatus.Away,
                EPresenceStatus.Busy,
                EPresenceStatus.DoNotDisturb,
                EPresenceStatus.OnThePhone,
                EPresenceStatus.AppearOffline)
        }

        // Notify interested parties if list has changed.
        if (prevPresenceStatuses != mPresenceStatuses)
        {
            // List equality compares elements in order, so repeated state changes that yield the
            // same statuses send nothing. The same statuses in a different order would still count
            // as a change.
            mObservable.notifyObservers(UpdatePresenceStatusesAction)
        }
    }
}
