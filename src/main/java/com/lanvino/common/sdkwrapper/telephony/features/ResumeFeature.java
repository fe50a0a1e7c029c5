/*
 * Takes a held call off hold and reports the outcome as a feature event. execute refuses when a
 * different call is active, unless this call is in a conference. Otherwise it reapplies video
 * enablement and codecs, attaches a listener filtered to this conversation and unholds it. The
 * first media-change or end event updates the CallData, removes the listener and fires success.
 */
package com.lanvino.common.sdkwrapper.telephony.features;

import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.telephony.filter.HoldFeatureFilter;
import com.lanvino.common.sdkwrapper.telephony.listener.SipCallListener;
import com.lanvino.common.sip.EStandardSipStatus;
import com.lanvino.common.util.Log;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.pb.Conversation.ConversationEvents.ConversationEndedEvent;
import com.rendator.sdk.pb.Conversation.ConversationEvents.ConversationMediaChangedEvent;
import com.rendator.sdk.pb.Conversation.MediaInfo;

public class ResumeFeature extends BaseTelephonyFeature{

	private final String							LOG_TAG	= "ResumeFeature";
	private CallConversationHandler					handler;
	private SipConversation 						conversation; 

	public ResumeFeature(CallManager callMgr, SipConversation conversation) {
		// callId is fixed to the existing conversation's handle, since no new conversation is
		// created.
		super(callMgr, conversation.handle());
		this.conversation = conversation;
	}


	@Override
	public void execute() throws Exception {
		Log.d(LOG_TAG, "execute()");
		CallData activeCall = callMgr.getActiveCall();
		CallData call = callMgr.getCall(conversation.handle());
		// Calls in a conference skip the active-call check. Otherwise a failure carrying the other
		// active call and code 599 is fired, and nothing is sent to the SDK.
		if(!call.getInConference()){
			if ((activeCall != null) && (activeCall.getCallId() != call.getCallId())){
				Log.d(LOG_TAG, "Resume failure since there is already an active call " + activeCall.getCallId());
				fireFailureEvent(activeCall, 599);
				return;
			}
		}
		// Video is re-enabled or disabled from CallManager's current view of the conversation
		// before unholding.
		boolean videoEnabled = callMgr.isVideoEnabled(conversation);
		conversation.setMediaEnabled(2, videoEnabled);
		callMgr.configureCodecs(conversation);
		handler = new CallConversationHandler();
		// The listener is attached before unhold() so the resulting media event is not missed.
		callMgr.addConversationListener(conversation.getApi().getAccount(), handler, new HoldFeatureFilter(conversation.handle()));
		conversation.unhold();
		callMgr.advisePlayerOnHoldStop(conversation);
		Log.d(LOG_TAG, "execute(), resuming call" + conversation.handle());
	}


	private class CallConversationHandler extends SipCallListener {


		@Override
		public void onConversationMediaChangedEvent(SipConversation conversation, ConversationMediaChangedEvent event){
			responseReceived = true;
			CallData call = callMgr.getCall(conversation.handle());
			// The previous state is saved before setCallState below replaces it.
			call.setPrevCallState(call.getCallState());
			boolean videoEnabled = false;
			boolean audioEnabled = false;
			for (MediaInfo mediaInfo : event.getLocalMediaInfoList()){
				// Only the first local entry of each media type updates the status, through
				// updateMediaStatus.
				if (videoEnabled == false && mediaInfo.getMediaType() == 2){
					videoEnabled = true;
					updateMediaStatus(call, mediaInfo.getMediaType(), mediaInfo.getMediaDirection());
				}
				else if (audioEnabled == false && mediaInfo.getMediaType() == 1){
					audioEnabled = true;
					updateMediaStatus(call, mediaInfo.getMediaType(), mediaInfo.getMediaDirection());
				}					
			}
			// Video that was active but has no local entry in this event is turned INACTIVE.
			if (call.getVideoMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE && !videoEnabled)
				call.setVideoMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);

			// If the event still reports a local hold, the call is left in STATE_ON_HOLD instead
			// of STATE_CONFIRMED.
			call.setCallState(event.getLocalHold() ? ECallStates.STATE_ON_HOLD : ECallStates.STATE_CONFIRMED);
			call.setRemoteHold(event.getRemoteHold());
			call.setOnHold(event.getLocalHold());

			clean();

			Log.d(LOG_TAG,"Success");
			fireSuccessEvent(call);
		}


		@Override
		public void onConversationEndedEvent(SipConversation conversation, ConversationEndedEvent event) {
			responseReceived = true;

			// Proceed as if the call was resumed successfully.
			CallData call = callMgr.getCall(conversation.handle());

			// An end during resume is still treated as success with status SC_OK. If the call is
			// no longer registered, only clean() and the success event run.
			if(call != null){
				call.setCallState(ECallStates.STATE_DISCONNECTED);
				call.setStatusCode(EStandardSipStatus.SC_OK.getCode());
				call.setStatusText(event.getSignallingEndReason());
			}

			clean();

			Log.d(LOG_TAG,"Success, call hung up by remote end");
			fireSuccessEvent(call);
		}
	}

	private void updateMediaStatus(CallData call, int mediaType, int mediaDir){
		// TODO: CHECK IF MEDIA STATUS IS SPLIT IN TWO CALLBACKS WHENEVER MEDIA DIRECTION / TYPE CHANGES
		// TODO: CREATE A NEW MEDIA STATUS TYPE FOR THIS STATE AS WELL?
		boolean mediaOn = (mediaDir == 1);
		// Example: direction 1 on type 1 makes audio ACTIVE; direction 3 on type 2 makes video
		// INACTIVE.
		boolean mediaOff = (mediaDir == 0 || mediaDir == 2 || mediaDir == 3 || mediaDir == 4);

		// other directions leave the media status unchanged
		if (mediaOn){
			if (mediaType == 1){
				call.setAudioMediaStatus(ICallStateObserver.EMediaStatus.ACTIVE);
			} else if (mediaType == 2){
				call.setVideoMediaStatus(ICallStateObserver.EMediaStatus.ACTIVE);
			}
		} else if (mediaOff) {
			if (mediaType == 1){
				call.setAudioMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
			} else if (mediaType == 2){
				call.setVideoMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
			}
		}

	}

	@Override
	void clean() {
		// Only detaches the listener; unlike the outgoing feature, it never ends the conversation.
		callMgr.removeConversationListener(conversation.getApi().getAccount(), handler);
	}


    @Override
    public boolean canExecute() {
        // Resume is allowed only for a registered call that is locally on hold, not force-held and
        // not disconnected.
        CallData call = callMgr.getCall(conversation.handle());
        return call != null && call.getOnHold() && !call.getForcedHold() &&
                call.getCallState() != ICallStateObserver.ECallStates.STATE_DISCONNECTED;
    }
}
