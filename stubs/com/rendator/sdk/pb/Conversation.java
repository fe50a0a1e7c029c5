// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb;

import java.util.ArrayList;
import java.util.List;

/** Conversation settings, media descriptions, states, statistics and events. */
public class Conversation {
   public static class MediaInfo {
      private final com.rendator.sdk.pb.nano.Conversation.MediaInfo nano;

      public MediaInfo() {
         this(new com.rendator.sdk.pb.nano.Conversation.MediaInfo());
      }

      public MediaInfo(com.rendator.sdk.pb.nano.Conversation.MediaInfo nano) {
         this.nano = nano;
      }

      public com.rendator.sdk.pb.nano.Conversation.MediaInfo getNano() {
         return nano;
      }

      public int getMediaType() { return nano.mediaType; }
      public void setMediaType(int value) { nano.mediaType = value; }
      public int getMediaDirection() { return nano.mediaDirection; }
      public void setMediaDirection(int value) { nano.mediaDirection = value; }

      public AudioCodec getAudioCodec() {
         return new AudioCodec(nano.codecName, nano.codecRate);
      }

      public ConversationStatistics.VideoCodec getVideoCodec() {
         return new ConversationStatistics.VideoCodec(nano.codecName, nano.codecRate);
      }

      public MediaEncryptionOptions getMediaEncryptionOptions() {
         MediaEncryptionOptions options = new MediaEncryptionOptions();
         options.setMediaEncryptionMode(nano.mediaEncryptionMode);
         options.setSecureMediaRequired(nano.secureMediaRequired);
         return options;
      }

      public void setMediaEncryptionOptions(MediaEncryptionOptions options) {
         nano.mediaEncryptionMode = options.getMediaEncryptionMode();
         nano.secureMediaRequired = options.secureMediaRequired;
      }
   }

   public static class MediaEncryptionOptions {
      private int mediaEncryptionMode;
      private boolean secureMediaRequired;

      public int getMediaEncryptionMode() { return mediaEncryptionMode; }
      public void setMediaEncryptionMode(int value) { mediaEncryptionMode = value; }
      public boolean getSecureMediaRequired() { return secureMediaRequired; }
      public void setSecureMediaRequired(boolean value) { secureMediaRequired = value; }
   }

   public static class ConversationSettings {
      private String sessionName = "";
      private int natTraversalMode;
      private int natTraversalServerSource;
      private String natTraversalServer = "";
      private String turnUsername = "";
      private String turnPassword = "";
      private int prackMode;
      private int minRtpPortAudio;
      private int maxRtpPortAudio;
      private int minRtpPortVideo;
      private int maxRtpPortVideo;
      private boolean includePAssertedIdentity;
      private boolean includePPreferredIdentity;

      public void setSessionName(String value) { sessionName = value; }
      public int getNatTraversalMode() { return natTraversalMode; }
      public void setNatTraversalMode(int value) { natTraversalMode = value; }
      public int getNatTraversalServerSource() { return natTraversalServerSource; }
      public void setNatTraversalServerSource(int value) { natTraversalServerSource = value; }
      public String getNatTraversalServer() { return natTraversalServer; }
      public void setNatTraversalServer(String value) { natTraversalServer = value; }
      public String getTurnUsername() { return turnUsername; }
      public void setTurnUsername(String value) { turnUsername = value; }
      public String getTurnPassword() { return turnPassword; }
      public void setTurnPassword(String value) { turnPassword = value; }
      public void setPrackMode(int value) { prackMode = value; }
      public void setMinRtpPortAudio(int value) { minRtpPortAudio = value; }
      public void setMaxRtpPortAudio(int value) { maxRtpPortAudio = value; }
      public void setMinRtpPortVideo(int value) { minRtpPortVideo = value; }
      public void setMaxRtpPortVideo(int value) { maxRtpPortVideo = value; }
      public void setIncludePAssertedIdentity(boolean value) { includePAssertedIdentity = value; }
      public void setIncludePPreferredIdentity(boolean value) { includePPreferredIdentity = value; }
   }

   public static class SipConversationState {
      private final com.rendator.sdk.pb.nano.Conversation.SipConversationState nano;

      public SipConversationState(com.rendator.sdk.pb.nano.Conversation.SipConversationState nano) {
         this.nano = nano;
      }

      public int getConversationState() { return nano.conversationState; }
   }

   public static class ConversationStatistics {
      private final List<AudioStatistics> audioChannels = new ArrayList<>();
      private final List<VideoStatistics> videoChannels = new ArrayList<>();
      private final List<RemoteAudioStatistics> remoteAudioChannels = new ArrayList<>();
      private final List<RemoteVideoStatistics> remoteVideoChannels = new ArrayList<>();
      private final com.rendator.sdk.pb.nano.Conversation.ConversationStatistics nano = new com.rendator.sdk.pb.nano.Conversation.ConversationStatistics();

