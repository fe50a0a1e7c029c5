/*
 * Fetches the audio and sensor managers from the application on first read and caches them in lazy
 * properties, so later reads skip getSystemService.
 */
package com.lanvino.common.modules.android

import android.app.Application
import android.content.Context
import android.hardware.SensorManager
import android.media.AudioManager

/**
 * The Android system services the app's parts use, each fetched once.
 */
class SystemServices(private val application: Application) {

    val audioManager: AudioManager by lazy {
        application.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    val sensorManager: SensorManager by lazy {
        application.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    }
}
