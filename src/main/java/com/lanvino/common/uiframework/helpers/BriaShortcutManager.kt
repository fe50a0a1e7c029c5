/*
 * Keeps the launcher's app shortcuts in step with settings and the call log. `start` first checks
 * the feature setting and the API level. It then merges two streams: a compose-message shortcut
 * shown while `rxSettings.imps` is true, and call shortcuts built from recent call logs. Each
 * merged list replaces the published dynamic shortcuts. `destroy` disposes the one subscription.
 */
package com.lanvino.common.uiframework.helpers

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.support.annotation.RequiresApi
import com.lanvino.common.R
import com.lanvino.common.controller.calllog.CallLogApi
import com.lanvino.common.controller.calllog.getAssociatedContact
import com.lanvino.common.controller.calllog.compareNumber
import com.lanvino.common.controller.calllog.numberForContacts
import com.lanvino.common.controller.calllog.getRemoteDefaultDisplayName
import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.controller.calllog.db.CallType
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.modules.glide.GlideApp
import com.lanvino.common.util.Log
import com.lanvino.common.util.rx.RxSettings
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.Observables
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class BriaShortcutManager(
    private val context: Context,
    private val callLogApi: CallLogApi,
    private val settings: Settings,
    private val rxSettings: RxSettings,
    private val localeChangeObservable: Observable<Any>) {
    /**
     * Stays null when `start` returns early, so `destroy` does nothing in that case.
     */
    private var disposable: Disposable? = null

    fun start() {
        if (!settings.getBool(ESetting.FeatureShortcutManager)) {
            Log.d(TAG, "FeatureShortcutManager turned off.")
            return
        }

        // `ShortcutManager` and `ShortcutInfo` need API 25 (N_MR1), which is also what the
        // `@RequiresApi` builders below assume.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            Log.d(TAG, "Insufficient SDK level: ${Build.VERSION.SDK_INT}.")
            return
        }
        // `getSystemService` can return null, which is why the subscriber calls
        // `setDynamicShortcuts` through a safe call.
        val shortcutManager = context.getSystemService(ShortcutManager::class.java)

        // `startWith(Any())` lets `combineLatest` emit before any locale change arrives. Each
        // later locale change rebuilds the shortcut so its label string is read again in the new
        // language.
        val staticShortcuts = Observables.combineLatest(localeChangeObservable.startWith(Any()), rxSettings.imps) { _, imsEnabled ->
                    if (imsEnabled) listOf(createComposeNewMessageShortcut()) else emptyList()
                }

        // The 1-second debounce collapses bursts of call log updates into one rebuild. Reducing
        // happens before `hasValidData`, so fewer than three shortcuts can result. For example,
        // logs A,A,B,C,D reduce to A,B,C, and if B is invalid only A and C are shown. `concatMap`
        // keeps call log order. A failed build resumes empty, so that update emits nothing and the
        // previous shortcuts stay.
        val dynamicShortcuts = callLogApi.all.toObservable()
                .debounce(1L, TimeUnit.SECONDS, Schedulers.computation())
                .map { reduceCallLogsWithTheSameParticipants(it, NUMBER_OF_SHOWN_CALL_LOGS) }
                .flatMap { Observable.fromIterable(it).filter { hasValidData(it) }.concatMap { createCallShortcut(it).toObservable() }.toList().toObservable()
                        .doOnError { Log.e(TAG, "Failed to build call shortcuts: ${it.message}") }
                        .onErrorResumeNext(Observable.empty()) }

        // Static shortcuts come first in the list. Nothing is published until both streams have
        // emitted at least once.
        disposable = Observables.combineLatest(staticShortcuts, dynamicShortcuts) { staticS, dynamicS -> staticS + dynamicS }
                .subscribe({ shortcutManager?.setDynamicShortcuts(it) }, { Log.e(TAG, "Failed to update shortcuts: ${it.message}") })
    }

    @RequiresApi(api = Build.VERSION_CODES.N_MR1)
    private fun createComposeNewMessageShortcut(): ShortcutInfo {
        val intent = Intent(context, ModuleClassFinder.getInstance().mainActivityClass)
        intent.action = "FAST_SHORTCUT_ACTION_MESSAGE"

        // A fixed id means each republish replaces the same compose shortcut.
        return ShortcutInfo.Builder(context, "composeIM")
                .setShortLabel(context.getString(R.string.tComposeNewIM))
                .setLongLabel(context.getString(R.string.tComposeNewIM))
                .setIcon(Icon.createWithResource(context, R.drawable.icon_message_active))
                .setIntent(intent)
                .build()
    }

    @RequiresApi(api = Build.VERSION_CODES.N_MR1)
    private fun createCallShortcut(callLogEntity: CallLogEntity): Single<ShortcutInfo> {
        // Uses the contact's display name, or else the remote default display name. A null name
        // becomes an empty label.
        val name = callLogEntity.getAssociatedContact().map { it.displayName }
                .toSingle(callLogEntity.getRemoteDefaultDisplayName()).map { it.orEmpty() }

        // Glide's `get()` blocks until the 100×100 circle-cropped bitmap loads. With no contact or
        // no photo, the default avatar is used.
        val photo = callLogEntity.getAssociatedContact().flatMap { it.getPhotoAsMaybe(context) }
                .map {
                    GlideApp.with(context)
                            .asBitmap()
                            .load(it)
                            .circleCrop()
                            .submit(100, 100)
                            .get()
                }
                .map { Icon.createWithBitmap(it) }
                .toSingle(Icon.createWithResource(context, R.drawable.default_avatar))

        // The shortcut id is the call log id, so the ids change as newer entries replace older
        // ones.
        return Single.zip(name, photo, BiFunction<String, Icon, ShortcutInfo> {
            name, photo ->
            ShortcutInfo.Builder(context, callLogEntity.id.toString())
            .setShortLabel(name)
            .setLongLabel(name)
            .setIcon(photo)
            .setIntent(getCallIntent(callLogEntity.numberForContacts))
            .build()
        })
    }

    // Picks at most n call logs, comparing each one with the last one kept.
    private fun reduceCallLogsWithTheSameParticipants(allCallLogs: List<CallLogEntity>, n: Int): List<CallLogEntity> {
        // The first entry is always kept. Later entries are kept only when their number differs
        // from the last kept entry's, so a run of calls with one party gives one entry. Empty
        // input gives an empty list.
        val result = ArrayList<CallLogEntity>()
        var previousCallLog: CallLogEntity? = null
        for (callLogEntity in allCallLogs) {
            if (previousCallLog == null || !previousCallLog.compareNumber(callLogEntity)) {
                result.add(callLogEntity)
                previousCallLog = callLogEntity
            }
            if (result.size == n) {
                break
            }
        }
        return result
    }

    /**
     * `Uri.fromParts` encodes the number as the scheme-specific part of a `sip` URI.
     */
    private fun getCallIntent(number: String): Intent {
        val intent = Intent(context, ModuleClassFinder.getInstance().mainActivityClass)
        intent.action = "FAST_SHORTCUT_ACTION_CALL"
        intent.data = Uri.fromParts("sip", number, null)
        return intent
    }

    fun destroy() {
        disposable?.dispose()
    }

    /**
     * A call log is valid only with a non-empty number and, in addition, either a non-empty remote
     * domain or a conference call type. For example, number "100" with an empty domain passes only
     * for CONFERENCE or CONFERENCE_HOSTED.
     */
    internal fun hasValidData(callLogEntity: CallLogEntity): Boolean {
        if (callLogEntity.number.isEmpty()) {
            return false
        }

        return (callLogEntity.remoteDomain.isNotEmpty()
                || (callLogEntity.callType == CallType.CONFERENCE || callLogEntity.callType == CallType.CONFERENCE_HOSTED))
    }

    companion object {
        private val TAG = "BriaShortcutManager"
        /**
         * Upper bound on call shortcuts passed to `reduceCallLogsWithTheSameParticipants`.
         */
        private val NUMBER_OF_SHOWN_CALL_LOGS = 3
    }
}
