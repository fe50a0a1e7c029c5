/*
 * Adds Genband behaviour on top of PhoneController. From the connection type (WiFi or mobile data)
 * and the primary account's Genband settings, it decides whether VoIP calls may be placed or
 * answered. It routes each outgoing dial to a regular VoIP call or to a Genband path: click to
 * call, single stage dialing, circuit switched dialing, a calling-mode dialog or a meet-me
 * conference URI. Dials enter through callWithDialData, which asks genbandSpecificCall for a
 * result code and calls the superclass only when that code is 0. A handled specific call stores
 * its code in mGenbandSpecificCall, which a 10 second timer later resets, while handover to the
 * native phone is tracked by mWaitingNative, mWaitingNativeIncoming and the inherited mPushToCell.
 * Click to call and single stage dialing send their network requests on new threads and report
 * failures through toast events.
 */
package com.lanvino.common.controller.phone.genband;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvino.common.R;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.helpers.DialPlanHelper;
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType;
import com.lanvino.common.controller.phone.DialData;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.sip.EStandardSipStatus;
import com.lanvino.common.tapi.ITAPICallSession;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.CrashTestUtils;
import com.lanvino.common.util.DeviceFeatures;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.genband.GenbandException;
import com.lanvino.common.util.genband.click2call.Click2CallSopiClient;
import com.lanvino.common.util.genband.ssd.ImrnResponseDO;
import com.lanvino.common.util.genband.ssd.SingleStageDialingWamClient;

import java.util.Timer;
import java.util.TimerTask;

public class GenbandPhoneController extends PhoneController {

    /**
     * Lifetime in milliseconds of the timer armed by startGenbandSpecificCallTimer; after 10000 ms
     * the stored specific call code goes back to GENBAND_REGULAR_CALL_CODE, so the next dial
     * evaluates the calling mode again.
     */
    private static final int GENBAND_CALLING_MONITOR_TIME = 10000;

    /**
     * Value of mGenbandSpecificCall while no Genband specific call is pending;
     * cancelGenbandSpecificCallTimer restores it whenever the stored code is positive.
     */
    private static final int GENBAND_REGULAR_CALL_CODE = -1;
    /**
     * The codes 2, 100 and 101 are also calling mode values handled by the switch in
     * genbandSpecificCall, and the matching handler stores the same value in mGenbandSpecificCall
     * once its call has started.
     */
    private static final int GENBAND_CIRCUIT_SWITCHED_CALL_CODE = 2;
    private static final int GENBAND_SINGLE_STAGE_DIALING_CALL_CODE = 100;
    private static final int GENBAND_CLICK_TO_CALL_CODE = 101;
    /**
     * Sleeping worker started by transfer for a push to native; a newer push-to-native transfer
     * interrupts the old worker before starting its own.
     */
    private Thread waitNativeThread;
    private static final String LOG_TAG = "GenbandPhoneController";
    /**
     * True for up to twenty seconds after a push-to-native transfer; volatile because
     * waitNativeThread clears it from its own thread while OnNativeIncomingCall reads it.
     */
    private volatile boolean mWaitingNativeIncoming;
    /**
     * Set when a native call is expected to take over: by dialNative with isFallBackCall, by a
     * successful ordinal-1 disposition, and by OnNativeIncomingCall during the transfer window;
     * handleTapiStatusChange and OnNativeIncomingCall turn it into mPushToCell.
     */
    private boolean mWaitingNative;
    /**
     * Result code of the last Genband specific call, read by getGenbandSpecificCallCode and by
     * isIncomingVoIPAvailable, which lets a call through on mobile data while the click-to-call
     * code 101 is still stored.
     */
    private int mGenbandSpecificCall = GENBAND_REGULAR_CALL_CODE;
    /**
     * Non-null only while the 10 second window is armed; startGenbandSpecificCallTimer creates at
     * most one timer at a time and cancelGenbandSpecificCallTimer drops it.
     */
    private Timer mGenbandSpecificCallTimer;
    /**
     * Kept for the telephony check in the emergency path of callWithDialData, which decides
     * between the native dialer and VoIP.
     */
    private final DeviceFeatures mDeviceFeatures;

    public GenbandPhoneController(@NonNull Context context, DeviceFeatures deviceFeatures, AudioManager audioManager) {
        super(context, deviceFeatures, audioManager);
        mDeviceFeatures = deviceFeatures;
    }

    /*
    * Genband push to cell: dials the circuit switched number of the primary account.
    */
    @Override
    public boolean pushToCell(String accName) {
        // The named account must be registered and have push to cell enabled, but dialCSNumber
        // then reads the circuit switched number from the primary account, not from this one.
        Account account = getAccount(accName, false);

        if (account == null || account.getState() != ERegistrationState.Registered) {
            Log.d(LOG_TAG, "No valid primary account. Can not make pushToCell action.");
            return false;
        } else if (!account.getBool(EAccountSetting.GenbandAccEnablePushToCell)) {
            Log.d(LOG_TAG, "Can not make pushToCell action. PushToCell feature is not enabled for the account: "
                    + accName);
            return false;
        }

        // Passing true makes the dialNative override set mWaitingNative, so a following native
        // off-hook status or native incoming call marks the session as pushed to cell.
        return dialCSNumber(true);
    }

    /* Pull call using the hand off number of the primary account.
    */
    @Override
    public boolean pullCall(String accName) {
        // Only the primary account's hand-off number is used; accName only chooses the account
        // that places the call. A missing primary account or an empty number returns false without
        // dialing.
        Account account = mAccounts.getPrimaryAccount();
        if (account == null || TextUtils.isEmpty(account.getStr(EAccountSetting.HandOffNumber))) {
            return false;
        }
        String number = account.getStr(EAccountSetting.HandOffNumber);
        return pullCall(number, accName);
    }

    private boolean pullCall(String number, String accName) {
        // The empty display name and the PullCall call type are what separate this from an
        // ordinary dial through call.
        return call(number, accName, "", CallData.ECallType.PullCall);
    }

