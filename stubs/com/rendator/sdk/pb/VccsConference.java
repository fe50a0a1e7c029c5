// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb;

/** Collaboration (VCCS) conferences: details, participants, and the conference events. */
public class VccsConference {
   public enum VideoLayout {
      Grid(0), Focus(1), Presentation(2);

      private final int value;

      VideoLayout(int value) {
         this.value = value;
      }

      public int getValue() {
         return value;
      }
   }

   public static class ConferenceDetails {
      private final int id;
      private final String title;
      private final String bridgeNumber;
      private final boolean hosted;
      private final boolean socketModerator;
      private final int socketParticipantNumber;
      private final boolean participantLocked;
      private final boolean muteLock;
      private final VideoLayout videoLayout;
      private final boolean entryTone;
      private final boolean exitTone;
      private final boolean hostInConference;
      private final int noModeratorOverrunMinutes;
      private final boolean recording;
      private String sipAddress;
      private java.util.List<ParticipantStatus> participants = new java.util.ArrayList<>();

      public ConferenceDetails(int id, String title, String bridgeNumber, boolean hosted, boolean socketModerator, int socketParticipantNumber, boolean participantLocked, boolean muteLock, VideoLayout videoLayout, boolean entryTone, boolean exitTone, boolean hostInConference, int noModeratorOverrunMinutes, boolean recording) {
         this.id = id;
         this.title = title;
         this.bridgeNumber = bridgeNumber;
         this.hosted = hosted;
         this.socketModerator = socketModerator;
         this.socketParticipantNumber = socketParticipantNumber;
         this.participantLocked = participantLocked;
         this.muteLock = muteLock;
         this.videoLayout = videoLayout;
         this.entryTone = entryTone;
         this.exitTone = exitTone;
         this.hostInConference = hostInConference;
         this.noModeratorOverrunMinutes = noModeratorOverrunMinutes;
         this.recording = recording;
      }

      public int getId() { return id; }
      public String getTitle() { return title; }
      public String getBridgeNumber() { return bridgeNumber; }
      public boolean getHosted() { return hosted; }
      public boolean getSocketModerator() { return socketModerator; }
      public int getSocketParticipantNumber() { return socketParticipantNumber; }
      public boolean getParticipantLocked() { return participantLocked; }
      public boolean getParticipantLock() { return participantLocked; }
      public boolean getMuteLock() { return muteLock; }
      public VideoLayout getVideoLayout() { return videoLayout; }
      public boolean getEntryTone() { return entryTone; }
      public boolean getExitTone() { return exitTone; }
      public boolean getHostInConference() { return hostInConference; }
      public int getNoModeratorOverrunMinutes() { return noModeratorOverrunMinutes; }
      public boolean getisRecording() { return recording; }
      public int getCurrentVideoLayout() { return videoLayout.getValue(); }
      public boolean getMuteLocked() { return muteLock; }
      public String getSipAddress() { return sipAddress; }
      /** A conference is live while someone is in it. */
      public boolean getIsConferenceLive() { return !participants.isEmpty(); }
      public java.util.List<ParticipantStatus> getParticipiants() { return participants; }

      public ConferenceDetails withCall(String sipAddress, java.util.List<ParticipantStatus> participants) {
         this.sipAddress = sipAddress;
         this.participants = participants;
         return this;
      }
   }

   public static class ConferenceListChange {
      private final int changeType;
      private final ConferenceDetails conferenceDetails;

      public ConferenceListChange(int changeType, ConferenceDetails conferenceDetails) {
         this.changeType = changeType;
         this.conferenceDetails = conferenceDetails;
      }

      public int getChangeType() { return changeType; }
      public ConferenceDetails getConferenceDetails() { return conferenceDetails; }
   }

   public static class ConferenceListUpdatedEvent {
      private final java.util.List<ConferenceListChange> conferenceListChange;

