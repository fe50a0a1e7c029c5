/*
 * Extension properties and functions that turn call-log group items and their content items into
 * the values a list row shows: presence icons, display names, contact lookups, info text, type
 * icons, dates, durations and recording labels. Group values build one address from the number
 * plus the remote or account domain, and that address feeds comparison, the anonymity check,
 * contact lookup and the contact-number choice. Content values map each CallType to a drawable or
 * string through exhaustive when expressions. Several values read the BriaGraph singletons for
 * buddies, contacts, settings and accounts.
 */
package com.lanvino.voip.ui.main.calllog

import android.content.Context
import android.provider.ContactsContract
import android.text.format.DateUtils
import com.lanvino.common.controller.calllog.db.CallType
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log
import com.lanvino.common.util.RecordingUtils
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Validator
import com.lanvino.voip.R
import io.reactivex.Maybe

/**
 * Yields the icon of the buddy's presence status, or 0 when there is no buddy key, no matching
 * buddy or no status.
 */
val CallLogGroupItem.presenceResId: Int get() {
    (buddyKey?.let { BriaGraph.buddies.getBuddyByNewKey(it) })?.presence?.status?.let {
        return it.iconResourceId
    }
    return 0
}

fun CallLogGroupItem.compareNumber(other: CallLogGroupItem): Boolean = compareNumber(other.numberWithDomain)
fun CallLogGroupItem.compareNumber(otherNumber: String): Boolean = SipAddressUtils.compare(numberWithDomain, otherNumber)
fun CallLogGroupItem.isAnonymous(): Boolean = Validator.isAnonymousAddress(numberWithDomain)
/**
 * Only the first call type decides this, so callTypes must not be empty, since first() throws on
 * an empty list.
 */
val CallLogGroupItem.isVoiceMail: Boolean get() = callTypes.first() == CallType.VOICE_MAIL

val CallLogGroupItem.isConference:Boolean get() = callTypes.first() == CallType.CONFERENCE || callTypes.first() == CallType.CONFERENCE_HOSTED

/**
 * Both sources are cold Maybes, so no query runs until subscription, and each log line shows which
 * lookup actually ran.
 */
val CallLogGroupItem.associatedContact: Maybe<Contact> get() {
    val contactByNumber = BriaGraph.contactsApi.contact.byNumber(numberWithDomain).withPhones().withSoftPhones().asMaybe()
        .doOnSubscribe { Log.inDebug("CallLogGroupItem", "callLogTest: fetch contact by number $numberWithDomain and remote name = $remoteName") }

    val contactById = BriaGraph.contactsApi.contact.byId(contactId).withPhones().withSoftPhones().asMaybe()
        .doOnSubscribe { Log.inDebug("CallLogGroupItem", "callLogTest: get contact by ID $contactId") }

    // Deprecated contact info forces a number lookup; otherwise the stored id is tried first and
    // the number lookup runs only if the id finds nothing.
    return if (isContactInfoDeprecated)
        contactByNumber
    else
        contactById.switchIfEmpty(Maybe.defer { contactByNumber })
}

val CallLogGroupItem.numberWithDomain: String get() = SipAddressUtils.getAddress(number, domain)
/**
 * An empty remote domain falls back to the account domain, and the port is stripped either way.
 */
val CallLogGroupItem.domain: String get() = SipAddressUtils.removePort(
        remoteDomain
            .takeIf { !it.isEmpty() }
            ?: accountDomain)

/**
 * A purely numeric number is kept bare for contacts; any other address keeps its domain.
 */
val CallLogGroupItem.numberForContacts: String get() = if (Validator.isNumeric(number)) number else numberWithDomain
/**
 * Non-numeric addresses map to the softphone type only when the softphone type setting is on;
 * everything else maps to the mobile type.
 */
val CallLogGroupItem.phoneTypeForContacts: Int get() = if (BriaGraph.settings.getBool(ESetting.HaveSoftphoneType) && !Validator.isNumeric(numberWithDomain)) PhoneNumber.SOFTPHONE_CODE else ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
// Ids "-3" to "-6" are reserved for entries that are not local contacts
val CallLogGroupItem.isLocalContactExists: Boolean
    get() = !contactId.isEmpty()
            && "-3" != contactId
            && "-4" != contactId
            && "-5" != contactId
            && "-6" != contactId

/**
 * Uses the id of the last item, so items must not be empty.
 */
val CallLogGroupItem.entityId: Long get() = items.last().id.toLong()

val CallLogGroupItem.callInfo: String get() = if (isExpanded) numberInfo else numberTypeAndDate

/**
 * Shown only when expanded, when the name differs from the contact number, and never for
 * conferences.
 */
val CallLogGroupItem.isCallInfoVisible: Boolean get() = isExpanded && displayName != numberForContacts && !isConference

val CallLogGroupItem.isCallTypeIconsVisible: Boolean get() = !isExpanded

val CallLogGroupItem.isRecordIndicatorVisible: Boolean get() = items.any { it.isRecordInfoVisible }

