/*
 * Keeps SIP accounts reachable through a public push server while the app is in the background.
 * When the app goes to the background, a timer disables the eligible SIP accounts and subscribes
 * each of them on the push server with JSON POSTs over HTTP. Account status callbacks create or
 * delete the account on the server and subscribe or unsubscribe it from the foreground or
 * background. Pushes that arrive before onReadyCtrl wait in a queue; after that they go to one
 * handler thread, which dispatches them by their "event" value. During shutdown, mDoShutdown and
 * the mNumOfAccountsDisabled countdown hold the app open until every subscription has finished.
 * onStartCtrl must run first, because it builds the handler, wake lock and user agent that the
 * later callbacks use.
 */
package com.lanvino.common.controller.push_old;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.BriaApplication;
import com.lanvino.common.R;
import com.lanvino.common.analytics.BIAnalytics;
import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.accounts_old.Account;
import com.lanvino.common.controller.accounts_old.AccountsChangeInfo;
import com.lanvino.common.controller.accounts_old.AccountsFilter;
import com.lanvino.common.controller.accounts_old.EAccountStatus;
import com.lanvino.common.controller.accounts_old.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts_old.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts_old.VoiceMail;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter;
import com.lanvino.common.controller.phone.callsapi.ICallsApiListener;
import com.lanvino.common.controller.presence.OwnPresence;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EPublicPushType;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.android.IncomingCallWakeLock;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.IRegistrationTunnelObserver;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.Base64;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.http.v2.CpcHttpConnection;
import com.lanvino.common.util.sip.SipUri;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own action interface, since getEvents returns this. It listens to network,
 * registration-tunnel and account events, and it tells observers about push-test results, account
 * push status changes and push-initiated shutdown.
 */
