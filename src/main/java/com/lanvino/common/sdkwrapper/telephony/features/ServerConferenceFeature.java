/*
 * Joins two SIP conversations into a server-hosted conference, or adds one call to a conference
 * that already exists, as a telephony feature driven by SDK events. canExecute() records each
 * leg's hold flag, which execute() then uses. execute() turns off video on both legs, registers a
 * ConferenceConversationHandler filtered on the conference handle, and then either starts the
 * conference or adds the other leg directly. The handler sets up the new conference leg and adds
 * conversation1 once that leg reaches a given state. It adds conversation2 after the first
 * transfer progress event, then fires success or failure, with flags such as addedFirstConv and
 * addSingleCall carrying progress between callbacks.
 */
package com.lanvino.common.sdkwrapper.telephony.features;

import com.lanvino.common.controller.video.VideoData;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.telephony.filter.ConferenceFeatureFilter;
import com.lanvino.common.sdkwrapper.telephony.listener.SipCallListener;
import com.lanvino.common.sip.EStandardSipStatus;
import com.lanvino.common.util.Log;
import com.rendator.sdk.SipConference;
import com.rendator.sdk.SipConferenceApi;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.pb.Conversation;

public class ServerConferenceFeature extends BaseTelephonyFeature {
   private final String LOG_TAG = "ServerConferenceFeature";
   /**
    * conversation1 and conversation2 are the calls being joined. confConversation is set only when
    * the SDK reports the new conference leg, and cancel() does nothing until it is set.
    */
   private SipConversation conversation1, conversation2, confConversation; 
   /**
    * State shared across callbacks: the held flags are captured by canExecute() and read by
    * execute(), addSingleCall selects joining into an existing conference, and
    * addedFirstConv/addedSecondConv track transfer progress events.
    */
   private boolean call1Held, call2Held, addSingleCall, addedFirstConv, addedSecondConv, cancelInProgress;
   private ConferenceConversationHandler handler;
   private SipConference conf;
   private String factoryAddress;
   private String mNickName;
   private boolean bothHaveVideo;
   private CallManager callMgr;
   
   /**
    * Looks up an existing conference by confId on conv1's account and points it at the factory
    * address, and callId takes the conference handle. If the account has no conference API, conf
    * stays null and canExecute() returns false.
    */
   public ServerConferenceFeature(CallManager callManager, String confName, String conferenceFactoryAddress, int confId, SipConversation conv1, SipConversation conv2) {
      super(callManager, -1);
      conversation1 = conv1;
      conversation2 = conv2;
      callMgr = callManager;
      mNickName = confName;
      factoryAddress = conferenceFactoryAddress;
      
      Log.d(LOG_TAG, "account: " + conv1.getApi().getAccount());
      SipConferenceApi confApi = SipConferenceApi.get(conv1.getApi().getAccount());
      if (confApi != null){
         conf = confApi.getConference(confId);
         conf.setConferenceFactoryAddress(conferenceFactoryAddress);
         
         callId = conf.handle();
      }
      else {
         Log.d(LOG_TAG, "confApi was null");
      }
          
   }
   
   /**
    * Used to join into a conference that already exists: addSingleCall makes execute() add only
    * the other leg instead of starting the conference. The nickname comes from whichever of the
    * two calls the manager knows, else it is empty.
    */
   public ServerConferenceFeature(CallManager callManager, SipConference sipConferenceImpl, SipConversation conv1, SipConversation conv2) {
      super(callManager, -1);
      conversation1 = conv1;
      conversation2 = conv2;
      callMgr = callManager;
      conf = sipConferenceImpl;

      callId = sipConferenceImpl.handle();
      addSingleCall = true;
      
      // get nickName
      CallData cd = callMgr.getCall(conv1.handle());
      if(cd==null)   cd = callMgr.getCall(conv2.handle());
      if(cd!=null)
         mNickName = cd.getAccountNickname();
      else 
         mNickName = "";
   }
   
