/*
 * Holds one SDK conversation. execute registers a listener filtered to this conversation and then
 * asks the SDK to hold. The first media change event updates the CallData's hold flags, media
 * status and state, removes the listener and fires success. An end event instead marks the call
 * disconnected and fires failure. In both handlers, clean runs before the event is reported.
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

/**
 * Puts a call on hold and reports success once the media change for the call arrives.
 */
public class HoldFeature extends BaseTelephonyFeature {

	private final String LOG_TAG = "HoldFeature";
	private CallConversationHandler handler;
	private final SipConversation conversation;

	public HoldFeature(CallManager callMgr, SipConversation conversation) {
		// The conversation's handle serves as the call id for the base class and for every
		// CallManager lookup.
		super(callMgr, conversation.handle());
		this.conversation = conversation;
	}

	@Override
	public boolean canExecute() {
		CallData call = callMgr.getCall(conversation.handle());
		// Only a call that is not already held and not disconnected can be held.
		return call != null && !call.getOnHold()
				&& call.getCallState() != ECallStates.STATE_DISCONNECTED;
	}

	@Override
	public void execute() throws Exception {
		Log.d(LOG_TAG, "execute()");
		handler = new CallConversationHandler();
		// The listener is added before hold so that the media change it causes is not missed.
		callMgr.addConversationListener(conversation.getApi().getAccount(), handler, new HoldFeatureFilter(conversation.handle()));
		conversation.hold();
		callMgr.advisePlayerOnHoldStart(conversation);
		Log.d(LOG_TAG, "execute(), holding call " + conversation.handle());
	}

	private class CallConversationHandler extends SipCallListener {

		@Override
		public void onConversationMediaChangedEvent(SipConversation conversation, ConversationMediaChangedEvent event) {
			responseReceived = true;
			CallData call = callMgr.getCall(conversation.handle());
			call.setPrevCallState(call.getCallState());
			// Held media is inactive on both streams.
			if (event.getLocalHold() || event.getRemoteHold()) {
				call.setAudioMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
				call.setVideoMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
			}
			// Only a local hold gives STATE_ON_HOLD. A remote hold alone leaves the call
			// STATE_CONFIRMED, with remoteHold true and both media inactive.
			call.setCallState(event.getLocalHold() ? ECallStates.STATE_ON_HOLD : ECallStates.STATE_CONFIRMED);
			call.setOnHold(event.getLocalHold());
			call.setRemoteHold(event.getRemoteHold());

			// The listener is removed before firing, so a listener reacting to success finds no
			// handler of this feature still registered.
			clean();

			Log.d(LOG_TAG, "Success");
			fireSuccessEvent(call);
		}

		@Override
		public void onConversationEndedEvent(SipConversation conversation, ConversationEndedEvent event) {
			responseReceived = true;
			CallData call = callMgr.getCall(conversation.handle());
			// The call may already be gone from CallManager, so it is checked for null, and the
			// failure event can then carry null.
			if (call != null) {
				call.setCallState(ECallStates.STATE_DISCONNECTED);
				// An ended call counts as a normal end: the OK code is stored and also used as the
				// failure code, with the SDK's end reason as the status text.
				call.setStatusCode(EStandardSipStatus.SC_OK.getCode());
				call.setStatusText(event.getSignallingEndReason());
			}

			clean();

			Log.d(LOG_TAG, "Failure, call hung up by remote end");
			fireFailureEvent(call, EStandardSipStatus.SC_OK.getCode());
		}
	}

	@Override
	void clean() {
		callMgr.removeConversationListener(conversation.getApi().getAccount(), handler);
	}
}
