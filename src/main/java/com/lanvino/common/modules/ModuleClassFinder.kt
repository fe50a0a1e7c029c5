/*
 * Resolves activity and service classes of another module by name at run time, so this code can
 * build intents for them without a compile-time dependency. Each property is lazy: its
 * Class.forName lookup runs on first read and the class is cached. The single shared instance is
 * reached through instance or getInstance.
 */
package com.lanvino.common.modules

import android.app.Activity
import android.app.Service

/**
 * Finds the app module's activity and service classes by role, so common code can start them
 * without depending on the module. Each class is looked up once, on first use.
 */
class ModuleClassFinder private constructor() {

    val splashActivityClass: Class<out Activity> by lazy { find("ui.shared.SplashActivity", Activity::class.java) }
    val mainActivityClass: Class<out Activity> by lazy { find("ui.main.MainActivity", Activity::class.java) }
    val callActivityClass: Class<out Activity> by lazy { find("ui.call.CallActivity", Activity::class.java) }
    val loginActivityClass: Class<out Activity> by lazy { find("ui.login.LoginActivity", Activity::class.java) }
    val wizardActivityClass: Class<out Activity> by lazy { find("ui.wizard.WizardActivity", Activity::class.java) }
    val serviceClass: Class<out Service> by lazy { find("service.BriaVoipService", Service::class.java) }

    /**
     * A missing class throws ClassNotFoundException, and a class of the wrong kind throws
     * ClassCastException from asSubclass. The lazy property then tries again on its next read.
     */
    private fun <T> find(name: String, type: Class<T>): Class<out T> =
            Class.forName(MODULE_PACKAGE + name).asSubclass(type)

    companion object {
        private const val MODULE_PACKAGE = "com.lanvino.voip."

        @JvmField
        val instance = ModuleClassFinder()

        @JvmStatic
        fun getInstance() = instance
    }
}
