/*
 * Builds call log records from finished calls and from missed-call notifications, and can
 * bulk-insert synthetic records for debugging. generateCallLogEntity classifies the call through
 * getCallType first, then picks the account based on that type and fills most columns through the
 * private helpers. Several of those helpers consult the conference currently monitored by the
 * collaboration controller. Building an entity has a recording side effect: getRecordFileName
 * stops an active recording and renames its temp file after the next expected call log id. The
 * debug generators reuse generateCallLogEntity and hand their lists to callLogApiPut, which writes
 * asynchronously and only logs failures.
 */
package com.lanvino.common.controller.phone

import android.content.Context

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountData
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.calllog.CallLogApi
import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.controller.calllog.db.CallType
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.sip.EStandardSipStatus
import com.lanvino.common.util.Log
import com.lanvino.common.util.RecordingUtils
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Utils
import com.lanvino.common.util.Validator
import com.lanvino.common.util.sip.SipUri

import io.reactivex.rxkotlin.subscribeBy

import java.util.ArrayList
import java.util.StringTokenizer

/**
 * Holds no state of its own besides the injected collaborators, so each result depends on the
 * passed CallData plus the current settings, accounts and conference state at the moment of the
 * call.
 */
class CallLogHelper constructor(
    private val context: Context,
    private val settings: ISettingsReader<ESetting>,
    private val accounts: IAccounts,
    private val callLogApi: CallLogApi,
    private val collaborationController: CollaborationController,
    private val phoneController: PhoneController) {

    /**
     * The type is resolved first because it decides both the account and the username column:
     * hosted conferences use the primary account instead of the nickname lookup. Building the
     * entity can also stop the call's recording through getRecordFileName, so it is not a pure
     * read.
     */
    fun generateCallLogEntity(callData: CallData) : CallLogEntity {
        val type = getCallType(callData)

        val account = if (type == CallType.CONFERENCE_HOSTED) {
            accounts.getPrimaryAccount()
        } else {
            getAccount(callData)
        }

        return CallLogEntity(
            date = callData.callStartTimestamp,
            number = getNumber(callData),
            durationSeconds = getDurationSeconds(callData),
            callType = type,
            accountUsername = if (type == CallType.CONFERENCE_HOSTED || type == CallType.CONFERENCE) {
                // conference calls are logged with the bridge address
                BriaGraph.collaborationController.getMonitoredConference()?.bridgeSip ?: ""
            } else {
                // When no account matches, username and domain become empty strings and accountId
                // becomes -1.
                account?.getStr(EAccountSetting.UserName) ?: ""
            },
            accountDomain = account?.getStr(EAccountSetting.Domain) ?: "",
            remoteDomain = getRemoteDomain(callData),
            remoteName = getRemoteDisplayName(callData),
            recordFileName = getRecordFileName(callData),
            provisioningUser = getProvisioningUser(),
            accountId = account?.getId() ?: -1,
            forwardedTo = callData.forwardTo ?: "",
            hostedCollab = callData.isHostedCollab,
            unread = true
        )
    }

    /**
     * Used when only the caller's URI is known, so no CallData is involved. Number, remote domain
     * and display name come from parsing that URI, the timestamp is the moment of creation, and
     * duration is fixed at zero.
     */
    fun generateMissedCallLogEntity(accountData: AccountData, missedCallFromUri: String?) : CallLogEntity {
        return SipUri.parseSipContact(missedCallFromUri).let {
            CallLogEntity(
                number = it.userName,
                durationSeconds = 0,
                callType = CallType.MISSED,
                date = System.currentTimeMillis(),
                provisioningUser = getProvisioningUser(),
                accountUsername = accountData.getStr(EAccountSetting.UserName) ?: "",
                accountDomain = accountData.getStr(EAccountSetting.Domain) ?: "",
                remoteDomain = it.domain,
                recordFileName = "",
                remoteName = it.displayName,
                accountId = accountData.id,
                forwardedTo = "",
                hostedCollab = false,
                unread = true
            )
        }
    }

    /**
     * Returns true only while some conference is being monitored and the call is either a hosted
     * collaboration or carries a non-empty collaboration URL. With no monitored conference, every
     * call counts as an ordinary call.
     */
    private fun isVccsCall(callData: CallData) : Boolean {
        collaborationController.getMonitoredConference()?.let {
            if (callData.isHostedCollab) {
                return true
            }
            if (!callData.collabUrl.isNullOrEmpty()) {
                return true
            }
        }
        return false
    }

    private fun isVoiceMail(callData: CallData) : Boolean {
        return callData.isVoiceMail(context)
    }

    /**
     * Measures answer to disconnect in whole seconds, truncating the remainder: an answer at 10000
     * ms and a disconnect at 72500 ms give 62. An unanswered call (answer timestamp 0), or a
     * disconnect that is not after the answer, yields 0.
     */
    private fun getDurationSeconds(callData: CallData) : Int {
        return if (callData.callAnswerTimestamp > 0 && callData.callDisconnectTimestamp > callData.callAnswerTimestamp) {
            ((callData.callDisconnectTimestamp - callData.callAnswerTimestamp) / 1000)
                .toInt()
        } else {
            0
        }
    }

    private fun getCallType(callData: CallData) : CallType {
        // A non-blank forward target outranks every other classification, including blocked and
        // conference.
        if (!callData.forwardTo.isNullOrBlank()) return CallType.FORWARDED

        if (callData.direction == 0) { // outgoing call
            // Both conference branches go through isVccsCall, so both need a monitored conference;
            // a hosted flag alone without one falls through to voicemail or outgoing.
            if (isVccsCall(callData) && callData.isHostedCollab) {
                return CallType.CONFERENCE_HOSTED
            } else if (isVccsCall(callData)) {
                return CallType.CONFERENCE
            } else if (isVoiceMail(callData)) {
                return CallType.VOICE_MAIL
            } else {
                return CallType.OUTGOING
            }
        } else { // incoming call
            val duration = getDurationSeconds(callData)
            // Incoming baseline: a call with talk time or a redirected call counts as incoming,
            // anything else as missed.
            var type = if (duration > 0 || callData.callRedirected) CallType.INCOMING else CallType.MISSED

            val statusCode = callData.statusCode
            // A busy response turns the call into incoming only when it was also cancelled.
            // Request terminated or moved temporarily with no talk time forces missed, even for a
            // redirected call.
            if (statusCode == EStandardSipStatus.SC_BUSY_HERE.code) {
                if (callData.callCancelled) {
                    type = CallType.INCOMING
                }
            } else if ((statusCode == EStandardSipStatus.SC_REQUEST_TERMINATED.code || statusCode == EStandardSipStatus.SC_MOVED_TEMPORARILY.code)
                && duration <= 0) {
                type = CallType.MISSED
            }

            // The overrides apply in a fixed order. Suppression turns a missed call into incoming,
            // then blocked replaces either, and the 200 OK check below replaces even blocked.
            type = if (callData.isSuppressMissedCall) CallType.INCOMING else type

            type = if (callData.isBlocked) CallType.BLOCKED else type

            return when {
                // Matches the full status text exactly, so a different reason string or formatting
                // leaves the earlier type in place.
                callData.statusCode == EStandardSipStatus.SC_OK.code && callData.statusText == "SIP;cause=200;text=\"Call completed elsewhere\"" -> CallType.COMPLETED_ELSEWHERE
                else -> type
            }
        }
    }

    private fun getRemoteExtension(callData: CallData) : String {
        if (isVccsCall(callData)) {
            return callData.collabUrl ?: ""
        }

        if (settings.getBool(ESetting.FeatureGenband) && settings.getBool(ESetting.ShowUriDomain)) {
            return callData.remoteUserWithDomain
        }

        return if (callData.direction == 0) {
            callData.remoteUserNoDialPlanApplied
        } else {
            val remoteUri = callData.remoteUri
            if (remoteUri.contains("@")) {
                val st = StringTokenizer(callData.remoteUri, "@")
                st.nextToken()
                var sDomain = st.nextToken() // st contains remoteuser@domain
                if (sDomain.endsWith(">")) {
                    sDomain = sDomain.substring(0, sDomain.length - 1) // remove the >
                }
                val account = accounts.getPrimaryAccount()
                if (account != null) {
                    val accountDomain = account.getStr(EAccountSetting.Domain)
                    val isSameDomain = accountDomain.equals(
                        SipAddressUtils.removePort(sDomain),
                        ignoreCase = true
                    )

                    if (isSameDomain || Utils.Brands.isPhytterBrand(context)) {
                        callData.remoteUser
                    } else {
                        SipAddressUtils.getAddress(callData.remoteUser, sDomain)
                    }
                } else {
                    callData.remoteUser
                }
            } else {
                callData.remoteUser
            }
        }
    }

    /**
     * The monitored conference title takes precedence over any caller name, so while a conference
     * is monitored every logged call gets that title. Otherwise, when a SIP display name is
     * present, remoteDisplayName is used, then the contact name, and finally an empty string.
     */
    private fun getRemoteDisplayName(callData: CallData) : String {
        val vccsTitle = collaborationController.getMonitoredConference()?.details?.title
        return when {
            vccsTitle != null -> collaborationController.getMonitoredConference()?.details?.title ?: ""
            !callData.remoteSipDisplayName.isNullOrEmpty() -> callData.remoteDisplayName
            !callData.contactDisplayName.isNullOrEmpty() -> callData.contactDisplayName
            else -> ""
        }
    }

    /**
     * Conference calls log the collaboration URL as their number. Otherwise outgoing calls use the
     * user as dialed, before dial-plan rules, and incoming calls use the remote user; either value
     * then goes through removeDomain.
     */
    private fun getNumber(callData: CallData) : String {
        if (isVccsCall(callData)) {
            return callData.collabUrl ?: ""
        }

        val number = when(callData.direction) {
            0 -> callData.remoteUserNoDialPlanApplied
            else -> callData.remoteUser
        } ?: ""

        return SipAddressUtils.removeDomain(number)
    }

    /**
     * A blank remoteDomain falls back to parsing remoteUri after every '>' is dropped. A non-blank
     * domain is replaced by anonymous.invalid when the user part reads anonymous but Validator
     * does not already class the URI as anonymous. For example, sip:anonymous@host is cut before
     * '@' to sip:anonymous and after ':' to anonymous.
     */
    private fun getRemoteDomain(callData: CallData) : String {
        return with(callData) {
            if (remoteDomain.isNotBlank()) {
                if (!Validator.isAnonymousAddress(remoteUri) &&
                    remoteUri.substringBefore('@')
                        .substringAfter(':') == "anonymous") {
                    "anonymous.invalid"
                } else remoteDomain
            } else {
                SipAddressUtils.getDomain(remoteUri?.replace(">", "") ?: "")
            }
        }
    }

    private fun getAccount(callData: CallData) : Account? {
        return accounts.getAccountByNickname(callData.accountNickname)
    }

    /**
     * Returns empty unless provisioning is enabled, so installations without provisioning store a
     * blank provisioning user.
     */
    private fun getProvisioningUser() : String {
        return if (settings.getBool(ESetting.FeatureProvisioning)) settings.getStr(ESetting.ProvisioningUsername) else ""
    }

    /**
     * Yields a file name only when recording is enabled, the call is part of an active recording,
     * and stopCallRecording reports true. In every other case the result is empty.
     */
    private fun getRecordFileName(callData: CallData) : String {
        var recordFileName = ""
        if (phoneController.callRecordingEnabled()) {
            val callId = callData.callId
            val isRecording = phoneController.stackManager?.callManager?.let { callManager ->
                if (callManager.isPartOfActiveCallRecording(callId)) {
                    return@let phoneController.stackManager?.callManager?.stopCallRecording(callId) ?: false
                }
                false
            } ?: false

            if (isRecording) {
                // Predicts the id the new entry will get. It blocks the calling thread on the
                // first emission of all entries, or uses an empty list if nothing arrives, then
                // takes the highest id and adds one. An empty log gives 0 + 1 = 1; a highest id of
                // 41 gives 42. The name only matches if the entry is inserted next with that
                // sequential id.
                val newRecordingCallId = callLogApi.all.blockingFirst(mutableListOf())
                    .fold(null as CallLogEntity?) { iter: CallLogEntity?, item ->
                        when {
                            iter == null -> item
                            iter.id < item.id -> item
                            else -> iter
                        }
                    }?.id?.toInt()
                    ?: 0
                val fileName = RecordingUtils.getFileNameFromCallLogId(newRecordingCallId + 1)

                // rename temporary file
                if (!RecordingUtils.renameTempFile(context, callId, fileName)) {
                    return recordFileName
                }
                recordFileName = fileName
            }
        }

        return recordFileName
    }

    // Debug purpose only.
    fun generateCallLogEntity_test_1group1000(callData: CallData) {
        // Builds 1000 entries from the same call, each one second earlier than the last (x * 1000
        // ms), so they share one number and group together. Each iteration runs the full builder,
        // including the recording lookup.
        Log.d(TAG, "Generate 1000 records with the same numbers to show it as one group with 1000 sub-items")
        val records = ArrayList<CallLogEntity>()
        for(x in 0 until 1000) {
            val newEntity = generateCallLogEntity(callData)
            newEntity.date -= x*1000
            records.add(newEntity)
        }

        callLogApiPut(records)
    }

    // Debug purpose only.
    fun generateCallLogEntity_test_1000group1(callData: CallData) {
        Log.d(TAG, "Generate 1000 records with the unique numbers to show it as 1000 groups with 1 sub-item (for each second entry the number will be changed)")
        val records = ArrayList<CallLogEntity>()
        for(x in 0 until 1000) {
            val newEntity = generateCallLogEntity(callData)
            newEntity.date -= x*1000
            // Even indexes get the index prefixed, as in 0_, 2_ and 4_, so even entries are unique
            // while odd entries keep the original number.
            if (x % 2 == 0) {
                newEntity.number = x.toString() + "_" + newEntity.number
            }
            records.add(newEntity)
        }

        callLogApiPut(records)
    }

    // Debug purpose only.
    fun generateCallLogEntity_test_1000group1_missed(callData: CallData) {
        Log.d(TAG, "Generate 1000 records with the unique numbers to show it as 1000 groups with 1 sub-item (for each second entry the call type set as missed)")
        val records = ArrayList<CallLogEntity>()
        for(x in 0 until 1000) {
            val newEntity = generateCallLogEntity(callData)
            newEntity.date -= x*1000
            // Same as the unique variant, but the even entries are also retyped as missed, so
            // unique numbers alternate with the shared one.
            if (x % 2 == 0) {
                newEntity.number = x.toString() + "_" + newEntity.number
                newEntity.callType = CallType.MISSED
            }
            records.add(newEntity)
        }

        callLogApiPut(records)
    }

    /**
     * Fire-and-forget write: the returned disposable is not kept, success is ignored, and errors
     * are only logged.
     */
    private fun callLogApiPut(list: List<CallLogEntity>) {
        callLogApi.putAll(list, false)
            .subscribeBy(
                onError = { Log.e(TAG, "Failed to put call log entries", it) },
                onSuccess = { })
    }

    companion object {
        private const val TAG = "CallLogHelper"
    }
}
