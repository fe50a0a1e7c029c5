/*
 * Wraps a nullable SDK account api as reactive streams: enable, disable and observe turn the SDK's
 * state-changed callbacks into Observables, while create, update, delete and parseUrl call the api
 * directly. Each subscription built by makeCallbacksReactive registers its own handler and removes
 * it on dispose, and may run a deferred account action once that handler is in place. Every SDK
 * result equal to -2147483647 is treated as failure, and a null api yields an error stream, null
 * or a fixed result instead of a call. Constructing an instance also replaces the global RxJava
 * error handler.
 */
package com.lanvino.common.controller.collaboration.rx.impl

import android.util.Log

import com.lanvino.common.controller.collaboration.rx.api.CollabAccountsSdkApi
import com.lanvino.common.controller.collaboration.rx.exceptions.CollabAccountException
import com.rendator.sdk.SipVccsAccountApi
import com.rendator.sdk.handler.SipVccsAccountHandler
import com.rendator.sdk.pb.VccsAccount.VccsAccountSettings
import com.rendator.sdk.pb.VccsAccount.VccsAccountStateChangedEvent

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins

class CollabAccountsSdkApiImpl
/**
 * Makes new api object and overrides global rx error handler.
 * Otherwise, the failures might reach global handler if it isn't called in close proximity after error.
 * Which in turn might result in "UndeliverableException" being thrown
 */