      public com.rendator.sdk.pb.nano.Conversation.ConversationStatistics getNano() { return nano; }
      public int getAudioChannelsCount() { return audioChannels.size(); }
      public AudioStatistics getAudioChannels(int index) { return audioChannels.get(index); }
      public void addAudioChannels(AudioStatistics value) { audioChannels.add(value); }
      public int getVideoChannelsCount() { return videoChannels.size(); }
      public VideoStatistics getVideoChannels(int index) { return videoChannels.get(index); }
      public List<VideoStatistics> getVideoChannelsList() { return videoChannels; }
      public void addVideoChannels(VideoStatistics value) { videoChannels.add(value); }
      public void clearVideoChannels() { videoChannels.clear(); }
      public int getRemoteAudioChannelsCount() { return remoteAudioChannels.size(); }
      public RemoteAudioStatistics getRemoteAudioChannels(int index) { return remoteAudioChannels.get(index); }
      public int getRemoteVideoChannelsCount() { return remoteVideoChannels.size(); }
      public RemoteVideoStatistics getRemoteVideoChannels(int index) { return remoteVideoChannels.get(index); }

      public static class AudioStatistics {
         private AudioCodec encoder = new AudioCodec();
         private AudioCodec decoder = new AudioCodec();
         private StreamStatistics streamStatistics = new StreamStatistics();
         private StreamDataCounters streamDataCounters = new StreamDataCounters();
         private XRVoipMetrics XRvoipMetrics = new XRVoipMetrics();
         private int discardedPackets;

         public AudioCodec getEncoder() { return encoder; }
         public void setEncoder(AudioCodec value) { encoder = value; }
         public AudioCodec getDecoder() { return decoder; }
         public void setDecoder(AudioCodec value) { decoder = value; }
         public StreamStatistics getStreamStatistics() { return streamStatistics; }
         public StreamDataCounters getStreamDataCounters() { return streamDataCounters; }
         public XRVoipMetrics getXRvoipMetrics() { return XRvoipMetrics; }
         public int getDiscardedPackets() { return discardedPackets; }
      }
      public static class VideoStatistics {
         private VideoCodec encoder = new VideoCodec();
         private VideoCodec decoder = new VideoCodec();
         private StreamStatistics streamStatistics = new StreamStatistics();
         private StreamDataCounters streamDataCounters = new StreamDataCounters();

         public VideoStatistics() {
         }

         /** A channel that sends and receives a stream of the codec, frame rate and frame size given. */
         public VideoStatistics(String codec, float maxFramerate, int width, int height) {
            encoder = new VideoCodec(codec, maxFramerate);
            encoder.setWidth(width);
            encoder.setHeight(height);
            decoder = new VideoCodec(codec, maxFramerate);
            decoder.setWidth(width);
            decoder.setHeight(height);
         }

         public VideoCodec getEncoder() { return encoder; }
         public VideoCodec getDecoder() { return decoder; }
         public StreamStatistics getStreamStatistics() { return streamStatistics; }
         public StreamDataCounters getStreamDataCounters() { return streamDataCounters; }
      }
      public static class RemoteAudioStatistics {
         private Endpoint endpoint = new Endpoint();
         private StreamStatistics streamStatistics = new StreamStatistics();
         private XRVoipMetrics XRvoipMetrics = new XRVoipMetrics();

         public Endpoint getEndpoint() { return endpoint; }
         public StreamStatistics getStreamStatistics() { return streamStatistics; }
         public XRVoipMetrics getXRvoipMetrics() { return XRvoipMetrics; }
      }
      public static class RemoteVideoStatistics {
         private Endpoint endpoint = new Endpoint();
         private StreamStatistics streamStatistics = new StreamStatistics();

         public Endpoint getEndpoint() { return endpoint; }
         public StreamStatistics getStreamStatistics() { return streamStatistics; }
      }
      public static class XRVoipMetrics {
         private int MOSCQ;
         private int MOSLQ;
         private int rfactor;

         public int getMOSCQ() { return MOSCQ; }
         public int getMOSLQ() { return MOSLQ; }
         public int getRfactor() { return rfactor; }
      }
      public static class StreamStatistics {
         private int cumulativeLost;
         private int jitterSamples;
         private int rttMs;

         public int getCumulativeLost() { return cumulativeLost; }
         public int getJitterSamples() { return jitterSamples; }
         public int getRttMs() { return rttMs; }
      }
      public static class StreamDataCounters {
         private long bytesSent;
         private long bytesReceived;
         private long packetsSent;
         private long packetsReceived;

