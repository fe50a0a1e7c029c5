package com.lanvino.common.sdkwrapper;
import android.content.Context;
import android.text.TextUtils;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.branding.ERingbackToneType;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.telephony.event.TelephonyFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.features.ConferenceFeature;
import com.lanvino.common.sdkwrapper.telephony.features.ServerConferenceFeature;
import com.lanvino.common.sdkwrapper.telephony.listener.CallFeatureListener;
import com.lanvino.common.sdkwrapper.telephony.listener.TelephonyFeatureListener;
import com.lanvino.common.sip.EStandardSipStatus;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.sip.SipUri;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipConference;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.handler.SipAudioHandler;
import com.rendator.sdk.handler.SipVideoHandler;
import com.rendator.sdk.pb.Conversation;
import com.rendator.sdk.pb.Video;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * Routes SIP audio/video SDK callbacks, settings and account changes into per-call CallData kept
 * in mCalls. Observers are notified through a synchronized delegate, so listeners fire on the
 * caller's thread.
 */
public class CallManager implements IObservable<ICallManagerObserver>, SipAudioHandler, SipVideoHandler, ISettingsObserver, IAccountsStateObserver {

    private SyncObservableDelegate<ICallStateObserver> observers = new SyncObservableDelegate<>();
    private SipConference mConference;
    private boolean mInConference;
    private boolean mConferenceSettingUp;
    private Settings settings;
    private final NetworkModule mNetworkModule;
    private RingbackStatus ringbackStatus = RingbackStatus.NONE;

    /**
     * Upper bound on concurrent calls for the regular incoming path; an extra call is checked
     * after it has been added, so mCalls may briefly hold maxCalls + 1 entries before rejection.
     */
    private int maxCalls = 2;
    private int ringbackHandle;
    // callId of invoked sound or -1, there is no support for ringing multiple channels simultaneously
    private int ringbackCallId;
    private ArrayList<CallData> mCalls = new ArrayList<>();
    private final PhoneController mPhoneController;
    private SoundManager mSoundManager;
    private WeakReference<Context> mContextRef;
    private final ManagerHandler managerHandler;
    private final MediaEncryption mMediaEncryption;

    /**
     * STOPPED is separate from NONE so logs can tell "never started" from "already stopped"; only
     * STARTED blocks a new ringback.
     */
    private enum RingbackStatus {

        NONE,
        STARTED,
        STOPPED
    }

    /**
     * Mode is compared against enum ordinals, so reordering ECallDispositionMode changes which
     * branch runs. Modes matching neither branch still return true without touching the call;
     * false means only that no conversation exists for callId.
     */
    public boolean callDisposition(int callId, int mode, String sipUrl) {
        SipConversation conversation = getConversation(callId);

        if (conversation == null) {
            return false;
        }

        if (mode == ECallDispositionMode.sendVM.ordinal()) {
            conversation.reject(EStandardSipStatus.SC_BUSY_EVERYWHERE.getCode());
        } else if (mode == ECallDispositionMode.callForward.ordinal() ||
                mode == ECallDispositionMode.pushCell.ordinal()) {
            // callForward and pushCell share this redirect; sipUrl is passed through unchecked.
            conversation.redirect(sipUrl, "Redirection;cause=5;text=\"Forward immediate\"");
        }

        return true;
    }

    public void hangupCallBusy(int callId) {
        SipConversation conversation = getConversation(callId);

        if (conversation != null) {
            conversation.reject();
        }
    }

    public void hangupCallByCode(int callId, int callHangupCode) {
        SipConversation conversation = getConversation(callId);

        if (conversation != null) {
            conversation.reject(callHangupCode);
        }
    }

    /*
     * Hang up all calls of the given account
     */

    public void hangupCall(String accountNickname) {
        // Uses equals on the call's nickname, so a call whose nickname is null throws here. Only
        // ends conversations; entries leave mCalls elsewhere.
        for (CallData call : mCalls) {
            if (call.getAccountNickname().equals(accountNickname)) {
                SipConversation conversation = getConversation(call.getCallId());

                if (conversation != null) {
                    conversation.end();
                }
            }
        }
    }