      public ConferenceListUpdatedEvent(java.util.List<ConferenceListChange> conferenceListChange) {
         this.conferenceListChange = conferenceListChange;
      }

      public java.util.List<ConferenceListChange> getConferenceListChange() { return conferenceListChange; }
      public int getConferenceListChangeCount() { return conferenceListChange.size(); }
   }

   public static class OnConferenceListUpdated {
      private final int vccsAccountHandle;
      private final ConferenceListUpdatedEvent conferenceListUpdatedEvent;

      public OnConferenceListUpdated(int vccsAccountHandle, ConferenceListUpdatedEvent conferenceListUpdatedEvent) {
         this.vccsAccountHandle = vccsAccountHandle;
         this.conferenceListUpdatedEvent = conferenceListUpdatedEvent;
      }

      public int getVccsAccountHandle() { return vccsAccountHandle; }
      public ConferenceListUpdatedEvent getConferenceListUpdatedEvent() { return conferenceListUpdatedEvent; }
      public boolean hasConferenceListUpdatedEvent() { return conferenceListUpdatedEvent != null; }
   }

   public static class ParticipantStatus {
      private final int participantNumber;
      private final int participantType;
      private final String displayName;
      private final String userId;
      private final String xmppUsername;
      private final String sipUsername;
      private final int callStatus;
      private final int capabilites;
      private final boolean isModerator;
      private final boolean isMuted;
      private final boolean hasVideoFloor;
      private final boolean isRecording;
      private final long startTime;
      private final long endTime;

      public ParticipantStatus(int participantNumber, int participantType, String displayName, String userId, String xmppUsername, String sipUsername, int callStatus, int capabilites, boolean isModerator, boolean isMuted, boolean hasVideoFloor, boolean isRecording, long startTime, long endTime) {
         this.participantNumber = participantNumber;
         this.participantType = participantType;
         this.displayName = displayName;
         this.userId = userId;
         this.xmppUsername = xmppUsername;
         this.sipUsername = sipUsername;
         this.callStatus = callStatus;
         this.capabilites = capabilites;
         this.isModerator = isModerator;
         this.isMuted = isMuted;
         this.hasVideoFloor = hasVideoFloor;
         this.isRecording = isRecording;
         this.startTime = startTime;
         this.endTime = endTime;
      }

      public int getParticipantNumber() { return participantNumber; }
      public int geParticipantType() { return participantType; }
      public String getDisplayName() { return displayName; }
      public String getUserId() { return userId; }
      public String getXmppUsername() { return xmppUsername; }
      public String getSipUsername() { return sipUsername; }
      public int getCallStatus() { return callStatus; }
      public int getCapabilites() { return capabilites; }
      public boolean getIsModerator() { return isModerator; }
      public boolean getIsMuted() { return isMuted; }
      public boolean getHasVideoFloor() { return hasVideoFloor; }
      public boolean getIsRecording() { return isRecording; }
      public long getStartTime() { return startTime; }
      public long getEndTime() { return endTime; }
   }

   public static class ParticipantListChange {
      private final int changeType;
      private final ParticipantStatus participantStatus;

      public ParticipantListChange(int changeType, ParticipantStatus participantStatus) {
         this.changeType = changeType;
         this.participantStatus = participantStatus;
      }

      public int getChangeType() { return changeType; }
      public ParticipantStatus getParticipantStatus() { return participantStatus; }
   }

   public static class ParticipantListUpdatedEvent {
      private final java.util.List<ParticipantListChange> participantListUpdatedEvent;

      public ParticipantListUpdatedEvent(java.util.List<ParticipantListChange> participantListUpdatedEvent) {
         this.participantListUpdatedEvent = participantListUpdatedEvent;
      }

      public java.util.List<ParticipantListChange> getParticipantListUpdatedEvent() { return participantListUpdatedEvent; }
      public int getParticipantListChangeCount() { return participantListUpdatedEvent.size(); }
   }

