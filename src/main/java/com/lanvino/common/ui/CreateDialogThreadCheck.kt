/*
 * Throws IllegalStateException naming the calling thread whenever the caller is not the main
 * thread, including threads with no looper at all.
 */
package com.lanvino.common.ui

import android.os.Looper

/**
 * Dialogs are built and shown on the main thread only.
 */
object CreateDialogThreadCheck {

    @JvmStatic
    fun check() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw IllegalStateException("Dialogs must be created on the main thread, not on " + Thread.currentThread().name)
        }
    }
}
