/*
 * Keeps one expanded flag as the only state and applies it to the area's visibility and the
 * toggle's rotation together.
 */
package com.lanvino.common.ui.util

import android.view.View

/**
 * A toggle (an arrow) that shows and hides an area. A click on the toggle flips the area and
 * reports the new state; setExpanded shows a state without reporting it.
 */
class ExpandableAreaController(
    private val toggle: View,
    private val area: View,
    private val onExpandChanged: (Boolean) -> Unit
) {

    private var expanded = false

    init {
        toggle.setOnClickListener {
            // The state changes before the callback, so the callback sees the views already
            // updated.
            setExpanded(!expanded)
            onExpandChanged(expanded)
        }
        // Starts collapsed, without calling onExpandChanged, whatever the views showed before.
        setExpanded(false)
    }

    fun setExpanded(isExpanded: Boolean) {
        expanded = isExpanded
        // GONE rather than INVISIBLE, so a collapsed area takes no layout space.
        area.visibility = if (isExpanded) View.VISIBLE else View.GONE
        toggle.rotation = if (isExpanded) EXPANDED_ROTATION else 0f
    }

    private companion object {
        /**
         * Half a turn, so the arrow points the other way when expanded.
         */
        const val EXPANDED_ROTATION = 180f
    }
}
