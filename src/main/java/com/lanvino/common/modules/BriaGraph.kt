/*
 * Holds the app's shared services in one Kotlin object. Nearly every property is built on first
 * access through `singleton`, which wraps `lazy` and times each construction per thread.
 * `initialize` must store the Application before any property that reads `application` or
 * `context` is touched. Instances that need teardown push a callback onto a shared stack, and
 * `shutdown` pops and runs those callbacks. `dumpInstrumentationToLog` turns the recorded times
 * into a per-thread text chart. Because every property is lazy, services are built in the order
 * they are first read, and an initializer that reads another property builds that one first.
 */
package com.lanvino.common.modules

import android.annotation.SuppressLint
import android.app.Application
import android.content.ContentResolver
import android.content.Context
import android.os.Build
import android.support.v4.app.NotificationManagerCompat

import com.lanvino.common.BuildConfig
import com.lanvino.common.airtimesharing.AccountBalanceModule
import com.lanvino.common.buddy.BuddyFinderByNumberOrName
import com.lanvino.common.controller.accounts.core.Accounts
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.cloudconnector.CloudServicesManager
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp_jsonproxy.XmppProxyAccounts
import com.lanvino.common.controller.analytics.generic.GenericAnalyticsController
import com.lanvino.common.controller.billing.BillingCtrl
import com.lanvino.common.controller.broadworks.BroadworksModule
import com.lanvino.common.controller.bw.BWServiceMgtController
import com.lanvino.common.controller.callhead.CallHeadController
import com.lanvino.common.controller.calllog.CallLogApi
import com.lanvino.common.controller.calllog.CallReminders
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.contacts.ContactsSortBy
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.BuddyComparator
import com.lanvino.common.controller.contacts.buddy.BuddyRequests
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.buddy.SipBuddyAccounts
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter
import com.lanvino.common.controller.contacts.genband.GenbandContactModule
import com.lanvino.common.controller.contacts.ldap.LdapModule
import com.lanvino.common.controller.contacts.local.ContactsApi
import com.lanvino.common.controller.contacts.local.data.ContactsDB
import com.lanvino.common.controller.contacts.local.favorites.FavoritesApi
import com.lanvino.common.controller.contacts.local.favorites.FavoritesApiImpl
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventAggregator
import com.lanvino.common.controller.coordinatedevents.ICoordinatedEventAggregatorListenerSide
import com.lanvino.common.controller.coordinatedevents.ICoordinatedEventAggregatorPublishSide
import com.lanvino.common.controller.gooddynamics.GoodController
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.DraftInstantMessages
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.ImExecutor
import com.lanvino.common.controller.im.IsComposingSource
import com.lanvino.common.controller.im.adapter.ImListAdapterMentionsHelper
import com.lanvino.common.controller.im.articles.ArticleExtractor
import com.lanvino.common.controller.im.chatroom.ChatRoomApi
import com.lanvino.common.controller.im.roomdb.ChatRepo
import com.lanvino.common.controller.im.v2.ChatModuleImpl
import com.lanvino.common.controller.license.LicenseController
import com.lanvino.common.controller.migrate.MigrateCtrl
import com.lanvino.common.controller.onboarding.OnboardingCtrl
import com.lanvino.common.controller.phone.CallBlockingHelper
import com.lanvino.common.controller.phone.IPhoneCtrlObserver
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.power.PowerCtrl
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.controller.presence.OwnPresenceRepository
import com.lanvino.common.controller.presence.PresenceStatusChangeEnabledProvider
import com.lanvino.common.controller.presence.PresenceStatuses
import com.lanvino.common.controller.presence.SipBuddyPresenceController
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.controller.provisioning.core.IProvisioning
import com.lanvino.common.controller.remotedebug.RemoteDebugController
import com.lanvino.common.controller.remotesync.callhistory.RemoteSyncCallLogModule
import com.lanvino.common.controller.remotesync.messaging.RemoteSyncMessagesModule
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.GuiVisibilityStore
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.ssm.SsmController
import com.lanvino.common.controller.video.VideoController
import com.lanvino.common.crashlytics.ICrashlytics
import com.lanvino.common.modules.android.AndroidSoundInfo
import com.lanvino.common.modules.android.AppLifetimeReceivers
import com.lanvino.common.modules.android.IDeviceInteractivityChanged
import com.lanvino.common.modules.android.LivingActivitiesTracker
import com.lanvino.common.modules.android.ScreenOnOffReceiver
import com.lanvino.common.modules.android.SmartWatchDetector
import com.lanvino.common.modules.android.SystemServices
import com.lanvino.common.modules.android.Toaster
import com.lanvino.common.modules.store.GoodReviewDriver
import com.lanvino.common.network.ConnectivityReceiver
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.notification.NotificationsHandler
import com.lanvino.common.permission.PermissionChecker
import com.lanvino.common.sdkwrapper.MediaEncryption
import com.lanvino.common.sdkwrapper.SipStackManagerInstanceObservable
import com.lanvino.common.teams.TeamsModule
import com.lanvino.common.uiframework.activities.ActivityResolver
import com.lanvino.common.uiframework.activities.Orion
import com.lanvino.common.uiframework.branding.AbstractCustomizerFactory
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.helpers.BriaShortcutManager
import com.lanvino.common.uiframework.helpers.ProximityManager
import com.lanvino.common.uiframework.helpers.UiStorage
import com.lanvino.common.uiframework.presenters.PresenterManager
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.common.util.BrandedStrings
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.DeviceFeatures
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.Optional
import com.lanvino.common.util.ScreenRecorderUI
import com.lanvino.common.util.phone.PhoneNumberUtils
import com.lanvino.common.util.phone.SingleTouchToCallHelper
import com.lanvino.common.util.rx.AccountRegistrationStateTracker
import com.lanvino.common.util.rx.RxSettings
import com.lanvino.common.xmpp.XmppRosterEventAggregator
import com.lanvino.common.xmpp.XmppVCardEventAggregator

