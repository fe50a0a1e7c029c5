/*
 * Moves call log records between storage forms: it reads Room rows into parcelable copies, writes
 * such copies back, and copies records once from an older database file into Room.
 * tryToMigrateFromOldDatabaseIfNecessary checks that the old file exists, reads its parcels
 * through CallLogDbMigrationHelper, writes them through the DAO only when Room holds no rows, then
 * deletes the old file. convertOldParcelToEntity turns each old parcel into an entity by mapping
 * status codes, account strings and nulls. Writes run on the io scheduler but block the caller
 * until the DAO returns.
 */
package com.lanvino.common.controller.calllog.db.migration

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

import com.lanvino.common.controller.calllog.db.CallLog
import com.lanvino.common.controller.calllog.db.CallLogDao
import com.lanvino.common.controller.calllog.db.CallLogDatabase
import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.controller.calllog.db.CallType
import com.lanvino.common.controller.calllog.db.convertors.CallTypeConverter
import com.lanvino.common.controller.commlog.db.CallLogDbMigrationHelper
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.Log
import com.lanvino.common.util.SipAddressUtils

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import kotlin.jvm.JvmStatic

object CallLogRoomDbMigrationHelper {
    private const val TAG = "CallLogRoomDbMigrationHelper"
    /**
     * Shared by CallLogParcel's read constructor and writeToParcel, so a call type is turned into
     * the same string form on both sides of a Parcel.
     */
    private val mCallTypeConverter = CallTypeConverter()

    @JvmStatic
    fun migrateRead(context: Context): ArrayList<CallLogParcel> {
        // blockingFirst takes only the first emission of the getAll stream and blocks the calling
        // thread until it arrives.
        return CallLogDatabase.get(context).callLogDao().getAll(null).blockingFirst()
            .map { CallLogParcel(it) } as ArrayList<CallLogParcel>
    }

    @JvmStatic
    fun migrateWrite(context: Context, list: List<CallLogParcel>): List<Long> = Single.fromCallable {
        CallLogDatabase.get(context).callLogDao().putAll(list.map { CallLogEntity(it) })
    }.subscribeOn(Schedulers.io()).blockingGet()!!

    @JvmStatic
    fun migrateWriteOld(context: Context, oldCallLogParcels: List<CallLogDbMigrationHelper.CallLogParcel>) : List<Long> =
        migrateWriteOld(oldCallLogParcels, CallLogDatabase.get(context).callLogDao())

    /**
     * Takes the DAO directly so tryToMigrateFromOldDatabaseIfNecessary can write through the DAO
     * it was given rather than fetching the database again.
     */
    private fun migrateWriteOld(oldCallLogParcels: List<CallLogDbMigrationHelper.CallLogParcel>, callLogDao: CallLogDao): List<Long> =
        Single.fromCallable {
            callLogDao.putAll(oldCallLogParcels.map { convertOldParcelToEntity(it) })
        }.subscribeOn(Schedulers.io()).blockingGet()!!

