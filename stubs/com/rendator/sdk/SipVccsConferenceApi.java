// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipVccsConferenceHandler;
import com.rendator.sdk.pb.Message;
import com.rendator.sdk.pb.VccsConference;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Collaboration (VCCS) conferences of the accounts of one phone. Each request returns 0 when it was
 * taken (or Integer.MIN_VALUE + 1 for an unknown account); the answer reaches the handlers as an event.
 */
public class SipVccsConferenceApi extends ApiModule<SipVccsConferenceHandler> {
   static final String MODULE = "vccsConference";

   private final Map<Integer, List<SipVccsConferenceHandler>> accountHandlers = new HashMap<>();

   private SipVccsConferenceApi(SipPhone phone) {
      super(phone, MODULE);
   }

   public static SipVccsConferenceApi get(SipPhone phone) {
      return phone.module(SipVccsConferenceApi.class, SipVccsConferenceApi::new);
   }

   public synchronized void addHandler(int account, SipVccsConferenceHandler handler) {
      List<SipVccsConferenceHandler> list = accountHandlers.get(account);
      if (list == null) {
         list = new CopyOnWriteArrayList<>();
         accountHandlers.put(account, list);
      }
      if (!list.contains(handler)) {
         list.add(handler);
      }
   }

   public synchronized void removeHandler(int account, SipVccsConferenceHandler handler) {
      List<SipVccsConferenceHandler> list = accountHandlers.get(account);
      if (list != null) {
         list.remove(handler);
      }
   }

   public synchronized void removeAllHandlers(int account) {
      accountHandlers.remove(account);
   }

   private int request(String op, int account, Object... args) {
      return send(op, account, args).handle;
   }

   public int QueryConferenceList(int account) {
      return request("list", account);
   }

   public int queryConferenceList(int account) {
      return request("list", account);
   }

   public int queryConferenceDetails(int account, int conference) {
      return request("list", account, conference);
   }

   public int getConferenceConnectionInfo(int account, String subscriptionCode) {
      return request("connectionInfo", account, subscriptionCode);
   }

   public int subscribe(int account, String bridgeNumber, String pin) {
      return request("subscribe", account, bridgeNumber, pin);
   }

   public int Unsubscribe(int account, String bridgeNumber) {
      return request("unsubscribe", account, bridgeNumber);
   }

   public int unsubscribe(int account, String bridgeNumber) {
      return request("unsubscribe", account, bridgeNumber);
   }

   public int setParticipantLock(int account, int conference, boolean locked) {
      return request("set", account, conference, "participantLock", locked);
   }

   public int setMuteLock(int account, int conference, boolean locked) {
      return request("set", account, conference, "muteLock", locked);
   }

   public int setMuteOthers(int account, int conference, boolean mute) {
      return request("set", account, conference, "muteOthers", mute);
   }

   public int setChimeStatus(int account, int conference, boolean enabled) {
      return request("set", account, conference, "chime", enabled);
   }

   public int setNetworkRecording(int account, int conference, boolean recording) {
      return request("set", account, conference, "recording", recording);
   }

   public int setVideoLayout(int account, int conference, VccsConference.VideoLayout layout) {
      return request("set", account, conference, "videoLayout", layout);
   }

   public int setVideoFloorParticipant(int account, int conference, int participant) {
      return request("participant", account, conference, participant, "videoFloor", true);
   }

   public int kickParticipant(int account, int conference, int participant) {
      return request("participant", account, conference, participant, "kick", true);
   }

   public int KickParticipant(int account, int conference, int participant) {
      return request("participant", account, conference, participant, "kick", true);
   }

   public int muteParticipant(int account, int conference, int participant, boolean mute) {
      return request("participant", account, conference, participant, "mute", mute);
   }

   public int setParticipantRecording(int account, int conference, int participant, boolean recording) {
      return request("participant", account, conference, participant, "recording", recording);
   }

   public int setScreenSharePresenter(int account, int conference, int participant) {
      return request("participant", account, conference, participant, "presenter", true);
   }

   public int getXmppAccountInfo(int account, int conference, boolean guest) {
      return request("xmppInfo", account, conference, guest);
   }

   public int queryConferenceInvite(int account, int conference) {
      return request("invite", account, conference);
   }

   public int queryConferenceConfig(int account, int conference) {
      return request("config", account, conference);
   }

   /** The values and the flags naming which of them to change are kept as given. */
   public int setConferenceConfig(int account, int conference, Object values, Object flags) {
      return request("setConfig", account, conference, values, flags);
   }

   @Override
   public void dispatch(Message.Events events) {
      super.dispatch(events);
      if (MODULE.equals(events.module) && events.phoneHandle == phone().handle()) {
         List<SipVccsConferenceHandler> list;
         synchronized (this) {
            list = accountHandlers.get(events.handle);
         }
         if (list != null) {
            for (SipVccsConferenceHandler handler : list) {
               deliver(handler, events.handle, events.event);
            }
         }
      }
   }

