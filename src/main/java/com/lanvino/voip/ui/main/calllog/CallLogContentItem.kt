/*
 * Holds one call-log entry and the flags for which of its detail rows are shown, typed as a
 * CallLogItemModel so it can share a list with group rows.
 */
package com.lanvino.voip.ui.main.calllog

import com.lanvino.common.controller.calllog.db.CallType

data class CallLogContentItem(
    override val id: String,
    val callType: CallType,
    val date: Long,
    val durationSeconds: Int,
    val recordFileName: String,
    val forwardedTo: String,
    val isCallForwardedInfoVisible: Boolean,
    val isCallDateColored: Boolean,
    val isCallDurationVisible: Boolean,
    val isRecordInfoVisible: Boolean,
    val isSaveButtonVisible: Boolean,
    val remoteName: String,
    val hostedCollab: Boolean,
    val deviceName: String,
    var externalId: String
): CallLogItemModel() {
    /**
     * Private and never set in this class, so entries never report themselves as groups.
     */
    private var isGroup: Boolean = false
    override fun isGroup() = isGroup
}
