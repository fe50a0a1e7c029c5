/*
 * Dialog button listener that closes the dialog whichever button was pressed.
 */
package com.lanvino.voip.ui.main.im

import android.content.DialogInterface

internal object DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