public class PublicPushController extends RCtrlBase<IPushCtrlObserver, IPushCtrlActions>
		implements IPushCtrlActions, INetworkObserver, IRegistrationTunnelObserver, IAccountsCtrlObserver {
	private static final String		TAG							= "PublicPushController";
	/**
	 * Base wait before retrying a failed POST. A random 0–999 ms is added once per request, so the
	 * wait is 2000–2999 ms.
	 */
	private static final int 		BACKOFF_MILLI_SECONDS 		= 2000;
	private static final Random 	RANDOM 						= new Random();
	/**
	 * Number of times doInBackground tries a request. Only thrown exceptions cause a retry; an
	 * HTTP error status returns straight away.
	 */
	private static final int 		MAX_ATTEMPTS 				= 2;
	/**
	 * The only operation string that enableAccounts(String) acts on. Any other value does nothing.
	 */
	public static final  String 	LOGIN_ALL_PUSH 				= "loginAllPush";
	/**
	 * Delay used to restart the push timer after a tunnel error, cancel, notify or keep-alive push
	 * has been handled.
	 */
	private static final int		PUSH_DELAYED_START_MS		= 10 * 1000; // 10 seconds
	/**
	 * Value in seconds. It is multiplied by 1000 for the HTTP connect and read timeouts and also
	 * for the wake-lock hold time of 30000 ms.
	 */
	private static final int		HTTP_CONNECTION_TO			= 30;        // 30 secs connect/read timeout
	/**
	 * Also serves as a marker: while mPushDelay equals this value, startPushTimer will not replace
	 * the pending timer.
	 */
	private static final int 		BACKGROUND_DELAY_MS			= 5 * 1000;  // 5 seconds
	/**
	 * Sent to the server as delayInSeconds in a push test request.
	 */
	private static final int		PUSH_TEST_TO_SECONDS		= 5;		 // 5 seconds

	@Nullable
	private Disposable		mPushMessageDisposable;
	@Nullable
	private Disposable		mCallLogDisposable;
	private String 		mApplicationId 		= "";
	private PowerManager.WakeLock	incomingCallWakeLock;
	private Settings 		mSettingsCtrl;
	private NetworkModule mNetworkModule;
	/**
	 * Set true at the end of onAppInBackground and false at the end of performForegroundActions.
	 * onPostExecute checks it together with isAppInBackground() before re-enabling accounts.
	 */
	private volatile boolean mAppInBackground;
	/**
	 * Set by PushTimerTask when KillAppInBackground applies, and by prepareAppShutdown.
	 * performForegroundActions clears it. While it is set, deregistration is suppressed and each
	 * finished subscription counts down mNumOfAccountsDisabled.
	 */
	private boolean			mDoShutdown;
	/**
	 * True only between onReadyCtrl and onDestroyCtrl. Before that, processPushNotify queues
	 * bundles instead of handing them to mHandler.
	 */
	private volatile boolean mReady;
	/**
	 * Delay of the currently scheduled push timer. It is 0 when no timer is pending or after
	 * PushTimerTask has run.
	 */
	private int			mPushDelay;
	private	Timer		mPushTimer;
	/**
	 * Number of accounts still to be push-registered before the app may shut down. It is
	 * decremented per completion but never below zero, and fireOnPushInitiatedShutdown runs when
	 * it reaches zero.
	 */
	private int			mNumOfAccountsDisabled;
	/**
	 * Device push token. If it is empty, every POST fails locally with 400 before any network
	 * access.
	 */
	private String 		mPushToken;
	private String 		mPushServerUrl;
	private String		mUserAgent;
	/**
	 * Read when going to the background and on shutdown, so that its nickname is stored in
	 * PrimaryAccountWhenPushEnabled. When it is null, a non-empty stored value is cleared.
	 */
	private Account		mSavedPrimaryAccount;
	/**
	 * Accounts this controller is re-enabling. An entry is removed when the account reaches
	 * Registered or another final status.
	 */
	private	List<Account>				mAccountsBeingEnabled 			= new ArrayList<>();
	/**
	 * Accounts this controller disabled itself. onAccountStatusChanged uses this list so that it
	 * does not treat its own disable as a user deregistration that would delete the server
	 * account.
	 */
	private	List<Account>				mAccountsBeingDisabled 			= new ArrayList<>();
	/**
	 * Last seen status per account nickname. A repeated identical status returns early in
	 * onAccountStatusChanged. The map is cleared on destroy.
	 */
	private Map<String, EAccountStatus>	mAccountStatusHashMap 			= new HashMap<>();
	/**
	 * Accounts whose push account refresh was held back by an active call. onCallEnded sends a
	 * CREATE for them once the last call ends.
	 */
	private List<Account>				mAccountsToBeRefreshed 			= new ArrayList<>();
	/**
	 * Session ids whose next cancel push processTunnelCancel should drop. Each id is removed after
	 * it matches once.
	 */
	private List<String>				mSessionIdsToBeIgnored 			= new ArrayList<>();
	/**
	 * Bound to the HandlerThread created in startPushMsgHandler. Every queued push bundle and
	 * every foreground request is processed on that thread.
	 */
	private Handler					mHandler;
	/**
	 * What codes for mHandler messages: a push bundle, a foreground transition, and a request to
	 * delete an old server account.
	 */
	private final int				SAVED_MSG						= 1;
	private final int				FOREGROUND_MSG					= 2;
	private final int				DELETE_OLD_SUBSCRIPTION			= 3;
	private ENetworkType mNetworkType;
	/**
	 * Data from the last handled tunnel invite. cleanupSavedPushData clears it when that session's
	 * tunnel is deleted or fails.
	 */
	private LastHandleTunnelInvite  mLastHandleTunnelInvite;
	/**
	 * Holds pushes that arrive before the controller is ready. Every access synchronizes on the
	 * queue itself. While it is non-empty, isPushCallInProgress reports true.
	 */
	private final Queue<Bundle> pushMsgQueue = new LinkedList<>();
	/**
	 * Handle of the tunnel expected from a push test, or -1 when no test is pending. The tunnel
	 * callbacks compare the handle against it.
	 */
	private int 		strettoTestHandle				= -1;
	/**
	 * One-shot timeout for a push test. A new test replaces it, and any test result cancels it.
	 */
	private Timer		mPushTestTimer;
	private final ICallsApiListener	mCallsListener;
	private final ISettingsObserver	mSettingsListener;

	/**
	 * Returns the shared settings from the graph. This is the same source onStartCtrl stores into
	 * mSettingsCtrl, here typed as ISettings.
	 */
	private ISettings<ESetting> getSettings() {
		return BriaGraph.INSTANCE.getSettings();
	}

	private class LastHandleTunnelInvite {
		Bundle tunnelInviteBundle;
		String accountNickName;
	}

	private IAccountsCtrlActions mAccountsCtrl;



	/**
	 * Only builds the call and settings listeners. onStartCtrl attaches them and onDestroyCtrl
	 * detaches them.
	 */
	public PublicPushController(@NonNull Context androidContext) {
		super(androidContext);

		mCallsListener = new CallsApiAdapter() {
			@Override
			public void onNewCall(@NonNull CallInfo callInfo, boolean isFirstCall) {
				// Only calls that have a session id are logged. A direction of 1 is logged as
				// incoming and any other value as outgoing.
				CallData call = BriaGraph.INSTANCE.getPhoneCtrl().getCall(callInfo.getCallId());
				if (call != null && call.getSessionId() != null) {
					if (call.getDirection() == 1)
						Log.d(TAG, "Incoming Push call for " + call.getAccountNickname());
					else
						Log.d(TAG, "Outgoing Push call for " + call.getAccountNickname());
				}
			}

			@Override
			public void onCallEnded(@NonNull CallInfo callInfo, boolean isLastCall) {
				// The account is looked up before the isLastCall check because the
				// postponed-refresh step below needs it as well.
				Account account = mAccountsCtrl.getAccount(callInfo.getAccountId());
				if (isLastCall) {
					// If the account does not allow push, the method returns here, which also
					// skips the postponed refresh below.
					if (!checkForPushAvailability(account))
						return;
					Log.d(TAG, "Phone state changed to idle");
					// In the background, the push timer is scheduled. In the foreground, accounts
					// are enabled after 700 ms, and the lambda checks the foreground again because
					// the app may have moved to the background during the delay.
					if (isAppInBackground()) {
						startPushTimer(BACKGROUND_DELAY_MS, account);
					} else if (!post(() -> {
								if (!isAppInBackground())
									enableAccounts();
							}, 700)) {
						// A false result from post means the runnable was not queued, so nothing
						// will be enabled.
						Log.e(TAG, "Unable to enable account");
					}
				}

				CallData call = BriaGraph.INSTANCE.getPhoneCtrl().getCall(callInfo.getCallId());
				if (call != null && call.getSessionId() != null)
					Log.d(TAG, "Push call ended for " + call.getAccountNickname());

				// An account refresh was postponed while the call was active
				if (mAccountsToBeRefreshed.contains(account)) {
					Log.d(TAG, "updateAccount refresh being sent after end of call");
					// The Basic auth credential is the Base64 of "key:secret" built from the push
					// server settings. Several other methods build it the same way.
					String authString = Base64.encodeBytes((mSettingsCtrl.getStr(ESetting.PushServerKey) + ":" +
							mSettingsCtrl.getStr(ESetting.PushServerSecret)).getBytes());
					// The account is removed before posting so that a later call end does not send
					// the same refresh again.
					mAccountsToBeRefreshed.remove(account);
					postUpdateAccount(account, authString);
				}
			}
		};

		// When the token or app-version setting changes, the current token is fetched again from
		// PushMessageHelper and stored through savePushToken.
		mSettingsListener = new ISettingsObserver() {
			@Override
			public void onSettingsChanged(Set<ESetting> changedSettings) {
				if (changedSettings.contains(ESetting.GcmRegistrationId) || changedSettings.contains(ESetting.GcmAppVersion))
					savePushToken(PushMessageHelper.getPushToken(getContext()));
			}
		};
	}

	/**
	 * The operation decides which URL a request goes to, which JSON key the response is read
	 * under, and what onPostExecute updates.
	 */
	private enum EPostJsonOperations {
		SUBSCRIBE,
		UNSUBSCRIBE,
		CREATE,
		DELETE,
		TEST
	}

	/**
	 * Pairs the HTTP status with the response body text that post() has read.
	 */
	private class PostResponse {
		private int responseCode;
		private String response;

		PostResponse(int code, String response) {
			responseCode = code;
			this.response = response;
		}
	}

	/**
	 * Runs only if neither a test push nor a test tunnel result arrives before the timeout, and
	 * reports the test as failed.
	 */
	private class PushTestTimerTask extends TimerTask {

		@Override
		public void run() {
			Log.d(TAG, "Timeout waiting for Push test to complete");
			notifyObserver(observer -> observer.onPushTestStatus(false, getContext().getString(R.string.tPushTestFailureTimeout)));
		}
	}

	/**
	 * Replaces any running test timer with a daemon timer. For example, onPostExecute passes 7,
	 * which schedules the task after 7000 ms.
	 */
	private void startPushTestTimer(int timeOutInSeconds) {
		cancelPushTestTimer();
		mPushTestTimer = new Timer(true);
		mPushTestTimer.schedule(new PushTestTimerTask(), (timeOutInSeconds * 1000));
		Log.i(TAG, "Starting push test timer with delay " + timeOutInSeconds);
	}

	/**
	 * Safe to call repeatedly, because it does nothing once the timer is null.
	 */
	private void cancelPushTestTimer() {
		if (mPushTestTimer != null) {
			mPushTestTimer.cancel();
			mPushTestTimer = null;
			Log.i(TAG, "Canceling push test timer.");
		}
	}

	/**
	 * Stores true only when the current presence is DoNotDisturb. A null presence stores false.
	 */
	private void saveLastPresenceStatus() {
		OwnPresence lastPresence = BriaGraph.INSTANCE.getOwnPresenceManager().getPresence();
		Log.i(TAG, "saveLastPresenceStatus: Presence status is " + (lastPresence == null ? "null" : lastPresence.getStatus()));
		mSettingsCtrl.set(ESetting.LastPresenceWasDnd, (lastPresence != null && lastPresence.getStatus() == EPresenceStatus.DoNotDisturb));
	}


	/**
	 * The timed acquire releases itself after 30000 ms if no tunnel callback releases it first. A
	 * lock that is already held is not acquired again, so its timeout is not extended.
	 */
	private void acquireWakeLock() {
		if(	incomingCallWakeLock != null) {
			if (!incomingCallWakeLock.isHeld()) {
				Log.d(TAG, "Acquiring incoming wakelock");
				incomingCallWakeLock.acquire(HTTP_CONNECTION_TO * 1000);
			} else
				Log.d(TAG, "Incoming wakelock already held");
		} else
			Log.d(TAG, "Incoming wakelock N/A");
	}

	/**
	 * Releases this controller's lock if it is held, and always releases the shared
	 * IncomingCallWakeLock as well.
	 */
	private void releaseWakeLock() {
		if(	incomingCallWakeLock != null) {
			if (incomingCallWakeLock.isHeld()) {
				Log.d(TAG, "Releasing incoming wakelock");
				incomingCallWakeLock.release();
			} else
				Log.d(TAG, "Incoming wakelock already released");
		} else
			Log.d(TAG, "Incoming wakelock N/A");

		IncomingCallWakeLock.INSTANCE.releaseWakeLock();

	}


	/**
	 * Sends each queued bundle to mHandler as a SAVED_MSG in arrival order, then empties the
	 * queue. Holding the lock keeps addToPushQueue from adding entries while this runs.
	 */
	private void processPushQueue() {

		synchronized (pushMsgQueue) {

			Bundle bundle;
			Iterator<Bundle> iterator = pushMsgQueue.iterator();
			while (iterator.hasNext()) {
				bundle = iterator.next();
				Message message = mHandler.obtainMessage(SAVED_MSG);
				message.setData(bundle);
				mHandler.sendMessage(message);
			}

			pushMsgQueue.clear();
		}
	}

	/**
	 * Sets up the parts that later callbacks rely on. It sets mReady to false, falls back to the
	 * stored token, schedules the first push timer, attaches listeners, creates the wake lock and
	 * handler, and builds the user agent.
	 */
	@Override
	public void onStartCtrl() {
		Log.i(TAG, "onStartCtrl");
		super.onStartCtrl();
		mReady = false;

		mSettingsCtrl = BriaGraph.INSTANCE.getSettings();
		if (TextUtils.isEmpty(mPushToken)) {
			// In case we haven't got a token yet, ask for it directly
			// Usually set via ESetting listener
			mPushToken = mSettingsCtrl.getStr(ESetting.GcmRegistrationId);
		}

		mApplicationId = getContext().getPackageName();

		// First timer after 15000 ms. PushTimerTask only activates push if the app is still in the
		// background when it fires.
		if (mSettingsCtrl.getBool(ESetting.FeaturePush))
			startPushTimer(15000, null);


		BriaGraph.INSTANCE.getPhoneCtrl().getCallsApi().addListener(mCallsListener);
		mSettingsCtrl.attachWeakObserver(mSettingsListener, EnumSet.of(ESetting.GcmRegistrationId, ESetting.GcmAppVersion));
		mNetworkModule = BriaGraph.INSTANCE.getNetworkModule();
		mNetworkModule.attachWeakObserver(this);
		mSettingsCtrl.getBool(ESetting.PushAccountsManagedByClient);
		PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
		// The wake lock is created only once. onDestroyCtrl sets it to null, so a later start
		// creates a new one.
		if (incomingCallWakeLock == null)
			incomingCallWakeLock = pm.newWakeLock(
					PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());


		mPushServerUrl = mSettingsCtrl.getStr(ESetting.PushServerUrl);
		// The handler must exist before onReadyCtrl drains the queue and before onAppInForeground
		// posts FOREGROUND_MSG.
		startPushMsgHandler();

		Log.d(TAG, "Enable TCP/TLS = " + mSettingsCtrl.getBool(ESetting.EnableTcpTlsTransport));

		mUserAgent = mSettingsCtrl.getStr(ESetting.SipUserAgent);
		mUserAgent = LocalString.getBrandedString(getContext(), mUserAgent);
		// For example, prefix "P" and branded agent "U" give "P U". Without a prefix, the agent is
		// just the branded string.
		if (!TextUtils.isEmpty(mSettingsCtrl.getStr(ESetting.SipUserAgentPrefix)))
			mUserAgent = mSettingsCtrl.getStr(ESetting.SipUserAgentPrefix) + " " + mUserAgent;

		Log.d(TAG, "User-Agent = "+ mUserAgent);
	}

	/**
	 * Marks the controller ready, then replays queued pushes, runs the foreground steps if needed,
	 * and starts receiving new pushes from the dispatcher.
	 */
	@SuppressLint("RxSubscribeOnError")
	@Override
	public void onReadyCtrl() {
		Log.d(TAG, "onReadyCtrl");
		super.onReadyCtrl();

		mReady = true;
		mNetworkType = mNetworkModule.getConnectionType();
		if (getSettings() != null)
			TextUtils.isEmpty(getSettings().getStr(ESetting.PrimaryAccountWhenPushEnabled));

		// Queued bundles are handed to the handler before the dispatcher subscription below starts
		// sending new ones.
		processPushQueue();

		if (!isAppInBackground()) {
			onAppInForeground();
		}
		// observeOn io means processPushNotify runs on an io thread, and it only forwards the
		// bundle to the handler or the queue.
		mPushMessageDisposable = getPushMessageDispatcher().getObservable()
				.observeOn(Schedulers.io())
				.subscribe(bundle -> processPushNotify(bundle));

		if (mSettingsCtrl.getBool(ESetting.SendPushUserAgent)) {
			// Determine if UA string is different from what is saved in settings
			// Send updateAccount if different
			String strPushUA = mSettingsCtrl.getStr(ESetting.PushUserAgent);

			Log.d(TAG, "Saved UA string - " + strPushUA + " UA string - " + mUserAgent);

			// A stored agent that is empty or different schedules sendUpdateAccount after 3 s. The
			// new agent is saved at once, so the next start does not repeat this for the same
			// string.
			if (TextUtils.isEmpty(strPushUA) || !strPushUA.equals(mUserAgent)) {
				post(() -> sendUpdateAccount(), 3000);
				mSettingsCtrl.set(ESetting.PushUserAgent, mUserAgent);
			}
		}
	}

	/**
	 * Keeps PushUuid equal to the SIP instance id. buildJsonRegistrationObject falls back to
	 * PushUuid when no stack manager is available.
	 */
	@Override
	public void onStackManagerInitialized(@NonNull SipStackManager stackManager) {
		Log.d(TAG, "onStackManagerInitialized");
		super.onStackManagerInitialized(stackManager);

		// Keep the stored push UUID in sync with the SIP instance id
		String pushUuid = mSettingsCtrl.getStr(ESetting.PushUuid);
		if (TextUtils.isEmpty(pushUuid) || !TextUtils.equals(pushUuid, stackManager.getSipPhone().getInstanceId())) {
			mSettingsCtrl.set(ESetting.PushUuid, stackManager.getSipPhone().getInstanceId());
		}
	}

	/**
	 * Cancels the push timer first so that PushTimerTask cannot run against torn-down state.
	 * Quitting the looper ends the handler thread and drops pending messages.
	 */
	@Override
	public void onDestroyCtrl() {
		Log.i(TAG, "onDestroyCtrl");

		cancelPushTimer();
		dispose(mPushMessageDisposable);
		dispose(mCallLogDisposable);

		// The base class teardown is called only when a stack manager is present.
		if (getStackManager() != null){
			super.onDestroyCtrl();
		}

		mSettingsCtrl.detachObserver(mSettingsListener);
		BriaGraph.INSTANCE.getPhoneCtrl().getCallsApi().removeListener(mCallsListener);
		mNetworkModule.detachObserver(this);

		releaseWakeLock();
		// Setting it to null makes the next onStartCtrl create a new wake lock.
		incomingCallWakeLock = null;

		mHandler.removeCallbacksAndMessages(null);
		mHandler.getLooper().quit();

		mReady = false;
		mAccountStatusHashMap.clear();
		mSessionIdsToBeIgnored.clear();
	}


	/**
	 * Starts a new HandlerThread at a more favorable priority on each call, and binds mHandler to
	 * that thread's looper.
	 */
	private void startPushMsgHandler() {

		HandlerThread ht = new HandlerThread("PublicPushHandler", Process.THREAD_PRIORITY_MORE_FAVORABLE);
		ht.start();
		// Handler runs on a different thread,
		// all push notifications must be processed on this thread only
		mHandler = new Handler(ht.getLooper()) {
			@Override
			public void handleMessage(Message msg) {

				switch (msg.what) {
					// Any push with an event cancels the pending push timer before the event
					// handler runs. Handlers that want the timer back reschedule it themselves
					// afterwards.
					case SAVED_MSG: {
						Bundle b = msg.getData();
						String eventId = b.getString("event");
						if (eventId != null) {
							cancelPushTimer();
							if ("tunnelInvite".equals(eventId)) {
								processTunnelInvitePush(b);
							}
							else if ("pushKeepAlive".equals(eventId)) {
								processKeepAlivePush(b);
							} else if ("tunnelNotify".equals(eventId)) {
								processTunnelNotify(b);
							} else if ("cancel".equals(eventId)) {
								processTunnelCancel(b);
							} else if ("serviceError".equals(eventId)) {
								processTunnelError(b);
							} else if ("tunnelTest".equals(eventId)) {
								processTunnelTest(b);
							} else
								Log.d(TAG, "Unhandled Push Notification");
						}
						break;
					}

					case FOREGROUND_MSG: {
						performForegroundActions();
						break;
					}

					// Expects "nickName" and "authorization" extras. It deletes the server account
					// only if one was created, with reason networkDeregistered for SingleAlternate
					// and normalClearing for every other mode.
					case DELETE_OLD_SUBSCRIPTION: {
						Bundle b = msg.getData();
						String acctId = b.getString("nickName");
						String authString = b.getString("authorization");
						Account a = mAccountsCtrl.getAccount(acctId);

						String accountUUID = getAccountUUID(a);
						boolean singleAlt = (a.getEnum(EAccountSetting.PublicPushMode, EPublicPushType.class) == EPublicPushType.SingleAlternate);

						if (a.getBool(EAccountSetting.PushAccountCreated)) {
							String jsonStr = buildJsonAccDeleteObject(accountUUID, !singleAlt);
							postJsonInBackground(authString, jsonStr,
									a.getStr(EAccountSetting.Nickname), EPostJsonOperations.DELETE);
						}
						break;
					}

				}
			}
		};
	}


	/**
	 * Needs a stack manager. Without one it logs an error and returns.
	 */
	private void disableCloudService() {
		SipStackManager st = getStackManager();
		if (st == null) {
			Log.e(TAG, "Unable to retrieve SipStackManager, cannot disable cloud service");
			return;
		}
	}

	private void enableCloudService() {
		SipStackManager st = getStackManager();
		if (st == null) {
			Log.e(TAG, "Unable to retrieve SipStackManager, cannot enable cloud service");
			return;
		}
	}

	private void sendUpdateAccount(){
		Log.d(TAG, "sendUpdateAccount");

	}

	/**
	 * Queues a CREATE that reuses the saved PushAccountUUID. The server treats updateAccount as
	 * create-or-update.
	 */
	private void postUpdateAccount(Account a, String authString){
		Log.d(TAG, "postUpdateAccount");
		post( () -> {
			String accountUUID = a.getStr(EAccountSetting.PushAccountUUID);
			String jsonStr = buildJsonAccCreateObject(a, accountUUID);

			postJsonInBackground(authString, jsonStr, a, EPostJsonOperations.CREATE);
				});
	}

	/**
	 * Does nothing until the controller is ready, because onReadyCtrl calls onAppInForeground
	 * later. It clears mDoShutdown, which aborts a pending shutdown, and it cancels the push
	 * timer.
	 */
	private void performForegroundActions() {
		Log.d(TAG, "onAppInForeground()");

		if (!mReady) {
			Log.d(TAG, "onAppInForeground(): Push Controller still not ready to register local account");
			// Return here and wait for onReadyCtrl() to call
			// onAppInForeground()
			return;
		}
		if (!checkForPushAvailability(null))
			return;

		Log.d(TAG, "onAppInForeground(): Canceling the push timer and enabling local account");
		mDoShutdown = false;
		cancelPushTimer();
		// When registration is limited to Wi-Fi, accounts are enabled only while the connection
		// type is WIFI.
		if ( !mSettingsCtrl.getBool(ESetting.FeatureWifiOnlyRegistration) ||
				(mNetworkModule.getConnectionType() == ENetworkType.WIFI))
			enableAccounts();

		getSettings().getStr(ESetting.PrimaryAccountWhenPushEnabled);
		getContext();

		enableCloudService();
		BriaGraph.INSTANCE.getRemoteSyncMessages().handleAppInForeground();
		// The flag is cleared last, so onPostExecute sees the app as backgrounded until the
		// foreground steps are complete.
		mAppInBackground = false;
	}

	/**
	 * Moves the foreground work onto the handler thread. It must not be called before onStartCtrl
	 * has created mHandler.
	 */
	public void onAppInForeground() {
		Message message = mHandler.obtainMessage(FOREGROUND_MSG );
		mHandler.sendMessage(message);
	}


	/**
	 * Runs on the caller's thread. It stores the primary account nickname and then starts the 5000
	 * ms push timer. It stops early if the controller is not ready, push is unavailable, or
	 * shutdown is in progress.
	 */
	public void onAppInBackground() {
		Log.d(TAG, "onAppInBackground");

		if (!mReady)
			return;

		if (!checkForPushAvailability(null))
			return;

		if (mDoShutdown) {
			Log.d(TAG, "Controller is being shutdown");
			return;
		}

		String primaryAccountName = getSettings().getStr(ESetting.PrimaryAccountWhenPushEnabled);
		// For example, a saved primary account "A" with a stored value "B" stores "A". A null
		// saved account clears a non-empty stored value.
		if (mSavedPrimaryAccount == null) {
			Log.i(TAG, "No primary account available");
			if (!TextUtils.isEmpty(primaryAccountName))
				getSettings().set(ESetting.PrimaryAccountWhenPushEnabled, "");
		} else {
			String newPrimaryAccount = mSavedPrimaryAccount.getStr(EAccountSetting.Nickname);
			if (!newPrimaryAccount.equals(primaryAccountName)) {
				getSettings().set(ESetting.PrimaryAccountWhenPushEnabled, newPrimaryAccount);

			}
			Log.i(TAG, "Saved primary account is - " + newPrimaryAccount);
		}


		Log.d(TAG, "onAppInBackground, startPushTimer");
		startPushTimer(BACKGROUND_DELAY_MS, null);
		mAppInBackground = true;
	}

	/**
	 * Both global push flags are required. With an account, UsePushNotifications and
	 * AllowIncomingCalls must also be set. A null account checks only the global flags.
	 */
	private boolean checkForPushAvailability(Account a) {

		if (!getSettings().getBool(ESetting.FeaturePush) ||
				!getSettings().getBool(ESetting.PushAccountsManagedByClient))
			return false;

		if (a != null) {
			if (!a.getBool(EAccountSetting.UsePushNotifications))
				return false;
			if (!a.getBool(EAccountSetting.AllowIncomingCalls))
				return false;
		}
		return true;
	}

	/**
	 * Returns 2, 3 or 4 for UDP, TCP and TLS, and for any other type falls back to the account's
	 * actual transport. A null account gives -1, which buildJsonRegistrationObject sends as UDP.
	 */
	private int getTransportType(Account a) {
		if (a != null) {
			ESipTransportType transportType = a.getEnum(EAccountSetting.SipTransport,
					ESipTransportType.class);
			switch (transportType) {
				case UDP:
					return 2;
				case TCP:
					return 3;
				case TLS:
					return 4;
				default:
					return a.getActualTransportType();
			}
		} else {
			return -1;
		}
	}


	/**
	 * Only matters while a push test is pending. A matching handle resets strettoTestHandle,
	 * cancels the timeout and reports success.
	 */
	@Override
	public void onTunnelCreatedForAccount(Account a, int handle) {
		Log.d(TAG, "onTunnelCreatedForAccount");

		if (strettoTestHandle != -1) {
			if (strettoTestHandle == handle) {
				getStackManager();
				Log.d(TAG, "Push Test successfully completed");
				strettoTestHandle = -1;
				cancelPushTestTimer();
				notifyObserver(observer -> observer.onPushTestStatus(true,""));
			}
		}
	}

	/**
	 * Clears saved invite data for the ended session and releases the incoming-call wake locks.
	 */
	@Override
	public void onTunnelDeletedForAccount(Account a, int handle, String strSessionId) {
		Log.d(TAG, "onTunnelDeletedForAccount");

		cleanupSavedPushData(strSessionId);
		releaseWakeLock();
	}

	/**
	 * A failure on the test tunnel reports the test as failed. Any other failure clears that
	 * session's saved invite data, restarts the push timer and releases the wake locks.
	 */
	@Override
	public void onTunnelFailureForAccount(Account a, int handle, int reason, String description, String strSessionId) {
		Log.d(TAG, "onTunnelFailureForAccount");

		if (strettoTestHandle != -1 && strettoTestHandle == handle) {
			strettoTestHandle = -1;
			cancelPushTestTimer();
			notifyObserver(observer -> observer.onPushTestStatus(
					false, getContext().getString(R.string.tPushTestErrorDescription)));
		} else {
			cleanupSavedPushData(strSessionId);
			getStackManager();
			// Restart the push timer unless the background timer is already running
			startPushTimer(BACKGROUND_DELAY_MS, null);
			releaseWakeLock();
		}
	}

	/**
	 * Main state machine for push. It ignores repeated statuses, decides whether the server
	 * account must be created or deleted, then schedules a subscribe or unsubscribe depending on
	 * whether the app is in the background or foreground.
	 */
	@Override
	public void onAccountStatusChanged(Account a, boolean pushPortal) {

		String accName = a.getStr(EAccountSetting.Nickname);
		Log.d(TAG, "onAccountStatusChanged - " + accName);
		if (!checkForPushAvailability(a)) {
			Log.e(TAG, "Push n/a for this account");
			return;
		}

		EAccountStatus newStatus = a.getAccountStatus();
		EAccountStatus oldStatus;
		String accountUUID = getAccountUUID(a);

		boolean isAccDisabled = mAccountsBeingDisabled.contains(a);
		boolean isAccEnabled = mAccountsBeingEnabled.contains(a);
		// On the first status seen for an account, oldStatus is set to the new status. For
		// example, a first status of RegistrationFailed cannot take the Wi-Fi branch below,
		// because that branch needs an old status of Registered.
		oldStatus = mAccountStatusHashMap.get(accName);

		if (newStatus == EAccountStatus.Registered || newStatus == EAccountStatus.Unregistered ||
				newStatus == EAccountStatus.Disabled)
			Log.d(TAG, "AccountStatus changed for "+ a.getStr(EAccountSetting.Nickname) + ", new status = "
					+ newStatus.toString() + ", old status = " + ((oldStatus == null) ? "null" : oldStatus.toString()) +
					", isPushTunnel = " + pushPortal);
		if (oldStatus != null) {
			if (oldStatus == newStatus) {
				Log.d(TAG, "onAccountStatusChanged, account status same as earlier, ignoring...");
				return;
			}
		} else
			oldStatus = newStatus;

		Log.d(TAG, "onAccountStatusChanged newStatus = " + newStatus.toString() + " old state = " + oldStatus.toString() +
				" isPushTunnel = " + pushPortal);

		// The status is recorded before any action, so a repeated identical notification returns
		// early above.
		mAccountStatusHashMap.put(accName, newStatus);

		boolean registerAccount = false;
		boolean deregisterAccount = false;

		// An account needs creating when it is Registered but is neither push-active nor known as
		// created on the server.
		if ((newStatus == EAccountStatus.Registered) && !a.getBool(EAccountSetting.IsPushActive) && !a.getBool(EAccountSetting.PushAccountCreated)) {
			registerAccount = true;
		}



		if (!registerAccount) {
			// Account already exists on a push server cluster
			//Check to see whether the account UUID matches what already exists in the server
			//If not, need to create the account on the new server cluster
			if ((newStatus == EAccountStatus.Registered) && a.getBool(EAccountSetting.PushAccountCreated)) {
				// The generated UUID is built from the device serial plus user@domain. If the
				// account's username or domain changed, it no longer matches, and clearing
				// PushAccountCreated lets the create request below go out.
				String computedAccUUID = generateAccountUUID(a);
				if (!accountUUID.equals(computedAccUUID)) {
					Log.d(TAG, "Saved account UUID " + accountUUID + " does not match generated UUID " + computedAccUUID + ", using the newly generated UUID");
					registerAccount = true;
					a.set(EAccountSetting.PushAccountCreated, false);
				}
			}
		}

		// Deletion applies only when this controller did not disable the account itself, push is
		// not active, and no shutdown is in progress.
		if (((newStatus == EAccountStatus.Unregistered) || (newStatus == EAccountStatus.Disabled)) &&
				!isAccDisabled && !a.getBool(EAccountSetting.IsPushActive) && !mDoShutdown) {
			deregisterAccount = true;
		}

		Log.d(TAG, "PushActive = " + a.getBool(EAccountSetting.IsPushActive) + " Push Acc created = " +a.getBool(EAccountSetting.PushAccountCreated) + " accountInDeletedList = " + isAccDisabled);

		// A status that came from the push tunnel's own registration never creates or deletes the
		// server account.
		if (registerAccount) {

			// Only create the account if this is not a push tunnel registration
			if (!pushPortal) {
				boolean create = true;
				sendServerAccCreate(a, accountUUID, create);
			}

		} else if (deregisterAccount) {
			// Only deregister account if this is not a push tunnel registration
			if (!pushPortal) {
				boolean create = false;
				sendServerAccCreate(a, accountUUID, create);
			}
		}

		if (newStatus == EAccountStatus.Registered) {

			if (isAccEnabled) {

				mAccountsBeingEnabled.remove(a);
			} else if (!pushPortal && isAppInBackground() && !a.getBool(EAccountSetting.IsPushActive)) {
				if (!post( () -> {
							if (isAppInBackground() && !a.getBool(EAccountSetting.IsPushActive)) {
								disableAccount(a.getStr(EAccountSetting.Nickname));
								Log.d(TAG, "Subscribing for push");
								registerToPushServer(true, true, a);
							}
						}, 3000))
					Log.e(TAG, "onAccountStatusChanged - failed to offload push subscription");
			}
			// Mirrors the case above: when the app is in the foreground and push is still active,
			// it unsubscribes after 3 s if the state still holds.
			if (!pushPortal && !isAppInBackground() && a.getBool(EAccountSetting.IsPushActive)) {
				if (!post( ()->{
							if (!isAppInBackground() && a.getBool(EAccountSetting.IsPushActive)) {
								Log.d(TAG, "Un-subscribing from push");
								registerToPushServer(false, true, a);
							}
						}, 3000))
					Log.e(TAG, "onAccountStatusChanged - failed to offload push un-subscription");
			}

		} else if (newStatus == EAccountStatus.RegistrationFailed && (oldStatus == EAccountStatus.Registered)
				&& mSettingsCtrl.getBool(ESetting.FeatureWifiOnlyRegistration)) {
			registerToPushServer(true, true, a);
		} else if (newStatus == EAccountStatus.TryingToRegister) {
			// Ignore this status
		} else {
			if (isAccEnabled)
				mAccountsBeingEnabled.remove(a);
			if (isAccDisabled)
				mAccountsBeingDisabled.remove(a);

		}


	}


	private synchronized void enableAccounts() {
		Log.d(TAG, "enableAccounts");
	}


	/**
	 * First filters the enabled push SIP accounts. It keeps created accounts that are either
	 * registered, or enabled and not in RegistrationFailed. It then disables the kept accounts
	 * that allow incoming calls and subscribes each one for push.
	 */
	private synchronized void disableAccounts(boolean shutdown) {
		Log.d(TAG, "disableAccounts");

		// Get list of all SIP accounts enabled
		List<Account> accountList = mAccountsCtrl.getEnabledPushAccounts(EAccountType.Sip);
		Account a;
		Iterator<Account> iterator = accountList.iterator();
		while (iterator.hasNext()) {
			a = iterator.next();
			if (a.isRegistered() && a.getBool(EAccountSetting.PushAccountCreated))
				continue;
			if (!a.getBool(EAccountSetting.PushAccountCreated)) {
				Log.d(TAG, "Push account not created for " + a.getStr(EAccountSetting.Nickname) +
						", removing from the accounts to be registered for Push");
			} else if (a.isEnabled() && a.getAccountStatus() != EAccountStatus.RegistrationFailed) {
				Log.d(TAG, "SIP account is enabled but not registered");
				continue;
			} else {
				Log.d(TAG, "SIP account not registered for " + a.getStr(EAccountSetting.Nickname) +
						", removing from the accounts to be registered for Push");
			}
			iterator.remove();
		}


		// If in the process of shutdown, fire shutdown from a callback
		if (mDoShutdown) {
			// The countdown starts at the size of the filtered list. Each subscription completion
			// reported later decrements it.
			mNumOfAccountsDisabled = accountList.size();
			Log.d(TAG, "# of accounts to be disabled and push registered = " + mNumOfAccountsDisabled);
		}
		for (Account acc : accountList) {

			EPublicPushType pushAccType = acc.getEnum(EAccountSetting.PublicPushMode, EPublicPushType.class);
			// check if account allowed for incoming calls before we disable
			if (!acc.getBool(EAccountSetting.AllowIncomingCalls))
				continue;

			List<CallData> callList = BriaGraph.INSTANCE.getPhoneCtrl().getCallsForAccount(acc.getStr(EAccountSetting.Nickname));

			// During a shutdown, active calls do not stop the disable. Otherwise an account with
			// calls is left alone.
			if (shutdown || callList.isEmpty()) {

				// Added before the disable, so the Disabled or Unregistered status that follows is
				// not treated as a deregistration.
				mAccountsBeingDisabled.add(acc);
				Log.d(TAG, "Disabling account: " + acc.getStr(EAccountSetting.Nickname));
				mAccountsCtrl.disableAccount(acc, false);

				registerToPushServer(true, true, acc);
			} else {
				Log.d(TAG, "Account has active calls");
			}
		}

		// With no account to wait for, no completion would ever count down to zero, so shutdown is
		// fired here directly.
		if (mDoShutdown && (mNumOfAccountsDisabled == 0)) {
			Log.d(TAG, "No accounts to push register, shutting down");
			fireOnPushInitiatedShutdown();
		}

	}

	/**
	 * True when any call on the account has a session id.
	 */
	private boolean hasStrettoTunnelCalls(Account a) {
		List<CallData> callList = BriaGraph.INSTANCE.getPhoneCtrl().getCallsForAccount(a.getStr(EAccountSetting.Nickname));
		if (callList.isEmpty()) {
			return false;
		}
		else {
			for (CallData data : callList) {
				if (data.getSessionId() != null)
					return true;
			}
			return false;
		}
	}

	@Override
	public void registerToPushServer(boolean subscribe, boolean bBypassHasCalls) {
		if (!subscribe)
			Log.d(TAG, "RegisterToPushServer called - " + subscribe);
	}

	/**
	 * Builds the subscribe or unsubscribe body and posts it unless the account is already in the
	 * requested state. During a shutdown, a request that is skipped still counts down
	 * mNumOfAccountsDisabled.
	 */
	@Override
	public void registerToPushServer(boolean subscribe, boolean bBypassHasCalls, Account a) {
		Log.d(TAG, "RegisterToPushServer called - " + subscribe);
		List<CallData> callList = BriaGraph.INSTANCE.getPhoneCtrl().getCallsForAccount(a.getStr(EAccountSetting.Nickname));
		// Active calls block the request only when bBypassHasCalls is false.
		if (!bBypassHasCalls && callList != null && !callList.isEmpty()) {
			// Do not register with push server while calls are in progress
			Log.d(TAG, "There are active calls on account: " + a.getStr(EAccountSetting.Nickname));
		} else {
			Log.d(TAG, "RegisterToPushServer: account: " + a.getId() + " ignoreCalls = " + bBypassHasCalls);
			String accountUUID = getAccountUUID(a);

			boolean bSubscribeToMwi = (!TextUtils.isEmpty(a.getStr(EAccountSetting.VMNumber)) &&
					a.getBool(EAccountSetting.MwiSubscription));
			EPublicPushType pushAccType = a.getEnum(EAccountSetting.PublicPushMode, EPublicPushType.class);
			// The SingleTakeover flag only changes an unsubscribe. It makes the method
			// networkDeregistered instead of unsubscribe.
			String jsonStr = buildJsonRegistrationObject(subscribe, accountUUID, getTransportType(a),
					!a.getBool(EAccountSetting.VerifyTlsCert), pushAccType == EPublicPushType.SingleTakeover, bSubscribeToMwi);
			String authString = Base64.encodeBytes((mSettingsCtrl.getStr(ESetting.PushServerKey) + ":" +
					mSettingsCtrl.getStr(ESetting.PushServerSecret)).getBytes());
			// For example, subscribe=true while IsPushActive is already true sends no request.
			if (subscribe == a.getBool(EAccountSetting.IsPushActive)) {
				Log.d(TAG, subscribe ? "Push registered already" : "Push unregistered already");
				if (subscribe && mDoShutdown) {
					if (mNumOfAccountsDisabled > 0)
						mNumOfAccountsDisabled--;
					if (mNumOfAccountsDisabled == 0) {
						Log.d(TAG, "All Push accounts have been registered, fire shutdown");
						fireOnPushInitiatedShutdown();
					}
				}

			} else {
				if (!mDoShutdown) {
					doRegistration(a.getStr(EAccountSetting.Nickname), authString, jsonStr, subscribe);
				} else {
					// With DisablePushOnExit the account is only counted as handled, nothing is sent
					if (mSettingsCtrl.getBool(ESetting.DisablePushOnExit)) {
						Log.d(TAG, "Push disabled on exit for account: " + a.getStr(EAccountSetting.Nickname));
						if (mNumOfAccountsDisabled > 0)
							mNumOfAccountsDisabled--;
						if (mNumOfAccountsDisabled == 0) {
							Log.d(TAG, "All Push accounts have been registered, fire shutdown");
							fireOnPushInitiatedShutdown();
						}
					} else
						doRegistration(a.getStr(EAccountSetting.Nickname), authString, jsonStr, subscribe);
				}

			}
		}
	}

	/**
	 * Create acts only when the server account is not yet marked created, and delete only when it
	 * is. The UUID is stored on the account right away, or cleared on delete, and the created flag
	 * follows later in onPostExecute.
	 */
	private void sendServerAccCreate(Account a, String accountUUID, boolean create) {

		Log.d(TAG, "sendServerAccCreate create = " + create);
		String authString = Base64.encodeBytes((mSettingsCtrl.getStr(ESetting.PushServerKey) + ":" +
				mSettingsCtrl.getStr(ESetting.PushServerSecret)).getBytes());
		if (create) {
			if (!a.getBool(EAccountSetting.PushAccountCreated)) {
				String jsonStr = buildJsonAccCreateObject(a, accountUUID);
				postJsonInBackground(authString, jsonStr, a.getStr(EAccountSetting.Nickname), EPostJsonOperations.CREATE);
				mAccountsCtrl.updateAccountPushAccountUUID(a, accountUUID);
			}
		} else {
			if (a.getBool(EAccountSetting.PushAccountCreated)) {
				String jsonStr = buildJsonAccDeleteObject(accountUUID, true);
				postJsonInBackground(authString, jsonStr, a, EPostJsonOperations.DELETE);
				mAccountsCtrl.updateAccountPushAccountUUID(a, "");
			}
		}
	}

	/**
	 * Looks up the account by nickname. When no account is found, it logs and sends nothing.
	 */
	private void postJsonInBackground(String authString, String jsonStr, String nickname,
									  EPostJsonOperations op) {
		Account a = mAccountsCtrl.getAccount(nickname);
		if (a != null)
			postJsonInBackground(authString, jsonStr, a, op);
		else 
			Log.e(TAG, "Unable to post JSON request, missing account information");
	}


	/**
	 * Runs the POST on an AsyncTask. doInBackground returns 200 on success, 400 on a local or
	 * network failure, or the server's error code from handlePostFailure. onPostExecute then
	 * updates account state and observers on the main thread.
	 */
	private void postJsonInBackground(String authString, String jsonStr, Account account,
									  EPostJsonOperations op) {

		final String accountNickName = account.getStr(EAccountSetting.Nickname);
		new AsyncTask<Void, Void, Integer>() {

			@Override
			protected Integer doInBackground(Void... params) {


				// Any early exit below reports 400.
				@NonNull Integer result = 400;
				if (TextUtils.isEmpty(mPushToken)) {
					Log.e(TAG, "Register to backend failed, regId is NULL.");
					return result;
				}

				String pushServerUrl = mSettingsCtrl.getStr(ESetting.PushServerUrl);
				if (TextUtils.isEmpty(pushServerUrl)) {
					Log.e(TAG, "Push server url not configured");
					return result;
				}

				// DELETE and UNSUBSCRIBE go to the account's serving cluster. Every other
				// operation uses the configured server URL. An empty cluster URL is replaced by
				// the default only when the configured URL is the default.
				if ((op == EPostJsonOperations.DELETE) || (op == EPostJsonOperations.UNSUBSCRIBE)) {
					pushServerUrl = account.getStr(EAccountSetting.ServingClusterUrl);
					if (TextUtils.isEmpty(pushServerUrl) && mPushServerUrl.equals("https://push.service.example/push")) {
						// Store the default push URL as the serving cluster url in the account
						mAccountsCtrl.updateAccountPushServingClusterUrl(account, "https://push.service.example/push" , true);
						pushServerUrl = "https://push.service.example/push";
					}
					Log.d(TAG, "Using current serving URL = " + pushServerUrl);
				}

				// For example, a jitter of 500 gives a 2500 ms wait between attempt 1 and attempt
				// 2.
				long remaining = BACKOFF_MILLI_SECONDS + RANDOM.nextInt(1000); // randomized backoff
				for (int i = 1; i <= MAX_ATTEMPTS; i++) {
					Log.d(TAG, "Attempt #" + i + " to " + op.name() + " account: " + accountNickName);
					try {
						// Before each subscribe attempt, the account's push state is updated with
						// true.
						if (op == EPostJsonOperations.SUBSCRIBE)
							mAccountsCtrl.updateAccountPushState(account, true, false);

						PostResponse response = post(pushServerUrl, authString, jsonStr);
						Log.d(TAG, "doInBackground: result = " + response.responseCode + ": " + response.response);

						if (response.responseCode == 200) {
							// A 200 response for CREATE or SUBSCRIBE is parsed as JSON. A body
							// that does not parse throws into the catch below and is retried like
							// a network error.
							if (op == EPostJsonOperations.CREATE || op == EPostJsonOperations.SUBSCRIBE) {
								// The response may carry a "servingClusterURL", the push portal
								// through which the account or push registration was handled.
								JSONObject jsonResponse = new JSONObject(response.response);
								JSONObject json = (op == EPostJsonOperations.CREATE) ?
										jsonResponse.getJSONObject("accountRequest")
										: jsonResponse.getJSONObject("publicPushRequest");
								// If the servingClusterURL in the response differs from the one in the
								// account, delete the current push account and re-create it using the
								// new URL from the response
								if (json.has("servingClusterURL")) {
									String urlFromResponse = json.getString("servingClusterURL");
									String servingClusterURL = account.getStr(EAccountSetting.ServingClusterUrl);
									Log.d(TAG, "Serving URL in response = " + urlFromResponse + ", currentServingUrl = " + servingClusterURL);
									// The first cluster URL received is simply stored. A different
									// URL moves the account: the old server account is deleted,
									// the account is created on the new cluster, and for SUBSCRIBE
									// it is subscribed again there.
									if (TextUtils.isEmpty(servingClusterURL)) {
										mAccountsCtrl.updateAccountPushServingClusterUrl(account, urlFromResponse, true);
									} else if (!urlFromResponse.equals(servingClusterURL)) {

										Log.d(TAG, "Current serving URL is different from response, current = " +
												account.getStr(EAccountSetting.ServingClusterUrl));
										mAccountsCtrl.updateAccountPushServingClusterUrl(account, urlFromResponse, true);

										String accountUUID = getAccountUUID(account);

										EPublicPushType pushAccType = account.getEnum(EAccountSetting.PublicPushMode, EPublicPushType.class);
										// Single-registration modes send the delete with reason
										// networkDeregistered. Dual modes send normalClearing.
										boolean single = (pushAccType == EPublicPushType.SingleAlternate || pushAccType == EPublicPushType.SingleTakeover);
										if (account.getBool(EAccountSetting.PushAccountCreated)) {
											String deleteJsonStr = buildJsonAccDeleteObject(accountUUID, !single);
											try {
												post(servingClusterURL, authString, deleteJsonStr);
											} catch (Exception e) {
												e.printStackTrace();
												return result;
											}
										}
										String createJsonStr = buildJsonAccCreateObject(account, accountUUID);
										try {
											response = post(urlFromResponse, authString, createJsonStr);
										} catch (Exception e) {
											e.printStackTrace();
											// If the move fails, the created flag, push state and
											// cluster URL are all reset, so the next attempt
											// starts from a clean account.
											mAccountsCtrl.updateAccountPushCreatedState(account, false);
											mAccountsCtrl.updateAccountPushState(account, false, false);
											mAccountsCtrl.updateAccountPushServingClusterUrl(account, "", false);
											return result;
										}
										Log.d(TAG, "doInBackground: result for re-create = " + response.responseCode +
												": " + response.response);
										if (response.responseCode != 200) {
											mAccountsCtrl.updateAccountPushCreatedState(account, false);
											mAccountsCtrl.updateAccountPushState(account, false, false);
											mAccountsCtrl.updateAccountPushServingClusterUrl(account, "", false);
											return result;
										}

										if (op == EPostJsonOperations.SUBSCRIBE) {
											// Now re-subscribe
											boolean bSubscribeToMwi = (!TextUtils.isEmpty(account.getStr(EAccountSetting.VMNumber)) &&
													account.getBool(EAccountSetting.MwiSubscription));

											// The re-subscribe is always sent as a plain
											// subscribe, with networkDeregistered false.
											String subscribeJsonStr = buildJsonRegistrationObject(true, accountUUID,
													getTransportType(account), !account.getBool(EAccountSetting.VerifyTlsCert),
													false, bSubscribeToMwi);
											try {
												response = post(urlFromResponse, authString, subscribeJsonStr);
											} catch (Exception e) {
												e.printStackTrace();
												return result;
											}
											Log.d(TAG, "doInBackground: result for re-subscribe = " + response.responseCode +
													": " + response.response);
											if (response.responseCode != 200) {
												// A non-200 re-subscribe status is returned as it
												// stands, and onPostExecute treats it as a failure.
												return response.responseCode;
											}
										}
									}
								}
							}
							Log.d(TAG, "doInBackground: success");
							return 200;
						} else {
							// Handle situation, where the resubscribe may be required
							return handlePostFailure(response.response, op, account, authString);
						}
					} catch (Exception e) {
						// Here we are simplifying and retrying on any error; in
						// a real
						// application, it should retry only on unrecoverable
						// errors
						// (like HTTP error code 503).
						Log.e(TAG, "Failed to " + op.name() + " account: " +
										accountNickName + " , on attempt " + i + '/' + MAX_ATTEMPTS,
										e);
						// The last attempt falls through to the failure return without sleeping.
						if (i == MAX_ATTEMPTS) {
							break;
						}
						try {
							Thread.sleep(remaining);
						} catch (InterruptedException e1) {
							// Interrupted - stop retrying
							Log.e(TAG, "doInBackground: interrupted");
							// Restores the thread's interrupt flag before giving up.
							Thread.currentThread().interrupt();
							result = 400;
							break;
						}

						remaining *= 2; // increase delay
					}

				}
				Log.e(TAG, "doInBackground: failed");
				result = 400;
				return result;
			}

			@Override
			protected void onPostExecute(final Integer response) {

				// Runs on the main thread. Success means the code 200 from doInBackground.
				boolean success = (response == 200);
				// For TEST, success only means the server accepted the request. The 7 s timer then
				// waits for the test push or tunnel to arrive.
				if (op == EPostJsonOperations.TEST) {
					if (success) {
						Log.d(TAG, "Test command successfully sent");
						startPushTestTimer(7);
					} else {
						Log.d(TAG, "Test command send failure");
						notifyObserver(observer -> observer.onPushTestStatus(false, getContext().getString(R.string.tPushTestErrorDescription)));
					}
					return;
				}

				final boolean subscribed = op == EPostJsonOperations.SUBSCRIBE;
				if (op == EPostJsonOperations.SUBSCRIBE) {
					// Subscribe results are reported to analytics under the account's user name.
					String sipAddress = account.getSettingValue(EAccountSetting.UserName).toString();
					if (success) {
						BIAnalytics.get().reportAccountStatus(sipAddress, "PUSHREG");
					} else {
						BIAnalytics.get().reportAccountStatus(sipAddress, "PUSHFAIL");
					}
				}
				if ((op == EPostJsonOperations.SUBSCRIBE) ||
					(op ==  EPostJsonOperations.UNSUBSCRIBE)) {
					if (account != null) {
						if (subscribed) {
							// The failure flag is the inverse of success, and it is updated before
							// the push state.
							mAccountsCtrl.updateAccountPushRegistrationFailureState(account, !success);
							mAccountsCtrl.updateAccountPushState(account, success, true);
						} else {
							mAccountsCtrl.updateAccountPushState(account, false, true);
						}
						if (success) {
							if (subscribed) {
								Log.d(TAG, "Push status changed for " + account.getStr(EAccountSetting.Nickname)
										+ ", status = PushRegistered");
							} else
								Log.d(TAG, "Push status changed for " + account.getStr(EAccountSetting.Nickname)
										+ ", status = PushUnregistered");
							Log.i(TAG, "Registered to push server: " + subscribed + ",  account: "
									+ accountNickName);

							// If the app is still in the foreground after subscribing,
							// re-enable the accounts
							if (!isAppInBackground() && !mAppInBackground && subscribed && !mDoShutdown) {
								Log.d(TAG, "App is in the fg and onAppInForeground was already called");
								if (mSettingsCtrl.getBool(ESetting.FeatureWifiOnlyRegistration)) {
									if (mNetworkModule.getConnectionType() == ENetworkType.WIFI
											&& !post(() -> enableAccounts()))
										Log.e(TAG, "Unable to offload enableAccounts()");
								} else {
									if (!post(() -> enableAccounts()))
										Log.e(TAG, "Unable to offload enableAccounts()");
								}
							}
						} else {
							Log.e(TAG, (subscribed ? "" : "Un-") + "Registration to push server failed.");
							// Code 1005, which getReasonString maps to "Account UUID Not Found",
							// clears the created state and cluster URL, creates the account again,
							// and repeats the subscription.
							if (response == 1005) {
								mAccountsCtrl.updateAccountPushCreatedState(account, false);
								mAccountsCtrl.updateAccountPushServingClusterUrl(account, "", false);

								// Retry account creation, and register
								String accountUUID = getAccountUUID(account);
								Log.d(TAG, "Retrying account creation");
								sendServerAccCreate(account, accountUUID, true);
								if (subscribed) {
									Log.d(TAG, "Retrying subscription");
									boolean bSubscribeToMwi = !TextUtils.isEmpty(account.getStr(EAccountSetting.VMNumber)) &&
											account.getBool(EAccountSetting.MwiSubscription);
									String jsonStr = buildJsonRegistrationObject(true, accountUUID,
											getTransportType(account), !account.getBool(EAccountSetting.VerifyTlsCert), false, bSubscribeToMwi);
									doRegistration(accountNickName, authString, jsonStr, subscribed);

								}
							} else {
								if (subscribed) {
									Log.d(TAG, "Push status changed for " + account.getStr(EAccountSetting.Nickname)
											+ ", status = PushRegister failure");
								}
								else {
									Log.d(TAG, "Push status changed for " + account.getStr(EAccountSetting.Nickname)
											+ ", status = PushUnregister failure");
								}

							}
						}

						IPushCtrlObserver.EStrettoAccountStatus status = subscribed ? IPushCtrlObserver.EStrettoAccountStatus.StrettoAccountPushRegistered :
								IPushCtrlObserver.EStrettoAccountStatus.StrettoAccountPushUnregistered;
						notifyObserver(observer -> observer.onStrettoAccountStatusChange(account, status));
					}
					// During a shutdown, each finished subscription counts down, except 1005,
					// whose retried subscription will count when it completes. For example, two
					// accounts that succeed go 2→1→0 and fire shutdown.
					if (subscribed) {
						if (mDoShutdown) {
							if (response != 1005)
								if (mNumOfAccountsDisabled > 0)
									mNumOfAccountsDisabled--;
							if (mNumOfAccountsDisabled == 0) {
								Log.d(TAG, "All Push accounts have been registered, fire shutdown");
								fireOnPushInitiatedShutdown();
							}
						}
					}

				} else {
					// CREATE and DELETE results are dropped if the controller is no longer ready,
					// for example after onDestroyCtrl.
					if (!mReady)
						return;
					if (success) {

						if (account != null) {
							if (op == EPostJsonOperations.CREATE) {
								mAccountsCtrl.updateAccountPushCreatedState(account, true);
								Log.d(TAG, "Push status changed for " + account.getStr(EAccountSetting.Nickname)
										+ ", status = PushAccountCreated");

								EPublicPushType pushAccType = account.getEnum(EAccountSetting.PublicPushMode, EPublicPushType.class);
								// DualPersistent accounts subscribe as soon as their server
								// account exists.
								if (pushAccType == EPublicPushType.DualPersistent) {
									registerToPushServer(true, true, account);
								}

							} else if (op == EPostJsonOperations.DELETE) {
								mAccountsCtrl.updateAccountPushCreatedState(account, false);
								if (account.getBool(EAccountSetting.IsPushActive))
									mAccountsCtrl.updateAccountPushState(account, false, false);
								mAccountsCtrl.updateAccountPushServingClusterUrl(account, "", false);
								Log.d(TAG, "Push status changed  for " + account.getStr(EAccountSetting.Nickname)
										+ ", status = PushAccountDeleted");
							}
						}

						Log.i(TAG, op.name() + " account on push server succeeded");
					} else {
						Log.i(TAG, op.name() + " account on push server failed");
						if (account != null && op != EPostJsonOperations.TEST) {
							// A failed CREATE or DELETE also clears the created flag, the cluster
							// URL and any active push state.
							mAccountsCtrl.updateAccountPushCreatedState(account, false);
							mAccountsCtrl.updateAccountPushServingClusterUrl(account, "", false);
							if (account.getBool(EAccountSetting.IsPushActive))
								mAccountsCtrl.updateAccountPushState(account, false, false);
						}
					}
					if (account != null) {
						// Any operation other than CREATE is reported as StrettoAccountDeleted.
						IPushCtrlObserver.EStrettoAccountStatus status = (op == EPostJsonOperations.CREATE) ?
								IPushCtrlObserver.EStrettoAccountStatus.StrettoAccountCreated :
								IPushCtrlObserver.EStrettoAccountStatus.StrettoAccountDeleted;

						notifyObserver(observer -> observer.onStrettoAccountStatusChange(account, status));
					}
				}

			}
		}.execute(null, null, null);
	}

	/**
	 * Parses the error body under the key for the operation and returns the server errorCode as an
	 * int, for example "1005" gives 1005. An empty body, a missing key or a non-numeric code gives
	 * 400.
	 */
	private int handlePostFailure(String jsonBody, EPostJsonOperations op, Account a, String authMsg) {
		int retCode = 400;
		if (!TextUtils.isEmpty(jsonBody)) {
			try {
				JSONObject errorJson = new JSONObject(jsonBody);
				JSONObject errorResponse = null;
				if (op ==  EPostJsonOperations.CREATE) {
					Log.d(TAG, "Push updateAccount failure");
					errorResponse = errorJson.getJSONObject("accountRequest");
				} else if (op == EPostJsonOperations.DELETE) {
					Log.d(TAG, "Push deleteAccount failure");
					errorResponse = errorJson.getJSONObject("accountRequest");
				} else if (op == EPostJsonOperations.SUBSCRIBE) {
					Log.d(TAG, "Push subscribe failure");
					errorResponse = errorJson.getJSONObject("publicPushRequest");
				} else if (op == EPostJsonOperations.UNSUBSCRIBE) {
					Log.d(TAG, "Push unsubscribe failure");
					errorResponse = errorJson.getJSONObject("publicPushRequest");
				} else if (op == EPostJsonOperations.TEST) {
					Log.d(TAG, "Push test failure");
					errorResponse = errorJson.getJSONObject("publicPushRequest");
				}

				if (errorResponse != null) {
					String errorCode = errorResponse.getString("errorCode");
					String errorText = errorResponse.getString("errorText");
					String errorContext = errorResponse.getString("errorContext");

					Log.d(TAG, "Error code = " + errorCode
							+ " msg = " + errorText + " error context = " + errorContext);
					retCode = Integer.parseInt(errorCode);

					String servingClusterURL = a.getStr(EAccountSetting.ServingClusterUrl);
					if (op == EPostJsonOperations.CREATE || op == EPostJsonOperations.SUBSCRIBE) {
						// The error response may carry a "servingClusterURL", the push portal
						// to be used for this account. If it differs from the one in the account,
						// delete the current push account and re-create it using the new URL
						// from the response
						if (errorResponse.has("servingClusterURL")) {
							String urlFromResponse = errorResponse.getString("servingClusterURL");

								Log.d(TAG, "Serving URL in response = " + urlFromResponse);


							// An empty stored cluster URL just takes the URL from the response. A
							// different URL, or an empty one in the response, deletes the old
							// server account. A non-empty response URL then creates the account
							// there.
							if (TextUtils.isEmpty(servingClusterURL)) {
								mAccountsCtrl.updateAccountPushServingClusterUrl(a, urlFromResponse,true);
							} else if (!urlFromResponse.equals(servingClusterURL) || TextUtils.isEmpty(urlFromResponse)) {

								Log.d(TAG, "Current serving URL is different from response, current = " +
										a.getStr(EAccountSetting.ServingClusterUrl));
								mAccountsCtrl.updateAccountPushServingClusterUrl(a, urlFromResponse, true);
								String accountUUID = getAccountUUID(a);

								EPublicPushType pushAccType = a.getEnum(EAccountSetting.PublicPushMode, EPublicPushType.class);
								boolean single = (pushAccType == EPublicPushType.SingleAlternate || pushAccType == EPublicPushType.SingleTakeover);
								String jsonStr = "";

								if (a.getBool(EAccountSetting.PushAccountCreated)) {
									jsonStr = buildJsonAccDeleteObject(accountUUID, !single);
									try {
										post(servingClusterURL, authMsg, jsonStr);
									} catch (Exception e) {
										e.printStackTrace();
										retCode = 400;
										return retCode;
									}
								}
								if (!TextUtils.isEmpty(urlFromResponse)) {
									String createJsonStr = buildJsonAccCreateObject(a, accountUUID);
									try {
										PostResponse response = post(urlFromResponse, authMsg, createJsonStr);
										Log.d(TAG, "doInBackground: result for re-create = " + response.responseCode +
												": " + response.response);
										if (response.responseCode != 200) {
											retCode = 400;
											mAccountsCtrl.updateAccountPushCreatedState(a, false);
											mAccountsCtrl.updateAccountPushState(a, false, false);
											mAccountsCtrl.updateAccountPushServingClusterUrl(a, "", false);
											return retCode;
										}

										// After a successful create, the result becomes 200 even
										// though the original request failed. For SUBSCRIBE, the
										// result depends on the re-subscribe below.
										retCode = 200;
										if (op == EPostJsonOperations.SUBSCRIBE) {
											// Now re-subscribe
											boolean bSubscribeToMwi = (!TextUtils.isEmpty(a.getStr(EAccountSetting.VMNumber)) &&
													a.getBool(EAccountSetting.MwiSubscription));

											jsonStr = buildJsonRegistrationObject(true, accountUUID,
													getTransportType(a), !a.getBool(EAccountSetting.VerifyTlsCert),
													false, bSubscribeToMwi);
											try {
												response = post(urlFromResponse, authMsg, jsonStr);
											} catch (Exception e) {
												e.printStackTrace();
												retCode = 400;
												return retCode;
											}
											Log.d(TAG, "doInBackground: result for re-subscribe = " + response.responseCode +
													": " + response.response);
											if (response.responseCode != 200) {
												retCode = response.responseCode;
												return retCode;
											}
											retCode = 200;
										}
									} catch (Exception e) {
										e.printStackTrace();
										retCode = 400;
										mAccountsCtrl.updateAccountPushCreatedState(a, false);
										mAccountsCtrl.updateAccountPushState(a, false, false);
										mAccountsCtrl.updateAccountPushServingClusterUrl(a, "", false);
										return retCode;
									}

								}
							}
						} else if (!TextUtils.isEmpty(servingClusterURL) && op == EPostJsonOperations.SUBSCRIBE) {
							String accountUUID = getAccountUUID(a);

							EPublicPushType pushAccType = a.getEnum(EAccountSetting.PublicPushMode, EPublicPushType.class);
							boolean single = (pushAccType == EPublicPushType.SingleAlternate || pushAccType == EPublicPushType.SingleTakeover);
							String jsonStr = "";

							if (a.getBool(EAccountSetting.PushAccountCreated)) {
								jsonStr = buildJsonAccDeleteObject(accountUUID, !single);
								try {
									post(servingClusterURL, authMsg, jsonStr);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
					} else if (op == EPostJsonOperations.TEST) {
						// The test failure is shown as the server's text plus its code, for
						// example "text (1002)".
						cancelPushTestTimer();
						notifyObserver(observer -> observer.onPushTestStatus(false, errorText + " (" + errorCode + ")"));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				retCode = 400;
			}
		}
		return retCode;
	}


	/**
	 * Maps subscribe to a SUBSCRIBE operation and otherwise to UNSUBSCRIBE.
	 */
	private void doRegistration(final String accountNickName, final String authString,
								final String jsonStr, final boolean subscribe) {

		postJsonInBackground(authString, jsonStr, accountNickName,
				subscribe ?
						EPostJsonOperations.SUBSCRIBE :
						EPostJsonOperations.UNSUBSCRIBE);
	}



	/**
	 * Always sends a plain subscribe, so networkDeregistered is false.
	 */
	private void refreshPushServerRegistration(String strAccountUUID, Account a, String authString) {

		Log.d(TAG, "refreshPushServerRegistration");

		boolean bSubscribeToMwi = (!TextUtils.isEmpty(a.getStr(EAccountSetting.VMNumber)) &&
				a.getBool(EAccountSetting.MwiSubscription));
		EPublicPushType pushAccType = a.getEnum(EAccountSetting.PublicPushMode, EPublicPushType.class);
		String jsonStr = buildJsonRegistrationObject(true, strAccountUUID, getTransportType(a),
				!a.getBool(EAccountSetting.VerifyTlsCert), false, bSubscribeToMwi);
		doRegistration(a.getStr(EAccountSetting.Nickname), authString, jsonStr, true);
	}



	/**
	 * Because subscribe is false, only method and accountUUID go into the body, and the transport
	 * and certificate arguments have no effect.
	 */
	private void unregisterFromPushServer(String strAccountUUID, String accountNickName, String authString) {
		Log.d(TAG, "unregisterFromPushServer");
		String jsonStr = buildJsonRegistrationObject(false, strAccountUUID, getTransportType(null), true, false, false);
		doRegistration(accountNickName, authString, jsonStr, false);
	}

	/**
	 * Sends one synchronous POST without following redirects. Any exception is logged and rethrown
	 * wrapped, and the connection is always disconnected.
	 */
	private PostResponse post(String pushServerURL, String authStr, String postParams)
			throws Exception {

		CpcHttpConnection urlConnection = null;
		String response = "";
		int responseCode = 0;

		try {
			Log.d(TAG, "Sending push request to: " + pushServerURL);

			URL url = new URL(pushServerURL);
			urlConnection = Factories.getHttpClientFactory().newHttpConnection(url);

			urlConnection.setCustomCpcCertValidation(true);

			urlConnection.setInstanceFollowRedirects(false);
			urlConnection.setRequestMethod("POST");
			if (!TextUtils.isEmpty(authStr))
				urlConnection.setRequestProperty("Authorization", "Basic " + authStr);

			urlConnection.setDoOutput(true);
			urlConnection.setRequestProperty("Content-Type", "application/json" );
			urlConnection.setConnectTimeout(HTTP_CONNECTION_TO * 1000);
			urlConnection.setReadTimeout(HTTP_CONNECTION_TO * 1000);

			// Only bodies with an accountRequest have their password masked for the log. Other
			// bodies make getJSONObject throw and are logged as they are.
			if (postParams != null && !postParams.isEmpty()) {
				try {
					// Mask the password before logging the request body
					JSONObject json = new JSONObject(postParams);
					JSONObject accountRequest = json.getJSONObject("accountRequest");
					if (accountRequest.has("password"))
						accountRequest.put("password", "****");

					Log.d(TAG, "Adding body to server request: " + json.toString());
				}catch (JSONException e) {
					Log.d(TAG, "Adding body to server request: " + postParams);
				}
				// The fixed length uses the same getBytes() encoding that is written below, so the
				// declared size matches the body.
				urlConnection.setFixedLengthStreamingMode(postParams.getBytes().length);
			}

			OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());

			// A null body is sent as "{}".
			out.write(postParams == null ? "{}".getBytes() : postParams.getBytes());
			out.flush();
			out.close();

			responseCode = urlConnection.getResponseCode();
			//Get Response
			Log.d(TAG, urlConnection.getResponseCode() + " : " + urlConnection.getResponseMessage());
			StringBuilder sb = new StringBuilder(35);

			// For codes of 400 and above, the error stream is read so that handlePostFailure gets
			// the JSON error body. Lines are joined without newlines.
			InputStream is = responseCode < 400 ? urlConnection.getInputStream() : urlConnection.getErrorStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			String line;

			while ((line = rd.readLine()) != null) {
				sb.append(line);
			}
			rd.close();
			response = sb.toString();

			Log.d(TAG, "RECEIVED PAYLOAD = " + response);

		} catch (Exception e) {
			Log.e(TAG, "Exception trying to post - " + e.toString());
			throw new Exception(e);

		} finally {
			if (urlConnection != null) {
				Log.d(TAG, "Push request - Closing connection.");
				urlConnection.disconnect();
			}
		}
		return new PostResponse(responseCode, response);

	}

	/**
	 * Takes the instance id from the stack or, failing that, from the saved PushUuid. Without
	 * either, it returns an error JSON string instead of a request.
	 */
	private String buildJsonRegistrationObject(boolean subscribe, String accountUUID, int transportType,
											   boolean ignoreCertValidation, boolean networkDeregistered, boolean bSubscribeToMwi) {
		SipStackManager stack = getStackManager();
		String strInstanceId;
		if (stack == null) {
			strInstanceId = mSettingsCtrl.getStr(ESetting.PushUuid);
			if (TextUtils.isEmpty(strInstanceId)) {
				return "{ \"error\": \"SipStackManager not initialized\"}";
			}
		} else {
			strInstanceId = stack.getSipPhone().getInstanceId();
		}

		// Instance id is sent as "<urn:uuid:...>"
		String id = "<urn:uuid:" + strInstanceId + ">";
		JSONObject root = new JSONObject();
		JSONObject inner = new JSONObject();
		String method = subscribe ? "subscribe" : (networkDeregistered ? "networkDeregistered" : "unsubscribe");

		try {
			root.put("publicPushRequest", inner);
			if (subscribe) {
				inner.put("pushType", "gcm");
				inner.put("applicationId", mApplicationId);
				inner.put("token", mPushToken);
				inner.put("sipInstance", id);
				// UDP is used unless EnableTcpTlsTransport is set. With it set, code 4 gives TLS
				// and 3 gives TCP, while a UDP account's code 2 stays "UDP".
				String transport = "UDP";
				// Check if TCP transport is enabled, in order to remain backwards compatible with push
				// default to UDP
				if (mSettingsCtrl.getBool(ESetting.EnableTcpTlsTransport)) {
					if (transportType == 4)
						transport = "TLS";
					else if (transportType == 3)
						transport = "TCP";
				}
				inner.put("sipTransport", transport);
				inner.put("ignoreTlsCertVerify", ignoreCertValidation);
				inner.put("subscribeMWI", bSubscribeToMwi);
			}
			inner.put("method", method);
			inner.put("accountUUID", accountUUID);

		} catch (JSONException e) {
			Log.e(TAG, "Error parsing JSON request: " + e.getMessage());
		}
		return root.toString();
	}

	/**
	 * The proxy falls back from SipProxy to OutProxy to "sip:" plus the domain, and authUser falls
	 * back to the username. publicPushSingleRegistration is omitted for push modes other than the
	 * four named here.
	 */
	private String buildJsonAccCreateObject(Account a, String accountUUID) {
		String username = a.getStr(EAccountSetting.UserName);
		String password = a.getStr(EAccountSetting.Password);
		String domain = a.getStr(EAccountSetting.Domain);
		String proxy = a.getStr(EAccountSetting.SipProxy);

		String authName = a.getStr(EAccountSetting.AuthName);
		if (TextUtils.isEmpty(proxy))
			proxy = a.getStr(EAccountSetting.OutProxy);

		JSONObject root = new JSONObject();

		try {
			JSONObject inner = new JSONObject();
			root.put("accountRequest", inner);

			inner.put("publicPushNatEmulation", a.getBool(EAccountSetting.NatEmulation));

			EPublicPushType pushAccType = a.getEnum(EAccountSetting.PublicPushMode, EPublicPushType.class);
			if ((pushAccType == EPublicPushType.DualAlternate) || (pushAccType == EPublicPushType.DualPersistent)) {
				inner.put("publicPushSingleRegistration", false);
			} else if (pushAccType == EPublicPushType.SingleAlternate || pushAccType == EPublicPushType.SingleTakeover) {
				inner.put("publicPushSingleRegistration", true);
			}
			inner.put("publicPushInsertRInstance", a.getBool(EAccountSetting.PublicPushInsertRInstance));
			inner.put("publicPushDisableHashToken", a.getBool(EAccountSetting.PublicPushDisableHashToken));
			inner.put("publicPushAutoSend180", a.getBool(EAccountSetting.PublicPushAutoSend180));
			inner.put("publicPushDisableOverrideDomain", a.getBool(EAccountSetting.PublicPushDisableOverrideDomain));
			inner.put("publicPushRegistrationRefresh", a.getInt(EAccountSetting.PublicPushRegistrationRefresh));
			inner.put("username", username);
			inner.put("domain", domain);
			if (!TextUtils.isEmpty(proxy))
				inner.put("outboundProxy", proxy);
			else
				inner.put("outboundProxy", "sip:" + domain);

			inner.put("password", password);
			if (!TextUtils.isEmpty(authName))
				inner.put("authUser", authName);
			else
				inner.put("authUser", username);
			inner.put("method", "updateAccount");
			inner.put("accountUUID", accountUUID);
			inner.put("applicationId", mApplicationId);

			// Only entries with non-empty first and second elements are kept. For example,
			// ["video","1"] becomes "video":"1", and a later entry with the same type overwrites
			// an earlier one.
			List<String[]> capabilityList = a.getList(EAccountSetting.CapabilityList,
					String[].class);
			if (capabilityList != null) {
				JSONObject capabilityJson = new JSONObject();
				for (String[] tripleArr : capabilityList) {

					String type = (tripleArr.length > 0 && !TextUtils.isEmpty(tripleArr[0])) ?
							tripleArr[0] : null;
					String value = (tripleArr.length > 1 && !TextUtils.isEmpty(tripleArr[1])) ?
							tripleArr[1] : null;

					if (type != null && value != null) {
						capabilityJson.put(type, value);
					}
				}
				if (capabilityJson.length() > 0)
					inner.put("capabilities", capabilityJson);
			}

			if (mSettingsCtrl.getBool(ESetting.SendPushUserAgent)) {
				inner.put("userAgent", mUserAgent);
			}

		} catch (JSONException e) {
			Log.e(TAG, "Error parsing JSON request: " + e.getMessage());
		}
		return root.toString();
	}

	/**
	 * The reason is normalClearing when bNormalClearing is true and networkDeregistered otherwise.
	 */
	private String buildJsonAccDeleteObject(String accountUUID, boolean bNormalClearing) {
		JSONObject root = new JSONObject();

		try {
			JSONObject inner = new JSONObject();
			root.put("accountRequest", inner);
			inner.put("method", "deleteAccount");
			inner.put("accountUUID", accountUUID);
			if (bNormalClearing)
				inner.put("reason", "normalClearing");
			else
				inner.put("reason", "networkDeregistered");

		} catch (JSONException e) {
			Log.e(TAG, "Error parsing JSON request: " + e.getMessage());
		}
		return root.toString();
	}


	/**
	 * Builds a testPush request that carries the token and a random id. The server delays the push
	 * by PUSH_TEST_TO_SECONDS.
	 */
	private String buildJsonAccTestObject(String strAccountUUID) {
		JSONObject root = new JSONObject();

		try {
			JSONObject inner = new JSONObject();
			root.put("publicPushRequest", inner);
			inner.put("method", "testPush");
			inner.put("accountUUID", strAccountUUID);
			inner.put("applicationId", mApplicationId);
			inner.put("token", mPushToken);
			inner.put("pushType", "gcm");
			inner.put("testPushID", getTestPushID());
			inner.put("delayInSeconds", PUSH_TEST_TO_SECONDS);

		} catch (JSONException e) {
			Log.e(TAG, "Error parsing JSON request: " + e.getMessage());
		}
		return root.toString();
	}


	/**
	 * Builds 18 characters from the 36-character alphabet. nextFloat is in [0,1), so the index is
	 * always 0–35.
	 */
	private String getTestPushID() {
		final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
		final int N = alphabet.length();
		int maxLen = 18;
		StringBuilder sb = new StringBuilder();
		while (sb.length() < maxLen) {
			sb.append(alphabet.charAt((int) (RANDOM.nextFloat() * N)));
		}
		return sb.toString();
	}

	/**
	 * Runs on the Timer thread and checks the background state only when it fires. It clears
	 * mPushDelay afterwards so that startPushTimer can schedule again.
	 */
	private class PushTimerTask extends TimerTask {
		@Override
		public void run() {
			if (isAppInBackground()) {
				Log.d(TAG, "App still in the background, activating push");

				saveLastPresenceStatus();

				// Counts any account with UsePushNotifications set, whether or not it is enabled.
				boolean hasAccs = mAccountsCtrl
						.getAccounts(account -> account.getBool(EAccountSetting.UsePushNotifications)).isEmpty() == false;
				boolean hasCalls = BriaGraph.INSTANCE.getPhoneCtrl().getCallCount() > 0;
				// If at least 1 account is enabled for Push AND
				// KillAppInBackground is enabled AND
				// no calls are in progress, shut down after push registration
				if (hasAccs && !hasCalls && mSettingsCtrl.getBool(ESetting.KillAppInBackground)) {
					Log.d(TAG, "Preparing to shutdown (KillAppInBackground = true)");
					mDoShutdown = true;
				}
				disableAccounts(false);
				disableCloudService();
				BriaGraph.INSTANCE.getRemoteSyncMessages().handleAppInBackground();
			} else {
				Log.d(TAG, "App is in the foreground, not activating push");
			}
			Log.d(TAG, "Clearing push_delay");
			mPushDelay = 0;
		}
	}


	/**
	 * A pending 5000 ms background timer cannot be replaced. For example, a 10000 ms request after
	 * a tunnel error is ignored until that timer fires or is cancelled. Any other pending timer is
	 * replaced.
	 */
	@Override
	public void startPushTimer(int delay, Account a) {
		if (mPushDelay == BACKGROUND_DELAY_MS) {
			Log.d(TAG, "Backgrounding timer started already, ignoring reset");
			return;
		}

		cancelPushTimer();
		mPushTimer = new Timer(true);
		mPushTimer.schedule(new PushTimerTask(), delay);
		mPushDelay = delay;

		Log.i(TAG, "Starting push timer with delay " + delay);
	}

	/**
	 * Also resets mPushDelay, which lifts the guard in startPushTimer.
	 */
	@Override
	public void cancelPushTimer() {
		if (mPushTimer != null) {
			mPushTimer.cancel();
			mPushTimer = null;
			Log.i(TAG, "Canceling push timer.");

		}
		mPushDelay = 0;

	}


	@Override
	public void enableAccounts(String operation) {

		if (LOGIN_ALL_PUSH.equals(operation)) {
			Log.d(TAG, "enableAccounts()");
			post(() -> {
				if (!isAppInBackground())
					enableAccounts();
			});
		}
	}


	/**
	 * Adds the account to mAccountsBeingDisabled before disabling it, so the resulting status is
	 * not treated as a deregistration. An unknown nickname does nothing.
	 */
	private void disableAccount(String accountName) {
		Account acc = mAccountsCtrl.getAccount(accountName);
		if (acc != null) {
			mAccountsBeingDisabled.add(acc);
			Log.d(TAG, "Disabling account: " + acc.getStr(EAccountSetting.Nickname));
			mAccountsCtrl.disableAccount(acc, false);
		}
	}


	/**
	 * Sets mDoShutdown before disableAccounts(true), so the countdown is set and each finished
	 * subscription counts towards firing shutdown. Active calls are ignored.
	 */
	@Override
	public void prepareAppShutdown() {
		Log.d(TAG, "prepareAppShutdown");

		saveLastPresenceStatus();

		mDoShutdown = true;

		String oldPrimaryAccount = getSettings().getStr(ESetting.PrimaryAccountWhenPushEnabled);
		if (mSavedPrimaryAccount == null) {
			Log.i(TAG, "No primary account available");
			if (!TextUtils.isEmpty(oldPrimaryAccount))
				getSettings().set(ESetting.PrimaryAccountWhenPushEnabled, "");
		} else {
			String newPrimaryAccount = mSavedPrimaryAccount.getStr(EAccountSetting.Nickname);
			if (!newPrimaryAccount.equals(oldPrimaryAccount)) {
				getSettings().set(ESetting.PrimaryAccountWhenPushEnabled, newPrimaryAccount);
			}
			Log.i(TAG, "Saved primary account is - " + newPrimaryAccount);
		}
		disableAccounts(true);
		Log.d(TAG, "prepareAppShutdown finished");
	}

	/**
	 * Notifies observers first. When KillAppWhenPushRegistered is set, it also posts a call that
	 * ends the application.
	 */
	@SuppressLint("CheckResult")
	private void fireOnPushInitiatedShutdown()
	{
		Log.d(TAG, "fireOnPushInitiatedShutdown");

		notifyObserver(IPushCtrlObserver::onPushInitiatedShutdown);

		if (mSettingsCtrl.getBool( (ESetting.KillAppWhenPushRegistered))) {

			Log.d(TAG, "Preparing to shutdown (KillAppWhenPushRegistered = true)");

			post(() -> ((BriaApplication) getContext().getApplicationContext()).die());
		}
	}

	/**
	 * Replaces the token that every later request uses.
	 */
	public void savePushToken(String regId) {
		Log.i(TAG, "Saving GCM registration ID");
		mPushToken = regId;
	}

	/**
	 * Bundles with a non-empty "cpc" value are ignored. Any other bundle goes to the queue before
	 * the controller is ready, or to the handler once it is.
	 */
	private void processPushNotify(Bundle data) {

		String cpcMessage = data.getString("cpc");
		Log.d(TAG, "processPushNotify");

		if (TextUtils.isEmpty(cpcMessage)) {
			// From server
			Log.d(TAG, "Push message - Contents: " + data.toString());

			if (!mReady)
				addToPushQueue(data);
			else {

				Message message = mHandler.obtainMessage(SAVED_MSG );
				message.setData(data);
				mHandler.sendMessage(message);
			}
		}
	}


	/**
	 * Removes duplicates per session. An invite that arrives after a cancel for the same session
	 * is dropped. A cancel removes a still-queued invite for that session and is itself queued.
	 */
	private void addToPushQueue(Bundle data) {

		String eventId = data.getString("event");
		synchronized (pushMsgQueue) {
			if ("tunnelInvite".equals(eventId) || "cancel".equals(eventId)) {
				Iterator<Bundle> iterator = pushMsgQueue.iterator();
				while (iterator.hasNext()) {
					Bundle bundle = iterator.next();
					String queueEventId = bundle.getString("event");
					if ("tunnelInvite".equals(queueEventId) ||
							"cancel".equals(queueEventId)) {
						String queueSessionId = bundle.getString("sessionId");
						if (queueSessionId != null &&
								queueSessionId.equals(data.getString("sessionId"))) {
							if ("tunnelInvite".equals(eventId) && "cancel".equals(queueEventId)) {
								Log.e(TAG, "Got tunnelInvite after cancel");
								return;
							} else if ("tunnelInvite".equals(queueEventId) && "cancel".equals(eventId)) {
								iterator.remove();
								Log.d(TAG, "Got cancel, tunnelInvite not processed, so removing it");
							}
						}
					}
				}
			}
			pushMsgQueue.add(data);
		}
	}

	/**
	 * True while pushes that arrived before the controller was ready are still waiting.
	 */
	@Override
	public boolean isPushCallInProgress() {
		synchronized (pushMsgQueue) {
			return !pushMsgQueue.isEmpty();
		}
	}

	/**
	 * Builds a name-based UUID from the device serial number plus user@domain. The result is
	 * deterministic for each device and account, and it changes if the username or domain changes.
	 */
	private String generateAccountUUID(Account account) {

		String serialNumber = Utils.System.getSystemSerialNumber();

		Log.d(TAG, "Acc " + account.getStr(EAccountSetting.Nickname) + " creating UUID, sn: " + serialNumber);
		UUID accUUID;
		accUUID = UUID.nameUUIDFromBytes(
				(serialNumber +
						account.getStr(EAccountSetting.UserName) + "@" +
						account.getStr(EAccountSetting.Domain)).getBytes());

		return accUUID.toString();
	}

	/**
	 * Returns the saved UUID if there is one; otherwise it generates one without saving it.
	 */
	private String getAccountUUID(Account account) {
		String accUUID = account.getStr(EAccountSetting.PushAccountUUID);
		Log.d(TAG, "Saved account UUID = " + accUUID);
		if (TextUtils.isEmpty(accUUID))
			return generateAccountUUID(account);
		return accUUID;
	}


	/**
	 * Searches the SIP accounts one by one and returns null when none matches. accountUUID must
	 * not be null.
	 */
	private Account getAccountFromAccountUUID(String accountUUID) {
		List<Account> listAccounts = mAccountsCtrl.getAccounts(AccountsFilter.SIP);
		for (Account a : listAccounts) {
			if (accountUUID.equals(a.getStr(EAccountSetting.PushAccountUUID))) {
				return a;
			}
		}
		return null;
	}


	/**
	 * Posts a TEST request. onPostExecute then starts the 7 s timeout, and processTunnelTest or
	 * onTunnelCreatedForAccount reports success.
	 */
	@Override
	public void initiatePushTest(Account a) {

		String accountUUID = getAccountUUID(a);
		String jsonStr = buildJsonAccTestObject(accountUUID);

		String authString = Base64.encodeBytes((mSettingsCtrl.getStr(ESetting.PushServerKey) + ":" +
				mSettingsCtrl.getStr(ESetting.PushServerSecret)).getBytes());
		postJsonInBackground(authString, jsonStr, a.getStr(EAccountSetting.Nickname), EPostJsonOperations.TEST);

	}


	/**
	 * Missing extras default to "". Success is reported only when both a stack and a matching
	 * account exist; otherwise the test timer eventually reports a timeout.
	 */
	private void processTunnelTest(Bundle tunnelInviteBundle) {
		Log.d(TAG, "processTunnelTest");
		SipStackManager stack = getStackManager();
		String sessionId = tunnelInviteBundle.getString("sessionId", "");

		String accountUUID = tunnelInviteBundle.getString("accountUUID", "");
		String tunnelUrl = tunnelInviteBundle.getString("tunnelURL", "");


		Account account = getAccountFromAccountUUID(accountUUID);
		if (account != null) {
			account.setStrettoTunnelUrl(tunnelUrl);
			// The session is recorded with -1 as its value.
			account.addStrettoSession(sessionId, -1);
		}

		if (stack != null && account != null) {
			cancelPushTestTimer();
			notifyObserver(observer -> observer.onPushTestStatus(true, ""));
		}
	}


	/**
	 * Only restarts the push timer with the 10 s delay.
	 */
	private void processTunnelError(Bundle tunnelNotifyBundle) {
		Log.d(TAG, "processTunnelError");
		String accountUUID = tunnelNotifyBundle.getString("accountUUID");

		startPushTimer(PUSH_DELAYED_START_MS, null);

	}

	/**
	 * A session id on the ignore list is removed and nothing else happens. Any other cancel is
	 * logged and restarts the push timer.
	 */
	private void processTunnelCancel(Bundle b) {
		Log.d(TAG, "processTunnelCancel");
		String accountUUID = b.getString("accountUUID");
		String sessionId = b.getString("sessionId", "");
		String caller = b.getString("caller");
		Log.d(TAG, "processTunnelCancel, sessionId: " + sessionId);


		boolean ignoreCancel = false;
		Iterator<String> iterator = mSessionIdsToBeIgnored.iterator();
		while (iterator.hasNext()) {
			String ignoreId = iterator.next();
			if (ignoreId.equals(sessionId)) {
				ignoreCancel = true;
				break;
			}
		}

		if (ignoreCancel) {
			Log.d(TAG, "processTunnelCancel, sessionId: " + sessionId + " in ignore list, ignoring the push cancel message");
			// The break left the iterator on the matching id, so this removes exactly that entry.
			iterator.remove();
			return;
		}

		Log.e(TAG, "Unable to find account info for push cancel notification");
		startPushTimer(PUSH_DELAYED_START_MS, null);
	}

	public List<Account> getPushRegisteredAccounts(EAccountType... types) {

		EnumSet<EAccountType> accType = EnumSet.noneOf(EAccountType.class);
		Collections.addAll(accType, types);

		return null;
	}


	/**
	 * The message counts are only parsed, and a parse failure is logged. The method then restarts
	 * the push timer.
	 */
	private void processTunnelNotify(Bundle tunnelNotifyBundle) {
		Log.d(TAG, "processTunnelNotify");
		String accountUUID = tunnelNotifyBundle.getString("accountUUID");
		String strOldCount = tunnelNotifyBundle.getString("oldMessageCount");
		String strNewCount = tunnelNotifyBundle.getString("newMessageCount");

		try {
			Integer.parseInt(strOldCount);
		} catch (NumberFormatException e) {
			Log.e(TAG, e.toString());
		}
		try {
			Integer.parseInt(strNewCount);
		} catch (NumberFormatException e) {
			Log.e(TAG, e.toString());
		}

		startPushTimer(PUSH_DELAYED_START_MS, null);
		Log.e(TAG, "Unable to find account info for push notification");
	}


	/**
	 * Unsubscribes and deletes the server account named by the UUID, then restarts the timer. An
	 * unknown UUID leaves the nickname as "Invalid", so the lookup by nickname fails and no
	 * request is sent.
	 */
	private void processKeepAlivePush(Bundle keepAliveBundle) {
		Log.d(TAG, "processKeepAlivePush");
		String accountUUID = keepAliveBundle.getString("accountUUID");
		String authString = Base64.encodeBytes((mSettingsCtrl.getStr(ESetting.PushServerKey) + ":" +
				mSettingsCtrl.getStr(ESetting.PushServerSecret)).getBytes());

		String accountNickName = "Invalid";
		Account pushAccount = accountUUID != null ? getAccountFromAccountUUID(accountUUID) : null;
		if (pushAccount != null)
			accountNickName = pushAccount.getStr(EAccountSetting.Nickname);

		unregisterFromPushServer(accountUUID, accountNickName, authString);

		String jsonStr;
		jsonStr = buildJsonAccDeleteObject(accountUUID, true);
		postJsonInBackground(authString, jsonStr, accountNickName, EPostJsonOperations.DELETE);
		startPushTimer(PUSH_DELAYED_START_MS, null);
	}

	/**
	 * Clears saved invite data only when its session id equals the given one.
	 */
	private void cleanupSavedPushData(String strSessionId) {
		if (mLastHandleTunnelInvite != null) {
			Bundle b = mLastHandleTunnelInvite.tunnelInviteBundle;
			String sessionId = b.getString("sessionId");
			if (sessionId != null && sessionId.equals(strSessionId)) {
				Log.d(TAG, "Cleaning up saved push invite data");
				mLastHandleTunnelInvite = null;
			}
		}
	}

	/**
	 * When registration is limited to Wi-Fi and the device is not on Wi-Fi, the invite is ignored
	 * before any wake lock is taken. The wake lock is released by the tunnel callbacks or when its
	 * 30 s timeout runs out.
	 */
	private void processTunnelInvitePush(Bundle tunnelInviteBundle) {

		if (mSettingsCtrl.getBool(ESetting.FeatureWifiOnlyRegistration)
				&& (mNetworkModule.getConnectionType() != ENetworkType.WIFI)) {
			// Ignore this invite when registration is limited to Wi-Fi
			return;
		}

		acquireWakeLock();
		Log.d(TAG, "processTunnelInvitePush");
		String callee = tunnelInviteBundle.getString("callee");
		String caller = tunnelInviteBundle.getString("caller");
		String sessionId = tunnelInviteBundle.getString("sessionId");
		String tunnelURL = tunnelInviteBundle.getString("tunnelURL");

		String accountUUID = tunnelInviteBundle.getString("accountUUID");
		String servingClusterURL = tunnelInviteBundle.getString("servingClusterURL");

		String userName = "";
		String domainName = "";
		SipUri.ParsedSipContactInfos infos = SipUri.parseSipContact(callee);
		if (infos != null) {
			userName = infos.userName;
			domainName = infos.domain;
		}

		// Keeps only the part in angle brackets. For example, "Name <sip:x@y>;tag" becomes
		// "<sip:x@y>".
		int startIndex = caller.indexOf('<');
		if (startIndex != -1)
			caller = caller.substring(startIndex, caller.indexOf('>', startIndex) + 1);

		Log.d(TAG, "processTunnelInvitePush: Call from "
				+ caller + " to " + userName + " domain = " + domainName +
				" id = " + sessionId
				+ " tunnelURL = " + tunnelURL);

		if (mNetworkModule != null)
			Log.d(TAG, "Current connection type = " + mNetworkModule.getConnectionType());
		else
			Log.e(TAG, "Unable to retrieve network module");

		BriaGraph.INSTANCE.getSettings().getBool(ESetting.FeaturePush);

	}

	@Override
	public boolean checkPlayServices(@NonNull Activity activity) {
		return false;
	}

	/**
	 * Acts only after the controller is ready and only when the connection type changes. In the
	 * foreground it runs the foreground steps directly on the calling thread. In the background,
	 * and when not shutting down, it retries push subscription for failed accounts that were not
	 * logged out by the server.
	 */
	@Override
	public void onNetworkConnected(@NotNull ENetworkType networkType, @NotNull EMobileType mobileType) {
		Log.d(TAG, "onNetworkConnected contype = " + networkType.toString());
		if (!mReady)
			return;
		if (mNetworkType != networkType) {
			mNetworkType = networkType;
			if (!isAppInBackground()) {
				Log.d(TAG, "onNetworkConnected: App in fg, perform fg actions");
				performForegroundActions();
			} else if (!mDoShutdown) {
				for (Account a : mAccountsCtrl.getPushRegistrationFailedAccounts(EAccountType.Sip)){
					if (!a.isServerPushLogout()) {
						mAccountsCtrl.updateAccountPushRegistrationFailureState(a, false);
						a.setServerPushLogout(false);
						registerToPushServer(true, true, a);
					}
				}
			}
		}
	}

	@Override
	public void onNetworkDisconnected() {
		Log.d(TAG, "onNetworkDisconnected");
		if (!mReady)
			return;
		// Setting the type to NONE makes the next connection count as a change.
		mNetworkType = ENetworkType.NONE;
	}

	private void generateCallLog(String sessionId, Account a) {

	}


	/**
	 * Maps server error codes to text: 1001–1006 are request errors and 2001–2003 are server
	 * errors. Any other code gives a generic message.
	 */
	private String getReasonString(int reasonCode) {
		String strReason;
		switch (reasonCode) {
			case 1001:
				strReason = "Malformed Request";
				break;
			case 1002:
				strReason = "Missing Parameter";
				break;
			case 1003:
				strReason = "Invalid Parameter";
				break;
			case 1004:
				strReason = "Invalid Parameter Value";
				break;
			case 1005:
				strReason = "Account UUID Not Found";
				break;
			case 1006:
				strReason = "Application ID Not Found";
				break;

			case 2001:
				strReason = "Server Unavailable";
				break;
			case 2002:
				strReason = "Server Misconfiguration";
				break;
			case 2003:
				strReason = "Missing Credential";
				break;

			default:
				strReason = "Unable to send command";
		}
		return strReason;
	}

	/**
	 * Actions are served by the controller itself.
	 */
	@Override
	public IPushCtrlActions getEvents() {
		return this;
	}

	@Override
	public void onAccountsChanged(AccountsChangeInfo accountsChangeInfo) {

	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail voiceMail) {

	}

	@Override
	public void onPrimaryAccountChanged(Account a) {
	}

}
