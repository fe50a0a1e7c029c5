// Stands in for the native calling SDK, which can't be had: a plain in-process replacement.
package com.rendator.sdk;

import com.rendator.sdk.pb.Account.AccountEvents;
import com.rendator.sdk.pb.Audio;
import com.rendator.sdk.pb.Conversation.ConversationEvents;
import com.rendator.sdk.pb.Conversation.ConversationStatistics;
import com.rendator.sdk.pb.Conversation.JitterBufferStatistics;
import com.rendator.sdk.pb.Conversation.MediaInfo;
import com.rendator.sdk.pb.Im;
import com.rendator.sdk.pb.Message;
import com.rendator.sdk.pb.Presence;
import com.rendator.sdk.pb.Video;
import com.rendator.sdk.pb.nano.Account;
import com.rendator.sdk.pb.nano.Conversation;
import com.rendator.sdk.pb.nano.Watcherinfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Accounts, calls, instant messages, presence, media and recordings of the in-process stack. */
final class StackCalls {
   // Account status and reason codes the account events carry.
   static final int REGISTERED = com.rendator.sdk.pb.Account.AccountStatus_Registered;
   static final int FAILURE = com.rendator.sdk.pb.Account.AccountStatus_Failure;
   static final int UNREGISTERED = com.rendator.sdk.pb.Account.AccountStatus_Unregistered;
   static final int REGISTERING = com.rendator.sdk.pb.Account.AccountStatus_Registering;
   static final int UNREGISTERING = com.rendator.sdk.pb.Account.AccountStatus_Unregistering;
   static final int REASON_NONE = 0;
   static final int REASON_SERVER_RESPONSE = 4;
   // Conversation states, types, end reasons and transfer progress.
   static final int STATE_REMOTE_RINGING = 1020;
   static final int STATE_REMOTE_ORIGINATED = 1030;
   static final int STATE_CONNECTED = 1040;
   static final int STATE_ENDED = 1060;
   static final int TYPE_INCOMING = 1200;
   static final int TYPE_OUTGOING = 1210;
   static final int END_LOCAL = 1110;
   static final int END_REMOTE = 1120;
   static final int END_FAILED = 1130;
   static final int END_REDIRECTED = 1150;
   static final int TRANSFER_TRYING = 1300;
   static final int TRANSFER_CONNECTED = 1320;
   // Media types and directions.
   static final int MEDIA_AUDIO = 1;
   static final int MEDIA_VIDEO = 2;
   // The frame size the one video device captures, which a far end of this stack sends too.
   static final int VIDEO_WIDTH = 640;
   static final int VIDEO_HEIGHT = 480;
   static final int DIRECTION_SEND_RECEIVE = 1;
   static final int DIRECTION_SEND_ONLY = 2;
   static final int DIRECTION_RECEIVE_ONLY = 3;
   // Presence subscription states.
   static final int SUBSCRIPTION_ACTIVE = Presence.SubscriptionState_Active;
   static final int SUBSCRIPTION_TERMINATED = Presence.SubscriptionState_Terminated;

   private final Stack stack;
   private final Map<Integer, AccountState> accounts = new HashMap<>();
   private final Map<Integer, Call> calls = new HashMap<>();
   private final Map<Integer, Subscription> subscriptions = new HashMap<>();
   private final Map<Integer, Publication> publications = new HashMap<>();
   private final Map<Integer, WatcherSubscription> watcherSubscriptions = new HashMap<>();
   private final Map<Integer, String> recordings = new HashMap<>();
   private final Map<Integer, Boolean> audioCodecs = new HashMap<>();
   private final Map<Integer, Boolean> videoCodecs = new HashMap<>();

   StackCalls(Stack stack) {
      this.stack = stack;
      audioCodecs.put(1, true);
      videoCodecs.put(1, true);
   }

   private static final class AccountState {
      Account.AccountSettings settings;
      final Map<Integer, Account.AccountSettings> transportSettings = new HashMap<>();
      boolean enabled;
      int status = UNREGISTERED;