   /**
    * Creates a new conference on conv1's account. If the conference API is missing, this is logged
    * as an error, conf stays null and mNickName is left unset.
    */
   public ServerConferenceFeature(CallManager callManager, String conferenceFactoryUri, SipConversation conv1, SipConversation conv2) {
      super(callManager, -1);
      conversation1 = conv1;
      conversation2 = conv2;
      callMgr = callManager;
      
      factoryAddress = conferenceFactoryUri;
      Log.d(LOG_TAG, "account: " + conv1.getApi().getAccount());
      
      SipConferenceApi confApi = SipConferenceApi.get(conv1.getApi().getAccount());
      if (confApi != null){
         conf = confApi.newConference();
         conf.setConferenceFactoryAddress(factoryAddress);

         callId = conf.handle();
         
         // get nickName
         CallData cd = callMgr.getCall(conv1.handle());
         if(cd==null)   cd = callMgr.getCall(conv2.handle());
         if(cd!=null)
            mNickName = cd.getAccountNickname();
         else 
            mNickName = "";
      }
      else {
         Log.e(LOG_TAG, "Unable to retrieve confApi");
      }
   }
   
   /**
    * Each leg must be held or confirmed. The hold flags stored here are read by execute(), so this
    * must run first. When conversation2 is null, only the first leg is checked.
    */
   @Override
   public boolean canExecute() {
      //Make sure the conversations are held or confirmed
      CallData call = callMgr.getCall(conversation1.handle());
      
      if (conf == null) return false;
      
      call1Held = call.getOnHold();
      if ((!call1Held) && (call.getCallState() != ICallStateObserver.ECallStates.STATE_CONFIRMED)) return false;
      
      if(conversation2!=null){
         call = callMgr.getCall(conversation2.handle());
         call2Held = call.getOnHold();
         if ((!call2Held)&&(call.getCallState() != ICallStateObserver.ECallStates.STATE_CONFIRMED)) return false;
      }

      return true;
   }

   @Override
   public void execute() throws Exception {
      Log.d(LOG_TAG, "execute()");
      CallData call = callMgr.getCall(conversation1.handle());
      CallData call2 = callMgr.getCall(conversation2.handle());
      VideoData vd = BriaGraph.INSTANCE.getVideoController().getVideoData(call.getCallId());
      VideoData vd2 = BriaGraph.INSTANCE.getVideoController().getVideoData(call2.getCallId());
            
      if (vd!=null) Log.d(LOG_TAG, "execute()1 - " + call.getVideoMediaStatus()+" "+vd.getState());
      if (vd2!=null) Log.d(LOG_TAG, "execute()2 - " + call2.getVideoMediaStatus()+" "+vd2.getState());
      // bothHaveVideo becomes true only when each leg's video is ACTIVE or ACTIVE_HOLD. It later
      // decides whether a conference video stream is started after both adds succeed.
      if ((call.getVideoMediaStatus()==ICallStateObserver.EMediaStatus.ACTIVE || call.getVideoMediaStatus()==ICallStateObserver.EMediaStatus.ACTIVE_HOLD) &&
              (call2.getVideoMediaStatus()==ICallStateObserver.EMediaStatus.ACTIVE ||  call2.getVideoMediaStatus()==ICallStateObserver.EMediaStatus.ACTIVE_HOLD))
         bothHaveVideo = true;
      
      // media type 2 is video
      conversation2.setMediaEnabled(2, false);
      conversation1.setMediaEnabled(2, false);
      
      handler = new ConferenceConversationHandler();
      // The filter limits the handler to events for this conference's handle. It is registered
      // before start() or addToServerConference(), the calls that produce the events it reacts to.
      callMgr.addConversationListener(
            conf.getApi().getAccount(), handler,
            new ConferenceFeatureFilter(conf.handle()));
      
      // When one leg is held and the other still has ACTIVE video, a media change request is sent
      // on the active leg, after video was disabled above, so it is renegotiated without video.
      if(call1Held){
         if(call2.getVideoMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE){
            conversation2.sendMediaChangeRequest();
            Log.d(LOG_TAG, "execute(), disabling video for call" + conversation2.handle());
         }
      }
      else if(call2Held){
         if(call.getVideoMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE){
            conversation1.sendMediaChangeRequest();
            Log.d(LOG_TAG, "execute(), disabling video for call" + conversation1.handle());
         }
      }
      
      // A new conference is started here, and its legs are added later from handler callbacks. In
      // single-call mode, the leg whose handle differs from the conference handle is added at
      // once.
      if (!addSingleCall){
         Log.d(LOG_TAG, "Start conference");
         conf.start();
         Log.d(LOG_TAG, "Conference started");
      } else {
         if (conversation1.handle() == conf.handle()){
            conf.addToServerConference(conversation2.handle());
         }
         else {
            conf.addToServerConference(conversation1.handle());
         }
      }
   }

