// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipVccsConferenceApi;
import com.rendator.sdk.pb.VccsConference;

public interface SipVccsConferenceHandler {
   int onConferenceListUpdated(SipVccsConferenceApi api, VccsConference.OnConferenceListUpdated event);

   int onQueryConferenceListFailure(SipVccsConferenceApi api, VccsConference.OnQueryConferenceListFailure event);

   int onParticipantListUpdated(SipVccsConferenceApi api, VccsConference.OnParticipantListUpdated event);

   int onVoiceActivityChanged(SipVccsConferenceApi api, VccsConference.OnVoiceActivityChanged event);

   int onScreenShareConfigChanged(SipVccsConferenceApi api, VccsConference.OnScreenShareConfigChanged event);

   int onScreenShareCommandFailure(SipVccsConferenceApi api, VccsConference.OnScreenShareCommandFailure event);

   int onMixerOptionsCommandFailure(SipVccsConferenceApi api, VccsConference.OnMixerOptionsCommandFailure event);

   int onSubscribe(SipVccsConferenceApi api, VccsConference.OnSubscribe event);

   int onSubscribeFailure(SipVccsConferenceApi api, VccsConference.OnSubscribeFailure event);

   int onUnsubscribe(SipVccsConferenceApi api, VccsConference.OnUnsubscribe event);

   int onUnsubscribeFailure(SipVccsConferenceApi api, VccsConference.OnUnsubscribeFailure event);

   int onXMPPAccountInfo(SipVccsConferenceApi api, VccsConference.OnXMPPAccountInfo event);

   int onXMPPAccountInfoFailure(SipVccsConferenceApi api, VccsConference.OnXMPPAccountInfoFailure event);

   int onQueryConferenceConfig(SipVccsConferenceApi api, VccsConference.OnQueryConferenceConfig event);

   int onQueryConferenceConfigFailure(SipVccsConferenceApi api, VccsConference.OnQueryConferenceConfigFailure event);

   int onConferenceConfig(SipVccsConferenceApi api, VccsConference.OnConferenceConfig event);

   int onSetConferenceConfig(SipVccsConferenceApi api, VccsConference.OnSetConferenceConfig event);

   int onSetConferenceConfigFailure(SipVccsConferenceApi api, VccsConference.OnSetConferenceConfigFailure event);

   int onConferenceConnectionInfo(SipVccsConferenceApi api, VccsConference.OnConferenceConnectionInfo event);

   int onConferenceConnectionInfoFailure(SipVccsConferenceApi api, VccsConference.OnConferenceConnectionInfoFailure event);

   int onQueryConferenceInvite(SipVccsConferenceApi api, VccsConference.OnQueryConferenceInvite event);

   int onQueryConferenceInviteFailure(SipVccsConferenceApi api, VccsConference.OnQueryConferenceInviteFailure event);

   int onConferenceModeUpdated(SipVccsConferenceApi api, VccsConference.OnConferenceModeUpdated event);

   int onSetConferenceModeFailure(SipVccsConferenceApi api, VccsConference.OnSetConferenceModeFailure event);

   int onMuteOthers(SipVccsConferenceApi api, VccsConference.OnMuteOthers event);

   int onChimeChange(SipVccsConferenceApi api, VccsConference.OnChimeChange event);

   int onNetworkRecording(SipVccsConferenceApi api, VccsConference.OnNetworkRecording event);

   int onAssignVideoFloor(SipVccsConferenceApi api, VccsConference.OnAssignVideoFloor event);

   int onParticipantKick(SipVccsConferenceApi api, VccsConference.OnParticipantKick event);

   int onKickParticipantFailure(SipVccsConferenceApi api, VccsConference.OnKickParticipantFailure event);

   int onParticipantMute(SipVccsConferenceApi api, VccsConference.OnParticipantMute event);

   int onMuteParticipantFailure(SipVccsConferenceApi api, VccsConference.OnMuteParticipantFailure event);

   int onParticipantRecording(SipVccsConferenceApi api, VccsConference.OnParticipantRecording event);

   int onSetIsRecordingFailure(SipVccsConferenceApi api, VccsConference.OnSetIsRecordingFailure event);

   int onSetScreenSharePresenter(SipVccsConferenceApi api, VccsConference.OnSetScreenSharePresenter event);

   class SipVccsConferenceAdapter implements SipVccsConferenceHandler {
      @Override public int onConferenceListUpdated(SipVccsConferenceApi api, VccsConference.OnConferenceListUpdated event) { return 0; }

      @Override public int onQueryConferenceListFailure(SipVccsConferenceApi api, VccsConference.OnQueryConferenceListFailure event) { return 0; }

