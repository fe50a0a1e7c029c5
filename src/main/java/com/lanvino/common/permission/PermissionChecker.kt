/*
 * Both checks use the Application from BriaGraph, so they need no Activity. Runtime permissions go
 * through PermissionHandler.checkPermission, and special ones through SpecialPermissions.
 */
package com.lanvino.common.permission

import android.os.Build
import android.provider.Settings
import com.lanvino.common.modules.BriaGraph

/**
 * Answers whether the app holds a runtime permission or one of the special permissions that the
 * user grants in the system settings.
 */
class PermissionChecker {

    val specialPermissions = SpecialPermissions()

    fun isPermissionGranted(permission: String): Boolean =
        PermissionHandler.checkPermission(BriaGraph.application, permission)

    /**
     * Holds no state, so each call asks the system afresh.
     */
    class SpecialPermissions {
        /** Drawing over other apps is granted at install time before Android M. */
        fun canDrawOverlays(): Boolean =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(BriaGraph.application)
    }
}