      AccountState(Account.AccountSettings settings) {
         this.settings = settings;
      }

      String address() {
         return settings.username + "@" + settings.domain;
      }
   }

   private static final class Call {
      final int handle;
      final int account;
      int state;
      boolean ended;
      String remote = "";
      boolean localHold;
      final List<Conversation.MediaInfo> media = new ArrayList<>();
      final StringBuilder dtmf = new StringBuilder();

      Call(int handle, int account) {
         this.handle = handle;
         this.account = account;
      }
   }

   private static final class Subscription {
      final int account;
      String target = "";
      boolean active;

      Subscription(int account) {
         this.account = account;
      }
   }

   private static final class Publication {
      final int account;
      int status;
      String note = "";
      boolean published;

      Publication(int account) {
         this.account = account;
      }
   }

   private static final class WatcherSubscription {
      final int account;
      String resource = "";

      WatcherSubscription(int account) {
         this.account = account;
      }
   }

   boolean handle(Message.Api api, Message.Result result) {
      switch (api.module) {
         case SipAccountApi.MODULE: account(api, result); return true;
         case SipConversationApi.MODULE: conversationApi(api, result); return true;
         case SipInstantMessageApi.MODULE: im(api, result); return true;
         case SipPresenceApi.MODULE: presence(api, result); return true;
         case SipWatcherInfoApi.MODULE: watcherInfo(api, result); return true;
         case CpRecordingApi.MODULE: recording(api, result); return true;
         case SipAudio.MODULE: audio(api); return true;
         case SipVideo.MODULE: video(api); return true;
         // Media manager requests count as handled here and change no state.
         case MediaManager.MODULE: return true;
         default: return false;
      }
   }

   void clear() {
      accounts.clear();
      calls.clear();
      subscriptions.clear();
      publications.clear();
      watcherSubscriptions.clear();
      recordings.clear();
   }

   // ---- accounts ----

   private void account(Message.Api api, Message.Result result) {
      if ("create".equals(api.op)) {
         result.handle = stack.newHandle();
         accounts.put(result.handle, new AccountState((Account.AccountSettings) api.args[0]));
         return;
      }
      AccountState account = accounts.get(api.handle);
      if (account == null) {
         return;
      }
      switch (api.op) {
         case "getSettings":
            int transport = (Integer) api.args[0];
            result.value = transport == 0 ? account.settings : account.transportSettings.get(transport);
            break;
         case "configure":
            int configured = (Integer) api.args[1];
            if (configured == 0) {
               account.settings = (Account.AccountSettings) api.args[0];
            } else {
               account.transportSettings.put(configured, (Account.AccountSettings) api.args[0]);
            }
            break;
         case "enable":
            if (!account.enabled) {
               account.enabled = true;
               register(api.handle, account);
            }
            break;
         case "disable":
            if (account.enabled) {
               account.enabled = false;
               accountStatus(api.handle, account, UNREGISTERING, REASON_NONE, 0);
               accountStatus(api.handle, account, UNREGISTERED, REASON_NONE, 0);
            }
            break;
         case "destroy":
            accounts.remove(api.handle);
            break;
         default:
            // applySettings and network restrictions change nothing the stand-in's registrar sees.
            break;
      }
   }

   /** A registrar accepts an account that names a user and a domain, and answers 400 otherwise. */
   private void register(int handle, AccountState account) {
      accountStatus(handle, account, REGISTERING, REASON_NONE, 0);
      if (account.settings.username.isEmpty() || account.settings.domain.isEmpty()) {
         accountStatus(handle, account, FAILURE, REASON_SERVER_RESPONSE, 400);
      } else {
         accountStatus(handle, account, REGISTERED, REASON_NONE, 200);
      }
   }

   private void accountStatus(int handle, AccountState account, int status, int reason, int sipStatus) {
      account.status = status;
      stack.post(SipAccountApi.MODULE, handle, new AccountEvents.AccountStatusChangedEvent(status, reason, account.settings.sipTransportType, sipStatus));
   }

