/*
 * Recognizes two dialer codes that turn developer mode on or off through ClientConfig, and records
 * a message for the caller to show.
 */
package com.lanvino.voip.ui.main.dialer

import android.content.Context
import com.lanvino.common.controller.ClientConfig

/**
 * Codes typed into the dialer that switch developer mode at runtime, like the tap sequence on the
 * About screen. lastMessage tells what the last accepted code did.
 */
object DevUtils {

    private const val DEV_MODE_ON_CODE = "*#dev#"
    private const val DEV_MODE_OFF_CODE = "*#nodev#"

    /**
     * Keeps its value when the text is not a code; only react writes it.
     */
    var lastMessage: String = ""
        private set

    /**
     * Returns true when the text is one of the codes (then it has been acted on).
     */
    fun react(text: String, context: Context?): Boolean {
        // Surrounding whitespace is ignored, so " *#dev# " still matches; any other text returns
        // false and changes nothing.
        when (text.trim()) {
            DEV_MODE_ON_CODE -> {
                ClientConfig.get().allowDevMode(true)
                lastMessage = "Developer mode ENABLED!"
            }
            DEV_MODE_OFF_CODE -> {
                ClientConfig.get().allowDevMode(false)
                lastMessage = "Developer mode DISABLED!"
            }
            else -> return false
        }
        return true
    }
}
