/*
 * Places an outgoing SIP call through the rendator SDK and turns that conversation's events into
 * updates on a shared CallData plus progress, success and failure events. setSipAccount must run
 * before execute: it creates the conversation, takes its handle as callId, builds the CallData and
 * registers both with CallManager. execute then attaches a listener filtered to that handle,
 * configures audio and video media, adds the destination and starts the call. The inner handler
 * updates the CallData as events arrive, and clean() detaches it once the call is confirmed, ends
 * or gets a hangup request. The cancelInProgress and isRedirected flags are shared between the
 * outer methods and the handler.
 */
package com.lanvino.common.sdkwrapper.telephony.features;

import android.content.Context;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.observers.ICallStateObserver.EMediaStatus;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallData.ECallType;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.CallManager.DialData;
import com.lanvino.common.sdkwrapper.MediaEncryption;
import com.lanvino.common.sdkwrapper.telephony.filter.OutgoingCallFilter;
import com.lanvino.common.sdkwrapper.telephony.listener.SipCallListener;
import com.lanvino.common.sip.EStandardSipStatus;
import com.lanvino.common.util.Log;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.SipConversationApi;
import com.rendator.sdk.pb.Account.SipHeader;
import com.rendator.sdk.pb.Conversation.ConversationEvents.ConversationAdornmentEvent;
import com.rendator.sdk.pb.Conversation.ConversationEvents.ConversationEndedEvent;
import com.rendator.sdk.pb.Conversation.ConversationEvents.ConversationMediaChangedEvent;
import com.rendator.sdk.pb.Conversation.ConversationEvents.ConversationStateChangeRequestEvent;
import com.rendator.sdk.pb.Conversation.ConversationEvents.ConversationStateChangedEvent;
import com.rendator.sdk.pb.Conversation.ConversationEvents.HangupRequestEvent;
import com.rendator.sdk.pb.Conversation.ConversationEvents.RedirectRequestEvent;
import com.rendator.sdk.pb.Conversation.MediaInfo;

import java.util.ArrayList;
import java.util.Collection;

public class OutgoingCallFeature extends BaseTelephonyFeature{

	private final String							LOG_TAG			= "OutgoingCallFeature";
	/**
	 * Display name given to the call when the destination contains the grab-call URI of the first
	 * configured account.
	 */
	private final String							CALL_GRABBER	= "Call Grabber";

	/**
	 * Stays null until setSipAccount runs, which is why getCallId checks it before reading the
	 * handle.
	 */
	private SipConversation 						conversation;
	private CallConversationHandler					handler;
	private SipAccount 								sipAccount;
	protected CallData								callData;
	/**
	 * This field, not dialData.callType, is what setSipAccount writes into CallData; it stays
	 * Generic unless something assigns it.
	 */
	protected ECallType								callType	= ECallType.Generic;

	private String									nickName;
	private EEncryptAudio							type;
	private final MediaEncryption					mMediaEncryption;
	private String									destinationUri;
	private boolean									offerVideo;
	/**
	 * Set once by cancel(). It turns repeat cancels into no-ops and lets the ended handler swap an
	 * SDK code of 0 for SC_REQUEST_TERMINATED.
	 */
	private boolean 								cancelInProgress;
	/**
	 * Set by the redirect handler. Once it is true, later state changes stop overwriting the
	 * remote URI and display name taken from the redirect target.
	 */
	private boolean 								isRedirected;


	public OutgoingCallFeature(CallManager callMgr, String nickName, String destinationUri,
					EEncryptAudio type, boolean offerVideo, MediaEncryption mediaEncryption) {
		// callId is -1 until setSipAccount assigns it the conversation handle.
		super(callMgr, -1);
		this.destinationUri = destinationUri;
		this.nickName = nickName;
		this.type = type;
		this.offerVideo = offerVideo;
		mMediaEncryption = mediaEncryption;
		cancelInProgress = false;
		isRedirected = false;
	}