   /** The registered account of this phone that has the address, or null. */
   private Integer registeredAccount(String address) {
      String wanted = bareAddress(address);
      for (Map.Entry<Integer, AccountState> entry : accounts.entrySet()) {
         if (entry.getValue().status == REGISTERED && entry.getValue().address().equalsIgnoreCase(wanted)) {
            return entry.getKey();
         }
      }
      return null;
   }

   static String bareAddress(String address) {
      String bare = address.startsWith("sip:") ? address.substring(4) : address;
      int parameters = bare.indexOf(';');
      return parameters >= 0 ? bare.substring(0, parameters) : bare;
   }

   private String addressOf(int account) {
      AccountState state = accounts.get(account);
      return state == null ? "" : "sip:" + state.address();
   }

   // ---- conversations ----

   private void conversationApi(Message.Api api, Message.Result result) {
      switch (api.op) {
         case "create":
            result.handle = stack.newHandle();
            calls.put(result.handle, new Call(result.handle, api.handle));
            break;
         case "startDtmfTone":
            Call call = calls.get(api.handle);
            if (call != null && call.state == STATE_CONNECTED) {
               // The tone is only appended to the call's dtmf buffer, and no event is posted. A
               // tone number outside 0 to 15 is clamped: 20 gives 'D' and -1 gives '0'.
               call.dtmf.append("0123456789*#ABCD".charAt(Math.max(0, Math.min(15, (Integer) api.args[0]))));
            }
            break;
         case "playSound":
            // Nothing plays in-process, so when the second argument is false the sound completes
            // at once. Otherwise no completion event is ever posted.
            if (!(Boolean) api.args[1]) {
               stack.post(SipAudio.MODULE, api.handle, new Audio.AudioEvents.PlaySoundCompleteEvent());
            }
            break;
         default:
            // Default settings, tone stops and level monitoring change no call state here.
            break;
      }
   }