   public static class OnParticipantListUpdated {
      private final int vccsAccountHandle;
      private final int vccsConferenceHandle;
      private final ParticipantListUpdatedEvent participantListUpdatedEvent;

      public OnParticipantListUpdated(int vccsAccountHandle, int vccsConferenceHandle, ParticipantListUpdatedEvent participantListUpdatedEvent) {
         this.vccsAccountHandle = vccsAccountHandle;
         this.vccsConferenceHandle = vccsConferenceHandle;
         this.participantListUpdatedEvent = participantListUpdatedEvent;
      }

      public int getVccsAccountHandle() { return vccsAccountHandle; }
      public int getVccsConferenceHandle() { return vccsConferenceHandle; }
      public ParticipantListUpdatedEvent getParticipantListUpdatedEvent() { return participantListUpdatedEvent; }
      public boolean hasParticipantListUpdatedEvent() { return participantListUpdatedEvent != null; }
   }

   public static class OnVoiceActivityChanged {
      private final int vccsConferenceParticipantHandle;
      private final int energyLevel;
      private final boolean talking;
      private final boolean audioFloor;

      public OnVoiceActivityChanged(int vccsConferenceParticipantHandle, int energyLevel, boolean talking, boolean audioFloor) {
         this.vccsConferenceParticipantHandle = vccsConferenceParticipantHandle;
         this.energyLevel = energyLevel;
         this.talking = talking;
         this.audioFloor = audioFloor;
      }

      public int getVccsConferenceParticipantHandle() { return vccsConferenceParticipantHandle; }
      public int getEnergyLevel() { return energyLevel; }
      public boolean isTalking() { return talking; }
      public boolean hasAudioFloor() { return audioFloor; }
   }

   public static class ScreenSharingInfo {
      private final String name;
      private final String value;

      public ScreenSharingInfo(String name, String value) {
         this.name = name;
         this.value = value;
      }

      public String getName() { return name; }
      public String getValue() { return value; }
   }

   public static class ScreenShareConfigEvent {
      private final int vccsConferenceParticipantHandle;
      private final boolean screenShareActive;
      private final String screenShareURL;
      private final java.util.List<ScreenSharingInfo> screenSharingInfoList;

      public ScreenShareConfigEvent(int vccsConferenceParticipantHandle, boolean screenShareActive, String screenShareURL, java.util.List<ScreenSharingInfo> screenSharingInfoList) {
         this.vccsConferenceParticipantHandle = vccsConferenceParticipantHandle;
         this.screenShareActive = screenShareActive;
         this.screenShareURL = screenShareURL;
         this.screenSharingInfoList = screenSharingInfoList;
      }

      public int getVccsConferenceParticipantHandle() { return vccsConferenceParticipantHandle; }
      public boolean getScreenShareActive() { return screenShareActive; }
      public String getScreenShareURL() { return screenShareURL; }
      public java.util.List<ScreenSharingInfo> getScreenSharingInfoList() { return screenSharingInfoList; }
   }

   public static class OnScreenShareConfigChanged {
      private final ScreenShareConfigEvent screenShareConfigEvent;

      public OnScreenShareConfigChanged(ScreenShareConfigEvent screenShareConfigEvent) {
         this.screenShareConfigEvent = screenShareConfigEvent;
      }

      public ScreenShareConfigEvent getScreenShareConfigEvent() { return screenShareConfigEvent; }
      public String getScreenShareURL() { return screenShareConfigEvent.getScreenShareURL(); }
      public boolean hasScreenShareConfigEvent() { return screenShareConfigEvent != null; }
   }

   public static class SubscribeEvent {
      private final int vccsConferenceHandle;
      private final String directSIPAddress;
      private final String directSIPProvisioning;

      public SubscribeEvent(int vccsConferenceHandle, String directSIPAddress, String directSIPProvisioning) {
         this.vccsConferenceHandle = vccsConferenceHandle;
         this.directSIPAddress = directSIPAddress;
         this.directSIPProvisioning = directSIPProvisioning;
      }