fun CallLogGroupItem.updateDisplayName(defaultDisplayName: String? = null) {
    // Precedence: a remote name from the items, then the given default, else the current name is
    // kept.
    displayName = remoteName ?: defaultDisplayName ?: displayName
}

/**
 * Returns the first non-blank remote name among the items, or null if every one is blank.
 */
val CallLogGroupItem.remoteName: String? get() = items.firstOrNull {
    !it.remoteName.isBlank()
}?.remoteName

/**
 * trim removes the leading space when numberType is empty.
 */
private val CallLogGroupItem.numberInfo: String get() = "$numberType $numberForContacts".trim()
private val CallLogGroupItem.numberTypeAndDate: String get() {
    var s = DateUtils.getRelativeTimeSpanString(date, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
        DateUtils.FORMAT_ABBREV_RELATIVE).toString()
    if (!numberType.isEmpty())
     s = "$numberType, $s"
    // A count is prefixed when items outnumber call types, e.g. 3 items over 2 types gives "(3) "
    // before the type and relative time.
    return if (items.size > callTypes.size) "(${items.size}) $s" else s
}

/**
 * Returns an empty string when the account is missing or its name is null or empty.
 */
val CallLogGroupItem.accountName: String get() =
    BriaGraph.accounts.getAccount(accountId)?.getStr(EAccountSetting.AccountName)
        .takeIf { !it.isNullOrEmpty() } ?: ""


val CallLogContentItem.callTypeIconResId: Int get() {
    return when(callType) {
        CallType.INCOMING -> R.drawable.ic_history_call_incoming
        // Voicemail and both conference types share the outgoing icon.
        CallType.OUTGOING, CallType.VOICE_MAIL, CallType.CONFERENCE, CallType.CONFERENCE_HOSTED-> R.drawable.ic_history_call_outgoing
        CallType.MISSED -> R.drawable.ic_history_call_missed
        CallType.FORWARDED -> R.drawable.ic_history_call_forwarding
        CallType.COMPLETED_ELSEWHERE -> R.drawable.ic_history_call_ans_else
        CallType.BLOCKED -> R.drawable.ic_history_call_blocked
    }
}

fun CallLogContentItem.getCallInfoText(context: Context): String {
    return when (callType) {
        CallType.INCOMING -> context.string(R.string.comm_log_incoming_call)
        CallType.OUTGOING -> context.string(R.string.comm_log_outgoing_call)
        CallType.MISSED -> context.string(R.string.comm_log_missed_call)
        CallType.VOICE_MAIL -> context.string(R.string.comm_log_outgoing_call)
        CallType.CONFERENCE -> context.string(R.string.comm_log_vccs_call)
        CallType.FORWARDED -> context.string(R.string.comm_log_forwarded_call)
        // When a device name is known it is appended after the another-device text; otherwise the
        // generic answered-elsewhere text is used.
        CallType.COMPLETED_ELSEWHERE -> if (deviceName.isEmpty()) context.string(R.string.comm_log_answ_else_call) else context.string(R.string.comm_log_answ_on_another_device_call) + " " + deviceName
        CallType.BLOCKED -> context.string(R.string.comm_log_blocked_call)
        CallType.CONFERENCE_HOSTED -> context.string(R.string.comm_log_vccs_hosted_call)
    }
}


fun CallLogContentItem.getCallDate(context: Context): String = DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_WEEKDAY).capitalize()
fun CallLogContentItem.getCallDuration(context: Context): String {
    // Example: 125 seconds gives 2 minutes and 5 seconds, both plural strings, joined as minutes
    // then seconds; 45 seconds gives only the seconds string, and 0 or 1 uses the singular form.
    val minutes = durationSeconds / 60
    val seconds = durationSeconds % 60

    val tMinutePlural: String = context.getString(if (minutes <= 1) R.string.logMinuteSingle else R.string.logMinutePlural, minutes)
    var tSecondsPlurar: String = context.getString(if (seconds <= 1) R.string.logSecondSingle else R.string.logSecondPlural, seconds)

    if (minutes > 0)
        tSecondsPlurar = "$tMinutePlural $tSecondsPlurar"
    return tSecondsPlurar
}

fun CallLogContentItem.getCallForwardedInfo(context: Context): String = context.getString(R.string.tCallLogForwardedTo) + " " + forwardedTo

fun CallLogContentItem.getRecordInfo(context: Context): String {
    val duration = formatRecordDuration(context)
    // Without a duration only the file name is shown.
    return if (duration.isEmpty()) recordFileName  else "$recordFileName ($duration)"
}

private fun CallLogContentItem.formatRecordDuration(context: Context): String = try {
    // Milliseconds are cut to whole seconds and shown as m:ss, e.g. 125000 ms gives "2:05"; any
    // exception gives an empty duration.
    if (recordFileName.isEmpty()) "" else RecordingUtils.getDurationMillis(context, recordFileName).div(1000).let { duration -> "%d:%02d".format(duration / 60, duration % 60) }
} catch (e: Exception) {
    ""
}

private fun Context.string(resId: Int): String = resources.getString(resId)
