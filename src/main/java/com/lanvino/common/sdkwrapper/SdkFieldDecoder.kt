package com.lanvino.common.sdkwrapper

import com.rendator.sdk.pb.Account
import com.rendator.sdk.pb.Presence
import com.rendator.sdk.pb.Xmpp

/**
 * Each decoder looks up a status or error code among the constants of the named class whose names
 * start with the given prefix.
 */
fun decodeSipAccountStatus(value: Int) = SdkFieldDecoder.decode(Account::class.java, "AccountStatus_", value)
fun decodeXmppAccountStatus(value: Int) = SdkFieldDecoder.decode(Xmpp::class.java, "Status_", value)
fun decodeXmppAccountError(value: Int) = SdkFieldDecoder.decode(Xmpp::class.java, "Error_", value)

/**
 * Turns SDK codes into the names of the SDK constants that hold them, for logs: the public static
 * int fields of a class whose name starts with a prefix. A code no constant holds is shown as the
 * number.
 */
object SdkFieldDecoder {
    private val cache = HashMap<String, Map<Int, String>>()

    @JvmStatic
    fun decode(type: Class<*>, prefix: String, value: Int): String {
        val names = synchronized(cache) {
            cache.getOrPut(type.name + "#" + prefix) {
                type.fields
                    .filter { java.lang.reflect.Modifier.isStatic(it.modifiers) && it.type == Int::class.javaPrimitiveType && it.name.startsWith(prefix) }
                    .associate { it.getInt(null) to it.name }
            }
        }
        return names[value] ?: value.toString()
    }

    @JvmStatic
    fun decodePresenceStatus(value: Int) = decode(Presence::class.java, "PresenceStatus_", value)

    @JvmStatic
    fun decodeSubscriptionType(value: Int) = decode(Presence::class.java, "SubscriptionType_", value)

    @JvmStatic
    fun decodeSubscriptionState(value: Int) = decode(Presence::class.java, "SubscriptionState_", value)

    @JvmStatic
    fun decodeSubscriptionEndReason(value: Int) = decode(Presence::class.java, "SubscriptionEndReason_", value)
}