import io.reactivex.Observable

import java.util.ArrayDeque
import java.util.Deque
import java.util.concurrent.CopyOnWriteArrayList
import java.util.regex.Pattern

/**
 * The object is created by the JVM on first reference, while its properties stay unbuilt until
 * each is read.
 */
@SuppressLint("NewApi")
object BriaGraph {

    private const val LOG_TAG = "BriaGraph"
    /**
     * LIFO store of teardown callbacks: push adds at the head and pop takes from the head. An
     * initializer reads its dependencies before registering itself, so a dependent's callback sits
     * above its dependency's and runs first. ArrayDeque has no synchronization of its own.
     */
    private val stack: Deque<() -> Unit> = ArrayDeque()

    /**
     * Reading this before `initialize` throws UninitializedPropertyAccessException, and so does
     * reading any property whose initializer uses `application` or `context`.
     */
    lateinit var application: Application
    /**
     * A getter rather than a stored copy, so it always reflects the current `application` value.
     */
    private val context: Context get() = application
    /**
     * Read only by `buddyFinderByNumberOrName`, which receives it as a constructor argument.
     */
    private val debug: Boolean get() = BuildConfig.DEBUG

    /**
     * Only stores the reference and builds nothing. Instances already built keep whatever
     * Application they were given.
     */
    fun initialize(application: Application) {
        this.application = application
    }

    /**
     * Teardown is delegated to an optional callback. When none is set, `shutdown` does nothing.
     */
    class A {
        var shutdownCallback: (() -> Unit)? = null
        fun shutdown() {
            shutdownCallback?.invoke()
        }
    }

    /**
     * Keeps the `A` it was built with and follows the same nullable-callback shutdown contract as
     * `A`.
     */
    class BDependsOnA(val a: A) {
        var shutdownCallback: (() -> Unit)? = null
        fun shutdown() {
            shutdownCallback?.invoke()
        }
    }