	public void setSipAccount(SipAccount sipAccount, DialData dialData, int requestId, Context context) {
		ECallType eCallType = dialData.callType;

		this.sipAccount = sipAccount;
		// The new conversation's handle becomes both callId and the CallData id, and every later
		// getCall lookup uses it.
		conversation = SipConversationApi.get(sipAccount).newConversation();
		callId = conversation.handle();
		// Anonymous mode has to be set here, before execute starts the conversation.
		if (Settings.get(context).getBool(ESetting.HideMyNumber))
			conversation.setAnonymousMode(true);

		callData = new CallData(conversation.handle(), destinationUri, callMgr.getPushCallAccountId(conversation));
		callData.setDirection(0);
		// dialData.callType is used only for this check: pull calls are kept out of the call log.
		if (eCallType == ECallType.PullCall) {
			callData.setToWriteLog(false);
		}
		
		callData.setCallType(callType);
		callData.setAccountNickname(nickName);
		callData.setCallState(ICallStateObserver.ECallStates.STATE_NULL);
		callData.setPrevCallState(ICallStateObserver.ECallStates.STATE_NULL);

		// Only the first account is consulted, whichever sipAccount places the call. The label
		// applies only when both the grab URI and the destination are non-empty and the
		// destination contains the grab URI.
		if (BriaGraph.INSTANCE.getAccounts().getAccounts().size() > 0) {
			Account account = BriaGraph.INSTANCE.getAccounts().getAccounts().get(0);
			String callGrabberUri = account.getStr(EAccountSetting.GenbandAccGrabCallSipUri);
			if (!TextUtils.isEmpty(callGrabberUri) && !TextUtils.isEmpty(destinationUri) && destinationUri.contains(callGrabberUri)) {
				callData.setContactDisplayName(CALL_GRABBER);
			}
		}
		
		callData.setVideoLocalInited(offerVideo);
		callData.setCollabUrl(dialData.collabUrl);
		callData.setHostedCollab(dialData.isHostedCollab);
		callData.setVccsCall(dialData.isVccs);
		
		// Registering here is what lets execute and the handler find this CallData through
		// callMgr.getCall(handle).
		callMgr.addCall(callData, conversation);
	}

	@Override
	public void execute() throws Exception {
		Log.d(LOG_TAG, "execute()");
		// The listener is attached before start() so that no early event for this handle is
		// missed; the filter limits it to this conversation.
		handler = new CallConversationHandler();
		callMgr.addConversationListener(sipAccount, handler, new OutgoingCallFilter(conversation.handle()));

		MediaInfo audioInfo = new MediaInfo();
		audioInfo.setMediaDirection(1);
		audioInfo.setMediaType(1);
		mMediaEncryption.applyEncryptionMode(sipAccount, audioInfo);
		// The encryption mode is applied to each media entry before it is configured; best-effort
		// encryption is switched on only when type is BestEffort.
		conversation.setBestEffortMediaEncryption(type == EEncryptAudio.BestEffort);
		conversation.configureMedia(audioInfo);
		MediaInfo videoInfo = new MediaInfo();
		videoInfo.setMediaDirection(1);
		videoInfo.setMediaType(2);
		mMediaEncryption.applyEncryptionMode(sipAccount, videoInfo);
		conversation.configureMedia(videoInfo);
		// Video media is always configured, but media type 2 (the one set up as videoInfo) is
		// enabled only when video was offered.
		conversation.setMediaEnabled(2, offerVideo);

		conversation.addParticipant(destinationUri);
		conversation.start();
		Log.d(LOG_TAG, "execute(), starting call " + conversation.handle());

		// Moves the registered call to STATE_CALLING, keeping the old state as prevCallState, and
		// reports SC_TRYING as the first progress.
		CallData call = callMgr.getCall(conversation.handle());
		call.setPrevCallState(call.getCallState());
		call.setCallState(ICallStateObserver.ECallStates.STATE_CALLING);

		fireProgressEvent(call, EStandardSipStatus.SC_TRYING.getCode());
	}