   void conversation(Conversation.ConversationApi request, Message.Result result) {
      result.conversation = new Conversation.ConversationResult();
      if (request.getCallCount != null) {
         int count = 0;
         for (Call call : calls.values()) {
            count += call.ended ? 0 : 1;
         }
         // The number of calls not yet ended is returned in result.handle. Ended calls stay in the
         // map until clear() runs.
         result.handle = count;
         return;
      }
      if (request.getStateAllConversations != null) {
         result.conversation.getStateAll = new Conversation.ConversationResult.GetStateAllResult();
         List<Conversation.SipConversationState> states = new ArrayList<>();
         for (Call call : calls.values()) {
            states.add(state(call));
         }
         result.conversation.getStateAll.state = states.toArray(new Conversation.SipConversationState[0]);
         return;
      }
      if (request.getState != null) {
         Call call = calls.get(request.getState.conversationHandle);
         result.conversation.getState = new Conversation.ConversationResult.GetStateResult();
         // A handle this phone never created gets an empty state object, not null.
         result.conversation.getState.state = call == null ? new Conversation.SipConversationState() : state(call);
         return;
      }
      if (request.addParticipant != null) {
         Call call = calls.get(request.addParticipant.conversationHandle);
         if (call != null) {
            call.remote = request.addParticipant.targetAddress;
         }
      } else if (request.configureMedia != null) {
         Call call = calls.get(request.configureMedia.conversationHandle);
         if (call != null) {
            setMedia(call, request.configureMedia.mediaDescriptor);
         }
      } else if (request.setMediaEnabled != null) {
         enableMedia(calls.get(request.setMediaEnabled.conversationHandle), request.setMediaEnabled.mediaType, request.setMediaEnabled.enabled);
      } else if (request.setMediaEnabledByDirection != null) {
         enableMedia(calls.get(request.setMediaEnabledByDirection.conversationHandle), request.setMediaEnabledByDirection.mediaType, request.setMediaEnabledByDirection.enabled);
      } else if (request.start != null) {
         start(calls.get(request.start.conversationHandle));
      } else if (request.hold != null) {
         hold(calls.get(request.hold.conversationHandle), true);
      } else if (request.unhold != null) {
         hold(calls.get(request.unhold.conversationHandle), false);
      } else if (request.sendMediaChangeRequest != null) {
         Call call = calls.get(request.sendMediaChangeRequest.conversationHandle);
         if (call != null && call.state == STATE_CONNECTED) {
            mediaChanged(call);
         }
      } else if (request.accept != null) {
         accept(calls.get(request.accept.conversationHandle));
      } else if (request.end != null) {
         end(calls.get(request.end.conversationHandle), END_LOCAL, 0);
      } else if (request.reject != null) {
         end(calls.get(request.reject.conversationHandle), END_LOCAL, request.reject.rejectReason);
      } else if (request.redirect != null) {
         end(calls.get(request.redirect.conversationHandle), END_REDIRECTED, 302);
      } else if (request.transfer != null) {
         Call replaced = calls.get(request.transfer.transferTargetConversation);
         if (transfer(calls.get(request.transfer.conversationHandle), replaced != null)) {
            // The target takes the transferee's call in place of its call with this phone, and ends that one.
            end(replaced, END_REMOTE, 0);
         }
      } else if (request.transferTo != null) {
         transfer(calls.get(request.transferTo.conversationHandle), request.transferTo.targetAddress != null && !request.transferTo.targetAddress.isEmpty());
      } else if (request.refreshConversationStatistics != null) {
         Call call = calls.get(request.refreshConversationStatistics.conversationHandle);
         if (call != null && !call.ended) {
            // No media flows in-process, so no channel counts packets: the statistics hold the
            // call's audio channel with its codec, and a video channel with its codec and frame size.
            ConversationStatistics statistics = new ConversationStatistics();
            for (Conversation.MediaInfo media : call.media) {
               if (media.mediaType == MEDIA_AUDIO) {
                  ConversationStatistics.AudioStatistics audio = new ConversationStatistics.AudioStatistics();
                  audio.setEncoder(new MediaInfo(media).getAudioCodec());
                  audio.setDecoder(audio.getEncoder());
                  statistics.addAudioChannels(audio);
               } else if (media.mediaType == MEDIA_VIDEO) {
                  statistics.addVideoChannels(new ConversationStatistics.VideoStatistics(media.codecName, media.codecRate, VIDEO_WIDTH, VIDEO_HEIGHT));
               }
            }
            post(call, new ConversationEvents.ConversationStatisticsUpdatedEvent(statistics, new JitterBufferStatistics()));
         }
      }
      // Push origin, anonymity, ringing responses, transfer answers, adornments and media
      // encryption change no call state here.
   }

   private Conversation.SipConversationState state(Call call) {
      Conversation.SipConversationState state = new Conversation.SipConversationState();
      state.conversationHandle = call.handle;
      state.account = call.account;
      state.conversationState = call.state;
      state.remoteAddress = call.remote;
      state.localHold = call.localHold;
      state.localMediaInfo = call.media.toArray(new Conversation.MediaInfo[0]);
      // The far end is given the very same media objects as this side. A held call therefore shows
      // send-only on both sides here, unlike the mirrored list that mediaList(call, true) builds.
      state.remoteMediaInfo = state.localMediaInfo;
      return state;
   }

   /** The one codec of each media type: PCMU at 8 kHz for audio, VP8 at 30 frames a second for video. */
   private static void useCodec(Conversation.MediaInfo media) {
      media.codecName = media.mediaType == MEDIA_AUDIO ? "PCMU" : "VP8";
      media.codecRate = media.mediaType == MEDIA_AUDIO ? 8000 : 30;
   }

   private void setMedia(Call call, Conversation.MediaInfo media) {
      useCodec(media);
      for (int i = 0; i < call.media.size(); i++) {
         if (call.media.get(i).mediaType == media.mediaType) {
            call.media.set(i, media);
            return;
         }
      }
      call.media.add(media);
   }

