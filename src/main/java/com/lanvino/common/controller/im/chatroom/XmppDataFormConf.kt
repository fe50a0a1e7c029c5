/*
 * Sealed class of singleton objects, so a when over it can be exhaustive. Each name is the key
 * applyXmppData uses to find or add the form field, and the value it writes replaces that field's
 * values.
 */
package com.lanvino.common.controller.im.chatroom

/**
 * Fields of the XMPP room configuration form (XEP-0045), each under its form field name.
 */
sealed class XmppDataFormConf(val name: String) {
    object ROOM_NAME : XmppDataFormConf("muc#roomconfig_roomname")
    object ROOM_DESC : XmppDataFormConf("muc#roomconfig_roomdesc")
    object MAX_USERS : XmppDataFormConf("muc#roomconfig_maxusers")
    object MEMBERS_ONLY : XmppDataFormConf("muc#roomconfig_membersonly")
    object PERSISTENT_ROOM : XmppDataFormConf("muc#roomconfig_persistentroom")
    object PUBLIC_ROOM : XmppDataFormConf("muc#roomconfig_publicroom")
    object MAX_HISTORY_FETCH : XmppDataFormConf("muc#maxhistoryfetch")
    object ROOM_WHOIS : XmppDataFormConf("muc#roomconfig_whois")
    object ROOM_ANONIMITY : XmppDataFormConf("muc#roomconfig_anonymity")
    object ALLOW_INVITES : XmppDataFormConf("muc#roomconfig_allowinvites")
    object CHANGE_SUBJECT : XmppDataFormConf("muc#roomconfig_changesubject")
}
