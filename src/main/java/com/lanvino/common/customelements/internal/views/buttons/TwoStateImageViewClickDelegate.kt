/*
 * Forwards each click to the view's clickListener, which is read again on every click. While it is
 * null, clicks are dropped.
 */
package com.lanvino.common.customelements.internal.views.buttons

import android.view.View

/**
 * The click listener a TwoStateImageView installs on itself: passes each click on to the
 * listener set on the view.
 */
internal class TwoStateImageViewClickDelegate(private val view: TwoStateImageView) : View.OnClickListener {

    override fun onClick(v: View) {
        view.clickListener?.onClick(v)
    }
}
