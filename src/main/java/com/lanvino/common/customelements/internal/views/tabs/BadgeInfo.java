/*
 * Immutable pair of optional text and icon; TabsLayout shows the badge only when the text is
 * non-blank or an icon is set.
 */
package com.lanvino.common.customelements.internal.views.tabs;

import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;

/**
 * What a tab's badge shows: a text and/or an icon.
 */
public class BadgeInfo {

    @Nullable
    public final String text;
    @Nullable
    public final Drawable icon;

    public BadgeInfo(@Nullable String text, @Nullable Drawable icon) {
        this.text = text;
        this.icon = icon;
    }

    public BadgeInfo(@Nullable String text) {
        this(text, null);
    }
}
