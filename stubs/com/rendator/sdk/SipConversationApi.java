// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.pb.Conversation;
import com.rendator.sdk.pb.Message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The conversations of one SIP account; their events reach the handlers added here. */
public class SipConversationApi implements HandlerDispatcher.ModuleDispatcher {
   static final String MODULE = "conversation";

   private static final Map<SipAccount, SipConversationApi> apis = new HashMap<>();

   private final SipAccount account;
   private final Map<Integer, SipConversation> conversations = new HashMap<>();
   private final List<SipConversationHandler> handlers = new CopyOnWriteArrayList<>();

   private SipConversationApi(SipAccount account) {
      this.account = account;
      HandlerDispatcher.register(this);
   }

   public static SipConversationApi get(SipAccount account) {
      synchronized (apis) {
         SipConversationApi api = apis.get(account);
         if (api == null) {
            api = new SipConversationApi(account);
            apis.put(account, api);
         }
         return api;
      }
   }

   public SipAccount getAccount() {
      return account;
   }

   private Message.Result send(String op, int handle, Object... args) {
      Message.Api api = new Message.Api();
      api.phoneHandle = account.getPhone().handle();
      api.module = MODULE;
      api.op = op;
      api.handle = handle;
      api.args = args;
      return SipSdk.send(api);
   }

   public synchronized SipConversation newConversation() {
      return getConversation(send("create", account.handle()).handle);
   }

   public synchronized SipConversation getConversation(int handle) {
      SipConversation conversation = conversations.get(handle);
      if (conversation == null) {
         conversation = new SipConversation(this, handle);
         conversations.put(handle, conversation);
      }
      return conversation;
   }

   public void addHandler(SipConversationHandler handler) {
      if (!handlers.contains(handler)) {
         handlers.add(handler);
      }
   }

   public void removeHandler(SipConversationHandler handler) {
      handlers.remove(handler);
   }

   public void setDefaultSettings(Conversation.ConversationSettings settings) {
      send("setDefaultSettings", account.handle(), settings);
   }

   /**
    * Reads the conversation settings of a provisioning response: {"sipConversation":
    * [{"natTraversalMode": .., "natTraversalServer": .., "turnUsername": .., "turnPassword": ..}]}.
    */
   public void decodeProvisioningResponse(String json, List<Conversation.ConversationSettings> settingsList) {
      try {
         JSONArray array = new JSONObject(json).optJSONArray("sipConversation");
         for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            Conversation.ConversationSettings settings = new Conversation.ConversationSettings();
            settings.setNatTraversalMode(entry.optInt("natTraversalMode"));
            settings.setNatTraversalServer(entry.optString("natTraversalServer"));
            settings.setTurnUsername(entry.optString("turnUsername"));
            settings.setTurnPassword(entry.optString("turnPassword"));
            settingsList.add(settings);
         }
      } catch (JSONException e) {
         Log.e("SipConversationApi", "Bad provisioning response: " + e.getMessage());
      }
   }

   public void startDtmfTone(int conversationHandle, int dtmfValue, boolean outOfBand) {
      send("startDtmfTone", conversationHandle, dtmfValue, outOfBand);
   }

   public void stopDtmfTone() {
      send("stopDtmfTone", account.handle());
   }

   public void playSound(int conversationHandle, String sound, boolean loop) {
      send("playSound", conversationHandle, sound, loop);
   }

   public void stopPlaySound(int conversationHandle) {
      send("stopPlaySound", conversationHandle);
   }

   public void startMonitoringAudioDeviceLevels(int conversationHandle) {
      send("monitorLevels", conversationHandle, true);
   }

   public void stopMonitoringAudioDeviceLevels(int conversationHandle) {
      send("monitorLevels", conversationHandle, false);
   }

   @Override
   public void dispatch(Message.Events events) {
      if (!MODULE.equals(events.module) || events.phoneHandle != account.getPhone().handle() || !(events.event instanceof Routed)) {
         return;
      }
      Routed routed = (Routed) events.event;
      if (routed.accountHandle != account.handle()) {
         return;
      }
      SipConversation conversation = getConversation(events.handle);
      Object event = routed.event;
      for (SipConversationHandler handler : handlers) {
         if (event instanceof Conversation.ConversationEvents.NewConversationEvent) {
            handler.onNewConversationEvent(conversation, (Conversation.ConversationEvents.NewConversationEvent) event);
         } else if (event instanceof Conversation.ConversationEvents.ConversationStateChangedEvent) {
            handler.onConversationStateChangedEvent(conversation, (Conversation.ConversationEvents.ConversationStateChangedEvent) event);
         } else if (event instanceof Conversation.ConversationEvents.ConversationMediaChangedEvent) {
            handler.onConversationMediaChangedEvent(conversation, (Conversation.ConversationEvents.ConversationMediaChangedEvent) event);
         } else if (event instanceof Conversation.ConversationEvents.ConversationEndedEvent) {
            handler.onConversationEndedEvent(conversation, (Conversation.ConversationEvents.ConversationEndedEvent) event);
         } else if (event instanceof Conversation.ConversationEvents.TransferProgressEvent) {
            handler.onTransferProgressEvent(conversation, (Conversation.ConversationEvents.TransferProgressEvent) event);
         } else if (event instanceof Conversation.ConversationEvents.ConversationStatisticsUpdatedEvent) {
            handler.onConversationStatisticsUpdatedEvent(conversation, (Conversation.ConversationEvents.ConversationStatisticsUpdatedEvent) event);
         } else if (event instanceof Conversation.ConversationEvents.ConversationAdornmentEvent) {
            handler.onConversationAdornmentEvent(conversation, (Conversation.ConversationEvents.ConversationAdornmentEvent) event);
         }
      }
   }
}
