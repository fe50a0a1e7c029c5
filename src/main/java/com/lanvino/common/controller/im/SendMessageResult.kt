/*
 * Wraps a numeric send outcome and turns it into a can-send flag and a message for the user.
 */
package com.lanvino.common.controller.im

import android.content.Context

import com.lanvino.common.R

/**
 * Outcome of a send request: 0 sent; 1 no conversation, account or SDK account; 2 IM account not
 * registered; 3 messaging off for the account or its SMS account not registered; 4 IM or SMS
 * turned off in the settings; 7 no recipient.
 */
class SendMessageResult(val code: Int) {

    val isAbleToSent: Boolean
        get() = code == 0

    /**
     * 0 gives an empty string. Code 1 and any unlisted code, such as 5 or 6, share the
     * no-active-account message.
     */
    fun getErrorMessage(context: Context): String = when (code) {
        0 -> ""
        2 -> context.getString(R.string.tNoBuddiesToastAccountsIM)
        3, 4 -> context.getString(R.string.tSMSandIMDisabled)
        7 -> context.getString(R.string.tImNoRecipient)
        else -> context.getString(R.string.tNoAccountActive)
    }
}
