/*
 * Manages one cloud connector instance. It connects with saved or newly added credentials, and
 * once the connector reports Connected it obtains a phone for the XMPP agent and push notification
 * services and registers this device for push. A connection starts from
 * attachWeakObserverAndConnect or a network-connected event, goes through
 * obtainCredentialsAndConnectToCloudServices and connectToServices, and returns asynchronously
 * through cloudConnectorHandler. That handler records cloudServiceStatus and reports to observers
 * through notifyObservers. Observers are held weakly in two lists: active ones start and keep the
 * connection, passive ones only receive callbacks.
 */
package com.lanvino.common.controller.accounts.core.cloudconnector

import com.lanvino.common.controller.accounts.core.utils.AccountsLog
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettings
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.dumpToString
import com.rendator.sdk.CpCloudConnectorApi
import com.rendator.sdk.CpXmppAgentApi
import com.rendator.sdk.SipPhone
import com.rendator.sdk.XmppPushNotificationApi
import com.rendator.sdk.android.SipPhoneAndroid
import com.rendator.sdk.handler.CloudConnectorHandler
import com.rendator.sdk.handler.PushNotificationHandler
import com.rendator.sdk.pb.CloudConnector.OnAddUserResponse
import com.rendator.sdk.pb.CloudConnector.OnServiceConnectionStatusChanged
import com.rendator.sdk.pb.CloudConnector.ServiceConnectionStatus
import com.rendator.sdk.pb.PushNotification
import com.rendator.sdk.pb.PushNotification.PushNotificationEvents.PushRegistrationFailureEvent
import com.rendator.sdk.pb.PushNotification.PushNotificationEvents.PushRegistrationSuccessEvent
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Handles connection to the Cloud Connector and to the push notification service.
 *
 * To start cloud services, call [attachWeakObserverAndConnect] method.
 *
 * To attach observer but not to initiate connection, call [attachWeakObserverButDoNotConnect].
 */
