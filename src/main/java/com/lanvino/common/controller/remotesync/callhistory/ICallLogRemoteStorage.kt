/*
 * Declares an interface with two parameterless, Unit-returning fetch operations for implementers.
 */
package com.lanvino.common.controller.remotesync.callhistory

interface ICallLogRemoteStorage {
    fun fetchRangeRevision()

    fun fetchRangeCreatedTime()
}