(private val accountManager: SipVccsAccountApi?) : CollabAccountsSdkApi {

    // Each instance wraps whatever handler is current, so every construction adds one more layer
    // around the earlier ones; undeliverable exceptions are only logged, and anything else goes to
    // the wrapped handler or, when none was set, is printed and passed to the current thread's
    // uncaught exception handler.
    init {
        // Set new rx error handler on every instantiation to ensure the latter has been created

        val currentErrorHandler = RxJavaPlugins.getErrorHandler()
        RxJavaPlugins.setErrorHandler { throwable ->
            if (throwable is UndeliverableException) {
                Log.d(TAG, "Undeliverable exception: ${throwable.cause}")
            } else {
                if (currentErrorHandler != null) {
                    currentErrorHandler.accept(throwable)
                } else {
                    throwable.printStackTrace()
                    val thread = Thread.currentThread()
                    thread.uncaughtExceptionHandler?.uncaughtException(thread, throwable)
                }
            }
        }
    }

    override fun createAccount(): Int {
        // With no api the failure code is returned instead of calling Create.
        return accountManager?.Create() ?: -2147483647
    }

    override fun enableAccount(id: Int, immediate: Boolean): Observable<VccsAccountStateChangedEvent> {
        // Kept as a function so it can either run now or be handed to the subscription to run
        // later.
        val resultFunction: SipVccsAccountApi.() -> Int = { Enable(id) }

        return if (accountManager != null) {
            // When immediate, Enable runs right here and a failure code turns into an error
            // stream; otherwise Enable is deferred to subscribe time, after the handler is
            // registered. Events are filtered to this account's handle, so enabling id 3 drops
            // events for handle 5.
            if (!immediate || resultFunction.invoke(accountManager) != -2147483647) {
                Observable.create(makeCallbacksReactive(accountManager,
                        if (immediate) null else resultFunction))
                        .filter { event -> event.vccsAccountHandle == id }
            } else {
                Observable.error(CollabAccountException(id, ERROR_ACTION_FAILED))
            }
        } else {
            Observable.error(CollabAccountException(id, ERROR_API_MISSING))
        }

    }

    override fun disableAccount(id: Int, immediate: Boolean): Observable<VccsAccountStateChangedEvent> {
        val resultFunction: SipVccsAccountApi.() -> Int = { Disable(id) }

        return if (accountManager != null) {
            // Same flow as enableAccount, with Disable as the action.
            if (!immediate || resultFunction.invoke(accountManager) != -2147483647) {
                Observable.create(makeCallbacksReactive(accountManager,
                        if (immediate) null else resultFunction))
                        .filter { event -> event.vccsAccountHandle == id }
            } else {
                Observable.error(CollabAccountException(id, ERROR_ACTION_FAILED))
            }
        } else {
            Observable.error(CollabAccountException(id, ERROR_API_MISSING))
        }
    }

    override fun observeAccounts(): Observable<VccsAccountStateChangedEvent> {
        return if (accountManager != null) {
            // No action is passed, so subscribing only listens, and events for all accounts pass
            // through unfiltered.
            Observable.create(makeCallbacksReactive(accountManager))
        } else {
            Observable.error(CollabAccountException(-2147483647, ERROR_API_MISSING))
        }
    }

    override fun updateAccount(id: Int, settings: VccsAccountSettings): Boolean {
        return if (accountManager != null) {
            // Settings are applied only if configuring succeeded; either step returning the
            // failure code gives false.
            if (accountManager.ConfigureDefaultAccountSettings(id, settings) != -2147483647) {
                accountManager.ApplySettings(id) != -2147483647
            } else {
                false
            }
        } else {
            false
        }
    }

    override fun deleteAccount(id: Int): Boolean {
        // A missing api counts as success; otherwise success means Destroy did not return the
        // failure code.
        return accountManager == null || accountManager.Destroy(id) != -2147483647
    }

    override fun parseUrl(url: String): SipVccsAccountApi.CrackVCCSURLResult? {
        return accountManager?.CrackVCCSURL(url, url.startsWith("https://") || url.startsWith("wss://") || url.startsWith("vccs://"))
    }

    private fun makeCallbacksReactive(accountManager: SipVccsAccountApi,
                                      action: ((SipVccsAccountApi) -> Int)? = null)
            : ObservableOnSubscribe<VccsAccountStateChangedEvent> {

        return object : ObservableOnSubscribe<VccsAccountStateChangedEvent> {
            /**
             * Each subscriber gets its own handler, so separate subscriptions receive the events
             * independently.
             */
            override fun subscribe(emitter: ObservableEmitter<VccsAccountStateChangedEvent>) {
                val handler = object : SipVccsAccountHandler {
                    override fun onVccsAccountStateChangedEvent(api: SipVccsAccountApi, event: VccsAccountStateChangedEvent) {
                        emitter.onNext(event)
                    }
                }
                accountManager.addHandler(handler)
                // Disposing the subscription detaches the handler from the api.
                emitter.setCancellable { accountManager.removeHandler(handler) }

                // Run the pending account action only once the events are being listened to
                if (action != null && action(accountManager) == -2147483647) {
                    // A failed deferred action ends the stream with an error, which is delivered
                    // only if the subscriber has not yet disposed.
                    emitter.onErrorSafe(CollabAccountException(-2147483647, ERROR_ACTION_FAILED))
                }
            }
        }
    }

    /**
     * Try emit error with emitter and ensure synchronization
     *
     * @receiver Rx emitter to emit error
     * @param exception Exception as event
     * @return Result code
     */
    @Synchronized
    internal fun <E> ObservableEmitter<E>.onErrorSafe(exception: Exception): Int {
        var result = 0
        try {
            // tryOnError returns false when the emitter is already disposed or terminated; the
            // error is then only logged and the failure code returned, while 0 means the error was
            // delivered.
            if (!tryOnError(exception)) {
                Log.d(TAG, "Failed to deliver: $exception")
                result = -2147483647
            }
        } catch (throwable: Throwable) {
            // Just pretend that we allowed the exception to be thrown
            val prefix = javaClass.simpleName
            // Any exception thrown while emitting is swallowed and reported as the failure code.
            println("$prefix | Error while emitting exception: $exception")
            result = -2147483647
        }

        return result
    }

    private companion object {

        val TAG = "CollabAccountsSdkApiImpl"

        const val ERROR_ACTION_FAILED = "Account action failed"
        const val ERROR_API_MISSING = "SDK module not available"
        const val ERROR_EVENT_MISSING = "Missing event: Error"
        const val CHANGE_EVENT_MISSING = "Missing event: Status change"
    }
}
