/*
 * Keeps the user's own presence, recalculates it from settings, account registration and phone
 * state, and publishes it to XMPP accounts and observers. Construction builds cached boolean
 * streams for "a SIP account is registered", "a presence-capable account is registered" and "DnD
 * is allowed" (the OR of the two). These are combined with the IM presence setting and the phone
 * state, run through calcPresence, and passed to updatePresence unless passive presence is
 * enabled. updatePresence publishes to active XMPP accounts, replaces mPresence, and then notifies
 * IObserver before IObserver2. Manual updates are also saved to the repository, while incoming
 * passive presence skips publishing.
 */
package com.lanvino.common.controller.presence

import android.text.TextUtils
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.phone.IPhoneCtrlEvents
import com.lanvino.common.controller.phone.PhoneStateRxObservable
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.rx.AccountRegistrationStateTracker
import com.lanvino.common.util.rx.BoolSettingRxObservable
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

/**
 * Construction subscribes to the streams and attaches the account observers at once. The instance
 * keeps reacting to account and phone changes until shutdown is called.
 */
class OwnPresenceManager(
    private val settings: Settings,
    private val accounts: IAccounts,
    private val ownPresenceRepository: OwnPresenceRepository,
    private val presenceStatuses: PresenceStatuses,
    private val accountRegistrationStateTracker: AccountRegistrationStateTracker
) {

    /**
     * Listeners that receive (new, previous) presence pairs; within each update they are notified
     * before mObservers2.
     */
    private val mObservers = SyncObservableDelegate<IObserver>()
    /**
     * Listeners that receive the new presence together with the SourceOfChange that produced it.
     */
    private val mObservers2 = SyncObservableDelegate<IObserver2>()

    /**
     * Tells IObserver2 listeners whether a presence came from updateAndSavePresence, from the
     * calculated stream, or from handleIncomingPassivePresence.
     */
    enum class SourceOfChange {
        ManualUpdate,
        Calculated,
        IncomingPassivePresence
    }

    /**
     * Set in init before any stream is built, so calcPresence and the state observer can read it.
     * Only updatePresence and handleIncomingPassivePresence replace it.
     */
    private lateinit var mPresence: OwnPresence

    /**
     * Emits a dummy 0 whenever a SIP account's IsIMPresence setting changes, which forces the
     * presence-capable account count to be recalculated.
     */
    private val mAccountIMPresenceSubject = PublishSubject.create<Int>()
    private val mAccountsChangeObserver: IAccountsChangeObserver = object : IAccountsChangeObserver {
        override fun onAccountsChanged(info: AccountsChangeInfo) {
            //fire event on onAccountsChanged when some PresenceSettings change for Sip accounts
            for (acc in info.getUpdatedAccounts()) {
                // Only SIP accounts matter here, because PresenceAccountFilter reads IsIMPresence
                // only for SIP accounts.
                if (acc.getType() == EAccountType.Sip) {
                    val changedSettings = info.getChangedSettings(acc)
                    if (changedSettings.contains(EAccountSetting.IsIMPresence)) {
                        mAccountIMPresenceSubject.onNext(0)
                    }
                }
            }
        }
    }

    private val mAccountsStateObserver: IAccountsStateObserver = object : IAccountsStateObserver {
        override fun onStateChanged(
            account: Account,
            state: ERegistrationState
        ) {
            // On any registration-state change of an XMPP account that can perform XMPP
            // operations, the current presence is published again to that account.
            if (account.type == EAccountType.Xmpp && account.canPerformXmppOperations()) {
                publishXmppPresence(account, mPresence)
            }
        }

        // Channel-level changes are ignored.
        override fun onChannelStateChanged(
            account: Account,
            channel: AbstractRegistrationManager.RegistrationChannelId,
            state: IRegistrationChannelState
        ) {
        }
    }

    /**
     * These fields are nullable only in their declared type; init assigns all of them, which is
     * why the later !! uses are needed.
     */
    private var mImpsSettingRxObservable: BoolSettingRxObservable? = null

    private var mASipAccountIsRegisteredObservable: Observable<Boolean>? = null
    private var mAnAccountSupportingPresenceIsRegisteredObservable: Observable<Boolean>? = null
    private var mCanChangeToDnDStatusObservable: Observable<Boolean>? = null
    /**
     * Subscription that drives automatic presence updates; shutdown disposes it.
     */
    private var mCalculatedPresenceDisposable: Disposable? = null

    init {
        // The starting presence is the branded online status with an empty note. It is replaced by
        // the saved presence when the repository has one.
        var presence = OwnPresence(
            EPresenceStatus.getBrandedOnlineStatus(settings), ""
        )
        val presenceFromSettings = ownPresenceRepository.presenceFromSettings
        if (presenceFromSettings.hasValue) {
            presence = presenceFromSettings.value
        }
        mPresence = presence
        mImpsSettingRxObservable = BoolSettingRxObservable(this.settings, ESetting.ImPresence)
        // True while at least one SIP account is registered. Only SIP channel transitions to
        // Registered or Unregistering trigger a recount, and startWith(0) forces an initial count.
        // replay(1).autoConnect(0) connects at once and caches the latest value for later
        // subscribers and for blockingFirst.
        mASipAccountIsRegisteredObservable = accountRegistrationStateTracker.sipChannelObservable
            .filter(SipRegisteredPredicate)
            .map(SipStateToSignal)
            .startWith(0)
            .map { accounts.getAccounts(SipRegisteredAccountFilter).size > 0}
            .distinctUntilChanged()
            .doOnNext(LogSipRegisteredExists)
            .replay(1)
            .autoConnect(0)
        // True while PresenceAccountFilter passes any account. Any SIP, XMPP or XMPP-proxy channel
        // event, or an IsIMPresence change, triggers a recount on the computation scheduler. The
        // 100 ms debounce collapses bursts: three events 30 ms apart produce a single recount 100
        // ms after the last one.
        mAnAccountSupportingPresenceIsRegisteredObservable = Observable.merge(
                accountRegistrationStateTracker.sipChannelObservable.map(SipChannelToSignal),
                accountRegistrationStateTracker.xmppChannelObservable.map(XmppChannelToSignal),
                accountRegistrationStateTracker.xmppProxyChannelObservable.map(XmppProxyChannelToSignal),
                mAccountIMPresenceSubject
            )
            .startWith(0)
            .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
            .map{ accounts.getAccounts(PresenceAccountFilter).size > 0}
            .distinctUntilChanged()
            .doOnNext(LogPresenceAccountExists)
            .replay(1)
            .autoConnect(0)
        // DnD is allowed when either flag is true. combineLatest emits only once both streams have
        // a value, and the first value of the presence-capable stream arrives only after its 100
        // ms debounce.
        mCanChangeToDnDStatusObservable = Observable.combineLatest(
                mAnAccountSupportingPresenceIsRegisteredObservable!!,
                mASipAccountIsRegisteredObservable!!,
                PresenceOrCombiner()
        )
            .distinctUntilChanged()
            .doOnNext(LogCanChangeToDnd)
            .replay(1)
            .autoConnect(0)
        // Recalculates presence whenever any of the four inputs changes, but only after all four
        // have emitted. mPresence is read at calculation time, so the in-call rule sees the
        // presence that was last applied. distinctUntilChanged uses OwnPresence equality to drop
        // repeated results.
        mCalculatedPresenceDisposable = Observables.combineLatest(
                mImpsSettingRxObservable!!.observable.doOnNext(LogImpsSettings),
                mAnAccountSupportingPresenceIsRegisteredObservable!!,
                mCanChangeToDnDStatusObservable!!,
                PhoneStateRxObservable.getObservable()
            ) { imPresenceSetting, anAccountSupportingPresenceIsRegistered, canChangeToDnDStatus, phoneState ->
                calcPresence(
                    mPresence,
                    imPresenceSetting,
                    anAccountSupportingPresenceIsRegistered,
                    canChangeToDnDStatus,
                    phoneState
                )
            }
            .distinctUntilChanged()
            .doOnNext(LogCalculatedPresence)
            .subscribe(
                { presence: OwnPresence ->
                    if (!this.settings.getBool(ESetting.FeaturePassivePresence)) {
                        // When passive presence is enabled, calculated values are only logged.
                        // Presence then changes only through updateAndSavePresence or
                        // handleIncomingPassivePresence.
                        updatePresence(
                            presence,
                            SourceOfChange.Calculated
                        )
                    }
                }, LogPresenceError
            )
        // Both observers are attached last; shutdown detaches both.
        accounts.attachChangeObserver(mAccountsChangeObserver)
        accounts.attachStateObserver(mAccountsStateObserver)
    }

    /**
     * Detaches both account observers and disposes only the calculated-presence subscription.
     */
    fun shutdown() {
        accounts.detachChangeObserver(mAccountsChangeObserver)
        accounts.detachStateObserver(mAccountsStateObserver)
        mCalculatedPresenceDisposable?.dispose()
    }

    /**
     * Checks rules in priority order. If the IM presence setting is off, the result is Unknown. If
     * no presence-capable account is registered, the result is Offline, or the saved DoNotDisturb
     * when DnD is allowed. If the phone is in a call, the app manages presence, and the current
     * presence is plain online or Unknown, the result is OnThePhone. Otherwise the saved presence
     * is used, mapped onto the allowed status list.
     */
    private fun calcPresence(
        currentPresence: OwnPresence,
        imPresenceSetting: Boolean,
        anAccountSupportingPresenceIsRegistered: Boolean,
        canChangeToDnDStatus: Boolean,
        phoneState: IPhoneCtrlEvents.EPhoneState
    ): OwnPresence {
        val result: OwnPresence
        if (!imPresenceSetting) {
            result = OwnPresence(
                EPresenceStatus.Unknown,
                ""
            )
        } else if (!anAccountSupportingPresenceIsRegistered) {
            // Example: only a SIP account is registered and the saved status is DoNotDisturb.
            // canChangeToDnDStatus is true, so DoNotDisturb is kept; any other saved status
            // becomes Offline.
            result = if (canChangeToDnDStatus) {
                val presenceFromSettings = ownPresenceRepository.presenceFromSettings
                if (presenceFromSettings.hasValue) {
                    val oldPresenceStatus = presenceFromSettings.value.status
                    if (oldPresenceStatus == EPresenceStatus.DoNotDisturb) {
                        OwnPresence(
                            oldPresenceStatus,
                            ""
                        )
                    } else {
                        OwnPresence(
                            EPresenceStatus.Offline,
                            ""
                        )
                    }
                } else {
                    OwnPresence(
                        EPresenceStatus.Offline,
                        ""
                    )
                }
            } else {
                OwnPresence(
                    EPresenceStatus.Offline,
                    ""
                )
            }
        } else if (phoneState === IPhoneCtrlEvents.EPhoneState.eInCall
                && settings.getBool(ESetting.FeatureManagePresenceByApp)
                && (currentPresence.status === EPresenceStatus.getBrandedOnlineStatus(settings)
                        && TextUtils.isEmpty(currentPresence.realPresenceNote)
                        || currentPresence.status === EPresenceStatus.Unknown)
        ) {
            // Reached only when the current presence is the branded online status with an empty
            // note, or Unknown. A custom note or any other status prevents the switch to
            // OnThePhone.
            result = OwnPresence(
                EPresenceStatus.OnThePhone,
                ""
            )
        } else {
            // The saved presence, including its note, is kept if its status is in the allowed
            // list. Otherwise AppearOffline and Offline are swapped when the other one is allowed,
            // and any other status falls back to branded online. Example: saved AppearOffline with
            // a list that holds Offline but not AppearOffline yields Offline with an empty note.
            val presenceFromSettings = ownPresenceRepository.presenceFromSettings
            if (presenceFromSettings.hasValue) {
                var presence = presenceFromSettings.value
                val typeList: List<EPresenceStatus> = presenceStatuses.list
                if (!typeList.contains(presence.status)) {
                    if (presence.status === EPresenceStatus.AppearOffline
                        && presenceStatuses.list.contains(EPresenceStatus.Offline)
                    ) {
                        presence = OwnPresence(
                            EPresenceStatus.Offline,
                            ""
                        )
                    } else if (presence.status === EPresenceStatus.Offline
                        && presenceStatuses.list.contains(EPresenceStatus.AppearOffline)
                    ) {
                        presence = OwnPresence(
                            EPresenceStatus.AppearOffline,
                            ""
                        )
                    } else {
                        presence = OwnPresence(
                            EPresenceStatus.getBrandedOnlineStatus(settings),
                            ""
                        )
                    }
                }
                result = presence
            } else {
                // With no saved presence, the result is the branded online status with an empty
                // note.
                result = OwnPresence(
                    EPresenceStatus.getBrandedOnlineStatus(settings),
                    ""
                )
            }
        }
        return result
    }

    /**
     * Publishes to each active IM account whose type is XMPP; other types are skipped. It then
     * replaces mPresence and notifies both observer sets with the given source.
     */
    private fun updatePresence(
        presence: OwnPresence,
        sourceOfChange: SourceOfChange
    ) {
        Log.d(TAG, "updatePresence - $presence")
        val imAccounts: List<Account> = accounts.getAccounts(AccountsFilter.ACTIVE_IM)
        for (imAccount in imAccounts) {
            val accountType: EAccountType = imAccount.type
            Log.d(TAG, "updatePresence " + imAccount.identifier + "  type: " + accountType)
            when (accountType) {
                EAccountType.Xmpp -> publishXmppPresence(imAccount, presence)
                else -> {}
            }
        }
        // The previous value is captured first so that IObserver receives both the old and the new
        // presence.
        val oldPresence = mPresence
        mPresence = presence
        fireOnPresenceUpdate(mPresence, oldPresence)
        mObservers2.notifyObservers { observer -> observer.onPresenceUpdate(presence, sourceOfChange) }
    }

    /**
     * Returns the last applied presence without recalculating.
     */
    val presence: OwnPresence get() {
        return mPresence
    }

    /**
     * Applies a user-chosen presence as ManualUpdate, then saves it. calcPresence and the next
     * construction both read that saved value.
     */
    fun updateAndSavePresence(presence: OwnPresence) {
        updatePresence(presence, SourceOfChange.ManualUpdate)
        ownPresenceRepository.savePresenceToSettings(presence)
    }

    fun canChangeToDnDStatus(): Boolean {
        // Blocks until the DnD stream has a value, then returns its cached latest value. Right
        // after construction this call can wait out the 100 ms debounce.
        return mCanChangeToDnDStatusObservable!!.blockingFirst()
    }

    fun canChangeCustomNote(): Boolean {
        // Blocking read of whether a presence-capable account is registered, taken from the same
        // replayed stream.
        return mAnAccountSupportingPresenceIsRegisteredObservable!!.blockingFirst()
    }

    val observable: IObservable<IObserver>
        get() = mObservers

    val observable2: IObservable<IObserver2>
        get() = mObservers2

    /**
     * Applies a presence received from elsewhere without publishing it to XMPP accounts or saving
     * it. It then notifies both observer sets with IncomingPassivePresence.
     */
    fun handleIncomingPassivePresence(ownPresence: OwnPresence) {
        val oldPresence = mPresence
        mPresence = ownPresence
        fireOnPresenceUpdate(mPresence, oldPresence)
        mObservers2.notifyObservers { observer ->
            observer.onPresenceUpdate(ownPresence, SourceOfChange.IncomingPassivePresence)
        }
    }

    /**
     * Receives the new and the previous presence for every applied change.
     */
    interface IObserver {
        fun onPresenceUpdate(
                presence: OwnPresence,
                previousPresence: OwnPresence
        )
    }

    /**
     * Receives the new presence and which of the three sources produced it.
     */
    interface IObserver2 {
        fun onPresenceUpdate(
                presence: OwnPresence,
                sourceOfChange: SourceOfChange
        )
    }

    private fun fireOnPresenceUpdate(newPresence: OwnPresence, oldPresence: OwnPresence) {
        mObservers.notifyObservers { observer -> observer.onPresenceUpdate(newPresence, oldPresence) }
    }

    /**
     * Publishes nothing if the account has no XMPP SDK object. Otherwise the status is converted
     * with ImpsUtils and the note is passed through sanitizeCustomNoteForPublishing.
     */
    private fun publishXmppPresence(
        acc: Account,
        ownPresence: OwnPresence
    ) {
        Log.i(TAG, "publishXmppPresence " + acc.identifier + " " + ownPresence)
        val xmppSDK = acc.sdkXmppAccount
        if (xmppSDK == null) {
            Log.i(TAG, "publishXmppPresence no account")
            return
        }
        xmppSDK.publishCannedPresence(
                ImpsUtils.getXmppSDKCannedPresenceFromUiPresence(ownPresence.status),
                sanitizeCustomNoteForPublishing(ownPresence, settings)
        )
    }

    companion object {
        private const val TAG = "OwnPresenceManager"

        /**
         * Sanitize custom status note, checking against settings and AppearOffline status.
         *
         * @param ownPresence OwnPresence object
         * @param settings Settings object to check setting against
         * @return sanitized string
         */
        fun sanitizeCustomNoteForPublishing(ownPresence: OwnPresence, settings: ISettingsReader<ESetting>) =
            if(settings.getBool(ESetting.FeatureDisableMyStatusNote) || ownPresence.status == EPresenceStatus.AppearOffline) {
                ""
            } else {
                // Example: Away with note "Lunch" publishes "Lunch", but AppearOffline with the
                // same note publishes an empty string.
                ownPresence.realPresenceNote
            }
    }

}
