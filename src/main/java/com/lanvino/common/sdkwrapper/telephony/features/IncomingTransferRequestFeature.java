/*
 * Drives the call to the transfer target for an incoming transfer. execute flags the call being
 * replaced, registers a listener filtered to the new conversation, configures audio, starts the
 * conversation and reports progress. The listener moves replacementCall through early and
 * confirmed states, reporting ringing progress and then success. On an end event it marks the call
 * disconnected, clears the replaced call's flag and reports failure with the SIP response code.
 * cancel ends the conversation at most once.
 */
package com.lanvino.common.sdkwrapper.telephony.features;

import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.MediaEncryption;
import com.lanvino.common.sdkwrapper.telephony.filter.OutgoingCallFilter;
import com.lanvino.common.sdkwrapper.telephony.listener.SipCallListener;
import com.lanvino.common.sip.EStandardSipStatus;
import com.lanvino.common.util.Log;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.pb.Conversation.ConversationEvents.ConversationEndedEvent;
import com.rendator.sdk.pb.Conversation.ConversationEvents.ConversationStateChangedEvent;
import com.rendator.sdk.pb.Conversation.MediaInfo;

/**
 * Follows a transfer request from the remote side: the conversation the SDK created towards the
 * transfer target is started, and the replacement call succeeds once it is connected. The call
 * being replaced ends on the transferor's side.
 */
public class IncomingTransferRequestFeature extends BaseTelephonyFeature {

	private final String LOG_TAG = "IncomingTransferRequestFeature";

	/**
	 * Id of the existing call that the transfer replaces. It is looked up afresh each time,
	 * because that call can end in the meantime.
	 */
	private final int callBeingReplacedId;
	private final SipConversation conversation;
	/**
	 * BestEffort turns on best-effort media encryption; any other value passes false.
	 */
	private final EEncryptAudio type;
	private final CallData replacementCall;
	private final MediaEncryption mMediaEncryption;
	private boolean blindTransfer;
	/**
	 * Guards cancel so that the conversation is ended only once, however often cancel is called.
	 */
	private boolean cancelInProgress;
	private CallConversationHandler handler;

	public IncomingTransferRequestFeature(CallManager callMgr, int callBeingReplacedId, SipConversation conversation,
			EEncryptAudio type, CallData replacementCall, MediaEncryption mediaEncryption) {
		super(callMgr, conversation.handle());
		this.callBeingReplacedId = callBeingReplacedId;
		this.conversation = conversation;
		this.type = type;
		this.replacementCall = replacementCall;
		mMediaEncryption = mediaEncryption;
	}

	/** A blind transfer is one where the replaced call was the only call. */
	public void setBlindTransfer(boolean blindTransfer) {
		this.blindTransfer = blindTransfer;
	}

	public int getCallBeingReplacedId() {
		return callBeingReplacedId;
	}

	@Override
	public boolean canExecute() {
		// The transfer runs only while the call it replaces still exists and is not disconnected.
		CallData replaced = callMgr.getCall(callBeingReplacedId);
		return replaced != null && replaced.getCallState() != ECallStates.STATE_DISCONNECTED;
	}

	@Override
	public void execute() throws Exception {
		Log.d(LOG_TAG, "execute(), blind transfer: " + blindTransfer);
		CallData replaced = callMgr.getCall(callBeingReplacedId);
		if (replaced != null) {
			// The flag stays set on success; only the end handler below clears it.
			replaced.setCallBeingReplaced(true);
		}
		handler = new CallConversationHandler();
		// The listener is registered before start, so no state event of the new conversation
		// arrives unheard.
		callMgr.addConversationListener(conversation.getApi().getAccount(), handler, new OutgoingCallFilter(conversation.handle()));

		MediaInfo audioInfo = new MediaInfo();
		audioInfo.setMediaDirection(1);
		audioInfo.setMediaType(1);
		// Encryption is applied to the audio description before configureMedia, so the configured
		// media already carries the mode.
		mMediaEncryption.applyEncryptionMode(conversation.getApi().getAccount(), audioInfo);
		conversation.setBestEffortMediaEncryption(type == EEncryptAudio.BestEffort);
		conversation.configureMedia(audioInfo);
		conversation.setMediaEnabled(2, false);
		conversation.start();

		replacementCall.setDirection(0);
		replacementCall.setPrevCallState(replacementCall.getCallState());
		replacementCall.setCallState(ECallStates.STATE_CALLING);
		// The replacement call shows STATE_CALLING, with a Trying progress event, until the SDK
		// reports a state.
		fireProgressEvent(replacementCall, EStandardSipStatus.SC_TRYING.getCode());
	}

	@Override
	public void cancel() throws Exception {
		Log.d(LOG_TAG, "cancel()");
		if (!cancelInProgress) {
			cancelInProgress = true;
			// Fires nothing itself; a result comes only through the handler's events.
			conversation.end();
		}
	}

	private class CallConversationHandler extends SipCallListener {

		@Override
		public void onConversationStateChangedEvent(SipConversation conv, ConversationStateChangedEvent event) {
			responseReceived = true;
			// As in TypeMapping.mapCallState, 1040 is the connected state. Success ends the
			// listening.
			if (event.getConversationState() == 1040) {
				replacementCall.setPrevCallState(replacementCall.getCallState());
				replacementCall.setCallState(ECallStates.STATE_CONFIRMED);
				clean();
				Log.d(LOG_TAG, "Success");
				fireSuccessEvent(replacementCall);
			} else if (event.getConversationState() == 1050 || event.getConversationState() == 1020) {
				replacementCall.setPrevCallState(replacementCall.getCallState());
				replacementCall.setCallState(ECallStates.STATE_EARLY);
				fireProgressEvent(replacementCall, EStandardSipStatus.SC_RINGING.getCode());
			}
		}

		@Override
		public void onConversationEndedEvent(SipConversation conv, ConversationEndedEvent event) {
			responseReceived = true;
			// The SDK's SIP response code becomes both the call's status and the failure code, so
			// an end with 486 reports 486.
			replacementCall.setStatusCode(event.getSipResponseCode());
			replacementCall.setStatusText(event.getSignallingEndReason());
			replacementCall.setPrevCallState(replacementCall.getCallState());
			replacementCall.setCallState(ECallStates.STATE_DISCONNECTED);
			CallData replaced = callMgr.getCall(callBeingReplacedId);
			if (replaced != null) {
				// Clears the flag that execute set, so the replaced call no longer counts as being
				// replaced.
				replaced.setCallBeingReplaced(false);
			}
			clean();
			Log.d(LOG_TAG, "Failure");
			fireFailureEvent(replacementCall, event.getSipResponseCode());
		}
	}

	@Override
	void clean() {
		callMgr.removeConversationListener(conversation.getApi().getAccount(), handler);
	}
}
