package com.lanvino.common.modules

import android.annotation.SuppressLint
import android.app.Application
import android.content.ContentResolver
import android.os.Build
import android.support.v4.app.NotificationManagerCompat

import com.lanvino.common.airtimesharing.AccountBalanceModule
import com.lanvino.common.buddy.BuddyFinderByNumberOrName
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

@SuppressLint("NewApi")
object BriaGraph {

    private const val LOG_TAG = "BriaGraph"
    /**
     * Holds shutdown callbacks in registration order, which follows creation order because each
     * singleton registers inside its own initializer.
     */
    private val stack: Deque<() -> Unit> = ArrayDeque()

    /**
     * Must be set through initialize before any singleton that reads application is first
     * accessed. Reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var application: Application

    fun initialize(application: Application) {
        this.application = application
    }

    class A {
        var shutdownCallback: (() -> Unit)? = null
        fun shutdown() {
            shutdownCallback?.invoke()
        }
    }

    class BDependsOnA(val a: A) {
        var shutdownCallback: (() -> Unit)? = null
        fun shutdown() {
            shutdownCallback?.invoke()
        }
    }

    private class BriaDependency

    private class BriaComponent(directDependency: BriaDependency,
                                deferredDependency: () -> BriaDependency,
                                observableDependency: Observable<BriaDependency>,
                                transientObservableDependency: Observable<Optional<BriaDependency>>)

    // Queues the callback so that shutdown() runs it with this instance
    internal fun <T> T.registerForShutdown(callback: (T) -> Unit): T = this.apply {
        /**
         * The receiver is captured now so the stack can hold plain no-arg lambdas of mixed types.
         */
        val noArgCallback = { callback(this) }
        /**
         * The ArrayDeque is not synchronized. Registration happens inside lazy initializers, which
         * may run on different threads, and the shutdown pop loop shares the same deque.
         */
        stack.push(noArgCallback)
    }

    // Lazily creates the instance and records how long its construction took
    private fun <T : Any> singleton(initializer: () -> T): Lazy<T> = lazy { recordExecutionTime(initializer) }

    /**
     * The initializer registers a's shutdown as soon as it is created. A singleton that is never
     * accessed is never created and never shut down.
     */
    val a: A by singleton {
        A().registerForShutdown { it.shutdown() }
    }

    val bDependsOnA: BDependsOnA by singleton {
        // Reading a here forces a to be created and registered first. That ordering is what makes
        // shutdown run b's callback before a's.
        BDependsOnA(a).registerForShutdown { it.shutdown() }
    }

    val settings: Settings by singleton {
        Settings().apply {
            initialize(androidServices.context)
        }
    }

    val androidSoundInfo: AndroidSoundInfo by singleton {
        AndroidSoundInfo()
    }

    val screenOnOffReceiver: ScreenOnOffReceiver by singleton {
        ScreenOnOffReceiver()
    }

    val deviceInteractivityObservable: IObservable<IDeviceInteractivityChanged> by singleton {
        screenOnOffReceiver.getDeviceInteractivityObservable()
    }

    val appLifetimeReceivers: AppLifetimeReceivers by singleton {
        AppLifetimeReceivers(deviceInteractivityObservable)
    }

    val livingActivitiesTracker: LivingActivitiesTracker by singleton {
        LivingActivitiesTracker(appLifetimeReceivers.obPublishSide)
    }

    val networkModule: NetworkModule by singleton {
        NetworkModule(BriaGraph.application, settings, ConnectivityReceiver.observable)
    }

    val shortcutManager: BriaShortcutManager by singleton {
        BriaShortcutManager(context)
    }

    val orion: Orion by singleton {
        Orion()
    }
    val goodReviewDriver: GoodReviewDriver by singleton {
        GoodReviewDriver()
    }
    val proximityManager: ProximityManager by singleton {
        ProximityManager()
    }

    val cpcCallingSchemesPattern: Pattern by singleton {
        // Matches any of the four schemes followed by a colon and text with at least one '@'. For
        // example, "callto:x@y" matches and "callto:xy" does not. matches() needs the whole input
        // to fit.
        Pattern.compile("(callto|webrtccall|webrtctransferto|webrtccpc):.+@.+")
    }

    val notificationManager: NotificationManagerCompat by singleton {
        NotificationManagerCompat.from(context)
    }

    val notificationsHandler: NotificationsHandler by singleton {
        NotificationsHandler(orion, appLifetimeReceivers, context)
    }

    val presenceStatuses: PresenceStatuses by singleton {
        PresenceStatuses(Storage.databaseController)
    }

    val presenceDataProvider: ISimpleDataProvider<EPresenceStatus> by singleton {
        DataProvider(presenceStatuses, ESetting.DndEnabledStatus.id)
    }

    val accounts: IAccounts by singleton {
        Registration.getAccountFactory(NativeFacade.instance())
    }

    val provisioning: IProvisioning by singleton {
        Registration.getProvisioningFactory(NativeFacade.instance())
    }

    val videoController: VideoController by singleton {
        VideoController(androidServices.context)
    }

    val licenseController: LicenseController by singleton {
        LicenseController(phoneCtrlObservable)
    }

    val sipBuddyPresenceController: SipBuddyPresenceController by singleton {
        SipBuddyPresenceController()
    }

    val callLogApi: CallLogApi by singleton { CallLogApi() }

    val contactsApi: ContactsApi by singleton {
        ContactsApi().apply {
            initialize(BriaGraph.contentResolver, BriaGraph.settings)
        }
    }

    val favoritesApi: FavoritesApi by singleton {
        FavoritesApi(Storage.database())
    }

    val imExecutorService: ImExecutor by singleton {
        // imExecutorService and imData each read the other in their initializers. Whichever is
        // accessed first starts a cycle that re-enters that lazy on the same thread.
        ImExecutor(phoneCtrl.phone, imData, Storage.database())
    }

    val articleExtractor: ArticleExtractor by singleton {
        ArticleExtractor()
    }
    val imData: ImData by singleton {
        ImData(imExecutorService, Storage.databaseController, articleExtractor)
    }

    val chatModule: ChatModuleImpl by singleton {
        ChatModuleImpl()
    }


    val phoneCtrl: PhoneController by singleton {
        PhoneController(BriaGraph.application)
    }

    val phoneCtrlObservable: IObservable<IPhoneCtrlObserver> by singleton {
        phoneCtrl.observers
    }
    val crashlytics: ICrashlytics by singleton {
        ICrashlytics.instance
    }

    val teams: TeamsModule by singleton {
        TeamsModule()
    }

    val permissionChecker: PermissionChecker by singleton {
        PermissionChecker()
    }

    private val coordinatedEventAggregator: CoordinatedEventAggregator by singleton {
        CoordinatedEventAggregator()
    }
    /**
     * Both sides expose the same private aggregator instance under narrower interfaces, so
     * publishers and listeners share one event stream.
     */
    val coordinatedEventAggregatorPublishSide: ICoordinatedEventAggregatorPublishSide
        get() = coordinatedEventAggregator

    val coordinatedEventAggregatorListenerSide: ICoordinatedEventAggregatorListenerSide
        get() = coordinatedEventAggregator

    val contentResolver: ContentResolver by singleton {
        context.contentResolver
    }

    /**
     * Plain lazy is used here because the value may be null, and singleton requires a non-null
     * type. It also skips timing. The setting is read once, so a later change to LdapEnabled does
     * not create or drop the module until the process restarts.
     */
    val ldapModule: LdapModule? by lazy {
        if (settings.getBool(ESetting.LdapEnabled)) {
            LdapModule()
        } else {
            null
        }
    }

    /**
     * The branding check is read once on first access. A null result is cached like an instance
     * would be.
     */
    val genbandContactModule: GenbandContactModule? by lazy {
        if (BrandingWrapper.isBrandEnabled(EBranding.GenbandContacts)) {
            GenbandContactModule()
        } else {
            null
        }
    }

    val broadWorksModule: BroadworksModule by singleton {
        BroadworksModule()
    }

    val singleTouchToCallHelper: SingleTouchToCallHelper by singleton {
        // Tablets below HONEYCOMB get the regular helper. Every other device gets the advanced
        // one.
        @Suppress("DEPRECATION")
        if (deviceFeatures.isTablet && Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
            RegularSingleTouchToCallHelper()
        else
            AdvancedSingleTouchToCallHelper()
    }

    val imListAdapterMentionsHelper: ImListAdapterMentionsHelper by singleton {
        ImListAdapterMentionsHelper()
    }

    val xmppBuddyNameFormatter: XmppBuddyNameFormatter by singleton {
        XmppBuddyNameFormatter()
    }

    /**
     * This is not a singleton. Each read builds a new comparator from the current ContactSortOrder
     * setting, so a sort-order change takes effect on the next read.
     */
    val buddyComparator: BuddyComparator
        get() = BuddyComparator(ContactsSortBy.fromRawIntValue(settings.getInt(ESetting.ContactSortOrder)))

    val buddyFinderByNumberOrName: BuddyFinderByNumberOrName by singleton {
        BuddyFinderByNumberOrName(context, debug)
    }

    val ownPresenceRepository: OwnPresenceRepository by singleton {
        OwnPresenceRepository(presenceStatuses.all.map(ChatUserPresenceState::fromPresence))
    }

    val buddyRequests: BuddyRequests by singleton {
        BuddyRequests(context)
    }

    val sipBuddyAccounts: SipBuddyAccounts by singleton {
        SipBuddyAccounts.getInstance()
    }

    val presenceStatusChangeEnabledProvider: PresenceStatusChangeEnabledProvider by singleton {
        PresenceStatusChangeEnabledProvider()
    }

    val accountRegistrationStateTracker: AccountRegistrationStateTracker by singleton {
        AccountRegistrationStateTracker(NativeFacade.instance().accountActionsCtrl,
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

    /**
     * A single repository is shared by chatRoomApi and chatApi, so both work on the same DAOs and
     * settings.
     */
    val CHAT_REPO: ChatRepo by singleton {
        ChatRepo(
                Storage.chatroomDAO(),
                Storage.chatConversationDAO(),
                Storage.chatMessageDAO(),
                Storage.chatRecipientDAO(),
                Storage.messagePartDAO(),
                settings
        )
    }

    val chatRoomApi: ChatRoomApi by singleton {
        ChatRoomApi(CHAT_REPO)
    }

    val chatApi: ChatApi by singleton {
        ChatApi(CHAT_REPO)
    }

    val callHeads: CallHeadController by singleton {
        CallHeadController()
    }
    val deviceFeatures: DeviceFeatures by singleton {
        DeviceFeatures()
    }

    val phoneNumberUtils: PhoneNumberUtils by singleton {
        // The provider is a lambda, so PhoneNumberUtils only pulls the library value when it calls
        // it, not while this singleton is built.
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

    val cloudServicesManager: CloudServicesManager by singleton {
        CloudServicesManager()
    }

    /**
     * The module exists if either remaining-talk-time display is non-zero or PSTN is enabled. Both
     * are evaluated once, and the null result is kept for the life of the process.
     */
    val accountBalanceModule : AccountBalanceModule? by lazy {
        if (settings.getInt(ESetting.ShowRemainingTalkTimeSimple) != 0 || phoneNumberUtils.isPstnEnabled) {
            AccountBalanceModule()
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
        CallReminders()
    }

    val buddies: Buddies by singleton {
        Buddies()
    }

    val sipBuddies: SipBuddies by singleton {
        SipBuddies()
    }

    val xmppBuddies: XmppBuddies by singleton {
        XmppBuddies()
    }

    val ownPresenceManager: OwnPresenceManager by singleton {
        OwnPresenceManager()
    }

    val powerCtrl: PowerCtrl by singleton {
        PowerCtrl(presenceStatusChangeEnabledProvider,providePlatformProfileCtrl())
    }

    val goodController: GoodController by singleton {
        GoodController()
    }

    val migrateCtrl : MigrateCtrl by singleton {
        MigrateCtrl()
    }

    val bwServiceMgtController : BWServiceMgtController by singleton {
        BWServiceMgtController()
    }

    val onboardingCtrl : OnboardingCtrl by singleton {
        OnboardingCtrl()
    }

    val ssmController : SsmController by singleton {
        SsmController()
    }


    val collaborationController: CollaborationController by singleton {
        CollaborationController()
    }

    val genericAnalyticsController: GenericAnalyticsController by singleton {
        GenericAnalyticsController()
    }

    val remoteSyncMessages: RemoteSyncMessagesModule by singleton {
        RemoteSyncMessagesModule(chatModule, context)
    }

    val remoteSyncCallLog: RemoteSyncCallLogModule by singleton {
        RemoteSyncCallLogModule(callLogApi, context)
    }

    val guiVisibilityStore: GuiVisibilityStore by singleton {
        GuiVisibilityStore()
    }

    val activityResolver: ActivityResolver by singleton {
        ActivityResolver()
    }

    val billingCtrl: BillingCtrl by singleton {
        BillingCtrl()
    }

    val remoteDebugController: RemoteDebugController by singleton {
        RemoteDebugController()
    }

    val uiStorage: UiStorage by singleton {
        UiStorage()
    }

    val systemServices: SystemServices by singleton {
        SystemServices(application)
    }

    val rxSettings: RxSettings by singleton {
        RxSettings(BriaGraph.application)
    }

    val mediaEncryption: MediaEncryption by singleton {
        MediaEncryption()
    }

    val contactsDB: ContactsDB by singleton {
        ContactsDB()
    }
    val toaster: Toaster by singleton {
        Toaster()
    }

    val callBlockerHelper : CallBlockingHelper by singleton {
        CallBlockingHelper()
    }
    val smartWatchDetector : SmartWatchDetector by singleton {
        SmartWatchDetector()
    }

    val screenRecorderUI: ScreenRecorderUI by singleton {
        ScreenRecorderUI()
    }

    val isComposingSource: IsComposingSource by singleton {
        IsComposingSource()
    }

    private data class TimeRecord(var className: String = "", var millisSpent: Long = 0)

    /**
     * Copy-on-write lists let the dump iterate while other threads keep creating singletons. The
     * dump sees a snapshot of each list and never fails on concurrent change.
     */
    private val timeRecordsByThread: CopyOnWriteArrayList<Pair<String, CopyOnWriteArrayList<TimeRecord>>> = CopyOnWriteArrayList()

    /**
     * Records are grouped by thread name, not by thread identity, so two threads that share a name
     * write into one list.
     */
    private fun addTimeRecord(): TimeRecord {
        val thread = Thread.currentThread()
        val threadName = thread.name
        /**
         * The find and the add are not atomic. Two threads with the same name can each miss the
         * lookup and each add a pair, and the dump then prints that name twice.
         */
        val threadPair = timeRecordsByThread.find { it.first == threadName } ?:
                (threadName to CopyOnWriteArrayList<TimeRecord>()).apply { timeRecordsByThread.add(this) }
        val timeRecord = TimeRecord()
        threadPair.second.add(timeRecord)

        return timeRecord
    }

    /**
     * Times one initializer with wall-clock millis. The record is added to the thread's list
     * before the initializer runs, so an initializer that touches another singleton puts the inner
     * record after the outer one, and the outer millis include the inner's time. If the
     * initializer throws, the record stays with an empty class name and zero millis.
     */
    internal fun <T : Any> recordExecutionTime(initializer: () -> T) : T {
        val record = addTimeRecord()
        val beforeMillis = System.currentTimeMillis()
        val result = initializer()
        // The class name comes from the result, not the declared type, so a property typed as an
        // interface is logged under its implementation's simple name.
        record.className = result::class.java.simpleName
        record.millisSpent = System.currentTimeMillis() - beforeMillis
        return result
    }

    internal fun dumpInstrumentationToLog()  {
        val allRecords = mutableListOf<TimeRecord>()
        timeRecordsByThread.forEach {
            allRecords.addAll(it.second)
        }

        // The longest record sets the bar scale. With no records the max is null and falls back to
        // 0, which keeps the factor at 1.0.
        val maxSpentOnExectution = allRecords.map { it.millisSpent }.max() ?: 0L
        val desiredMax = 140
        // Bars are scaled so the longest is at most 140 characters. For example, a longest time of
        // 700 ms gives a factor of 0.2, so a 350 ms entry draws 70 marks. Times below 140 ms are
        // drawn one mark per millisecond.
        val desiredFactor = if (maxSpentOnExectution < desiredMax) { 1.0 } else { desiredMax.toDouble() / maxSpentOnExectution }

        val builder = StringBuilder().apply {
            appendln()
            append("Dumping init stats")
            appendln()
            appendln()
        }
        // The fixed column widths keep rows aligned. Class names longer than 25 characters are not
        // cut and push their row right.
        val nameFormat = { text: String -> text.padEnd(25) }
        val unitFormat = { text: String -> text.padStart(8) }
        // The scaled length is truncated toward zero, so an entry under 1/factor ms draws no
        // marks.
        val barFormat = { millis: Long -> " " + "#".repeat((millis * desiredFactor).toInt()) }

        builder.apply {
            appendln()
            append(nameFormat("class name"))
            append(unitFormat("ms"))
            appendln()
        }

        // Output is grouped per thread in the order each thread first created a singleton. Within
        // a thread, rows follow record creation order.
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

        Log.d(LOG_TAG, builder.toString())
    }

    // Runs the registered shutdown callbacks, most recently registered first
    fun shutdown() {
        // The stack is LIFO, so callbacks run in reverse registration order. A singleton
        // registered after the ones it depends on is shut down before them: bDependsOnA forces a
        // first, so b's callback runs before a's.
        while(stack.isNotEmpty()) {
            val popped = stack.pop()
            // One failing callback must not stop the rest from running, so each call is guarded
            // separately and the loop keeps draining.
            try {
                popped.invoke()
            } catch (t: Throwable) {
                // The throwable is passed to CrashInDebug instead of being rethrown, and the loop
                // carries on.
                CrashInDebug.with(LOG_TAG, t)
            }
        }
    }
}
