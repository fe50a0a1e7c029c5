/*
 * Merges all current calls into a conference by walking them one at a time: a held call is
 * resumed, a call with active video has video turned off, and the next call is taken only after
 * the SDK reports the media change or the end of the current one. canExecute fetches the call list
 * and resets the walk position, so it must run before execute. currentCall, currentConversation
 * and currentPosition are shared by execute, getCurrentCall, addToConference and the listener. The
 * listener continues the walk from its event callbacks until the list is used up and a success or
 * failure event is fired.
 */
package com.lanvino.common.sdkwrapper.telephony.features;

import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.observers.ICallStateObserver.EMediaStatus;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.telephony.filter.ConfFeatureFilter;
import com.lanvino.common.sdkwrapper.telephony.listener.SipCallListener;
import com.lanvino.common.sip.EStandardSipStatus;
import com.lanvino.common.util.Log;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.pb.Conversation;
import com.rendator.sdk.pb.Conversation.ConversationEvents.ConversationEndedEvent;

import java.util.List;

public class ConferenceFeature extends BaseTelephonyFeature
{
	private CallData currentCall;
	private SipConversation currentConversation;
	/**
	 * initialList and initialSize keep the list as fetched in canExecute; cachedList is the list
	 * being walked.
	 */
	private List<CallData> initialList;
	private List<CallData> cachedList;
	private int initialSize;
	private int currentPosition;
	private CallConversationHandler handler;
	private final String LOG_TAG = "ConferenceFeature";
	/**
	 * True when the current call was taken off hold for the conference; it is stored on the call
	 * through setPreConfHold.
	 */
	private boolean resumeCall;

	public ConferenceFeature(CallManager cMgr)
	{
		super(cMgr, -1);
		resumeCall = false;
	}

	@Override
	public boolean canExecute()
	{
		cachedList = callMgr.getCalls();
		initialList = callMgr.getCalls();
		initialSize = initialList.size();

		// Fewer than two calls, or any call neither on hold nor confirmed, rules the conference
		// out.
		if (cachedList.size() < 2)
			return false;

		for (CallData call : cachedList)
		{
			if (!(call.getOnHold() || call.getCallState() == ECallStates.STATE_CONFIRMED)) 
				return false;
		}

		// The walk position is reset only here.
		currentPosition = 0;

		return true;
	}

	@Override
	public void execute() throws Exception
	{
		Log.d(LOG_TAG, "execute()");
		cachedList = callMgr.getCalls();
		if (cachedList.size() < 2) 
			throw new Exception("Not enough calls to initiate Conference");

		currentCall = callMgr.getActiveCall();
		// conference is originated from the active call
		if (currentCall == null)
		{
			if (getCurrentCall() == null) 
				throw new Exception("Invalid call state for Conference");
		}
		else
		{
			currentConversation = callMgr.getConversation(currentCall.getCallId());
			// The active call is taken out of the walked list, so it is handled once as the
			// starting call and never returned by getCurrentCall.
			cachedList.remove(currentCall);
		}
		
		handler = new CallConversationHandler();

		// addToConference() returns false when the call needs no SDK change. In that case the
		// following calls are tried until one needs a change or the list is used up.
		if (!addToConference())
		{
			// An error is thrown only when no next call exists at all; once the walk has started,
			// running out of calls ends with a success event carrying no call.
			if (getCurrentCall() == null)
				throw new Exception("Invalid call state for Conference");
			while (!addToConference())
			{
				if (getCurrentCall() == null)
				{
					Log.d(LOG_TAG, "Success");
					fireSuccessEvent(null);
					return;
				}
			}
		}

	}

