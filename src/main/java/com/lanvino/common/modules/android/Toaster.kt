/*
 * Checks BackgroundOrForegroundObservable at call time and, only when the state is Foreground,
 * posts a long toast to the main looper, so any thread may call it.
 */
package com.lanvino.common.modules.android

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/**
 * Shows toasts from any thread, only while the user sees the app.
 */
class Toaster(private val application: Application) {

    private val mainHandler = Handler(Looper.getMainLooper())

    fun toastLongWhenInForeground(message: String) {
        if (BackgroundOrForegroundObservable.getCurrentState() == BackgroundOrForegroundState.Foreground) {
            mainHandler.post { Toast.makeText(application, message, Toast.LENGTH_LONG).show() }
        }
    }
}
