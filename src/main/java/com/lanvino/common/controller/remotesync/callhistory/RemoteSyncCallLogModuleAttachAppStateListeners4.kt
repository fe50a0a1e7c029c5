/*
 * Passes only Background app-state values, the counterpart of the foreground predicate, so a
 * filter keeps just the changes to the background.
 */
package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.modules.android.BackgroundOrForegroundState

import io.reactivex.functions.Predicate

internal object RemoteSyncCallLogModuleAttachAppStateListeners4 : Predicate<BackgroundOrForegroundState> {
	override fun test(it: BackgroundOrForegroundState) = it == BackgroundOrForegroundState.Background
}
