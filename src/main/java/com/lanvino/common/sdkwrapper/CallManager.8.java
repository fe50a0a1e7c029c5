package com.lanvino.common.sdkwrapper;
import android.os.Message;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.Accounts;
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.license.features.EFeature;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.telephony.event.CallFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.event.TelephonyFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.listener.CallFeatureListener;
import com.lanvino.common.sdkwrapper.telephony.listener.TelephonyFeatureListener;
import com.lanvino.common.sip.EStandardSipStatus;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.handler.SipAudioHandler;
import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.handler.SipVideoHandler;
import com.rendator.sdk.pb.Conversation;

/**
 * Bridges SDK audio, video and conversation events to call data and to ICallStateObserver
 * listeners. Call events post message 105 or 104 to managerHandler.
 */
public class CallManager implements IObservable<ICallManagerObserver>, SipAudioHandler, SipVideoHandler,  ISettingsObserver, IAccountsStateObserver 
{
    /**
     * These observers are notified on each call-state change. The listener classes below take this
     * delegate through their constructors.
     */
    private SyncObservableDelegate<ICallStateObserver> observers = new SyncObservableDelegate<ICallStateObserver>();
    private final ManagerHandler managerHandler;
    private Settings settings;
   
    private Conversation.ConversationStatistics currentConversationStats;
    
    /**
     * Reset to NONE whenever an outgoing-call listener is created.
     */
    private RingbackStatus ringbackStatus = RingbackStatus.NONE;
    private enum RingbackStatus {NONE, STARTED, STOPPED };

   
    /**
     * Listener for one outgoing call. Each result first signals that the feature is complete, then
     * posts 105 and notifies observers.
     */
    private class OutgoingCallFeatureListenerImpl implements TelephonyFeatureListener 
    {
        private final SyncObservableDelegate<ICallStateObserver> observers;
        
        OutgoingCallFeatureListenerImpl(SyncObservableDelegate<ICallStateObserver> observers)
        {
                this.observers = observers;
                // The constructor resets the outer ringback status, so creating a new outgoing
                // listener clears the state left by any earlier call.
                ringbackStatus = RingbackStatus.NONE;
        }