	@Override
	public void cancel() throws Exception{
		Log.d(LOG_TAG, "cancel()");
		// responseReceived is cleared here, so the next handler event must set it again before
		// clean() can skip ending the conversation.
		if (cancelInProgress == false) {
			Log.d(LOG_TAG, "cancel() ending call!");
			cancelInProgress = true;
			responseReceived = false;
			conversation.end();		
		}
	}

	public int getNewCallId() {
		return conversation.handle();
	}

	/**
	 * Receives only this conversation's events, because of the OutgoingCallFilter. Each callback
	 * sets responseReceived and updates the CallData found by handle.
	 */
	private class CallConversationHandler extends SipCallListener {

		@Override
		public void onRedirectRequestEvent(SipConversation conversation, RedirectRequestEvent event) {
			CallData call = callMgr.getCall(conversation.handle());
			if (call != null) {
				call.setCallForwarded(true);
				isRedirected = true;
				if(!TextUtils.isEmpty(event.getTargetAddress())) {
					call.setRemoteUri(event.getTargetAddress(), true);
					call.setRemoteUserNoDialPlanAppliedForForward(event.getTargetAddress());

					String newCallerId = call.getRemoteUser();
					if(call.getRemoteDisplayName() != null){
						call.setRemoteDisplayName(newCallerId);
					}
					if(call.getContactDisplayName() != null){
						call.setContactDisplayName("");
					}
					fireProgressEvent(call, EStandardSipStatus.SC_TRYING.getCode());
				}
			}
		}

		@Override
		public void onConversationStateChangedEvent(SipConversation conv, ConversationStateChangedEvent event){
			responseReceived = true;
			// State 1040 is the only state that confirms the call: it becomes STATE_CONFIRMED, the
			// listener is removed and a success event fires.
			if (event.getConversationState() == 1040){
				CallData call = callMgr.getCall(conv.handle());

				call.setPrevCallState(call.getCallState());
				call.setCallState(ICallStateObserver.ECallStates.STATE_CONFIRMED);
				call.setCallInfo(event.getAlertInfoHeader());
				conv.refreshConversationStatistics();

				// After a redirect, the target set by onRedirectRequestEvent is kept instead of
				// the address this event reports.
				if (! isRedirected) {
					if(!TextUtils.isEmpty(event.getRemoteAddress()) ){
						call.setRemoteUri(event.getRemoteAddress(), true);
					}
					if(!TextUtils.isEmpty(event.getRemoteDisplayName())){
						call.setRemoteDisplayName(event.getRemoteDisplayName());
						Log.d(LOG_TAG,"Updating Remote name to "+ call.getRemoteDisplayName());
					}
				}

				// clean() runs before the success event. Because responseReceived was set at the
				// top of this callback, clean() does not end the conversation.
				clean();

				Log.d(LOG_TAG, "Success");
				fireSuccessEvent(call);
			} else if (event.getConversationState() == 1050 || event.getConversationState() == 1020) {
				CallData call = callMgr.getCall(conv.handle());

				call.setPrevCallState(call.getCallState());
				call.setCallState(ICallStateObserver.ECallStates.STATE_EARLY);
				call.setCallInfo(event.getAlertInfoHeader());
				
				if (! isRedirected) {
					if(!TextUtils.isEmpty(event.getRemoteAddress()) ){
						call.setRemoteUri(event.getRemoteAddress(), true);
					}
					if(!TextUtils.isEmpty(event.getRemoteDisplayName())){
						call.setRemoteDisplayName(event.getRemoteDisplayName());
						Log.d(LOG_TAG,"Updating Remote name to "+ call.getRemoteDisplayName());
					}
				}
				
				fireProgressEvent(call, EStandardSipStatus.SC_RINGING.getCode());				
			}
		}

		@Override
		public void onConversationStateChangeRequestEvent(SipConversation conversation, ConversationStateChangeRequestEvent event) {
			// A state change request only counts as a response; the call data is not touched.
			responseReceived = true;
		}

