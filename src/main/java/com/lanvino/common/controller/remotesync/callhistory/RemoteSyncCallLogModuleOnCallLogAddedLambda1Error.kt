/*
 * Logs at debug level, under the owning module's tag, why the invite URL lookup for a hosted
 * conference failed, without stopping the error.
 */
package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.util.Log

internal class RemoteSyncCallLogModuleOnCallLogAddedLambda1Error(private val outer: RemoteSyncCallLogModuleOnCallLogAddedLambda1) : io.reactivex.functions.Consumer<Throwable> {
	override fun accept(it: Throwable?) {
		Log.d(outer.module.TAG, "Error occurred while trying to retrieve hosted collab url. Error: " + it)
	}
}