         public long getBytesSent() { return bytesSent; }
         public long getBytesReceived() { return bytesReceived; }
         public long getPacketsSent() { return packetsSent; }
         public long getPacketsReceived() { return packetsReceived; }
      }
      public static class Endpoint {
         private String ipAddress = "";
         private int port;

         public String getIpAddress() { return ipAddress; }
         public int getPort() { return port; }
      }
      public static class VideoCodec {
         private String plname = "";
         private int width;
         private int height;
         private float maxFramerate;
         private boolean hadwareAccelerated;

         public VideoCodec() {
         }

         VideoCodec(String plname, float maxFramerate) {
            this.plname = plname;
            this.maxFramerate = maxFramerate;
         }

         public String getPlname() { return plname; }
         public int getWidth() { return width; }
         public int getHeight() { return height; }
         public float getMaxFramerate() { return maxFramerate; }
         public boolean getHadwareAccelerated() { return hadwareAccelerated; }
         public void setWidth(int value) { width = value; }
         public void setHeight(int value) { height = value; }
      }
   }

   public static class AudioCodec {
      private String plname = "";
      private int plfreq;

      public AudioCodec() {
      }

      AudioCodec(String plname, int plfreq) {
         this.plname = plname;
         this.plfreq = plfreq;
      }

      public String getPlname() { return plname; }
      public int getPlfreq() { return plfreq; }
   }

   public static class JitterBufferStatistics {
      private final List<AudioJitterBufferStatistics> audioChannels = new ArrayList<>();

      public int getAudioChannelsCount() { return audioChannels.size(); }
      public AudioJitterBufferStatistics getAudioChannels(int index) { return audioChannels.get(index); }

      public static class AudioJitterBufferStatistics {
         private int currentBufferSizeMs;

         public int getCurrentBufferSizeMs() { return currentBufferSizeMs; }
      }
   }

   public static class ConversationEvents {
      public static class NewConversationEvent {
         private final int conversationType;
         private final String remoteAddress;
         private final String remoteDisplayName;
         private final List<MediaInfo> remoteMediaInfoList;
         private final int conversationToReplace;
         private final String alertInfoHeader;
         private final boolean autoAnswer;
         private final boolean isCodecsMismatched;
         private final boolean isAudioCodecsMismatched;
         private final String sipMessage;

         public NewConversationEvent(int conversationType, String remoteAddress, String remoteDisplayName, List<MediaInfo> remoteMediaInfoList, int conversationToReplace, String alertInfoHeader, boolean autoAnswer, boolean isCodecsMismatched, boolean isAudioCodecsMismatched, String sipMessage) {
            this.conversationType = conversationType;
            this.remoteAddress = remoteAddress;
            this.remoteDisplayName = remoteDisplayName;
            this.remoteMediaInfoList = remoteMediaInfoList;
            this.conversationToReplace = conversationToReplace;
            this.alertInfoHeader = alertInfoHeader;
            this.autoAnswer = autoAnswer;
            this.isCodecsMismatched = isCodecsMismatched;
            this.isAudioCodecsMismatched = isAudioCodecsMismatched;
            this.sipMessage = sipMessage;
         }

         public int getConversationType() { return conversationType; }
         public String getRemoteAddress() { return remoteAddress; }
         public String getRemoteDisplayName() { return remoteDisplayName; }
         public List<MediaInfo> getRemoteMediaInfoList() { return remoteMediaInfoList; }
         public int getConversationToReplace() { return conversationToReplace; }
         public String getAlertInfoHeader() { return alertInfoHeader; }
         public boolean getAutoAnswer() { return autoAnswer; }
         public boolean getIsCodecsMismatched() { return isCodecsMismatched; }
         public boolean getisAudioCodecsMismatched() { return isAudioCodecsMismatched; }
         public String getSipMessage() { return sipMessage; }
      }

      public static class ConversationStateChangedEvent {
         private final int conversationState;
         private final String remoteAddress;
         private final String remoteDisplayName;
         private final String alertInfoHeader;

         public ConversationStateChangedEvent(int conversationState, String remoteAddress, String remoteDisplayName, String alertInfoHeader) {
            this.conversationState = conversationState;
            this.remoteAddress = remoteAddress;
            this.remoteDisplayName = remoteDisplayName;
            this.alertInfoHeader = alertInfoHeader;
         }

         public int getConversationState() { return conversationState; }
         public String getRemoteAddress() { return remoteAddress; }
         public String getRemoteDisplayName() { return remoteDisplayName; }
         public String getAlertInfoHeader() { return alertInfoHeader; }
      }

