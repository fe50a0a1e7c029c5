/*
 * Sends permission request results through one PublishSubject. notify turns the parallel arrays
 * into one PermissionResult per permission, and subscribers get only results that arrive after
 * they subscribe.
 */
package com.lanvino.common.permission

import android.content.pm.PackageManager
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Publishes the result of every runtime permission request, one item per permission.
 */
object PermissionsObservable {

    data class PermissionResult(val requestCode: Int, val permission: String, val granted: Boolean)

    private val results = PublishSubject.create<PermissionResult>()

    fun getObservable(): Observable<PermissionResult> = results

    fun notify(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        for (i in permissions.indices) {
            // Any permission without a matching grant result is skipped.
            if (i < grantResults.size) {
                results.onNext(PermissionResult(requestCode, permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED))
            }
        }
    }
}
