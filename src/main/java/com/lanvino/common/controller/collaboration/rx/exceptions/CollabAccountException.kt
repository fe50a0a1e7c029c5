package com.lanvino.common.controller.collaboration.rx.exceptions

/**
 * A collaboration account request that the SDK did not take or did not carry out.
 */
class CollabAccountException(val accountId: Int, message: String) : Exception(message)