	/**
	 * Returns the next call at or after currentPosition that still has a conversation, setting
	 * currentCall and currentConversation and moving the position past it. Calls without a
	 * conversation are skipped by recursion; for example, list [A without conversation, B] at
	 * position 0 skips A and returns B with the position at 2. At the end of the list it returns
	 * null and leaves currentCall unchanged, unless the last entry had no conversation, in which
	 * case currentCall becomes null.
	 */
	private CallData getCurrentCall()
	{
		if (currentPosition == cachedList.size()) 
			return null;

		currentCall = cachedList.get(currentPosition);
		currentConversation = callMgr.getConversation(currentCall.getCallId());
		currentPosition++;

		if (currentConversation == null)
		{
			if (currentPosition != cachedList.size())
				return getCurrentCall();
			else
			{
				currentCall = null;
				return currentCall;
			}
		}
		else
		{
			return currentCall;
		}
	}

	/**
	 * Returns true when a request was sent and the listener must wait for its event, and false
	 * when the call needed no change. The call is marked as in conference in both cases, but the
	 * listener stays registered only when true is returned.
	 */
	private boolean addToConference()
	{
		currentCall.setInConference(true);
		callMgr.addConversationListener(currentConversation.getApi().getAccount(), handler,
				new ConfFeatureFilter(currentConversation.handle()));

		if (currentCall.getOnHold())
		{
			Log.d(LOG_TAG, "Resuming call " + currentCall.getCallId());
			currentConversation.unhold();
			resumeCall = true;
			callMgr.advisePlayerOnHoldStop(currentConversation);
		}
		else
		{
			if (currentCall.getVideoMediaStatus() == EMediaStatus.ACTIVE)
			{
				// media type 2 is video
				currentConversation.setMediaEnabled(2, false);
				currentConversation.sendMediaChangeRequest();
				resumeCall = false;
				Log.d(LOG_TAG, "Disabling video for call " + currentConversation.handle());
			}
			else
			{

				// No request was sent for this conversation, so nothing is awaited and its
				// listener is removed right away.
				callMgr.removeConversationListener(currentConversation.getApi().getAccount(), handler);

				return false;
			}
		}
		return true;
	}

	// media type 1 is audio, 2 is video; only direction 1 makes the media active
	private void updateMediaStatus(CallData callObj, int mediaType, int mediaDirection)
	{
		// Directions outside 0 to 4 and media types other than 1 and 2 leave the status unchanged.
		switch (mediaDirection)
		{
		case 0:
		case 2:
		case 3:
		case 4:
			if (mediaType == 1)
				callObj.setAudioMediaStatus(EMediaStatus.INACTIVE);
			else if (mediaType == 2)
				callObj.setVideoMediaStatus(EMediaStatus.INACTIVE);
			break;
		case 1:
			if (mediaType == 1)
				callObj.setAudioMediaStatus(EMediaStatus.ACTIVE);
			else if (mediaType == 2)
				callObj.setVideoMediaStatus(EMediaStatus.ACTIVE);
			break;
		}
	}

	@Override
	public void cancel() throws Exception
	{
		Log.d(LOG_TAG, "cancel()");
		// Ends every conversation still in cachedList, then reports failure with Bad Request. When
		// execute removed the active call from that list, the active call is not ended here.
		for (CallData callObj : this.cachedList)
		{
			SipConversation conversation = callMgr.getConversation(callObj.getCallId());
			if (conversation == null)
				continue;
			callMgr.removeConversationListener(conversation.getApi().getAccount(), handler);
			conversation.end();
		}
		fireFailureEvent(null, EStandardSipStatus.SC_BAD_REQUEST.getCode());
	}

	@Override
	void clean()
	{
		callMgr.removeConversationListener(currentConversation.getApi().getAccount(), handler);
	}

	private class CallConversationHandler extends SipCallListener
	{


