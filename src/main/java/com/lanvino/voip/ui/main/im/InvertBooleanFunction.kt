/*
 * RxJava mapping function that negates each Boolean passing through it.
 */
package com.lanvino.voip.ui.main.im

import io.reactivex.functions.Function

internal object InvertBooleanFunction : Function<Boolean, Boolean> {
    override fun apply(t: Boolean): Boolean {
        return !t
    }
}
