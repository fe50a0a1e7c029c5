/*
 * Reasons an XMPP chat ended, each paired with a fixed integer id.
 */
package com.lanvino.common.controller.im.v2

enum class XmppChatEndedReason(val id: Int) {
  UNKNOWN(1100),
  TERMINATED_LOCALLY(1110),
  TERMINATED_REMOTELY(1120),
  REJECTED(1130)
}
