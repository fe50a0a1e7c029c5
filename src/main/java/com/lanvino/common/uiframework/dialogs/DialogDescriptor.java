/*
 * Wraps one dialog in a final field that the constructor sets once and nothing changes.
 */
package com.lanvino.common.uiframework.dialogs;

import android.app.Dialog;
import android.support.annotation.NonNull;

/**
 * A dialog a screen shows, kept by the screen under the dialog's id.
 */
public class DialogDescriptor {

    @NonNull
    public final Dialog dialog;

    public DialogDescriptor(@NonNull Dialog dialog) {
        this.dialog = dialog;
    }
}
