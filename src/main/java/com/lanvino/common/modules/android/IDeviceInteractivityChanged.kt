/*
 * Callback that ScreenOnOffReceiver's observers implement to hear of screen changes.
 */
package com.lanvino.common.modules.android

/**
 * Told when the screen turns on (interactive) or off.
 */
interface IDeviceInteractivityChanged {
    fun onDeviceInteractivityChanged(interactive: Boolean)
}
