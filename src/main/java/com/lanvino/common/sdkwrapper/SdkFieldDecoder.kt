package com.lanvino.common.sdkwrapper

import com.rendator.sdk.pb.Account
import com.rendator.sdk.pb.Xmpp

/**
 * Each decoder looks up a status or error code among the constants of the named class whose names
 * start with the given prefix.
 */
fun decodeSipAccountStatus(value: Int) = SdkFieldDecoder.decode(Account::class.java, "AccountStatus_", value)
fun decodeXmppAccountStatus(value: Int) = SdkFieldDecoder.decode(Xmpp::class.java, "Status_", value)
fun decodeXmppAccountError(value: Int) = SdkFieldDecoder.decode(Xmpp::class.java, "Error_", value)
