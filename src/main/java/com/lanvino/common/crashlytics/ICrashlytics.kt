/*
 * Declares the two crash-report operations and supplies one shared implementation through the
 * companion object. Because of @JvmStatic, Java callers reach it as ICrashlytics.getInstance().
 */
package com.lanvino.common.crashlytics

import com.lanvino.common.util.Log

/**
 * Crash reporting: context lines that go with the next report, and sending the reports that
 * earlier runs left.
 */
interface ICrashlytics {

    fun logContextInfo(tag: String, message: String)

    fun sendPendingReports()

    companion object {
        /**
         * No crash reporting service is linked into this build: the context lines go to the log and
         * no report is ever pending.
         */
        @JvmStatic
        val instance: ICrashlytics = object : ICrashlytics {
            // Each call writes one separate info-level line under the given tag. Nothing is kept
            // for a later report.
            override fun logContextInfo(tag: String, message: String) {
                Log.i(tag, message)
            }

            override fun sendPendingReports() {
            }
        }
    }
}