   /**
    * Acts only once the conference leg exists, and only on the first call. It ends that leg,
    * unregisters the handler and reports success with no call data.
    */
   @Override
   public void cancel() throws Exception {
      Log.d(LOG_TAG, "cancel()");
      
      if (!cancelInProgress && confConversation != null){
         Log.d(LOG_TAG, "cancel() ending call!");
         cancelInProgress = true;
         confConversation.end();
         clean();
         fireSuccessEvent(null);
      }
   }

   // media types: 1 = audio, 2 = video
   private void updateMediaStatus ( CallData i_call, int i_iMediaType, int i_iMediaDirection )
   {
      // Direction 1 sets the stream ACTIVE, and directions 0, 2, 3 and 4 set it INACTIVE. Any
      // other direction or media type leaves the call unchanged; for example, type 2 with
      // direction 3 makes video INACTIVE.
      switch ( i_iMediaDirection )
      {
         case 0:
         case 2:
         case 3:
         case 4:
         {
            switch ( i_iMediaType )
            {
               case 1:            i_call.setAudioMediaStatus ( ICallStateObserver.EMediaStatus.INACTIVE ); break;
               case 2:            i_call.setVideoMediaStatus ( ICallStateObserver.EMediaStatus.INACTIVE ); break;   
            }// switch
            break;
         }// case
         case 1:
         {
            switch ( i_iMediaType )
            {
               case 1:            i_call.setAudioMediaStatus ( ICallStateObserver.EMediaStatus.ACTIVE ); break;
               case 2:            i_call.setVideoMediaStatus ( ICallStateObserver.EMediaStatus.ACTIVE ); break;   
            }// switch
            break;
         }// case
      }// switch
   }// updateMediaStatus
   
   /**
    * Receives only events that pass the conference filter and drives the join sequence. Each
    * callback first sets responseReceived.
    */
   private class ConferenceConversationHandler extends SipCallListener {
      @Override
      public void onConversationMediaChangedEvent(SipConversation conv, Conversation.ConversationEvents.ConversationMediaChangedEvent event) {
          responseReceived = true;
          Log.d(LOG_TAG, "onConversationMediaChangedEvent");
          Log.d(LOG_TAG, "conv.handle(): " + conv.handle());
          CallData call = callMgr.getCall(conv.handle());
          call.setPrevCallState(call.getCallState());
          boolean hasVideo = false;
          boolean hasAudio = false;
          // Only the first audio entry and the first video entry in the local media list are
          // applied, and later entries of the same type are skipped.
          for( Conversation.MediaInfo mediaInfoDetail : event.getLocalMediaInfoList() ) {
             if (!hasVideo && mediaInfoDetail.getMediaType() == 2 )
             {
                updateMediaStatus ( call, mediaInfoDetail.getMediaType(), mediaInfoDetail.getMediaDirection() );
                hasVideo = true;
             }
             else if (!hasAudio && mediaInfoDetail.getMediaType() == 1){
                updateMediaStatus ( call, mediaInfoDetail.getMediaType(), mediaInfoDetail.getMediaDirection() );
                hasAudio = true;
             }
          }// for
          
          // If the event had no video entry, video that was ACTIVE is set INACTIVE, since the loop
          // alone would leave it unchanged.
          if(call.getVideoMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE && !hasVideo)
             call.setVideoMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
          
          // Only local hold decides between ON_HOLD and CONFIRMED; remote hold is stored
          // separately.
          call.setCallState((event.getLocalHold()) ? ICallStateObserver.ECallStates.STATE_ON_HOLD : ICallStateObserver.ECallStates.STATE_CONFIRMED);
          call.setOnHold(event.getLocalHold());
          call.setRemoteHold(event.getRemoteHold());
      }
      