   private void enableMedia(Call call, int mediaType, boolean enabled) {
      if (call == null) {
         return;
      }
      boolean present = false;
      for (Conversation.MediaInfo media : new ArrayList<>(call.media)) {
         if (media.mediaType == mediaType) {
            present = true;
            if (!enabled) {
               call.media.remove(media);
            }
         }
      }
      if (enabled && !present) {
         Conversation.MediaInfo media = new Conversation.MediaInfo();
         media.mediaType = mediaType;
         media.mediaDirection = DIRECTION_SEND_RECEIVE;
         useCodec(media);
         call.media.add(media);
      }
   }

   /** The far end of any address rings, then answers. A call without an address fails with 400. */
   private void start(Call call) {
      if (call == null || call.state != 0) {
         return;
      }
      if (call.remote.isEmpty()) {
         end(call, END_FAILED, 400);
         return;
      }
      if (call.media.isEmpty()) {
         enableMedia(call, MEDIA_AUDIO, true);
      }
      post(call, new ConversationEvents.NewConversationEvent(TYPE_OUTGOING, call.remote, "", mediaList(call, false), 0, "", false, false, false, ""));
      call.state = STATE_REMOTE_RINGING;
      post(call, new ConversationEvents.ConversationStateChangedEvent(STATE_REMOTE_RINGING, call.remote, "", ""));
      call.state = STATE_CONNECTED;
      post(call, new ConversationEvents.ConversationStateChangedEvent(STATE_CONNECTED, call.remote, "", ""));
      mediaChanged(call);
   }

   /** A party outside this phone calls an address: the registered account that has it rings until it answers. */
   boolean incoming(String from, String to) {
      Integer callee = registeredAccount(to);
      if (callee == null) {
         return false;
      }
      Call call = new Call(stack.newHandle(), callee);
      call.remote = from;
      call.state = STATE_REMOTE_ORIGINATED;
      enableMedia(call, MEDIA_AUDIO, true);
      calls.put(call.handle, call);
      post(call, new ConversationEvents.NewConversationEvent(TYPE_INCOMING, call.remote, "", mediaList(call, false), 0, "", false, false, false, ""));
      return true;
   }

   /** This phone answers an incoming call: it connects. */
   private void accept(Call call) {
      if (call == null || call.state != STATE_REMOTE_ORIGINATED) {
         return;
      }
      call.state = STATE_CONNECTED;
      post(call, new ConversationEvents.ConversationStateChangedEvent(STATE_CONNECTED, call.remote, "", ""));
      mediaChanged(call);
   }

   private void hold(Call call, boolean hold) {
      if (call == null || call.state != STATE_CONNECTED || call.localHold == hold) {
         return;
      }
      call.localHold = hold;
      for (Conversation.MediaInfo media : call.media) {
         media.mediaDirection = hold ? DIRECTION_SEND_ONLY : DIRECTION_SEND_RECEIVE;
      }
      mediaChanged(call);
   }

   private void mediaChanged(Call call) {
      post(call, new ConversationEvents.ConversationMediaChangedEvent(call.localHold, false, mediaList(call, false), mediaList(call, true)));
   }

   /** The media as this side or as the far end sees it: a stream sent only here is received only there. */
   private List<MediaInfo> mediaList(Call call, boolean remote) {
      List<MediaInfo> list = new ArrayList<>();
      for (Conversation.MediaInfo media : call.media) {
         Conversation.MediaInfo copy = new Conversation.MediaInfo();
         copy.mediaType = media.mediaType;
         copy.mediaEncryptionMode = media.mediaEncryptionMode;
         copy.secureMediaRequired = media.secureMediaRequired;
         copy.codecName = media.codecName;
         copy.codecRate = media.codecRate;
         copy.mediaDirection = remote && media.mediaDirection == DIRECTION_SEND_ONLY ? DIRECTION_RECEIVE_ONLY : media.mediaDirection;
         list.add(new MediaInfo(copy));
      }
      return list;
   }