   /** Events carry the account they belong to as their handle. */
   @Override
   protected void deliver(SipVccsConferenceHandler handler, int account, Object event) {
      if (event instanceof VccsConference.OnConferenceListUpdated) {
         handler.onConferenceListUpdated(this, (VccsConference.OnConferenceListUpdated) event);
      } else if (event instanceof VccsConference.OnQueryConferenceListFailure) {
         handler.onQueryConferenceListFailure(this, (VccsConference.OnQueryConferenceListFailure) event);
      } else if (event instanceof VccsConference.OnParticipantListUpdated) {
         handler.onParticipantListUpdated(this, (VccsConference.OnParticipantListUpdated) event);
      } else if (event instanceof VccsConference.OnVoiceActivityChanged) {
         handler.onVoiceActivityChanged(this, (VccsConference.OnVoiceActivityChanged) event);
      } else if (event instanceof VccsConference.OnScreenShareConfigChanged) {
         handler.onScreenShareConfigChanged(this, (VccsConference.OnScreenShareConfigChanged) event);
      } else if (event instanceof VccsConference.OnScreenShareCommandFailure) {
         handler.onScreenShareCommandFailure(this, (VccsConference.OnScreenShareCommandFailure) event);
      } else if (event instanceof VccsConference.OnMixerOptionsCommandFailure) {
         handler.onMixerOptionsCommandFailure(this, (VccsConference.OnMixerOptionsCommandFailure) event);
      } else if (event instanceof VccsConference.OnSubscribe) {
         handler.onSubscribe(this, (VccsConference.OnSubscribe) event);
      } else if (event instanceof VccsConference.OnSubscribeFailure) {
         handler.onSubscribeFailure(this, (VccsConference.OnSubscribeFailure) event);
      } else if (event instanceof VccsConference.OnUnsubscribe) {
         handler.onUnsubscribe(this, (VccsConference.OnUnsubscribe) event);
      } else if (event instanceof VccsConference.OnUnsubscribeFailure) {
         handler.onUnsubscribeFailure(this, (VccsConference.OnUnsubscribeFailure) event);
      } else if (event instanceof VccsConference.OnXMPPAccountInfo) {
         handler.onXMPPAccountInfo(this, (VccsConference.OnXMPPAccountInfo) event);
      } else if (event instanceof VccsConference.OnXMPPAccountInfoFailure) {
         handler.onXMPPAccountInfoFailure(this, (VccsConference.OnXMPPAccountInfoFailure) event);
      } else if (event instanceof VccsConference.OnQueryConferenceConfig) {
         handler.onQueryConferenceConfig(this, (VccsConference.OnQueryConferenceConfig) event);
      } else if (event instanceof VccsConference.OnQueryConferenceConfigFailure) {
         handler.onQueryConferenceConfigFailure(this, (VccsConference.OnQueryConferenceConfigFailure) event);
      } else if (event instanceof VccsConference.OnConferenceConfig) {
         handler.onConferenceConfig(this, (VccsConference.OnConferenceConfig) event);
      } else if (event instanceof VccsConference.OnSetConferenceConfig) {
         handler.onSetConferenceConfig(this, (VccsConference.OnSetConferenceConfig) event);
      } else if (event instanceof VccsConference.OnSetConferenceConfigFailure) {
         handler.onSetConferenceConfigFailure(this, (VccsConference.OnSetConferenceConfigFailure) event);
      } else if (event instanceof VccsConference.OnConferenceConnectionInfo) {
         handler.onConferenceConnectionInfo(this, (VccsConference.OnConferenceConnectionInfo) event);
      } else if (event instanceof VccsConference.OnConferenceConnectionInfoFailure) {
         handler.onConferenceConnectionInfoFailure(this, (VccsConference.OnConferenceConnectionInfoFailure) event);
      } else if (event instanceof VccsConference.OnQueryConferenceInvite) {
         handler.onQueryConferenceInvite(this, (VccsConference.OnQueryConferenceInvite) event);
      } else if (event instanceof VccsConference.OnQueryConferenceInviteFailure) {
         handler.onQueryConferenceInviteFailure(this, (VccsConference.OnQueryConferenceInviteFailure) event);
      } else if (event instanceof VccsConference.OnConferenceModeUpdated) {
         handler.onConferenceModeUpdated(this, (VccsConference.OnConferenceModeUpdated) event);
      } else if (event instanceof VccsConference.OnSetConferenceModeFailure) {
         handler.onSetConferenceModeFailure(this, (VccsConference.OnSetConferenceModeFailure) event);
      } else if (event instanceof VccsConference.OnMuteOthers) {
         handler.onMuteOthers(this, (VccsConference.OnMuteOthers) event);
      } else if (event instanceof VccsConference.OnChimeChange) {
         handler.onChimeChange(this, (VccsConference.OnChimeChange) event);
      } else if (event instanceof VccsConference.OnNetworkRecording) {
         handler.onNetworkRecording(this, (VccsConference.OnNetworkRecording) event);
      } else if (event instanceof VccsConference.OnAssignVideoFloor) {
         handler.onAssignVideoFloor(this, (VccsConference.OnAssignVideoFloor) event);
      } else if (event instanceof VccsConference.OnParticipantKick) {
         handler.onParticipantKick(this, (VccsConference.OnParticipantKick) event);
      } else if (event instanceof VccsConference.OnKickParticipantFailure) {
         handler.onKickParticipantFailure(this, (VccsConference.OnKickParticipantFailure) event);
      } else if (event instanceof VccsConference.OnParticipantMute) {
         handler.onParticipantMute(this, (VccsConference.OnParticipantMute) event);
      } else if (event instanceof VccsConference.OnMuteParticipantFailure) {
         handler.onMuteParticipantFailure(this, (VccsConference.OnMuteParticipantFailure) event);
      } else if (event instanceof VccsConference.OnParticipantRecording) {
         handler.onParticipantRecording(this, (VccsConference.OnParticipantRecording) event);
      } else if (event instanceof VccsConference.OnSetIsRecordingFailure) {
         handler.onSetIsRecordingFailure(this, (VccsConference.OnSetIsRecordingFailure) event);
      } else if (event instanceof VccsConference.OnSetScreenSharePresenter) {
         handler.onSetScreenSharePresenter(this, (VccsConference.OnSetScreenSharePresenter) event);
      }
   }
}
