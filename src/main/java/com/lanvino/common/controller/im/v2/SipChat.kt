/*
 * Abstract SIP chat on AbstractChat whose only addition is a chatHandle typed as SipChat.
 */
package com.lanvino.common.controller.im.v2

abstract class SipChat : AbstractChat() {

    abstract val chatHandle : SipChat
}
