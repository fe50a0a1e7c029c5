/*
 * Combines two boolean streams with a logical OR; the manager uses it to decide whether DnD may be
 * chosen.
 */
package com.lanvino.common.controller.presence

import io.reactivex.functions.BiFunction

class PresenceOrCombiner : BiFunction<Boolean, Boolean, Boolean> {

    @Throws(Exception::class)
    override fun apply(aBoolean: Boolean, aBoolean2: Boolean): Boolean {
        return aBoolean || aBoolean2
    }
}
