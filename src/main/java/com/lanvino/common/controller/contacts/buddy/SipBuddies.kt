/*
 * Keeps an in-memory map of SIP buddies, keyed by chat participant key, and rebuilds it from
 * stored SIP extensions joined with their contacts and photos. A rebuild starts when the instance
 * is created, when the ImPresence setting changes, when the contacts API emits, when a
 * READ_CONTACTS permission result arrives as true, or when a migration import succeeds. Presence
 * updates from the presence controller are applied only to buddies already in the map and then
 * passed on to observers. After each rebuild, the full key set goes to the presence controller as
 * its subscription set, and observers get onBuddyListUpdated. shutdown detaches and disposes
 * everything that the constructor set up.
 */
package com.lanvino.common.controller.contacts.buddy

import android.content.Context
import android.text.TextUtils
import com.lanvino.common.controller.contacts.local.data.ContactsDB
import com.lanvino.common.controller.im.Server
import com.lanvino.common.controller.im.SipChatParticipantKey
import com.lanvino.common.controller.migrate.MigrateCtrl
import com.lanvino.common.controller.migrate.MigrateImport
import com.lanvino.common.controller.presence.BuddyPresence
import com.lanvino.common.controller.presence.SipBuddyPresenceController
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.permission.PermissionsObservable
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.Optional
import com.lanvino.common.util.SyncObservableDelegate
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.EnumSet
import java.util.concurrent.ConcurrentHashMap
import kotlin.Pair
import kotlin.Triple

