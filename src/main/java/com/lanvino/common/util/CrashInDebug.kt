/*
 * Both overloads end in the Throwable one, which always logs first. After that, a debug build
 * throws, and a release build hands the stack to the crash reporter set by init; until init runs,
 * release builds only log.
 */
package com.lanvino.common.util

import com.lanvino.common.crashlytics.ICrashlytics
import com.lanvino.voip.BuildConfig

/**
 * Reports a state that must not happen: debug builds crash with it; release builds log it and add
 * it to the crash report context.
 */
object CrashInDebug {

    /**
     * Volatile, so a reporter set by init on one thread is seen by calls to with on any other
     * thread.
     */
    @Volatile
    private var crashlytics: ICrashlytics? = null

    fun init(crashlytics: ICrashlytics) {
        this.crashlytics = crashlytics
    }

    @JvmStatic
    fun with(tag: String, message: String) {
        with(tag, IllegalStateException(message))
    }

    @JvmStatic
    fun with(tag: String, throwable: Throwable) {
        Log.e(tag, throwable.message ?: "", throwable)
        if (BuildConfig.DEBUG) {
            // An IllegalStateException is rethrown as it is, while a checked exception such as
            // IOException is wrapped in a RuntimeException that keeps it as the cause.
            throw if (throwable is RuntimeException) throwable else RuntimeException(throwable)
        }
        // Reached only in release builds, and does nothing before init.
        crashlytics?.logContextInfo(tag, Log.getStackTraceString(throwable))
    }
}