        @Override
        public void executionSuccess(TelephonyFeatureEvent event) 
        {
                Log.i("CallManager", "Outgoing call success");
                signalFeatureComplete();
                // A success event without a call only signals completion. No message is posted and
                // no observer is notified.
                if ( event.getCall() != null ) {
                        // 105: call established message for the manager handler
                        Message cMsg = managerHandler.obtainMessage( 105, event.getCall().getCallId(), 0 );
                        managerHandler.sendMessage( cMsg );
                        observers.notifyObservers( obs -> obs.onCallStateChange(event.getCall().getCallId()) );
                        fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Audio);
                        fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Video);
                }
        }

        @Override
        public void executionFailure(TelephonyFeatureEvent event) 
        {
                Log.i("CallManager", "Outgoing call failure");
                signalFeatureComplete();
                // Failure posts 105 and notifies before the call is removed, so observers can
                // still look up the call data by its id.
                Message cMsg = managerHandler.obtainMessage( 105, event.getCall().getCallId(), 0 );
                managerHandler.sendMessage( cMsg );
                observers.notifyObservers( obs -> obs.onCallStateChange(event.getCall().getCallId()) );
                removeCall (event.getCall().getCallId());
        }

        @Override
        public void executionProgress(TelephonyFeatureEvent event) 
        {
                Log.i( "CallManager", "OutListener executionProgress" );
                // Observers are notified and media status is fired for every progress event,
                // before the status code is examined.
                observers.notifyObservers( obs -> obs.onCallStateChange(event.getCall().getCallId()) );
                fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Audio);
                fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Video);
    
                // SC_OK posts 105 and SC_RINGING posts 104. Other codes only produce the
                // notifications above, apart from SC_TRYING.
                if (event.getStatusCode().intValue() == EStandardSipStatus.SC_OK.getCode()) {
                        Message msg = managerHandler.obtainMessage( 105, event.getCall().getCallId(), 0 );
                        managerHandler.sendMessage( msg );
                }
                else if (event.getStatusCode().intValue() == EStandardSipStatus.SC_RINGING.getCode())
                {
                        // start ringback (104) for outgoing, but only while audio is not already active
                        if ( event.getCall().getAudioMediaStatus()  != ICallStateObserver.EMediaStatus.ACTIVE )
                        {
                                Message cMsg = managerHandler.obtainMessage( 104, event.getCall().getCallId(), 0 );
                                managerHandler.sendMessage(cMsg);
                        }
                }
                else if (event.getStatusCode().intValue() == EStandardSipStatus.SC_TRYING.getCode())
                {
                        // only the observers are updated here
                        observers.notifyObservers( obs -> obs.onCallStateChange(event.getCall().getCallId()) );
                }
        }
    }; // OutgoingCallFeatureListenerImpl
    
    /**
     * Listener for a call that replaces another after a transfer request. call is the original
     * call, and holdCall decides whether the new call is put on hold.
     */
    private class IncomingTransferRequestFeatureListenerImpl implements TelephonyFeatureListener {
        private final SyncObservableDelegate<ICallStateObserver> observers;
        private boolean holdCall;
        private CallData call;
        
        IncomingTransferRequestFeatureListenerImpl(SyncObservableDelegate<ICallStateObserver> observers, CallData call, boolean holdCall){
                this.observers= observers;
                this.holdCall=holdCall;
                this.call = call;
        }
        
        /**
         * Must be called before the success event arrives to take effect, because executionSuccess
         * reads holdCall only once.
         */
        public void holdCallAfterConnected(){
                this.holdCall=true;
                return;
        }
        
        @Override
        public void executionSuccess(TelephonyFeatureEvent event) {
                Log.i("CallManager","IncomingTransferRequest success");
                signalFeatureComplete();
                
                //update observers
                if(event.getCall()!=null){
                        Message cMsg = managerHandler.obtainMessage( 105, event.getCall().getCallId(), 0);
                        managerHandler.sendMessage( cMsg);
                        
                        //put the replaced call on hold
                        if(holdCall){
                                Log.i("CallManager", "IncomingTransferRequest success, original call was held, putting the replaced call on hold");
                                CallFeatureListener listener = new CallFeatureListener(){
                                        @Override
                                        public void featureCompleted(CallFeatureEvent holdEvent) {
                                                Log.d("CallManager", "Hold feature completed");
                                                observers.notifyObservers( obs -> 
                                                {
                                                        obs.onCallStateChange(call.getCallId());
                                                        obs.onCallStateChange(event.getCall().getCallId());
                                                });
                                                fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Audio);
                                                fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Video);
                                        }
                        
                                        // If the new call ends during the hold, only observers are
                                        // notified. Media status is not fired.
                                        @Override
                                        public void callTerminated(CallFeatureEvent holdEvent) 
                                        {
                                                Log.d("CallManager", "Call being held terminated");
                                                observers.notifyObservers( obs -> 
                                                { 
                                                        obs.onCallStateChange(call.getCallId());
                                                        obs.onCallStateChange(event.getCall().getCallId());
                                                });
                                        }
                                };
                                // The hold is issued on the new call, not on the original call.
                                hold( event.getCall().getCallId(), listener);
                        }
                        else{
                                // Without a hold, both calls are refreshed right away, the new
                                // call first.
                                observers.notifyObservers( obs -> {
                                                                        obs.onCallStateChange(event.getCall().getCallId());
                                                                        obs.onCallStateChange(call.getCallId());
                                                                   });
                                fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Audio);
                                fireOnMediaStatusUpdated(event.getCall().getCallId(), ICallManagerObserver.EMediaType.Video);
                        }
                }
        }

        @Override
        public void executionFailure(TelephonyFeatureEvent event) {
                Log.i("CallManager","Transfer replaced call failure");
                signalFeatureComplete();
                // Both the original and the failed new call are refreshed, so the view stops
                // showing the transfer in progress.
                Message cMsg = managerHandler.obtainMessage( 105, event.getCall().getCallId(), 0 );
                managerHandler.sendMessage( cMsg );
                
                //update view of both calls
                observers.notifyObservers( obs -> {
                                                        obs.onCallStateChange(call.getCallId());
                                                        obs.onCallStateChange(event.getCall().getCallId());
                                                   });
        }

        @Override
        public void executionProgress(TelephonyFeatureEvent event) {
                observers.notifyObservers( obs -> obs.onCallStateChange(event.getCall().getCallId()) );
        }
        
    } //IncomingTransferRequestFeatureListenerImpl

    
    
    
    /*
     * This is a limited handler only for the global level events
     *
     */
    private class GlobalCallConversationHandler extends SipConversationHandler.SipConversationHandlerAdapter {

        // unused by global
        
        @Override
        public void onConversationMediaChangeRequestEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationMediaChangeRequestEvent event ) {}
        
        @Override
        public void onConversationStateChangeRequestEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationStateChangeRequestEvent event ) {}
        
        @Override
        public void onRedirectRequestEvent(SipConversation conversation, Conversation.ConversationEvents.RedirectRequestEvent event ) {}
         
        @Override
        public void onTransferRequestEvent(SipConversation conversation, Conversation.ConversationEvents.TransferRequestEvent event ){} 
        
        @Override
        public void onConversationMediaChangedEvent(SipConversation conversation,
                Conversation.ConversationEvents.ConversationMediaChangedEvent event) 
        {
                Log.d( "CallManager", "GlobalCallConversationHandler::onConversationMediaChangedEvent" );
                // Codec info is updated only when call data exists for the conversation. Otherwise
                // the event is logged and dropped.
                CallData cData = getCall( conversation );
                if ( cData == null ) {
                    Log.e("CallManager", "GlobalCallConversationHandler::onConversationMediaChangedEvent: absent call data at this conversation" );
                    return;
                }        
                updateCodecInfo  ( cData, event.getLocalMediaInfoList() );
        }
        

        @Override
        public void onConversationStateChangedEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationStateChangedEvent event) 
        {
                Log.d( "CallManager", "GlobalCallConversationHandler::onConversationStateChangedEvent" );

                // On state 1040 only message 105 is posted. On 1020, message 104 is posted unless
                // audio is already ACTIVE.
                if (event.getConversationState() == 1040 )
                {
                        Message cMsg = managerHandler.obtainMessage( 105, conversation.handle(), 0 );
                        managerHandler.sendMessage( cMsg );
                }
                else if (event.getConversationState() == 1020)
                {
                        CallData cData = getCall( conversation );
                        // When no call data is stored, a temporary object in STATE_EARLY is built
                        // only to read its audio status and id. It is not stored by this method.
                        if (null==cData) {
                                cData = new CallData( conversation.handle(), event.getRemoteAddress(), event.getRemoteDisplayName(), getPushCallAccountId( conversation ) );
                                cData.setCallState( ICallStateObserver.ECallStates.STATE_EARLY );
                        }
                        if ( cData.getAudioMediaStatus()  != ICallStateObserver.EMediaStatus.ACTIVE )
                        {
                                Message cMsg = managerHandler.obtainMessage( 104, cData.getCallId(), 0 );
                                managerHandler.sendMessage(cMsg);
                        }
                }
                return;
        }

        @Override
        public void onConversationEndedEvent(SipConversation conversation,
                 Conversation.ConversationEvents.ConversationEndedEvent event) 
        {
                Log.d( "CallManager", "GlobalCallConversationHandler::onConversationEndedEvent" );
                // The statistics are cleared on any ended conversation, so a later read yields
                // null until new statistics arrive.
                currentConversationStats = null;
                Message cMsg = managerHandler.obtainMessage( 105, conversation.handle(), 0 );
                managerHandler.sendMessage( cMsg );
        }
    }
    
    
    
    
    /*
     * This handler handles events for default, non-conference conversations
     *
     */
    private class DefaultCallConversationHandler extends SipConversationHandler.SipConversationHandlerAdapter {

        private final Account account;
                
        /**
         * Bound to one account, whose nickname is copied onto call data for its conversations.
         */
        DefaultCallConversationHandler( Account account )
        {
            this.account = account;
        }
        
        @Override
        public void onNewConversationEvent(SipConversation conversation, Conversation.ConversationEvents.NewConversationEvent event) {
            Log.d("CallManager", "DefaultCallConversationHandler::onNewConversationEvent, conversationType : " + event.getConversationType());
            CallData cData = getCall( conversation );
            // types 1200 and 1230 are handled as incoming calls
            if ( event.getConversationType() != 1200 && event.getConversationType() != 1230 )
            {
                if ( cData != null ) 
                {
                    cData.setAccountNickname( account.getNickname() );
                    // For type 1210 with a tunnel config of tunnel type 1, the tunnel session id
                    // is copied onto the call data. Any other tunnel setting leaves the session id
                    // unset.
                    if ( event.getConversationType() == 1210 )
                    {
                        SipAccount sdkAcc = conversation.getApi().getAccount();
                        if ( sdkAcc.getSettings().getTunnelConfig() != null )
                        {
                            if ( sdkAcc.getSettings().getTunnelConfig().getTunnelType() == 1 )
                            {
                                String stId = sdkAcc.getSettings().getTunnelConfig().getStrettoTunnelSessionID();
                                Log.d( "CallManager", "Public push call, sessionid = " + stId );
                                cData.setSessionId(  stId );
                            }
                        }
                    }
                }
            }
            else
            {
                onIncomingCall( account, conversation, event );
            }
        }
        

        
        @Override
        public void onConversationMediaChangeRequestEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationMediaChangeRequestEvent event) 
        {
            Log.d("CallManager", "DefaultCallConversationHandler::onConversationMediaChangeRequestEvent");
            // The handle is taken before the lookup, only for the log message.
            int uID = conversation.handle();
            CallData cData = getCall( conversation );
            if ( cData == null ) 
            {
                Log.e("CallManager", "onConversationMediaChangeRequestEvent: no call data available for conversation handle : "+uID);
                return;
            }
            
            // Video is enabled or disabled before accepting, so the accepted media reflects
            // isVideoEnabled for this conversation whatever the remote side requested.
            conversation.setMediaEnabled (2, isVideoEnabled(conversation));
            conversation.accept();

            // note the status of the first remote video (2) and audio (1) track;
            // a missing track means that media is inactive
            int vStatus = 0;    
            int aStatus = 0;
            for ( Conversation.MediaInfo minfo : event.getRemoteMediaInfoList() )
            {
                // Only the first track of each type is used, and later tracks of that type are
                // skipped. The continue keeps a video entry from reaching the audio check.
                if ( vStatus == 0 && minfo.getMediaType() == 2 )
                {
                    updateMediaStatus( cData, minfo.getMediaType(), minfo.getMediaDirection() );
                    vStatus = 1;
                    continue;
                }
                if ( aStatus == 0 && minfo.getMediaType() == 1 )
                {
                    // The state is read before updateMediaStatus, so setPrevCallState records the
                    // value from before any change this event makes.
                    ICallStateObserver.ECallStates origCallState = cData.getCallState();
                    updateMediaStatus( cData, minfo.getMediaType(), minfo.getMediaDirection() );
                    // The directions map to remote hold as follows: 2 or 4 sets it, and 1 or 3
                    // clears it. Any other direction leaves the flag as it was.
                    if ( minfo.getMediaDirection() == 2 || minfo.getMediaDirection() == 4 )
                    {
                        cData.setRemoteHold(true);
                    }
                    else if ( minfo.getMediaDirection() == 3 || minfo.getMediaDirection() == 1 )
                    {
                        cData.setRemoteHold(false);
                    }
                    // record the call state from before this media change
                    cData.setPrevCallState(origCallState);
                    aStatus = 1;
                }
            }
            // When the request has no remote track of a type, an ACTIVE status for that type drops
            // to INACTIVE.
            if ( vStatus == 0 && cData.getVideoMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE )
            {
                cData.setVideoMediaStatus( ICallStateObserver.EMediaStatus.INACTIVE );
            }
            if ( aStatus == 0 && cData.getAudioMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE )
            {
                cData.setAudioMediaStatus( ICallStateObserver.EMediaStatus.INACTIVE );
            }

            // Both media types are always fired, even if only one changed, and this happens before
            // the call-state notification.
            fireOnMediaStatusUpdated(cData.getCallId(), ICallManagerObserver.EMediaType.Audio);
            fireOnMediaStatusUpdated(cData.getCallId(), ICallManagerObserver.EMediaType.Video);
            observers.notifyObservers( obs -> obs.onCallStateChange(cData.getCallId()) );
        }
        


        @Override
        public void onConversationMediaChangedEvent(final SipConversation conversation, final Conversation.ConversationEvents.ConversationMediaChangedEvent event) 
        {
            Log.d( "CallManager", "DefaultCallConversationHandler::onConversationMediaChangedEvent" );
            CallData cData = getCall( conversation );
            if ( cData == null ) 
            {
                Log.e("CallManager", "onConversationMediaChangedEvent: no call data available for conversation handle : " + conversation.handle() );
                return;
            }
            
            updateCodecInfo  ( cData, event.getLocalMediaInfoList() );
            
            //evaluate crypto
            boolean isAEncrypted = false;
            boolean isVEncrypted = false;
            
            //whether a local video / audio track was found
            int vStatus = 0;    
            int aStatus = 0;
            
            for ( final Conversation.MediaInfo minfo : event.getLocalMediaInfoList() )
            {
                if ( vStatus == 0 && minfo.getMediaType() == 2 )
                {
                    updateMediaStatus( cData, minfo.getMediaType(), minfo.getMediaDirection() );
                    vStatus = 1;
                    if(minfo.getMediaEncryptionOptions().getMediaEncryptionMode() != 1)
                    {
                        isVEncrypted = true;
                    }
                }
                
                else if ( aStatus == 0 && minfo.getMediaType() == 1 )
                {
                    final ICallStateObserver.EMediaStatus audioMediaStatus = cData.getAudioMediaStatus();
                    final ICallStateObserver.ECallStates origCallState = cData.getCallState();
                    updateMediaStatus( cData, minfo.getMediaType(), minfo.getMediaDirection() );
                    // The audio status is read before updateMediaStatus changes it, so that local
                    // hold only moves the call to STATE_ON_HOLD when audio was ACTIVE or
                    // ACTIVE_HOLD before this event.
                    if ( (audioMediaStatus == ICallStateObserver.EMediaStatus.ACTIVE || ( audioMediaStatus == ICallStateObserver.EMediaStatus.ACTIVE_HOLD)) && event.getLocalHold() )
                    {
                        cData.setCallState(ICallStateObserver.ECallStates.STATE_ON_HOLD);
                        cData.setOnHold(true);
                    }
                    
                    // Directions 1 and 3 clear the hold flag but leave the call state alone.
                    // Directions 2 and 4 set both the flag and STATE_ON_HOLD, even when the event
                    // reports no local hold.
                    if( minfo.getMediaDirection() == 1 || minfo.getMediaDirection() == 3)
                    {
                        cData.setOnHold(false);
                    }
                    else if ( minfo.getMediaDirection() == 4 || minfo.getMediaDirection() == 2)
                    {
                        cData.setCallState(ICallStateObserver.ECallStates.STATE_ON_HOLD);
                        cData.setOnHold(true);
                    }
                    // record the call state from before this media change
                    cData.setPrevCallState(origCallState);
                    aStatus = 1;
                    if(minfo.getMediaEncryptionOptions().getMediaEncryptionMode() != 1)
                    {
                        Log.i( "CallManager", "onConversationMediaChangedEvent local ENCRYPTED " );
                        isAEncrypted = true;
                    }
                }
            }
            
            // an unencrypted remote track clears the local encryption flag
            for( final Conversation.MediaInfo remote : event.getRemoteMediaInfoList() )
            {
                if(remote.getMediaType() == 2)
                {
                    if(remote.getMediaDirection() == 1)
                    {
                        if(remote.getMediaEncryptionOptions().getMediaEncryptionMode() != 1)
                        {
                            Log.i( "CallManager", "remote video ENCRYPTED - comfirmed " );
                        }
                        else
                        {
                            Log.i( "CallManager", "remote video NONE ENCRYPTED " );
                            isVEncrypted = false;
                        }
                    }
                }
                else if( remote.getMediaType() == 1)
                {
                    if(remote.getMediaEncryptionOptions().getMediaEncryptionMode() != 1)
                    {
                        Log.i( "CallManager", "remote audio ENCRYPTED - comfirmed" );
                    }
                    else
                    {
                        Log.i( "CallManager", "remote audio NONE ENCRYPTED" );
                        isAEncrypted = false;
                    }
                }

            }
            
            
            // A type that has no local track this time is moved from ACTIVE to INACTIVE. Other
            // statuses are left unchanged.
            if ( vStatus == 0 && cData.getVideoMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE )
            {
                cData.setVideoMediaStatus( ICallStateObserver.EMediaStatus.INACTIVE );
            }
            if ( aStatus == 0 && cData.getAudioMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE )
            {
                cData.setAudioMediaStatus( ICallStateObserver.EMediaStatus.INACTIVE );
            }
            
            // The encryption flags are stored only when the local list had a track of that type.
            // Otherwise the value from an earlier event is kept.
            if(aStatus !=0)
            {
                cData.setIsAudioEncrypted(isAEncrypted);
            }
            if(vStatus !=0)
            {
                cData.setIsVideoEncrypted(isVEncrypted);
            }
            
            // remote hold is taken from the event whether or not the media has changed
            cData.setRemoteHold(event.getRemoteHold());

            fireOnMediaStatusUpdated(cData.getCallId(), ICallManagerObserver.EMediaType.Audio);
            fireOnMediaStatusUpdated(cData.getCallId(), ICallManagerObserver.EMediaType.Video);

            observers.notifyObservers( obs -> obs.onCallStateChange(cData.getCallId()) );
        }



        @Override
        public void onConversationStateChangedEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationStateChangedEvent event) 
        {
            Log.d( "CallManager", "DefaultCallConversationHandler::onConversationStateChangedEvent" );
            
            // The whole update runs inside the notify lambda, so the status code, the statistics
            // refresh and the state change run once for each registered observer, and each pass
            // reads the previous state left by the pass before. With no observers, none of it runs
            // and the call state is never written. The return only skips the current observer.
            observers.notifyObservers( observer -> {
                    CallData cData = getCall(conversation);
                    if(cData==null){
                            Log.e("CallManager", "onConversationStateChangedEvent: no call data available for conversation handle : "+conversation.handle());
                            return;
                    }
                    
                    if ( event.getConversationState() == 1040 )
                    {
                        cData.setStatusCode( EStandardSipStatus.SC_OK.getCode() );
                        
                        // Statistics are refreshed only on the 1040 state, with all three options
                        // set to true.
                        conversation.refreshConversationStatistics( true, true, true );
                    }
                    else if( event.getConversationState() == 1020 )
                    {
                        cData.setStatusCode( EStandardSipStatus.SC_RINGING.getCode() );
                    }
                    
                    // TypeMapping maps every conversation state, so the call state is written even
                    // for states other than 1040 and 1020.
                    ICallStateObserver.ECallStates callState = TypeMapping.mapCallState( event.getConversationState() );
                    // The previous state is overwritten only when the mapped state differs, so a
                    // repeated event with the same state keeps the earlier previous state instead
                    // of making both fields equal.
                    if(cData.getCallState()!=callState){
                            cData.setPrevCallState(cData.getCallState());
                    }
                    cData.setCallState( callState );
                    observer.onCallStateChange(cData.getCallId());
            });
        
        }



        @Override
        public void onConversationStateChangeRequestEvent(SipConversation conversation,
                 Conversation.ConversationEvents.ConversationStateChangeRequestEvent event) 
        {
            Log.d( "CallManager", "DefaultCallConversationHandler::onConversationStateChangeRequestEvent" );
            SdkLog.logArgs( event );

            CallData cData = getCall( conversation );
            // Video needs both the licensed feature and the global setting. Only then is the
            // per-account setting consulted.
            boolean enableVideo = checkFeature( EFeature.Video ) && settings.getBool( ESetting.VideoEnabled );
            
            // video follows the account setting only when allowed globally and the call is not in a conference
            if ( enableVideo && cData != null && !cData.getInConference() )
            {
                // The account is looked up from the SDK account of this conversation. Its
                // per-account VideoEnabled value decides the video track.
                Account ac = Accounts.get( getContext() ).getAccount( AccountsFilter.FROM_SDK_SIP_ACCOUNT(conversation.getApi().getAccount()) );
                conversation.setMediaEnabled(2, ac.getBool(EAccountSetting.VideoEnabled));
            }
            else
            {
                conversation.setMediaEnabled(2, false);
            }
            
            // The request is always accepted, whether or not call data exists, once video has been
            // set.
            conversation.accept();
        }

        
    } //DefaultCallConversationHandler

}
