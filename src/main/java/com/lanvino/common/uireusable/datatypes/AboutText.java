/*
 * Holds either plain text or a Spanned: each constructor sets one field and leaves the other null.
 */
package com.lanvino.common.uireusable.datatypes;

import android.support.annotation.Nullable;
import android.text.Spanned;

/**
 * A row of the about list: plain text, or formatted text (a link) that reacts to taps.
 */
public class AboutText {

    @Nullable
    public final String text;
    @Nullable
    public final Spanned spanned;

    public AboutText(@Nullable String text) {
        this.text = text;
        this.spanned = null;
    }

    /**
     * A bare null argument matches both constructors and doesn't compile, so a caller passing null
     * casts it to the wanted type.
     */
    public AboutText(@Nullable Spanned spanned) {
        this.text = null;
        this.spanned = spanned;
    }

    @Nullable
    public Spanned getSpanned() {
        return spanned;
    }
}
