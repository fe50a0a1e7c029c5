/*
 * Turns dialled strings into SIP URIs through an account's dial plan, hands them to the SIP
 * stack's CallManager, and tracks every call it learns of in the synchronized mCalls list.
 * CallManager then drives the rest through onCallStateChange: calls join the list, a first connect
 * sends pending comma-paused DTMF and starts auto recording, and a disconnect writes the call log,
 * resets audio and reports the end once. After each change updatePhoneState recomputes one phone
 * state and publishes it both to PhoneStateRxObservable and to the observers. The TAPI session's
 * native call events hold VoIP calls while a cellular call is off hook and resume them after it.
 * Further sections route audio, drive recording, feed the device location to CallManager and
 * rework account settings when a call has one-way audio. onStartCtrl and onStackManagerInitialized
 * attach the controller to its sources, and onDestroyCtrl detaches from them.
 */
package com.lanvino.common.controller.phone;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.lanvino.common.R;
import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.helpers.DialPlanHelper;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants.EAnalyticsEvents;
import com.lanvino.common.controller.analytics.AnalyticsData;
import com.lanvino.common.controller.calllog.db.CallLogEntity;
import com.lanvino.common.controller.phone.callsapi.CallsApiImpl;
import com.lanvino.common.controller.phone.callsapi.ICallsApi;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.ICallManagerObserver;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.sdkwrapper.telephony.event.CallFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.listener.CallFeatureListener;
import com.lanvino.common.sip.EStandardSipStatus;
import com.lanvino.common.tapi.ITAPICallSession;
import com.lanvino.common.tapi.ITAPISessionObserver;
import com.lanvino.common.tapi.TAPICallSession;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.DeviceFeatures;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Validator;
import com.rendator.sdk.pb.Conversation.ConversationStatistics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone: places, answers, holds, transfers, joins and ends calls through the CallManager of
 * the SIP stack, routes call audio, records calls, writes the call log and tells its observers
 * (IPhoneCtrlObserver) about every change. Calls are identified by the SDK conversation handle.
 */
