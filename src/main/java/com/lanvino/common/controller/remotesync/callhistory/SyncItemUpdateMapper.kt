/*
 * Looks up the local call log row for each server item update by server ID and, when the server
 * reports a stored missed call as incoming, rewrites that row using the completed sync event's
 * revision. As an RxJava Function it suits flatMap; the event also supplies the SIP remote sync
 * used to decode the item state.
 */
package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.controller.calllog.db.CallType
import com.lanvino.common.controller.remotesync.connection.RemoteSyncEventHandler
import com.rendator.sdk.pb.Remotesync

import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.functions.Function

internal class SyncItemUpdateMapper(private val module: RemoteSyncCallLogModule,
                                    private val event: RemoteSyncEventHandler.OnSyncItemsComplete) :
    Function<Remotesync.RemoteSyncItemUpdate, Observable<Any>> {

  // A call stored locally as missed but reported by the server as incoming is
  // switched to incoming, taking the server's revision and duration.
  override fun apply(item: Remotesync.RemoteSyncItemUpdate): Observable<Any> {
    val newState = module.getCallType(event.sipRemoteSync, item.itemState)

    // If the lookup is empty, the result is an empty Observable, so an unknown server ID is
    // skipped without error.
    return module.callLogApi.getByServerId(item.serverID)
      .flatMap { entity: CallLogEntity ->
        if (entity.callType === CallType.MISSED && newState === CallType.INCOMING) {
          entity.callType = newState
          entity.syncRevision = event.syncItemsCompleteEvent.revision
          entity.durationSeconds = item.callDuration
          module.callLogApi.update(entity, false).toMaybe()
        } else {
          Maybe.fromCallable { entity } // no change
        }
      }
      .toObservable()
  }
}
