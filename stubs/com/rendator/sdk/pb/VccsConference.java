// Stands in for the native calling SDK (com.rendator.sdk.pb.VccsConference), which can't be had: a plain in-process replacement.
package com.rendator.sdk.pb;

public class VccsConference {
   public static class ConferenceConfigEvent {
   }
   public static class ConferenceConnectionInfoEvent {
   }
   public static class ConferenceDetails {
   }
   public static class ConferenceListChange {
   }
   public static class OnAssignVideoFloor {
   }
   public static class OnChimeChange {
   }
   public static class OnConferenceConfig {
   }
   public static class OnConferenceConnectionInfo {
   }
   public static class OnConferenceConnectionInfoFailure {
   }
   public static class OnConferenceListUpdated {
   }
   public static class OnConferenceModeUpdated {
   }
   public static class OnKickParticipantFailure {
   }
   public static class OnMixerOptionsCommandFailure {
   }
   public static class OnMuteOthers {
   }
   public static class OnMuteParticipantFailure {
   }
   public static class OnNetworkRecording {
   }
   public static class OnParticipantKick {
   }
   public static class OnParticipantListUpdated {
   }
   public static class OnParticipantMute {
   }
   public static class OnParticipantRecording {
   }
   public static class OnQueryConferenceConfig {
   }
   public static class OnQueryConferenceConfigFailure {
   }
   public static class OnQueryConferenceInvite {
   }
   public static class OnQueryConferenceInviteFailure {
   }
   public static class OnQueryConferenceListFailure {
   }
   public static class OnScreenShareCommandFailure {
   }
   public static class OnScreenShareConfigChanged {
   }
   public static class OnSetConferenceConfig {
   }
   public static class OnSetConferenceConfigFailure {
   }
   public static class OnSetConferenceModeFailure {
   }
   public static class OnSetIsRecordingFailure {
   }
   public static class OnSetScreenSharePresenter {
   }
   public static class OnSubscribe {
   }
   public static class OnSubscribeFailure {
   }
   public static class OnUnsubscribe {
   }
   public static class OnUnsubscribeFailure {
   }
   public static class OnVoiceActivityChanged {
   }
   public static class OnXMPPAccountInfo {
   }
   public static class OnXMPPAccountInfoFailure {
   }
   public static class ParticipantListChange {
   }
   public static class ParticipantStatus {
   }
   public static class ScreenShareConfigEvent {
   }
   public static class ScreenSharingInfo {
   }
   public static class SubscribeEvent {
   }
   public static class VideoLayout {
   }
   public static class XMPPAccountInfoEvent {
   }
}