		@Override
		public void onConversationEndedEvent(SipConversation conversation, ConversationEndedEvent event){
			Log.d(LOG_TAG,"onConversationEndedEvent conv = "+conversation.handle()+" response code = " + event.getSipResponseCode());
			responseReceived = true;
			CallData call = callMgr.getCall(conversation.handle());
			
			// SDK returns response code 0 on cancel request
			if (cancelInProgress && event.getSipResponseCode() == 0 && (call.getCallState() == ECallStates.STATE_NULL || call.getCallState() == ECallStates.STATE_EARLY || call.getCallState() == ECallStates.STATE_CALLING)) {
				call.setStatusCode(EStandardSipStatus.SC_REQUEST_TERMINATED.getCode());
			} else {
				call.setStatusCode(event.getSipResponseCode());
			}
			// Unlike the other transitions, this one does not save prevCallState.
			call.setCallState(ICallStateObserver.ECallStates.STATE_DISCONNECTED);
			call.setStatusText(event.getSignallingEndReason());

			clean();

			// End reason 1110 is reported as success. Any other reason fires a failure carrying
			// the raw SDK response code, not the remapped status stored above.
			if (event.getEndReason() == 1110) {
				Log.d(LOG_TAG,"Success");
				fireSuccessEvent(call);
			} else{
				Log.d(LOG_TAG,"Failure");
				fireFailureEvent(call, event.getSipResponseCode());
			}
		}


		@Override
		public void onHangupRequestEvent(SipConversation conversation,  HangupRequestEvent event) {
			// A hangup request during setup is always reported as a failure with SC_BAD_REQUEST
			// after detaching the listener.
			responseReceived = true;
			Log.e(LOG_TAG,"Failure");
			CallData call = callMgr.getCall(conversation.handle());
			clean();
			fireFailureEvent(call, EStandardSipStatus.SC_BAD_REQUEST.getCode());
		}

		@Override
		public void onConversationMediaChangedEvent(SipConversation conversation, ConversationMediaChangedEvent event){
			responseReceived = true;
			CallData call = callMgr.getCall(conversation.handle());

			boolean videoEnabled = false;
			boolean audioEnabled = false;
			boolean isVideoEncrypted = false;
			boolean isAudioEncrypted = false;

			// Only the first local entry of each media type with direction 1 counts. Encryption
			// mode 1 is read as unencrypted and any other mode as encrypted; for example, a local
			// audio entry with mode 1 enables audio with isAudioEncrypted false.
			for (MediaInfo mediaInfo : event.getLocalMediaInfoList()){
				if (videoEnabled == false && mediaInfo.getMediaType() == 2){
					if (mediaInfo.getMediaDirection() == 1){
						if (mediaInfo.getMediaEncryptionOptions().getMediaEncryptionMode() == 1) {
							isVideoEncrypted = false;
						} else {
							isVideoEncrypted = true;
						}
						videoEnabled = true;
					}
				}
				else if (audioEnabled == false && mediaInfo.getMediaType() == 1){
					if (mediaInfo.getMediaDirection() == 1){
						if (mediaInfo.getMediaEncryptionOptions().getMediaEncryptionMode() == 1) {
							isAudioEncrypted = false;
						} else {
							isAudioEncrypted = true;
							Log.i(LOG_TAG, "onConversationMediaChangedEvent  local ENCRYPTED ");
						}
						audioEnabled = true;
					}
				}
			}			

			// Remote entries can only clear the encryption flags, never set them. Remote video is
			// checked only at direction 1, while remote audio is checked at any direction.
			for (MediaInfo mediaInfo : event.getRemoteMediaInfoList()){
				if (mediaInfo.getMediaType() == 2){
					if (mediaInfo.getMediaDirection() == 1){
						if (mediaInfo.getMediaEncryptionOptions().getMediaEncryptionMode() != 1) {
							Log.i(LOG_TAG, "Remote video encrypted - confirmed ");
						} else {
							Log.i(LOG_TAG, "Remote video not encrypted");
							isVideoEncrypted = false;
						}
					}
				}
				else if (mediaInfo.getMediaType() == 1){
					if (mediaInfo.getMediaEncryptionOptions().getMediaEncryptionMode() != 1) {
						Log.i(LOG_TAG, "Remote audio encrypted - confirmed ");
					} else {
						Log.i(LOG_TAG, "Remote audio not encrypted");
						isAudioEncrypted = false;
					}
				}
			}
			
			// A hold on either side forces both audio and video to INACTIVE, whatever media was
			// found.
			if (event.getLocalHold()  ||  event.getRemoteHold()) {
				call.setAudioMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
				call.setVideoMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
			} else {
				call.setAudioMediaStatus(audioEnabled ? ICallStateObserver.EMediaStatus.ACTIVE : ICallStateObserver.EMediaStatus.INACTIVE);
				call.setVideoMediaStatus(videoEnabled ? ICallStateObserver.EMediaStatus.ACTIVE : ICallStateObserver.EMediaStatus.INACTIVE);
			}
			
			call.setOnHold(event.getLocalHold());
			call.setRemoteHold(event.getRemoteHold());

			// The encryption flags are written only for media found enabled, so a disabled media
			// keeps its previous flag.
			if (audioEnabled) {
				call.setIsAudioEncrypted(isAudioEncrypted);
			}

			if (videoEnabled) {
				call.setIsVideoEncrypted(isVideoEncrypted);
			}

			Log.d(LOG_TAG, "Media updated");
			// Media changes never finish the feature; they only report SC_OK when audio is active
			// and SC_PROGRESS otherwise.
			if (call.getAudioMediaStatus() == EMediaStatus.ACTIVE){
				fireProgressEvent(call, EStandardSipStatus.SC_OK.getCode());
			} else {
				fireProgressEvent(call, EStandardSipStatus.SC_PROGRESS.getCode());
			}
		}	

