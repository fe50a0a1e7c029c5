/*
 * Ends one SIP call and turns the SDK's reply into a disconnected CallData with a status code.
 * execute registers a listener filtered to this conversation before calling end(). When the ended
 * or hang-up-request event arrives, the listener removes itself, marks the call disconnected and
 * fires the success event.
 */
package com.lanvino.common.sdkwrapper.telephony.features;

import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.telephony.filter.CancelFeatureFilter;
import com.lanvino.common.sdkwrapper.telephony.listener.SipCallListener;
import com.lanvino.common.sip.EStandardSipStatus;
import com.lanvino.common.util.Log;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.pb.Conversation;

public class CancelFeature extends BaseTelephonyFeature
{
	private SipConversation conversation;
	private CallConversationHandler handler;
	private CallData activeCall;
	private final String LOG_TAG = "CancelFeature";

	/**
	 * A null call gives id -1 and leaves conversation and activeCall null, which makes canExecute
	 * return false.
	 */
	public CancelFeature(CallManager cMgr, SipConversation call)
	{
		super(cMgr, call==null?-1:call.handle());
		if (call != null)
		{
			conversation = call;
			activeCall = cMgr.getCall(conversation.handle());
		}

	}

	@Override
	public boolean canExecute()
	{
		return !(activeCall == null 
				|| activeCall.getCallState() == ICallStateObserver.ECallStates.STATE_DISCONNECTED);
	}

	@Override
	public void execute() throws Exception
	{
		Log.d(LOG_TAG, "execute()");
		// The call must still be in the manager's list at execute time, not only when the feature
		// was built.
		if (callMgr.getCall(activeCall.getCallId()) == null) 
			throw new Exception("Call id " + activeCall.getCallId() + " not available in the call list");
		// Fills in the inherited call id from the stored call when it is still -1.
		if (callId == -1)
			callId = activeCall.getCallId();

		handler = new CallConversationHandler();
		// The listener is added before end(), so it is already in place when the end event
		// arrives.
		callMgr.addConversationListener(conversation.getApi().getAccount(),handler,new CancelFeatureFilter(conversation.handle()));
		
		// The remote rendering surface is removed only when the list holds more calls than this
		// one.
		if(callMgr.getCalls().size() > 1)
			callMgr.removeRemoteRenderingSurface();
		
		conversation.end();
		Log.d(LOG_TAG, "execute(), ending call " + conversation.handle());
	}

	@Override
	void clean()
	{
		callMgr.removeConversationListener(conversation.getApi().getAccount(),handler);
	}
	private class CallConversationHandler extends SipCallListener
	{
		@Override
        public void onConversationEndedEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationEndedEvent event) {

			responseReceived = true;
			clean();
			// A non-zero SIP response code wins. Otherwise end reason 1120 gives Request
			// Terminated for a call still incoming or early and OK for any other state, 1110 gives
			// OK, and any other reason leaves the status code unchanged.
			if (event.getSipResponseCode() != 0)
			{
				activeCall.setStatusCode(event.getSipResponseCode());
			}
			else if (event.getEndReason() == 1120)
			{
				if (activeCall.getCallState() == ICallStateObserver.ECallStates.STATE_INCOMING
						|| activeCall.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY) //for receive call
				{
					activeCall.setStatusCode(EStandardSipStatus.SC_REQUEST_TERMINATED.getCode());
				}
				else
				{
					activeCall.setStatusCode(EStandardSipStatus.SC_OK.getCode());
				}
			}
			else if (event.getEndReason() == 1110)
			{
				activeCall.setStatusCode(EStandardSipStatus.SC_OK.getCode());
			}
			activeCall.setStatusText(event.getSignallingEndReason()); 
			// The previous state is saved before it is overwritten with disconnected.
			activeCall.setPrevCallState(activeCall.getCallState());
			activeCall.setCallState(ICallStateObserver.ECallStates.STATE_DISCONNECTED);

			if(event.getCallQualityReport() != null)
			{
				Log.i(LOG_TAG,"CancelFeature::onConversationEndedEvent has quality report");
				activeCall.getAnalyticsData().setVQmonReport(event.getCallQualityReport()); 	
			}
			Log.d(LOG_TAG, "Success  callid = "+activeCall.getCallId());
			fireSuccessEvent(activeCall);
		}
		
		@Override
		public void onHangupRequestEvent(SipConversation conversation,
				Conversation.ConversationEvents.HangupRequestEvent event) {
			responseReceived = true;
			// Accepts the remote hang-up request, then finishes like an ended call, but always
			// with status OK and without a quality report.
			conversation.accept();
			clean();
			activeCall.setStatusCode(EStandardSipStatus.SC_OK.getCode());
			activeCall.setPrevCallState(activeCall.getCallState());
			activeCall.setCallState(ICallStateObserver.ECallStates.STATE_DISCONNECTED);
			Log.d(LOG_TAG, "Success");		
			fireSuccessEvent(activeCall);
			
		}
	}
}
