/*
 * Runs the app's push mode: when the app goes to the background, or a call ends with the phone
 * idle, a one-shot timer later calls activatePush, which asks for push registration and hands
 * remote sync over to background mode. Incoming push bundles come from the push message dispatcher
 * on an IO thread. Only "gcmInvite" events hold a wake lock, enable accounts on the main thread
 * and re-arm the timer. doRegistration posts a JSON body to the configured push server with
 * retries and exponential backoff, then updates account state and the shutdown counters.
 * onStartCtrl must run first, because it sets mSettingsCtrl, which almost every other method
 * dereferences.
 */
package com.lanvino.common.controller.push_old;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.accounts_old.Account;
import com.lanvino.common.controller.accounts_old.IAccountsCtrlActions;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter;
import com.lanvino.common.controller.phone.callsapi.ICallsApiListener;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.http.v2.CpcHttpConnection;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.EnumSet;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PushController extends RCtrlBase<IPushCtrlObserver, IPushCtrlActions> implements IPushCtrlActions {

    private static final String TAG = "PushController";

    /**
     * Holds the single pending push timer; startPushTimer replaces it and cancelPushTimer sets it
     * back to null.
     */
    private Timer mPushTimer;
    /**
     * Base retry delay in doRegistration; a random 0–999 ms is added once, and the delay doubles
     * after each failed attempt.
     */
    private static final int BACKOFF_MILLI_SECONDS = 2000;
    private static final Random RANDOM = new Random();
    private static final int MAX_ATTEMPTS = 5;

    /**
     * Created in onStartCtrl, acquired when a call push arrives, released when any call ends and
     * again on destroy.
     */
    private PowerManager.WakeLock mIncomingCallWakeLock;
    private static final int PUSH_DELAYED_START_MS = 10000;

    private String mApiKey = "";

    /**
     * Registrations still outstanding during shutdown; each finished doRegistration decrements it,
     * and the shutdown notification fires when it reaches exactly zero.
     */
    private int mNumOfAccounts;
    private int mNumOfRegisteredAccounts;

    /**
     * True from prepareAppShutdown until enableAccounts or registerToPushServer(false) clears it;
     * it makes finished registrations disable their account even in the foreground.
     */
    private boolean mDoShutdown;

    private IAccountsCtrlActions mAccountsCtrl;

    /**
     * Filled from the GcmRegistrationId setting in onStartCtrl, or from savePushToken when the
     * token settings change.
     */
    private String mPushToken;
    private String mInstanceId;

    private Disposable mPushMessageDisposable;

    private Settings mSettingsCtrl;

    /**
     * Re-arms the push timer only when the ended call leaves the phone idle and push is enabled,
     * but releases the wake lock after every ended call.
     */
    private final ICallsApiListener mCallsListener = new CallsApiAdapter() {
        @Override
        public void onCallEnded(@NonNull CallInfo callInfo, boolean idle) {
            if (idle) {
                if (mSettingsCtrl.getBool(ESetting.FeaturePush)) {
                    Log.d(TAG, "Phone state changed to idle, starting the push timer.");
                    startPushTimer(3000, null);
                }
            }
            releaseWakeLock();
        }
    };

    public PushController(@NonNull Context context) {
        super(context);
    }

    @Override
    public void onStartCtrl() {
        Log.i(TAG, "onStartCtrl");
        super.onStartCtrl();

        // Must be assigned before getApiKey below, which reads through mSettingsCtrl.
        mSettingsCtrl = BriaGraph.INSTANCE.getSettings();
        // A token already set through savePushToken is kept rather than overwritten by the stored
        // setting.
        if (TextUtils.isEmpty(mPushToken)) {
            mPushToken = mSettingsCtrl.getStr(ESetting.GcmRegistrationId);
        }
        mApiKey = getApiKey();

        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);

        if (mIncomingCallWakeLock == null) {
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired; the class name
            // serves as the lock tag.
            mIncomingCallWakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getName());
        }

        if (mSettingsCtrl.getBool(ESetting.FeaturePush)) {
            startPushTimer(PUSH_DELAYED_START_MS, null);
        }

        BriaGraph.INSTANCE.getPhoneCtrl().getCallsApi().addListener(mCallsListener);

        // Only changes to these two GCM settings reach mSettingsListener, which reloads the push
        // token.
        mSettingsCtrl.attachWeakObserver(mSettingsListener, EnumSet.of(ESetting.GcmRegistrationId, ESetting.GcmAppVersion));
    }

    @SuppressLint("RxSubscribeOnError")
    @Override
    public void onReadyCtrl() {
        super.onReadyCtrl();

        // processPushNotify runs on an IO scheduler thread, which is why processCallPush later
        // hops to the main looper.
        mPushMessageDisposable = getPushMessageDispatcher()
                .getObservable()
                .observeOn(Schedulers.io())
                .subscribe(bundle -> PushController.this.processPushNotify(bundle));
    }

    @Override
    public void onStackManagerInitialized(@NonNull SipStackManager stack) {
        Log.d(TAG, "onStackManagerInitialized");
        super.onStackManagerInitialized(stack);
        // Cached so that buildJsonRegistrationObject only queries the stack when this is still
        // null.
        mInstanceId = stack.getSipPhone().getInstanceId();
    }

    @Override
    public void onDestroyCtrl() {
        Log.i(TAG, "onDestroyCtrl");
        super.onDestroyCtrl();
        dispose(mPushMessageDisposable);
        cancelPushTimer();
        releaseWakeLock();
        // Nulled after release, so later acquireWakeLock or releaseWakeLock calls only log that
        // the lock is unavailable.
        mIncomingCallWakeLock = null;
        mSettingsCtrl.detachObserver(mSettingsListener);
        BriaGraph.INSTANCE.getPhoneCtrl().getCallsApi().removeListener(mCallsListener);
    }

    public void onAppInForeground() {
        Log.d(TAG, "onAppInForeground");

        if (isControllerStarted()) {
            // The pending timer is cancelled only while push is on and not yet registered;
            // otherwise it keeps running.
            if (mSettingsCtrl.getBool(ESetting.FeaturePush)
                    && !mSettingsCtrl.getBool(ESetting.PushRegistered)) {
                cancelPushTimer();
            }

            // Also clears mDoShutdown, so returning to the foreground cancels any pending shutdown
            // disabling.
            enableAccounts(null);

            enableCloudService();

            BriaGraph.INSTANCE.getRemoteSyncMessages().handleAppInForeground();
        }
    }

    public void onAppInBackground() {
        Log.d(TAG, "onAppInBackground");

        if (isControllerStarted()) {
            if (mSettingsCtrl.getBool(ESetting.FeaturePush)) {
                // Each background transition restarts the 3 s delay, because startPushTimer
                // cancels the previous timer first.
                startPushTimer(3000, null);
            }
        }
    }

    private void activatePush() {
        // Runs on the timer thread after the delay, so it checks again whether the app came back
        // to the foreground in the meantime.
        if (isAppInBackground()) {
            registerToPushServer(true, false);

            disableCloudService();

            BriaGraph.INSTANCE.getRemoteSyncMessages().handleAppInBackground();
        } else {
            Log.d(TAG, "Not activating push since the app is not in the background");
        }
    }

    private void disableCloudService() {
        if (getStackManager() != null) {
        }
        else {
            Log.e(TAG, "Unable to retrieve SipStackManager, cannot disable cloud service");
        }
    }

    private void enableCloudService() {
        if (getStackManager() != null) {
        }
        else {
            Log.e(TAG, "Unable to retrieve SipStackManager, cannot enable cloud service");
        }
    }

    @Override
    public void registerToPushServer(boolean register, boolean force) {
        if (!register) {
            // Un-registering clears the shutdown flag.
            mDoShutdown = false;
        }
        Log.d(TAG, "RegisterToPushServer called - " + register);
    }

    private void doRegistration(final String registrationName, final String base64Auth,
            final String jsonBody, final boolean register) {
        // doInBackground returns true on the first 200 response; onPostExecute then runs on the
        // main thread with that result.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // With no token nothing is sent, but onPostExecute still runs with false and still
                // decrements mNumOfAccounts.
                if (mPushToken == null || mPushToken.isEmpty()) {
                    Log.i(TAG, "Register to backend failed, regId is NULL.");
                    return false;
                }

                Log.d(TAG, "Push " + (register ? "registering" : "un-registering") + " device (regId = " + mPushToken + ")");

                String serverUrl = mSettingsCtrl.getStr(ESetting.PushServerUrl);
                // Example: a random 500 gives 2500 ms, so retries wait 2500, 5000, 10000 and 20000
                // ms before attempts 2 to 5, at most 37.5 s in total.
                long backoff = BACKOFF_MILLI_SECONDS + RANDOM.nextInt(1000);
                for (int i = 1; i <= MAX_ATTEMPTS; i++) {
                    Log.d(TAG, "Attempt #" + i + " to register account: " + registrationName);
                    try {
                        post(serverUrl, base64Auth, jsonBody);
                        return true;
                    } catch (Exception e) {
                        Log.i(TAG, "Failed to register account: " + registrationName
                                + " , on attempt " + i + "/" + MAX_ATTEMPTS, e);
                        // No sleep after the fifth failure; the loop exits and the task reports
                        // false.
                        if (i == MAX_ATTEMPTS) {
                            break;
                        }
                        try {
                            Thread.sleep(backoff);
                        } catch (InterruptedException e1) {
                            // Restores the interrupt flag and stops retrying at once.
                            Thread.currentThread().interrupt();
                            return false;
                        }
                        // increase backoff exponentially
                        backoff *= 2;
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean status) {
                // Read after the network work, since the app may have changed state during the
                // retries.
                boolean inForeground = !isAppInBackground();

                // refresh account status
                if (status) {
                    Log.i(TAG, "Registered to push server: " + register + ",  account: " + registrationName);
                    // Stores the direction of the last successful request, so an un-register
                    // success sets it to false.
                    mSettingsCtrl.set(ESetting.PushRegistered, register);

                    // won't disable if app is in the foreground and not being shutdown
                    if (register) {
                        ++mNumOfRegisteredAccounts;
                        // A registered account is disabled when the app is in the background, or
                        // when shutdown is pending even in the foreground.
                        if (!inForeground || mDoShutdown) {
                            if (!inForeground) {
                                Log.i(TAG, "App still in background, disabling account");
                            } else {
                                Log.i(TAG, "App not in background anymore but being shutdown, disabling account");
                            }
                            disableAccount(registrationName);
                        } else {
                            Log.i(TAG, "App not in background anymore, leaving the account in enabled state");
                        }
                    } else if (mNumOfRegisteredAccounts > 0) {
                        --mNumOfRegisteredAccounts;
                    }
                } else {
                    Log.e(TAG, "Registration to push server failed.");
                }

                // Runs on success and on failure, so a foreground app without a pending shutdown
                // always gets its accounts re-enabled.
                if (inForeground && !mDoShutdown) {
                    enableAccounts(null);
                }

                // Example: prepareAppShutdown counts 2 push accounts; the first finished request
                // leaves 1, the second leaves 0 and fires the shutdown notification.
                --mNumOfAccounts;
                if (mDoShutdown && mNumOfAccounts == 0) {
                    fireOnPushInitiatedShutdown();
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Any failure, including a status other than 200, is rethrown as a wrapped Exception for the
     * retry loop; the connection is disconnected in every case.
     */
    private void post(String endpoint, String base64Auth, String jsonBody) throws Exception {
        CpcHttpConnection conn = null;
        try {
            Log.d(TAG, "Sending push request to: " + endpoint);
            URL url = new URL(endpoint);
            conn = Factories.getHttpClientFactory().newHttpConnection(url);

            conn.setCustomCpcCertValidation(true);
            // Redirects are not followed, so a 3xx answer counts as a failed attempt.
            conn.setInstanceFollowRedirects(false);

            conn.setRequestMethod("POST");

            conn.setRequestProperty("Authorization", "Basic " + base64Auth);
            // POST body to the server
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");

            if (jsonBody != null && !jsonBody.isEmpty()) {
                Log.d(TAG, "Adding body to server registration request: " + jsonBody);
                // The fixed length matches the bytes written below only for a non-empty body; a
                // null body sends "{}" without a fixed length.
                conn.setFixedLengthStreamingMode(jsonBody.getBytes().length);
            }

            //send the data in request's body
            OutputStream os = new BufferedOutputStream(conn.getOutputStream());
            os.write(jsonBody != null ? jsonBody.getBytes() : "{}".getBytes());
            os.flush();
            os.close();

            int code = conn.getResponseCode();

            if (code != 200) {
                Log.i(TAG, "Registration to push server failed. Response code: " + code);
                Log.i(TAG, "Registration to push server failed: " + conn.getResponseMessage());
                throw new Exception(); // error status code
            }
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            if (conn != null) {
                Log.d(TAG, "Push request - Closing connection.");
                conn.disconnect();
            }
        }
    }

    private String buildJsonRegistrationObject(String sipUser, boolean register) {
        SipStackManager stackMgr = getStackManager();

        if (stackMgr == null) {
            // Returns an error JSON string instead of throwing, so callers always get a body to
            // send.
            return "{ \"error\": \"SipStackManager not initialized\"}";
        }

        if (mInstanceId == null) {
            mInstanceId = stackMgr.getSipPhone().getInstanceId();
        }
        // Example: an instance id of "abc" gives "<urn:uuid:abc>".
        String sipInstance = "<urn:uuid:" + mInstanceId + ">";

        JSONObject regRequest = new JSONObject();
        try {
            JSONObject regObject = new JSONObject();
            regRequest.put("pushRequest", regObject);
            regObject.put("type", "gcm");
            regObject.put("applicationId", mApiKey);
            regObject.put("token", mPushToken);
            regObject.put("sipUser", sipUser);
            regObject.put("sip.instance", sipInstance);
            regObject.put("subscribe", register);
        } catch (JSONException e) {
            // On a JSON error the partly filled object is still returned.
            Log.e(TAG, "Error parsing JSON request: " + e.getMessage());
        }

        return regRequest.toString();
    }

    // ------------------------------------------------------------------------------------------
    // push timers
    // ------------------------------------------------------------------------------------------

    private class PushTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's daemon thread, not the main thread.
            PushController.this.activatePush();
        }
    }

    @Override
    public void startPushTimer(int timeout, final Account account) {
        // Cancelling first keeps at most one timer; each call creates a new daemon Timer that
        // fires only once.
        cancelPushTimer();
        mPushTimer = new Timer(true);
        mPushTimer.schedule(new PushTimerTask(), timeout);
        Log.i(TAG, "Starting push timer with delay " + timeout);
    }

    @Override
    public void cancelPushTimer() {
        // Safe to call repeatedly; it does nothing while no timer is pending.
        if (mPushTimer != null) {
            mPushTimer.cancel();
            mPushTimer = null;
            Log.i(TAG, "Canceling push timer.");
        }
    }

    @Override
    public void enableAccounts(String event) {
        mDoShutdown = false;

        Log.d(TAG, "Accounts are enabled.");
    }

    @Override
    public void initiatePushTest(Account account) {
        Log.e(TAG, "initiatePushTest() not implemented");
    }

    private void disableAccount(String key) {
        // An unknown key skips disabling; its push state is set first, then the account is
        // disabled.
        Account acc = mAccountsCtrl.getAccount(key);
        if (acc != null) {
            Log.d(TAG, "Disabling account: " + acc.getStr(EAccountSetting.Nickname));
            mAccountsCtrl.updateAccountPushState(acc, true, false);
            mAccountsCtrl.disableAccount(acc, false);
        }

        boolean stillEnabled = false;
        for (Account a : mAccountsCtrl.getActiveAccounts(EAccountType.Sip)) {
            if (a.getBool(EAccountSetting.UsePushNotifications)) {
                stillEnabled = true;
                break;
            }
        }
        Log.d(TAG, "Accounts are disabled.");
    }

    @Override
    public void prepareAppShutdown() {
        // Counts enabled SIP push accounts; a missing accounts controller counts as zero.
        mNumOfAccounts = mAccountsCtrl != null ? mAccountsCtrl.getEnabledPushAccounts(EAccountType.Sip).size() : 0;
        if (mNumOfAccounts > 0) {
            mNumOfRegisteredAccounts = 0;
            mDoShutdown = true;
            registerToPushServer(true, false);
        } else {
            // With nothing to register, observers are told at once that the push-initiated
            // shutdown can proceed.
            fireOnPushInitiatedShutdown();
        }
    }

    private void fireOnPushInitiatedShutdown() {
        notifyObserver(new INotificationAction<IPushCtrlObserver>() {
            @Override
            public void execute(final IPushCtrlObserver observer) {
                observer.onPushInitiatedShutdown();
            }
        });
    }

    // ---------------------------------------------------------------------------------------------
    // Google cloud messaging (GCM)
    // ---------------------------------------------------------------------------------------------

    public void savePushToken(String registrationId) {
        Log.i(TAG, "Saving GCM registration ID: regId: " + registrationId);
        mPushToken = registrationId;
    }

    private String getApiKey() {
        return mSettingsCtrl.getStr(ESetting.PushGcmApiKey);
    }

    private void acquireWakeLock() {
        if (mIncomingCallWakeLock != null) {
            if (!mIncomingCallWakeLock.isHeld()) {
                Log.d(TAG, "Acquiring incoming wakelock");
                // The 60 s timeout frees the lock even if no call ends to release it.
                mIncomingCallWakeLock.acquire(60 * 1000L /*60 secs*/);
            } else {
                Log.d(TAG, "Incoming wakelock already held");
            }
        } else {
            Log.d(TAG, "Incoming wakelock N/A");
        }
    }

    private void releaseWakeLock() {
        if (mIncomingCallWakeLock != null) {
            if (mIncomingCallWakeLock.isHeld()) {
                Log.d(TAG, "Releasing incoming wakelock");
                mIncomingCallWakeLock.release();
            } else {
                Log.d(TAG, "Incoming wakelock already released");
            }
        } else {
            Log.d(TAG, "Incoming wakelock N/A");
        }
    }

    /**
     * Handling of received push-messages.
     *
     * @param extras extras from intent
     */
    private void processPushNotify(Bundle extras) {

        // pushes carrying a "cpc" entry are ignored
        if (!TextUtils.isEmpty(extras.getString("cpc"))) {
            return;
        }

        String pushEvent = extras.getString("event");

        // Only "gcmInvite" events wake the device; all other events are dropped here.
        if (pushEvent == null || !"gcmInvite".equals(pushEvent)) {
            return;
        }

        Log.d(TAG, "GCM message - Contents: " + extras.toString());

        Log.d(TAG, "posting account-enable procedure to queue");

        // keep the device awake while accounts get enabled
        acquireWakeLock();

        processCallPush(extras);
    }

    private void processCallPush(Bundle extras) {
        Log.d(TAG, "Controllers available, posting account-enable procedure to queue");

        // Whether the push carries a "Call" entry decides the event passed to enableAccounts.
        final boolean isCallPush = extras.containsKey("Call");

        // Posted to the main looper because this code is reached from the IO thread; the push
        // setting is re-read when the runnable runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean isPushAlreadyRegistered = BriaGraph.INSTANCE.getSettings().getBool(ESetting.PushRegistered);
                if (BriaGraph.INSTANCE.getSettings().getBool(ESetting.FeaturePush)) {
                    Log.d(TAG, "Enabling accounts due to push");
                    enableAccounts(isCallPush ? "Call" : null);
                    // If nothing else restarts the timer, push mode is reactivated 40 s after this
                    // push.
                    startPushTimer(40000, null);
                } else {
                    Log.d(TAG, "Push message arrived, not enabling accounts");
                    Log.d(TAG, String.format("Push enabled: %s, Is push registered (from setting): %s",
                            false, isPushAlreadyRegistered));
                }
            }
        });
    }

    private final ISettingsObserver mSettingsListener = new ISettingsObserver()
    {
        @Override
        public void onSettingsChanged(Set<ESetting> settings)
        {
            if(settings.contains(ESetting.GcmRegistrationId)
                    || settings.contains(ESetting.GcmAppVersion))
            {
                // Reloads the token from PushMessageHelper whenever either GCM setting changes.
                savePushToken(PushMessageHelper.getPushToken(getContext()));
            }
        }
    };

    @Override
    public boolean checkPlayServices(@NonNull Activity activity) {
        return false;
    }

    @Override
    public IPushCtrlActions getEvents() {
        return this;
    }

    @Override
    public boolean isPushCallInProgress() {
        return false;
    }

    @Override
    public void registerToPushServer(boolean shouldRegister, boolean removePushToken, Account account) {

    }

}
