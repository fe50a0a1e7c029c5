/*
 * Tints drawables without touching other users of the same resource; the colour-resource variant
 * resolves the colour and delegates.
 */
package com.lanvino.common.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.annotation.ColorInt
import android.support.annotation.ColorRes
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat

/**
 * A tinted copy of the drawable, so other users of the same drawable keep their colour.
 */
fun Drawable?.tintWithColorProper(@ColorInt color: Int): Drawable? {
    // A null drawable gives null, so callers can pass an optional drawable straight through.
    if (this == null) return null
    // mutate gives this drawable its own state, so the tint does not reach drawables sharing its
    // constant state; wrap makes tinting work on older API levels.
    val wrapped = DrawableCompat.wrap(this.mutate())
    DrawableCompat.setTint(wrapped, color)
    return wrapped
}

/** A tinted copy of the drawable in the colour resource; never null, as the drawable is not. */
fun Drawable.tintWithColorRes(context: Context, @ColorRes colorRes: Int): Drawable =
    tintWithColorProper(ContextCompat.getColor(context, colorRes))!!
