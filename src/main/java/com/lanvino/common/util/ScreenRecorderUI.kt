/*
 * Adds one button window over other apps through the WindowManager and removes it again;
 * stopButton records the button while it is shown. showStopButtonInOverlay returns early when a
 * button is already up or the overlay permission is missing. A click removes the button before it
 * runs the caller's action.
 */
package com.lanvino.common.util

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import com.lanvino.common.R
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.android.SystemServices
import com.lanvino.common.permission.PermissionChecker

/**
 * The stop button of a screen recording, floating over every app so the recording can be stopped
 * from anywhere. It needs the permission to draw over other apps; without it no button is shown.
 */
class ScreenRecorderUI(
        private val context: Context,
        private val permissionChecker: PermissionChecker,
        systemServices: SystemServices
) {

    /**
     * Takes the application, the permission checker and the system services from BriaGraph.
     */
    constructor() : this(BriaGraph.application, BriaGraph.permissionChecker, BriaGraph.systemServices)

    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    private var stopButton: View? = null

    /** Shows the stop button; pressing it hides the button and runs [onStop]. */
    fun showStopButtonInOverlay(onStop: Runnable) {
        // A second call while the button is up keeps the single window, and the new onStop is not
        // used.
        if (stopButton != null) {
            return
        }
        if (!permissionChecker.specialPermissions.canDrawOverlays()) {
            Log.w(TAG, "Not allowed to draw over other apps; no stop button")
            return
        }
        val button = Button(context)
        button.setText(R.string.tScreenRecordingStop)
        button.setOnClickListener {
            // Hiding first clears stopButton, so onStop may show a new button.
            hideStopButton()
            onStop.run()
        }
        @Suppress("DEPRECATION")
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else
            WindowManager.LayoutParams.TYPE_PHONE
        val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT)
        params.gravity = Gravity.TOP or Gravity.END
        windowManager.addView(button, params)
        stopButton = button
    }

    fun hideStopButton() {
        // With no button shown, this does nothing.
        stopButton?.let { windowManager.removeView(it) }
        stopButton = null
    }

    private companion object {
        const val TAG = "ScreenRecorderUI"
    }
}