    /**
     * Only one ringback plays at a time: while STARTED, a request for another callId is ignored
     * and ringbackCallId keeps the first call.
     */
    public void startRingback(int callId) {
        Log.d("CallManager", "startRingback");
        if (ringbackStatus != RingbackStatus.STARTED) {
            ERingbackToneType ringbackToneChoice = (ERingbackToneType) settings.getEnum(ESetting.RingbackTone, ERingbackToneType.class);
            int soundResId;

            switch (ringbackToneChoice) {
                case UK:
                    soundResId = 37;
                    break;
                case EU:
                    soundResId = 38;
                    break;
                default:
                    soundResId = 36;
                    break;
            }
            // Looping tone played on the current phone audio output; the returned handle is what
            // stopRingback must pass back to stop it.
            ringbackHandle = mSoundManager.playSound(mPhoneController.getPhoneAudioOutput(), 3, "tone:" + Integer.toString(soundResId), true);

            ringbackCallId = callId;
            Log.d("CallManager", "startRingback: Ring-back handle - " + ringbackHandle + " for call-Id = " + callId);
            ringbackStatus = RingbackStatus.STARTED;
        }
    }

    /**
     * Stops only when the callId matches the call that started the ringback, so a stale stop from
     * another call cannot silence it.
     */
    public void stopRingback(int callId) {
        Log.d("CallManager", "stopRingback");
        if (ringbackStatus == RingbackStatus.STARTED && ringbackCallId == callId) {
            // A -1 handle means playSound gave nothing to stop; state is still reset so the next
            // startRingback can run.
            if (ringbackHandle != -1) {
                Log.d("CallManager", "stopRingback: Stop sound handle - " + ringbackHandle);
                mSoundManager.stopSound(ringbackHandle);
                ringbackStatus = RingbackStatus.STOPPED;
                ringbackHandle = -1;
                ringbackCallId = -1;
            }
            else {
                Log.d("CallManager", "stopRingback: Invalid handle, current handle = " + ringbackHandle + " call-id = " + ringbackCallId);
                Log.d("CallManager", "stopRingback: Clearing the ring-back call-id");
                ringbackCallId = -1;
                ringbackStatus = RingbackStatus.STOPPED;
            }
        }
        else if (ringbackCallId != callId && ringbackCallId != -1) {
            Log.d("CallManager", "stopRingback: Incorrect call-id");
        }
        else {
            Log.d("CallManager", "stopRingback: Incorrect ring-back status");
        }
    }

    /**
     * Needs at least two tracked calls. Success and failure run the same steps: observers see
     * every call's state, then the listener, then video media updates.
     */
    public boolean connectCallMedia(final CallFeatureListener listener) {
        Log.i("CallManager", "Initiating Conference");
        ConferenceFeature feature = new ConferenceFeature(this);
        if (!feature.canExecute() || mCalls.size() < 2) {
            return false;
        }
        feature.addListener(new TelephonyFeatureListener() {
            @Override
            public void executionSuccess(TelephonyFeatureEvent evt) {
                Log.i("CallManager", "Conference successful");
                signalFeatureComplete();
                // Snapshot of mCalls so the lambda and the loop see one fixed list even if calls
                // are added or removed during notification.
                final ArrayList<CallData> activeCalls = new ArrayList<>();
                activeCalls.addAll(mCalls);
                observers.notifyObservers(observer -> {
                    for (CallData activeCall : activeCalls) {
                        observer.onCallStateChange(activeCall.getCallId());
                    }
                });
                listener.featureCompleted(null);
                for (CallData activeCall : activeCalls) {
                    fireOnMediaStatusUpdated(activeCall.getCallId(), ICallManagerObserver.EMediaType.Video);
                }
            }

            @Override
            public void executionFailure(TelephonyFeatureEvent evt) {
                signalFeatureComplete();
                final ArrayList<CallData> activeCalls = new ArrayList<>();
                activeCalls.addAll(mCalls);
                observers.notifyObservers(observer -> {
                    for (CallData activeCall : activeCalls) {
                        observer.onCallStateChange(activeCall.getCallId());
                    }
                });
                listener.featureCompleted(null);
                for (CallData activeCall : activeCalls) {
                    fireOnMediaStatusUpdated(activeCall.getCallId(), ICallManagerObserver.EMediaType.Video);
                }
            }

            @Override
            public void executionProgress(TelephonyFeatureEvent evt) {
                observers.notifyObservers(observer -> observer.onCallStateChange(evt.getCall().getCallId()));
            }
        });
        return addToQueue(feature);
    }


    /*
     * Create a server conference using two active calls
     */

    public boolean connectServerConference(final int callId,
                                           final int otherConfCallId,
                                           final CallFeatureListener listener) {
        return connectServerConference(callId, otherConfCallId, listener, -1);
    }

    /*
     * Create a server conference using two active calls
     */