      public static class ConversationStateChangeRequestEvent {
      }

      public static class ConversationEndedEvent {
         private final int endReason;
         private final int sipResponseCode;
         private final String signallingEndReason;
         private final String callQualityReport;

         public ConversationEndedEvent(int endReason, int sipResponseCode, String signallingEndReason, String callQualityReport) {
            this.endReason = endReason;
            this.sipResponseCode = sipResponseCode;
            this.signallingEndReason = signallingEndReason;
            this.callQualityReport = callQualityReport;
         }

         public int getEndReason() { return endReason; }
         public int getSipResponseCode() { return sipResponseCode; }
         public String getSignallingEndReason() { return signallingEndReason; }
         public String getCallQualityReport() { return callQualityReport; }
      }

      public static class ConversationMediaChangedEvent {
         private final boolean localHold;
         private final boolean remoteHold;
         private final List<MediaInfo> localMediaInfoList;
         private final List<MediaInfo> remoteMediaInfoList;

         public ConversationMediaChangedEvent(boolean localHold, boolean remoteHold, List<MediaInfo> localMediaInfoList, List<MediaInfo> remoteMediaInfoList) {
            this.localHold = localHold;
            this.remoteHold = remoteHold;
            this.localMediaInfoList = localMediaInfoList;
            this.remoteMediaInfoList = remoteMediaInfoList;
         }

         public boolean getLocalHold() { return localHold; }
         public boolean getRemoteHold() { return remoteHold; }
         public List<MediaInfo> getLocalMediaInfoList() { return localMediaInfoList; }
         public List<MediaInfo> getRemoteMediaInfoList() { return remoteMediaInfoList; }
      }

      public static class ConversationMediaChangeRequestEvent {
         private final List<MediaInfo> remoteMediaInfoList;

         public ConversationMediaChangeRequestEvent(List<MediaInfo> remoteMediaInfoList) {
            this.remoteMediaInfoList = remoteMediaInfoList;
         }

         public List<MediaInfo> getRemoteMediaInfoList() { return remoteMediaInfoList; }
      }

      public static class ConversationStatisticsUpdatedEvent {
         private final ConversationStatistics conversationStatistics;
         private final JitterBufferStatistics jitterBufferStatistics;

         public ConversationStatisticsUpdatedEvent(ConversationStatistics conversationStatistics, JitterBufferStatistics jitterBufferStatistics) {
            this.conversationStatistics = conversationStatistics;
            this.jitterBufferStatistics = jitterBufferStatistics;
         }

         public ConversationStatistics getConversationStatistics() { return conversationStatistics; }
         public JitterBufferStatistics getJitterBufferStatistics() { return jitterBufferStatistics; }
      }

      public static class TransferProgressEvent {
         private final int progressEventType;
         private final int sipResponseCode;

         public TransferProgressEvent(int progressEventType, int sipResponseCode) {
            this.progressEventType = progressEventType;
            this.sipResponseCode = sipResponseCode;
         }

         public int getProgressEventType() { return progressEventType; }
         public int getSipResponseCode() { return sipResponseCode; }
      }

      public static class TransferRequestEvent {
         private final int transferTargetConversation;
         private final String transferTargetAddress;
         private final String transferTargetDisplayName;

         public TransferRequestEvent(int transferTargetConversation, String transferTargetAddress, String transferTargetDisplayName) {
            this.transferTargetConversation = transferTargetConversation;
            this.transferTargetAddress = transferTargetAddress;
            this.transferTargetDisplayName = transferTargetDisplayName;
         }

         public int getTransferTargetConversation() { return transferTargetConversation; }
         public String getTransferTargetAddress() { return transferTargetAddress; }
         public String getTransferTargetDisplayName() { return transferTargetDisplayName; }
      }

      public static class RedirectRequestEvent {
         private final String targetAddress;

         public RedirectRequestEvent(String targetAddress) {
            this.targetAddress = targetAddress;
         }

         public String getTargetAddress() { return targetAddress; }
      }

      public static class TargetChangeRequestEvent {
      }

      public static class HangupRequestEvent {
      }

      public static class ConversationAdornmentEvent {
         private final int adornmentMessageId;
         private final String method;

         public ConversationAdornmentEvent(int adornmentMessageId, String method) {
            this.adornmentMessageId = adornmentMessageId;
            this.method = method;
         }

         public int getAdornmentMessageId() { return adornmentMessageId; }
         public String getMethod() { return method; }
      }

      public static class BroadsoftTalkEvent {
      }

      public static class BroadsoftHoldEvent {
      }
   }
}
