/*
 * Wraps one conversation, identified by an integer handle plus its owning SipConversationApi, and
 * turns each call into a request to the native SDK. Most operations build a fresh
 * Conversation.ConversationApi, fill exactly one sub-message (usually stamped with this
 * conversation's handle) and pass it to send, which wraps it in a Message.Api with the account's
 * phone handle and hands it to SipSdk.send. Commands discard the returned Message.Result;
 * getState, getStateAllConversation and getCallCount read their answer from it. DTMF, sound
 * playback and audio-level monitoring go through the SipConversationApi methods instead of
 * building a message here.
 */
package com.rendator.sdk;

import com.rendator.sdk.internal.HashUtil;
import com.rendator.sdk.pb.Account;
import com.rendator.sdk.pb.Conversation.MediaInfo;
import com.rendator.sdk.pb.Conversation.SipConversationState;
import com.rendator.sdk.pb.Message;
import com.rendator.sdk.pb.nano.Conversation;

import java.util.Collection;

public class SipConversation {
   /**
    * Owning API object; send reaches through it to the account's phone handle, and equals and
    * hashCode include it.
    */
   private final SipConversationApi api;
   /**
    * Identifier the native side uses for this conversation; it is copied into every
    * per-conversation request below.
    */
   private final int handle;

   /**
    * Package-private, so instances are made only inside this package; the handle is stored without
    * any check.
    */
   SipConversation(SipConversationApi api, int handle) {
      this.api = api;
      this.handle = handle;
   }

   /**
    * The local variable named api shadows the field, so this.api is needed to reach the
    * SipConversationApi for the phone handle; every request is therefore routed to the phone that
    * owns this conversation's account.
    */
   private Message.Result send(Conversation.ConversationApi conversationApi) {
      Message.Api api = new Message.Api();
      api.conversation = conversationApi;
      api.phoneHandle  = this.api.getAccount().getPhone().handle();
      return SipSdk.send(api);
   }

   @Override
   public int hashCode() {
      // Hashes the same two fields that equals compares, so wrappers that are equal also produce
      // equal hash codes.
      return HashUtil.hash(api, handle);
   }

   @Override
   public boolean equals(Object other) {
      // Separate wrapper objects for the same conversation compare equal when their APIs are equal
      // and their handles match, which lets them work as map or set keys.
      return other instanceof SipConversation && ((SipConversation)other).api.equals(api) && ((SipConversation)other).handle == handle;
   }

   public int handle() {
      return handle;
   }

   public SipConversationApi getApi() {
      return api;
   }

   public void setCallInitiatedFromPush() {
      Conversation.ConversationApi conversationApi = new Conversation.ConversationApi();
      conversationApi.setCallInitiatedFromPush = new Conversation.ConversationApi.SetCallInitiatedFromPush();
      conversationApi.setCallInitiatedFromPush.conversationHandle = handle;
      send(conversationApi);
   }

   public void addParticipant(String targetAddress) {
      Conversation.ConversationApi conversationApi = new Conversation.ConversationApi();
      conversationApi.addParticipant = new Conversation.ConversationApi.AddParticipant();
      conversationApi.addParticipant.conversationHandle = handle;
      // The target address string is passed through unchanged.
      conversationApi.addParticipant.targetAddress = targetAddress;
      send(conversationApi);
   }

   public void configureMedia(MediaInfo mediaInfo) {
      Conversation.ConversationApi conversationApi = new Conversation.ConversationApi();
      conversationApi.configureMedia = new Conversation.ConversationApi.ConfigureMedia();
      conversationApi.configureMedia.conversationHandle = handle;
      // The media description is converted to its nano form when this runs, so later changes to
      // mediaInfo are not sent unless this is called again.
      conversationApi.configureMedia.mediaDescriptor= mediaInfo.getNano();
      send(conversationApi);
   }

   public void setMediaEnabled(int mediaType, boolean enabled) {
      Conversation.ConversationApi conversationApi = new Conversation.ConversationApi();
      conversationApi.setMediaEnabled = new Conversation.ConversationApi.SetMediaEnabled();
      conversationApi.setMediaEnabled.conversationHandle = handle;
      conversationApi.setMediaEnabled.mediaType = mediaType;
      conversationApi.setMediaEnabled.enabled = enabled;
      send(conversationApi);
   }

   /**
    * Carries the same fields as setMediaEnabled but in its own sub-message, so the native side can
    * tell the two requests apart.
    */
   public void setMediaEnabledByDirection(int mediaType, boolean enabled) {
      Conversation.ConversationApi conversationApi = new Conversation.ConversationApi();
      conversationApi.setMediaEnabledByDirection = new Conversation.ConversationApi.SetMediaEnabledByDirection();
      conversationApi.setMediaEnabledByDirection.conversationHandle = handle;
      conversationApi.setMediaEnabledByDirection.mediaType = mediaType;
      conversationApi.setMediaEnabledByDirection.enabled = enabled;
      send(conversationApi);
   }

