/*
 * Reads the message, permissions and request code from the bundle and builds an AlertDialog from
 * them. OK dismisses the dialog and asks the system for the permissions. Cancel calls cancel
 * rather than dismiss, so both it and the back key reach the cancel listener. That listener
 * reports the request code only when the activity implements the callback.
 */
package com.lanvino.common.permission

import android.app.Activity
import android.support.v7.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.ActivityCompat

/**
 * Builds the dialog that tells why permissions are needed before they are requested. The
 * arguments are the ones AbstractScreen puts in its bundle: the message, the permissions to
 * request and the request code. OK requests them; cancelling tells the activity through
 * IPermissionExplanationCallback.
 */
object PermissionExplanationDialogBuilder {

    fun build(activity: Activity, data: Bundle): Dialog {
        // A missing array becomes empty rather than null.
        val permissions = data.getStringArray("PERMISSIONS_TO_REQUEST") ?: emptyArray()
        val requestCode = data.getInt("REQUEST_CODE")
        return AlertDialog.Builder(activity)
            .setMessage(data.getString("MESSAGE"))
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                dialog.dismiss()
                ActivityCompat.requestPermissions(activity, permissions, requestCode)
            }
            .setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.cancel() }
            .setOnCancelListener {
                (activity as? IPermissionExplanationCallback)?.explanationDialogCancelled(requestCode)
            }
            .create()
    }
}