    /**
     * The whole migration runs synchronously on the calling thread, and every step after the
     * existence check blocks on database work.
     */
    internal fun tryToMigrateFromOldDatabaseIfNecessary(callLogDao: CallLogDao) {
        try {
            val context = BriaGraph.application.applicationContext
            if (!isOldDatabaseExist(context)) {
                return
            }
            Log.d(TAG, "Old database exist, read old call logs...")
            val oldCallLogParcels = CallLogDbMigrationHelper.migrateCallLogRead(context)
            Log.d(TAG, "Old call logs read successfully, count ${oldCallLogParcels.size}")
            // An empty old file is deleted at once, and the result of that deletion is ignored.
            if (oldCallLogParcels.isEmpty()) {
                Log.d(TAG, "Old database is empty, nothing to migrate")
                tryToDeleteOldDatabase(context)
                return
            }
            // Old records are written only when the Room table has a count of zero. Otherwise the
            // method returns before deletion, so the old file stays and the check runs again on
            // the next call.
            if (callLogDao.getCount(null).subscribeOn(Schedulers.io()).blockingGet() == 0) {
                Log.d(TAG, "Room database is empty and old database has records, migrate...")
                migrateWriteOld(oldCallLogParcels, callLogDao)
                Log.d(TAG, "Migration done successfully")
            } else {
                Log.w(TAG, "Room database is not empty, abort migration")
                return
            }
            Log.d(TAG, "Try to delete old database...")
            // Deletion happens only after the old records have been written, so a failed write
            // leaves the old database in place.
            val deleted = tryToDeleteOldDatabase(context)
            if (deleted) {
                Log.i(TAG, "Old database deleted successfully")
            } else {
                Log.w(TAG, "Old database deletion failed")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Something went wrong", e)
        }
    }

    /**
     * Returns true only when the named database was actually removed.
     */
    private fun tryToDeleteOldDatabase(context: Context) = context.deleteDatabase("camm_logs_6.db")

    /**
     * Matches against the plain database names the context reports, not full paths.
     */
    private fun isOldDatabaseExist(context: Context) = context.databaseList().contains("camm_logs_6.db")

    fun convertOldParcelToEntity(oldCallLogParcel: CallLogDbMigrationHelper.CallLogParcel): CallLogEntity {
        // Stays -1 when account is null or its text after the first underscore is not an integer.
        // For example "acc_12" gives 12, while "abc" with no underscore parses all of "abc" and
        // fails.
        var accountId = -1
        try {
            // The account id is the numeric part after the first underscore
            accountId = oldCallLogParcel.account?.let {
                it.substring(it.indexOf("_") + 1).toInt()
            } ?: -1
        } catch (e: Exception) {
            //account migration failed
        }
        val isHostedCollab = oldCallLogParcel.number == "#HostedCollab"
        // A known status code wins even for hosted collab rows, so status 2 on a "#HostedCollab"
        // number gives MISSED. Only an unknown code falls back to CONFERENCE_HOSTED, and a
        // non-hosted row with an unknown code throws, which fails the whole batch write.
        var callType = when (oldCallLogParcel.callStatus) {
            0 -> CallType.INCOMING
            1 -> CallType.OUTGOING
            2 -> CallType.MISSED
            3 -> CallType.CONFERENCE
            else -> if (isHostedCollab) CallType.CONFERENCE_HOSTED else throw Exception("Unknown call status ${oldCallLogParcel.callStatus}")
        }
        // Hosted collab numbers keep their literal text, and every other number goes through
        // SipAddressUtils.removeDomain.
        var number = if (isHostedCollab) {
            oldCallLogParcel.number
        } else {
            SipAddressUtils.removeDomain(oldCallLogParcel.number)
        }

        // Hosted collab rows take their display name from name rather than remoteName.
        var remoteName = if (isHostedCollab) oldCallLogParcel.name else oldCallLogParcel.remoteName
        // Every null string becomes "", externalId and deviceName always start blank, and unread
        // is set only when newLog equals 1.
        return CallLogEntity(
            number = number ?: "",
            callType = callType,
            date = oldCallLogParcel.dtime,
            durationSeconds = oldCallLogParcel.duration,
            provisioningUser = oldCallLogParcel.user ?: "",
            accountId = accountId,
            accountUsername = oldCallLogParcel.accUsername ?: "",
            accountDomain = oldCallLogParcel.accDomain ?: "",
            remoteDomain = oldCallLogParcel.remoteAccHost ?: "",
            remoteName = remoteName ?: "",
            recordFileName = oldCallLogParcel.recordingFile ?: "",
            forwardedTo = oldCallLogParcel.forwardedTo ?: "",
            hostedCollab = isHostedCollab,
            externalId = "",
            unread = oldCallLogParcel.newLog == 1,
            deviceName = ""
        )
    }

    /**
     * Holds one CallLog in a form that can pass through an Android Parcel. Its fields are mutable
     * and mirror the CallLog interface one to one.
     */
    data class CallLogParcel(
        override var number: String,
        override var callType: CallType,
        override var date: Long,
        override var durationSeconds: Int,
        override var provisioningUser: String,
        override var accountId: Int,
        override var accountUsername: String,
        override var accountDomain: String,
        override var remoteDomain: String,
        override var remoteName: String,
        override var recordFileName: String,
        override var forwardedTo: String,
        override var hostedCollab: Boolean,
        override var externalId: String,
        override var unread: Boolean,
        override var uniqueId: String,
        override var serverId: Long,
        override var syncRevision: Long,
        override var deviceName: String
    ) : CallLog, Parcelable {
        /**
         * Reads fields in exactly the order writeToParcel writes them, so adding, removing or
         * reordering a field must change both places together. Null strings read back as "".
         */
        constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            mCallTypeConverter.toCallType(parcel.readString()!!),
            parcel.readLong(),
            parcel.readInt(),
            parcel.readString() ?: "",
            parcel.readInt(),
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readByte() != 0.toByte(),
            parcel.readString() ?: "",
            parcel.readByte() != 0.toByte(),
            parcel.readString() ?: "",
            parcel.readLong(),
            parcel.readLong(),
            parcel.readString() ?: ""
        )

        /**
         * Copies every CallLog property, including the sync fields uniqueId, serverId and
         * syncRevision, which convertOldParcelToEntity never sets.
         */
        constructor(callLog: CallLog) : this(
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

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(number)
            parcel.writeString(mCallTypeConverter.fromCallType(callType))
            parcel.writeLong(date)
            parcel.writeInt(durationSeconds)
            parcel.writeString(provisioningUser)
            parcel.writeInt(accountId)
            parcel.writeString(accountUsername)
            parcel.writeString(accountDomain)
            parcel.writeString(remoteDomain)
            parcel.writeString(remoteName)
            parcel.writeString(recordFileName)
            parcel.writeString(forwardedTo)
            // Booleans travel as one byte each, 1 for true and 0 for false, and the reader treats
            // any nonzero byte as true.
            parcel.writeByte(if (hostedCollab) 1 else 0)
            parcel.writeString(externalId)
            parcel.writeByte(if (unread) 1 else 0)
            parcel.writeString(uniqueId)
            parcel.writeLong(serverId)
            parcel.writeLong(syncRevision)
            parcel.writeString(deviceName)
        }

        /**
         * No file descriptors are written, so no special content flags are reported.
         */
        override fun describeContents(): Int {
            return 0
        }

        /**
         * Named CREATOR so the Android Parcelable machinery can find it. newArray returns empty
         * slots for the caller to fill.
         */
        companion object CREATOR : Parcelable.Creator<CallLogParcel> {
            override fun createFromParcel(parcel: Parcel): CallLogParcel {
                return CallLogParcel(parcel)
            }

            override fun newArray(size: Int): Array<CallLogParcel?> {
                return arrayOfNulls(size)
            }
        }
    }
}
