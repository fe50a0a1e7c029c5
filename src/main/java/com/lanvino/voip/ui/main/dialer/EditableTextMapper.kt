/*
 * Rx mapping step that turns an after-text-change event into the edited text, yielding a single
 * space when no Editable is present.
 */
package com.lanvino.voip.ui.main.dialer

import com.jakewharton.rxbinding2.widget.TextViewAfterTextChangeEvent

import io.reactivex.functions.Function

internal object EditableTextMapper : Function<TextViewAfterTextChangeEvent, String> {
    override fun apply(event: TextViewAfterTextChangeEvent): String {
        val editable = event.editable()
        return if (editable == null) " " else editable.toString()
    }
}