class SipBuddies(
        private val context: Context,
        private val settings: Settings,
        private val presenceController: SipBuddyPresenceController,
        private val migrateControllerObservable: IObservable<MigrateCtrl.IObserver>,
        private val contactsDB: ContactsDB
) {
    /**
     * onBuddyListUpdated fires after a rebuild, a removal, or a clear while presence is off.
     * onBuddyPresenceChanged fires only for keys that are in the map.
     */
    interface IObserver {
        fun onBuddyListUpdated()
        fun onBuddyPresenceChanged(buddy: SipBuddy)
    }

    companion object {
        const val TAG = "SipBuddies"
    }

    private val mObservable = SyncObservableDelegate<IObserver>()
    /**
     * The map is refilled on a computation-scheduler thread in the load callback, while the
     * getters can be called from any thread.
     */
    private val mSipBuddyMap = ConcurrentHashMap<SipChatParticipantKey, SipBuddy>()
    private val mSubscriptions = CompositeDisposable()
    /**
     * Each new load disposes this one first, so only the latest load writes to the map.
     */
    private var mLoadSipBuddiesFromDbDisposable: Disposable? = null

    private val mSettingsObserver = object : ISettingsObserver {
        override fun onSettingsChanged(changedSettings: MutableSet<ESetting>) {
            if (changedSettings.contains(ESetting.ImPresence)) {
                refreshBuddyStuff()
            }
        }
    }

    private val mPresenceCtrlObserver =
            object : SipBuddyPresenceController.IObserver {
                override fun onRemoteSipEndPresenceChanged(sipChatParticipantKey: SipChatParticipantKey, presence: BuddyPresence) {
                    // Presence for a key with no buddy is dropped.
                    val buddy = mSipBuddyMap[sipChatParticipantKey]
                    if (null != buddy) {
                        buddy.setPresence(presence)
                        mObservable.notifyObservers(INotificationAction { observer -> observer.onBuddyPresenceChanged(buddy) })
                    }
                }
            }

    private val mMigrateCtrlObserver = object : MigrateCtrl.IObserver {
        override fun onImportStateChanged(state: MigrateImport.EMigrateImportState) {
            // Every import state other than ImportSuccess is ignored.
            if (state == MigrateImport.EMigrateImportState.ImportSuccess) {
                loadSipBuddiesFromDB()
            }
        }
    }

    private var mContactsObserverDisposable: Disposable? = null

    init {
        // The observers are held in fields, so these weak attachments stay reachable for as long
        // as this object does.
        settings.attachWeakObserver(mSettingsObserver, EnumSet.of(ESetting.ImPresence))
        presenceController.observable.attachWeakObserver(mPresenceCtrlObserver)
        migrateControllerObservable.attachWeakObserver(mMigrateCtrlObserver)

        // Each emission triggers a full reload. An error is only logged, and because RxJava ends
        // the stream on error, later contact changes stop triggering reloads.
        mContactsObserverDisposable = BriaGraph.contactsApi
                .observable
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(
                        { loadSipBuddiesFromDB() },
                        { e -> Log.e(TAG, "Error observer contacts update : ", e) })

        // This reloads only when the event's string equals READ_CONTACTS and its boolean component
        // is true.
        mSubscriptions.add(
                PermissionsObservable.getObservable()
                        .filter { (_, string) -> TextUtils.equals(string, android.Manifest.permission.READ_CONTACTS) }
                        .filter { (_, _, result) -> result }
                        .subscribe(
                                { loadSipBuddiesFromDB() },
                                { t -> CrashInDebug.with(TAG, t) }))

        // The first load runs after all observers are attached, so a trigger that arrives during
        // this load replaces it rather than being missed.
        loadSipBuddiesFromDB()
    }

    /**
     * Clears the map without notifying observers. The contacts, permission and load subscriptions
     * are disposed here.
     */
    fun shutdown() {
        mContactsObserverDisposable?.dispose()
        mSubscriptions.dispose()
        mLoadSipBuddiesFromDbDisposable?.dispose()
        migrateControllerObservable.detachObserver(mMigrateCtrlObserver)
        presenceController.observable.detachObserver(mPresenceCtrlObserver)
        settings.detachObserver(mSettingsObserver)

        // Observers are not notified of this clear.
        mSipBuddyMap.clear()
    }

    val observable: IObservable<IObserver> get() {
        return mObservable
    }

    /**
     * This is a live view of the map's values, so its contents change when a rebuild or removal
     * happens.
     */
    val allBuddies: Collection<SipBuddy> get() {
        return mSipBuddyMap.values
    }

    fun getBuddy(key: SipChatParticipantKey): SipBuddy? {
        return mSipBuddyMap[key]
    }

    /**
     * An empty id returns missing without scanning. Otherwise the scan is linear, and the first
     * buddy with that contactId wins if several share it.
     */
    fun getSipBuddyByContactId(contactId: String): Optional<SipBuddy> {
        return if (TextUtils.isEmpty(contactId)) {
            Optional.missing()
        } else {
            Optional.fromNullable(mSipBuddyMap.values.firstOrNull { TextUtils.equals(it.contactId, contactId) })
        }
    }

    /**
     * The steps run in order: stop presence subscriptions for the key, remove the buddy from
     * memory, delete the stored extension data for its contactId, then notify.
     */
    fun removeBuddy(sipBuddy: SipBuddy?) {
        if (null == sipBuddy) {
            CrashInDebug.with(TAG, "Sip buddy is null.")
            return
        }
        presenceController.cancelAllSipSubscriptions(sipBuddy.key)
        mSipBuddyMap.remove(sipBuddy.key)
        contactsDB.deleteExtension(sipBuddy.contactId)
        mObservable.notifyObservers(INotificationAction { observer -> observer.onBuddyListUpdated() })
    }

    /**
     * Both branches empty the map first. When presence is on, the map stays empty until the
     * asynchronous load finishes, and old buddy objects are not reused, so their presence state is
     * lost.
     */
    private fun refreshBuddyStuff() {
        Log.d(TAG, "onSettingsChanged()")
        if (!settings.getBool(ESetting.ImPresence)) {
            mSipBuddyMap.clear()
            mObservable.notifyObservers(INotificationAction { observer -> observer.onBuddyListUpdated() })
        } else {
            mSipBuddyMap.clear()
            loadSipBuddiesFromDB()
        }
    }

    // Rebuilds the buddy map from the stored SIP extensions and their contacts
    private fun loadSipBuddiesFromDB() {
        Log.d(TAG, "loadSipBuddiesFromDB called")
        // The pending load is cancelled before the setting is checked, so turning presence off
        // also stops a rebuild that is in flight.
        mLoadSipBuddiesFromDbDisposable?.dispose()
        // The disabled path clears the map and notifies synchronously, but it does not change the
        // presence controller's subscriptions.
        if (!settings.getBool(ESetting.ImPresence)) {
            mSipBuddyMap.clear()
            mObservable.notifyObservers(INotificationAction { observer -> observer.onBuddyListUpdated() })
            return
        }

        // The single item only starts the chain. The database read runs on the io scheduler, and
        // parsing and joins run on computation.
        mLoadSipBuddiesFromDbDisposable = Observable.just(1)
                .observeOn(Schedulers.io())
                .map {
                    Log.d(TAG, "Get all extensions.")
                    contactsDB.getAllExtensionsData()
                }
                .observeOn(Schedulers.computation())
                .flatMapIterable { it }
                .flatMapMaybe {
                    // An extension whose domain and number do not yield a key is logged and
                    // dropped, so one bad row does not fail the whole load.
                    val server = Server.tryCreateFromString(it.domain)
                    val key = SipChatParticipantKey.tryCreateFromServerAndUsername(server, it.number)
                    if (null == key) {
                        Log.w(TAG, "Could not parse $it")
                        Maybe.empty<Pair<SipChatParticipantKey, String>>()
                    } else {
                        // In the next step, an extension whose contactId matches no contact
                        // completes empty, is logged and drops out.
                        Maybe.just(Pair(key, it.contactId))
                    }
                }
                .flatMapMaybe { (first, second) ->
                    BriaGraph.contactsApi.contact
                            .byId(second)
                            .asMaybe()
                            .doOnComplete { Log.w(TAG, "Could not find contact for id: $second") }
                            .map { Pair(first, it) }
                }
                .flatMapMaybe { (first, second) ->
                    val optionalPhoto = second.getPhotoAsMaybe(context)
                            .map { bitmap -> Optional.strict(bitmap) }
                            .defaultIfEmpty(Optional.missing())
                    // A missing photo becomes Optional.missing through defaultIfEmpty, so the
                    // buddy is still emitted, with a null avatar.
                    optionalPhoto.map { Triple(first, second, it) }
                }
                .map { (first, second, optionalPhoto) ->
                    val sipBuddy = mSipBuddyMap[first] ?: SipBuddy(first)
                    sipBuddy.apply {
                        contactId = second.id
                        // Inside apply, key resolves to the buddy's own key.
                        setImAddress(key.formattedAsEmailAddress)
                        firstName = second.firstName
                        lastName = second.lastName
                        displayName = second.displayName
                        setAvatar(optionalPhoto.asNullable())
                    }
                }
                .toList()
                .subscribe(
                        { sipBuddyList ->
                            mLoadSipBuddiesFromDbDisposable?.dispose()
                            // The map is swapped only once the whole list is built. If two
                            // extensions map to the same key, the later entry wins. On error, the
                            // map keeps its previous contents.
                            mSipBuddyMap.clear()
                            sipBuddyList.filterNotNull().forEach { mSipBuddyMap[it.key] = it }
                            // Subscriptions are set to exactly the loaded keys before observers
                            // are told, so a listener that reads presence sees the new set.
                            presenceController.updateSipSubscriptions(mSipBuddyMap.values.map { it.key }.toSet())
                            mObservable.notifyObservers(INotificationAction { it.onBuddyListUpdated() })
                        },
                        { t -> CrashInDebug.with(TAG, t) })
    }
}
