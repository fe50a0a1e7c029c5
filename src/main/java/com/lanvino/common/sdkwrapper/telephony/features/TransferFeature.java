/*
 * Moves an established call to another party, either blindly to a destination URI or, in attended
 * form, onto a second existing conversation. execute registers a listener on each conversation
 * involved. It then either requests the transfer at once or, when the current call carries video,
 * first asks the SDK to drop video and holds the transfer back until a media-changed event shows
 * video gone. The inner handler turns SDK events into progress, failure and success events and
 * removes its own listeners as each conversation finishes. Flags shared between execute and the
 * handler track the pending video removal and which conversations have ended.
 */
package com.lanvino.common.sdkwrapper.telephony.features;

import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.telephony.filter.TransferFeatureFilter;
import com.lanvino.common.sdkwrapper.telephony.listener.SipCallListener;
import com.lanvino.common.sip.EStandardSipStatus;
import com.lanvino.common.util.Log;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.pb.Conversation;

public class TransferFeature extends BaseTelephonyFeature {

    private static final String LOG_TAG = "TransferFeature";

    private CallData currentCall;
    private SipConversation transferConversation;
    /**
     * The constructors set only one of transferUri and transferConversation, and execute picks
     * blind or attended mode from whichever is non-null.
     */
    private String transferUri;
    private SipConversation currentConversation;
    /**
     * Set when the transfer conversation ends before the current one; an attended transfer
     * succeeds only after both have ended.
     */
    private boolean transferConversationEnded;
    /**
     * Set when the current conversation ends in an attended transfer, so a later end of the
     * transfer conversation reports success.
     */
    private boolean currentConversationEnded;
    /**
     * True while a transfer is held back waiting for video removal on the current call; cleared by
     * the media-changed handler once video is no longer ACTIVE.
     */
    private boolean currentCallWithVideo;
    /**
     * Registered on the current conversation in execute; clean(SipConversation) removes it by
     * matching the conversation handle.
     */
    private CallConversationHandler currentHandler;
    private CallConversationHandler transferHandler;

    public TransferFeature(CallManager callMgr, SipConversation conversation, String dest) {
        super(callMgr, conversation.handle());
        this.transferUri = dest;
        this.currentConversation = conversation;
        // May be null if the manager has no call for this handle, and canExecute then returns
        // false.
        this.currentCall = callMgr.getCall(currentConversation.handle());
    }

    public TransferFeature(CallManager callMgr, SipConversation conversation,
                           SipConversation transferConversation) {
        super(callMgr, conversation.handle());
        this.transferConversation = transferConversation;
        this.currentConversation = conversation;
        this.currentCall = callMgr.getCall(currentConversation.handle());
        callMgr.getCall(transferConversation.handle());
    }


    @Override
    public boolean canExecute() {
        return (currentCall != null && (currentCall.getCallState()
                == ICallStateObserver.ECallStates.STATE_CONFIRMED
                || currentCall.getCallState()
                == ICallStateObserver.ECallStates.STATE_ON_HOLD));
    }

    @Override
    public void execute() throws Exception {
        Log.d(LOG_TAG, "execute()");
        currentHandler = new CallConversationHandler();
        callMgr.addConversationListener(currentConversation.getApi().getAccount(),
                currentHandler, new TransferFeatureFilter(currentConversation.handle()));
        if (transferUri != null) {
            Log.d(LOG_TAG, "Video media status = " + currentCall.getVideoMediaStatus());
            // ACTIVE_HOLD counts as video too, so a held video call still has video removed first,
            // and the transfer is sent later from onConversationMediaChangedEvent.
            if ((currentCall.getVideoMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE ||
                    currentCall.getVideoMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE_HOLD)) {
                currentCallWithVideo = true;
                // media type 2 = video
                currentConversation.setMediaEnabled(2, false);
                currentConversation.sendMediaChangeRequest();
            } else {
                // Audio-only call: the blind transfer is requested immediately, and results arrive
                // as transfer progress and conversation-ended events.
                currentConversation.transfer(transferUri);
            }
        } else if (transferConversation != null) {
            // Attended mode also watches the second conversation, because success needs both
            // conversations to end.
            transferHandler = new CallConversationHandler();
            callMgr.addConversationListener(transferConversation.getApi().getAccount(),
                    transferHandler, new TransferFeatureFilter(transferConversation.handle()));
            Log.d(LOG_TAG, "Video media status = " + currentCall.getVideoMediaStatus());
            if ((currentCall.getVideoMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE ||
                    currentCall.getVideoMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE_HOLD)) {
                // media type 2 = video
                currentConversation.setMediaEnabled(2, false);
                currentConversation.sendMediaChangeRequest();
                currentCallWithVideo = true;
            }
            if (!currentCallWithVideo) {
                currentConversation.transfer(transferConversation);
            }
        } else {
            // With neither a URI nor a second conversation, the listener just added is removed
            // before throwing, so no handler stays registered.
            clean(currentConversation);
            throw new Exception(
                    "Invalid transfer parameters, missing transfer Uri or invalid conversation");
        }
    }

