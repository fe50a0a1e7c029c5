/*
 * Registers or unregisters the device with a push server for one account over HTTP. The
 * constructor snapshots the push API key and token from Settings and the instance id from the SIP
 * phone. A register or unregister action first sets Registering or Unregistering, builds a JSON
 * pushRequest body and a Basic auth header from the account's user name and password, and POSTs
 * them with retries and growing sleeps. The outcome becomes Registered, Unregistered or
 * RegistrationFailed. All of this, sleeps included, blocks the thread that runs the action; the
 * create, state-change, timeout and delete hooks do no network work.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.legacy_push;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.registration.actions.RegistrationAction;
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelObserver;
import com.lanvino.common.controller.accounts.core.utils.AccountsLog;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.util.Base64;
import com.lanvino.common.util.http.v2.CpcHttpConnection;
import com.rendator.sdk.android.SipPhoneAndroid;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EnumSet;
import java.util.Random;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class LegacyPushRegistrationChannelImpl extends AbstractRegistrationChannel {

    private static final String TAG = "LegacyPushRegistrationChannelImpl";
    /**
     * At most five POSTs are tried, with a sleep between each pair, so up to four sleeps.
     */
    private static final int MAX_ATTEMPTS = 5;
    /**
     * Base delay before the random jitter that sendJsonCommand adds; the delay doubles after each
     * failed attempt.
     */
    private static final int BACKOFF_MILLI_SECONDS = 2000;
    private static final Random RANDOM = new Random();

    /**
     * The factory returns this same object, so it is shared by every instance and caller.
     */
    public static final Set<ESetting> GlobalSettings = EnumSet.of(
            ESetting.GcmRegistrationId
    );

    /**
     * The key and token are read once in the constructor, so later changes in Settings are not
     * seen by an existing instance.
     */
    private String mApiKey;
    private String mPushToken;
    /**
     * Taken from the SIP phone rather than from the instanceId constructor argument, which is only
     * handed to the superclass.
     */
    private String mInstanceId;

    public LegacyPushRegistrationChannelImpl(@NonNull Context context, @NonNull SipPhoneAndroid sipPhone, @NonNull AccountData accountData,
                                             @NonNull IRegistrationChannelObserver observer,
                                             String instanceId) {

        super(context, sipPhone, accountData, observer, instanceId);

        mApiKey = Settings.get(context).getStr(ESetting.PushGcmApiKey);
        mPushToken = Settings.get(context).getStr(ESetting.GcmRegistrationId);
        mInstanceId = sipPhone.getInstanceId();

        getPersistedState();

        // Set after getPersistedState(), so whatever that call leaves in mState, a new instance
        // starts as Unregistered.
        mState = ELegacyPushRegistrationState.Unregistered;
    }

    @Override
    public ERegistrationChannel getChannel() {
        return ERegistrationChannel.LegacyPush;
    }

    @NonNull
    @Override
    public Set<EAccountSetting> getAccountSettings() {
        return EnumSet.of(
                EAccountSetting.UsePushNotifications
        );
    }

    @NonNull
    @Override
    public Set<ESetting> getGlobalSettings() {
        return GlobalSettings;
    }

    @Override
    protected void createAction(@NotNull RegistrationAction action) {
        // Reports the current state back to the requester without contacting the server.
        if(mState != null){
            notifyStateChange(action.getRequestContext());
        }
    }

    @Override
    protected void stateChangeAction(@NotNull RegistrationAction action) {

    }

    @Override
    protected void stateChangeTimeout() {
    }

    @Override
    protected void registerAction(@NotNull RegistrationAction action) {
        // Registering is published before the blocking POST so observers see progress; the final
        // state is set in doRegistration.
        setState(ELegacyPushRegistrationState.Registering, null, action.getRequestContext());
        registerToPushServer(mAccountDataRef.get(), true, action);

    }

    @Override
    protected void unregisterAction(@NotNull RegistrationAction action) {
        setState(ELegacyPushRegistrationState.Unregistering, null, action.getRequestContext());
        registerToPushServer(mAccountDataRef.get(), false, action);
    }

    @Override
    protected void deleteAction(@NotNull RegistrationAction action) {
    }

    private void registerToPushServer(AccountData accountData, boolean subscribe, RegistrationAction action) {

        AccountsLog.d(TAG, "RegisterToPushServer called - " + subscribe);

        String jsonMessage = buildJsonRegistrationObject(accountData.getStr(EAccountSetting.UserName), subscribe);
        // Basic credentials are "user:password" Base64-encoded using the platform default charset,
        // for example user alice with password pw gives the bytes of "alice:pw".
        String auth = accountData.getStr(EAccountSetting.UserName) + ":" + accountData.getStr(EAccountSetting.Password);
        auth = Base64.encodeBytes(auth.getBytes());

        doRegistration(accountData.getStr(EAccountSetting.AccountName), auth, jsonMessage, subscribe, action);
    }

    private void doRegistration(String accountName, String auth, String jsonMessage, boolean subscribe, RegistrationAction action) {


        // Success means one POST got HTTP 200 within the attempt limit; the subscribe flag then
        // picks Registered or Unregistered, and any failure gives RegistrationFailed for both
        // register and unregister.
        if (sendJsonCommand(subscribe, jsonMessage, auth)) {
            AccountsLog.i(TAG, "Registered to push server: " + subscribe + ",  account: " + accountName);
            ELegacyPushRegistrationState requestedState = subscribe ? ELegacyPushRegistrationState.Registered : ELegacyPushRegistrationState.Unregistered;
            setState(requestedState, null, action.getRequestContext());
        }
        else {
            AccountsLog.e(TAG, "Registration to push server failed, account: " + accountName);
            setState(ELegacyPushRegistrationState.RegistrationFailed, null, action.getRequestContext());
        }
    }



    // register to push provider service
    private boolean sendJsonCommand(boolean subscribe, String auxJsonString, String auth) {

        String regId = mPushToken;

        // With no push token nothing is sent and the action ends as RegistrationFailed.
        if (TextUtils.isEmpty(regId)) {
            AccountsLog.i(TAG, "Register to backend failed, regId is NULL.");

            return false;
        }

        AccountsLog.d(TAG,"Push " + (subscribe?"registering":"un-registering") + " device (regId = "+regId+")");

        String pushServerUrl = Settings.get(mContextRef.get()).getStr(ESetting.PushServerUrl);

        String accountName = mAccountDataRef.get().getStr(EAccountSetting.AccountName);

        boolean result = false;

        // The jitter is fixed once per call. For example, a base of 2500 ms gives sleeps of 2500,
        // 5000, 10000 and 20000 ms, 37.5 s in all, before the fifth attempt.
        long backoff = BACKOFF_MILLI_SECONDS + RANDOM.nextInt(1000);

        for (int i = 1; i <= MAX_ATTEMPTS; i++) {

            AccountsLog.d(TAG, "Attempt #" + i + " to " + (subscribe ? "register" : "un-register") + " account: " + accountName);

            try {

                post(pushServerUrl, auth, auxJsonString, Settings.get(mContextRef.get()));
                result = true;
                break;

            } catch (Exception e) {
                AccountsLog.d(TAG, "Failed to register account: " + accountName + " , on attempt " + i + "/" + MAX_ATTEMPTS, e);

                // No sleep after the last failure, so the method returns as soon as the final
                // attempt fails.
                if (i == MAX_ATTEMPTS) {
                    break;
                }

                try {
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    // Restoring the interrupt flag lets the caller's thread see the interruption;
                    // the action then ends as RegistrationFailed.
                    Thread.currentThread().interrupt();
                    return false;
                }

                backoff *= 2;
            }
        }

        return result;
    }

    private void post(String endpoint, String auth, String jsonString, ISettings<ESetting> settings) throws Exception {

        CpcHttpConnection conn = null;

        try {
            AccountsLog.d(TAG, "Sending push request to: "+endpoint);
            URL url = new URL(endpoint);

            conn = Factories.getHttpClientFactory().newHttpConnection(url);

            // Server certificates are checked against the public keys listed in Settings, and the
            // strict pinning flag decides how strictly that check is applied.
            conn.setCustomCpcCertValidation(true, settings.getList(ESetting.PushSslPublicKeys, String.class), settings.getBool(ESetting.PushStrictSslCertPinning));
            conn.setInstanceFollowRedirects(false);
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Authorization", "Basic " + auth);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");

            // The fixed length uses the same default-charset byte count that is written below, so
            // the declared and actual body sizes match.
            if (jsonString != null && !jsonString.isEmpty()) {
                int byteCount = jsonString.getBytes().length;
                // The body carries the API key and push token, so only its size is logged
                AccountsLog.d(TAG, "Adding body to server registration request, bytes: " + byteCount);
                conn.setFixedLengthStreamingMode(byteCount);
            }

            OutputStream os = new BufferedOutputStream(conn.getOutputStream());

            // A null body is sent as "{}", though buildJsonRegistrationObject always returns a
            // non-null string.
            if (jsonString == null) {
                os.write("{}".getBytes());
            }
            else {
                os.write(jsonString.getBytes());
            }

            os.flush();
            os.close();

            // Only 200 counts as success; any other status, including other 2xx codes, raises an
            // exception and so counts as a failed attempt.
            int status = conn.getResponseCode();

            if(status != HttpURLConnection.HTTP_OK){
                AccountsLog.i(TAG, "Registration to push server failed. Response code: " + status);
                AccountsLog.i(TAG, "Registration to push server failed: " + conn.getResponseMessage());
                throw new Exception();
            }

        } catch (Exception e){
            // This catch also catches the exception thrown above for a bad status, so every
            // failure reaches sendJsonCommand wrapped once.
            throw new Exception(e);
        } finally {
            // Runs on both success and failure, so each attempt releases its connection before any
            // backoff sleep.
            if (conn != null) {
                AccountsLog.d(TAG, "Push request - Closing connection.");
                conn.disconnect();
            }
        }
    }

    private String buildJsonRegistrationObject(String userName, boolean subscribe) {

        // The instance id is wrapped as a URN, for example "abc" becomes "<urn:uuid:abc>".
        String instance = "<urn:uuid:" + mInstanceId + ">";

        JSONObject rootJSonData = new JSONObject();
        try {
            JSONObject pushRequest = new JSONObject();
            rootJSonData.put("pushRequest", pushRequest);
            pushRequest.put("type", "gcm");
            pushRequest.put("applicationId", mApiKey);
            pushRequest.put("token", mPushToken);
            pushRequest.put("sipUser", userName);
            pushRequest.put("sip.instance", instance);
            pushRequest.put("subscribe", subscribe);

        } catch (JSONException e) {
            // On a JSON error the partly filled object is still returned and sent, so the request
            // goes out with whatever fields were set before the failure.
            AccountsLog.e(TAG, "Error parsing JSON request: "+e.getMessage());
        }

        return rootJSonData.toString();
    }
}