    /**
     * An empty class with no members, used only as the parameter type of `BriaComponent`.
     */
    private class BriaDependency

    /**
     * The parameters show four ways a dependency can be handed over: as a value, as a function
     * called later, as an Observable, or as an Observable of Optional. Without val or var, none of
     * them is kept as a property.
     */
    private class BriaComponent(directDependency: BriaDependency,
                                deferredDependency: () -> BriaDependency,
                                observableDependency: Observable<BriaDependency>,
                                transientObservableDependency: Observable<Optional<BriaDependency>>)

    // Queues the callback so that shutdown() runs it with this instance
    internal fun <T> T.registerForShutdown(callback: (T) -> Unit): T = this.apply {
        /**
         * This wraps the typed callback so the stack can hold plain () -> Unit. Inside `apply`,
         * `this` is the instance, so the callback later receives exactly the object being
         * returned.
         */
        val noArgCallback = { callback(this) }
        /**
         * Nothing prevents duplicates. Registering the same instance twice pushes two entries, and
         * shutdown invokes the callback twice.
         */
        stack.push(noArgCallback)
    }

    /**
     * The extension form and this form both compile to a static method taking (Object, Function1).
     * Without the different JVM name the two would clash on the JVM.
     */
    @JvmName("registerInstanceForShutdown")
    internal fun <T> registerForShutdown(instance: T, callback: (T) -> Unit): T = instance.registerForShutdown(callback)

    // Lazily creates the instance and records how long its construction took
    private fun <T : Any> singleton(initializer: () -> T): Lazy<T> = lazy { recordExecutionTime(initializer) }

    /**
     * The first read constructs A and registers its `shutdown`. Later reads return the cached
     * instance and do not register again.
     */
    val a: A by singleton {
        A().registerForShutdown { it.shutdown() }
    }

    /**
     * Worked order on a cold graph: `a` is read inside this initializer, so A's callback is pushed
     * first and B's second. `shutdown` then runs B before A.
     */
    val bDependsOnA: BDependsOnA by singleton {
        BDependsOnA(a).registerForShutdown { it.shutdown() }
    }

    /**
     * Many initializers below read `settings`, so touching any of them builds Settings first if it
     * is not built yet.
     */
    val settings: Settings by singleton {
        Settings.get(application)
    }

    val androidSoundInfo: AndroidSoundInfo by singleton {
        AndroidSoundInfo(application)
    }

    val screenOnOffReceiver: ScreenOnOffReceiver by singleton {
        ScreenOnOffReceiver()
    }

    /**
     * Reading this builds `screenOnOffReceiver` if needed and returns the observable that instance
     * provides.
     */
    val deviceInteractivityObservable: IObservable<IDeviceInteractivityChanged> by singleton {
        screenOnOffReceiver.getDeviceInteractivityObservable()
    }

    val appLifetimeReceivers: AppLifetimeReceivers by singleton {
        AppLifetimeReceiversProvider()
    }

    val livingActivitiesTracker: LivingActivitiesTracker by singleton {
        LivingActivitiesTracker(application)
    }

    /**
     * Needs `settings` as well, so it is built first when not yet present.
     */
    val networkModule: NetworkModule by singleton {
        NetworkModule(BriaGraph.application, settings, ConnectivityReceiver.observable)
    }

    val shortcutManager: BriaShortcutManager by singleton {
        ShortcutManagerFactory()
    }

    val orion: Orion by singleton {
        Orion(application)
    }
    val goodReviewDriver: GoodReviewDriver by singleton {
        GoodReviewDriver()
    }
    val proximityManager: ProximityManager by singleton {
        ProximityManagerFactory()
    }

    val cpcCallingSchemesPattern: Pattern by singleton {
        Pattern.compile("(callto|webrtccall|webrtctransferto|webrtccpc):.+@.+")
    }

