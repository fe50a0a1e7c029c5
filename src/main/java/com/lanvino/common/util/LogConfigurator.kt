/*
 * applyBuildConfigurationAndSettings must run once before file logging is expected. It stores the
 * application context, points Log at its directory, adds the file destination on other builds,
 * sets the level, and then registers for changes. From then on, onSettingsChanged recomputes the
 * level from the two logging settings only.
 */
package com.lanvino.common.util

import android.content.Context
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import java.io.File
import java.util.EnumSet

/**
 * Sets up [Log] from the build and the settings, and again whenever the logging settings change.
 * The log files are written from the start, except on Good Dynamics builds, where the file
 * destination is only added once the Good container has authorized the user. Levels: everything
 * with advanced logging (MaxLogging), from debug with VerboseLogging or in debug builds, else from
 * info.
 */
object LogConfigurator : ISettingsObserver {

    private val LOGGING_SETTINGS: Set<ESetting> = EnumSet.of(ESetting.MaxLogging, ESetting.VerboseLogging)

    /**
     * Holds the application context, so this object, which lives as long as the process, keeps no
     * activity alive.
     */
    private lateinit var appContext: Context

    fun applyBuildConfigurationAndSettings(context: Context) {
        appContext = context.applicationContext
        // The directory is set on every build. On Good Dynamics builds nothing is written until
        // the file destination is added.
        Log.setDirectory(File(Log.getDirectory(appContext)))
        if (!Utils.Build.isGoodDynamicsBuild(appContext)) {
            Log.addDestination(Log.DESTINATION_FILE)
        }
        val settings = Settings.get(appContext)
        applyLevel(settings)
        // The level is applied before observing, so the first value does not wait for a change.
        // The observer is this object itself, which its static instance field keeps reachable, so
        // the weak reference to it is not cleared.
        settings.attachWeakObserver(this, LOGGING_SETTINGS)
    }

    override fun onSettingsChanged(changed: Set<ESetting>) {
        // Changes to any other setting are ignored.
        if (changed.any { it in LOGGING_SETTINGS }) {
            applyLevel(Settings.get(appContext))
        }
    }

    private fun applyLevel(settings: Settings) {
        // MaxLogging wins over VerboseLogging. Example: a debug build with both settings off gets
        // DEBUG, which drops the verbose messages that Log's own default would keep, while a
        // release build with both off gets INFO.
        Log.setMinLevel(when {
            settings.getBool(ESetting.MaxLogging) -> android.util.Log.VERBOSE
            settings.getBool(ESetting.VerboseLogging) || Utils.Build.isDebug(appContext) -> android.util.Log.DEBUG
            else -> android.util.Log.INFO
        })
    }
}
