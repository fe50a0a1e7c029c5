// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

/** A server conference: a conversation to the conference factory, into which calls are transferred. */
public class SipConference {
   private final SipConferenceApi api;
   private final SipConversation conversation;

   SipConference(SipConferenceApi api, SipConversation conversation) {
      this.api = api;
      this.conversation = conversation;
   }

   public int handle() {
      return conversation.handle();
   }

   public SipConferenceApi getApi() {
      return api;
   }

   public void setConferenceFactoryAddress(String address) {
      conversation.addParticipant(address);
   }

   public void start() {
      conversation.start();
   }

   /** Asks the other call's far end to join the conference: the call is transferred to it. */
   public void addToServerConference(int conversationHandle) {
      SipConversationApi.get(api.getAccount()).getConversation(conversationHandle).transfer(conversation);
   }
}
