/*
 * Passes only Foreground app-state values, so a filter using it lets through just the changes to
 * the foreground.
 */
package com.lanvino.common.controller.remotesync.callhistory

import com.lanvino.common.modules.android.BackgroundOrForegroundState

import io.reactivex.functions.Predicate

internal object RemoteSyncCallLogModuleAttachAppStateListeners1 : Predicate<BackgroundOrForegroundState> {
	override fun test(it: BackgroundOrForegroundState) = it == BackgroundOrForegroundState.Foreground
}
