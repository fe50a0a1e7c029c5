/*
 * Declares the mutable properties of one call record. callType is stored by CallTypeConverter as
 * its constant name, and CallLogDao's per-user and read-state queries filter on provisioningUser
 * and unread.
 */
package com.lanvino.common.controller.calllog.db

/**
 * One call-log record as stored in the "calllog" table and carried through migration parcels.
 */
interface CallLog {
    var number: String
    var callType: CallType
    var date: Long
    var durationSeconds: Int
    var provisioningUser: String
    var accountId: Int
    var accountUsername: String
    var accountDomain: String
    var remoteDomain: String
    var remoteName: String
    var recordFileName: String
    var forwardedTo: String
    var hostedCollab: Boolean
    var externalId: String
    var unread: Boolean
    var uniqueId: String
    var serverId: Long
    var syncRevision: Long
    var deviceName: String
}