    public boolean connectServerConference(final int callId,
                                           final int otherConfCallId,
                                           final CallFeatureListener listener,
                                           final int accountHandle) {
        Log.i("CallManager", "Conferencing calls " + callId + " " + otherConfCallId);
        // Set before any check so observers can see a conference being formed; every exit path
        // below clears it again.
        mConferenceSettingUp = true;
        SipConversation conversation1 = getConversation(callId);
        SipConversation conversation2 = getConversation(otherConfCallId);
        // mCalls is indexed by callId here, not searched, so this relies on callId being a valid
        // list position; an out-of-range id throws IndexOutOfBoundsException.
        CallData call1 = mCalls.get(callId);
        ServerConferenceFeature feature;

        // While already conferenced, the new call pair joins the existing mConference instead of
        // creating a second one.
        if (mInConference) {
            /*
                Conference in progress and an additional call is being added to
                the conference
             */
            Log.d("CallManager", "ServerConferenceFeature in progress, add call to existing conference");
            feature = new ServerConferenceFeature(this, mConference, conversation1, conversation2);
        } else {
            // -1 means no account handle was given, so the feature is built without an account
            // nickname or handle.
            if (accountHandle == -1) {
                feature = new ServerConferenceFeature(this, settings.getStr(ESetting.ServerConfURI),
                        conversation1, conversation2);
            } else {
                feature = new ServerConferenceFeature(this, call1.getAccountNickname(),
                        settings.getStr(ESetting.ServerConfURI), accountHandle, conversation1,
                        conversation2);
            }
        }
        // Overwritten even when canExecute fails below, so mConference can then point at a
        // conference that never started.
        mConference = feature.getConference();
        if (!feature.canExecute()) {
            mConferenceSettingUp = false;
            return false;
        }
        // Set before queueing so a second request while this runs takes the "add to existing"
        // branch; only a failure resets it.
        mInConference = true;
        feature.addListener(new TelephonyFeatureListener() {
            @Override
            public void executionSuccess(TelephonyFeatureEvent evt) {
                Log.i("CallManager", "Calls " + callId + ", " + otherConfCallId + " conferenced successfully");
                signalFeatureComplete();
                observers.notifyObservers(observer -> observer.onCallStateChange(evt.getCall().getCallId()));
                listener.featureCompleted(null);
                mConferenceSettingUp = false;
            }

            @Override
            public void executionFailure(TelephonyFeatureEvent evt) {
                signalFeatureComplete();
                observers.notifyObservers(observer -> observer.onCallStateChange(evt.getCall().getCallId()));
                listener.featureCompleted(null);
                mConferenceSettingUp = false;
                mInConference = false;
            }

            @Override
            public void executionProgress(TelephonyFeatureEvent evt) {
                observers.notifyObservers(observer -> observer.onCallStateChange(evt.getCall().getCallId()));
            }
        });
        return addToQueue(feature);
    }

    /*
     * Return the call that currently has active audio
     */

    public CallData getActiveCall() {
        for (CallData call : mCalls) {
            if (call.getAudioMediaStatus() == ICallStateObserver.EMediaStatus.ACTIVE) {
                return call;
            }
        }
        return null;
    }

    /*
     * Get the top via branch parameter from a sip invite request. Please note this
     * parameter has been prefixed with "branch=z9hG4bK" so remove it from the string
     */

    private String getTopViaBranchParameter(String request) {
        String elements = "";

        Scanner scanner = new Scanner(request);
        while (scanner.hasNextLine()) {
            String line = scanner.nextLine();
            if (line.startsWith("Via:")) {
                int pos = line.indexOf("branch=z9hG4bK");
                if (pos != -1) {
                    int start = pos + "branch=z9hG4bK".length();
                    int end = line.indexOf(";", start);
                    if (end == -1) {
                        end = line.length();
                    }
                    elements = line.substring(start, end);
                    Log.d("CallManager", "Session Id = " + elements);
                    break;
                }
            }
        }
        return elements;
    }

    /*
     * Get the SIP Call Id value from a SIP request
     */

