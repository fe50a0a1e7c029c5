/*
 * Error consumer that does nothing with the Throwable it receives, null included.
 */
package com.lanvino.common.controller.remotesync.callhistory

import io.reactivex.functions.Consumer

internal object RemoteSyncCallLogModuleAttachAppStateListeners3 : Consumer<Throwable> {
	override fun accept(e: Throwable?) {}
}