class CloudServicesManager(internal val mSettings: ISettings<ESetting>,
                           private val mSipPhoneAndroid: SipPhoneAndroid,
                           networkModule: NetworkModule) {

    companion object {
        private const val TAG = "CloudServicesManager"

        /**
         * File.separatorChar is '/' on Android, so these paths read like "/addUser". In
         * connectToServices they are appended to server base URLs taken from settings.
         */
        val PUSH_SERVICES_ADD_USER_PATH = File.separatorChar.toString() + "addUser"
        private val PUSH_SERVICES_ORCH_SRV_PATH = File.separatorChar.toString() + "jsonApi"
        private val PUSH_SERVICES_AUTH_SRV_PATH = File.separatorChar.toString() + "login_v1"
    }

    /**
     * Null until a Connected event lists the push service, and cleared again by destroy.
     * pushNotificationEndpointManager dereferences it with !!, so that getter throws while it is
     * null.
     */
    var cloudPushPhone: SipPhone? = null
        private set
    /**
     * Obtained once on the first Connected event that lists the XMPP agent service.
     * xmppAgentManager dereferences it with !!.
     */
    var cloudXmppPhone: SipPhone? = null
        private set

    private var mAddUserDisposable: Disposable? = null

    /**
     * Replaced on every Connected event and never cleared when the connection drops.
     */
    var pushNotificationAuthToken: PushNotification.AuthToken? = null
        private set

    /**
     * Starts as Disconnected so the first connectToServices proceeds. connectToServices sets it to
     * Connecting, and every status event from the connector overwrites it.
     */
    private var cloudServiceStatus: ServiceConnectionStatus = ServiceConnectionStatus.ServiceConnectionStatus_Disconnected

    val xmppAgentManager: CpXmppAgentApi
        get() = CpXmppAgentApi.get(cloudXmppPhone!!)

    /**
     * Copy-on-write lists let notifyObservers and detachWeakObserver iterate snapshots while
     * observers attach or detach. A reference whose observer was collected stays in the list, and
     * counts for activeObservers.any(), until detachWeakObserver prunes it.
     */
    private val activeObservers = CopyOnWriteArrayList<WeakReference<ICloudServicesObserver>>()
    private val passiveObservers = CopyOnWriteArrayList<WeakReference<ICloudServicesObserver>>()

    /**
     * -1 means no push device exists yet. It gates CreateDevice in the status handler and is reset
     * to -1 on registration failure, so the next Connected event retries.
     */
    private var mEndpointHandle: Long = -1
    private var mEndpointId: String? = ""
    val endpointId: String?
        get() = mEndpointId
    val pushNotificationEndpointManager: XmppPushNotificationApi
        get() = XmppPushNotificationApi.get(cloudPushPhone!!)
    private val regionCode: String
        get() = mSettings.getStr(ESetting.Region)

    /**
     * Both IDs are read from the base phone on first use. They serve to request services and to
     * match the serviceDescriptions of a Connected event.
     */
    private val xmppAgentServiceId: String by lazy { CpXmppAgentApi.get(mSipPhoneAndroid).GetServiceId() }
    private val pushNotificationServiceId: String by lazy { XmppPushNotificationApi.get(mSipPhoneAndroid).GetServiceId() }

    internal val cloudConnectorApi: CpCloudConnectorApi by lazy { CpCloudConnectorApi.get(mSipPhoneAndroid) }
    /**
     * A PublishSubject delivers only to subscribers present when onNext runs. A consumer must
     * subscribe before the add-user request is sent or it misses the response.
     */
    val cloudConnectorOnAddUserResponseSubject: PublishSubject<OnAddUserResponse> = PublishSubject.create()
    /**
     * Forwards add-user responses to the subject and ignores status changes, which
     * cloudConnectorHandler handles.
     */
    private val cloudConnectorSubjectsHandler = object : CloudConnectorHandler {
        override fun onAddUserResponse(client: CpCloudConnectorApi, evt: OnAddUserResponse) {
            cloudConnectorOnAddUserResponseSubject.onNext(evt)
        }
        override fun onServiceConnectionStatusChanged(client: CpCloudConnectorApi, evt: OnServiceConnectionStatusChanged) {
        }
    }
    /**
     * Set in init and replaced in addUserTimedOut. All uses dereference it with !!.
     */
    internal var cloudConnectorHandle: Int? = null

    /**
     * On the first Connected event that lists both services, both phones are obtained, a push
     * device is created and RegisterDevice is sent. On a later Connected event both phones are
     * non-null and the handle is no longer -1, so only the auth token is refreshed and onConnected
     * is sent again.
     */
    private val cloudConnectorHandler = object : CloudConnectorHandler.CloudConnectorHandlerAdapter() {
        override fun onServiceConnectionStatusChanged(sender: CpCloudConnectorApi, evt: OnServiceConnectionStatusChanged) {
            Log.d(TAG, "onServiceConnectionStatusChanged: " + dumpToString(evt))

            val status = evt.serviceConnectionStatusEvent.connectionStatus
            cloudServiceStatus = status
            AccountsLog.d(TAG, "evt Status = $status")

            if (status == ServiceConnectionStatus.ServiceConnectionStatus_Connected) {
                pushNotificationAuthToken = evt.serviceConnectionStatusEvent.authToken

                // Collects the service IDs the connector reports as available for this connection.
                val services = evt.serviceConnectionStatusEvent.serviceDescriptions.map { it.service }
                if (services.contains(xmppAgentServiceId) && cloudXmppPhone == null) {
                    cloudXmppPhone = cloudConnectorApi.GetPhoneForService(cloudConnectorHandle!!, regionCode, xmppAgentServiceId)
                    if (cloudXmppPhone == null) CrashInDebug.with(TAG, "Unable to retrieve phone for service - $xmppAgentServiceId")
                }

                if (evt.serviceConnectionStatusEvent.serviceDescriptions.map { it.service }.contains(pushNotificationServiceId)) {
                    if (cloudPushPhone == null) {
                        cloudPushPhone = cloudConnectorApi.GetPhoneForService(cloudConnectorHandle!!, regionCode, pushNotificationServiceId)
                        if (cloudPushPhone == null) CrashInDebug.with(TAG, "Unable to retrieve phone for service - $pushNotificationServiceId")
                    }
                    // cloudPushPhone can still be null here if GetPhoneForService returned null,
                    // and then no device is created.
                    if (cloudPushPhone != null && mEndpointHandle == -1L) {
                        mEndpointHandle = pushNotificationEndpointManager.CreateDevice()
                        AccountsLog.d(TAG, "Endpoint handle = $mEndpointHandle")
                        // The push token is read from settings at registration time, not when the
                        // manager is built.
                        val pushToken = mSettings.getStr(ESetting.GcmRegistrationId)
                        AccountsLog.d(TAG, "Registering with push token")
                        // The handler is added before RegisterDevice so the result event has a
                        // receiver. The handler removes itself on either outcome.
                        pushNotificationEndpointManager.addHandler(pushNotificationEndpointHandler)
                        pushNotificationEndpointManager.RegisterDevice(mEndpointHandle, 20, pushToken, "")
                    }
                }
            }

            // Only Connected and the two failure states reach observers. The transitional states
            // are recorded in cloudServiceStatus but not reported.
            when (status) {
                ServiceConnectionStatus.ServiceConnectionStatus_Connected ->
                    notifyObservers { it.onConnected() }
                ServiceConnectionStatus.ServiceConnectionStatus_ConnFailure, ServiceConnectionStatus.ServiceConnectionStatus_AuthFailure ->
                    notifyObservers { it.onConnectionFailure() }
                ServiceConnectionStatus.ServiceConnectionStatus_Disconnected -> {
                }
                ServiceConnectionStatus.ServiceConnectionStatus_Connecting -> {
                }
                ServiceConnectionStatus.ServiceConnectionStatus_Disconnecting -> {
                }
                ServiceConnectionStatus.ServiceConnectionStatus_Authenticating -> {
                }
            }
        }
    }

    private val pushNotificationEndpointHandler = object : PushNotificationHandler {
        override fun onPushRegistrationSuccess(sender: XmppPushNotificationApi, evt: PushRegistrationSuccessEvent) {
            // Removing itself first means one registration produces one callback. mEndpointId is
            // stored before observers are notified, so they can read endpointId in
            // endpointIdArrived.
            pushNotificationEndpointManager.removeHandler(this)
            AccountsLog.d(TAG, "onPushRegistrationSuccess handle = ${evt.endpointHandle} Id = ${evt.endpointId}")
            mEndpointId = evt.endpointId
            notifyObservers { it.endpointIdArrived() }
        }

        override fun onPushRegistrationFailure(sender: XmppPushNotificationApi, evt: PushRegistrationFailureEvent) {
            pushNotificationEndpointManager.removeHandler(this)
            AccountsLog.d(TAG, "onPushRegistrationFailure handle = ${evt.endpointHandle}")
            // Observers are not told of the failure, and mEndpointId keeps any earlier value.
            // Resetting the handle lets the next Connected event create and register a new device.
            mEndpointHandle = -1
        }
    }

    private val networkObserver = object : INetworkObserver {
        override fun onNetworkConnected(conType: INetworkObserver.ENetworkType, cellType: INetworkObserver.EMobileType) {
            // Reconnects only when some active observer is attached. connectToServices ignores the
            // request while a connection is in progress or established.
            if (activeObservers.any()) {
                obtainCredentialsAndConnectToCloudServices()
            }
        }

        // Nothing is done here; the connector's own status events report any loss of service.
        override fun onNetworkDisconnected() {
        }
    }

    /**
     * The connector and both handlers are in place before the network observer is attached, so a
     * connect triggered by a network event already has handlers to receive its results.
     */
    init {
        cloudConnectorHandle = cloudConnectorApi.CreateCloudConnector()
        cloudConnectorApi.addHandler(cloudConnectorSubjectsHandler)
        cloudConnectorApi.addHandler(cloudConnectorHandler)
        networkModule.attachWeakObserver(networkObserver)
    }

    private fun addUser(): Single<AddUserResult> {
        // defer runs a new AddUserCallable for each subscription, so every subscribe starts a
        // fresh add-user attempt.
        return Single.defer(AddUserCallable(this))
    }

    /**
     * Returns the saved cloud credentials, or null if no user name has been saved.
     */
    private fun getSavedCredentials(): Credentials? {
        val username = mSettings.getStr(ESetting.CloudUserName)
        // Both a null and an empty user name mean no saved credentials, which sends the caller
        // into the add-user flow.
        if (username.isNullOrEmpty()) {
            AccountsLog.d(TAG, "No saved credentials.")
            return null
        }

        AccountsLog.d(TAG, "Found saved credentials.")
        return Credentials(username, mSettings.getStr(ESetting.CloudPassword)
                ?: "")
    }

    /**
     * Connects using the saved credentials; if there are none, runs the 'add user' flow first
     * and connects with the credentials it creates.
     */
    private fun obtainCredentialsAndConnectToCloudServices() {
        AccountsLog.d(TAG, "connectToCloudServices")

        // Disposing an earlier add-user subscription means that overlapping triggers, such as an
        // attach followed by a network event, leave only the latest flow to deliver a result.
        mAddUserDisposable?.dispose()

        val credentials = getSavedCredentials()
        if (credentials != null) {
            connectToServices(credentials)
        } else {
            mAddUserDisposable = addUser().subscribe(
                    { addUser ->
                        mAddUserDisposable?.dispose()
                        // Success connects. Timeout rebuilds the connector before reporting
                        // failure. The other two failures only notify observers.
                        when (addUser) {
                            is AddUserResult.Success -> {
                                AccountsLog.d(TAG, "Credentials created, connecting to the cloud.")
                                connectToServices(addUser.credentials)
                            }
                            AddUserResult.Fail.SetupError -> {
                                AccountsLog.e(TAG, "AddUser error - configuration error.")
                                notifyObservers { it.onConnectionFailure() }
                            }
                            AddUserResult.Fail.Timeout -> {
                                addUserTimedOut()
                            }
                            is AddUserResult.Fail.RemoteError -> {
                                AccountsLog.e(TAG, "AddUser error - ${addUser.errorDetails}")
                                notifyObservers { it.onConnectionFailure() }
                            }
                        }
                    },
                    {
                        // Stream errors are only logged; observers receive no failure callback on
                        // this path.
                        Log.e(TAG, "Unexpected error: ${Log.getStackTraceString(it)}")
                    })
        }
    }

    fun destroy() {
        AccountsLog.d(TAG, "destroy")

        // This goes through the push phone, so it must run before cloudPushPhone is set to null
        // below; it is skipped when no push phone was obtained.
        cloudPushPhone?.let { XmppPushNotificationApi.get(it).removeHandler(pushNotificationEndpointHandler) }

        cloudXmppPhone = null
        // run returns null after end(), so the push phone is ended and cleared only if it was set.
        // The XMPP phone above is dropped without end().
        cloudPushPhone = cloudPushPhone?.run { end(); null }

        AccountsLog.d(TAG, "cloudDisconnect - Disconnect services")
        // Both services are disconnected while the handlers are still registered, and only then
        // are the handlers removed and the connector destroyed.
        disconnectServices()
        cloudConnectorApi.removeHandler(cloudConnectorHandler)
        cloudConnectorApi.removeHandler(cloudConnectorSubjectsHandler)
        // The handle keeps its value after the connector is destroyed.
        cloudConnectorApi.DestroyCloudConnector(cloudConnectorHandle!!)
        AccountsLog.d(TAG, "destroy done...")
    }

    private fun addUserTimedOut() {
        AccountsLog.e(TAG, "Timed out trying to addUser")
        // The handlers are removed and the connector is destroyed, then a new connector is created
        // with the handlers added again, before observers are notified of the failure.
        cloudConnectorApi.removeHandler(cloudConnectorHandler)
        cloudConnectorApi.removeHandler(cloudConnectorSubjectsHandler)
        cloudConnectorApi.DestroyCloudConnector(cloudConnectorHandle!!)
        cloudConnectorHandle = cloudConnectorApi.CreateCloudConnector()
        cloudConnectorApi.addHandler(cloudConnectorSubjectsHandler)
        cloudConnectorApi.addHandler(cloudConnectorHandler)
        notifyObservers { it.onConnectionFailure() }
    }

    private fun connectToServices(credentials: Credentials) {
        // Connecting is allowed only from Disconnected, Disconnecting, AuthFailure or ConnFailure.
        // From Connecting, Authenticating or Connected the call does nothing, so repeated triggers
        // do not restart a connection.
        when (cloudServiceStatus) {
            ServiceConnectionStatus.ServiceConnectionStatus_Disconnected,
            ServiceConnectionStatus.ServiceConnectionStatus_Disconnecting,
            ServiceConnectionStatus.ServiceConnectionStatus_AuthFailure,
            ServiceConnectionStatus.ServiceConnectionStatus_ConnFailure -> {
                // Set before any connector event arrives, so a second call made in the meantime
                // falls into the else branch.
                cloudServiceStatus = ServiceConnectionStatus.ServiceConnectionStatus_Connecting

                // For a base URL B, the URL passed on is B followed by "/login_v1"; the
                // orchestration URL gets "/jsonApi" the same way.
                val authUrl = mSettings.getStr(ESetting.AuthenticationServerBaseUrl) + PUSH_SERVICES_AUTH_SRV_PATH
                val orchUrl = mSettings.getStr(ESetting.OrchestrationServerBaseUrl) + PUSH_SERVICES_ORCH_SRV_PATH
                AccountsLog.d(TAG, "SetConnectionSettings: regionCode $regionCode, auth $authUrl, orch $orchUrl")
                cloudConnectorApi.SetConnectionSettings(cloudConnectorHandle!!, credentials.username, credentials.password, regionCode, authUrl, orchUrl)
                // Both services are requested before ConnectToServices. These are the IDs the
                // status handler later looks for in serviceDescriptions.
                cloudConnectorApi.RequestService(cloudConnectorHandle!!, regionCode, xmppAgentServiceId)
                cloudConnectorApi.RequestService(cloudConnectorHandle!!, regionCode, pushNotificationServiceId)

                cloudConnectorApi.ConnectToServices(cloudConnectorHandle!!)
            }
            else -> {}
        }
    }

    private fun disconnectServices() {
        // Only the two services are disconnected. The connector handle, phones and endpoint handle
        // are kept, and cloudServiceStatus changes only through connector events.
        cloudConnectorApi.DisconnectService(cloudConnectorHandle!!, regionCode, xmppAgentServiceId)
        cloudConnectorApi.DisconnectService(cloudConnectorHandle!!, regionCode, pushNotificationServiceId)
    }

    data class Credentials(val username: String, var password: String)

    /**
     * Success carries the credentials to connect with. Fail has three cases: Timeout triggers a
     * connector rebuild, SetupError and RemoteError only report failure.
     */
    sealed class AddUserResult {
        data class Success(val credentials: Credentials) : AddUserResult()
        sealed class Fail : AddUserResult() {
            object Timeout : Fail()
            object SetupError : Fail()
            data class RemoteError(val errorDetails: String) : Fail()
        }
    }

    /**
     * onConnected can fire on every Connected event. endpointIdArrived fires after a successful
     * push registration.
     */
    interface ICloudServicesObserver {

        fun onConnected()

        fun onConnectionFailure()

        fun endpointIdArrived()

    }

    /**
     * Attaches observer to cloud services manager. If at least one observer is attached, cloud services manager will
     * initiate connection to services - including fetching of credentials.
     */
    fun attachWeakObserverAndConnect(observer: ICloudServicesObserver) {
        // The identity check prevents duplicate entries. The connect attempt still runs for an
        // observer that is already attached, and it restarts any pending add-user flow.
        if (activeObservers.none { it.get() === observer }) {
            activeObservers.add(WeakReference(observer))
        }
        obtainCredentialsAndConnectToCloudServices()
    }

    /**
     * Attaches an observer to services.
     * Note: if connection has not been initiated, this method will NOT initiate connection.
     */
    fun attachWeakObserverButDoNotConnect(observer: ICloudServicesObserver) {
        // Passive observers get the same callbacks as active ones but never start a connection or
        // keep it alive.
        if (passiveObservers.none { it.get() === observer }) {
            passiveObservers.add(WeakReference(observer))
        }
    }

    /**
     * Detaches observer from the cloud and disconnects if no more active observers are left
     */
    fun detachWeakObserver(observer: ICloudServicesObserver) {
        // The observer is removed from both lists, whichever one it was attached to, and
        // references to collected observers are pruned at the same time.
        activeObservers.filter { it.get() == null || it.get() === observer }.forEach { activeObservers.remove(it) }
        passiveObservers.filter { it.get() == null || it.get() === observer }.forEach { passiveObservers.remove(it) }
        // Disconnects when no active observers remain, even if passive ones are still attached,
        // and also when the list was already empty.
        if (activeObservers.isEmpty()) {
            disconnectServices()
        }
    }

    private fun notifyObservers(action: (ICloudServicesObserver) -> Unit) {
        // The snapshot lists active observers first, then passive ones, and skips collected
        // references. An observer attached both ways is invoked twice.
        val observers = (activeObservers + passiveObservers).mapNotNull { it.get() }
        for (obs in observers) {
            action.invoke(obs)
        }
    }

    /**
     * Only Connected counts. Connecting, Authenticating and the failure states all return false.
     */
    fun isConnected(): Boolean {
        return cloudServiceStatus == ServiceConnectionStatus.ServiceConnectionStatus_Connected
    }

}