   public void setAnonymousMode(boolean enabled) {
      Conversation.ConversationApi conversationApi = new Conversation.ConversationApi();
      conversationApi.setAnonymousMode = new Conversation.ConversationApi.SetAnonymousMode();
      conversationApi.setAnonymousMode.conversationHandle = handle;
      // The wire field is an integer, so the flag is sent as 1 for true and 0 for false.
      conversationApi.setAnonymousMode.anonymousMode = enabled ? 1 : 0;
      send(conversationApi);
   }

   public void start() {
      Conversation.ConversationApi conversationApi = new Conversation.ConversationApi();
      conversationApi.start = new Conversation.ConversationApi.Start();
      conversationApi.start.conversationHandle = handle;
      send(conversationApi);
   }

   public void hold() {
      Conversation.ConversationApi conversationApi = new Conversation.ConversationApi();
      conversationApi.hold = new Conversation.ConversationApi.Hold();
      conversationApi.hold.conversationHandle = handle;
      send(conversationApi);
   }

   public void unhold() {
      Conversation.ConversationApi conversationApi = new Conversation.ConversationApi();
      conversationApi.unhold = new Conversation.ConversationApi.Unhold();
      conversationApi.unhold.conversationHandle = handle;
      send(conversationApi);
   }

   public void sendMediaChangeRequest() {
      Conversation.ConversationApi conversationApi = new Conversation.ConversationApi();
      conversationApi.sendMediaChangeRequest = new Conversation.ConversationApi.SendMediaChangeRequest();
      conversationApi.sendMediaChangeRequest.conversationHandle = handle;
      send(conversationApi);
   }

   public void end() {
      Conversation.ConversationApi conversationApi = new Conversation.ConversationApi();
      conversationApi.end = new Conversation.ConversationApi.End();
      conversationApi.end.conversationHandle = handle;
      send(conversationApi);
   }

   /**
    * Leaves the reason unset; the two-argument overload below also fills it.
    */
   public void redirect(String targetAddress) {
      Conversation.ConversationApi conversationApi = new Conversation.ConversationApi();
      conversationApi.redirect = new Conversation.ConversationApi.Redirect();
      conversationApi.redirect.conversationHandle = handle;
      conversationApi.redirect.targetAddress = targetAddress;
      send(conversationApi);
   }

   public void redirect(String targetAddress, String reason) {
      Conversation.ConversationApi conversationApi = new Conversation.ConversationApi();
      conversationApi.redirect = new Conversation.ConversationApi.Redirect();
      conversationApi.redirect.conversationHandle = handle;
      conversationApi.redirect.targetAddress = targetAddress;
      conversationApi.redirect.reason = reason;
      send(conversationApi);
   }

   public void sendRingingResponse() {
      Conversation.ConversationApi conversationApi = new Conversation.ConversationApi();
      conversationApi.sendRingingResponse = new Conversation.ConversationApi.SendRingingResponse();
      conversationApi.sendRingingResponse.conversationHandle = handle;
      send(conversationApi);
   }

   public void reject() {
      // Sends a reject with reason code 0.
      reject(0);
   }

   public void reject(int rejectReason) {
      Conversation.ConversationApi conversationApi = new Conversation.ConversationApi();
      conversationApi.reject = new Conversation.ConversationApi.Reject();
      conversationApi.reject.conversationHandle = handle;
      conversationApi.reject.rejectReason = rejectReason;
      send(conversationApi);
   }

   public void accept() {
      Conversation.ConversationApi conversationApi = new Conversation.ConversationApi();
      conversationApi.accept = new Conversation.ConversationApi.Accept();
      conversationApi.accept.conversationHandle = handle;
      send(conversationApi);
   }

   public void acceptIncomingTransferRequest() {
      Conversation.ConversationApi conversationApi = new Conversation.ConversationApi();
      conversationApi.acceptIncomingTransferRequest = new Conversation.ConversationApi.AcceptIncomingTransferRequest();
      conversationApi.acceptIncomingTransferRequest.conversationHandle = handle;
      send(conversationApi);
   }

   public void rejectIncomingTransferRequest() {
      Conversation.ConversationApi conversationApi = new Conversation.ConversationApi();
      conversationApi.rejectIncomingTransferRequest = new Conversation.ConversationApi.RejectIncomingTransferRequest();
      conversationApi.rejectIncomingTransferRequest.conversationHandle = handle;
      send(conversationApi);
   }

   /**
    * Transfers to another existing conversation by handing over that conversation's handle,
    * through the transfer sub-message rather than transferTo.
    */
   public void transfer(SipConversation conversation) {
      Conversation.ConversationApi conversationApi = new Conversation.ConversationApi();
      conversationApi.transfer = new Conversation.ConversationApi.Transfer();
      conversationApi.transfer.conversationHandle = handle;
      conversationApi.transfer.transferTargetConversation = conversation.handle();
      send(conversationApi);
   }