    val notificationManager: NotificationManagerCompat by singleton {
        NotificationManagerCompat.from(context)
    }

    val notificationsHandler: NotificationsHandler by singleton {
        NotificationsHandlerFactory()
    }

    val presenceStatuses: PresenceStatuses by singleton {
        PresenceStatusesFactory()
    }

    /**
     * Wraps `presenceStatuses`, which is built on the first read of this property.
     */
    val presenceDataProvider: ISimpleDataProvider<EPresenceStatus> by singleton {
        DataProvider(presenceStatuses)
    }

    /**
     * The callback is `AccountsDestroyer`, so `shutdown` passes this IAccounts instance to it.
     */
    val accounts: IAccounts by singleton {
        Accounts.get(application).registerForShutdown(AccountsDestroyer)
    }

    val provisioning: IProvisioning by singleton {
        ProvisioningFactory()
    }

    val videoController: VideoController by singleton {
        VideoControllerProvider()
    }

    val licenseController: LicenseController by singleton {
        LicenseControllerFactory()
    }

    val sipBuddyPresenceController: SipBuddyPresenceController by singleton {
        SipBuddyPresenceControllerFactory()
    }

    val callLogApi: CallLogApi by singleton { CallLogApiProvider() }

    val contactsApi: ContactsApi by singleton {
        ContactsApiInitializer()
    }

    /**
     * Reads `contactsApi` during construction, so the contacts API always exists before the
     * favorites API.
     */
    val favoritesApi: FavoritesApi by singleton {
        FavoritesApiImpl(application, contactsApi)
    }

    val imExecutorService: ImExecutor by singleton {
        ImExecutorInitializer()
    }

    val articleExtractor: ArticleExtractor by singleton {
        ArticleExtractorProvider()
    }
    val imData: ImData by singleton {
        ImDataInitializer()
    }

    val chatModule: ChatModuleImpl by singleton {
        ChatModuleInitializer()
    }


    val phoneCtrl: PhoneController by singleton {
        PhoneControllerFactory()
    }

    val phoneCtrlObservable: IObservable<IPhoneCtrlObserver> by singleton {
        PhoneCtrlObservableFactory()
    }
    val crashlytics: ICrashlytics by singleton {
        ICrashlytics.instance
    }

    val teams: TeamsModule by singleton {
        TeamsModuleFactory()
    }

    val permissionChecker: PermissionChecker by singleton {
        PermissionChecker()
    }

    /**
     * Private, so outside code can reach it only through the two narrowed views below.
     */
    private val coordinatedEventAggregator: CoordinatedEventAggregator by singleton {
        CoordinatedEventAggregator()
    }
    /**
     * This and the listener side return the same instance, so events published here reach
     * listeners registered there, while each caller sees only its own interface.
     */
    val coordinatedEventAggregatorPublishSide: ICoordinatedEventAggregatorPublishSide
        get() = coordinatedEventAggregator

    val coordinatedEventAggregatorListenerSide: ICoordinatedEventAggregatorListenerSide
        get() = coordinatedEventAggregator

    val contentResolver: ContentResolver by singleton {
        context.contentResolver
    }

    /**
     * Uses plain `lazy`, so its construction is not timed. The setting is read once: a null result
     * is cached too, and turning LDAP on later does not create the module.
     */
    val ldapModule: LdapModule? by lazy {
        if (settings.getBool(ESetting.LdapEnabled)) {
            LdapModule(application, networkModule)
        } else {
            null
        }
    }

    /**
     * Also plain `lazy` and untimed. Whatever the initializer returns, including null, is cached
     * for the life of the object.
     */
    val genbandContactModule: GenbandContactModule? by lazy {
        GenbandContactModuleInitializer()
    }

    val broadWorksModule: BroadworksModule by singleton {
        BroadWorksModuleProvider()
    }

    val singleTouchToCallHelper: SingleTouchToCallHelper by singleton {
        SingleTouchToCallHelperFactory()
    }

