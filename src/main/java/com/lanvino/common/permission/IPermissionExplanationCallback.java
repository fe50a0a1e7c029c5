/*
 * PermissionExplanationDialogBuilder calls it on the activity, passing the cancelled request code.
 */
package com.lanvino.common.permission;

/**
 * Told when the user cancels the dialog that explains why a permission is asked for.
 */
public interface IPermissionExplanationCallback {

    void explanationDialogCancelled(int requestCode);
}