   /** The transferee accepts the REFER (100), and the transfer target answers it (200); true when it does. */
   private boolean transfer(Call call, boolean targetKnown) {
      if (call == null || call.state != STATE_CONNECTED) {
         return false;
      }
      post(call, new ConversationEvents.TransferProgressEvent(TRANSFER_TRYING, 100));
      post(call, targetKnown ? new ConversationEvents.TransferProgressEvent(TRANSFER_CONNECTED, 200)
            : new ConversationEvents.TransferProgressEvent(1340, 404));
      return targetKnown;
   }

   private void end(Call call, int reason, int sipStatus) {
      if (call == null || call.ended) {
         return;
      }
      call.ended = true;
      call.state = STATE_ENDED;
      post(call, new ConversationEvents.ConversationEndedEvent(reason, sipStatus, "", ""));
   }

   private void post(Call call, Object event) {
      stack.post(SipConversationApi.MODULE, call.account, call.handle, event);
   }

   // ---- instant messages ----

   private void im(Message.Api api, Message.Result result) {
      int account = api.handle;
      switch (api.op) {
         case "send": {
            result.handle = stack.newHandle();
            // The send succeeds at once for any target. The message is delivered only when the
            // target is an account registered on this phone, and it arrives as an incoming message
            // posted to that account.
            stack.post(SipInstantMessageApi.MODULE, account, result.handle, new Im.ImEvents.OutgoingInstantMessageSuccessEvent("OK"));
            Integer target = registeredAccount((String) api.args[0]);
            if (target != null) {
               stack.post(SipInstantMessageApi.MODULE, target, stack.newHandle(), new Im.ImEvents.IncomingInstantMessageEvent(
                     new Im.NameAddress(addressOf(account), ""), (String) api.args[2], (String) api.args[1],
                     new ArrayList<com.rendator.sdk.pb.Account.SipHeader>(), (String) api.args[3]));
            }
            break;
         }
         case "composing": {
            stack.post(SipInstantMessageApi.MODULE, account, stack.newHandle(), new Im.ImEvents.IsComposingMessageSuccessEvent());
            Integer target = registeredAccount((String) api.args[0]);
            if (target != null) {
               stack.post(SipInstantMessageApi.MODULE, target, stack.newHandle(),
                     new Im.ImEvents.IsComposingMessageEvent(new Im.NameAddress(addressOf(account), ""), (Integer) api.args[1]));
            }
            break;
         }
         default:
            // Accepted mime types and 200 answers to incoming messages need no event.
            break;
      }
   }

   // ---- presence ----

   private void presence(Message.Api api, Message.Result result) {
      switch (api.op) {
         case "createSubscription":
            result.handle = stack.newHandle();
            subscriptions.put(result.handle, new Subscription(api.handle));
            break;
         case "createPublication":
            result.handle = stack.newHandle();
            publications.put(result.handle, new Publication(api.handle));
            break;
         case "addParticipant": {
            Subscription subscription = subscriptions.get(api.handle);
            if (subscription != null) {
               subscription.target = bareAddress((String) api.args[0]);
            }
            break;
         }
         case "startSubscription": {
            Subscription subscription = subscriptions.get(api.handle);
            if (subscription != null && !subscription.active) {
               subscription.active = true;
               postPresence(api.handle, subscription, new Presence.PresenceEvents.PresenceSubscriptionStateChangedEvent(SUBSCRIPTION_ACTIVE));
               // A notify follows only if an account on this phone has published for the target.
               // Otherwise the subscription stays active with no status until a later publish.
               Publication publication = publicationOf(subscription.target);
               if (publication != null) {
                  notify(api.handle, subscription, publication);
               }
            }
            break;
         }
         case "endSubscription": {
            Subscription subscription = subscriptions.remove(api.handle);
            if (subscription != null) {
               postPresence(api.handle, subscription, new Presence.PresenceEvents.PresenceSubscriptionStateChangedEvent(SUBSCRIPTION_TERMINATED));
               postPresence(api.handle, subscription, new Presence.PresenceEvents.PresenceSubscriptionEndedEvent(0, 0));
            }
            break;
         }
         case "publish": {
            Publication publication = publications.get(api.handle);
            if (publication != null) {
               publication.status = (Integer) api.args[0];
               publication.note = (String) api.args[1];
               publication.published = true;
               stack.post(SipPresenceApi.MODULE, publication.account, api.handle, new Presence.PresenceEvents.PresencePublicationSuccessEvent());
               AccountState account = accounts.get(publication.account);
               for (Map.Entry<Integer, Subscription> entry : subscriptions.entrySet()) {
                  if (account != null && entry.getValue().active && entry.getValue().target.equalsIgnoreCase(account.address())) {
                     notify(entry.getKey(), entry.getValue(), publication);
                  }
               }
            }
            break;
         }
         case "endPublication": {
            Publication publication = publications.remove(api.handle);
            if (publication != null) {
               stack.post(SipPresenceApi.MODULE, publication.account, api.handle, new Presence.PresenceEvents.PresencePublicationRemoveEvent());
            }
            break;
         }
         default:
            // Subscription settings, and answers to incoming subscriptions (none arrive in-process).
            break;
      }
   }

