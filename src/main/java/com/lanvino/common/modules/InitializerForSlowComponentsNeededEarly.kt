/*
 * JvmStatic lets Java call initialize() directly on the object; the preloading itself lives in
 * LibPhoneNumberProvider.
 */
package com.lanvino.common.modules

/**
 * Starts, at app start, the loading of the parts that are slow to build and needed soon after, so
 * that they are ready by the time a screen needs them.
 */
object InitializerForSlowComponentsNeededEarly {

    @JvmStatic
    fun initialize() {
        LibPhoneNumberProvider.preload()
    }
}