    val imListAdapterMentionsHelper: ImListAdapterMentionsHelper by singleton {
        ImListAdapterMentionsHelperFactory()
    }

    val xmppBuddyNameFormatter: XmppBuddyNameFormatter by singleton {
        XmppBuddyNameFormatter()
    }

    /**
     * Not cached: every read creates a new comparator from the current ContactSortOrder setting,
     * so a changed sort order takes effect on the next read.
     */
    val buddyComparator: BuddyComparator
        get() = BuddyComparator(ContactsSortBy.fromRawIntValue(settings.getInt(ESetting.ContactSortOrder)))

    val buddyFinderByNumberOrName: BuddyFinderByNumberOrName by singleton {
        BuddyFinderByNumberOrName(context, debug)
    }

    val ownPresenceRepository: OwnPresenceRepository by singleton {
        OwnPresenceRepositoryFactory()
    }

    val buddyRequests: BuddyRequests by singleton {
        BuddyRequestsProvider()
    }

    val sipBuddyAccounts: SipBuddyAccounts by singleton {
        SipBuddyAccountsFactory()
    }

    val presenceStatusChangeEnabledProvider: PresenceStatusChangeEnabledProvider by singleton {
        PresenceStatusChangeEnabledProvider()
    }

    /**
     * Reading `accounts` here also registers the accounts teardown if this is its first access.
     */
    val accountRegistrationStateTracker: AccountRegistrationStateTracker by singleton {
        AccountRegistrationStateTracker(accounts,
                BriaGraph.application)
    }

    val draftInstantMessages: DraftInstantMessages by singleton {
        DraftInstantMessages(settings)
    }

    val presenterManager: PresenterManager by singleton {
        PresenterManager()
    }

    val abstractCustomizerFactory: AbstractCustomizerFactory by singleton {
        AbstractCustomizerFactory()
    }

    val coloring: Coloring by singleton {
        Coloring(BriaGraph.application)
    }

    val CHAT_REPO: ChatRepo by singleton {
        ChatRepoProvider()
    }

    val chatRoomApi: ChatRoomApi by singleton {
        ChatRoomApiInitializer()
    }

    val chatApi: ChatApi by singleton {
        ChatApiInitializer()
    }

    val callHeads: CallHeadController by singleton {
        CallHeadsProvider()
    }
    val deviceFeatures: DeviceFeatures by singleton {
        DeviceFeatures()
    }

    /**
     * The provider is passed as a function, so `elseBlockingDefault()` runs only when
     * PhoneNumberUtils invokes it, not when this lambda is created.
     */
    val phoneNumberUtils: PhoneNumberUtils by singleton {
        val libPhoneNumberProvider = {
            LibPhoneNumberProvider.elseBlockingDefault()
        }
        PhoneNumberUtils(
                settings,
                context,
                libPhoneNumberProvider,
                LogPhoneNumberUtilsMock
        )
    }

    /**
     * `blockingFirst()` blocks the reading thread until the SIP stack observable emits its first
     * item. The time spent waiting is counted in this property's construction time.
     */
    val cloudServicesManager: CloudServicesManager by singleton {
        CloudServicesManager(settings, SipStackManagerInstanceObservable.getObservable().blockingFirst().sipPhone, networkModule)
    }

    /**
     * Plain `lazy`, untimed and cached. `||` short-circuits: when ShowRemainingTalkTimeSimple is
     * nonzero, `phoneNumberUtils` is not read. When it is 0, `phoneNumberUtils` is built in order
     * to check PSTN, and null results if PSTN is off.
     */
    val accountBalanceModule : AccountBalanceModule? by lazy {
        if (settings.getInt(ESetting.ShowRemainingTalkTimeSimple) != 0 || phoneNumberUtils.isPstnEnabled) {
            AccountBalanceModule(application, settings)
        } else {
            null
        }
    }

    val brandedStrings: BrandedStrings by singleton {
        BrandedStrings(BriaGraph.application)
    }

