/*
 * Each value is computed on first read from BriaGraph.application and then kept. Kotlin's lazy is
 * synchronized by default, so concurrent first reads compute the value once.
 */
package com.lanvino.common.util

import android.content.pm.PackageManager
import com.lanvino.common.modules.BriaGraph

/**
 * Hardware facts of the device, read once.
 */
class DeviceFeatures {

    /** The device can place cellular calls. */
    val hasTelephony: Boolean by lazy {
        BriaGraph.application.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
    }

    val isTablet: Boolean by lazy { AndroidUtils.Screen.isTablet(BriaGraph.application) }
}
