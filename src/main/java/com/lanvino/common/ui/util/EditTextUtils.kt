/*
 * Holds one helper that restores a field's cursor and selection after it takes focus.
 */
package com.lanvino.common.ui.util

import android.widget.EditText

object EditTextUtils {

    /**
     * Focuses the field without moving its cursor or selection (focusing may put the cursor at
     * the start).
     */
    @JvmStatic
    fun requestFocusAndPreserveSelection(editText: EditText) {
        val start = editText.selectionStart
        val end = editText.selectionEnd
        editText.requestFocus()
        // selectionStart and selectionEnd are -1 when the text has no selection, and then nothing
        // is restored.
        if (start >= 0 && end >= 0) {
            editText.setSelection(start, end)
        }
    }
}
