/*
 * Error consumer that drops whatever Throwable it is given, null included, without logging it.
 */
package com.lanvino.common.controller.remotesync.callhistory

import io.reactivex.functions.Consumer

internal object RemoteSyncCallLogModuleAttachAppStateListeners6 : Consumer<Throwable> {
	override fun accept(e: Throwable?) {}
}