      public int getVccsConferenceHandle() { return vccsConferenceHandle; }
      public String getDirectSIPAddress() { return directSIPAddress; }
      public String getDirectSIPProvisioning() { return directSIPProvisioning; }
   }

   public static class OnSubscribe {
      private final SubscribeEvent subscribeEvent;

      public OnSubscribe(SubscribeEvent subscribeEvent) {
         this.subscribeEvent = subscribeEvent;
      }

      public SubscribeEvent getSubscribeEvent() { return subscribeEvent; }
      public boolean hasSubscribeEvent() { return subscribeEvent != null; }
   }

   public static class OnUnsubscribe {
      private final int vccsAccountHandle;

      public OnUnsubscribe(int vccsAccountHandle) {
         this.vccsAccountHandle = vccsAccountHandle;
      }

      public int getVccsAccountHandle() { return vccsAccountHandle; }
      public boolean hasUnsubscribeEvent() { return true; }
   }

   public static class XMPPAccountInfoEvent {
      private final String domain;
      private final String proxy;
      private final int port;
      private final String chatRoomJid;
      private final String userName;
      private final String password;

      public XMPPAccountInfoEvent(String domain, String proxy, int port, String chatRoomJid, String userName, String password) {
         this.domain = domain;
         this.proxy = proxy;
         this.port = port;
         this.chatRoomJid = chatRoomJid;
         this.userName = userName;
         this.password = password;
      }

      public String getDomain() { return domain; }
      public String getProxy() { return proxy; }
      public int getPort() { return port; }
      public String getChatRoomJid() { return chatRoomJid; }
      public String getUserName() { return userName; }
      public String getPassword() { return password; }
   }

   public static class OnXMPPAccountInfo {
      public final XMPPAccountInfoEvent xmppAccountInfoEvent;

      public OnXMPPAccountInfo(XMPPAccountInfoEvent xmppAccountInfoEvent) {
         this.xmppAccountInfoEvent = xmppAccountInfoEvent;
      }

      public XMPPAccountInfoEvent getXMPPAccountInfoEvent() { return xmppAccountInfoEvent; }
      public XMPPAccountInfoEvent getXmppAccountInfoEvent() { return xmppAccountInfoEvent; }
      public boolean hasXmppAccountInfoEvent() { return xmppAccountInfoEvent != null; }
   }

   public static class ConferenceConfigEvent {
      private final boolean autoRecord;
      private final String dropBoxToken;
      private final String participantPin;
      private final String moderatorPin;
      private final boolean moderated;
      private final int noModeratorOverrunMinutes;

      public ConferenceConfigEvent(boolean autoRecord, String dropBoxToken) {
         this(autoRecord, dropBoxToken, "", "", false, 0);
      }

      public ConferenceConfigEvent(boolean autoRecord, String dropBoxToken, String participantPin, String moderatorPin, boolean moderated, int noModeratorOverrunMinutes) {
         this.autoRecord = autoRecord;
         this.dropBoxToken = dropBoxToken;
         this.participantPin = participantPin;
         this.moderatorPin = moderatorPin;
         this.moderated = moderated;
         this.noModeratorOverrunMinutes = noModeratorOverrunMinutes;
      }

      public String getParticipantPin() { return participantPin; }
      public String getModeratorPin() { return moderatorPin; }
      public boolean getModerated() { return moderated; }
      public int getNoModeratorOverrunMinutes() { return noModeratorOverrunMinutes; }

      public boolean getAutoRecord() { return autoRecord; }
      public String getDropBoxToken() { return dropBoxToken; }
   }

   public static class OnQueryConferenceConfig {
      private final ConferenceConfigEvent conferenceConfigEvent;

      public OnQueryConferenceConfig(ConferenceConfigEvent conferenceConfigEvent) {
         this.conferenceConfigEvent = conferenceConfigEvent;
      }

