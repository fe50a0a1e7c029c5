/*
 * Keeps an in-memory list of incoming buddy requests for Xmpp and Genband accounts and reports the
 * count of new and total requests to observers. The list is only readable or fillable while the
 * IMPS feature and the ImPresence setting are both on. Requests enter through addNewBuddyRequest
 * and may be auto-accepted there. They leave when answered, one at a time or in bulk: an Xmpp
 * answer goes to acknowledgement observers, and a Genband answer is sent to the SOPI server on a
 * new thread. Observers attached in init drop requests when an account's channel stops being
 * registered and clear everything on provisioning logout; shutdown detaches them.
 */
package com.lanvino.common.controller.contacts.buddy

import android.content.Context
import android.text.TextUtils

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager.RegistrationChannelId
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState
import com.lanvino.common.controller.contacts.buddy.IBuddyRequest.EBuddyRequestType
import com.lanvino.common.controller.contacts.buddy.IBuddyRequest.EGenbandResponseType
import com.lanvino.common.controller.contacts.buddy.IBuddyRequest.EXmppResponseType
import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject
import com.lanvino.common.controller.license.features.EFeature
import com.lanvino.common.controller.presence.IBuddyRequestNumberObserver
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.provisioning.core.IProvisioning
import com.lanvino.common.controller.provisioning.core.IProvisioningObserver
import com.lanvino.common.controller.provisioning.core.ProvisioningError
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.settings.branding.EAutoAcceptRequestType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.LocalString
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import com.lanvino.common.util.genband.FriendUtils
import com.lanvino.common.util.genband.GenbandException
import com.lanvino.common.util.genband.pwa.PresenceAuthorizationSopiClient

import java.util.Locale

/**
 * checkFeature is a var so that additionalInit can replace it after construction.
 */
