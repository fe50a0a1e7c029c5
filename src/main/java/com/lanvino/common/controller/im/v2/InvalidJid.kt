/*
 * A Jid whose local, domain and resource parts are all empty; Jid.fromString returns it on
 * failure, and it prints as InvalidJid.
 */
package com.lanvino.common.controller.im.v2

class InvalidJid() : Jid("","","") {
    override fun toString(): String {
        return "InvalidJid"
    }
}
