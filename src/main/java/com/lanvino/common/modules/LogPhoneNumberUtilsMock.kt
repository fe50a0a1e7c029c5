/*
 * Adapts the PhoneNumberUtils log interface to the project's Log, writing each message at debug
 * level under the PhoneNumberUtils tag.
 */
package com.lanvino.common.modules

import com.lanvino.common.util.Log
import com.lanvino.common.util.phone.PhoneNumberUtils

/**
 * The log PhoneNumberUtils writes to: the project's Log under its own tag.
 */
internal object LogPhoneNumberUtilsMock : PhoneNumberUtils.ILog {
    override fun log(message: String) {
        Log.d("PhoneNumberUtils", message)
    }
}
