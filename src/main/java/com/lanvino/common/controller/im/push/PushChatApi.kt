/*
 * Listens to a stream of push Bundles and turns each IM push into a stored instant message.
 * Bundles are handled on the RxJava io scheduler, and only those whose "event" is "tunnelMessage"
 * or "xmppIm" reach parseMessage. parseMessage checks the content type and then finds the matching
 * account. It rejects pushes from another serving cluster, works out a buddy key and a
 * conversation type, and creates the conversation if it is missing. It then stores the message
 * unless it repeats the last one. The subscription is kept in disposables until destroy is called.
 */
package com.lanvino.common.controller.im.push

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.TextUtils
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter.SIP
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter.XMPP
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.IImData
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.storiodb.entities.ImConversationData
import com.lanvino.common.controller.im.storiodb.entities.InstantMessageData
import com.lanvino.common.controller.im.util.ImHelper
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.EAccountSetting.IsIMPresence
import com.lanvino.common.controller.settings.EAccountSetting.IsSMS
import com.lanvino.common.controller.settings.EAccountSetting.UsePushNotifications
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Utils
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executor
import java.util.regex.Pattern

class PushChatApi(
    pushDispatcherObservable: Observable<Bundle>,
    internal val imData: IImData,
    val executor: Executor
) {

    /**
     * Holds the subscription made in init, so destroy can stop all further push handling.
     */
    val disposables = CompositeDisposable()

    internal val TAG = "PushChatApi"

    init {
        Log.d(TAG, "PushChatApi created")
        // Because onError is empty, an error from the upstream ends the subscription without any
        // log, and no later pushes are handled.
        pushDispatcherObservable
            .observeOn(Schedulers.io())
            .subscribe(object : Observer<Bundle> {
                override fun onComplete() {}
                override fun onSubscribe(d: Disposable) {
                    Log.d(TAG, "Subscribed")
                    disposables.add(d)
                }

                override fun onNext(t: Bundle) {
                    // Other events, or bundles without an "event" key, are ignored.
                    if (t.containsKey("event") && (t.getString("event") == "tunnelMessage" || t.getString("event") == "xmppIm")) {
                        parseMessage(t)
                    }
                }

                override fun onError(e: Throwable) {}
            })
    }

    @SuppressLint("MissingPermission")
    private fun getAccountUUID(account: Account): String {
        var uuid = account.getStr(EAccountSetting.PushAccountUUID)
        /**
         * If uuid is not generated yet for this account , generate it as per format
         * System serial number + User Name from SIP/XMPP account + @ + Domain Name from SIP/XMPP account
         */
        if (TextUtils.isEmpty(uuid)) {
            val serialNumber = Utils.System.getSystemSerialNumber()
            Log.d(TAG, "Acc ${account.getNickname()} creating UUID, sn: $serialNumber")
            uuid = (serialNumber + (account.getStr(EAccountSetting.UserName) + "@" + account.getStr(EAccountSetting.Domain)))
                .toByteArray().let { UUID.nameUUIDFromBytes(it).toString() }
        }
        return uuid
    }

    fun parseMessage(data: Bundle) {
        // Logs every key and value of the bundle, including the message contents.
        Log.d(TAG, data.keySet().joinToString("\n", transform = { "$it = ${data.get(it)}" }))
        val contentType = data.getString("contentType")
        // A missing content type is null and is rejected here as well.
        if ("text/plain" != contentType && "text/html" != contentType) {
            Log.e(TAG, "Invalid content-type: $contentType")
            return
        }

        val accountAddress = data.getString("accountUUID")
        val from = data.getString("caller")
        val to = data.getString("callee")
        // The !! throws if the bundle has no "caller" entry.
        val displayName = getDisplayNameFromMessage(from!!)
        val remoteAddress = SipAddressUtils.unSipify(getUriFromMessage(from)).let {
            if (it.isEmpty()) from
            else it
        }
        Log.d(TAG, "Remote Address: $remoteAddress")
        val isXmppPushMessage = data.getString("event") == "xmppIm"
        var accounts: List<Account> = if (isXmppPushMessage) BriaGraph.accounts.getAccounts(XMPP)
        else BriaGraph.accounts.getAccounts(SIP)

        // An account matches if IM presence or SMS is enabled and its UUID equals accountUUID. Any
        // Xmpp-type account with push notifications enabled also matches, whatever the UUID.
        var account = accounts.firstOrNull {
            if ((it.getBool(IsIMPresence) ||
                        it.getBool(IsSMS)) &&
                accountAddress == getAccountUUID(it)
            ) return@firstOrNull true
            // Messages for Xmpp sent with empty "accountUUID" value
            return@firstOrNull it.type == EAccountType.Xmpp && it.getBool(UsePushNotifications)
        }

        if (account != null) {
            // Repeats the enablement check, because the lookup above can stop at an account that
            // does not meet the first condition.
            if (!(account.type == EAccountType.Xmpp && account.getBool(UsePushNotifications)) &&
                !account.getBool(IsIMPresence) &&
                !account.getBool(IsSMS)
            ) {
                Log.e(TAG, "IMPS and SMS not enabled for " + account.getNickname())
                return
            }

            if (!isXmppPushMessage) {
                //Check PN message is from a correct cluster
                val pushMessageServingClusterUrl = data.getString("servingClusterURL")
                val currentServingClusterUrl = account.getStr(EAccountSetting.ServingClusterUrl)

                // A push is dropped only when both cluster URLs are present and differ. If either
                // one is empty, the push is accepted.
                if (!TextUtils.isEmpty(pushMessageServingClusterUrl) &&
                    !TextUtils.isEmpty(currentServingClusterUrl) &&
                    pushMessageServingClusterUrl != currentServingClusterUrl
                ) {
                    Log.d(
                        TAG,
                        "Push im from non-serving server url, " +
                                "current serving serverurl = " + currentServingClusterUrl + ", " +
                                "msg from " + pushMessageServingClusterUrl
                    )

                    return
                }
            } else
                Log.d(TAG, "XMPP Push Msg")

            // For xmpp the buddyKey is derived from the received callee address
            val serverAddress = account.getStr(EAccountSetting.UserName) + "@" + account.getStr(EAccountSetting.Domain)

            // For SIP pushes the key is built from the account's own user@domain rather than from
            // the callee.
            val buddykey: String
            if (isXmppPushMessage)
                buddykey = BuddyKeyUtils.getNewBuddyKey(account.type, to, remoteAddress)
            else
                buddykey = BuddyKeyUtils.getNewBuddyKey(account.type, serverAddress, remoteAddress)


            Log.d(TAG, "buddykey = $buddykey")

            val messageType = data.getString("messageType", "IM")
            // Since && binds tighter than ||, xmppIm always gives XMPP. A SIP push gives SIP only
            // if IM presence is enabled and messageType is neither SMS nor MMS. For example, an
            // account with IM presence enabled that receives messageType "MMS" gets SMS.
            val conversationType =
                if (account.getBool(IsIMPresence) && messageType != "SMS" && messageType != "MMS"||
                    isXmppPushMessage
                ) {
                if (isXmppPushMessage)
                    ChatType.XMPP
                else
                ChatType.SIP
            }

            else ChatType.SMS
            val content = data.getString("contents")

            // contentType is non-null here because of the content-type check at the top.
            val msgContent = ImHelper.processIncomingMessage(content, contentType!!)
            Log.d(TAG, "Got im from $remoteAddress msg : $msgContent")
            val extId = data.getString("sessionId", "")
            val date = Date()

            // The conversation is created only when it is missing, and it is then looked up again
            // below so the stored id can be read.
            if (imData.getConversationByRemoteKeyAndType(buddykey, conversationType.typeId) == null) {
                val newConversation = ImConversationData.ImConversationDataBuilder()
                    .setAccountId(serverAddress)
                    .setDisplayName(displayName)
                    .setModTime(Date().time)
                    .setType(conversationType.typeId)
                    .setParticipants(buddykey)
                    .setRemoteKey(buddykey).createImConversationData()

                Log.d(TAG, "Adding conversation")
                imData.addConversation(newConversation!!)
            }

            val conversation = imData.getConversationByRemoteKeyAndType(buddykey, conversationType.typeId)

            // If the second lookup still finds nothing, the message gets conversation id -1. It is
            // then stored through the addMessage overload that takes the buddy key.
            val instantMessageData = InstantMessageData.InstantMessageDataBuilder()
                .setConversationId(conversation?.id ?: -1L)
                .setRemoteAddress(remoteAddress)
                .setStatus(10)
                .setMessage(msgContent)
                .setExternalId(extId)
                .setTime(date.time)
                .setModTime(date.time)
                .createInstantMessageData()

            if (isXmppPushMessage) {
                // The thread id may be null if the bundle has no "threadId".
                val threadId = data.getString("threadId")
                instantMessageData.setXmppThreadId(threadId)
            }

            if (ImHelper.isDuplicate(instantMessageData, imData.lastAddedMessage)) {
                Log.d(TAG, "Skipping duplicate message ")
                return
            }

            if (conversation != null)
                imData.addMessage(instantMessageData)
            else
                imData.addMessage(instantMessageData, buddykey)

        } else {
            Log.d(TAG, "No Accounts!")
        }

    }

    /**
     * The pattern takes text between double quotes that has no single quote in it. For example,
     * "Ann" <sip:a@b> gives Ann. If nothing matches, it returns an empty string.
     */
    private fun getDisplayNameFromMessage(from: String): String {

        val p = Pattern.compile("\"([^\']*)\"")
        val m = p.matcher(from)

        return if (m.find()) {
            m.group(1)
        } else ""

    }

     /**
      * [^']* is greedy, so a match runs from the first < to the last > on the same stretch without
      * single quotes. The loop keeps the last match. It returns an empty string when no angle
      * brackets are found.
      */
     fun getUriFromMessage(from: String): String {
        var uri = ""
        val p = Pattern.compile("<([^\']*)>")
        val m = p.matcher(from)

        while (m.find()) {
            uri = m.group(1)
        }

        return uri
    }



    /**
     * Disposing the subscription stops all later bundles from reaching parseMessage.
     */
    fun destroy() {
        disposables.dispose()
    }
}