    @Override
    public void cancel() throws Exception {
        Log.d(LOG_TAG, "cancel()");

        // Fetched before clean() ends both conversations and drops the listeners; cancel then
        // reports success with this record rather than failure.
        CallData call = callMgr.getCall(currentConversation.handle());
        clean();
        fireSuccessEvent(call);
    }

    // mediaType: 1 = audio, 2 = video; mediaDirection: 1 = active, 0/2/3/4 = inactive
    private void updateMediaStatus(CallData call, int mediaType, int mediaDirection) {
        // Directions 0, 2, 3 and 4 all give INACTIVE and 1 gives ACTIVE; any other direction, or a
        // media type other than 1 or 2, leaves the call untouched. For example, type 2 with
        // direction 3 sets video INACTIVE.
        switch (mediaDirection) {
            case 0:
            case 2:
            case 3:
            case 4:
                if (mediaType == 1) {
                    call.setAudioMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
                } else if (mediaType == 2) {
                    call.setVideoMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
                }
                break;
            case 1:
                if (mediaType == 1) {
                    call.setAudioMediaStatus(ICallStateObserver.EMediaStatus.ACTIVE);
                } else if (mediaType == 2) {
                    call.setVideoMediaStatus(ICallStateObserver.EMediaStatus.ACTIVE);
                }
                break;
            default:
                break;
        }
    }

    private void clean(SipConversation conversation) {
        // Picks the listener by handle: the current conversation's handler first, else the
        // transfer conversation's handler; a conversation matching neither is ignored.
        if (conversation.handle() == currentConversation.handle()) {
            callMgr.removeConversationListener(conversation.getApi().getAccount(),
                    currentHandler);

        } else if (transferConversation != null && transferConversation.handle()
                == conversation.handle()) {
            callMgr.removeConversationListener(conversation.getApi().getAccount(),
                    transferHandler);
        }
    }

    @Override
    void clean() {
        // The transfer conversation is ended and unregistered before the current one, and each
        // step is skipped when its conversation is null.
        if (transferConversation != null) {
            transferConversation.end();
            clean(transferConversation);
        }
        if (currentConversation != null) {
            currentConversation.end();
            clean(currentConversation);
        }
    }

    /**
     * One instance is created per watched conversation, and all of them share the outer fields, so
     * events from either conversation update the same flags.
     */
    private class CallConversationHandler extends SipCallListener {

        @Override
        public void onTransferProgressEvent(final SipConversation conversation,
                                            final Conversation.ConversationEvents.TransferProgressEvent event) {
            // Each callback in this handler sets the shared responseReceived flag before anything
            // else.
            responseReceived = true;
            CallData call = callMgr.getCall(conversation.handle());
            // The SIP response code is stored for every progress event, whatever its type; types
            // not tested below do nothing more.
            call.setTransferStatus(event.getSipResponseCode());
            if (event.getProgressEventType() == 1300 ||
                    event.getProgressEventType() == 1310) {
                fireProgressEvent(call, event.getSipResponseCode());
            } else if (event.getProgressEventType() == 1320) {
                // Success is not reported here; it comes from onConversationEndedEvent for this
                // conversation.
                Log.d(LOG_TAG, "Hanging up " + conversation.handle());
                conversation.end();
            } else if (event.getProgressEventType() == 1340 ||
                    event.getProgressEventType() == 1330) {
                Log.d(LOG_TAG, "Failure");
                // Both listeners are removed before the failure event, so no later event for
                // either conversation reaches this feature.
                clean(currentConversation);
                if (transferConversation != null) {
                    clean(transferConversation);
                }
                fireFailureEvent(call, event.getSipResponseCode());
            }
        }