    private String getSipCallId(String request) {
        String sipCallId = "";
        if (request != null) {
            Scanner scanner = new Scanner(request);
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                int pos = line.indexOf("Call-ID:");
                if (pos != -1) {
                    sipCallId = line.substring("Call-ID:".length(), line.length()).trim();
                    Log.d("CallManager", "Call Id = " + sipCallId);
                    break;
                }
            }
        }
        return sipCallId;
    }

    /**
     * With FeatureGenband on, the account flag is read as-is; otherwise it is inverted, so the
     * same setting has opposite meaning per build feature.
     */
    public boolean getAllowVoipCallAcc(Account account) {
        if (Settings.get(mContextRef.get()).getBool(ESetting.FeatureGenband)) {
            return account.getBool(EAccountSetting.DisableVoipCallsAcc);
        } else {
            return !account.getBool(EAccountSetting.DisableVoipCallsAcc);
        }
    }

    /**
     * Checks run in order and each may reject and return: duplicate event, invalid username,
     * tunnel duplicate, codec mismatch, encryption policy, call already establishing, max calls or
     * mobile-data policy. Calls rejected at the later checks are already in mCalls, marked
     * rejected.
     */
    private void onIncomingCall(final Account account,
                                final SipConversation conversation,
                                final Conversation.ConversationEvents.NewConversationEvent conversationState) {
        // If we find an duplicate of the same call, ignore the event
        CallData existingCall = getCall(conversation.handle());
        if (existingCall != null) {
            Log.d("CallManager", "onIncomingCall event is fired more than once for callId: " + existingCall.getCallId());
            return;
        }
        SipAccount sipAccount = conversation.getApi().getAccount();
        String sessionId = getTopViaBranchParameter(conversationState.getSipMessage());
        boolean isPushCall = false;
        // Determine if this came from the signalling tunnel
        if (sipAccount.getSettings().getTunnelConfig() != null && sipAccount.getSettings().getTunnelConfig().getTunnelType() == 1) {
            isPushCall = true;
            Log.d("CallManager", "Public push call, sessionid = " + sessionId + ", sessionid associated with tunnel = " + sipAccount.getSettings().getTunnelConfig().getStrettoTunnelSessionID());

        }
        SipUri.ParsedSipContactInfos parsedInfo = SipUri.parseSipContact(conversationState.getRemoteAddress());

        // An empty or blank username is allowed; only a non-empty invalid one is rejected.
        if (!TextUtils.isEmpty(parsedInfo.userName.trim()) && !Validator.isValidUserName(parsedInfo.userName)) {
            Log.d("CallManager", "Invalid remote username, rejecting with a 400");
            conversation.reject(EStandardSipStatus.SC_BAD_REQUEST.getCode());
            return;
        }


        Log.d("CallManager", "Session id for the incoming call = " + sessionId);
        // De-duplicate calls that come in on the tunnel and regular channel
        if (sessionId != null) {
            for (CallData call : mCalls) {
                if (!TextUtils.isEmpty(call.getSessionId())) {
                    if (call.getSessionId().equals(sessionId)) {
                        // Only earlier incoming calls with another handle count, so the same
                        // INVITE seen on both tunnel and SIP is answered once.
                        if (call.getDirection() == 1 && call.getCallId() != conversation.handle()) {
                            Log.d("CallManager", "Duplicate call on the stretto tunnel, rejecting with a 486");
                            conversation.reject(EStandardSipStatus.SC_BUSY_HERE.getCode());
                            return;
                        }
                    }
                }
            }
        }

        // Check the encrypt audio setting
        EEncryptAudio encryptMode = (EEncryptAudio) account.getEnum(EAccountSetting.EncryptAudio, EEncryptAudio.class);

        // Check the media encryption now
        boolean secureMedia = false;
        boolean secureMediaRequired = false;
        boolean rejectCall = false;
        boolean rejectCallMediaTypeMismatch = false;

        // Only media of type 1 with direction 1 count toward the encryption flags.
        for (Conversation.MediaInfo mediaInfo : conversationState.getRemoteMediaInfoList()) {
            if (mediaInfo.getMediaType() == 1 && mediaInfo.getMediaDirection() == 1) {
                if (mediaInfo.getMediaEncryptionOptions().getMediaEncryptionMode() == 2) {
                    secureMedia = true;
                }
                if (mediaInfo.getMediaEncryptionOptions().getSecureMediaRequired()) {
                    secureMediaRequired = true;
                }
            }
        }

        /*
         * Reject with a 488 for any type of codec mismatch
         */

        if (!conversationState.getIsCodecsMismatched() && !conversationState.getisAudioCodecsMismatched()) {
            // Nothing to do
        } else {
            // Mark call for rejecting with 488
            rejectCall = true;
            rejectCallMediaTypeMismatch = true;
            Log.d("CallManager", "Rejecting call because of codec mismatch");
        }

        // Codec mismatch takes priority: it is rejected with 488 even when the encryption policy
        // would also fail.
        if (!rejectCall) {
            if (encryptMode == EEncryptAudio.Always) {
                // Reject incoming non-encrypted call
                rejectCall = !secureMedia && !conversationState.getRemoteMediaInfoList().isEmpty();
            } else if (encryptMode == EEncryptAudio.Never && secureMediaRequired) { // Reject incoming encrypted call
                rejectCall = true;
            }
        }

        if (rejectCall) {
            if (rejectCallMediaTypeMismatch) {
                conversation.reject(EStandardSipStatus.SC_NOT_ACCEPTABLE_HERE.getCode());
            } else {
                conversation.reject(EStandardSipStatus.SC_UNSUPPORTED_MEDIA_TYPE.getCode());
            }
            return;
        }
        // Account handle is stored only for push calls; -1 marks a regular SIP call.
        final CallData call = new CallData(conversation.handle(), conversationState.getRemoteAddress(), conversationState.getRemoteDisplayName(),
                isPushCall ? sipAccount.handle() : -1);

        if (isPushCall) {
            call.setSessionId(sipAccount.getSettings().getTunnelConfig().getStrettoTunnelSessionID());
        } else {
            call.setSessionId(sessionId);
        }
        if (settings.getBool(ESetting.FeatureIntercom) && settings.getBool(ESetting.OneToOneIntercomEnabled) && conversationState.getAutoAnswer()) {
            call.setCallType(CallData.ECallType.INTERCOM_1TO1);
        }

        call.setCallState(ICallStateObserver.ECallStates.STATE_INCOMING);
        call.setPrevCallState(ICallStateObserver.ECallStates.STATE_NULL);
        call.setAccountNickname(account.getNickname());
        call.setDirection(1);
        call.setCallInfo(conversationState.getAlertInfoHeader());
        call.setSecureMediaAvailable(secureMedia);
        call.setRemoteMediaInfo(conversationState.getRemoteMediaInfoList());
        call.setRemoteDisplayName(conversationState.getRemoteDisplayName());
        call.setSipCallId(getSipCallId(conversationState.getSipMessage()));

        // 1:1 Intercom call
        if (call.getCallType() == CallData.ECallType.INTERCOM_1TO1) {
            for (CallData intCall : mCalls) {
                if (intCall.getDirection() == 0) {
                    ICallStateObserver.ECallStates state = intCall.getCallState();
                    if (state == ICallStateObserver.ECallStates.STATE_CALLING || state == ICallStateObserver.ECallStates.STATE_CONNECTING || state == ICallStateObserver.ECallStates.STATE_INCOMING || state == ICallStateObserver.ECallStates.STATE_EARLY) {
                        hangupCall(intCall.getCallId());
                    }
                }
            }
        }
        // if device already on call, this one need to be rejected
        else {
            CallData callToReplace = null;
            for (CallData mCall : mCalls) {
                if (mCall.isCallBeingReplaced()) {
                    callToReplace = mCall;
                    break;
                }
            }
            for (CallData tmpcall : mCalls) {
                ICallStateObserver.ECallStates state = tmpcall.getCallState();
                // 1200 is the plain new-call type. A call in progress is busy-rejected unless one
                // is being replaced.
                if (conversationState.getConversationType() == 1200 &&
                        (state == ICallStateObserver.ECallStates.STATE_CALLING || state == ICallStateObserver.ECallStates.STATE_CONNECTING || state == ICallStateObserver.ECallStates.STATE_INCOMING || state == ICallStateObserver.ECallStates.STATE_EARLY) &&
                        callToReplace == null) {
                    Log.d("CallManager", "Reject call because another call is establishing");
                    call.setCallRejected(true);
                    // Same session or SIP Call-ID means the same call on a second channel, so it
                    // is not added as a separate rejected entry.
                    if ((!TextUtils.isEmpty(tmpcall.getSessionId()) && tmpcall.getSessionId().equals(call.getSessionId())) || (!TextUtils.isEmpty(tmpcall.getSipCallId()) && tmpcall.getSipCallId().equals(call.getSipCallId())) ) {
                        Log.d("CallManager", "Call with the same session/call id received, probably on push and sip channel");
                    } else {
                        addCall(call, conversation);
                    }
                    conversation.reject(EStandardSipStatus.SC_BUSY_HERE.getCode());
                    return;
                }
            }
        }

        // Local loop test call
        if (conversationState.getRemoteAddress().equalsIgnoreCase("sip:loopback@127.0.0.1")) {
            Conversation.MediaInfo mediaInfo = new Conversation.MediaInfo();

            mediaInfo.setMediaDirection(3);
            mediaInfo.setMediaType(1);
            conversation.configureMedia(mediaInfo);
            conversation.accept();
            return;
        }

        addCall(call, conversation);
        boolean allowVoipCallAcc = getAllowVoipCallAcc(account);
        INetworkObserver.ENetworkType conType = mNetworkModule.getConnectionType();

        // Check if the max calls settings is reached
        if (conversationState.getConversationType() == 1200) {
            // Checked after addCall, so with maxCalls 2 a third call makes size 3 and is rejected.
            // With call forwarding set to a number, it stays so forwarding can act.
            if (mCalls.size() > maxCalls) {
                if (!settings.getBool(ESetting.ForwardCalls) || TextUtils.isEmpty(settings.getStr(ESetting.ForwardToNumber))) {
                    Log.d("CallManager", "Max calls reached, rejecting call");
                    call.setCallRejected(true);
                    conversation.reject(EStandardSipStatus.SC_BUSY_HERE.getCode());
                    return;
                }
            } else if (!allowVoipCallAcc && conType == INetworkObserver.ENetworkType.MOBILE) {
                Log.d("CallManager", "VoIP call received on mobile data when 'Disable VoIP Calls' is enabled in account settings, rejecting call");
                call.setCallRejected(true);
                conversation.reject(EStandardSipStatus.SC_BUSY_HERE.getCode());
                return;
            }
        }

        // Answer call automatically if needed
        if (shouldAutoAnswerCall(account, conversationState)) {
            long delay = parseSipCallInfoDelay(conversationState.getSipMessage());
            Log.d("CallManager", "Answering automatically");
            call.setAutoAnswered(true);
            // Delay from answer-after, 0 when absent, so the answer is posted rather than run
            // inline inside the event.
            managerHandler.postDelayed(() -> mPhoneController.incomingVoipCallAccepted(call.getCallId()), delay);
        }
        // 1230 is a replacement call. getCall on the replaced id is not null-checked, so a
        // replaced call missing from mCalls throws here.
        if (conversationState.getConversationType() == 1230) {
            CallData replacedCall = getCall(conversationState.getConversationToReplace());
            replacedCall.setCallBeingReplaced(true);
            call.setCallState(ICallStateObserver.ECallStates.STATE_CONFIRMED);
            call.setDirection(replacedCall.getDirection());
            Log.i("CallManager", "Call " + conversationState.getConversationToReplace() + " with " +
                    replacedCall.getRemoteUri() + " is being replaced by call " +
                    conversation.handle() + " with " + conversationState.getRemoteAddress());

            Log.i("CallManager", "Answering replacement call " + conversation.handle() + " with 200/OK");

            Conversation.MediaInfo mediaInfo = new Conversation.MediaInfo();
            // Answered with 200 at once in the replaced call's direction; observers are not
            // notified on this path.
            mediaInfo.setMediaDirection(1);
            mediaInfo.setMediaType(1);
            mMediaEncryption.applyEncryptionMode(account, mediaInfo);
            conversation.setBestEffortMediaEncryption(encryptMode == EEncryptAudio.BestEffort);
            conversation.configureMedia(mediaInfo);
            conversation.accept();

        } else {
            observers.notifyObservers(observer -> {
                observer.onCallStateChange(call.getCallId());
            });
        }
    }

    /**
     * Reads the digits after "answer-after=" to the end of the line; "answer-after=5" gives 5, in
     * the units postDelayed takes. Trailing parameters make parsing fail and leave 0. A null
     * request throws.
     */
    private Long parseSipCallInfoDelay(String request) {
        long delay = 0;
        if (request.contains("answer-after")) {
            try (Scanner scanner = new Scanner(request)) {
                while (scanner.hasNextLine()) {
                    String line = scanner.nextLine();
                    int pos = line.indexOf("answer-after=");
                    if (pos != -1) {
                        String callInfo = line.substring(pos + "answer-after=".length(), line.length());
                        try {
                            delay = Long.parseLong(callInfo);
                        } catch (NumberFormatException e) {
                            Log.d("CallManager", "value of call info field is not long");
                        }
                        break;
                    }
                }
            }
        }
        return delay;
    }

    public void sendRinging(int callId) {
        final SipConversation conversation = getConversation(callId);
        if (conversation != null) {
            conversation.sendRingingResponse();
        }
    }
}
