/*
 * Creates a collaboration SDK account, finds the conference it moderates, runs one conference
 * request against it and hands the result on through a transformer built from this instance. Each
 * public request starts from getMyConferenceIds, which creates, configures and enables a fresh
 * account and records its id in connectedAccounts. Payloads travel inside an EventHolder so the
 * account and conference ids stay attached until disconnectAndCarry turns the holder back into the
 * bare payload. disconnectAccount removes ids from the shared set, and disconnectAll tears down
 * whatever ids remain.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import com.lanvino.common.controller.collaboration.rx.api.CollabAccountsSdkApi
import com.lanvino.common.controller.collaboration.rx.api.ConferenceEntityManager
import com.lanvino.common.controller.collaboration.rx.api.ISipVccsConferenceApi
import com.lanvino.common.controller.collaboration.rx.api.ReactiveCollabApi
import com.lanvino.common.controller.collaboration.rx.entities.ConferenceConfig
import com.lanvino.common.controller.collaboration.rx.entities.EventHolder
import com.lanvino.common.util.reactive.api.SchedulerProvider
import com.rendator.sdk.pb.VccsConference
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.SingleTransformer
import java.util.Collections
import java.util.concurrent.TimeUnit

class ReactiveCollabApiImpl(
        private val accountsApi: CollabAccountsSdkApi,
        private val conferenceApi: ISipVccsConferenceApi,
        private val entityManager: ConferenceEntityManager,
        internal val schedulers: SchedulerProvider) : ReactiveCollabApi {

    data class ConferenceInvite(val url: String, val textInvite: String)


    /**
     * Ids are added from a computation-scheduler callback and removed from another, so the set is
     * synchronized; it holds every account created but not yet disconnected.
     */
    private val connectedAccounts: MutableSet<Int> = Collections.synchronizedSet(mutableSetOf<Int>())

    /**
     * The invite's join URL and text are wrapped together with the ids the response reports, so
     * the transformer still receives them after the mapping.
     */
    override fun getInviteUrl(): Single<ConferenceInvite> =
            getMyConferenceIds()
                    .flatMap { (accId, confId) -> conferenceApi.getConferenceInvite(accId, confId) }
                    .observeOn(schedulers.computation())
                    .map { data -> EventHolder(data.accountId, data.conferenceId, ConferenceInvite(data.data.joinUrl, data.data.textInvite)) }
                    .compose(disconnectAndCarry())

    override fun getConferenceConfig(): Single<ConferenceConfig> =
            getMyConferenceIds()
                    .flatMap { (accId, confId) -> conferenceApi.getConferenceConfig(accId, confId) }
                    .observeOn(schedulers.computation())
                    .map(ConferenceConfigMapper())
                    .compose(disconnectAndCarry())

    /**
     * toSingleDefault turns the completed set call into a Single of the holder, giving
     * disconnectAndCarry an EventHolder to work on; toCompletable then drops the carried config.
     */
    override fun setConferenceConfig(config: ConferenceConfig): Completable =
            getMyConferenceIds()
                    .flatMap { (accId, confId) ->
                        val (values, flags) = config.convertToRequest()
                        EventHolder(accId, confId, config).let { holder ->
                            conferenceApi.setConferenceConfig(holder.accountId, holder.conferenceId, values, flags)
                                    .toSingleDefault(holder)
                        }
                    }
                    .compose(disconnectAndCarry())
                    .toCompletable()

    override fun disconnectAll() {
        // The set is copied under the synchronizedSet's own monitor, and the disconnects run
        // outside it, because each disconnect removes its account from the set on another thread.
        val accounts = synchronized(connectedAccounts) { connectedAccounts.toList() }
        // Each disconnect waits at most DEATH_TIMEOUT seconds, so with three stuck accounts
        // this call can block for about 6 seconds.
        accounts.map {
            try {
                // blockingGet on a Completable returns the error instead of throwing it, so only a
                // timeout reaches the catch; failed disconnects are silently dropped either way.
                disconnectAccount(it).toCompletable().blockingGet(DEATH_TIMEOUT, TimeUnit.SECONDS)
            } catch (ignored: Throwable) {
                // failures are ignored, the accounts are forgotten below anyway
            }
        }
        connectedAccounts.clear()
    }

    private fun <T> disconnectAndCarry(): SingleTransformer<EventHolder<T>, T> = DisconnectAndCarry(this)

    /**
     * Uses the first moderated conference: if the list holds three conferences and only the second
     * has socketModerator set, the result is (accountId, second conference id). With no moderated
     * conference the Maybe is empty and toSingle fails with NoSuchElementException.
     */
    private fun getMyConferenceIds(): Single<Pair<Int, Int>> =
            getConnectedAccountId(true)
                    .observeOn(schedulers.io())
                    .flatMap { conferenceApi.getConferenceList(it) }
                    .observeOn(schedulers.computation())
                    .map(findMyConferences)
                    .filter { !it.data.isEmpty() }
                    .map { it.accountId to it.data[0].id.toInt() }
                    .toSingle()
                    .observeOn(schedulers.io())

    /**
     * copy keeps accountId and conferenceId and replaces only the list.
     */
    private val findMyConferences = { conferences: EventHolder<List<VccsConference.ConferenceDetails>> ->
        conferences.copy(data = conferences.data.filter { it.socketModerator })
    }

    /**
     * The account id is added to connectedAccounts before its settings are updated, so a failed
     * update still leaves the id for disconnectAll to clean up. The enable stream is reduced to
     * its first state that differs from the previous one and passes the flaky filter; if it
     * completes without one, toSingle fails.
     */
    private fun getConnectedAccountId(errorOnFlakyNetwork: Boolean): Single<Int> =
            Single.fromCallable { entityManager.createCollabAccount(null) }
                    .subscribeOn(schedulers.computation())
                    .map {
                        it.apply {
                            // The code treats this returned value as a failed creation, so the
                            // Single errors before the id is stored in connectedAccounts.
                            id = accountsApi.createAccount()
                                    .let { id ->
                                        if (id == -0x7fffffff) throw IllegalStateException("Collab account not created")
                                        else id
                                    }
                        }
                    }
                    .map {
                        it.apply {
                            connectedAccounts.add(this.id)
                        }
                    }
                    .map {
                        it.apply {
                            accountsApi.updateAccount(this.id, this.sdkSettings).let { updated ->
                                if (!updated) throw IllegalStateException("Collab account settings not updated")
                                else updated
                            }
                        }
                    }
                    .observeOn(schedulers.io())
                    .flatMapObservable {
                        accountsApi.enableAccount(it.id)
                    }
                    .observeOn(schedulers.computation())
                    .distinctUntilChanged(ConnectedAccountComparison())
                    .filter(ConnectedAccountFlakyFilter(errorOnFlakyNetwork))
                    .map(ConnectedAccountIdMapper())
                    .firstElement()
                    .toSingle()

    private fun disconnectAccount(id: Int): Single<Any> = disconnectAccount(id, Any())

    /**
     * Waits for the first disable state that passes DisconnectedStateFilter, then emits carryData
     * only once deleteAccount reports success.
     */
    internal fun <T> disconnectAccount(id: Int, carryData: T): Single<T> =
            accountsApi.disableAccount(id)
                    .subscribeOn(schedulers.io())
                    .observeOn(schedulers.io())
                    .filter(DisconnectedStateFilter())
                    .observeOn(schedulers.computation())
                    .map { it.vccsAccountHandle }
                    .map {
                        // The handle reported by the state is removed, not the id argument, and it
                        // happens before deletion, so a failed delete still drops the account from
                        // the set.
                        connectedAccounts.remove(it)
                        it
                    }
                    .map { id ->
                        accountsApi.deleteAccount(id).let { deleted ->
                            if (!deleted) throw IllegalStateException("Account not deleted")
                            else carryData
                        }
                    }
                    .firstElement()
                    .toSingle()

    private companion object {
        private const val CONFERENCE_TIMEOUT = 8L
        // In seconds; disconnectAll allows each account at most this long.
        private const val DEATH_TIMEOUT = 2L
    }
}