      @Override
      public void onNewConversationEvent(SipConversation conv, Conversation.ConversationEvents.NewConversationEvent event) {
         responseReceived = true;
         Log.d(LOG_TAG, "onNewConversation");
         Log.d(LOG_TAG, "event.getConversationType(): " + event.getConversationType());
         
         // The new conversation is taken as the conference leg, which cancel() depends on. Its
         // CallData starts in CALLING, is marked as a server conference, and is registered with
         // the manager only after media is configured.
         confConversation = conv;
         CallData call = new CallData(conv.handle(), factoryAddress, callMgr.getPushCallAccountId(conv));
         call.setCallState(ICallStateObserver.ECallStates.STATE_CALLING);
         call.setPrevCallState(ICallStateObserver.ECallStates.STATE_NULL);
         call.setDirection(0);
         call.setCallId(conv.handle());
         call.setAccountNickname(mNickName);
         call.setInServerConference(true); 
         
         conv.setMediaEnabled(2, true);
         
         Conversation.MediaInfo meidainfo = new Conversation.MediaInfo();
         Conversation.MediaEncryptionOptions mediaencryptionoptions = new Conversation.MediaEncryptionOptions();
         // Audio and video share this one encryption options object and both get direction 1. A
         // single media change request then applies both configurations.
         mediaencryptionoptions.setMediaEncryptionMode(2);
         
         meidainfo.setMediaEncryptionOptions(mediaencryptionoptions);
         meidainfo.setMediaDirection(1);
         meidainfo.setMediaType(1);

         conv.configureMedia(meidainfo);

         Conversation.MediaInfo meidainfo2 = new Conversation.MediaInfo();
         meidainfo2.setMediaEncryptionOptions(mediaencryptionoptions );
         meidainfo2.setMediaDirection(1);
         meidainfo2.setMediaType(2);

         conv.configureMedia(meidainfo2);

         conv.sendMediaChangeRequest();
         
         call.setAccountNickname(mNickName);
         callMgr.addCall(call, conv);
      }
      
      @Override
      public void onConversationStateChangedEvent(SipConversation conv, Conversation.ConversationEvents.ConversationStateChangedEvent event){
         responseReceived = true;
         int state = event.getConversationState();
         // 1040 is the state on which the conference leg is marked CONFIRMED and conversation1 is
         // added to the conference.
         if (state == 1040){
            CallData call = callMgr.getCall(conv.handle());
            call.setPrevCallState(call.getCallState());
            call.setCallState(ICallStateObserver.ECallStates.STATE_CONFIRMED);

            Log.d(LOG_TAG, "Adding call " + conversation1.handle() + " to the conference");
            conf.addToServerConference(conversation1.handle());
         }
      }
      
      @Override
      public void onTransferProgressEvent(SipConversation conv, Conversation.ConversationEvents.TransferProgressEvent event){
         responseReceived = true;
         try {
            Log.d(LOG_TAG, "onTransferProgressEvent");
            Log.d(LOG_TAG, "ResponseCode: " + event.getSipResponseCode());
            int progressEventType = event.getProgressEventType();
            Log.d(LOG_TAG, "ProgressEventType: " + progressEventType);
            
            Log.d(LOG_TAG, "conversation.handle(): " + conv.handle());
            
            // The first 1320 event adds conversation2 when a new conference is being built, and
            // any later 1320 sets addedSecondConv. For example, two 1320 events set addedFirstConv
            // and then addedSecondConv, which meets the completion check below.
            if (progressEventType == 1320) {
               if(!addedFirstConv){
                  addedFirstConv = true;
                  if (!addSingleCall){
                     Log.d(LOG_TAG, "Adding call " + conversation2.handle() + " to the conference");
                     conf.addToServerConference(conversation2.handle());
                  }       
               }
               else
                  addedSecondConv = true;
            }
            else if (progressEventType == 1340) {
               CallData call = callMgr.getCall(conv.handle());
               // A failure before the first add finishes reports failure, and ends the conference
               // leg when a new conference was being started. A later failure still reports
               // success, because at least one call was already joined.
               if (!addedFirstConv){
                  clean();
                  if (!addSingleCall)
                     conv.end();
                  fireFailureEvent(call, event.getSipResponseCode());
               }
               else {
                  clean();
                  fireSuccessEvent(call);
               }
            }
            
            // The join is finished when both adds have progressed, or, in single-call mode, when
            // an event's SIP response code equals SC_OK. Conference video for both legs starts
            // only if both had video when execute() ran.
            if ((addedFirstConv && addedSecondConv)||(addSingleCall && event.getSipResponseCode() == EStandardSipStatus.SC_OK.getCode())){
               if (bothHaveVideo){
                  callMgr.startConfVideoStream(conf.handle(), conversation1, conversation2);
               }
               
               CallData call = callMgr.getCall(conv.handle());
               clean();
               fireSuccessEvent(call);
            }
            
            
         } catch(Exception e){
            // Exceptions from any step are logged and not rethrown, so no failure event is fired
            // for them.
            Log.e(LOG_TAG, "exception: " + e.toString());
            e.printStackTrace();
         }
      }
   }
   
   @Override
   void clean() {
      // Only the handler is removed, and conf must be non-null here.
      callMgr.removeConversationListener(
            conf.getApi().getAccount(), handler);
   }
   
   public boolean isCancelInProgress(){
      return cancelInProgress;
   }
   
   public SipConference getConference(){
      return conf;
   }
}