   private Publication publicationOf(String address) {
      for (Publication publication : publications.values()) {
         AccountState account = accounts.get(publication.account);
         if (publication.published && account != null && account.address().equalsIgnoreCase(address)) {
            return publication;
         }
      }
      return null;
   }

   private void notify(int handle, Subscription subscription, Publication publication) {
      String xml = String.format(Locale.US, "<presence entity=\"sip:%s\"><note>%s</note></presence>", subscription.target, publication.note);
      postPresence(handle, subscription, new Presence.PresenceEvents.IncomingPresenceStatusEvent(publication.status, new Presence.StatusUpdate(publication.note), xml));
   }

   private void postPresence(int handle, Subscription subscription, Object event) {
      stack.post(SipPresenceApi.MODULE, subscription.account, handle, event);
   }

   // ---- watcher information ----

   private void watcherInfo(Message.Api api, Message.Result result) {
      if ("create".equals(api.op)) {
         result.handle = stack.newHandle();
         watcherSubscriptions.put(result.handle, new WatcherSubscription(api.handle));
         return;
      }
      WatcherSubscription subscription = watcherSubscriptions.get(api.handle);
      if (subscription == null) {
         return;
      }
      switch (api.op) {
         case "addParticipant":
            subscription.resource = (String) api.args[0];
            break;
         case "start": {
            // The watchers of the resource are the subscriptions to it held on this phone.
            List<Watcherinfo.Watcher> watchers = new ArrayList<>();
            for (Subscription watching : subscriptions.values()) {
               // The only watchers reported are active presence subscriptions held on this phone.
               // The list is always sent as one full state, and no partial updates follow.
               if (watching.active && watching.target.equalsIgnoreCase(bareAddress(subscription.resource))) {
                  Watcherinfo.Watcher watcher = new Watcherinfo.Watcher();
                  watcher.watcherURI = addressOf(watching.account);
                  watcher.status = "active";
                  watcher.event = "subscribe";
                  watchers.add(watcher);
               }
            }
            Watcherinfo.WatcherList list = new Watcherinfo.WatcherList();
            list.resource = subscription.resource;
            list.package_ = "presence";
            list.watchers = watchers.toArray(new Watcherinfo.Watcher[0]);
            Watcherinfo.WatcherInfoEvents.IncomingWatcherInfoEvent event = new Watcherinfo.WatcherInfoEvents.IncomingWatcherInfoEvent();
            event.watcherInfoEventState = new Watcherinfo.WatcherInfoEventState();
            event.watcherInfoEventState.watcherInformation = new Watcherinfo.WatcherInformation();
            event.watcherInfoEventState.watcherInformation.state = "full";
            event.watcherInfoEventState.watcherInformation.watcherLists = new Watcherinfo.WatcherList[] {list};
            stack.post(SipWatcherInfoApi.MODULE, subscription.account, api.handle, event);
            break;
         }
         case "accept":
            // The state passed to accept is not read. Every accept is simply acknowledged with a
            // success event.
            stack.post(SipWatcherInfoApi.MODULE, subscription.account, api.handle, new Watcherinfo.WatcherInfoEvents.NotifyWatcherInfoSuccessEvent());
            break;
         case "end":
            watcherSubscriptions.remove(api.handle);
            stack.post(SipWatcherInfoApi.MODULE, subscription.account, api.handle, new Watcherinfo.WatcherInfoEvents.SubscriptionEndedEvent());
            break;
         default:
            break;
      }
   }

