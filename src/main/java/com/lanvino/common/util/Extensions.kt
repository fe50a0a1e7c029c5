/*
 * Helpers for turning values into log text and for running work on an executor without losing its
 * exceptions.
 */
package com.lanvino.common.util

import java.util.concurrent.Executor

private const val TAG = "Extensions"

/** The value as text for the log; the items of a collection each on its own line. */
fun dumpToString(value: Any?): String = when (value) {
    null -> "null"
    is Iterable<*> -> value.joinToString(separator = ",\n", prefix = "[\n", postfix = "\n]") { dumpToString(it) }
    is Array<*> -> dumpToString(value.asList())
    else -> value.toString()
}

/** The value as text for the log, see [dumpToString]. */
@JvmName("dumpReceiverToString")
fun Any?.dumpToString(): String = dumpToString(this)

/**
 * Runs the block on the executor; an exception it throws is logged, so it can neither end the
 * executor's thread nor be lost silently.
 */
fun Executor.executeSafe(block: () -> Unit) {
    execute {
        try {
            block()
        } catch (e: Exception) {
            Log.e(TAG, "Task failed", e)
        }
    }
}