		@Override
		public void onConversationAdornmentEvent(SipConversation conversation, ConversationAdornmentEvent event) {
			// Stop playing ringback
			if ("ACK".equals(event.getMethod())){
				callMgr.stopRingback(conversation.handle());
			}
			else if ("INVITE".equals(event.getMethod())){				
				// When the INVITE is adorned, a location header is added only if the GPS header is
				// enabled and a location is known.
				if (callMgr.isGPSHeaderEnabled() && callMgr.getLatestLocation() != null){
					// Provide geo-location to last-seen-recently when adornment called for INVITE
					if (callMgr.getLatestLocation().getTime() > (System.currentTimeMillis() - 120000)){
						Collection<SipHeader> headers = new ArrayList<SipHeader>();
						SipHeader header = new SipHeader();
						header.setHeader(callMgr.getLocationHeader());
						// The header value has the form "latitude, longitude;", built from the
						// default Double string forms.
						String geoLocValue = Double.toString(callMgr.getLatestLocation().getLatitude())
								+ ", " + Double.toString(callMgr.getLatestLocation().getLongitude()) + ";";
						header.setValue(geoLocValue);
						headers.add(header);
						conversation.adornMessage(event.getAdornmentMessageId(), headers);
						Log.d(LOG_TAG,"Added Location SIP Header, current location: " + geoLocValue);
					}
				}
			}
		}
	}

	@Override
	void clean() {
		// The handler is removed from both CallManager and the SDK API. The conversation is ended
		// only if no event has set responseReceived since it was last cleared.
		callMgr.removeConversationListener(sipAccount, handler);
		conversation.getApi().removeHandler(handler);
		if (!responseReceived())
			conversation.end();
	}
	
	public boolean isCancelInProgress(){
		return cancelInProgress;
	}

	@Override
	public int getCallId() {
		// Returns -1 before setSipAccount has created a conversation.
		return conversation != null ? conversation.handle() : -1;
	}

    @Override
    public boolean canExecute() {
        // No precondition is checked, so this feature can always execute.
        return true;
    }
}
