// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import com.rendator.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatHistoryItem;
import com.rendator.sdk.pb.nano.Xmpp;

import java.util.List;

/** One multi-user chat room of an XMPP account, as this account takes part in it. */
public class XmppMultiUserChat {
   private final XmppApiMultiUserChat api;
   private final int handle;

   XmppMultiUserChat(XmppApiMultiUserChat api, int handle) {
      this.api = api;
      this.handle = handle;
   }

   public int handle() {
      return handle;
   }

   public XmppApiMultiUserChat getApi() {
      return api;
   }

   /** Joins (or creates) the named room under a nickname; history asks for past messages. */
   public void join(String room, String nickname, String password, String history, List<XmppMultiUserChatHistoryItem> items) {
      api.request("join", handle, room, nickname, false);
   }

   /** Joins the room of this handle; a new room is created if isNew and it does not exist. */
   public void join(boolean isExisting, boolean isNew, String nickname, String password, String history, List<XmppMultiUserChatHistoryItem> items) {
      api.request("join", handle, null, nickname, isNew);
   }

   /** Accepts the invitation this room handle came with. */
   public void accept(String nickname, String history, List<XmppMultiUserChatHistoryItem> items) {
      api.request("join", handle, null, nickname, false);
   }

   public void decline(String reason) {
      api.request("decline", handle, reason);
   }

   public void leave(String reason) {
      api.request("leave", handle, reason);
   }

   /** Destroys the room for all its occupants; alternateJid names a room they may move to. */
   public void destroy(String reason, String alternateJid, String password) {
      api.request("destroy", handle, reason);
   }

   public void changeSubject(String subject) {
      api.request("subject", handle, subject);
   }

   public void invite(String jid, String reason) {
      api.request("invite", handle, jid, reason);
   }

   public void changeJidAffiliation(String jid, int affiliation, String reason) {
      api.request("affiliation", handle, jid, affiliation);
   }

   /** Asks for the list of members with the given affiliation type. */
   public void requestList(int type) {
      api.request("list", handle, type);
   }

   public void requestConfigurations() {
      api.request("requestConfigurations", handle);
   }

   public Xmpp.XmppDataForm getConfigurations() {
      return (Xmpp.XmppDataForm) api.request("getConfigurations", handle).value;
   }

   public void setConfigurations(Xmpp.XmppDataForm form) {
      api.request("setConfigurations", handle, form);
   }

   /** Asks for the room's state; it comes back in onMultiUserChatRoomStateChanged. */
   public int getRoomInfo() {
      return api.request("roomInfo", handle).handle;
   }

   /** Sends a message to the room and returns its handle, which the send events carry. */
   public int sendMessage(String plain, String html) {
      return api.request("send", handle, plain).handle;
   }
}
