/*
 * Takes every call out of a conference, one call at a time, and puts back on hold the calls that
 * were held before they joined. canExecute() and execute() each take a snapshot of the manager's
 * call list, which getCurrentCall() walks with currentPosition, skipping calls that have no
 * conversation. splitFromConference() clears each call's conference flag. For a call flagged as
 * held before the conference but not held now, it registers the handler, sends hold and returns
 * true, which pauses the walk. The handler resumes the walk when that conversation reports a media
 * change or ends, and success fires once the list runs out.
 */
package com.lanvino.common.sdkwrapper.telephony.features;

import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.telephony.filter.HoldFeatureFilter;
import com.lanvino.common.sdkwrapper.telephony.listener.SipCallListener;
import com.lanvino.common.sip.EStandardSipStatus;
import com.lanvino.common.util.Log;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.pb.Conversation;

import java.util.List;

public class SplitFeature extends BaseTelephonyFeature {
   private final String LOG_TAG = "SplitFeature";

   private CallConversationHandler handler;
   private CallData currentCall;
   private SipConversation currentConversation;
   /**
    * Snapshot of the manager's calls and the index of the next entry to visit. currentCall and
    * currentConversation hold the entry returned last.
    */
   private List<CallData> cachedList;
   private int currentPosition;
   

   public SplitFeature(CallManager callMgr) {
      super(callMgr, -1);
   }

   @Override
   public boolean canExecute() {
      // Needs at least two calls, each CONFIRMED or ON_HOLD; an empty list or a list with one call
      // returns false.
      cachedList = callMgr.getCalls();
      if(cachedList.size()<2)
         return false;
      for(CallData i: cachedList)
         if((i.getCallState()!=ICallStateObserver.ECallStates.STATE_CONFIRMED)&&(i.getCallState()!=ICallStateObserver.ECallStates.STATE_ON_HOLD))
            return false;
      currentPosition=0;
      return true;
   }
   
   @Override
   public void execute() throws Exception {
      Log.d(LOG_TAG, "execute()");
      
      // The list is fetched again instead of reusing canExecute()'s snapshot, and the index
      // restarts at zero.
      cachedList = callMgr.getCalls();
      
      currentPosition=0;
      if(cachedList.size()<2)
         throw new Exception("Not enough calls to initiate Split");
      
      // Also loads the first call that has a conversation; null means no call had one.
      if(getCurrentCall()==null)
         throw new Exception("Invalid call state for Split");
      
      handler = new CallConversationHandler();
      
      // Loops until a hold is sent, after which the handler continues, or until the list is used
      // up. With three calls where only the second needs hold, call 1 returns false, call 2 is
      // loaded and returns true, and the loop breaks.
      while(true){
         if(splitFromConference())
             break;
         else if(getCurrentCall()==null){
            fireSuccessEvent(null);
            Log.d(LOG_TAG, "execute() Split success");
            break;
         }
      }
   }
   
   /**
    * Advances currentPosition and returns the next call, recursing past calls without a
    * conversation. Returns null at the end of the list; currentCall is also cleared when the last
    * entry has no conversation.
    */
   private CallData getCurrentCall(){
      if(currentPosition == cachedList.size())
         return null;
      currentCall = cachedList.get(currentPosition);
      currentConversation = callMgr.getConversation(currentCall.getCallId());
      currentPosition++;
      if(currentConversation == null){
         if(currentPosition!=cachedList.size())
            return getCurrentCall();
         else
            currentCall = null;
      }
      return currentCall;
   }
   
   private class CallConversationHandler extends SipCallListener {