		@Override
		public void onConversationEndedEvent(SipConversation conversation, ConversationEndedEvent event)
		{
			responseReceived = true;
			// Any ended conversation this handler hears about is marked disconnected, but only the
			// current conversation advances the walk.
			CallData callObj = callMgr.getCall(conversation.handle());
			if (callObj != null)
			{
				callObj.setCallState(ECallStates.STATE_DISCONNECTED);
				callObj.setStatusCode(EStandardSipStatus.SC_OK.getCode());
				callObj.setStatusText(event.getSignallingEndReason());
			}

			if (currentConversation.handle() != conversation.handle())
			{
				return;
			}

			clean();

			if (getCurrentCall() != null)
			{
				fireProgressEvent(callObj, 0);

				do
				{
					if (addToConference())
					{
						return;
					}
				}
				while (getCurrentCall() != null);

				Log.d(LOG_TAG, "Success");
				fireSuccessEvent(null);
			}
			else
			{
				// No call left to add: when two calls were present at the start, the flags on both
				// are cleared and failure is reported; with more calls at the start, success is
				// reported.
				if (initialSize == 2)
				{
					Log.d(LOG_TAG, "Failure");
					for (CallData call : initialList)
						call.setInConference(false);
					fireFailureEvent(callObj, EStandardSipStatus.SC_OK.getCode());
				}
				else
				{
					Log.d(LOG_TAG, "Success");
					fireSuccessEvent(callObj);
				}
			}
		}

		@Override
		public void onConversationMediaChangedEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationMediaChangedEvent event)
		{
			boolean audioMediaFound = false;
			boolean videoMediaFound = false;
			responseReceived = true;
			CallData callObj = callMgr.getCall(conversation.handle());
			callObj.setPrevCallState(callObj.getCallState());
			callMgr.updateCodecInfo(callObj, event.getLocalMediaInfoList());
			
			// Only the first video entry and the first audio entry of the local media list are
			// used; later entries of the same type are ignored.
			for (Conversation.MediaInfo mediaInfo : event.getLocalMediaInfoList())
			{
				if (!videoMediaFound && mediaInfo.getMediaType() == 2)
				{
					videoMediaFound = true;
					updateMediaStatus(callObj, mediaInfo.getMediaType(), mediaInfo.getMediaDirection());
				}
				else if (!audioMediaFound && mediaInfo.getMediaType() == 1)
				{
					audioMediaFound = true;
					updateMediaStatus(callObj, mediaInfo.getMediaType(), mediaInfo.getMediaDirection());
				}
			}
			// video missing from the local media means it is no longer active
			if (callObj.getVideoMediaStatus() == EMediaStatus.ACTIVE && videoMediaFound == false)
				callObj.setVideoMediaStatus(EMediaStatus.INACTIVE);
			
			// State and hold flags follow the event's local hold flag for every conversation the
			// handler hears about, not only the current one.
			callObj.setCallState(event.getLocalHold() ? ECallStates.STATE_ON_HOLD : ECallStates.STATE_CONFIRMED);
			callObj.setOnHold(event.getLocalHold());
			callObj.setRemoteHold(event.getRemoteHold());
			
			if (currentConversation.handle() != conversation.handle())
			{
				return;
			}

			callObj.setPreConfHold(resumeCall);
			// If video is still active after the update, another request turns it off and the
			// listener stays registered for the next event.
			if (callObj.getVideoMediaStatus() == EMediaStatus.ACTIVE)
			{
				Log.d(LOG_TAG, "Disabling video for call " + callObj.getCallId());
				conversation.setMediaEnabled(2, false);
				conversation.sendMediaChangeRequest();
				return;
			}

			clean();

			// Advances the same way as for an ended call, but when the list is used up, success is
			// reported with this call regardless of the starting size.
			if (getCurrentCall() != null)
			{
				fireProgressEvent(callObj, 0);
				do
				{
					if (addToConference())
					{
						return;
					}

				}
				while (getCurrentCall() != null);

				Log.d(LOG_TAG, "Success");
				fireSuccessEvent(null);
			}
			else
			{
				Log.d(LOG_TAG, "Success");
				fireSuccessEvent(callObj);
			}
		}
	}
}