        @Override
        public void onConversationEndedEvent(final SipConversation conversation,
                                         final Conversation.ConversationEvents.ConversationEndedEvent event){
            responseReceived = true;
            CallData call = callMgr.getCall(conversation.handle());
            // A conversation with no call record is ignored, so its end neither cleans up nor
            // reports anything.
            if (call == null) {
                return;
            }
            // A code of 0 is stored as the standard OK code, so an end event carrying 0 is
            // recorded as SC_OK.
            if (event.getSipResponseCode() != 0) {
                call.setStatusCode(event.getSipResponseCode());
            } else {
                call.setStatusCode(EStandardSipStatus.SC_OK.getCode());
            }
            call.setStatusText(event.getSignallingEndReason());
            call.setPrevCallState(call.getCallState());
            call.setCallState(ICallStateObserver.ECallStates.STATE_DISCONNECTED);
            // Blind transfer: the current conversation ending is itself the success signal.
            if (conversation.handle() == currentConversation.handle() &&
                    transferConversation == null) {
                Log.d(LOG_TAG, "Success Blind Xfer");
                clean(conversation);
                fireSuccessEvent(call);
            } else if (conversation.handle() == currentConversation.handle() &&
                    transferConversation != null) {
                // Attended transfer: the current side ending reports OK progress, and success
                // waits for the transfer conversation too, fired by whichever side ends last.
                clean(conversation);
                fireProgressEvent(call, EStandardSipStatus.SC_OK.getCode());
                currentConversationEnded = true;
                // If the transfer conversation ended first, success carries the transfer call's
                // record rather than the current one.
                if (transferConversationEnded) {
                    Log.d(LOG_TAG, "Success Attended Xfer");
                    CallData transferCall = callMgr.getCall(transferConversation.handle());
                    fireSuccessEvent(transferCall);
                } else {
                    Log.d(LOG_TAG, "Waiting for Xfer connect");
                }
            } else if (transferConversation != null &&
                    conversation.handle() == transferConversation.handle()) {
                // If the transfer conversation ends second it reports success with its own record;
                // ending first only sets the flag and unregisters.
                if (currentConversationEnded) {
                    Log.d(LOG_TAG, "Success Attended Xfer");
                    clean(conversation);
                    fireSuccessEvent(call);
                } else {
                    transferConversationEnded = true;
                    clean(conversation);
                }
            }
        }

        @Override
        public void onConversationMediaChangeRequestEvent(final SipConversation cnv,
                                             final Conversation.ConversationEvents.ConversationMediaChangeRequestEvent evt){
            responseReceived = true;
            // Every media change request reaching this handler is accepted without inspecting what
            // it asks for.
            cnv.accept();
        }

        @Override
        public void onConversationMediaChangedEvent(final SipConversation conversation,
                                                final Conversation.ConversationEvents.ConversationMediaChangedEvent event){
            responseReceived = true;
            // This only rejects an event when a transfer conversation exists and neither handle
            // matches; in blind mode no handle is rejected here.
            if (conversation.handle() != currentConversation.handle() &&
                    transferConversation != null && conversation.handle() !=
                    transferConversation.handle()) {
                Log.e(LOG_TAG, "Invalid conversation handle");
                return;
            }

            CallData call = callMgr.getCall(conversation.handle());
            call.setPrevCallState(call.getCallState());
            // Only the first video entry and the first audio entry in the local media list are
            // applied; later entries of the same type are ignored.
            boolean videoChecked = false;
            boolean audioChecked = false;
            for (Conversation.MediaInfo mediaInfo : event.getLocalMediaInfoList()) {
                if (!videoChecked && mediaInfo.getMediaType() == 2) {
                    updateMediaStatus(call, mediaInfo.getMediaType(), mediaInfo.getMediaDirection());
                    videoChecked = true;
                } else if (!audioChecked && mediaInfo.getMediaType() == 1) {
                    updateMediaStatus(call, mediaInfo.getMediaType(), mediaInfo.getMediaDirection());
                    audioChecked = true;
                }
            }
            // Video marked ACTIVE but missing from the local list is treated as removed, so a
            // dropped video stream becomes INACTIVE.
            if (call.getVideoMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE
                    && !videoChecked) {
                call.setVideoMediaStatus(ICallStateObserver.EMediaStatus.INACTIVE);
            }
            // The call state follows local hold, STATE_ON_HOLD when held and STATE_CONFIRMED
            // otherwise, after the previous state was saved above.
            call.setCallState(event.getLocalHold() ? ICallStateObserver.ECallStates.STATE_ON_HOLD
                    : ICallStateObserver.ECallStates.STATE_CONFIRMED);
            call.setOnHold(event.getLocalHold());
            call.setRemoteHold(event.getRemoteHold());

            boolean videoJustDisabled = false;
            // Only the current conversation, while a video removal is pending, can release the
            // deferred transfer; any video status other than ACTIVE counts as disabled.
            if (currentCallWithVideo && currentConversation.handle() == conversation.handle()) {
                // While video is still ACTIVE the flag stays set and no transfer is sent, so a
                // later media change can still release it.
                if (call.getVideoMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE) {
                    Log.e(LOG_TAG, "Video still enabled, transfer failure");
                } else {
                    Log.d(LOG_TAG, "Video disabled for current call " + conversation.handle());
                    currentCallWithVideo = false;
                    videoJustDisabled = true;
                }
            }

            // The deferred transfer of the current call is sent once, when this event first shows
            // video gone from the current call, toward the URI when one was given, otherwise
            // toward the second conversation.
            if (videoJustDisabled) {
                if (transferUri != null) {
                    currentConversation.transfer(transferUri);
                } else if (transferConversation != null) {
                    currentConversation.transfer(transferConversation);
                }
            }
        }
    }

}