      public ConferenceConfigEvent getConferenceConfigEvent() { return conferenceConfigEvent; }
   }

   public static class OnConferenceConfig {
      private final ConferenceConfigEvent conferenceConfigEvent;

      public OnConferenceConfig(ConferenceConfigEvent conferenceConfigEvent) {
         this.conferenceConfigEvent = conferenceConfigEvent;
      }

      public ConferenceConfigEvent getConferenceConfigEvent() { return conferenceConfigEvent; }
      public boolean hasConferenceConfigEvent() { return conferenceConfigEvent != null; }
   }

   public static class OnSetConferenceConfig {
      public boolean hasSetConferenceConfigEvent() { return true; }
   }

   public static class ConferenceConnectionInfoEvent {
      private final int vccsConferenceHandle;
      private final String bridge;
      private final boolean pinRequired;

      public ConferenceConnectionInfoEvent(int vccsConferenceHandle, String bridge, boolean pinRequired) {
         this.vccsConferenceHandle = vccsConferenceHandle;
         this.bridge = bridge;
         this.pinRequired = pinRequired;
      }

      public int getVccsConferenceHandle() { return vccsConferenceHandle; }
      public String getBridge() { return bridge; }
      public boolean getPinRequired() { return pinRequired; }
   }

   public static class OnConferenceConnectionInfo {
      private final ConferenceConnectionInfoEvent conferenceConnectionInfoEvent;

      public OnConferenceConnectionInfo(ConferenceConnectionInfoEvent conferenceConnectionInfoEvent) {
         this.conferenceConnectionInfoEvent = conferenceConnectionInfoEvent;
      }

      public ConferenceConnectionInfoEvent getConferenceConnectionInfoEvent() { return conferenceConnectionInfoEvent; }
      public int getVccsConferenceHandle() { return conferenceConnectionInfoEvent != null ? conferenceConnectionInfoEvent.getVccsConferenceHandle() : 0; }
      public boolean hasConferenceConnectionInfoEvent() { return conferenceConnectionInfoEvent != null; }
   }

   public static class OnQueryConferenceInvite {
      private final String joinUrl;
      private final String textInvite;

      public OnQueryConferenceInvite(String joinUrl, String textInvite) {
         this.joinUrl = joinUrl;
         this.textInvite = textInvite;
      }

      public String getJoinUrl() { return joinUrl; }
      public String getTextInvite() { return textInvite; }
   }

   public static class OnConferenceModeUpdated {
      private final int vccsAccountHandle;
      private final boolean entryExitTonesEnabledChanged;
      private final boolean entryExitTonesEnabled;

      public OnConferenceModeUpdated(int vccsAccountHandle, boolean entryExitTonesEnabledChanged, boolean entryExitTonesEnabled) {
         this.vccsAccountHandle = vccsAccountHandle;
         this.entryExitTonesEnabledChanged = entryExitTonesEnabledChanged;
         this.entryExitTonesEnabled = entryExitTonesEnabled;
      }

      public int getVccsAccountHandle() { return vccsAccountHandle; }
      public boolean getEntryExitTonesEnabledChanged() { return entryExitTonesEnabledChanged; }
      public boolean getEntryExitTonesEnabled() { return entryExitTonesEnabled; }
      @Override
      public String toString() { return "OnConferenceModeUpdated{account=" + vccsAccountHandle + ", tones=" + entryExitTonesEnabled + "}"; }
   }

   public static class MuteOthersEvent {
      private final boolean mute;

      public MuteOthersEvent(boolean mute) {
         this.mute = mute;
      }

      public boolean getMute() { return mute; }
   }

   public static class OnMuteOthers {
      private final MuteOthersEvent muteOthersEvent;

      public OnMuteOthers(MuteOthersEvent muteOthersEvent) {
         this.muteOthersEvent = muteOthersEvent;
      }

