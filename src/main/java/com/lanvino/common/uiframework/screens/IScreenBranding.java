/*
 * Maps one descriptor to another and, by its NonNull contract, never returns null.
 */
package com.lanvino.common.uiframework.screens;

import android.support.annotation.NonNull;

/**
 * Replaces a requested screen descriptor with the brand's own variant of it.
 */
public interface IScreenBranding {

    @NonNull
    IScreenEnum brand(@NonNull IScreenEnum descriptor);
}