   // ---- recordings ----

   private void recording(Message.Api api, Message.Result result) {
      switch (api.op) {
         case "create":
            result.handle = stack.newHandle();
            recordings.put(result.handle, (String) api.args[0]);
            break;
         case "run":
            String fileName = recordings.get(api.handle);
            if (fileName != null && (Boolean) api.args[0]) {
               // A file is written only when the first argument is true. An existing file at that
               // path is left as it is, and a write error is only logged.
               writeEmptyWave(new File(fileName));
            }
            break;
         case "destroy":
            recordings.remove(api.handle);
            break;
         default:
            break;
      }
   }

   /** No audio flows in-process, so a recording is a valid WAV file (8 kHz, 16-bit mono) with no samples. */
   private static void writeEmptyWave(File file) {
      if (file.exists()) {
         return;
      }
      byte[] header = {'R', 'I', 'F', 'F', 36, 0, 0, 0, 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0, 0, 1, 0, 1, 0,
            0x40, 0x1F, 0, 0, (byte) 0x80, 0x3E, 0, 0, 2, 0, 16, 0, 'd', 'a', 't', 'a', 0, 0, 0, 0};
      try (FileOutputStream out = new FileOutputStream(file)) {
         out.write(header);
      } catch (IOException e) {
         Log.e("Stack", "Cannot write recording " + file + ": " + e.getMessage());
      }
   }

   // ---- audio and video devices and codecs ----

   private void audio(Message.Api api) {
      if ("start".equals(api.op)) {
         stack.post(SipAudio.MODULE, 0, new Audio.AudioEvents.AudioDeviceListUpdatedEvent(
               Collections.singletonList(new Audio.AudioDeviceInfo(1, "Built-in audio"))));
      }
      if ("start".equals(api.op) || "queryCodecList".equals(api.op)) {
         stack.post(SipAudio.MODULE, 0, new Audio.AudioEvents.AudioCodecListUpdatedEvent(
               Collections.singletonList(new Audio.AudioCodecInfo(1, "PCMU", 0, audioCodecs.get(1)))));
      } else if ("setCodec".equals(api.op) && "enabled".equals(api.args[0]) && audioCodecs.containsKey(api.handle)) {
         audioCodecs.put(api.handle, (Boolean) api.args[1]);
      }
   }

   private void video(Message.Api api) {
      if ("queryCodecList".equals(api.op)) {
         stack.post(SipVideo.MODULE, 0, new Video.VideoEvents.VideoCodecListUpdatedEvent(
               Collections.singletonList(new Video.VideoCodecInfo(1, "VP8", 96, videoCodecs.get(1)))));
      } else if ("queryDeviceList".equals(api.op)) {
         stack.post(SipVideo.MODULE, 0, new Video.VideoEvents.VideoDeviceListUpdatedEvent(
               Collections.singletonList(new Video.VideoDeviceInfo(1, "Camera 1, facing front", 270))));
      } else if ("setCodec".equals(api.op) && "enabled".equals(api.args[0]) && videoCodecs.containsKey(api.handle)) {
         videoCodecs.put(api.handle, (Boolean) api.args[1]);
      }
   }
}
