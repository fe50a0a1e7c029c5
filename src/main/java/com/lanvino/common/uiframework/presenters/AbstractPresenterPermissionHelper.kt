/*
 * Runs an action only once every permission in a set is granted. Otherwise it stores the action in
 * a single pending slot keyed by request code and asks the injected requestPermissions callback to
 * request the permissions. handlePermissionResult later resumes the stored success or denial
 * action when the result for the same code arrives.
 */
package com.lanvino.common.uiframework.presenters

import com.lanvino.common.permission.PermissionChecker

class AbstractPresenterPermissionHelper(
    private val permissionChecker: PermissionChecker,
    private val requestPermissions: (Set<String>, Int, String) -> Unit
) {
    private val TAG = "AbstractPresenterPermissionHelper"
    private var mContinuation: Holder? = null

    fun executeDependingOnPermission(
        neededPermission: String,
        whenGranted: () -> Unit,
        whenDenied: (() -> Unit)?,
        requestCode: Int,
        explanation: String
    ) = executeDependingOnMultiplePermissions(
        setOf(neededPermission),
        whenGranted,
        whenDenied,
        requestCode,
        explanation
    )

    fun executeDependingOnMultiplePermissions(
        neededPermissions: Set<String>,
        whenAllGranted: () -> Unit,
        whenSomeDenied: (() -> Unit)?,
        requestCode: Int,
        explanation: String
    ) {
        val permissionsCheckResults = neededPermissions
            .map { permissionChecker.isPermissionGranted(it) }
        // all() on an empty set is true, so an empty permission set runs whenAllGranted at once
        // and nothing is requested.
        val areAllPermissionsGranted = permissionsCheckResults.all { it }

        if (areAllPermissionsGranted) {
            whenAllGranted()
        } else {
            // Only one continuation is held, so a second request replaces the first one's
            // callbacks.
            mContinuation = Holder(
                requestCode = requestCode,
                whenAllGranted = whenAllGranted,
                whenSomeDenied = whenSomeDenied
            )
            requestPermissions(neededPermissions, requestCode, explanation)
        }
    }

    fun handlePermissionResult(requestCode: Int, allGranted: Boolean) {
        mContinuation?.also {
            // Results for any other request code are ignored.
            if (it.requestCode == requestCode) {
                if (allGranted)
                    it.whenAllGranted()
                else
                    it.whenSomeDenied?.invoke()
            }
        }
    }

    private data class Holder(
        val requestCode: Int,
        val whenAllGranted: () -> Unit,
        val whenSomeDenied: (() -> Unit)?
    )
}