    @Override
    public String meetMeConference(String accName) {
        boolean isCallDevStarted = false;
        Account account = getAccount(accName, false);

        if (account == null || account.getState() != ERegistrationState.Registered) {
            Log.d(LOG_TAG, "Cannot use  meet-me-conference while account is not registered!");
        } else {
            // The QS suffix produces the quick-start form that isGenbandMeetMeConference accepts,
            // e.g. a conference URI "8000" is dialled as "8000QS".
            String uri = account.getStr(EAccountSetting.GenbandAccMeetMeConferenceSipUri) + "QS";
            isCallDevStarted = call7Params(uri, accName, null, false, false,
                    false, -1);
        }

        // Returns null on success; otherwise the last error description, or a fixed message when
        // no error was recorded. An unregistered account also ends here, because isCallDevStarted
        // stays false.
        if (!isCallDevStarted)   {
            if (getLastError() != null) {
                return getLastError().getDescription();
            } else {
                return "meetMeConference : can not place call!";
            }
        }
        return null;
    }
    /*
    * Checks whether an outgoing VoIP call can be placed over the current network.
    */
    @Override
    public boolean isVoIPOutgoingCallAvailable(){
        // WiFi is always enough. On mobile data both the cell-data and the VoIP permission of the
        // primary account must hold; a missing primary account leaves both false. Any other
        // connection type returns false.
        INetworkObserver.ENetworkType con_type = mNetworkModule.getConnectionType();
        Log.d(LOG_TAG, "Connection type is " + con_type.toString());
        if(con_type == INetworkObserver.ENetworkType.WIFI){
            return true;
        }else if (con_type == INetworkObserver.ENetworkType.MOBILE) {
            Account account = mAccounts.getPrimaryAccount();
            boolean allow3gCall = false;
            boolean allowVoipCall = false;
            if (account != null) {
                allow3gCall = getAllow3gCallAcc(account);
                allowVoipCall = getAllowVoipCallAcc(account);
                Log.d(LOG_TAG, "Primary account " + account.getStr(EAccountSetting.AccountName));
            } else {
                Log.w(LOG_TAG, "Primary Account is null");
            }
            if (!allow3gCall || !allowVoipCall) {
                return false;
            }

        } else {
            return false;
        }
        return true;
    }
    /*
     * Checks whether the uri belongs to a Genband quick start feature (call grabber or meet-me conference).
     */
    @Override
    public boolean genbandQSfeature(String uri) {
        // rearrangeCallingString uses this check to keep call grabber and meet-me quick-start
        // numbers from replacing the remembered call-log number.
        return isCallGrabberEnabled(uri) || isGenbandMeetMeConference(uri);
    }
    /*
   * Checks whether the uri (or the remote user of the active call when uri is null) matches
   * the call grabber uri or the push to VoIP number of the primary account.
   */
    @Override
    public boolean isCallGrabberEnabled(final String uriFromDialerFieldIn) {
        Account account = mAccounts.getPrimaryAccount();
        boolean result = false;
        String uri = uriFromDialerFieldIn;

        // A null argument means checking the remote user of the current active call; with no
        // active call the answer is false at once.
        if(uri == null) {
            CallData call = getActiveCall();
            if (call != null) {
                uri = call.getRemoteUser();
            } else {
                return false;
            }
        }

        // Comparisons are exact and case-sensitive. A match with the grabber SIP URI returns true
        // at once when the call grabber is enabled; the push-to-VoIP number only counts when grab
        // call is enabled. A missing or unregistered primary account yields false.
        if (account == null || account.getState() != ERegistrationState.Registered) {
            Log.w(LOG_TAG, "Primary account is null or not registered!");
        } else {
            boolean enableCallGrabber = account.getBool(EAccountSetting.GenbandAccEnableCallGrabber);
            boolean grabCallEnabled= account.getBool(EAccountSetting.GenbandAccGrabCallEnabled);
            if (enableCallGrabber) {
                String callGrabberUri = account.getStr(EAccountSetting.GenbandAccGrabCallSipUri);
                if ((callGrabberUri != null) && (callGrabberUri.equals(uri))) {
                    Log.d(LOG_TAG, "Remote address matches Call Grabber uri.");
                    return true;
                }
            }
            if (grabCallEnabled) {
                String grabberCSNumber = account.getStr(EAccountSetting.GenbandAccGrabberCSNumber);
                if ((grabberCSNumber != null) && (grabberCSNumber.equals(uri))) {
                    Log.d(LOG_TAG, "Remote address matches Push to VoIP number.");
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public String callGrabber(String accName, boolean useDataConnectionIn) {
        boolean isCallDevStarted = false;
        boolean useDataConnection = useDataConnectionIn;
        // Looked up by nickname, unlike most methods here, which use the primary account.
        Account account = mAccounts.getAccountByNickname(accName);

        // Data path: call the grabber SIP URI with the localized call grabber label as display
        // name. Otherwise, when cell service is ready, the circuit switched grabber number is
        // dialed natively with waitingNative false, so no push to cell is expected afterwards.
        if (useDataConnection && isDataConnectionAvailable() && account != null) {
            String uri = account.getStr(EAccountSetting.GenbandAccGrabCallSipUri);
            isCallDevStarted = call7Params(uri, accName,
                    getContext() == null ? "" : getContext().getString(R.string.tCallGrabberItem),
                    false, false, false, -1);
        } else if (mNetworkModule.isCellServiceReady()) {
            isCallDevStarted = dialCSNumber(false);
        } else {
            Log.e(LOG_TAG, "Failed to establish callGrabber call!");
            // Returned directly, while the other failures are reported through the last error
            // below; null is returned on success.
            return "Failed to establish callGrabber call!";
        }


        if (!isCallDevStarted) {
            if (getLastError() != null) {
                return getLastError().getDescription();
            } else {
                return "can not place call!";
            }
        }
        return null;
    }

    /*
    * Over WiFi a call is always possible. Over mobile data the account must allow calls over cell data,
    * a calling mode must be set and either VoIP calls or the call grabber must be enabled.
    * @return true if the client can place an outgoing call
    */
    @Override
    public boolean isCallModeAvailable() {
        // Example on mobile data: calling mode 200, cell data allowed, VoIP not allowed and call
        // grabber enabled gives true. A calling mode of 0, or the default -1 when no primary
        // account exists, gives false whatever the flags are.
        INetworkObserver.ENetworkType con_type = mNetworkModule.getConnectionType();
        Log.d(LOG_TAG, "Connection type is " + con_type.toString());
        if (con_type == INetworkObserver.ENetworkType.WIFI) {
            return true;
        } else if (con_type == INetworkObserver.ENetworkType.MOBILE) {
            Account account = mAccounts.getPrimaryAccount();
            boolean allow3gCall = false;
            boolean allowVoipCall = false;
            int mobile_data_calling_mode = -1;
            boolean endCallGrabber = false;

            if (account != null) {
                allow3gCall = getAllow3gCallAcc(account);
                allowVoipCall = getAllowVoipCallAcc(account);
                mobile_data_calling_mode = account.getInt(EAccountSetting.GenbandMobileDataCallingMode);
                endCallGrabber = account.getBool(EAccountSetting.GenbandAccEnableCallGrabber);
                Log.d(LOG_TAG, "Primary account " + account.getStr(EAccountSetting.AccountName));
            } else {
                Log.w(LOG_TAG, "Primary Account is null");
            }

            Log.d(LOG_TAG, "3G data  is " + (allow3gCall ? "allowed" : "not allowed") + "!");
            Log.d(LOG_TAG, "Cell Data VoIP calls are " + (allowVoipCall ? "allowed" : "not allowed") + "!");
            Log.d(LOG_TAG, "callingMode = " + mobile_data_calling_mode
                    + ", endCallGrabber=" + (endCallGrabber ? "true" : "false") );

            // Call grabber can stand in for VoIP permission here, but the positive calling mode
            // and cell-data permission are both required.
            if ((mobile_data_calling_mode > 0) && (allow3gCall)
                    && (allowVoipCall || endCallGrabber)) {

                return true;
            }
        } else {
            Log.w(LOG_TAG, "No valid data connection!");
            return false;
        }
        return false;
    }

    @Override
    public void dispositionPushToMobile(int callId) {
        // The pushCell mode with updateCall true marks the stored call before the SIP disposition
        // is sent; on failure a short toast is shown using the current context.
        if (!disposeIncomingCall(callId, ECallDispositionMode.pushCell, true)) {
            Log.e(LOG_TAG, "Failed to proceed Push to Mobile");
            String errMess = getContext().getString(R.string.tFailedPushToMobile);
            Toast.makeText(getContext(), errMess, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void dispositionSendToVoicemail(int callId) {
        // Same flow as dispositionPushToMobile with the sendVM mode; the toast uses getContext()
        // directly, so a context is needed on failure.
        if (!disposeIncomingCall(callId, ECallDispositionMode.sendVM, true)) {
            Log.e(LOG_TAG, "Failed to proceed Send to Voicemail");
            String errMess = getContext().getString(R.string.tFailedSendToVoicemail);
            Toast.makeText(getContext(), errMess, Toast.LENGTH_SHORT).show();
        }
    }
    /*
    * Checks if the user is available to accept a VoIP incoming call, In Calling Not VoIP / Accept VoIP calls
    *@return true if the client can accept an incoming call
    */
    @Override
    public boolean isIncomingVoIPAvailable(String accName) {
        // Calling modes 1 and 200 accept VoIP on both networks. On WiFi the mode check applies
        // only when WiFi calling mode is enabled for the account; a missing account or disabled
        // WiFi calling mode allows the call.
        Log.i(LOG_TAG, "isIncomingVoIPAvailable - " + accName);
        INetworkObserver.ENetworkType con_type = mNetworkModule.getConnectionType();
        if (con_type == INetworkObserver.ENetworkType.WIFI) {
            Log.d(LOG_TAG, "Incoming VoIP allowed - con_type is WiFi");

            Account account =
                    mAccounts.getAccountByNickname(accName);

            // With CCCD enabled only the calling mode decides; with CCCD disabled, the
            // present-all-incoming-calls flag also allows the Answer button.
            if( account != null && account.getBool(EAccountSetting.GenbandAccEnableWifiCM) )
            {
                int calling_mode_reg = account.getInt(EAccountSetting.GenbandAccWifiCallingMode);
                // calling modes 1 and 200 accept VoIP calls
                if( account.getBool(EAccountSetting.GenbandAccCCCDEnable) )
                {
                    if( calling_mode_reg != 1 &&
                            calling_mode_reg != 200 )
                    {
                        Log.d(LOG_TAG, "Incoming VoIP allowed - but shouldn't present Answer button");
                        return false;
                    }
                }
                else if( !account.getBool(EAccountSetting.GenbandAccPresentAllInCalls) &&
                        calling_mode_reg != 1 &&
                        calling_mode_reg != 200
                        )
                {
                    Log.d(LOG_TAG, "Incoming VoIP allowed - but shouldn't present Answer button");
                    return false;
                }
            }
        } else if (con_type == INetworkObserver.ENetworkType.MOBILE) {
       // The global AllowVoipCalls setting is checked before any account flag and blocks every
       // account on mobile data.
       if (!mSettings.getBool(ESetting.AllowVoipCalls)) {
                Log.i(LOG_TAG, "VoIP calls over Cell Data network are disabled for all accounts");
                return false;
            }

            Account accCellData =
                    mAccounts.getAccountByNickname(accName);
            if (accCellData != null) {
                boolean allowCellData = getAllow3gCallAcc(accCellData);
                boolean allowVoip = getAllowVoipCallAcc(accCellData);
                if(!allowCellData || !allowVoip) {
                    Log.i(LOG_TAG, "Cell data network usage restricted for this account");
                    return false;
                }

                // Example with CCCD off and present-all off: calling mode 101 is refused unless a
                // click to call started within the last 10 seconds, because mGenbandSpecificCall
                // then still holds 101.
                int calling_mode = accCellData.getInt(EAccountSetting.GenbandMobileDataCallingMode);
                if (accCellData.getBool(EAccountSetting.GenbandAccCCCDEnable)) {
                    if (calling_mode != 1 &&
                            calling_mode != 200) {
                        Log.d(LOG_TAG, "Incoming VoIP allowed - but shouldn't present Answer button");
                        return false;
                    }
                } else {
                    if (accCellData.getBool(EAccountSetting.GenbandAccPresentAllInCalls)
                            || calling_mode == 1 ||
                            calling_mode == 200) {
                        Log.d(LOG_TAG, "Incoming VoIP allowed - callingMode is VoIP");
                    } else if (getGenbandSpecificCallCode() == GENBAND_CLICK_TO_CALL_CODE) {
                        Log.i(LOG_TAG, "Incoming VoIP allowed - Genband Click to Call");
                    } else {
                        Log.i(LOG_TAG, "Genband calling mode is not set to allow VoIP calls!");
                        return false;
                    }
                }
            } else {
                // An unknown nickname is only logged; the method still reaches the final true.
                Log.e(LOG_TAG, "Cannot find account for nickname: " + accName);
            }
        } else {
            Log.i(LOG_TAG, "Incoming VoIP not allowed, since connection type is not determined!");
            return false;
        }

        return true;
    }

    @Override
    public int getGenbandSpecificCallCode() {
        return mGenbandSpecificCall;
    }

    @Override
    public String pushToVoIP(String accName) {
        boolean isCallStarted = false;
        String failNotification = null;

        Account account = getAccount(accName, false);
        if (account == null || account.getState() != ERegistrationState.Registered) {
            failNotification = "No registered account.";
            Log.w(LOG_TAG, "No registered account.");
        }

        boolean grabCallEnabled;
        // Under the Genband feature flag the grab setting comes from the account, otherwise from
        // the global GrabCallEnabled setting.
        if (mSettings.getBool(ESetting.FeatureGenband)) {
            grabCallEnabled = (account != null) && account.getBool(EAccountSetting.GenbandAccGrabCallEnabled);
        } else {
            grabCallEnabled = mSettings.getBool(ESetting.GrabCallEnabled);
        }
        // Each check only records a message and does not return; a later failure overwrites an
        // earlier one, and the grab call is still attempted whenever a grab URI is found. The
        // recorded message is returned only if the call did not start.
        if (account == null || !grabCallEnabled) {
            failNotification = "GrabCall feature is not enabled! Can not grab call.";
            Log.w(LOG_TAG, "GrabCall feature is not enabled! Can not grab call.");
        }
        if (mSettings.getBool(ESetting.GrabCallRequireNativeCall)) {
            if (!isNativeCallInProgress()) {
                failNotification = "No cell call is in progress. Can not make pushToVoIP action.";
                Log.w(LOG_TAG, "No cell call is in progress. Can not make pushToVoIP action.");
            }
        }
        if (!isDataConnectionAvailable()) {
            failNotification = "No data connection. Can not make pushToVoIP action.";
            Log.w(LOG_TAG, "No data connection. Can not make pushToVoIP action.");
        }
        // The grab URI follows the same rule: the account value under the Genband feature flag,
        // the global value otherwise, and an empty string when there is no account.
        String grabCallSipUri = "";
        if (account != null) {
            if (mSettings.getBool(ESetting.FeatureGenband)) {
                grabCallSipUri = account.getStr(EAccountSetting.GenbandAccGrabCallSipUri);
            } else {
                grabCallSipUri = mSettings.getStr(ESetting.GrabCallSipUri);
            }
        }
        if (!TextUtils.isEmpty(grabCallSipUri)) {
            isCallStarted = grabCall(grabCallSipUri, accName);
        } else {
            failNotification = "Invalid GrabCallSipUri! Can not make pushToVoIP action.";
            Log.e(LOG_TAG, "Invalid GrabCallSipUri! Can not make pushToVoIP action.");
        }

        if (!isCallStarted) {
            if (failNotification != null) {
                return failNotification;
            } else if (getLastError() != null){
                return getLastError().getDescription();
            } else {
                return "Cannot place call!";
            }
        }
        return null;
    }

    @Override
    public boolean isPushedToCell() {
        // mPushToCell is inherited; here it is set by native call callbacks and cleared by
        // OnPhoneReady and by an idle TAPI status.
        return mPushToCell;
    }

    @Override
    public boolean grabCall(String sipUri, String accName) {
        // Delegates to the superclass call with a null display name and the Generic call type.
        return call(sipUri, accName, null, false, true, CallData.ECallType.Generic, false);
    }
    /*
    *   Disposes an incoming call (push to mobile or send to voicemail) through the SIP stack,
    *   using the "mymobile" address of the primary account domain.
    */
    @Override
    public boolean disposeIncomingCall(int callId, ECallDispositionMode mode, boolean updateCall) {
        // Without a SIP stack nothing is changed. The ringtone is stopped before anything else, so
        // it stays stopped even when the primary account is missing and false is returned.
        SipStackManager stackManager = getStackManager();
        if (stackManager == null) {
            return false;
        }
        stopRingtone();

        // When updateCall is true the matching call is looked up under the mCalls lock and given
        // direction 1; ordinal 1 marks redirection and ordinal 0 marks voicemail, the same mapping
        // handleIncomingCallRejection applies.
        if (updateCall) {
            CallData call = null;
            synchronized (mCalls) {
                for (CallData item : mCalls) {
                    if (item.getCallId() == callId) {
                        call = item;
                        break;
                    }
                }
            }
            if (call != null) {
                call.setDirection(1);
                if (mode.ordinal() == 1) {
                    call.setCallRedirected(true);
                } else {
                    call.setCallRedirected(false);
                }
                if (mode.ordinal() == 0) {
                    call.setCallDispositionVM(true);
                } else {
                    call.setCallDispositionVM(false);
                }
            }
        }

        Account account = mAccounts.getPrimaryAccount();
        String address;
        if (account != null) {
            // Example: with domain "dom" the disposition target is "sip:mymobile@dom"; the mode is
            // sent to the call manager as its ordinal.
            address = "sip:mymobile@" + account.getStr(EAccountSetting.Domain);
            Log.d(LOG_TAG, "performing call disposition with following parameters: " + "call_id = " + callId + ", mode: " + mode.toString() + "/n"
                    + " address: " + address);
            boolean res = stackManager.getCallManager().callDisposition(callId, mode.ordinal(), address);
            // A successful ordinal-1 disposition expects the call on the native phone, so
            // mWaitingNative is set for handleTapiStatusChange and OnNativeIncomingCall to pick
            // up.
            if (res && mode.ordinal() == 1) {
                mWaitingNative = true;
            }
            return res;
        }

        return false;
    }

    @Override
    public void dialNative(String number, boolean isFallBackCall) {
        // Set before the superclass dials, so handleTapiStatusChange can turn the following
        // off-hook status into a push to cell when this is a fallback call.
        mWaitingNative = isFallBackCall;
        super.dialNative(number, isFallBackCall);
    }

    @Override
    public void onCallStateChange(int callId) {
        SipStackManager stackManager = getStackManager();
        if (stackManager == null) {
            return;
        }
        // The call is looked up in the SIP stack's call manager; a missing stack or call ends
        // processing without reaching the superclass.
        CallData call = stackManager.getCallManager().getCall(callId);
        if (call == null) {
            Log.e(LOG_TAG, "onCallStateChange: Could not find call data for call-id = " + callId);
            return;
        }
        ICallStateObserver.ECallStates newState = call.getCallState();
        ICallStateObserver.ECallStates oldState = call.getPrevCallState();

        Log.d(LOG_TAG, "onCallStateChange: call-id = " + call.getCallId()
                + " newState = " + newState + " oldState = " + oldState);
        Log.d(LOG_TAG, "onCallStateChange: remoteUri = " + call.getRemoteUri()
                + " mWaitingNative=" + mWaitingNative + " mPushToCell=" + mPushToCell);

        // A forwarded (302) call is not processed further unless a push to cell is involved
        if (call.getStatusCode() == EStandardSipStatus.SC_MOVED_TEMPORARILY.getCode()
                && ((!mWaitingNative) && (!mPushToCell))) {
            Log.d(LOG_TAG, "Call has been forwarded, status code 302");
            return;
        }

        // Any state other than disconnected clears the wait, so only a disconnect keeps the native
        // hand-over pending.
        if (mWaitingNative && (newState != ICallStateObserver.ECallStates.STATE_DISCONNECTED)) {
            mWaitingNative = false;
        }

        super.onCallStateChange(callId);
    }

    @Override
    public boolean handleIncomingCallRejection(Account primaryAcc,
                                               boolean ring,
                                               boolean callRejected,
                                               CallData call) {
        // Returns true when the incoming call was disposed or hung up here, false when it should
        // go on. With CCCD enabled a non-ringing call uses the stored disposition; otherwise,
        // unless all incoming calls are presented, the calling mode for the current network
        // decides; with all calls presented only the mobile-data VoIP permission decides.
        ECallDispositionMode callDisposition = null;
        int rejectCode = -1;
        boolean needSaveCallLog = false;
        if (primaryAcc != null) {
            if (primaryAcc.getBool(EAccountSetting.GenbandAccCCCDEnable)) {
                // callDisposition stays null when ring is true, so a ringing CCCD call skips
                // disposition and reaches the hang-up branch.
                if (!ring) {
                    callDisposition = (ECallDispositionMode) primaryAcc.getEnum(EAccountSetting.CallDisposition,
                            ECallDispositionMode.class);
                    Log.d(LOG_TAG, "onCallStateChange: call disposition is " + callDisposition.toString());
                }
            } else if (!primaryAcc.getBool(EAccountSetting.GenbandAccPresentAllInCalls)) {
                // The mobile data mode is the default; on WiFi it is replaced by the WiFi mode
                // only when WiFi calling mode is enabled, and with it disabled WiFi calls are not
                // rejected here.
                int callingMode = primaryAcc.getInt(EAccountSetting.GenbandMobileDataCallingMode);
                INetworkObserver.ENetworkType connectionType = mNetworkModule.getConnectionType();
                if (connectionType == INetworkObserver.ENetworkType.WIFI) {
                    Log.d(LOG_TAG, "Wifi network");
                    if (primaryAcc.getBool(EAccountSetting.GenbandAccEnableWifiCM)) {
                        callingMode = primaryAcc.getInt(EAccountSetting.GenbandAccWifiCallingMode);
                        if (callingMode != 1 && callingMode != 200) {
                            callRejected = true;
                            rejectCode = EStandardSipStatus.SC_REQUEST_TIMEOUT.getCode();
                        }
                    }
                } else if (connectionType == INetworkObserver.ENetworkType.MOBILE) {
                    Log.d(LOG_TAG, "Cell network");
                    boolean allowVoip = (getAllowVoipCallAcc(primaryAcc) &&
                            mSettings.getBool(ESetting.AllowVoipCalls));
                    // Example on mobile: VoIP disallowed with calling mode 200 is rejected with
                    // the request-timeout code and also asks for a call-log entry; calling mode
                    // 101 with VoIP allowed is rejected without one.
                    if (!allowVoip || (callingMode != 1 && callingMode != 200)) {
                        callRejected = true;
                        rejectCode = EStandardSipStatus.SC_REQUEST_TIMEOUT.getCode();
                        if (!allowVoip && callingMode == 200) {
                            needSaveCallLog = true;
                        }
                    }
                }
                Log.d(LOG_TAG, "onCallStateChange: CCCD disabled. Calling Mode is  " + callingMode);
            } else if (mNetworkModule.getConnectionType() == INetworkObserver.ENetworkType.MOBILE) {
                Log.d(LOG_TAG, "Cell network");
                if (!getAllowVoipCallAcc(primaryAcc) || !mSettings.getBool(ESetting.AllowVoipCalls)) {
                    rejectCode = EStandardSipStatus.SC_REQUEST_TIMEOUT.getCode();
                    needSaveCallLog = true;
                    callRejected = true;
                }
            }

        } else {
            Log.e(LOG_TAG, "primaryAcc is null");
            // A missing primary account rejects the call; rejectCode stays -1, so it is hung up as
            // busy.
            callRejected = true;
        }
        // Only the first two dispositions (voicemail at ordinal 0, redirect at ordinal 1) are
        // sent; a failed disposition is only logged and the method falls through to false without
        // hanging up.
        if (callDisposition != null && callDisposition.ordinal() < 2) {
            call.setCallRedirected(callDisposition.ordinal() == 1);
            call.setCallDispositionVM(callDisposition.ordinal() == 0);
            boolean res = disposeIncomingCall(call.getCallId(), callDisposition, false);
            if (!res) {
                Log.e(LOG_TAG, "Failed to proceed " + callDisposition.toString());
            } else {
                return true;
            }
        } else if (callRejected || ring) {
            // ring alone also leads here, so a ringing call with no rejection reason is still
            // marked rejected and hung up busy.
            call.setCallRejected(true);

            SipStackManager stackManager = getStackManager();
            // A positive code means a policy rejection: hang up with that code, write the call log
            // here when needSaveCallLog is set, then clear the call's write-log flag.
            if (rejectCode > 0) {
                if (stackManager != null) {
                    stackManager.getCallManager().hangupCallByCode(call.getCallId(), rejectCode);
                }

                if (needSaveCallLog) {
                    writeToCallLog(call);
                }
                call.setToWriteLog(false);
            } else {
                if (stackManager != null) {
                    stackManager.getCallManager().hangupCallBusy(call.getCallId());
                }
            }
            return true;
        }
        return false;
    }

    /*
    * Builds the outgoing uri from the entered string, handling Genband meet-me conference numbers.
     */
    @Override
    public void rearrangeCallingString(String enteredString, Account account, boolean applyDialPlan) {
        // Resets and fills the inherited lNormalizedNumber and lOutUri. The custom prefix is used
        // only when applyDialPlan is true. An '@' after the first character sends the string to
        // the superclass; every other path needs a non-null account.
        lNormalizedNumber = "";
        lOutUri = "";
        String prefix = applyDialPlan ? mSettings.getStr(ESetting.CustomPrefixCallingNumber) : "";
        String n = arrangePauses(enteredString);
        String outCallingStringFromTheField = "";
        StringBuilder lTmpOut = new StringBuilder(64);
        if (n.indexOf("@") > 0) {
            super.rearrangeCallingString(enteredString, account, applyDialPlan);
        } else {

            // Strings containing letters are used unchanged, with no dial plan applied.
            if (Validator.containsCharacters(n)) {
                lNormalizedNumber = n;
                if (!genbandQSfeature(lNormalizedNumber))   {
                    mPrevNumberForCallLog = getNumberForCallLog();
                    setNumberForCallLog(lNormalizedNumber + pausesString);
                }
            } else {
                // Only digits and the listed dial characters survive, so "(555) 123-4567x" loses
                // the x before sanitizing.
                for (int i = 0; i < n.length(); i++) {
                    Character chartAtIndexofN = n.charAt(i);

                    if (Character.isDigit(chartAtIndexofN) || "-_+*#.,@()pw /$:".indexOf(chartAtIndexofN) > -1) {
                        outCallingStringFromTheField += n.charAt(i);
                    }
                }
                String lSourceNumber = Validator.getSanitizedPhoneNumber(outCallingStringFromTheField);
                // Quick-start numbers do not replace the remembered call-log number;
                // mPrevNumberForCallLog keeps the old value just before it is overwritten.
                if (!genbandQSfeature(lSourceNumber))   {
                    mPrevNumberForCallLog = getNumberForCallLog();
                    setNumberForCallLog(lSourceNumber + pausesString);
                }
                lNormalizedNumber = DialPlanHelper.applyDialPlan(lSourceNumber, account);
            }

            String domain = account.getStr(EAccountSetting.Domain);
            Log.d(LOG_TAG, "Using domain " + domain);

            // Meet-me numbers become the URI from makeMeetMeURI. Otherwise, e.g. prefix "9",
            // number "5551234", domain "dom" and TelUri on give "sip:95551234@dom;user=phone".
            if (isGenbandMeetMeConference(lNormalizedNumber))   {
                Account genbandAccount = mAccounts.getPrimaryAccount();
                if (genbandAccount != null) {
                    // makeMeetMeURI reads the primary account itself; with no primary account
                    // nothing is appended and lOutUri ends up empty.
                    lTmpOut.append(makeMeetMeURI());
                } else {
                    Log.w(LOG_TAG, "primary account is null");
                }
            } else {
                lTmpOut.append("sip:").append(prefix);
                lTmpOut.append(lNormalizedNumber).append('@').append(domain);
                if (account.getBool(EAccountSetting.TelUri))
                    lTmpOut.append(";user=phone");
            }
            lOutUri = lTmpOut.toString();
        }
    }

    @Override
    public boolean canAutoRecordCall(CallData call) {
        // Call grabber calls are never recorded automatically, whatever the superclass decides.
        return !isCallGrabberEnabled(call.getRemoteUser()) && super.canAutoRecordCall(call);
    }

    @Override
    protected boolean callWithDialData(DialData data) {
        // A null contact, or one that CrashTestUtils.onCall reports as consumed, counts as handled
        // without placing a call.
        if (data.contact == null || CrashTestUtils.onCall(data.contact, getContext()) ) {
            return true;
        }
        else {
            // Resets any pending specific call code and its timer, so each dial evaluates the
            // calling mode again.
            cancelGenbandSpecificCallTimer();
            boolean res = false;
            // Check if number is emergency
            boolean filter = mSettings.getBool(ESetting.EmergencyNumbersFiltering);
            // Emergency numbers go to the native dialer when the device has telephony. Without
            // CALL_PHONE permission the number is kept in mCleanNumberToBeCalledWithNativeDialer
            // and a permission request with code 107 is raised; either way true is returned.
            // Devices without telephony continue over VoIP.
            if (filter && Validator.isEmergencyNumber(mEmergencyNumberList, data.contact)) {
                // redirect to native dialer...
                Log.d(LOG_TAG, data.contact + " is emergency number. " + mDeviceFeatures.getHasTelephony());
                if (mDeviceFeatures.getHasTelephony()) {
                    Log.d(LOG_TAG, "Broadcasting intent ACTION_CALL number is " + data.contact);
                    if (!PermissionHandler.checkPermission(getContext(), android.Manifest.permission.CALL_PHONE)) {
                        mCleanNumberToBeCalledWithNativeDialer = data.contact;
                        PermissionHandler.notify(android.Manifest.permission.CALL_PHONE, 107,
                                getContext() != null ? getContext().getString(R.string.tCallPhonePermMissingExpl) : "");
                    } else {
                        directCallToNative(data.contact, true);
                    }
                    return true;
                } else {
                    // Device cannot make phone calls, try to use data connection instead
                    Log.d(LOG_TAG, "Processing Emergency call over VoIP");
                }
            }
            Account primaryAcc = mAccounts.getPrimaryAccount();
            Log.d(LOG_TAG, "Default case.");

            // An empty contact redials mLastGoodDialledUri; with none stored, an error is set and
            // false returned.
            if (data.contact.isEmpty()) {
                if (TextUtils.isEmpty(mLastGoodDialledUri)) {
                    // No address to redial
                    String errMess = getContext() != null ? getContext().getString(R.string.msgNoAddressAvailable) : "";
                    mBriaError = new BriaError(errMess);
                    return false;
                }
                data.contact = mLastGoodDialledUri;
            }
            // While a native call is in progress only the grab call may be placed
            boolean isWaiting = false;
            String grabCallSipUri = "";
            // While a native call is active and not pushed to cell, only a grab request or the
            // grab URI itself may go on; anything else fails with the native-call-in-progress
            // error.
            if (isNativeCallInProgress() && !mPushToCell) {

                if (primaryAcc != null) {
                    grabCallSipUri = primaryAcc.getStr(EAccountSetting.GenbandAccGrabCallSipUri);
                }
                grabCallSipUri = (grabCallSipUri == null) ? "" : grabCallSipUri;

                if (!data.forGrab && !data.contact.equals(grabCallSipUri)) {
                    isWaiting = true;
                }
            }

            if (!isWaiting) {
                // 0 means regular VoIP call, positive means handled by a Genband path, negative
                // means failure with res left false.
                int resGenbandSpecificCall = genbandSpecificCall(primaryAcc, data.contact,
                        data.nickname, data.contactDisplayName, data.offerVideo, data.forGrab,
                        data.isPrefixCall, data.callingMode);
                if (resGenbandSpecificCall == 0) {
                    // Checked again after genbandSpecificCall, this time choosing the grab URI
                    // from the account or the global setting according to the Genband feature
                    // flag.
                    if (isNativeCallInProgress() && !mPushToCell) {
                        if (mSettings.getBool(ESetting.FeatureGenband)) {
                            if (primaryAcc != null) {
                                grabCallSipUri = primaryAcc.getStr(EAccountSetting.GenbandAccGrabCallSipUri);
                            }
                        } else {
                            grabCallSipUri = mSettings.getStr(ESetting.GrabCallSipUri);
                        }
                        grabCallSipUri = (grabCallSipUri == null) ? "" : grabCallSipUri;
                        if (!data.forGrab && !data.contact.equals(grabCallSipUri)) {
                            isWaiting = true;
                        }
                    }
                    if (!isWaiting) {
                        res = super.callWithDialData(data);
                    } else {
                        String errMess = getContext() != null ? getContext().getString(R.string.msgNativeCallInProgress) : "";
                        mBriaError = new BriaError(errMess);
                        Log.w(LOG_TAG, "Can not proceed with the call! Native call is in progress.");
                    }
                } else {
                    Log.d(LOG_TAG, "Genband specific call. resGenbandSpecificCall=" + resGenbandSpecificCall);
                    if (resGenbandSpecificCall > 0) {
                        res = true;
                    }
                }
            } else {
                String errMess = getContext() != null ? getContext().getString(R.string.msgNativeCallInProgress) : "";
                mBriaError = new BriaError(errMess);
                Log.w(LOG_TAG, "Can not proceed with the call! Native call is in progress.");
            }

            return res;
        }
    }

    @Override
    protected boolean isAnonymous() {
        // Reads the first entry of the account list, not the primary account.
        Account primaryAcc = BriaGraph.INSTANCE.getAccounts().getAccounts().get(0);
        return primaryAcc.getBool(EAccountSetting.CallNumberDisplayBlocking);
    }

    @Override
    public void idle(int forCall) {
        // A call going idle ends the specific call window early and resets the stored code.
        cancelGenbandSpecificCallTimer();
        super.idle(forCall);
    }

    @Override
    protected void writeToCallLog(@NonNull CallData fromCall) {
        // Call grabber calls are left out of the call log.
        if (isCallGrabberEnabled(fromCall.getRemoteUser())) {
            Log.d(LOG_TAG, "Genband QuickStart menu feature won't be logged!");
            return;
        }
        super.writeToCallLog(fromCall);
    }

    @Override
    public void OnNativeIncomingCall(ITAPICallSession call) {
        Log.d(LOG_TAG, "OnNativeIncomingCall(" + call.getRemotePartyAddress() + ")");
        // Native call received while genband specific VoIP call is waiting. Switch to native call.
        if (mWaitingNativeIncoming) {
            mWaitingNative = true;
        }
        mWaitingNativeIncoming = false;
        if (mWaitingNative) {
            mPushToCell = true;
            mWaitingNative = false;
        }
    }

    @Override
    public void OnPhoneReady() {
        super.OnPhoneReady();
        // Reset after the superclass handling, so a ready phone starts with no push to cell.
        mPushToCell = false;
    }

    @Override
    public void transfer(int session, String number, String token, boolean isPushToNative) {
        super.transfer(session, number, token, isPushToNative);

        // Only a push to native opens the window. An earlier worker is interrupted; its sleep ends
        // in the catch and it then clears mWaitingNativeIncoming as well.
        if (isPushToNative) {
            if (waitNativeThread != null) {
                Log.d(LOG_TAG, "Interrupting the native waiting thread");
                waitNativeThread.interrupt();
                waitNativeThread = null;
            }
            mWaitingNativeIncoming = true;

            // Wait for the native incoming call for the next 20 seconds only
            waitNativeThread = new Thread("WaitNativeThread") {
                // Twenty seconds in milliseconds for Thread.sleep.
                private final long TWENTY_SECONDS = 20 * 1000;

                @Override
                public void run() {
                    try {
                        Thread.sleep(TWENTY_SECONDS);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, e.getMessage());
                    }
                    mWaitingNativeIncoming = false;
                }
            };
            waitNativeThread.start();
        }
    }

    @Override
    protected boolean restoreDeviceOnCallDisconnect() {
        // While the call lives on the native phone, the device state is not restored when the VoIP
        // leg disconnects.
        return !mPushToCell;
    }

    @Override
    protected boolean handleCallRedirection() {
        /*
            A redirected call that is not being pushed to cell is only logged
        */
        if (!mWaitingNative && !mPushToCell) {
            Log.d(LOG_TAG, "Call has been forwarded, status code 302");
            return true;
        }
        return false;
    }

    @Override
    protected boolean handleTapiStatusChange(ITAPICallSession.ECallStatus status) {
        /*
            Native call went off hook while waiting for it: the call has been pushed to cell
        */
        if (mWaitingNative && status == ITAPICallSession.ECallStatus.EStatusOffHook) {
            mWaitingNative = false;
            mPushToCell = true;
        }

        /*
           While pushed to cell, the push ends when the native phone goes idle
        */
        if (mPushToCell) {
            // Returns true for every status seen while pushed to cell, including the idle status
            // that ends it.
            if (status == ITAPICallSession.ECallStatus.EStatusIdle)
                mPushToCell = false;

            return true;
        }
        return false;
    }
    /*
    *  Re-arranges the calling string for a circuit switched call based on the account settings and user input
    *  @return true if success
    */
    private boolean rearrangeCallingStringForCircuitSwitch(String enteredString, Account account) {
        // Keeps only the part before the first '@', unless that part is empty, then takes the
        // numeric number and applies the dial plan; lOutUri gets that number with no sip: scheme.
        // E.g. "5551234@dom" yields "5551234" before the dial plan. An empty numeric result
        // returns false and leaves both fields empty.
        lNormalizedNumber = "";
        lOutUri = "";
        String n = arrangePauses(enteredString);
        if (n.contains("@")) {
            String[] numberParts = n.split("@");
            if (numberParts.length > 0 && !TextUtils.isEmpty(numberParts[0])) {
                n = numberParts[0];
            }
        }
        String outCallingStringFromTheField = "";
        String number = Validator.getNumericPhoneNumber(n);

        if (!TextUtils.isEmpty(number)) {
            mPrevNumberForCallLog = getNumberForCallLog();
            setNumberForCallLog(number + pausesString);
            lNormalizedNumber = DialPlanHelper.applyDialPlan(number, account);
            outCallingStringFromTheField += lNormalizedNumber;
            lOutUri += outCallingStringFromTheField;
            return true;
        }
        return false;
    }

    /* Builds the meet-me conference uri from the primary account settings.
     */
    private String makeMeetMeURI() {
        // Example: URI "conf", domain "dom", chair PIN "1234" and access code "55" give
        // "<sip:conf@dom;accesscode=55;chairpin=1234>"; an empty chair PIN gives plain
        // "sip:conf@dom"; an empty conference URI gives an empty string.
        StringBuilder meetMeUri = new StringBuilder(64);
        String domain;
        String chairPin;
        String accessCode;
        String sipUri;
        Account primaryAcc = BriaGraph.INSTANCE.getAccounts().getPrimaryAccount();

        // Requires a primary account; both callers only reach this after finding one.
        domain = primaryAcc.getStr(EAccountSetting.Domain);
        chairPin = primaryAcc.getStr(EAccountSetting.ChairpersonPIN);
        accessCode = primaryAcc.getStr(EAccountSetting.GenbandAccMeetMeAccessCode);
        sipUri = primaryAcc.getStr(EAccountSetting.GenbandAccMeetMeConferenceSipUri);

        if (!TextUtils.isEmpty(sipUri)) {
            if (!sipUri.startsWith("sip:"))
                meetMeUri.append("sip:");
            meetMeUri.append(sipUri).append('@').append(domain);

            if (TextUtils.isEmpty(chairPin)) {
                String res = meetMeUri.toString();
                Log.i(LOG_TAG, "makeMeetMeUri - chairPin is empty: " + res);
                return res;
            }
            if (!TextUtils.isEmpty(accessCode))   {
                meetMeUri.insert(0, '<').append(";accesscode=")
                        .append(accessCode).append(";chairpin");
            } else {
                meetMeUri.insert(0, '<').append(";chairpin");
            }
            // Without an access code, the URI is wrapped the same way with only ";chairpin",
            // and this line then adds "=pin>".
            meetMeUri.append('=').append(chairPin).append('>');
        }

        String res = meetMeUri.toString();
        Log.i(LOG_TAG, "makeMeetMeUri - " + res);
        return res;
    }

    /*
     * Dials natively the circuit switched number of the primary account.
     * @param waitingNative should we wait for the native call
     */
    private boolean dialCSNumber(boolean waitingNative) {
        // Refuses while a native call is active. The grabber CS number of a registered primary
        // account is dialed natively, and waitingNative is passed as isFallBackCall, which the
        // dialNative override copies into mWaitingNative. true only means the dial was started.
        if (isNativeCallInProgress()) {
            Log.w(LOG_TAG, "Native call is in progress. Can not complete dialCSNumber.");
            return false;
        }
        Account primaryAcc = mAccounts.getPrimaryAccount();
        if (primaryAcc != null && primaryAcc.getState() == ERegistrationState.Registered) {
            String csNumber = primaryAcc.getStr(EAccountSetting.GenbandAccGrabberCSNumber);
            Log.i(LOG_TAG, "Calling circuit switched cell number " + csNumber);
            dialNative(csNumber, waitingNative);
        } else {
            Log.w(LOG_TAG, "Can not complete dialCSNumber. No valid primary account!");
            return false;
        }
        return true;
    }
    /*
    @return true if the number is identified as Genband MeetMe number
    */
    private boolean isGenbandMeetMeConference(String uri) {
        if (uri != null) {
            Account primaryAcc = mAccounts.getPrimaryAccount();
            if (primaryAcc != null && primaryAcc.getState() == ERegistrationState.Registered) {
                // An exact, case-insensitive match counts even when the meet-me feature is
                // disabled.
                if (uri.equalsIgnoreCase(primaryAcc.getStr(EAccountSetting.GenbandAccMeetMeConferenceSipUri))) {
                    return true;
                }
                boolean enableMeetMe = primaryAcc.getBool(EAccountSetting.GenbandAccEnableMeetMeConference);
                String meetMeConferenceSipUri = primaryAcc.getStr(EAccountSetting.GenbandAccMeetMeConferenceSipUri);
                // Conference uri followed by the quick start "QS" suffix
                if (enableMeetMe && meetMeConferenceSipUri != null &&
                        uri.length() > meetMeConferenceSipUri.length()
                        && uri.startsWith(meetMeConferenceSipUri)) {
                    // Example: conference URI "8000" and input "8000QS" leave the suffix "QS" and
                    // match; "8000XY" does not.
                    String lastDigits = uri.substring(meetMeConferenceSipUri.length());
                    if (lastDigits.equals("QS")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /*
    * Starts a single stage dialing call and shows the matching toast.
    */
    private void handleGenbandSpecificSSDCall(Account primaryAcc, String number) {
        // A successful start announces that the call is in progress and stores the single stage
        // dialing code; a disabled feature or a failed start shows the no-internet message
        // instead.
        if (primaryAcc.getBool(EAccountSetting.GenbandAccEnableSingleStageDialing)) {
            if (placeSsdCall( number )) {
                String pendingCall = getContext() != null ? getContext().getString(R.string.tCallInProgressWait) : "";
                Bundle msgBundle = new Bundle();
                msgBundle.putString("SHOW_TOAST_KEY", pendingCall);
                BriaGraph.INSTANCE.getCoordinatedEventAggregatorPublishSide()
                        .sendCoordinatedEvent(CoordinatedEventType.SHOW_TOAST_EVENT, msgBundle);
                mGenbandSpecificCall = GENBAND_SINGLE_STAGE_DIALING_CALL_CODE;
            } else {
                String noInternetAccess = getContext() != null ?
                        getContext().getString(R.string.tNoWlanInternetAccess) : "";
                Bundle msgBundle = new Bundle();
                msgBundle.putString("SHOW_TOAST_KEY", noInternetAccess);
                BriaGraph.INSTANCE.getCoordinatedEventAggregatorPublishSide()
                        .sendCoordinatedEvent(CoordinatedEventType.SHOW_TOAST_EVENT, msgBundle);
            }
        } else {
            String noInternetAccess = getContext() != null ?
                    getContext().getString(R.string.tNoWlanInternetAccess) : "";
            Bundle msgBundle = new Bundle();
            msgBundle.putString("SHOW_TOAST_KEY", noInternetAccess);
            BriaGraph.INSTANCE.getCoordinatedEventAggregatorPublishSide()
                    .sendCoordinatedEvent(CoordinatedEventType.SHOW_TOAST_EVENT, msgBundle);
        }
    }

    /*
    Starts a click to call through the SOPI server and shows the matching toast.
    */
    private void handleGenbandSpecificClickToCall(Account primaryAcc, String number) {
        if (primaryAcc.getBool(EAccountSetting.GenbandAccEnableClickToCall)) {
            // Meet-me numbers are expanded to the full conference URI before sending. A failed
            // start leaves mGenbandSpecificCall unset, with the error kept in mBriaError by
            // placeClick2Call.
            String callNumber = isGenbandMeetMeConference(number) ?
                    makeMeetMeURI() : number;
            if (placeClick2Call( callNumber ) ) {
                String pendingCall = getContext() != null ?
                        getContext().getString(R.string.tCallInProgressWait) : "";
                Bundle msgBundle = new Bundle();
                msgBundle.putString("SHOW_TOAST_KEY", pendingCall);
                BriaGraph.INSTANCE.getCoordinatedEventAggregatorPublishSide()
                        .sendCoordinatedEvent(CoordinatedEventType.SHOW_TOAST_EVENT, msgBundle);
                mGenbandSpecificCall = GENBAND_CLICK_TO_CALL_CODE;
            }
        }
        else {
            String noInternetAccess = getContext() != null ?
                    getContext().getString(R.string.tNoWlanInternetAccess) : "";
            Bundle msgBundle = new Bundle();
            msgBundle.putString("SHOW_TOAST_KEY", noInternetAccess);
            BriaGraph.INSTANCE.getCoordinatedEventAggregatorPublishSide()
                    .sendCoordinatedEvent(CoordinatedEventType.SHOW_TOAST_EVENT, msgBundle);
        }
    }


    private void handleGenbandSpecificCSCall( Account pri, String number) {
        // Dials getNumberForCallLog() after rearrangeCallingStringForCircuitSwitch has set it from
        // the numeric input and pausesString; a failed rearrangement shows the circuit switch
        // failure toast and stores no code.
        if(rearrangeCallingStringForCircuitSwitch(number, pri)){
            dialNative(getNumberForCallLog(), false);
            mGenbandSpecificCall = GENBAND_CIRCUIT_SWITCHED_CALL_CODE;
        }
        else{
            String circuitSwitchCallFailed = getContext() != null ?
                    getContext().getString(R.string.tCircuitSwitchCallFailed) : "";
            Bundle msgBundle = new Bundle();
            msgBundle.putString("SHOW_TOAST_KEY", circuitSwitchCallFailed);
            BriaGraph.INSTANCE.getCoordinatedEventAggregatorPublishSide()
                    .sendCoordinatedEvent(CoordinatedEventType.SHOW_TOAST_EVENT, msgBundle);
        }
    }

    /*
    * Based on the calling mode places a calling request with the primary account.
    * @return 0 for a regular call, a positive value if the call was handled, a negative value on failure
    */
    private int genbandSpecificCall(Account primaryAcc, final String number, String nickname,
                                    String displayName, boolean offerVideo,
                                    boolean forGrab, boolean isPrefixCall, int callingModeArg) {
        // Only a registered primary account can take a Genband path. On WiFi with WiFi calling
        // mode disabled, 0 is returned, so a regular VoIP call follows.
        if (primaryAcc != null && primaryAcc.getState() == ERegistrationState.Registered ) {

            INetworkObserver.ENetworkType con_type = mNetworkModule.getConnectionType();
            if( con_type == INetworkObserver.ENetworkType.WIFI ) {
                boolean wifiCM = primaryAcc.getBool(EAccountSetting.GenbandAccEnableWifiCM);
                if (!wifiCM) {
                    Log.d(LOG_TAG, "Wifi calling mode is disabled");
                    return 0;
                }
            }

            int callingMode = callingModeArg;
            // -1 means no explicit mode: read the WiFi calling mode on WiFi and the mobile data
            // mode for any other connection type.
            if (callingMode == -1) {
                callingMode = (con_type == INetworkObserver.ENetworkType.WIFI) ? primaryAcc
                    .getInt(EAccountSetting.GenbandAccWifiCallingMode) : primaryAcc
                    .getInt(EAccountSetting.GenbandMobileDataCallingMode);
            }
            Log.d(LOG_TAG, "callingMode = " + callingMode);


            switch (callingMode) {
                // Falls to the end; callWithDialData has just reset the stored code, so 0 is
                // returned and a regular VoIP call follows.
                case 1:
                    // regular VoIP call
                    break;

                // Mode 0 refuses the call with a toast naming the mobile data calling mode, yet
                // reports it as handled with 1.
                case 0:
                    String mobileDataClientUnknown = getContext().getString(R.string.tPhoneTabCallFailed) +
                            " (" + getContext().getString(R.string.tMobileDataCallingMode) +
                            " - " + getContext().getString(R.string.tNone) + ")";
                    Bundle msgBundle = new Bundle();
                    msgBundle.putString("SHOW_TOAST_KEY", mobileDataClientUnknown);
                    BriaGraph.INSTANCE.getCoordinatedEventAggregatorPublishSide()
                            .sendCoordinatedEvent(CoordinatedEventType.SHOW_TOAST_EVENT, msgBundle);
                    return 1;

                // Mode 200 hands every dial parameter to the UI in a request-dialog event and
                // returns 1 without starting a call.
                case 200:
                    Bundle msgBundleDialog = new Bundle();
                    msgBundleDialog.putString("FRIEND_NAME", number);
                    msgBundleDialog.putString("FRIEND_NICK_NAME",  nickname);
                    msgBundleDialog.putString("FRIEND_DISPLAY_NAME",  displayName);
                    msgBundleDialog.putBoolean("OFFER_VIDEO",  offerVideo);
                    msgBundleDialog.putBoolean("FOR_GRAB",  forGrab);
                    msgBundleDialog.putBoolean("PREFIX_CALL",  isPrefixCall);
                    BriaGraph.INSTANCE.getCoordinatedEventAggregatorPublishSide()
                            .sendCoordinatedEvent(CoordinatedEventType.GENBAND_REQUEST_DIALOG, msgBundleDialog);
                    return 1;

                case GENBAND_CLICK_TO_CALL_CODE:
                    // Without a mobile DN the UI is asked to open the account editor (mode "edit"
                    // with the account id), and the dial counts as handled.
                    Account account = mAccounts.getPrimaryAccount();
                    String mobileDN = account.getStr(EAccountSetting.GenbandMobileDn);
                    if(TextUtils.isEmpty(mobileDN))   {
                        Bundle msgBundleMobileDN = new Bundle();
                        msgBundleMobileDN.putString("mode", "edit");
                        msgBundleMobileDN.putInt("account",  primaryAcc.getId());
                        BriaGraph.INSTANCE.getCoordinatedEventAggregatorPublishSide()
                                .sendCoordinatedEvent(CoordinatedEventType.GENBAND_REQUEST_MOBILE_DN, msgBundleMobileDN);
                        return 1;
                    }
                    else    {
                       handleGenbandSpecificClickToCall( primaryAcc, number );
                    }
                    break;

                case GENBAND_SINGLE_STAGE_DIALING_CALL_CODE:
                    handleGenbandSpecificSSDCall( primaryAcc, number );
                    break;

                case GENBAND_CIRCUIT_SWITCHED_CALL_CODE:
                    // Circuit switched dialing accepts only digits; anything else fails with -1
                    // after a toast.
                    if( TextUtils.isDigitsOnly( number ) ) {
                        handleGenbandSpecificCSCall( primaryAcc, number ) ;
                    }
                    else
                    {
                        String errMess = getContext() != null ?
                                getContext().getString(R.string.tCircuitSwitchCallFailed) : "";
                        Bundle msgBundleCS = new Bundle();
                        msgBundleCS.putString("SHOW_TOAST_KEY", errMess);
                        BriaGraph.INSTANCE.getCoordinatedEventAggregatorPublishSide()
                                .sendCoordinatedEvent(CoordinatedEventType.SHOW_TOAST_EVENT, msgBundleCS);
                        return -1;
                    }
                    break;

                default:
                    String errMess = getContext() != null ?
                            getContext().getString(R.string.tMobileDataClientUnknown) : "";
                    Bundle msgBundleUnknown = new Bundle();
                    msgBundleUnknown.putString("SHOW_TOAST_KEY", errMess);
                    BriaGraph.INSTANCE.getCoordinatedEventAggregatorPublishSide()
                            .sendCoordinatedEvent(CoordinatedEventType.SHOW_TOAST_EVENT, msgBundleUnknown);
                    return -1;
            }

            // Handlers set a positive code only when they started a call; then the 10 second
            // window is armed and 1 returned. Otherwise 0 sends the dial on to a regular call.
            if (mGenbandSpecificCall > 0) {
                startGenbandSpecificCallTimer();
                return 1;
            }

            return 0;
        } else {
            // A missing or unregistered primary account fails with -1 and leaves the error in
            // mBriaError.
            final String errMess = getContext() != null ? getContext().getString(R.string.tThereIsNoActiveAccount) : "";
            Log.w(LOG_TAG, errMess);

            mBriaError = new BriaError(errMess);
            return -1;
        }
    }

    /**
     * If the timer will pass the user must press call once more and then the calling code will be re-evaluated
     */
    private void startGenbandSpecificCallTimer() {
        // An armed timer is not restarted, so dials within the window do not extend it. When it
        // fires, cancelGenbandSpecificCallTimer runs on the timer thread.
        Log.i(LOG_TAG, "Starting Genband specific call timer");
        if (mGenbandSpecificCallTimer == null) {
            mGenbandSpecificCallTimer = new Timer();
            mGenbandSpecificCallTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    cancelGenbandSpecificCallTimer();
                }
            }, GENBAND_CALLING_MONITOR_TIME);
        }
    }

    private void cancelGenbandSpecificCallTimer() {
        Log.i(LOG_TAG, "Cancelling Genband specific call timer");
        // Only positive codes are reset; then any timer is cancelled, purged and dropped, so the
        // next start creates a new one.
        if (mGenbandSpecificCall > 0) {
            mGenbandSpecificCall = GENBAND_REGULAR_CALL_CODE;
        }
        if (mGenbandSpecificCallTimer != null) {
            mGenbandSpecificCallTimer.cancel();
            mGenbandSpecificCallTimer.purge();
            mGenbandSpecificCallTimer = null;
        }
    }

    /*
     * Establishes a Click-to-Call call.
     */
    private boolean placeClick2Call(final String rdnc) {
        final Account primaryAcc = mAccounts.getPrimaryAccount();
        String errMess;
        boolean isOK = false;
        // Collects credentials and SOPI settings on the calling thread and sends the request on a
        // new thread; true only means the thread was started. A missing or unregistered account
        // sets mBriaError.
        if (primaryAcc != null && primaryAcc.getState() == ERegistrationState.Registered) {
            final String from = primaryAcc.getStr(EAccountSetting.UserName) + "@" +
                    primaryAcc.getStr(EAccountSetting.Domain);
            final String password = primaryAcc.getStr(EAccountSetting.Password);
            final String uri = primaryAcc.getStr(EAccountSetting.GenbandAccSopiServer);
            final String mobileUrl = primaryAcc.getStr(EAccountSetting.GenbandMobileDn);
            String ua_branded = LocalString.getBrandedString(this.getContext(), mSettings.getStr(ESetting.HttpUserAgent));
            final boolean ignoreCertVerify = primaryAcc.getBool(EAccountSetting.GenbandAccIgnoreSopiCertVerify);
            final String reDial = rdnc;
            Runnable r = () -> {
                try {
                    Click2CallSopiClient.placeCall(getContext(), from,
                            password, uri, mobileUrl, reDial, ua_branded, ignoreCertVerify);
                } catch (GenbandException e) {
                    String errMess1 = e.getMessage();
                    if (!TextUtils.isEmpty(errMess1)) {
                        // strip the address part from the message
                        int position = errMess1.indexOf("@");
                        // Example: "failed for user@host now" becomes "failed for user now"; with
                        // no space after the '@' the rest is cut, giving "failed for user".
                        if (position > -1) {
                            int gap = errMess1.indexOf(" ", position);
                            if (gap > -1) {
                                errMess1 = errMess1.substring(0, position) + errMess1.substring(gap);
                            } else {
                                errMess1 = errMess1.substring(0, position);
                            }
                        }

                        // Only non-empty messages produce a toast.
                        Bundle msgBundle1 = new Bundle();
                        msgBundle1.putString("SHOW_TOAST_KEY", errMess1);
                        BriaGraph.INSTANCE.getCoordinatedEventAggregatorPublishSide()
                                .sendCoordinatedEvent(CoordinatedEventType.SHOW_TOAST_EVENT, msgBundle1);
                    }
                }
            };

            new Thread(r, "PlaceCallThread").start();
            isOK = true;
        } else {
            errMess = getContext() == null ? "" : getContext().getString(R.string.tThereIsNoActiveAccount);
            mBriaError = new BriaError(errMess);
            Log.e(LOG_TAG, "No registered Genband Account!");
        }
        return isOK;
    }

    /*
    * Places a single stage dialing call: requests an IMRN from the WAM server and dials it natively.
    */
    private boolean placeSsdCall(final String number) {
        final Account primaryAcc = mAccounts.getPrimaryAccount();
        boolean isOK = false;
        if (primaryAcc != null && primaryAcc.getState() == ERegistrationState.Registered) {
            String from = primaryAcc.getStr(EAccountSetting.UserName) + "@" +
                    primaryAcc.getStr(EAccountSetting.Domain);
            String password = primaryAcc.getStr(EAccountSetting.Password);
            final String eaddr = primaryAcc.getStr(EAccountSetting.GenbandAccWamUrl);
            final String realm = primaryAcc.getStr(EAccountSetting.GenbandAccImrnRealm);
            final String destinationNo = primaryAcc.getStr(EAccountSetting.GenbandMobileDn);
            String ua_branded = LocalString.getBrandedString(this.getContext(), mSettings.getStr(ESetting.HttpUserAgent));
            final boolean ignoreCertVerify = primaryAcc.getBool(EAccountSetting.GenbandAccIgnoreWamCertVerify);
            // Builds lOutUri without the custom prefix; a sip: URI is sent as is and anything else
            // gets a tel: scheme, e.g. "5551234" becomes "tel:5551234".
            rearrangeCallingString(number, primaryAcc, false);
            String aor;
            if (lOutUri.startsWith("sip:")) {
                aor = lOutUri;
            } else {
                aor = "tel:" + lOutUri;
            }
            final String aorDir = aor;

            Runnable r = () -> {
                // The response object collects either the IMRN or the error description and HTTP
                // status from the WAM request.
                final ImrnResponseDO irdo = new ImrnResponseDO();
                try {
                    SingleStageDialingWamClient.placeCall(getContext(), from,
                            password, eaddr, realm, destinationNo, aorDir, ua_branded, ignoreCertVerify, irdo);
                } catch (GenbandException e) {
                    irdo.setErrorDescription(e.getMessage());
                }

                // The IMRN is dialed natively without its tel: scheme, e.g. "tel:5550000" dials
                // "5550000"; without an IMRN a toast shows the HTTP status code.
                if (irdo.getImrn() != null) {
                    dialNative(irdo.getImrn().startsWith("tel:") ?
                                    irdo.getImrn().substring("tel:".length()) : "",
                            false);
                } else {
                    String errMess1 = getContext().getString(R.string.tCannotPlaceTheCall) +
                                            " (" + irdo.getHttpStatusCode() + ")";
                    Bundle msgBundle1 = new Bundle();
                    msgBundle1.putString("SHOW_TOAST_KEY", errMess1);
                    BriaGraph.INSTANCE.getCoordinatedEventAggregatorPublishSide()
                            .sendCoordinatedEvent(CoordinatedEventType.SHOW_TOAST_EVENT, msgBundle1);
                }
            };

            // true only means the request thread started; the result arrives later on that thread.
            new Thread(r, "PlaceSsdCallThread").start();
            isOK = true;
        } else {
            Log.e(LOG_TAG, "No registered Genband Account!");
        }
        return isOK;
    }

    /* Checks the "call over cell data" property of the account.
     * @return true Allow 3g call
     */
    private boolean getAllow3gCallAcc(@NonNull Account account) {
        // Under the Genband feature flag the stored Disable3gCallAcc value is returned unchanged
        // as the allow flag; otherwise it is negated.
        if (mSettings.getBool(ESetting.FeatureGenband)) {
            return account.getBool(EAccountSetting.Disable3gCallAcc);
        } else {
            return !account.getBool(EAccountSetting.Disable3gCallAcc);
        }
    }
/* Checks the "allow VoIP calls" property of the account.

 *@return true Allow VoIP call
 */
    private boolean getAllowVoipCallAcc(@NonNull Account account) {
        // Same rule for VoIP: under the Genband feature flag DisableVoipCallsAcc is returned as
        // stored, otherwise negated.
        if (mSettings.getBool(ESetting.FeatureGenband)) {
            return account.getBool(EAccountSetting.DisableVoipCallsAcc);
        } else {
            return !account.getBool(EAccountSetting.DisableVoipCallsAcc);
        }
    }
}
