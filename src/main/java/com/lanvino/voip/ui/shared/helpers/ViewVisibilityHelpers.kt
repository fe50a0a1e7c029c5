/*
 * Kotlin extensions that switch a view between VISIBLE and GONE and test for VISIBLE, so an
 * INVISIBLE view counts as not shown.
 */
package com.lanvino.voip.ui.shared.helpers

import android.view.View

/** Shows the view when [visible], else removes it from the layout. */
fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

/** Whether the view is shown. */
fun View.isVisible(): Boolean = visibility == View.VISIBLE
