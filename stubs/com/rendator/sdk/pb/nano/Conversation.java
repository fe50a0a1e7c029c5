// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb.nano;

/** The conversation messages as they travel to and from the stack. */
public class Conversation {
   /** One request: exactly one of its fields is set, and that field selects the operation. */
   public static class ConversationApi {
      public SetCallInitiatedFromPush setCallInitiatedFromPush;
      public AddParticipant addParticipant;
      public ConfigureMedia configureMedia;
      public SetMediaEnabled setMediaEnabled;
      public SetMediaEnabledByDirection setMediaEnabledByDirection;
      public SetAnonymousMode setAnonymousMode;
      public Start start;
      public Hold hold;
      public Unhold unhold;
      public SendMediaChangeRequest sendMediaChangeRequest;
      public End end;
      public Redirect redirect;
      public SendRingingResponse sendRingingResponse;
      public Reject reject;
      public Accept accept;
      public AcceptIncomingTransferRequest acceptIncomingTransferRequest;
      public RejectIncomingTransferRequest rejectIncomingTransferRequest;
      public Transfer transfer;
      public TransferTo transferTo;
      public GetState getState;
      public GetStateAllConversations getStateAllConversations;
      public RefreshConversationStatistics refreshConversationStatistics;
      public AdornMessage adornMessage;
      public SetBestEffortMediaEncryption setBestEffortMediaEncryption;
      public GetCallCount getCallCount;

      public static class SetCallInitiatedFromPush {
         public int conversationHandle;
      }

      public static class AddParticipant {
         public int conversationHandle;
         public String targetAddress;
      }

      public static class ConfigureMedia {
         public int conversationHandle;
         public MediaInfo mediaDescriptor;
      }

      public static class SetMediaEnabled {
         public int conversationHandle;
         public int mediaType;
         public boolean enabled;
      }

      public static class SetMediaEnabledByDirection {
         public int conversationHandle;
         public int mediaType;
         public boolean enabled;
      }

      public static class SetAnonymousMode {
         public int conversationHandle;
         public int anonymousMode;
      }

      public static class Start {
         public int conversationHandle;
      }

      public static class Hold {
         public int conversationHandle;
      }

      public static class Unhold {
         public int conversationHandle;
      }

      public static class SendMediaChangeRequest {
         public int conversationHandle;
      }

      public static class End {
         public int conversationHandle;
      }

      public static class Redirect {
         public int conversationHandle;
         public String targetAddress;
         public String reason;
      }

      public static class SendRingingResponse {
         public int conversationHandle;
      }

      public static class Reject {
         public int conversationHandle;
         public int rejectReason;
      }

      public static class Accept {
         public int conversationHandle;
      }

      public static class AcceptIncomingTransferRequest {
         public int conversationHandle;
      }

      public static class RejectIncomingTransferRequest {
         public int conversationHandle;
      }

      public static class Transfer {
         public int conversationHandle;
         public int transferTargetConversation;
      }

      public static class TransferTo {
         public int conversationHandle;
         public String targetAddress;
      }

      public static class GetState {
         public int conversationHandle;
      }

      public static class GetStateAllConversations {
      }

      public static class RefreshConversationStatistics {
         public int conversationHandle;
         public boolean includeNetworkStatistics;
         public boolean includeJitterStatistics;
         public boolean includeRemoteStatistics;
      }

      public static class AdornMessage {
         public int conversationHandle;
         public int adornmentMessageId;
         public Account.SipHeader[] customHeaders;
      }

      public static class SetBestEffortMediaEncryption {
         public int conversationHandle;
         public boolean enabled;
      }

      public static class GetCallCount {
      }
   }

   public static class MediaInfo {
      public int mediaType;
      public int mediaDirection;
      public int mediaEncryptionMode;
      public boolean secureMediaRequired;
      /** The codec the stream uses, and its clock rate (audio) or frame rate (video). */
      public String codecName = "";
      public int codecRate;
   }

   public static class SipConversationState {
      public int conversationHandle;
      public int account;
      public int conversationState;
      public String remoteAddress = "";
      public String remoteDisplayName = "";
      public boolean localHold;
      public boolean remoteHold;
      public MediaInfo[] localMediaInfo = new MediaInfo[0];
      public MediaInfo[] remoteMediaInfo = new MediaInfo[0];
   }

   public static class ConversationStatistics {
      public int callQuality;
   }

   /** The answer to a conversation request: set for the requests that ask for state. */
   public static class ConversationResult {
      public GetStateResult getState;
      public GetStateAllResult getStateAll;

      public static class GetStateResult {
         public SipConversationState state;
      }

      public static class GetStateAllResult {
         public SipConversationState[] state = new SipConversationState[0];
      }
   }
}