    val xmppProxyAccounts: XmppProxyAccounts by singleton {
        XmppProxyAccounts.getInstance()
    }

    val xmppRosterEventAggregator: XmppRosterEventAggregator by singleton {
        XmppRosterEventAggregator()
    }

    val xmppVCardEventAggregator: XmppVCardEventAggregator by singleton {
        XmppVCardEventAggregator()
    }

    val callReminders: CallReminders by singleton {
        CallRemindersProvider()
    }

    val buddies: Buddies by singleton {
        BuddiesProvider()
    }

    val sipBuddies: SipBuddies by singleton {
        SipBuddiesFactory()
    }

    val xmppBuddies: XmppBuddies by singleton {
        XmppBuddiesProvider()
    }

    val ownPresenceManager: OwnPresenceManager by singleton {
        OwnPresenceManagerFactory()
    }

    val powerCtrl: PowerCtrl by singleton {
        PowerCtrlFactory()
    }

    val goodController: GoodController by singleton {
        GoodControllerInitializer()
    }

    val migrateCtrl : MigrateCtrl by singleton {
        MigrateCtrlFactory()
    }

    val bwServiceMgtController : BWServiceMgtController by singleton {
        BwServiceMgtControllerProvider()
    }

    val onboardingCtrl : OnboardingCtrl by singleton {
        OnboardingCtrlFactory()
    }

    val ssmController : SsmController by singleton {
        SsmControllerFactory()
    }


    val collaborationController: CollaborationController by singleton {
        CollaborationControllerInitializer()
    }

    val genericAnalyticsController: GenericAnalyticsController by singleton {
        GenericAnalyticsControllerInitializer()
    }

    val remoteSyncMessages: RemoteSyncMessagesModule by singleton {
        RemoteSyncMessagesFactory()
    }

    val remoteSyncCallLog: RemoteSyncCallLogModule by singleton {
        RemoteSyncCallLogFactory()
    }

    val guiVisibilityStore: GuiVisibilityStore by singleton {
        GuiVisibilityStoreInitializer()
    }

    val activityResolver: ActivityResolver by singleton {
        ActivityResolverProvider()
    }

    val billingCtrl: BillingCtrl by singleton {
        BillingCtrlProvider()
    }

    val remoteDebugController: RemoteDebugController by singleton {
        RemoteDebugControllerFactory()
    }

    val uiStorage: UiStorage by singleton {
        UiStorageProvider()
    }

    val systemServices: SystemServices by singleton {
        SystemServicesFactory()
    }

    val rxSettings: RxSettings by singleton {
        RxSettingsFactory()
    }

    val mediaEncryption: MediaEncryption by singleton {
        MediaEncryptionFactory()
    }

    val contactsDB: ContactsDB by singleton {
        ContactsDbInitializer()
    }
    val toaster: Toaster by singleton {
        ToasterFactory()
    }

    val callBlockerHelper : CallBlockingHelper by singleton {
        CallBlockerHelperProvider()
    }
    val smartWatchDetector : SmartWatchDetector by singleton {
        SmartWatchDetectorFactory()
    }

    val screenRecorderUI: ScreenRecorderUI by singleton {
        ScreenRecorderUIFactory()
    }

    val isComposingSource: IsComposingSource by singleton {
        IsComposingSourceFactory()
    }

    /**
     * The fields are mutable because the record is added before construction and filled in
     * afterwards. The defaults, an empty name and 0 ms, remain if the initializer throws.
     */
    private data class TimeRecord(var className: String = "", var millisSpent: Long = 0)

    /**
     * Pairs of thread name and that thread's records, in order of first use. CopyOnWriteArrayList
     * lets the dump iterate while other threads add entries.
     */
    private val timeRecordsByThread: CopyOnWriteArrayList<Pair<String, CopyOnWriteArrayList<TimeRecord>>> = CopyOnWriteArrayList()