public class PhoneController extends RCtrlBase<IPhoneCtrlObserver, IPhoneCtrlEvents>
        implements IPhoneCtrlEvents, ICallStateObserver, ICallManagerObserver, ITAPISessionObserver {

    private static final String LOG_TAG = "PhoneController";
    /** One ',' in a dialled number waits this long before the digits after it are sent. */
    private static final int DTMF_PAUSE_MS = 2000;

    protected final Settings mSettings;
    protected final IAccounts mAccounts;
    protected final NetworkModule mNetworkModule;
    private final DeviceFeatures mDeviceFeatures;
    private final AudioManager mAudioManager;

    /** The calls the phone knows, in the order they were made. */
    protected final List<CallData> mCalls = Collections.synchronizedList(new ArrayList<>());

    /**
     * The error of the last failed placing attempt. placeCall clears it first, and each failure
     * path of callWithDialData sets it. callVoiceMail and getLastError read it.
     */
    protected BriaError mBriaError;
    protected boolean mPushToCell;
    /**
     * The raw contact string of the last call that CallManager accepted, before pauses and dial
     * plan are applied. An empty contact is replaced with it, which gives redial.
     */
    protected String mLastGoodDialledUri = "";
    /**
     * Replaced in onStartCtrl from the EmergencyNumbers setting. When that setting is null the
     * list stays empty, so emergency filtering never matches.
     */
    protected List<String> mEmergencyNumberList = new ArrayList<>();
    /** An emergency number waiting for the CALL_PHONE permission to be dialled natively. */
    protected String mCleanNumberToBeCalledWithNativeDialer;
    /** Set by rearrangeCallingString: the number after the dial plan, and the URI to dial. */
    protected String lNormalizedNumber = "";
    protected String lOutUri = "";
    /** The pauses and digits after the first ',' of the last dialled number. */
    protected String pausesString = "";
    /**
     * The call log number as it was before rearrangeCallingString last replaced it. It is saved
     * each time a new one is set.
     */
    protected String mPrevNumberForCallLog = "";
    /**
     * The number the call log shows. It is the user part of an address, or the number before the
     * dial plan with its pauses appended, as rearrangeCallingString sets it.
     */
    private String mNumberForCallLog = "";

    /**
     * Written only through setPhoneState, so every assignment is also published.
     */
    private EPhoneState mPhoneState = EPhoneState.eIdle;
    /**
     * The route last asked for. onCallEnded puts it back to eDefault when the last call ends.
     */
    private EPhoneAudioOutput mPhoneAudioOutput = EPhoneAudioOutput.eDefault;
    private boolean mBluetoothConnected;
    private boolean mWiredHeadsetConnected;
    private boolean mInConferenceSpeakerState;
    /**
     * These three flags and the two after them are only stored and read here. Nothing in this
     * class acts on them.
     */
    private boolean mAboutToAddCall;
    private boolean mAboutToTransfer;
    private boolean mAboutToCallPark;
    /**
     * True only while swap waits for the hold of the active call to finish.
     */
    private boolean mSwapInProgress;
    /**
     * While set, handleIncomingCallRejection rejects every incoming call.
     */
    private boolean mDnDMode;
    /**
     * -1 means no call is requested. The value is only stored and returned.
     */
    private int mRequestedCallId = -1;
    private String mSavedDialerNumber = "";
    private String mLastCalled = "";
    /**
     * The call that most recently ended, set in onCallEnded.
     */
    private CallData mLastCall;
    private CallLogEntity mLastCallLogEntity;
    /**
     * A per-call flag, where a missing entry reads as false. The entry is removed when the call
     * ends.
     */
    private final Map<Integer, Boolean> mAutoRefreshCallStatistics = new HashMap<>();
    /**
     * Pause strings by call id. The entry is stored when a call is dialled, consumed on its first
     * connect, and dropped if the call ends first.
     */
    private final Map<Integer, String> mPendingDtmf = new HashMap<>();
    /**
     * Audio fix adapters keyed by account nickname followed by the network type's string form. An
     * adapter is kept across repeated fix attempts for the same account and network.
     */
    private final Map<String, IPhoneAudioAutoFixAdapter> mAudioFixes = new HashMap<>();
    /**
     * Keys in the same nickname-plus-type form. A key here makes tryToFixAudio give up for that
     * account and network.
     */
    private final List<String> mNoAudioFixAccounts = new ArrayList<>();

    /**
     * Created lazily by getCallsApi.
     */
    private ICallsApi mCallsApi;
    /**
     * Created lazily on the first call log write.
     */
    private CallLogHelper mCallLogHelper;
    private TAPICallSession mTapiSession;
    /**
     * Non-null exactly while location updates are registered, so it doubles as the tracking flag.
     */
    private LocationListener mLocationListener;

    /**
     * The settings, accounts and network module are read from BriaGraph.INSTANCE once, here. They
     * must exist in the graph before the controller is built.
     */
    public PhoneController(@NonNull Context context, DeviceFeatures deviceFeatures, AudioManager audioManager) {
        super(context);
        mDeviceFeatures = deviceFeatures;
        mAudioManager = audioManager;
        mSettings = BriaGraph.INSTANCE.getSettings();
        mAccounts = BriaGraph.INSTANCE.getAccounts();
        mNetworkModule = BriaGraph.INSTANCE.getNetworkModule();
    }

    // region controller life

    @Override
    public IPhoneCtrlEvents getEvents() {
        // The controller is its own events interface, so event calls land directly on its methods.
        return this;
    }

    @Override
    public void onStartCtrl() {
        super.onStartCtrl();
        // A null setting leaves the list empty.
        List<String> emergency = mSettings.getList(ESetting.EmergencyNumbers, String.class);
        if (emergency != null) {
            mEmergencyNumberList = new ArrayList<>(emergency);
        }
        // The TAPI session reports native phone status to OnTAPICallStatusChanged. onDestroyCtrl
        // detaches it and unsubscribes it.
        mTapiSession = new TAPICallSession(getContext(), true);
        mTapiSession.attachWeakObserver(this);
    }

    @Override
    public void onStackManagerInitialized(@NonNull SipStackManager stackMgr) {
        super.onStackManagerInitialized(stackMgr);
        // The controller registers under both observer roles. onDestroyCtrl undoes each one with a
        // separate detach, one per interface.
        stackMgr.getCallManager().attachObserver(this);
        stackMgr.getCallManager().attachWeakObserver(this);
    }

    @Override
    public void onDestroyCtrl() {
        // The call manager is null when the stack was never initialized, and then the detach is
        // skipped.
        CallManager callManager = getCallManager();
        if (callManager != null) {
            callManager.detachObserver((ICallStateObserver) this);
            callManager.detachObserver((ICallManagerObserver) this);
        }
        if (mTapiSession != null) {
            mTapiSession.detachObserver(this);
            mTapiSession.unsubscribe();
        }
        // Stops location updates so the listener does not outlive the controller.
        disconnectLocationTracker();
        super.onDestroyCtrl();
    }

    public void destroy() {
        onDestroyCtrl();
    }

    @Nullable
    private CallManager getCallManager() {
        SipStackManager stackManager = getStackManager();
        return stackManager != null ? stackManager.getCallManager() : null;
    }

    // endregion

    // region placing calls

    @Override
    public boolean call(String number, String accountNickname, String displayName, CallData.ECallType callType) {
        // No video is offered. The fallback type equals the call type, so there is no retry, and
        // there is no auto recording.
        return call(number, accountNickname, displayName, false, false, callType, callType, false, -1, false);
    }

    @Override
    public boolean call(String number, String accountNickname, String displayName, CallData.ECallType callType, boolean bDirectConference) {
        return call(number, accountNickname, displayName, bDirectConference, false, callType, callType, false, -1, false);
    }

    /** A call that may be the grab of a call from another device. */
    public boolean call(String number, String accountNickname, String displayName, boolean bDirectConference,
                        boolean forGrab, CallData.ECallType callType, boolean startVideo) {
        // This path goes straight to placeCall, so it has no fallback type and no auto recording.
        DialData data = new DialData();
        data.contact = number;
        data.nickname = accountNickname;
        data.contactDisplayName = displayName;
        data.forGrab = forGrab;
        data.offerVideo = startVideo;
        data.isVccs = bDirectConference;
        return placeCall(data, callType);
    }

    @Override
    public boolean callVideo(String number, String accountNickname, String displayName) {
        return call(number, accountNickname, displayName, false, true, CallData.ECallType.Generic, CallData.ECallType.Generic, false, -1, false);
    }

    @Override
    public boolean callVideo(String number, String accountNickname, boolean bDirectConference) {
        return call(number, accountNickname, null, bDirectConference, true, CallData.ECallType.Generic, CallData.ECallType.Generic, false, -1, false);
    }

    @Override
    public boolean call(String number, String accountNickname, String displayName,
                        boolean bDirectConference, boolean startVideo, CallData.ECallType callType,
                        CallData.ECallType fallbackCallType, boolean isDefferedCall, int callingMode, boolean autoRecording) {
        DialData data = new DialData();
        data.contact = number;
        data.nickname = accountNickname;
        data.contactDisplayName = displayName;
        data.offerVideo = startVideo;
        data.isVccs = bDirectConference;
        data.callingMode = callingMode;
        // The retry reuses the same DialData. If the first attempt replaced an empty contact with
        // the last good one, the retry dials that contact. placeCall clears mBriaError again, so
        // only the retry's error remains.
        boolean placed = placeCall(data, callType);
        if (!placed && fallbackCallType != null && fallbackCallType != callType) {
            placed = placeCall(data, fallbackCallType);
        }
        // onCallConnected checks this id in mAutoRecordCallIds and removes it. That call is then
        // recorded even when the AutoRecordCalls setting is off.
        if (placed && autoRecording) {
            CallData call = getOutgoingCall();
            if (call != null) {
                mAutoRecordCallIds.add(call.getCallId());
            }
        }
        return placed;
    }

    @Override
    public boolean call7Params(String number, String accountNickname, String displayName,
                               boolean bDirectConference, boolean startVideo, boolean isDefferedCall, int callingMode) {
        // Always uses the Generic type with no fallback and no auto recording.
        return call(number, accountNickname, displayName, bDirectConference, startVideo,
                CallData.ECallType.Generic, CallData.ECallType.Generic, isDefferedCall, callingMode, false);
    }

    @Override
    public boolean prefixCall(String number, String accountNickname, String displayName) {
        DialData data = new DialData();
        data.contact = number;
        data.nickname = accountNickname;
        data.contactDisplayName = displayName;
        data.isPrefixCall = true;
        return placeCall(data, CallData.ECallType.Generic);
    }

    /**
     * Ids of calls to record on connect, whatever the AutoRecordCalls setting says.
     */
    private final List<Integer> mAutoRecordCallIds = new ArrayList<>();
    /**
     * The call type for the next dial. It is read when the DialData is built, which may happen
     * later inside a hold callback.
     */
    private CallData.ECallType mPendingCallType = CallData.ECallType.Generic;

    private boolean placeCall(DialData data, CallData.ECallType callType) {
        mBriaError = null;
        mPendingCallType = callType;
        return callWithDialData(data);
    }

    /**
     * Places the call the dial data asks for: the account named (or the primary one) must be
     * registered; the number goes through the dial plan to a SIP URI and CallManager dials it.
     * Sets the last error and returns false when the call cannot be placed.
     */
    protected boolean callWithDialData(DialData data) {
        // A null contact fails without setting an error.
        if (data.contact == null) {
            return false;
        }
        if (data.contact.isEmpty()) {
            // An empty contact means redial. The call fails with "no address" when nothing has
            // been dialled yet.
            if (TextUtils.isEmpty(mLastGoodDialledUri)) {
                mBriaError = new BriaError(getContext().getString(R.string.msgNoAddressAvailable));
                return false;
            }
            data.contact = mLastGoodDialledUri;
        }
        // All three conditions must hold. The method then returns true although no VoIP call
        // exists, and nothing joins mCalls.
        if (mSettings.getBool(ESetting.EmergencyNumbersFiltering) && Validator.isEmergencyNumber(mEmergencyNumberList, data.contact)
                && mDeviceFeatures.getHasTelephony()) {
            // Emergency numbers go to the device's own phone.
            dialNative(data.contact, false);
            return true;
        }
        // With no nickname, or an unknown one, the primary account is used.
        Account account = getAccount(data.nickname, true);
        if (account == null || account.getState() != ERegistrationState.Registered) {
            // An unregistered account still yields true when the observers can place the call
            // natively. This needs the fallback setting, telephony and a valid phone number.
            if (mSettings.getBool(ESetting.FeatureNativeDialerFallback) && mDeviceFeatures.getHasTelephony()
                    && Validator.isValidPhoneNumber(data.contact)) {
                // The call can still go out on the device's own phone.
                notifyObserver(observer -> observer.onFallbackCallToNative(data.contact));
                return true;
            }
            mBriaError = new BriaError(getContext().getString(R.string.tThereIsNoActiveAccount));
            Log.w(LOG_TAG, "callWithDialData: no registered account to call " + data.contact + " on");
            return false;
        }
        CallManager callManager = getCallManager();
        if (callManager == null) {
            mBriaError = new BriaError(getContext().getString(R.string.tCannotPlaceTheCall));
            return false;
        }
        // The result here is that of the hold request, not of the dial. The dial happens later in
        // the callback, by calling this method again, which by then finds no active call.
        CallData active = getActiveCall();
        if (active != null) {
            // One call is active at a time: the call in progress is held, then the new one dialled.
            final int activeId = active.getCallId();
            return callManager.hold(activeId, new CallFeatureListener() {
                @Override
                public void featureCompleted(CallFeatureEvent event) {
                    updateCall(activeId);
                    // Only a 200 result re-dials. Any other status drops the new call.
                    if (event.getStatusCode() == EStandardSipStatus.SC_OK.getCode()) {
                        callWithDialData(data);
                    }
                }

                @Override
                public void callTerminated(CallFeatureEvent event) {
                    // The held call ended, so nothing is active any more and the dial goes ahead.
                    callWithDialData(data);
                }
            });
        }
        boolean applyPrefix = data.isPrefixCall && mSettings.getBool(ESetting.CustomPrefixCallingEnabled);
        rearrangeCallingString(data.contact, account, applyPrefix);
        // rearrangeCallingString leaves lOutUri empty when the number sanitizes to nothing.
        if (TextUtils.isEmpty(lOutUri)) {
            mBriaError = new BriaError(getContext().getString(R.string.msgNoAddressAvailable));
            return false;
        }
        // Video is offered only when both the caller and the account's VideoEnabled setting allow
        // it. Observers learn the decision before the dial.
        boolean offerVideo = data.offerVideo && account.getBool(EAccountSetting.VideoEnabled);
        notifyObserver(observer -> observer.onCallWithDialDataOfferVideoDetermined(offerVideo));

        CallManager.DialData dial = CallManager.DialData.builder()
                .setOutUri(lOutUri)
                .setNickname(account.getNickname())
                .setDoOfferVideo(offerVideo)
                .setCallType(mPendingCallType)
                .setIsVccs(data.isVccs)
                .build();
        // A negative id means CallManager refused the dial.
        int callId = callManager.dial(dial);
        if (callId < 0) {
            mBriaError = new BriaError(getContext().getString(R.string.tCannotPlaceTheCall));
            return false;
        }
        // The call joins the list now, before any CallManager state event arrives. It keeps the
        // pre-dial-plan number that rearrangeCallingString set for the log.
        CallData call = callManager.getCall(callId);
        if (call != null) {
            call.setRemoteUserNoDialPlanApplied(getNumberForCallLog());
            if (!TextUtils.isEmpty(data.contactDisplayName)) {
                call.setContactDisplayName(data.contactDisplayName);
            }
            addCall(call);
        }
        if (!TextUtils.isEmpty(pausesString)) {
            // The pauses are tied to this call id, so onCallConnected can send them.
            mPendingDtmf.put(callId, pausesString);
        }
        // Recorded only after a successful dial, so a failed attempt leaves redial on the previous
        // contact.
        mLastGoodDialledUri = data.contact;
        mLastCalled = data.contact;
        // State is reported before the call-started and force-UI events, so observers see eInCall
        // first.
        updatePhoneState();
        notifyObserver(observer -> observer.onCallStarted(callId));
        notifyObserver(IPhoneCtrlObserver::onForceCallUi);
        return true;
    }

    /**
     * Splits off the pauses: the part from the first ',' on is kept in pausesString and sent as
     * DTMF once the call is connected; the part before it is returned.
     */
    protected String arrangePauses(String entered) {
        // For example, "123,,45" sets pausesString to ",,45" and returns "123". With no comma,
        // pausesString is cleared, so an earlier value never carries over to this call.
        int pause = entered.indexOf(',');
        if (pause < 0) {
            pausesString = "";
            return entered;
        }
        pausesString = entered.substring(pause);
        return entered.substring(0, pause);
    }

    protected String getNumberForCallLog() {
        return mNumberForCallLog;
    }

    protected void setNumberForCallLog(String number) {
        mNumberForCallLog = number;
    }

    /**
     * Turns the entered string into the URI to dial, in lOutUri: an address with '@' is used as
     * it is (with "sip:" put in front); a number has its pauses split off, the dial plan of the
     * account applied, the custom prefix put in front when applyDialPlan is set, and the
     * account's domain added.
     */
    @Override
    public void rearrangeCallingString(String enteredString, Account account, boolean applyDialPlan) {
        // Both are cleared first, so any early return leaves lOutUri empty, and callWithDialData
        // reports that as no address.
        lNormalizedNumber = "";
        lOutUri = "";
        String n = arrangePauses(enteredString.trim());
        // The '@' must come after at least one character. An input like "@host" falls through to
        // the number path.
        if (n.indexOf('@') > 0) {
            // The call log keeps the user part; the domain is logged on its own.
            String user = n.startsWith("sips:") ? n.substring(5) : n.startsWith("sip:") ? n.substring(4) : n;
            mPrevNumberForCallLog = getNumberForCallLog();
            setNumberForCallLog(user.substring(0, user.indexOf('@')));
            lNormalizedNumber = n;
            lOutUri = n.startsWith("sip:") || n.startsWith("sips:") ? n : "sip:" + n;
            return;
        }
        // Input containing characters is kept as it is. Otherwise
        // Validator.getSanitizedPhoneNumber produces the number used.
        String source = Validator.containsCharacters(n) ? n : Validator.getSanitizedPhoneNumber(n);
        if (TextUtils.isEmpty(source)) {
            return;
        }
        mPrevNumberForCallLog = getNumberForCallLog();
        // The log keeps the pauses, so "5551234,,9" is logged in full while only "5551234" is
        // dialled.
        setNumberForCallLog(source + pausesString);
        // The dial plan is applied only to purely numeric input. The applyDialPlan parameter does
        // not control it.
        lNormalizedNumber = Validator.containsCharacters(source) ? source : DialPlanHelper.applyDialPlan(source, account);
        // applyDialPlan only decides the custom prefix. For example, prefix "9", number "5551234"
        // and domain "host" give "sip:95551234@host", with ";user=phone" appended when the account
        // has TelUri set.
        String prefix = applyDialPlan ? mSettings.getStr(ESetting.CustomPrefixCallingNumber) : "";
        StringBuilder out = new StringBuilder(64);
        out.append("sip:").append(prefix).append(lNormalizedNumber).append('@').append(account.getStr(EAccountSetting.Domain));
        if (account.getBool(EAccountSetting.TelUri)) {
            out.append(";user=phone");
        }
        lOutUri = out.toString();
    }

    /**
     * The account with this nickname; when there is none and usePrimary is set, the primary
     * account.
     */
    @Nullable
    protected Account getAccount(String nickname, boolean usePrimary) {
        // An empty nickname skips the lookup.
        Account account = TextUtils.isEmpty(nickname) ? null : mAccounts.getAccountByNickname(nickname);
        if (account == null && usePrimary) {
            account = mAccounts.getPrimaryAccount();
        }
        return account;
    }

    /** Whether the caller's number is hidden on outgoing calls. */
    protected boolean isAnonymous() {
        return mSettings.getBool(ESetting.HideMyNumber);
    }

    /**
     * Calls the number with the device's own phone. Without the CALL_PHONE permission the number
     * waits and the permission is asked for; dialNative() calls it once granted. isFallBackCall
     * marks a call that the VoIP call fell back to.
     */
    @Override
    public void dialNative(String number, boolean isFallBackCall) {
        // Only one number can wait at a time, so a second request before the grant replaces the
        // first. The request code is passed through unchanged.
        if (!PermissionHandler.checkPermission(getContext(), Manifest.permission.CALL_PHONE)) {
            mCleanNumberToBeCalledWithNativeDialer = number;
            PermissionHandler.notify(Manifest.permission.CALL_PHONE, 107, getContext().getString(R.string.tCallPhonePermMissingExpl));
            return;
        }
        directCallToNative(number, isFallBackCall);
    }

    /** Calls the number that waited for the CALL_PHONE permission. */
    @Override
    public void dialNative() {
        // The field is cleared before dialling, so a repeated grant callback does not call twice.
        String number = mCleanNumberToBeCalledWithNativeDialer;
        mCleanNumberToBeCalledWithNativeDialer = null;
        if (number != null) {
            directCallToNative(number, false);
        }
    }

    /** Starts the native call at once; the caller has checked the CALL_PHONE permission. */
    protected void directCallToNative(String number, boolean isFallBackCall) {
        directCallToNativeDialer(getContext(), number, isFallBackCall);
    }

    public static void directCallToNativeDialer(Context context, String number, boolean isFallBackCall) {
        Log.d(LOG_TAG, "directCallToNativeDialer: " + number + (isFallBackCall ? " (fallback)" : ""));
        // ACTION_CALL with a tel: URI places the call directly rather than opening the dialer.
        // FLAG_ACTIVITY_NEW_TASK is required because the context need not be an Activity.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public boolean pushToCell(String phoneNumber) {
        // Moving a call to the cell network needs the Genband service.
        return false;
    }

    @Override
    public String callVoiceMail(String accountNickname) {
        // Returns null on success, or the text to show on failure. No voice mail number is one
        // failure case. A refused call reports the last error when there is one.
        String number = getVoiceMailNumber(accountNickname);
        if (TextUtils.isEmpty(number)) {
            return getContext().getString(R.string.tErrorOnCall);
        }
        if (!call(number, accountNickname, null, CallData.ECallType.Generic)) {
            return mBriaError != null ? mBriaError.getDescription() : getContext().getString(R.string.tErrorOnCall);
        }
        return null;
    }

    @Override
    public String getVoiceMailNumber(String accountNickname) {
        // Falls back to the primary account. Without any account the number is "".
        Account account = getAccount(accountNickname, true);
        return account == null ? "" : account.getStr(EAccountSetting.VMNumber);
    }

    @Override
    public void callBack(String phoneNumber) {
        // No nickname is given, so the primary account places the call.
        call(phoneNumber, null, null, CallData.ECallType.Generic);
    }

    @Override
    public String meetMeConference(String accountNickname) {
        // Meet-me conferences are a Genband service.
        return getContext().getString(R.string.tCannotPlaceTheCall);
    }

    @Override
    public String getLastCalled() {
        return mLastCalled;
    }

    @Override
    public String pushToVoIP(String phoneNumber) {
        // Pushing a native call to VoIP is a Genband service.
        return getContext().getString(R.string.tCannotPlaceTheCall);
    }

    @Override
    public String callGrabber(String number, boolean readOnly) {
        // The call grabber is a Genband service.
        return getContext().getString(R.string.tCannotPlaceTheCall);
    }

    @Override
    public boolean pullCall(String ext) {
        // Requires a primary account with PullCallEnabled and a hand-off number. The call uses the
        // PullCall type, with the same type as fallback, so there is no retry.
        Account account = mAccounts.getPrimaryAccount();
        if (account == null || !account.getBool(EAccountSetting.PullCallEnabled)
                || TextUtils.isEmpty(account.getStr(EAccountSetting.HandOffNumber))) {
            return false;
        }
        return call(account.getStr(EAccountSetting.HandOffNumber), account.getNickname(), "", CallData.ECallType.PullCall);
    }

    @Override
    public boolean grabCall(String accountNickname, String ext) {
        // The extension is dialled as the number, marked as a grab, without video.
        return call(ext, accountNickname, null, false, true, CallData.ECallType.Generic, false);
    }

    @Override
    public String getSavedDialerNumber() {
        return mSavedDialerNumber;
    }

    @Override
    public void setSavedDialerNumber(String number) {
        mSavedDialerNumber = number;
    }

    @Override
    public boolean genbandQSfeature(String toCode) {
        return false;
    }

    @Override
    public boolean isCallGrabberEnabled(String accountNickname) {
        return false;
    }

    // endregion

    // region call actions

    private CallFeatureListener featureListener(final int callId) {
        // Both outcomes just refresh the call and the phone state. With id -1, as conference
        // commands pass, normally only the state is refreshed.
        return new CallFeatureListener() {
            @Override
            public void featureCompleted(CallFeatureEvent event) {
                updateCall(callId);
            }

            @Override
            public void callTerminated(CallFeatureEvent event) {
                updateCall(callId);
            }
        };
    }

    /**
     * Observers receive the call only when it is known, but the phone state is recomputed every
     * time.
     */
    private void updateCall(int callId) {
        CallData call = getCall(callId);
        if (call != null) {
            notifyObserver(observer -> observer.OnCallDataUpdated(call));
        }
        updatePhoneState();
    }

    @Override
    public boolean hold(int callId) {
        CallManager callManager = getCallManager();
        // False when the stack is missing, or when CallManager refuses the request. Success only
        // means the request was sent.
        return callManager != null && callManager.hold(callId, featureListener(callId));
    }

    @Override
    public boolean resume(int callId) {
        CallManager callManager = getCallManager();
        return callManager != null && callManager.resume(callId, featureListener(callId));
    }

    /** Holds the active call and resumes the held one. */
    @Override
    public void swap() {
        // Takes the first held call in list order. Without held calls, swap does nothing.
        CallData active = getActiveCall();
        List<CallData> held = getHeldCalls();
        if (held.isEmpty()) {
            return;
        }
        final int heldId = held.get(0).getCallId();
        CallManager callManager = getCallManager();
        if (callManager == null) {
            return;
        }
        mSwapInProgress = true;
        // With nothing active, swap is a plain resume, and the flag is cleared at once.
        if (active == null) {
            mSwapInProgress = false;
            resume(heldId);
            return;
        }
        final int activeId = active.getCallId();
        // The held call is resumed after the hold completes, whatever its status, and also if the
        // active call ended meanwhile.
        callManager.hold(activeId, new CallFeatureListener() {
            @Override
            public void featureCompleted(CallFeatureEvent event) {
                updateCall(activeId);
                mSwapInProgress = false;
                resume(heldId);
            }

            @Override
            public void callTerminated(CallFeatureEvent event) {
                mSwapInProgress = false;
                resume(heldId);
            }
        });
    }

    @Override
    public void conference() {
        CallManager callManager = getCallManager();
        if (callManager != null) {
            // CallManager picks the calls to join. The listener with -1 only refreshes the phone
            // state.
            callManager.connectCallMedia(featureListener(-1));
        }
    }

    @Override
    public void serverConference(int callId1, int callId2) {
        CallManager callManager = getCallManager();
        if (callManager != null) {
            // The listener refreshes the first call only.
            callManager.connectServerConference(callId1, callId2, featureListener(callId1));
        }
    }

    @Override
    public void splitConference() {
        CallManager callManager = getCallManager();
        if (callManager != null) {
            callManager.splitConference(featureListener(-1));
        }
    }

    @Override
    public boolean isConferenceCall() {
        // True if any one call is in a local or a server conference.
        synchronized (mCalls) {
            for (CallData call : mCalls) {
                if (call.getInConference() || call.getInServerConference()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void transferReplace(int firstCallId, int secondCallId) {
        CallManager callManager = getCallManager();
        if (callManager != null) {
            callManager.transferWithReplaces(firstCallId, secondCallId, featureListener(firstCallId));
        }
    }

    /**
     * Transfers the call to the number: an attended transfer replaces the call with otherCallId's
     * call, a blind one sends it to the number (with the feature code in front, when given).
     */
    @Override
    public void transfer(int callId, String number, String fetCode, boolean attended) {
        CallManager callManager = getCallManager();
        CallData call = getCall(callId);
        if (callManager == null || call == null) {
            return;
        }
        // The attended transfer pairs the call with the first other call in list order. With no
        // other call, it falls back to the blind path.
        if (attended) {
            CallData other = null;
            synchronized (mCalls) {
                for (CallData item : mCalls) {
                    if (item.getCallId() != callId) {
                        other = item;
                        break;
                    }
                }
            }
            if (other != null) {
                transferReplace(callId, other.getCallId());
                return;
            }
        }
        // rearrangeCallingString also overwrites the call log number and pausesString, the fields
        // that dialling uses. Without an account, the raw string with its feature code is sent.
        Account account = getAccount(call.getAccountNickname(), true);
        String target = (fetCode != null ? fetCode : "") + number;
        if (account != null) {
            rearrangeCallingString(target, account, false);
            target = lOutUri;
        }
        // The flag is set before the request, so the call carries it even if the transfer fails.
        call.setBlindTransferInited(true);
        callManager.transferCall(callId, target, featureListener(callId));
    }

    @Override
    public boolean hangup(int callId) {
        return hangup(callId, true);
    }

    @Override
    public boolean hangup(int callId, boolean remove) {
        CallManager callManager = getCallManager();
        CallData call = getCall(callId);
        // An unanswered call with direction 0 (the value getOutgoingCall treats as outgoing) is
        // marked cancelled before hangup. That covers ringing and early calls, but not held or
        // connected ones.
        if (call != null && call.getDirection() == 0 && call.getCallState() != ECallStates.STATE_CONFIRMED
                && call.getCallState() != ECallStates.STATE_ON_HOLD) {
            call.setCallCancelled(true);
        }
        return callManager != null && callManager.hangupCall(callId);
    }

    @Override
    public boolean hangupAll() {
        CallManager callManager = getCallManager();
        return callManager != null && callManager.hangupAllCalls();
    }

    @Override
    public void hangupPushCall(String callUuid) {
        // Push calls are matched by SDK session id. Unknown ids are ignored.
        CallData call = findCallBySession(callUuid);
        if (call != null) {
            hangup(call.getCallId());
        }
    }

    @Override
    public void answerPushCall(String callUuid) {
        CallData call = findCallBySession(callUuid);
        if (call != null) {
            incomingVoipCallAccepted(call.getCallId());
        }
    }

    @Nullable
    private CallData findCallBySession(String sessionId) {
        synchronized (mCalls) {
            for (CallData call : mCalls) {
                if (TextUtils.equals(call.getSessionId(), sessionId)) {
                    return call;
                }
            }
        }
        return null;
    }

    @Override
    public void incomingVoipCallAccepted(int callId) {
        incomingVoipCallAccepted(callId, -1);
    }

    /**
     * Answers the call with its media enabled; replacesCallId is a call that is held first, or -1.
     */
    @Override
    public void incomingVoipCallAccepted(int callId, int replacesCallId) {
        acceptIncomingCall(callId, replacesCallId, false);
    }

    /** Answers the call the fast way, as when the remote side reports it answered elsewhere (talk event). */
    public void incomingVoipCallAccepted(int callId, boolean fast) {
        acceptIncomingCall(callId, -1, fast);
    }

    private void acceptIncomingCall(int callId, int replacesCallId, boolean fast) {
        CallManager callManager = getCallManager();
        CallData call = getCall(callId);
        if (callManager == null || call == null) {
            return;
        }
        // The ringtone is stopped first. The replaced call's hold is only requested, not awaited,
        // before answering.
        stopRingtone();
        if (replacesCallId != -1) {
            hold(replacesCallId);
        }
        // The current microphone mute is passed, so the answered call keeps the user's mute state.
        callManager.answerCall(callId, true, fast, isMicrophoneMuted());
        updateCall(callId);
    }

    @Override
    public void incomingVoipCallDeclined(int callId) {
        CallManager callManager = getCallManager();
        CallData call = getCall(callId);
        if (callManager == null || call == null) {
            return;
        }
        stopRingtone();
        // The rejected flag is set before the busy hangup, so the call log entry written on
        // disconnect sees it.
        call.setCallRejected(true);
        callManager.hangupCallBusy(callId);
    }

    @Override
    public void dispositionSendToVoicemail(int callId) {
        disposeIncomingCall(callId, ECallDispositionMode.sendVM, false);
    }

    @Override
    public void dispositionPushToMobile(int callId) {
        disposeIncomingCall(callId, ECallDispositionMode.pushCell, false);
    }

    /**
     * Sends an incoming call away: to the account's voice mail, or to the number the calls are
     * forwarded to (push to mobile and forward).
     */
    @Override
    public boolean disposeIncomingCall(int callId, ECallDispositionMode mode, boolean useMobileToPushToVoIP) {
        CallManager callManager = getCallManager();
        CallData call = getCall(callId);
        if (callManager == null || call == null) {
            return false;
        }
        stopRingtone();
        Account account = getAccount(call.getAccountNickname(), true);
        String target;
        // The disposition flags are set before the target is checked, so a failed disposition
        // still leaves them on the call.
        if (mode == ECallDispositionMode.sendVM) {
            target = account != null ? account.getStr(EAccountSetting.VMNumber) : "";
            call.setCallDispositionVM(true);
        } else {
            target = mSettings.getStr(ESetting.ForwardToNumber);
            call.setForwardTo(target);
        }
        // No target, or no account to build the URI, means no request and false.
        if (TextUtils.isEmpty(target) || account == null) {
            return false;
        }
        rearrangeCallingString(target, account, false);
        call.setCallRedirected(true);
        // The mode travels as its ordinal, so reordering ECallDispositionMode changes the value
        // CallManager receives.
        return callManager.callDisposition(callId, mode.ordinal(), lOutUri);
    }

    @Override
    public void sendDtmf(int callId, String dtmfDigits) {
        CallManager callManager = getCallManager();
        if (callManager != null) {
            callManager.sendDtmf(callId, dtmfDigits);
        }
    }

    /**
     * A one-element array serves as both the lazy holder of the tone generator and its lock.
     */
    private final android.media.ToneGenerator[] mDtmfTone = new android.media.ToneGenerator[1];

    /** Plays the tone of a dial pad key ('0'..'9', '*', '#') for a short time. */
    @Override
    public void playDtmf(int chDtmf) {
        int tone;
        // Relies on TONE_DTMF_0 through TONE_DTMF_9 being consecutive, so '5' gives TONE_DTMF_0 +
        // 5. Other characters play nothing.
        if (chDtmf >= '0' && chDtmf <= '9') {
            tone = android.media.ToneGenerator.TONE_DTMF_0 + (chDtmf - '0');
        } else if (chDtmf == '*') {
            tone = android.media.ToneGenerator.TONE_DTMF_S;
        } else if (chDtmf == '#') {
            tone = android.media.ToneGenerator.TONE_DTMF_P;
        } else {
            return;
        }
        synchronized (mDtmfTone) {
            if (mDtmfTone[0] == null) {
                // Created once, on the DTMF stream at volume 80 of ToneGenerator's 100. Each key
                // sounds for 150 ms.
                mDtmfTone[0] = new android.media.ToneGenerator(AudioManager.STREAM_DTMF, 80);
            }
            mDtmfTone[0].startTone(tone, 150);
        }
    }

    // endregion

    // region call lookups

    @Override
    public CallData getCall(int callId) {
        // The local list is searched first. CallManager is the fallback for calls not in it yet,
        // and the result is not added to the list.
        synchronized (mCalls) {
            for (CallData call : mCalls) {
                if (call.getCallId() == callId) {
                    return call;
                }
            }
        }
        CallManager callManager = getCallManager();
        return callManager != null ? callManager.getCall(callId) : null;
    }

    private void addCall(CallData call) {
        synchronized (mCalls) {
            // Duplicates are skipped by equals, so repeated events for one call keep a single
            // entry.
            if (!mCalls.contains(call)) {
                mCalls.add(call);
            }
        }
    }

    @NonNull
    @Override
    public ArrayList<CallData> getCallListCopy() {
        // A synchronizedList must be locked by hand while it is copied, because copying iterates
        // it.
        synchronized (mCalls) {
            return new ArrayList<>(mCalls);
        }
    }

    @Override
    public int getCallCount() {
        return mCalls.size();
    }

    @Override
    public ArrayList<CallData> getCallsForAccount(String accountNickname) {
        ArrayList<CallData> result = new ArrayList<>();
        synchronized (mCalls) {
            for (CallData call : mCalls) {
                if (TextUtils.equals(call.getAccountNickname(), accountNickname)) {
                    result.add(call);
                }
            }
        }
        return result;
    }

    @Override
    public CallData getLastCall() {
        return mLastCall;
    }

    @Override
    public CallLogEntity getLastCallLogEntity() {
        return mLastCallLogEntity;
    }

    /** The connected call that is not on hold. */
    @Nullable
    @Override
    public CallData getActiveCall() {
        // The first confirmed, unheld call in list order.
        synchronized (mCalls) {
            for (CallData call : mCalls) {
                if (call.getCallState() == ECallStates.STATE_CONFIRMED && !call.getOnHold()) {
                    return call;
                }
            }
        }
        return null;
    }

    @Nullable
    @Override
    public CallData getIncomingCall() {
        synchronized (mCalls) {
            for (CallData call : mCalls) {
                // Direction 1 with a ringing state. isRinging counts early media too.
                if (call.getDirection() == 1 && isRinging(call)) {
                    return call;
                }
            }
        }
        return null;
    }

    @Nullable
    @Override
    public CallData getOutgoingCall() {
        synchronized (mCalls) {
            for (CallData call : mCalls) {
                ECallStates state = call.getCallState();
                // Direction 0 in any state before connection counts as outgoing. The first such
                // call in list order is returned.
                if (call.getDirection() == 0 && (state == ECallStates.STATE_NULL || state == ECallStates.STATE_CALLING
                        || state == ECallStates.STATE_EARLY || state == ECallStates.STATE_CONNECTING)) {
                    return call;
                }
            }
        }
        return null;
    }

    private static boolean isRinging(CallData call) {
        ECallStates state = call.getCallState();
        return state == ECallStates.STATE_INCOMING || state == ECallStates.STATE_EARLY;
    }

    @NonNull
    @Override
    public List<CallData> getHeldCalls() {
        List<CallData> held = new ArrayList<>();
        synchronized (mCalls) {
            for (CallData call : mCalls) {
                if (call.getOnHold()) {
                    held.add(call);
                }
            }
        }
        return held;
    }

    @Override
    public boolean hasActiveCall() {
        return getActiveCall() != null;
    }

    @Override
    public boolean isIncomingCallInProgress() {
        return getIncomingCall() != null;
    }

    @Override
    public EPhoneState getPhoneState() {
        return mPhoneState;
    }

    @Override
    public void resetPhoneState(EPhoneState phoneState) {
        // Overrides the state until the next update recomputes it.
        setPhoneState(phoneState);
    }

    // Reported on every update, an unchanged state too: CallsApi rebuilds its calls on each report.
    private void setPhoneState(EPhoneState state) {
        // There is no equality check. Every call publishes the state, even when it is unchanged.
        mPhoneState = state;
        PhoneStateRxObservable.notifyNewValue(state);
        notifyObserver(observer -> observer.onPhoneStateChanged(state));
    }

    /**
     * Idle without calls; a ringing incoming call is eIncomingVoipCall when it is the only call
     * and eRinging when other calls exist; any other call is eInCall. The end of the last call
     * reports eCallEnded before eIdle.
     */
    private void updatePhoneState() {
        // For example, a lone ringing call gives eIncomingVoipCall, while an active call plus a
        // ringing one gives eRinging. Going from eInCall to no calls reports eCallEnded and then
        // eIdle, but an idle phone only reports eIdle again.
        EPhoneState state;
        int count = mCalls.size();
        if (count == 0) {
            if (mPhoneState != EPhoneState.eIdle) {
                setPhoneState(EPhoneState.eCallEnded);
            }
            state = EPhoneState.eIdle;
        } else if (getIncomingCall() != null) {
            state = count == 1 ? EPhoneState.eIncomingVoipCall : EPhoneState.eRinging;
        } else {
            state = EPhoneState.eInCall;
        }
        setPhoneState(state);
    }

    @Override
    public BriaError getLastError() {
        return mBriaError;
    }

    @Override
    public String getCallStatisticsText(int callId) {
        CallManager callManager = getCallManager();
        // Returns "" without a stack.
        return callManager != null ? callManager.getCallStatistics(callId) : "";
    }

    @Override
    public void setRequestedCallId(int callId) {
        mRequestedCallId = callId;
    }

    @Override
    public int getRequestedCallId() {
        return mRequestedCallId;
    }

    @Override
    public void setAutoRefreshCallStatistics(int callId, boolean autoRefresh) {
        mAutoRefreshCallStatistics.put(callId, autoRefresh);
    }

    @Override
    public boolean isAutoRefreshCallStatistics(int callId) {
        // A missing entry reads as false.
        Boolean autoRefresh = mAutoRefreshCallStatistics.get(callId);
        return autoRefresh != null && autoRefresh;
    }

    @Override
    public ICallsApi getCallsApi() {
        // Built and initialized once, on first use.
        if (mCallsApi == null) {
            mCallsApi = new CallsApiImpl(getContext(), mAccounts, mDeviceFeatures, BriaGraph.INSTANCE.getVideoController(), this);
            mCallsApi.initialize();
        }
        return mCallsApi;
    }

    // endregion

    // region call events

    /**
     * A call changed in CallManager: the phone's list, state and observers follow; a call that
     * connected gets its pending DTMF and auto recording, a call that ended is written to the call
     * log and leaves the list.
     */
    @Override
    public void onCallStateChange(int callId) {
        // CallManager's current object is preferred. The list copy serves once CallManager no
        // longer knows the call.
        CallManager callManager = getCallManager();
        CallData call = callManager != null ? callManager.getCall(callId) : null;
        if (call == null) {
            call = getCall(callId);
        }
        if (call == null) {
            return;
        }
        final CallData changed = call;
        ECallStates state = call.getCallState();
        // A disconnected call is never re-added, so the removal below is final.
        if (state != ECallStates.STATE_DISCONNECTED) {
            addCall(call);
        }
        notifyObserver(observer -> observer.OnCallDataUpdated(changed));

        if (state == ECallStates.STATE_INCOMING) {
            notifyObserver(IPhoneCtrlObserver::onIncomingCallUiNeeded);
        } else if (state == ECallStates.STATE_CONFIRMED && call.getPrevCallState() != ECallStates.STATE_CONFIRMED
                && call.getPrevCallState() != ECallStates.STATE_ON_HOLD) {
            onCallConnected(call);
        } else if (state == ECallStates.STATE_DISCONNECTED && mCalls.remove(call)) {
            // An ended call is reported once, however many events tell of its end.
            onCallEnded(call);
        }
        updatePhoneState();
    }

    private void onCallConnected(CallData call) {
        final int callId = call.getCallId();
        notifyObserver(observer -> observer.onCallConnected(callId));
        String dtmf = mPendingDtmf.remove(callId);
        if (dtmf != null) {
            sendPausedDtmf(callId, dtmf);
        }
        // The Integer cast selects List.remove(Object). Without it, remove(int) would treat the
        // call id as an index.
        boolean autoRecord = mAutoRecordCallIds.remove((Integer) callId)
                || (mSettings.getBool(ESetting.AutoRecordCalls) && canAutoRecordCall(call));
        // The global recording feature still has to be on, even for an explicit request.
        if (autoRecord && callRecordingEnabled()) {
            turnOnCallRecording(CallRecordingStateChanged.CALL_RECORDING_FROM_AUTO);
        }
    }

    /** Sends the digits after each ',' once the pause before them has passed. */
    private void sendPausedDtmf(int callId, String dtmf) {
        // Each ',' adds DTMF_PAUSE_MS, and the digits gathered so far go out at the current delay.
        // For ",,12,3" that sends "12" at 4000 ms and "3" at 6000 ms. The string always starts
        // with ',', so the first digits wait at least 2000 ms.
        int delay = 0;
        StringBuilder digits = new StringBuilder();
        for (char c : dtmf.toCharArray()) {
            if (c == ',') {
                if (digits.length() > 0) {
                    final String toSend = digits.toString();
                    post(() -> sendDtmf(callId, toSend), delay);
                    digits.setLength(0);
                }
                delay += DTMF_PAUSE_MS;
            } else {
                digits.append(c);
            }
        }
        if (digits.length() > 0) {
            final String toSend = digits.toString();
            post(() -> sendDtmf(callId, toSend), delay);
        }
    }

    private void onCallEnded(CallData call) {
        mLastCall = call;
        // Per-call state is dropped, because call ids may be reused.
        mPendingDtmf.remove(call.getCallId());
        mAutoRefreshCallStatistics.remove(call.getCallId());
        // The redirect flag is set before the log write, so the entry reflects it.
        if (call.getStatusCode() == EStandardSipStatus.SC_MOVED_TEMPORARILY.getCode() && handleCallRedirection()) {
            call.setCallRedirected(true);
        }
        writeToCallLog(call);
        // The call has already left mCalls, so this runs only when the last call ends. It resets
        // speaker, audio mode and the conference speaker flag.
        if (mCalls.isEmpty() && restoreDeviceOnCallDisconnect()) {
            mPhoneAudioOutput = EPhoneAudioOutput.eDefault;
            mAudioManager.setSpeakerphoneOn(false);
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
            mInConferenceSpeakerState = false;
        }
        // Values are copied into finals for the observer lambdas.
        final int status = call.getStatusCode();
        final AnalyticsData analyticsData = new AnalyticsData(EAnalyticsEvents.EAnalyticsEvent_CallEnd);
        analyticsData.setParam("callData", call);
        notifyObserver(observer -> observer.onCallEnded(status));
        notifyObserver(observer -> observer.onCallEndedForAnalytics(analyticsData));
        idle(call.getCallId());
    }

    /** Whether the audio route goes back to its default when the last call ends. */
    protected boolean restoreDeviceOnCallDisconnect() {
        return true;
    }

    /** Whether a call that ended with 302 (moved) counts as redirected. */
    protected boolean handleCallRedirection() {
        return true;
    }

    /** Writes the ended call to the call log, unless the call is kept out of it. */
    protected void writeToCallLog(@NonNull CallData fromCall) {
        // Calls that say not to be logged are skipped.
        if (!fromCall.isToWriteLog()) {
            return;
        }
        if (mCallLogHelper == null) {
            mCallLogHelper = new CallLogHelper(getContext(), mSettings, mAccounts, BriaGraph.INSTANCE.getCallLogApi(),
                    BriaGraph.INSTANCE.getCollaborationController(), this);
        }
        // The entity is kept as the last entry before the asynchronous write. Its id is filled in
        // once the write succeeds, and failures are only logged.
        CallLogEntity entity = mCallLogHelper.generateCallLogEntity(fromCall);
        mLastCallLogEntity = entity;
        BriaGraph.INSTANCE.getCallLogApi().put(entity, true)
                .subscribe(id -> entity.setId(id), e -> Log.e(LOG_TAG, "writeToCallLog failed", e));
    }

    /** The call ended and left the phone's list. */
    @Override
    public void idle(int callId) {
        // Only recomputes the phone state. The id is not used.
        updatePhoneState();
    }

    @Override
    public void onTransferStatus(int transferStatus, int cookie) {
        // The cookie is treated as the id of the call being transferred.
        CallData call = getCall(cookie);
        if (call != null) {
            call.setTransferStatus(transferStatus);
            notifyObserver(observer -> observer.OnCallDataUpdated(call));
        }
    }

    /**
     * Decides for a new incoming call whether it is rejected: it is when do-not-disturb is on,
     * or when VoIP calls are not taken on the account; chat and file transfer invites are left to
     * their own handling.
     */
    @Override
    public boolean handleIncomingCallRejection(Account callAccount, boolean canHandleChatInvite,
                                               boolean canHandleFileTransferInvite, CallData callData) {
        // Rejects when do-not-disturb is on, or when the call's account cannot take VoIP. The
        // invite flags do not affect the result.
        if (mDnDMode || (callAccount != null && !isIncomingVoIPAvailable(callAccount.getNickname()))) {
            callData.setCallRejected(true);
            return true;
        }
        return false;
    }

    @Override
    public void onCallListChanged(int changedCallId, ECallListChangeType changeType) {
        // Only additions are handled. Removals reach the list through state changes.
        if (changeType == ECallListChangeType.Add) {
            CallManager callManager = getCallManager();
            CallData call = callManager != null ? callManager.getCall(changedCallId) : null;
            if (call != null) {
                addCall(call);
                updatePhoneState();
            }
        }
    }

    @Override
    public void onMediaStatusUpdated(int changedCallId, EMediaType mediaType) {
        CallData call = getCall(changedCallId);
        if (call != null) {
            notifyObserver(observer -> observer.OnCallDataUpdated(call));
        }
    }

    @Override
    public void onCallStatisticsUpdated(int conversationId, ConversationStatistics conversationStatistics) {
        CallQuality quality = CallQuality.fromSdkValue(conversationStatistics.getNano().callQuality);
        // The previous value is read before publishing, so observers hear only when quality
        // crosses into or out of Poor.
        boolean wasPoor = CallQualityObservable.getCurrentValue() == CallQuality.Poor;
        CallQualityObservable.notifyNewValue(quality);
        boolean isPoor = quality == CallQuality.Poor;
        if (wasPoor != isPoor) {
            notifyObserver(observer -> observer.onPoorNetworkQuality(isPoor));
        }
    }

    // endregion

    // region native calls

    @Override
    public void OnTAPICallStatusChanged(ITAPICallSession call) {
        ITAPICallSession.ECallStatus status = call.getCallStatus();
        // A subclass that takes the event stops the default handling.
        if (handleTapiStatusChange(status)) {
            return;
        }
        if (status == ITAPICallSession.ECallStatus.EStatusOffHook) {
            // A native call took the audio: the VoIP calls are held until it ends.
            synchronized (mCalls) {
                // A copy is iterated inside the lock, so hold callbacks that touch the list do not
                // disturb the loop. Only confirmed, unheld calls are held and marked.
                for (CallData item : new ArrayList<>(mCalls)) {
                    if (item.getCallState() == ECallStates.STATE_CONFIRMED && !item.getOnHold()) {
                        hold(item.getCallId());
                        item.setForcedHold(true);
                    }
                }
            }
        } else if (status == ITAPICallSession.ECallStatus.EStatusIdle) {
            // Only calls this class held for the native call are resumed. Calls the user held stay
            // held.
            for (CallData item : getCallListCopy()) {
                if (item.getForcedHold()) {
                    item.setForcedHold(false);
                    resume(item.getCallId());
                }
            }
        }
    }

    /** Lets a subclass take a native call status change; true when it did. */
    protected boolean handleTapiStatusChange(ITAPICallSession.ECallStatus status) {
        return false;
    }

    @Override
    public void OnNativeIncomingCall(ITAPICallSession call) {
        Log.d(LOG_TAG, "OnNativeIncomingCall(" + call.getRemotePartyAddress() + ")");
    }

    @Override
    public void OnExternallyDialedNumber(String targetAddress) {
        Log.d(LOG_TAG, "OnExternallyDialedNumber(" + targetAddress + ")");
    }

    @Override
    public void OnPhoneReady() {
        Log.d(LOG_TAG, "OnPhoneReady");
    }

    @Override
    public boolean isNativeCallInProgress() {
        // Off hook on the TAPI session means a native call; without the session it reads false.
        return mTapiSession != null && mTapiSession.getCallStatus() == ITAPICallSession.ECallStatus.EStatusOffHook;
    }

    @Override
    public boolean isNativeCallRinging() {
        return mTapiSession != null && mTapiSession.getCallStatus() == ITAPICallSession.ECallStatus.EStatusRinging;
    }

    @Override
    public boolean isPushedToCell() {
        return mPushToCell;
    }

    // endregion

    // region audio

    @Override
    public void setPhoneAudioOutputVariable(EPhoneAudioOutput output) {
        // Records the route without touching AudioManager.
        mPhoneAudioOutput = output;
    }

    /** Routes the call audio: speaker, earpiece, wired headset, Bluetooth or the default route. */
    @Override
    public void setPhoneAudioOutput(EPhoneAudioOutput output) {
        mPhoneAudioOutput = output;
        switch (output) {
            // Bluetooth SCO is stopped before the speaker is turned on, so the two routes are not
            // active together.
            case eSpeakerPhone:
                mAudioManager.stopBluetoothSco();
                mAudioManager.setBluetoothScoOn(false);
                mAudioManager.setSpeakerphoneOn(true);
                break;
            case eBluetooth:
                mAudioManager.setSpeakerphoneOn(false);
                mAudioManager.startBluetoothSco();
                mAudioManager.setBluetoothScoOn(true);
                break;
            case eHandsetEarpiece:
            case eWiredHeadset:
            case eDefault:
                mAudioManager.stopBluetoothSco();
                mAudioManager.setBluetoothScoOn(false);
                mAudioManager.setSpeakerphoneOn(false);
                break;
        }
        // Observers get the active call, which may be null when none is active.
        notifyObserver(observer -> observer.OnCallDataUpdated(getActiveCall()));
    }

    @Override
    public EPhoneAudioOutput getPhoneAudioOutput() {
        return mPhoneAudioOutput;
    }

    @Override
    public boolean toggleSpeakerphone() {
        // Based on the stored route, not AudioManager. Turning off goes to the wired headset when
        // one is plugged in, else the earpiece.
        boolean on = !isSpeakerphoneOn();
        setPhoneAudioOutput(on ? EPhoneAudioOutput.eSpeakerPhone
                : (mWiredHeadsetConnected ? EPhoneAudioOutput.eWiredHeadset : EPhoneAudioOutput.eHandsetEarpiece));
        return on;
    }

    @Override
    public boolean isSpeakerphoneOn() {
        return mPhoneAudioOutput == EPhoneAudioOutput.eSpeakerPhone;
    }

    @Override
    public void onAudioStreamChanged(int newStreamType) {
        Log.d(LOG_TAG, "onAudioStreamChanged: " + newStreamType);
    }

    @Override
    public boolean hasEarpiece() {
        // The device is taken to have an earpiece exactly when it has telephony.
        return mDeviceFeatures.getHasTelephony();
    }

    @Override
    public boolean isWiredHeadsetOn() {
        return mWiredHeadsetConnected;
    }

    @Override
    public boolean getWiredHeadsetIsPlugged() {
        return mWiredHeadsetConnected;
    }

    @Override
    public void setWiredHeadsetConnected(boolean connected) {
        mWiredHeadsetConnected = connected;
        notifyObserver(observer -> observer.OnWiredHeadsetStateChanged(connected));
    }

    @Override
    public boolean isBluetoothConnected() {
        return mBluetoothConnected;
    }

    @Override
    public void setBluetoothConnected(boolean connected) {
        mBluetoothConnected = connected;
        notifyObserver(observer -> observer.OnBluetoothStateChanged(connected));
    }

    @Override
    public boolean isVibrating() {
        // Vibration needs the setting on and a ringer mode other than silent.
        return mSettings.getBool(ESetting.Vibrate) && mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT;
    }

    @Override
    public void muteRingtone() {
        stopRingtone();
    }

    /** Stops the ringing of an incoming call. */
    protected void stopRingtone() {
        // Observers are told of the incoming call, which may be null.
        notifyObserver(observer -> observer.OnCallDataUpdated(getIncomingCall()));
    }

    @Override
    public boolean isMicrophoneMuted() {
        SipStackManager stackManager = getStackManager();
        // False without a stack.
        return stackManager != null && stackManager.getSoundManager().isMicrophoneMuted();
    }

    @Override
    public void setMicrophoneMute(boolean mute) {
        SipStackManager stackManager = getStackManager();
        if (stackManager != null) {
            stackManager.getSoundManager().setMicrophoneMute(mute);
            // Observers are told only when the stack exists and the mute was applied.
            microphoneMuteChanged();
        }
    }

    @Override
    public boolean isBTMicrophoneMuted() {
        SipStackManager stackManager = getStackManager();
        return stackManager != null && stackManager.getSoundManager().isBTMicrophoneMuted();
    }

    @Override
    public void microphoneMuteChanged() {
        notifyObserver(IPhoneCtrlObserver::onMicrophoneMuteChanged);
    }

    @Override
    public boolean getInConferenceSpeakerState() {
        return mInConferenceSpeakerState;
    }

    @Override
    public void setConferenceSpeakerState(boolean inConferenceSpeakerState) {
        mInConferenceSpeakerState = inConferenceSpeakerState;
    }

    @Override
    public void microphonePermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A denied RECORD_AUDIO grant is only logged.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (Manifest.permission.RECORD_AUDIO.equals(permissions[i]) && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                Log.w(LOG_TAG, "Microphone permission denied, the call has no audio");
            }
        }
    }

    // endregion

    // region NAT traversal audio fix

    @Override
    public boolean tryToFixAudio(INetworkObserver.ENetworkType newType) {
        // Only an active call can be fixed, and only on an account found by its own nickname,
        // without primary fallback.
        CallData call = getActiveCall();
        if (call == null) {
            return false;
        }
        Account account = getAccount(call.getAccountNickname(), false);
        if (account == null || mNoAudioFixAccounts.contains(account.getNickname() + newType)) {
            return false;
        }
        // The call's analytics are marked as one-way audio before the fix is tried.
        call.getAnalyticsData().setOneWayAudio(true);
        String key = account.getNickname() + newType;
        IPhoneAudioAutoFixAdapter adapter = mAudioFixes.get(key);
        if (adapter == null) {
            adapter = new PhoneAudioAutoFixAdapter(account, newType, mAccounts, mSettings);
            mAudioFixes.put(key, adapter);
        }
        // When the adapter has nothing left to change, it is dropped and observers hear that no
        // fix exists.
        boolean changed = adapter.tryFixAudio();
        if (!changed) {
            mAudioFixes.remove(key);
            notifyObserver(observer -> observer.onNoAudioFix(call, newType));
        }
        return changed;
    }

    @Override
    public void revertFixAudio() {
        // Every adapter restores its account's original settings, then all are forgotten.
        for (IPhoneAudioAutoFixAdapter adapter : mAudioFixes.values()) {
            adapter.revertToOriginal();
        }
        mAudioFixes.clear();
    }

    @Override
    public void doNotFixAudio(INetworkObserver.ENetworkType type, String accountId) {
        // The key is matched against the nickname in tryToFixAudio, so accountId must be the
        // account nickname.
        mNoAudioFixAccounts.add(accountId + type);
    }

    @Override
    public void removeAudioFixForAccount(Account account) {
        // Clears both the adapter and the opt-out for every network type of this account.
        for (INetworkObserver.ENetworkType type : INetworkObserver.ENetworkType.values()) {
            IPhoneAudioAutoFixAdapter adapter = mAudioFixes.remove(account.getNickname() + type);
            if (adapter != null) {
                adapter.revertToOriginal();
            }
            mNoAudioFixAccounts.remove(account.getNickname() + type);
        }
    }

    // endregion

    // region recording

    @Override
    public boolean callRecordingEnabled() {
        return mSettings.getBool(ESetting.FeatureCallRecording);
    }

    @Override
    public boolean canAutoRecordCall(CallData call) {
        return callRecordingEnabled() && call.getCallState() == ECallStates.STATE_CONFIRMED;
    }

    /** The calls a recording command applies to: both calls of a conference, else the active call. */
    private int[] recordingCallIds() {
        // In a conference, the first two calls in list order are used; otherwise the active call
        // and -1. With no active call this gives {-1, -1}.
        if (isConferenceCall()) {
            List<CallData> calls = getCallListCopy();
            if (calls.size() > 1) {
                return new int[]{calls.get(0).getCallId(), calls.get(1).getCallId()};
            }
        }
        CallData active = getActiveCall();
        return new int[]{active != null ? active.getCallId() : -1, -1};
    }

    @Override
    public void turnOnCallRecording() {
        turnOnCallRecording(CallRecordingStateChanged.CALL_RECORDING_FROM_CALL_COMMAND);
    }

    @Override
    public void turnOnCallRecording(@NonNull CallRecordingStateChanged changeResult) {
        CallManager callManager = getCallManager();
        int[] callIds = recordingCallIds();
        // Does nothing without a stack, without a target call, or when CallManager says recording
        // cannot start.
        if (callManager == null || callIds[0] == -1 || !callManager.isTurnOnRecordingPossible(callIds)) {
            return;
        }
        callManager.startOrResumeCallRecording(callIds, false);
        // Both ids are marked recorded. A -1 normally matches no call.
        for (int callId : callIds) {
            CallData call = getCall(callId);
            if (call != null) {
                call.setCallRecorded(true);
            }
        }
        // Two events are sent: the cause of the start, then the generic state change.
        notifyObserver(observer -> observer.onCallRecordingStateChanged(changeResult));
        notifyObserver(observer -> observer.onCallRecordingStateChanged(CallRecordingStateChanged.CALL_RECORDING_STATE_CHANGED));
    }

    @Override
    public void turnOffCallRecording() {
        CallManager callManager = getCallManager();
        int[] callIds = recordingCallIds();
        if (callManager == null || callIds[0] == -1 || !callManager.isTurnOffRecordingPossible(callIds)) {
            return;
        }
        // Pausing does not clear the calls' recorded flag.
        callManager.pauseCallRecording(callIds, false);
        notifyObserver(observer -> observer.onCallRecordingStateChanged(CallRecordingStateChanged.CALL_RECORDING_STATE_CHANGED));
    }

    @Override
    public boolean isTurnOnRecordingPossible() {
        CallManager callManager = getCallManager();
        int[] callIds = recordingCallIds();
        // Needs the recording feature on, a stack, a target call and CallManager's consent.
        return callRecordingEnabled() && callManager != null && callIds[0] != -1 && callManager.isTurnOnRecordingPossible(callIds);
    }

    @Override
    public boolean isTurnOffRecordingPossible() {
        return isTurnOffRecordingPossible(new int[0]);
    }

    @Override
    public boolean isTurnOffRecordingPossible(int[] toIgnore) {
        CallManager callManager = getCallManager();
        int[] callIds = recordingCallIds();
        // Ignored ids become -1, and a lone survivor moves to the front. For example, {4, 7}
        // ignoring 4 becomes {7, -1}.
        for (int ignored : toIgnore) {
            for (int i = 0; i < callIds.length; i++) {
                if (callIds[i] == ignored) {
                    callIds[i] = -1;
                }
            }
        }
        if (callIds[0] == -1 && callIds.length > 1) {
            callIds = new int[]{callIds[1], -1};
        }
        return callManager != null && callIds[0] != -1 && callManager.isTurnOffRecordingPossible(callIds);
    }

    // endregion

    // region location

    @Override
    public boolean isAddGpsHeaderEnabled() {
        return mSettings.getBool(ESetting.FeatureAddGpsSipHeader);
    }

    /** Keeps CallManager told of the device's location, for the location header of calls. */
    @Override
    public void connectLocationTracker() {
        Context context = getContext();
        // Needs no tracking already running, the GPS header setting on and fine location
        // permission.
        if (mLocationListener != null || !isAddGpsHeaderEnabled()
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                CallManager callManager = getCallManager();
                if (callManager != null) {
                    callManager.setLatestLocation(location);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            // Uses the network provider, with at least 60000 ms and 100 m between updates. A
            // failure clears the listener so a later connect can retry.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000L, 100f, mLocationListener);
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(LOG_TAG, "connectLocationTracker: " + e.getMessage());
            mLocationListener = null;
        }
    }

    @Override
    public void disconnectLocationTracker() {
        // Nothing to do when no updates are registered. The listener is cleared after removal so
        // connect can run again.
        if (mLocationListener == null) {
            return;
        }
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            locationManager.removeUpdates(mLocationListener);
        }
        mLocationListener = null;
    }

    // endregion

    // region availability

    @Override
    public boolean isCallModeAvailable() {
        return isVoIPOutgoingCallAvailable();
    }

    @Override
    public boolean isDataConnectionAvailable() {
        // Any connection type but NONE counts.
        return mNetworkModule.getConnectionType() != INetworkObserver.ENetworkType.NONE;
    }

    @Override
    public boolean isNetworkConnectivityFailure() {
        return !isDataConnectionAvailable();
    }

    /** VoIP calls go out on Wi-Fi and Ethernet, and on cell data when calls over it are allowed. */
    @Override
    public boolean isVoIPOutgoingCallAvailable() {
        INetworkObserver.ENetworkType type = mNetworkModule.getConnectionType();
        if (type == INetworkObserver.ENetworkType.NONE) {
            return false;
        }
        // Cell data (MOBILE) allows calls only with the Allow3gCall setting on. Other types always
        // allow them.
        return type != INetworkObserver.ENetworkType.MOBILE || mSettings.getBool(ESetting.Allow3gCall);
    }

    @Override
    public boolean isIncomingVoIPAvailable(String accountNickname) {
        Account account = getAccount(accountNickname, false);
        // Needs the named account itself, not the primary, to be registered and the AllowVoipCalls
        // setting to be on.
        return account != null && account.getState() == ERegistrationState.Registered && mSettings.getBool(ESetting.AllowVoipCalls);
    }

    @Override
    public boolean isCallParkEnabled() {
        // Call park counts as enabled when a park extension is set.
        return !TextUtils.isEmpty(mSettings.getStr(ESetting.CallParkExtension));
    }

    @Override
    public boolean isPullCallEnabled() {
        Account account = mAccounts.getPrimaryAccount();
        return account != null && account.getBool(EAccountSetting.PullCallEnabled);
    }

    @Override
    public boolean isPrefixCallingEnabled() {
        // Both the feature and its enabled setting must be on.
        return mSettings.getBool(ESetting.FeatureCustomPrefixCalling) && mSettings.getBool(ESetting.CustomPrefixCallingEnabled);
    }

    @Override
    public boolean isCallbackEnabled() {
        // Callback is available when at least one enabled SIP account exists.
        return !mAccounts.getAccounts(AccountsFilter.ENABLED_SIP).isEmpty();
    }

    @Override
    public boolean isSwapInProgress() {
        return mSwapInProgress;
    }

    @Override
    public void setDnDStateChanged(boolean newMode) {
        mDnDMode = newMode;
    }

    @Override
    public int getGenbandSpecificCallCode() {
        return -1;
    }

    @Override
    public boolean isAboutToAddCall() {
        return mAboutToAddCall;
    }

    @Override
    public void setAboutToAddCall(boolean aboutToAddCall) {
        mAboutToAddCall = aboutToAddCall;
    }

    @Override
    public boolean isAboutToTransfer() {
        return mAboutToTransfer;
    }

    @Override
    public void setAboutToTransfer(boolean aboutToTransfer) {
        mAboutToTransfer = aboutToTransfer;
    }

    @Override
    public boolean isAboutToCallPark() {
        return mAboutToCallPark;
    }

    @Override
    public void setAboutToCallPark(boolean aboutToCallPark) {
        mAboutToCallPark = aboutToCallPark;
    }

    // endregion
}