      @Override public int onParticipantListUpdated(SipVccsConferenceApi api, VccsConference.OnParticipantListUpdated event) { return 0; }

      @Override public int onVoiceActivityChanged(SipVccsConferenceApi api, VccsConference.OnVoiceActivityChanged event) { return 0; }

      @Override public int onScreenShareConfigChanged(SipVccsConferenceApi api, VccsConference.OnScreenShareConfigChanged event) { return 0; }

      @Override public int onScreenShareCommandFailure(SipVccsConferenceApi api, VccsConference.OnScreenShareCommandFailure event) { return 0; }

      @Override public int onMixerOptionsCommandFailure(SipVccsConferenceApi api, VccsConference.OnMixerOptionsCommandFailure event) { return 0; }

      @Override public int onSubscribe(SipVccsConferenceApi api, VccsConference.OnSubscribe event) { return 0; }

      @Override public int onSubscribeFailure(SipVccsConferenceApi api, VccsConference.OnSubscribeFailure event) { return 0; }

      @Override public int onUnsubscribe(SipVccsConferenceApi api, VccsConference.OnUnsubscribe event) { return 0; }

      @Override public int onUnsubscribeFailure(SipVccsConferenceApi api, VccsConference.OnUnsubscribeFailure event) { return 0; }

      @Override public int onXMPPAccountInfo(SipVccsConferenceApi api, VccsConference.OnXMPPAccountInfo event) { return 0; }

      @Override public int onXMPPAccountInfoFailure(SipVccsConferenceApi api, VccsConference.OnXMPPAccountInfoFailure event) { return 0; }

      @Override public int onQueryConferenceConfig(SipVccsConferenceApi api, VccsConference.OnQueryConferenceConfig event) { return 0; }

      @Override public int onQueryConferenceConfigFailure(SipVccsConferenceApi api, VccsConference.OnQueryConferenceConfigFailure event) { return 0; }

      @Override public int onConferenceConfig(SipVccsConferenceApi api, VccsConference.OnConferenceConfig event) { return 0; }

      @Override public int onSetConferenceConfig(SipVccsConferenceApi api, VccsConference.OnSetConferenceConfig event) { return 0; }

      @Override public int onSetConferenceConfigFailure(SipVccsConferenceApi api, VccsConference.OnSetConferenceConfigFailure event) { return 0; }

      @Override public int onConferenceConnectionInfo(SipVccsConferenceApi api, VccsConference.OnConferenceConnectionInfo event) { return 0; }

      @Override public int onConferenceConnectionInfoFailure(SipVccsConferenceApi api, VccsConference.OnConferenceConnectionInfoFailure event) { return 0; }

      @Override public int onQueryConferenceInvite(SipVccsConferenceApi api, VccsConference.OnQueryConferenceInvite event) { return 0; }

      @Override public int onQueryConferenceInviteFailure(SipVccsConferenceApi api, VccsConference.OnQueryConferenceInviteFailure event) { return 0; }

      @Override public int onConferenceModeUpdated(SipVccsConferenceApi api, VccsConference.OnConferenceModeUpdated event) { return 0; }

      @Override public int onSetConferenceModeFailure(SipVccsConferenceApi api, VccsConference.OnSetConferenceModeFailure event) { return 0; }

      @Override public int onMuteOthers(SipVccsConferenceApi api, VccsConference.OnMuteOthers event) { return 0; }

      @Override public int onChimeChange(SipVccsConferenceApi api, VccsConference.OnChimeChange event) { return 0; }

      @Override public int onNetworkRecording(SipVccsConferenceApi api, VccsConference.OnNetworkRecording event) { return 0; }

      @Override public int onAssignVideoFloor(SipVccsConferenceApi api, VccsConference.OnAssignVideoFloor event) { return 0; }

      @Override public int onParticipantKick(SipVccsConferenceApi api, VccsConference.OnParticipantKick event) { return 0; }

      @Override public int onKickParticipantFailure(SipVccsConferenceApi api, VccsConference.OnKickParticipantFailure event) { return 0; }

      @Override public int onParticipantMute(SipVccsConferenceApi api, VccsConference.OnParticipantMute event) { return 0; }

      @Override public int onMuteParticipantFailure(SipVccsConferenceApi api, VccsConference.OnMuteParticipantFailure event) { return 0; }

      @Override public int onParticipantRecording(SipVccsConferenceApi api, VccsConference.OnParticipantRecording event) { return 0; }

      @Override public int onSetIsRecordingFailure(SipVccsConferenceApi api, VccsConference.OnSetIsRecordingFailure event) { return 0; }

      @Override public int onSetScreenSharePresenter(SipVccsConferenceApi api, VccsConference.OnSetScreenSharePresenter event) { return 0; }
   }
}
