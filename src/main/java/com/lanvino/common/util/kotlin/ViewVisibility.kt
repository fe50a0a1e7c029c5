/*
 * Shorthands for the three View visibility states. Each compares first, so calling one repeatedly
 * sets visibility at most once.
 */
package com.lanvino.common.util.kotlin

import android.view.View

/** Makes the view visible; a view that already is one is left untouched. */
fun View.setVisible() {
    if (visibility != View.VISIBLE) visibility = View.VISIBLE
}

/** Hides the view but keeps its space; a view that already is hidden so is left untouched. */
fun View.setInvisible() {
    if (visibility != View.INVISIBLE) visibility = View.INVISIBLE
}

/** Hides the view and frees its space; a view that already is gone is left untouched. */
fun View.setGone() {
    if (visibility != View.GONE) visibility = View.GONE
}