      @Override
      public void onConversationEndedEvent(SipConversation conv,
            Conversation.ConversationEvents.ConversationEndedEvent event) {
         responseReceived = true;
         CallData call = callMgr.getCall(conv.handle());
         if(call != null){
             call.setCallState(ICallStateObserver.ECallStates.STATE_DISCONNECTED);
             call.setStatusCode(EStandardSipStatus.SC_OK.getCode());
             call.setStatusText(event.getSignallingEndReason());
          }
         // Only the conversation the split is waiting on moves the walk forward. clean() runs
         // before getCurrentCall() because clean() reads currentConversation, which
         // getCurrentCall() replaces.
         if(currentConversation.handle()==conv.handle()){
            clean();
            if(getCurrentCall()!=null){
               fireProgressEvent(call, 0);
               while(true){
                     if(splitFromConference())
                         return;
                     else if(getCurrentCall()==null){
                        Log.d(LOG_TAG, "Success");
                        fireSuccessEvent(null);
                        break;
                     }
                  }
            }
            else{
               Log.d(LOG_TAG, "Success");
               fireSuccessEvent(call);
            }
         }
      }
      
      @Override
      public void onConversationMediaChangedEvent(SipConversation conv, Conversation.ConversationEvents.ConversationMediaChangedEvent event) {
         responseReceived = true;
         CallData call = callMgr.getCall(conv.handle());
         // Local hold sets ON_HOLD with both media INACTIVE. Otherwise the state becomes
         // CONFIRMED, and media is INACTIVE only under remote hold.
         if (event.getLocalHold()) {
           call.setAudioMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
           call.setVideoMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
           call.setPrevCallState(call.getCallState());
           call.setCallState(ICallStateObserver.ECallStates.STATE_ON_HOLD);
         } else {
            if (event.getRemoteHold()) {
                call.setAudioMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
                call.setVideoMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
            } else {
                call.setAudioMediaStatus(ICallStateObserver.EMediaStatus.ACTIVE);
                call.setVideoMediaStatus(ICallStateObserver.EMediaStatus.ACTIVE);
            }
            call.setPrevCallState(call.getCallState());
            call.setCallState(ICallStateObserver.ECallStates.STATE_CONFIRMED);  
         }   
         call.setOnHold(event.getLocalHold());
         call.setRemoteHold(event.getRemoteHold());
         
         if(currentConversation.handle()==conv.handle()){
            clean();
            if(getCurrentCall()!=null){
               fireProgressEvent(call, 0);
               while(true){
                     if(splitFromConference())
                         return;
                     else if(getCurrentCall()==null){
                        Log.d(LOG_TAG, "Success");
                        fireSuccessEvent(null);
                        break;
                     }
                  }
            }
            else{
               Log.d(LOG_TAG, "Success");
               fireSuccessEvent(call);
            }
         }
      }
   }
   
   @Override
   void clean() {
      callMgr.removeConversationListener(currentConversation.getApi().getAccount(), handler);
   }
   
   private boolean splitFromConference(){
      Log.d(LOG_TAG, "splitFromConference()");
      
      currentCall.setInConference(false);
      
      // Only a call that is not on hold now but is flagged as held before the conference gets a
      // hold. The flag is cleared so the call is not held twice.
      if (!currentCall.getOnHold()){
         if(currentCall.getPreConfHold()){
            //Pass the call for holding
            callMgr.advisePlayerOnHoldPrepStart();
            // The listener, filtered to this conversation, is added before hold() so the media
            // change that follows reaches the handler.
            callMgr.addConversationListener(
                  currentConversation.getApi().getAccount(),
                  handler, new HoldFeatureFilter(currentConversation.handle()));
            currentConversation.hold();
            currentCall.setPreConfHold(false);
            callMgr.advisePlayerOnHoldStart(currentConversation);
            Log.d(LOG_TAG, "splitFromConference(), holding call" + currentConversation.handle());
            return true;
         }
         else {
            Log.d(LOG_TAG, "splitFromConference(), call was held earlier " + currentConversation.handle());
         }
      }
      else {
         Log.d(LOG_TAG, "splitFromConference(), call held already " + currentConversation.handle());
      }
      return false;
   }
   
}