    /**
     * Finding and adding are not one atomic step. Each thread only adds its own name, though, so a
     * duplicate entry arises only if two threads share a name.
     */
    private fun addTimeRecord(): TimeRecord {
        val threadName = Thread.currentThread().name
        val threadPair = timeRecordsByThread.find { it.first == threadName } ?:
                (threadName to CopyOnWriteArrayList<TimeRecord>()).apply { timeRecordsByThread.add(this) }
        /**
         * The record is appended before the initializer runs, so nested constructions list after
         * their parent. Example: on a cold graph, B's record precedes A's, and B's milliseconds
         * include A's.
         */
        val timeRecord = TimeRecord()
        threadPair.second.add(timeRecord)

        return timeRecord
    }

    /**
     * If the initializer throws, the exception propagates and the record stays unnamed at 0 ms.
     * Kotlin's `lazy` does not cache the failure, so the next read retries and adds another
     * record.
     */
    internal fun <T : Any> recordExecutionTime(initializer: () -> T) : T {
        val record = addTimeRecord()
        val beforeMillis = System.currentTimeMillis()
        val result = initializer()
        // This takes the runtime class of the result, so a factory that returns a subclass is
        // logged under the subclass name.
        record.className = result::class.java.simpleName
        // Wall-clock time, so it includes blocking and any nested singleton construction.
        record.millisSpent = System.currentTimeMillis() - beforeMillis
        return result
    }

    internal fun dumpInstrumentationToLog()  {
        val allRecords = mutableListOf<TimeRecord>()
        timeRecordsByThread.forEach {
            allRecords.addAll(it.second)
        }

        // Falls back to 0 when no records exist, which leads to a factor of 1.0 below.
        val maxSpentOnExectution = allRecords.map { it.millisSpent }.maxOrNull() ?: 0L
        val desiredMax = 140
        // Bars stay at most about 140 characters wide. Example: with a maximum of 280 ms the
        // factor is 0.5, so a 100 ms record draws 50 characters. Below 140 ms each millisecond
        // draws one.
        val desiredFactor = if (maxSpentOnExectution < desiredMax) { 1.0 } else { desiredMax.toDouble() / maxSpentOnExectution }

        val builder = StringBuilder().apply {
            appendln()
            append("Dumping init stats")
            appendln()
            appendln()
        }
        // `padEnd` does not truncate, so a name longer than 25 characters pushes its row's columns
        // to the right.
        val nameFormat = { text: String -> text.padEnd(25) }
        val unitFormat = { text: String -> text.padStart(8) }
        // `toInt` truncates. With a factor of 0.5, a 1 ms record draws no characters at all.
        val barFormat = { millis: Long -> " " + "#".repeat((millis * desiredFactor).toInt()) }

        builder.apply {
            appendln()
            append(nameFormat("class name"))
            append(unitFormat("ms"))
            appendln()
        }

        // For each thread, the output prints its name on one line, then its records in insertion
        // order, then a blank line.
        timeRecordsByThread.forEach {
            builder.apply { append(it.first); appendln() }
            it.second.forEach {
                builder.append(nameFormat(it.className))
                builder.append(unitFormat(it.millisSpent.toString()))
                builder.append(barFormat(it.millisSpent))
                builder.appendln()
            }
            builder.appendln()
        }

        // The whole chart goes out as one debug-level log message.
        Log.d(LOG_TAG, builder.toString())
    }

    // Runs the registered shutdown callbacks, most recently registered first
    fun shutdown() {
        // The loop checks the stack on every pass, so any callback registered while shutdown is
        // running is also executed. The stack ends up empty, so a second call does nothing. Lazily
        // built instances stay cached, and reading them later returns the same objects without
        // registering them again.
        while(stack.isNotEmpty()) {
            val popped = stack.pop()
            try {
                popped.invoke()
            } catch (t: Throwable) {
                CrashInDebug.with(LOG_TAG, t)
            }
        }
    }
}