class BuddyRequests(
    private val context: Context,
    private val settings: ISettingsReader<ESetting>,
    private var checkFeature: (EFeature) -> Boolean,
    private val accounts: IAccounts,
    private val provisioning: IProvisioning
) {
    companion object {
        private const val TAG = "BuddyRequests"
    }

    /**
     * Requests are kept in arrival order, and equal requests are never added twice. Public getters
     * return copies, so only the methods of this class change this list.
     */
    private val mBuddyRequestsList: MutableList<BuddyRequest> = ArrayList()

    private val mBuddyRequestNumberObservable = SyncObservableDelegate<IBuddyRequestNumberObserver>()
    private val mAcknowledgeSubscriptionRequestObservable = SyncObservableDelegate<IAcknowledgeSubscriptionRequest>()

    /**
     * For the Sip channel the state is cast to ESipRegistrationState, and any value other than
     * Registered drops that account's requests. For Xmpp and XmppProxy the generic state is
     * compared instead. Changes on any other channel are ignored.
     */
    private val mAccountsStateObserver: IAccountsStateObserver = object : IAccountsStateObserver {
        override fun onChannelStateChanged(
            account: Account,
            channel: RegistrationChannelId,
            state: IRegistrationChannelState
        ) {
            if (channel.channel === ERegistrationChannel.Sip) {
                val sipState = state as ESipRegistrationState
                if (sipState != ESipRegistrationState.Registered) {
                    removeRequestsForDisconectedAccount(account.nickname)
                }
            } else if ((channel.channel === ERegistrationChannel.Xmpp
                        || channel.channel === ERegistrationChannel.XmppProxy)
                && state.state !== ERegistrationState.Registered
            ) {
                removeRequestsForDisconectedAccount(account.nickname)
            }
        }

        override fun onStateChanged(account: Account, state: ERegistrationState) {}
    }

    /**
     * Only LoggedOut matters: the list is emptied and observers get (0, 0). Other provisioning
     * states and errors leave the list alone.
     */
    private val mProvisioningObserver: IProvisioningObserver = object : IProvisioningObserver {
        override fun onProvisioningStateChanged() {
            if (provisioning.loginState === EProvisioningState.LoggedOut) {
                clearBuddyRequestsList()
            }
        }

        override fun onProvisioningError(error: ProvisioningError?) {}
    }

    /**
     * Both observers stay attached until shutdown is called.
     */
    init {
        accounts.attachStateObserver(mAccountsStateObserver)
        provisioning.attachObserver(mProvisioningObserver)
    }

    /**
     * The imps check reads checkFeature on every access, so the new function takes effect on the
     * next call.
     */
    fun additionalInit(checkFeature: (EFeature) -> Boolean) {
        this.checkFeature = checkFeature
    }
    /**
     * This is recomputed on each read. When it is false, the getters report an empty list and zero
     * counts and new requests are dropped, but requests already stored are not cleared.
     */
    private val imps: Boolean
        private get() = checkFeature(EFeature.IMPS) && settings.getBool(ESetting.ImPresence)

    /**
     * A copy is returned so that callers can iterate it while this class adds or removes requests.
     */
    val buddyRequestsList: List<BuddyRequest> get() {
        return if (!imps) ArrayList() else ArrayList(mBuddyRequestsList)
    }

    /**
     * Entries are matched on type by identity, so the result keeps list order.
     */
    fun getBuddyRequestsList(type: EBuddyRequestType): List<BuddyRequest> {
        if (!imps) {
            return ArrayList()
        }
        Log.d(TAG, "getBuddyRequestsList() called for type: $type")
        val result: MutableList<BuddyRequest> = ArrayList()
        for (req in mBuddyRequestsList) {
            if (req.type === type) {
                result.add(req)
            }
        }
        return result
    }

    fun addNewBuddyRequest(newRequest: BuddyRequest, fireNotification: Boolean) {
        Log.d(TAG, "Adding request to list: " + newRequest.uri)
        if (!imps) {
            Log.d(TAG, "Adding request to list - IMPS disabled, ignore")
            return
        }
        // Duplicates are detected with BuddyRequest's equals, and a duplicate is dropped without
        // touching the flag of the stored request.
        if (!isRequestInList(newRequest)) {
            // new requests are marked by "not seen" flag
            newRequest.setIsNewRequest(true)
            // The request is added before handleAutoAccept runs. An auto-accept ends in
            // removeRequestFromList, which only removes and notifies when the request is already
            // present.
            mBuddyRequestsList.add(newRequest)
            // If the request was auto-accepted, removeRequestFromList has already fired the count
            // change. So this fires only when handleAutoAccept returns true, which also needs
            // fireNotification to be true.
            if (handleAutoAccept(newRequest, fireNotification)) {
                fireOnBuddyRequestNumberChanged(newRequestsCount, buddyRequestsCount)
            }
        }
    }

    private fun isRequestInList(newRequest: BuddyRequest): Boolean {
        for (req in mBuddyRequestsList) {
            if (req == newRequest) return true
        }
        return false
    }

    val buddyRequestsCount: Int
        get() {
            if (!imps) {
                return 0
            }
            Log.d(TAG, "getBuddyRequestsCount() called : " + mBuddyRequestsList.size)
            return mBuddyRequestsList.size
        }
    /**
     * This counts entries whose new flag is set. For example, with three stored requests of which
     * one was seen, it returns 2.
     */
    val newRequestsCount: Int
        get() {
            if (!imps) {
                return 0
            }
            var count = 0
            for (req in mBuddyRequestsList) {
                if (req.isNewRequest) {
                    count++
                }
            }
            Log.d(TAG, "getNewRequestsCount() called: $count")
            return count
        }

    /**
     * The counts are computed by the caller before this call, and each observer receives the same
     * pair.
     */
    private fun fireOnBuddyRequestNumberChanged(newRequestCount: Int, allRequestsCount: Int) {
        mBuddyRequestNumberObservable.notifyObservers(object :
            INotificationAction<IBuddyRequestNumberObserver> {
            override fun execute(observer: IBuddyRequestNumberObserver) {
                observer.onBuddyRequestNumberChanged(newRequestCount, allRequestsCount)
            }
        })
    }

    /**
     * Check account settings to determine if request should be automatically accepted.
     * Returns whether a notification about the changed request number should be fired.
     */
    private fun handleAutoAccept(newRequest: BuddyRequest, fireNotification: Boolean): Boolean {
        // An unknown account is reported through CrashInDebug and yields false, so no notification
        // is fired, yet the request stays in the list.
        val account = accounts.getAccountByNickname(newRequest.accountNickname)
        if (account == null) {
            CrashInDebug.with(TAG, "Account not found: " + newRequest.accountNickname)
            return false
        }
        val autoAccept = account.getEnum(
            EAccountSetting.AutoAcceptSubscriptionRequests,
            EAutoAcceptRequestType::class.java
        )
        // ALWAYS accepts through handleXmppResponse whatever the request type, and returns false
        // because that path already fired the count change.
        if (autoAccept === EAutoAcceptRequestType.ALWAYS) {
            handleXmppResponse(newRequest, EXmppResponseType.Accept)
            return false
        } else if (autoAccept === EAutoAcceptRequestType.SAME_DOMAIN) {
            val requestUri = newRequest.uri

            //0: name
            //1: domain
            val requestNameDomain =
                requestUri.split("@".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            if (requestNameDomain.size == 2) {
                val domain = requestNameDomain[1]
                val accountDomain: String? = account.getStr(EAccountSetting.Domain)
                // Both sides are lowercased with the default locale. A null account domain never
                // equals the non-null request domain.
                val sameDomain: Boolean =
                    TextUtils.equals(domain.lowercase(Locale.getDefault()), accountDomain?.lowercase(Locale.getDefault()))
                if (sameDomain) {
                    handleXmppResponse(newRequest, EXmppResponseType.Accept)
                    return false
                }
            }
        }
        // This is reached for any other auto-accept value, and for SAME_DOMAIN when the domains
        // differ or the uri does not split into two parts.
        return fireNotification
    }

    /**
     * Notifies observers about the response to a buddy request and removes the request from the list.
     *
     * @param request      request being answered
     * @param responseType user response
     */
    fun handleXmppResponse(request: BuddyRequest?, responseType: EXmppResponseType) {
        // A null request is only logged, and no observer is notified.
        if (request == null) {
            Log.e(TAG, "handleXmppResponse error, request is null!")
            return
        }
        // Observers are told before the request is removed, and the removal then fires the count
        // change.
        mAcknowledgeSubscriptionRequestObservable.notifyObservers(object :
            INotificationAction<IAcknowledgeSubscriptionRequest> {
            override fun execute(observer: IAcknowledgeSubscriptionRequest) {
                observer.acknowledgeSubscriptionRequest(request, responseType)
            }
        })
        removeRequestFromList(request)
    }

    fun removeRequestFromList(request: BuddyRequest) {
        Log.d(TAG, "Removing request from list: " + request.uri)
        if (isRequestInList(request)) {
            mBuddyRequestsList.remove(request)
            fireOnBuddyRequestNumberChanged(newRequestsCount, buddyRequestsCount)
        }
    }

    /**
     * Set "seen" flag to all new requests.
     */
    fun setAllBuddyRequestsSeen() {
        // If there are no unseen requests, no notification is sent. This also covers IMPS being
        // off, because newRequestsCount then returns 0.
        if (newRequestsCount <= 0)
            return

        for (req in mBuddyRequestsList) {
            req.setIsNewRequest(false)
        }
        // After the loop every request is seen, so the new count is 0 by construction.
        fireOnBuddyRequestNumberChanged(0, mBuddyRequestsList.size)
    }

    /*
     * !!! GENBAND ONLY !!!
     * Sends the user's response to the buddy request to the SOPI server.
     * */
    fun handleGenbandResponse(request: BuddyRequest, responseType: EGenbandResponseType) {
        // Without a matching account nothing is sent and the request stays in the list.
        val account = accounts.getAccountByNickname(request.accountNickname)
        if (account == null) {
            Log.e(TAG, "Genband account not defined!")
            return
        }

        // This value is never null, because Kotlin string concatenation always yields a String.
        val userName: String? = account.getStr(EAccountSetting.UserName) + "@" + account.getStr(EAccountSetting.Domain)
        val password: String? = account.getStr(EAccountSetting.Password)
        val server: String? = account.getStr(EAccountSetting.GenbandAccSopiServer)
        val uri = request.uri
        val version = LocalString.getBrandedString(context, settings.getStr(ESetting.HttpUserAgent))
        val ignoreCertVerify = account.getBool(EAccountSetting.GenbandAccIgnoreSopiCertVerify)

        // the SOPI request is sent on a separate thread
        val r = Runnable {
            try {
                when (responseType) {
                    // ApproveAndAdd sends the same request as Approve. Adding the contact is done
                    // elsewhere, as in acceptAllBuddyRequests.
                    EGenbandResponseType.Approve, EGenbandResponseType.ApproveAndAdd -> PresenceAuthorizationSopiClient.addAuthorizedUserRequest(
                        context,
                        userName,
                        password,
                        server,
                        uri,
                        version,
                        ignoreCertVerify
                    )
                    EGenbandResponseType.Decline -> PresenceAuthorizationSopiClient.addBannedUserRequest(
                        context,
                        userName,
                        password,
                        server,
                        uri,
                        version,
                        ignoreCertVerify
                    )
                    EGenbandResponseType.ShowOffline -> PresenceAuthorizationSopiClient.addPoliteBlockedUserRequest(
                        context,
                        userName,
                        password,
                        server,
                        uri,
                        version,
                        ignoreCertVerify
                    )
                    else -> Log.d(TAG, "Unknown response type: $responseType")
                }
            } catch (e: GenbandException) {
                // A failure is only logged. By then the request has already been removed from the
                // list.
                Log.d(TAG, "Error executing SOPI request: $e")
            }
        }
        Thread(r, "RespServerThread").start()
        // Removal happens right after the thread starts, without waiting for the server's answer.
        removeRequestFromList(request)
    }

    fun acceptAllBuddyRequests() {
        // The loop runs over a copy, because each handle call removes the request from
        // mBuddyRequestsList. Removing from the live ArrayList during iteration would throw
        // ConcurrentModificationException.
        val requestsList: List<BuddyRequest> = ArrayList(mBuddyRequestsList)
        for (req in requestsList) {
            if (req.type === EBuddyRequestType.Genband) {
                handleGenbandResponse(req, EGenbandResponseType.Approve)
                // skip friends already in the address book
                if (BriaGraph.genbandContactModule!!.getFriendContactByFriendKey(req.uniqueIdentifier) != null)
                    continue

                //create GB friend data object
                val fd = GenbandFriendDataObject()
                fd.softphone = req.uri
                // The nickname falls back to the uri when the display name is null or empty.
                fd.nickName =
                    if (TextUtils.isEmpty(req.displayName)) req.uri else req.displayName
                fd.type = GenbandFriendDataObject.ContactType.ePab
                fd.setBuddy(true)
                // The unique identifier is derived from the fields already set on fd, so it must
                // be computed after them.
                fd.setUniqueIdentifier(FriendUtils.getFriendKey(fd)!!)

                //add friend to address book
                BriaGraph.genbandContactModule!!.addAddressBookEntry(fd)
            } else if (req.type === EBuddyRequestType.Xmpp) {
                handleXmppResponse(req, EXmppResponseType.Accept)
            }
        }
    }

    /**
     * Genband requests are sent as Decline, which bans the user, and Xmpp requests are answered
     * with Block. Requests of any other type stay in the list.
     */
    fun declineAllBuddyRequests() {
        val requestsList: List<BuddyRequest> = ArrayList(mBuddyRequestsList)
        for (req in requestsList) {
            if (req.type === EBuddyRequestType.Genband) {
                handleGenbandResponse(req, EGenbandResponseType.Decline)
            } else if (req.type === EBuddyRequestType.Xmpp) {
                handleXmppResponse(req, EXmppResponseType.Block)
            }
        }
    }

    /**
     * Observers get (0, 0) even when the list was already empty.
     */
    private fun clearBuddyRequestsList() {
        Log.d(TAG, "Deleting buddy requests list!")
        mBuddyRequestsList.clear()
        fireOnBuddyRequestNumberChanged(0, 0)
    }

    /**
     * Removes all requests associated with the account of the given nickname.
     */
    private fun removeRequestsForDisconectedAccount(accountNickname: String) {
        // The iterator's remove deletes entries during the scan. A single notification is fired at
        // the end, and only if something was removed.
        val reqIterator: MutableIterator<BuddyRequest> = mBuddyRequestsList.iterator()
        var needToFireChangeUpdate = false
        while (reqIterator.hasNext()) {
            val req = reqIterator.next()
            if (req.accountNickname == accountNickname) {
                reqIterator.remove()
                needToFireChangeUpdate = true
            }
        }
        if (needToFireChangeUpdate)
            fireOnBuddyRequestNumberChanged(newRequestsCount, buddyRequestsCount)
    }

    fun shutdown() {
        accounts.detachStateObserver(mAccountsStateObserver)
        provisioning.detachObserver(mProvisioningObserver)
    }

    val buddyRequestNumberObservable: IObservable<IBuddyRequestNumberObserver>
        get() = mBuddyRequestNumberObservable

    val acknowledgeSubscriptionRequestObservable: IObservable<IAcknowledgeSubscriptionRequest>
        get() = mAcknowledgeSubscriptionRequestObservable

    /**
     * Called for every Xmpp answer, whether from the user, from auto-accept or from the bulk
     * methods, before the request leaves the list.
     */
    interface IAcknowledgeSubscriptionRequest {
        fun acknowledgeSubscriptionRequest(request: BuddyRequest, response: EXmppResponseType)
    }
}
