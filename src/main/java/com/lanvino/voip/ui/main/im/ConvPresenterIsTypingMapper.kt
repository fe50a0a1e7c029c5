/*
 * Maps each composing event to its isComposing flag, which turns the events into a stream of
 * typing booleans.
 */
package com.lanvino.voip.ui.main.im

import com.lanvino.common.controller.im.IsComposingSource

import io.reactivex.functions.Function

internal object ConvPresenterIsTypingMapper : Function<IsComposingSource.Event, Boolean> {

    override fun apply(it: IsComposingSource.Event): Boolean {
        return it.isComposing
    }
}
