/*
 * Dialog click listener that dismisses the dialog for any button, exactly as DismissDialogListener
 * does.
 */
package com.lanvino.voip.ui.main.im

import android.content.DialogInterface

internal object SecondDismissDialogListener: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