      public MuteOthersEvent getMuteOthersEvent() { return muteOthersEvent; }
      public boolean hasMuteOthersEvent() { return muteOthersEvent != null; }
   }

   public static class ChimeChangeEvent {
      private final boolean enabled;

      public ChimeChangeEvent(boolean enabled) {
         this.enabled = enabled;
      }

      public boolean getEnabled() { return enabled; }
   }

   public static class OnChimeChange {
      private final ChimeChangeEvent chimeChangeEvent;

      public OnChimeChange(ChimeChangeEvent chimeChangeEvent) {
         this.chimeChangeEvent = chimeChangeEvent;
      }

      public ChimeChangeEvent getChimeChangeEvent() { return chimeChangeEvent; }
      public boolean hasChimeChangeEvent() { return chimeChangeEvent != null; }
   }

   public static class AssignVideoFloorEvent {
      private final int participantId;

      public AssignVideoFloorEvent(int participantId) {
         this.participantId = participantId;
      }

      public int getParticipantId() { return participantId; }
   }

   public static class OnAssignVideoFloor {
      private final AssignVideoFloorEvent assignVideoFloorEvent;

      public OnAssignVideoFloor(AssignVideoFloorEvent assignVideoFloorEvent) {
         this.assignVideoFloorEvent = assignVideoFloorEvent;
      }

      public AssignVideoFloorEvent getAssignVideoFloorEvent() { return assignVideoFloorEvent; }
      public boolean hasAssignVideoFloorEvent() { return assignVideoFloorEvent != null; }
   }

   public static class ParticipantKickEvent {
      private final int participantId;

      public ParticipantKickEvent(int participantId) {
         this.participantId = participantId;
      }

      public int getParticipantId() { return participantId; }
   }

   public static class OnParticipantKick {
      private final ParticipantKickEvent participantKickEvent;

      public OnParticipantKick(ParticipantKickEvent participantKickEvent) {
         this.participantKickEvent = participantKickEvent;
      }

      public ParticipantKickEvent getParticipantKickEvent() { return participantKickEvent; }
      public boolean hasParticipantKickEvent() { return participantKickEvent != null; }
   }

   public static class ParticipantMuteEvent {
      private final int participantId;
      private final boolean mute;

      public ParticipantMuteEvent(int participantId, boolean mute) {
         this.participantId = participantId;
         this.mute = mute;
      }

      public int getParticipantId() { return participantId; }
      public boolean getMute() { return mute; }
   }

   public static class OnParticipantMute {
      private final ParticipantMuteEvent participantMuteEvent;

      public OnParticipantMute(ParticipantMuteEvent participantMuteEvent) {
         this.participantMuteEvent = participantMuteEvent;
      }

      public ParticipantMuteEvent getParticipantMuteEvent() { return participantMuteEvent; }
      public boolean hasParticipantMuteEvent() { return participantMuteEvent != null; }
   }

   public static class ParticipantRecordingEvent {
      private final int participantId;
      private final boolean recording;

      public ParticipantRecordingEvent(int participantId, boolean recording) {
         this.participantId = participantId;
         this.recording = recording;
      }

      public int getParticipantId() { return participantId; }
      public boolean getRecording() { return recording; }
   }

   public static class OnParticipantRecording {
      private final ParticipantRecordingEvent participantRecordingEvent;

      public OnParticipantRecording(ParticipantRecordingEvent participantRecordingEvent) {
         this.participantRecordingEvent = participantRecordingEvent;
      }

      public ParticipantRecordingEvent getParticipantRecordingEvent() { return participantRecordingEvent; }
      public boolean hasParticipantRecordingEvent() { return participantRecordingEvent != null; }
   }

   public static class NetworkRecordingEvent {
      private final boolean recording;

      public NetworkRecordingEvent(boolean recording) {
         this.recording = recording;
      }

      public boolean getRecording() { return recording; }
   }

