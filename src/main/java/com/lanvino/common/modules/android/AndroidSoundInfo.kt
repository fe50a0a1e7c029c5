/*
 * Reports whether the device offers hardware echo cancelling, noise suppression and gain control,
 * and whether it has the low-latency audio feature. It can also write these results to the log.
 * Each check is a lazy property, so the platform is asked only on the first read and the cached
 * answer is reused after that.
 */
package com.lanvino.common.modules.android

import android.content.Context
import android.content.pm.PackageManager
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor

import com.lanvino.common.util.Log

class AndroidSoundInfo(
    private val context: Context) {
    val LOG_TAG = "AndroidSoundInfo"
    val isNoiseSuppressorAvailable: Boolean by lazy { NoiseSuppressor.isAvailable() }
    val isAutomaticGainControlAvailable: Boolean by lazy { AutomaticGainControl.isAvailable() }
    val isAcousticEchoCancelerAvailable: Boolean by lazy { AcousticEchoCanceler.isAvailable() }
    val isLowLatencyFeatureAvailable: Boolean by lazy { context.packageManager.hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY) }

    /**
     * Reading the four properties here runs any check not yet made, and each one prints as
     * supported or unsupported.
     */
    fun dumpHWAudioEffectsSupportedByDeviceToLog() {
        Log.i(LOG_TAG, "HW AEC: ${if (isAcousticEchoCancelerAvailable) "supported" else "unsupported"}")
        Log.i(LOG_TAG, "HW NS: ${if (isNoiseSuppressorAvailable) "supported" else "unsupported"}")
        Log.i(LOG_TAG, "HW AGC: ${if (isAutomaticGainControlAvailable) "supported" else "unsupported"}")
        Log.i(LOG_TAG, "HW LowLatency: ${if (isLowLatencyFeatureAvailable) "supported" else "unsupported"}")
    }
}
