/*
 * Maps one call record to a row of the Room table calllog and implements CallLog, so a stored row
 * can be passed wherever that interface is expected. The secondary constructor copies any CallLog
 * into a new entity with id 0, which Room's autoGenerate key treats as unset and replaces on
 * insert. A fresh entity defaults to the current time as date, unread true and accountId -1.
 * Equality covers every column, including id.
 */
package com.lanvino.common.controller.calllog.db

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.Ignore
import android.arch.persistence.room.PrimaryKey

/**
 * The data class still generates hashCode from all primary constructor properties, the same set
 * that equals compares, so equal entities share a hash.
 */
@Suppress("EqualsOrHashCode")
@Entity(tableName = "calllog")
data class CallLogEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    var id: Long = 0L,
    @ColumnInfo(name = "number")
    override var number: String = "",
    @ColumnInfo(name = "callType")
    override var callType: CallType = CallType.INCOMING,
    @ColumnInfo(name = "date")
    override var date: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "durationSeconds")
    override var durationSeconds: Int = 0,
    @ColumnInfo(name = "provisioningUser")
    override var provisioningUser: String = "",
    @ColumnInfo(name = "accountId")
    override var accountId: Int = -1,
    @ColumnInfo(name = "accountUsername")
    override var accountUsername: String = "",
    @ColumnInfo(name = "accountDomain")
    override var accountDomain: String = "",
    @ColumnInfo(name = "remoteDomain")
    override var remoteDomain: String = "",
    @ColumnInfo(name = "remoteName")
    override var remoteName: String = "",
    @ColumnInfo(name = "recordFileName")
    override var recordFileName: String = "",
    @ColumnInfo(name = "forwardedTo")
    override var forwardedTo: String = "",
    @ColumnInfo(name = "hostedCollab")
    override var hostedCollab: Boolean = false,
    @ColumnInfo(name = "externalId")
    override var externalId: String = "",
    @ColumnInfo(name = "unread")
    override var unread: Boolean = true,

    @ColumnInfo(name = "uniqueId")
    override var uniqueId: String = "",
    @ColumnInfo(name = "serverId")
    override var serverId: Long = 0,
    @ColumnInfo(name = "syncRevision")
    override var syncRevision: Long = 0,
    @ColumnInfo(name = "deviceName")
    override var deviceName: String = ""
) : CallLog {

    // @Ignore keeps Room from using this constructor to read rows. It copies each CallLog property
    // field by field and leaves id 0, so an insert gets a new key even when the source is an
    // already stored entity.
    @Ignore
    constructor(callLog: CallLog) : this(
        id = 0,
        number = callLog.number,
        callType = callLog.callType,
        date = callLog.date,
        durationSeconds = callLog.durationSeconds,
        provisioningUser = callLog.provisioningUser,
        accountId = callLog.accountId,
        accountUsername = callLog.accountUsername,
        accountDomain = callLog.accountDomain,
        remoteDomain = callLog.remoteDomain,
        remoteName = callLog.remoteName,
        recordFileName = callLog.recordFileName,
        forwardedTo = callLog.forwardedTo,
        hostedCollab = callLog.hostedCollab,
        externalId = callLog.externalId,
        unread = callLog.unread,
        uniqueId = callLog.uniqueId,
        serverId = callLog.serverId,
        syncRevision = callLog.syncRevision,
        deviceName = callLog.deviceName
    )

    override fun toString(): String {
        // Only four fields are shown, so account, recording, timing and sync values never appear
        // in logs.
        return "CallLogEntity [number = $number, callType = $callType, remoteDomain = $remoteDomain, remoteName = $remoteName]"
    }

    override fun equals(other: Any?): Boolean {
        return when {
            // The same instance returns true before the field-by-field comparison.
            this === other -> true
            // A data class is final, so this check admits only CallLogEntity itself; any other
            // type, or null, falls through to false.
            other is CallLogEntity -> {
                // id is compared too, so a copy built by the secondary constructor (id 0) is not
                // equal to the stored row it came from once that row has id, say, 5.
                id == other.id
                        && number == other.number
                        && callType == other.callType
                        && date == other.date
                        && durationSeconds == other.durationSeconds
                        && provisioningUser == other.provisioningUser
                        && accountId == other.accountId
                        && accountUsername == other.accountUsername
                        && accountDomain == other.accountDomain
                        && remoteDomain == other.remoteDomain
                        && remoteName == other.remoteName
                        && recordFileName == other.recordFileName
                        && forwardedTo == other.forwardedTo
                        && hostedCollab == other.hostedCollab
                        && externalId == other.externalId
                        && unread == other.unread
                        && uniqueId == other.uniqueId
                        && serverId == other.serverId
                        && syncRevision == other.syncRevision
                        && deviceName == other.deviceName
            }
            else -> false
        }
    }
}