   public static class OnNetworkRecording {
      private final NetworkRecordingEvent networkRecordingEvent;

      public OnNetworkRecording(NetworkRecordingEvent networkRecordingEvent) {
         this.networkRecordingEvent = networkRecordingEvent;
      }

      public NetworkRecordingEvent getNetworkRecordingEvent() { return networkRecordingEvent; }
      public boolean hasNetworkRecordingEvent() { return networkRecordingEvent != null; }
   }

   public static class OnSetScreenSharePresenter {
      private final int participantId;

      public OnSetScreenSharePresenter(int participantId) {
         this.participantId = participantId;
      }

      public int getParticipantId() { return participantId; }
      public int getVccsConferenceParticipantHandle() { return participantId; }
   }

   public static class OnQueryConferenceListFailure {
      private final String reason;

      public OnQueryConferenceListFailure(String reason) {
         this.reason = reason;
      }

      public String getOnQueryConferenceListFailureReason() { return reason; }
   }

   public static class OnQueryConferenceConfigFailure {
      private final String reason;

      public OnQueryConferenceConfigFailure(String reason) {
         this.reason = reason;
      }

      public String getOnQueryConferenceConfigFailureReason() { return reason; }
   }

   public static class OnSetConferenceConfigFailure {
      private final String reason;

      public OnSetConferenceConfigFailure(String reason) {
         this.reason = reason;
      }

      public String getOnSetConferenceConfigFailureReason() { return reason; }
   }

   public static class OnXMPPAccountInfoFailure {
      private final String reason;

      public OnXMPPAccountInfoFailure(String reason) {
         this.reason = reason;
      }

      public String getOnXMPPAccountInfoFailureReason() { return reason; }
   }

   public static class OnQueryConferenceInviteFailure {
      private final String reason;

      public OnQueryConferenceInviteFailure(String reason) {
         this.reason = reason;
      }

      public String getOnXMPPAccountInfoFailureReason() { return reason; }
   }

   public static class OnUnsubscribeFailure {
      private final String reason;

      public OnUnsubscribeFailure(String reason) {
         this.reason = reason;
      }

      public String getUnsubscribeFailureReason() { return reason; }
   }

   public static class OnSubscribeFailure {
      private final String reason;

      public OnSubscribeFailure(String reason) {
         this.reason = reason;
      }

      public String getSubscribeFailureReason() { return reason; }
   }

   public static class OnMixerOptionsCommandFailure {
      private final String reason;

      public OnMixerOptionsCommandFailure(String reason) {
         this.reason = reason;
      }

      public String getSubscribeFailureReason() { return reason; }
   }

   public static class OnScreenShareCommandFailure {
      private final String reason;

      public OnScreenShareCommandFailure(String reason) {
         this.reason = reason;
      }

      public String getVccsConferenceParticipantFailureReason() { return reason; }
   }

   public static class OnConferenceConnectionInfoFailure {
      private final String reason;

      public OnConferenceConnectionInfoFailure(String reason) {
         this.reason = reason;
      }

      public String getOnConferenceConnectionInfoFailureReason() { return reason; }
   }

   public static class OnKickParticipantFailure {
      private final String reason;

      public OnKickParticipantFailure(String reason) {
         this.reason = reason;
      }

      public String getReason() { return reason; }
   }

   public static class OnMuteParticipantFailure {
      private final String reason;

      public OnMuteParticipantFailure(String reason) {
         this.reason = reason;
      }

      public String getReason() { return reason; }
   }

   public static class OnSetConferenceModeFailure {
      private final String reason;

      public OnSetConferenceModeFailure(String reason) {
         this.reason = reason;
      }

      public String getReason() { return reason; }
   }

   public static class OnSetIsRecordingFailure {
      private final String reason;

      public OnSetIsRecordingFailure(String reason) {
         this.reason = reason;
      }

      public String getReason() { return reason; }
   }
}