   /**
    * Transfers to an address string through the separate transferTo sub-message.
    */
   public void transfer(String targetAddress) {
      Conversation.ConversationApi conversationApi = new Conversation.ConversationApi();
      conversationApi.transferTo = new Conversation.ConversationApi.TransferTo();
      conversationApi.transferTo.conversationHandle = handle;
      conversationApi.transferTo.targetAddress = targetAddress;
      send(conversationApi);
   }

   public void startDtmfTone(int dtmfValue, boolean outOfBand) {
      // Delegates to the API with this conversation's handle.
      getApi().startDtmfTone(handle,dtmfValue,outOfBand);
   }

   public void stopDtmfTone() {
      // Unlike startDtmfTone, this call passes no conversation handle.
      getApi().stopDtmfTone();
   }

   /**
    * Blocks on send and reads the answer straight from the result.
    */
   public SipConversationState getState() {
      Conversation.ConversationApi conversationApi = new Conversation.ConversationApi();
      conversationApi.getState = new Conversation.ConversationApi.GetState();
      conversationApi.getState.conversationHandle = handle;

      Message.Result result = send(conversationApi);
      // Wraps the returned state in the pb wrapper type before returning it.
      return new SipConversationState(result.conversation.getState.state);
   }

   /**
    * Results are appended to the caller's collection, which is not cleared first, one entry per
    * state in the order the result lists them.
    */
   public void getStateAllConversation(Collection<SipConversationState> states) {
      Conversation.ConversationApi conversationApi = new Conversation.ConversationApi();
      // No conversation handle is set, so the query is not tied to this conversation.
      conversationApi.getStateAllConversations = new Conversation.ConversationApi.GetStateAllConversations();

      Message.Result result = send(conversationApi);
      for(Conversation.SipConversationState state : result.conversation.getStateAll.state) {
         states.add(new SipConversationState(state));
      }
   }

   /**
    * Leaves the three include flags at the message's defaults; the overload below sets them
    * explicitly.
    */
   public void refreshConversationStatistics(){
      Conversation.ConversationApi conversationApi = new Conversation.ConversationApi();
      conversationApi.refreshConversationStatistics = new Conversation.ConversationApi.RefreshConversationStatistics();
      conversationApi.refreshConversationStatistics.conversationHandle = handle;
      send(conversationApi);
   }

   public void refreshConversationStatistics(boolean includeNetworkStatistics, boolean includeJitterStatistics, boolean includeRemoteStatistics){
      Conversation.ConversationApi conversationApi = new Conversation.ConversationApi();
      conversationApi.refreshConversationStatistics = new Conversation.ConversationApi.RefreshConversationStatistics();
      conversationApi.refreshConversationStatistics.conversationHandle = handle;
      conversationApi.refreshConversationStatistics.includeNetworkStatistics = includeNetworkStatistics;
      conversationApi.refreshConversationStatistics.includeJitterStatistics = includeJitterStatistics;
      conversationApi.refreshConversationStatistics.includeRemoteStatistics = includeRemoteStatistics;
      send(conversationApi);
   }

   public void adornMessage(int messageHandle, Collection<Account.SipHeader> customHeaders) {
      Conversation.ConversationApi.AdornMessage adornMessage = new Conversation.ConversationApi.AdornMessage();
      adornMessage.conversationHandle = handle;
      adornMessage.adornmentMessageId = messageHandle;
      // The converted headers are copied into an array sized to the input collection.
      adornMessage.customHeaders = Account.SipHeader.toNano(customHeaders).toArray(new com.rendator.sdk.pb.nano.Account.SipHeader[customHeaders.size()]);

      Conversation.ConversationApi conversationApi = new Conversation.ConversationApi();
      conversationApi.adornMessage = adornMessage;
      send(conversationApi);
   }

   public void setBestEffortMediaEncryption(boolean enable) {
      Conversation.ConversationApi conversationApi = new Conversation.ConversationApi();
      conversationApi.setBestEffortMediaEncryption = new Conversation.ConversationApi.SetBestEffortMediaEncryption();
      conversationApi.setBestEffortMediaEncryption.conversationHandle = handle;
      conversationApi.setBestEffortMediaEncryption.enabled = enable;
      send(conversationApi);
   }

   /**
    * Playback and audio-level monitoring are delegated to the API with this conversation's handle.
    */
   public void playSound(String filename, boolean loop) { getApi().playSound(handle, filename, loop); }

   public void stopPlaySound() { getApi().stopPlaySound(handle); }

   public void startMonitoringAudioDeviceLevels() { getApi().startMonitoringAudioDeviceLevels(handle); }

   public void stopMonitoringAudioDeviceLevels() { getApi().stopMonitoringAudioDeviceLevels(handle); }

   public int getCallCount() {
      Conversation.ConversationApi conversationApi = new Conversation.ConversationApi();
      // No conversation handle is set here either; the request is not scoped to this conversation.
      conversationApi.getCallCount = new Conversation.ConversationApi.GetCallCount();

      Message.Result result = send(conversationApi);
      // The count comes back in the result's generic handle field.
      return result.handle;
   }
}
