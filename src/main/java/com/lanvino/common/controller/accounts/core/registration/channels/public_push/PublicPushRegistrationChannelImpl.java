/*
 * Runs one account's registration with an HTTP push server as a state machine: create a
 * server-side push account, subscribe the device token, unsubscribe, and delete. Each action
 * method builds a JSON body with PublicPushUtils and sends it through postJsonRequest.
 * postJsonRequest returns an int where 200 is success; it retries once only when a 200 response
 * can't be parsed, and it hands error bodies to handlePostFailure and serving-cluster moves to
 * handleServingUrlChange. The overridden setState reacts to RegistrationFailed by either waiting
 * for a network connection or scheduling a delayed re-register. External push events are queued
 * through mRegistrationThread as state-change actions. The account's ServingClusterUrl and
 * PushAccountUUID settings carry the server-side identity between these calls.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.public_push;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.R;
import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.RegistrationRequestContext;
import com.lanvino.common.controller.accounts.core.registration.actions.ERegistrationAction;
import com.lanvino.common.controller.accounts.core.registration.actions.RegistrationAction;
import com.lanvino.common.controller.accounts.core.registration.actions.StateChangeRegistrationAction;
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelError;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelObserver;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.accounts.core.registration.channels.RegistrationChannelError;
import com.lanvino.common.controller.accounts.core.utils.AccountsLog;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EIpVersionType;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.util.Base64;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Validator;
import com.rendator.sdk.android.SipPhoneAndroid;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class PublicPushRegistrationChannelImpl extends AbstractRegistrationChannel
{
	private static final String		TAG									= "PublicPushRegistrationChannelImpl";
	/**
	 * Keys shared by the incoming Bundle and by the map that handleExternalEvent builds for
	 * stateChangeAction; the value under the event key selects between subscription-status and
	 * service-error handling.
	 */
	private static final String		PUSH_EVENT_KEY						= "event";
	private static final String		PUSH_SUBSCRIPTION_STATUS			= "subscriptionStatus";
	private static final String		PUSH_SUBSCRIPTION_STATUS_CODE_KEY	= "statusCode";
	private static final String		PUSH_SUBSCRIPTION_STATUS_TEXT_KEY	= "statusText";
	private static final String		PUSH_SERVICE_ERROR					= "serviceError";
	private static final String		PUSH_SERVICE_ERROR_CODE_KEY			= "errorCode";
	private static final String		PUSH_SERVICE_ERROR_TEXT_KEY			= "errorText";
	private static final String		PUSH_SERVICE_ERROR_CONTEXT_KEY		= "errorContext";

	/**
	 * Base wait before a retry in postJsonRequest, plus 0–999 ms of random jitter; for example, a
	 * jitter of 500 gives a first wait of 2500 ms, which then doubles.
	 */
	private static final int		BACKOFF_MILLI_SECONDS				= 2000;
	/**
	 * Total attempts postJsonRequest makes when a 200 response can't be handled; with 2 there is
	 * at most one sleep and one retry.
	 */
	private static final int		MAX_ATTEMPTS						= 2;

	private static final Random		RANDOM								= new Random();

	/**
	 * Returned as-is by getGlobalSettings.
	 */
	public static final Set<ESetting>	GlobalSettings					= EnumSet.of(ESetting.GcmRegistrationId, ESetting.PushServerKey, ESetting.PushServerSecret, ESetting.PushServerUrl, ESetting.EnableTcpTlsTransport);

	/**
	 * Token, instance id, URL and application id are read once in the constructor; later changes
	 * to the settings don't reach these fields.
	 */
	private String mPushToken;
	private String mInstanceId;
	private String mPushServerUrl;
	private String mApplicationId;
	/**
	 * Base64 of "key:secret" built in the constructor and sent with every post, including the
	 * direct posts in handleServingUrlChange.
	 */
	private String mAuthorization;
	/**
	 * Delay before the one-shot re-register after a failed subscribe, 300000 ms = 5 minutes.
	 */
	private static final int SUBSCRIBE_RETRY_DELAY_MS = 300000;
	private Timer mSubscribeRetryTimer;
	/**
	 * Set only around the nested registerAction call after error 1005, so a second 1005 inside
	 * that call doesn't recurse again.
	 */
	private boolean mRetryingAfterServerError;

	/**
	 * Attached by setState only when registration fails with no network. On the first connection
	 * of a real type it re-registers if the state is still RegistrationFailed, then detaches
	 * itself, so each attachment fires at most once.
	 */
	private INetworkObserver mNetworkObserver = new INetworkObserver() {

		@Override
		public void onNetworkDisconnected() {}

		@Override
		public void onNetworkConnected(@NonNull ENetworkType type, @NonNull EMobileType mobile) {

			if( type != ENetworkType.NONE) {
				if(getState() == EPublicPushRegistrationState.RegistrationFailed) {
					register(new RegistrationRequestContext(new RegistrationRequestContext.Origin("NetworkObserverCallback")));
				}
				BriaGraph.INSTANCE.getNetworkModule().detachObserver(mNetworkObserver);
			}
		}

	};

	/**
	 * Chooses which URL postJsonRequest targets and which response object is inspected for errors.
	 */
	private enum EPostJsonOperations
	{
		SUBSCRIBE,
		UNSUBSCRIBE,
		CREATE,
		DELETE,
		TEST
	}
	
	public PublicPushRegistrationChannelImpl(@NonNull Context context, @NonNull SipPhoneAndroid sip, @NonNull AccountData accountData, @NonNull IRegistrationChannelObserver observer, String instanceId)
	{
		super(context, sip, accountData, observer, instanceId);
		mPushToken = Settings.get(context).getStr(ESetting.GcmRegistrationId);
		mInstanceId	= sip.getInstanceId();
		mPushServerUrl = Settings.get(context).getStr(ESetting.PushServerUrl);
		mApplicationId = context.getPackageName();
		// Reads the key and secret through mContextRef, which the base constructor is expected to
		// have set from context.
		mAuthorization = Base64.encodeBytes((Settings.get(mContextRef.get()).getStr(ESetting.PushServerKey) + ":" + Settings.get(mContextRef.get()).getStr(ESetting.PushServerSecret)).getBytes());

		// Restores the persisted state but maps interrupted transient states to stable ones:
		// Registering becomes Created, Unregistering becomes Registered, and CreationFailed
		// becomes Deleted so that the next register creates the account again. With nothing
		// persisted, the state stays Deleted.
		final IRegistrationChannelState s = getPersistedState();
		mState = EPublicPushRegistrationState.Deleted;
		if(s != null) {
			AccountsLog.d(TAG, "Persisted state = " + s.getName());
			if(s == EPublicPushRegistrationState.CreationFailed) {
				mState = EPublicPushRegistrationState.Deleted;
			} else if(s == EPublicPushRegistrationState.Registering) {
				mState = EPublicPushRegistrationState.Created;
			} else if(s == EPublicPushRegistrationState.Unregistering) {
				mState = EPublicPushRegistrationState.Registered;
			} else {
				mState = s;
			}
		}
	}

	@Override
	public ERegistrationChannel getChannel()
	{
		return ERegistrationChannel.PublicPush;
	}

	@Override
	public @NonNull Set<EAccountSetting> getAccountSettings()
	{
		return EnumSet.of(EAccountSetting.UserName, EAccountSetting.Domain, EAccountSetting.Password, EAccountSetting.VerifyTlsCert, EAccountSetting.OutProxy,
				EAccountSetting.PushUsesSingleInstance, EAccountSetting.PublicPushAutoSend180, EAccountSetting.PublicPushDisableHashToken, EAccountSetting.PublicPushDisableOverrideDomain, EAccountSetting.PublicPushInsertRInstance, 
				EAccountSetting.NatEmulation, EAccountSetting.SipProxy, EAccountSetting.IpVersionTypeWifi, EAccountSetting.IpVersionTypeMobile, 
				EAccountSetting.SipTransport, EAccountSetting.AllowIncomingCalls);
	}

	@Override
	public @NonNull Set<ESetting> getGlobalSettings()
	{
		return GlobalSettings;
	}

	/**
	 * Copies the event fields from the Bundle into a map, with missing values as "", and queues a
	 * StateChangeRegistrationAction so stateChangeAction handles them on the registration thread.
	 * Unknown events are only logged.
	 */
	@Override
	public void handleExternalEvent(RegistrationRequestContext context, Bundle msg)
	{
		String event = msg.getString(PUSH_EVENT_KEY);
		if(PUSH_SERVICE_ERROR.equals(event)) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(PUSH_EVENT_KEY, PUSH_SERVICE_ERROR);
			map.put(PUSH_SERVICE_ERROR_CODE_KEY, msg.getString(PUSH_SERVICE_ERROR_CODE_KEY, ""));
			map.put(PUSH_SERVICE_ERROR_TEXT_KEY, msg.getString(PUSH_SERVICE_ERROR_TEXT_KEY, ""));
			map.put(PUSH_SERVICE_ERROR_CONTEXT_KEY, msg.getString(PUSH_SERVICE_ERROR_CONTEXT_KEY, ""));
			mRegistrationThread.put(new StateChangeRegistrationAction(map, context));

		} else if(PUSH_SUBSCRIPTION_STATUS.equals(event)) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put(PUSH_EVENT_KEY, PUSH_SUBSCRIPTION_STATUS);
			map.put(PUSH_SUBSCRIPTION_STATUS_CODE_KEY, msg.getString(PUSH_SUBSCRIPTION_STATUS_CODE_KEY, ""));
			map.put(PUSH_SUBSCRIPTION_STATUS_TEXT_KEY, msg.getString(PUSH_SUBSCRIPTION_STATUS_TEXT_KEY, ""));
			mRegistrationThread.put(new StateChangeRegistrationAction(map, context));
		} else {
			AccountsLog.w(TAG, "handleExternalEvent - unhandled event: " + msg.toString());
		}
	}

	/**
	 * Does nothing on the server when the account already exists; it only re-notifies observers.
	 * Otherwise it validates local settings first, so an invalid setup never reaches the server.
	 * Either kind of failure clears ServingClusterUrl and sets CreationFailed.
	 */
	@Override
	protected void createAction(@NotNull RegistrationAction action) {
		AccountsLog.d(TAG, "createAction - state: " + mState.getName());
		if (!isCreated()) {

			final int errorString = validatePushSettings();
			if( errorString == -1) {
				AccountsLog.d(TAG, "createAction - creating push account on the server (CREATE)");
				// Stored before the request is built, because buildJsonCreateRequest reads from
				// the same AccountData.
				mAccountDataRef.get().set(EAccountSetting.PushAccountUUID, PublicPushUtils.getAccountUUID(mAccountDataRef.get()));
				final String json = PublicPushUtils.buildJsonCreateRequest(mAccountDataRef.get(), mApplicationId, Settings.get(mContextRef.get()), mContextRef.get());
				final int res = postJsonRequest(json, mAccountDataRef.get(), EPostJsonOperations.CREATE, action.getRequestContext());
				if (res == 200) {
					AccountsLog.d(TAG, "createAction - success");
					setState(EPublicPushRegistrationState.Created, null, action.getRequestContext());
				} else {
					AccountsLog.d(TAG, "createAction - failure, code: " + res);
					mAccountDataRef.get().set(EAccountSetting.ServingClusterUrl, "");
					// The error carries the code from postJsonRequest: 400 for local failures,
					// otherwise the server's own errorCode.
					setState(EPublicPushRegistrationState.CreationFailed, new RegistrationChannelError(getChannel(), res, PublicPushUtils.getErrorString(res)), action.getRequestContext());
				}
			}
			else {
				final String localizedErrorString = LocalString.getExtStr(mContextRef.get(), errorString);
				AccountsLog.d(TAG, "createAction - validation failure: " + localizedErrorString);
				mAccountDataRef.get().set(EAccountSetting.ServingClusterUrl, "");
				// Validation failures use code -1 with the localized message from the resource id
				// that validatePushSettings returned.
				setState(EPublicPushRegistrationState.CreationFailed, new RegistrationChannelError(getChannel(), -1, localizedErrorString), action.getRequestContext());
			}

		} else {
			AccountsLog.d(TAG, "createAction - push account is already created on the server");
			notifyStateChange(action.getRequestContext());
		}
	}

	/**
	 * Always ends in Deleted and clears the serving URL and the account UUID, whatever the server
	 * answers; a failed DELETE is only logged. postJsonRequest runs before the serving URL is
	 * cleared, so the request still goes to the current cluster.
	 */
	@Override
	protected void deleteAction(@NotNull RegistrationAction action)
	{
		AccountsLog.d(TAG, "deleteAction - state: " + mState.getName());

		// When PushUsesSingleInstance is off, the delete request is built for this account only.
		final boolean currentAccount = !mAccountDataRef.get().getBool(EAccountSetting.PushUsesSingleInstance);
		final String json = PublicPushUtils.buildJsonDeleteRequest(mAccountDataRef.get(), currentAccount);
		AccountsLog.d(TAG, "deleteAction - deleting push account from the server (DELETE)");
		final int res = postJsonRequest(json, mAccountDataRef.get(), EPostJsonOperations.DELETE, action.getRequestContext());

		setState(EPublicPushRegistrationState.Deleted, null, action.getRequestContext());
		mAccountDataRef.get().set(EAccountSetting.ServingClusterUrl, "");
		mAccountDataRef.get().set(EAccountSetting.PushAccountUUID, "");

		if (res == 200) {
			AccountsLog.d(TAG, "deleteAction - success");
		} else {
			AccountsLog.d(TAG, "deleteAction - failure, code: " + res);
		}
	}

	/**
	 * The server account counts as existing unless the state is Deleted, CreationFailed or
	 * RegistrationFailedServerError, so after a 3001 service error the next register creates the
	 * account again.
	 */
	private boolean isCreated() 
	{
		return getState() != EPublicPushRegistrationState.Deleted && getState() != EPublicPushRegistrationState.CreationFailed && 
			   getState() != EPublicPushRegistrationState.RegistrationFailedServerError;
	}

	@Override
	protected void registerAction(@NotNull RegistrationAction action) {
		AccountsLog.d(TAG, "registerAction - state: " + mState.getName());

		if(!isCreated()) {
			// createAction may itself fail and leave CreationFailed, which is why the condition is
			// checked a second time below.
			createAction(new RegistrationAction(ERegistrationAction.Create, action.getRequestContext()));
		}

		if(!isCreated()) {
			return;
		}
		AccountsLog.d(TAG, "registerAction - registering push account (SUBSCRIBE)");

		// The UUID can be empty here after deleteAction cleared it while the state still counted
		// as created.
		if(TextUtils.isEmpty(mAccountDataRef.get().getStr(EAccountSetting.PushAccountUUID))) {
			mAccountDataRef.get().set(EAccountSetting.PushAccountUUID, PublicPushUtils.getAccountUUID(mAccountDataRef.get()));
		}
		// Registering is set before the blocking POST, so observers see the in-progress state
		// during the request.
		setState(EPublicPushRegistrationState.Registering, null, action.getRequestContext());
		final AccountData accountData = mAccountDataRef.get();
		final boolean enableTcpTls = Settings.get(mContextRef.get()).getBool(ESetting.EnableTcpTlsTransport);
		final int transportType = getTransportType(accountData);
		// The domain override is turned off whenever TLS certificate verification is off.
		final boolean isDisableOverrideDomain = !accountData.getBool(EAccountSetting.VerifyTlsCert);
		final String json = PublicPushUtils.buildJsonSubscribeRequest(accountData, mInstanceId,  mApplicationId, mPushToken, enableTcpTls, transportType, isDisableOverrideDomain);
		final int res = postJsonRequest(json, accountData, EPostJsonOperations.SUBSCRIBE, action.getRequestContext());

		boolean success = (res == 200);
		if(success) {
			AccountsLog.d(TAG, "registerAction - success");
			setState(EPublicPushRegistrationState.Registered, null, action.getRequestContext());
		} else {
			AccountsLog.d(TAG, "registerAction - failure, code: " + res);
			// Through the setState override, this also starts the 5-minute retry timer, or
			// attaches the network observer when there is no network.
			setState(EPublicPushRegistrationState.RegistrationFailed, new RegistrationChannelError(getChannel(), res, PublicPushUtils.getErrorString(res)), action.getRequestContext());

			// Server error 1005: recreate the push account and register again
			if(res == 1005 && !mRetryingAfterServerError) {
				accountData.set(EAccountSetting.ServingClusterUrl, "");
				mState = EPublicPushRegistrationState.Deleted;
				AccountsLog.d(TAG, "registerAction - retrying account creation");
				createAction(new RegistrationAction(ERegistrationAction.Create, action.getRequestContext()));
				AccountsLog.d(TAG, "registerAction - retrying registration");
				mRetryingAfterServerError = true;
				try {
					registerAction(new RegistrationAction(ERegistrationAction.Register, action.getRequestContext()));
				} finally {
					mRetryingAfterServerError = false;
				}
			}
		}
	}

	@Override
	protected void unregisterAction(@NotNull RegistrationAction action)
	{
		AccountsLog.d(TAG, "unregisterAction - state: " + mState.getName());

		// Proceeds only from a state whose base state is Registered, or from RegistrationFailed or
		// RegisteredServerError; any other state returns without contacting the server.
		if (getState().getState() != ERegistrationState.Registered && getState() != EPublicPushRegistrationState.RegistrationFailed && getState() != EPublicPushRegistrationState.RegisteredServerError) {
			return;
		}

		// Saved so that a failed UNSUBSCRIBE can return the channel to where it was.
		final EPublicPushRegistrationState lastState = (EPublicPushRegistrationState) getState();
		setState(EPublicPushRegistrationState.Unregistering, null, action.getRequestContext());
		AccountsLog.d(TAG, "unregisterAction - unregistering push account (UNSUBSCRIBE)");

		final AccountData accountData = mAccountDataRef.get();
		final String json = PublicPushUtils.buildJsonUnsubscribeRequest(accountData);
		final int res = postJsonRequest(json, accountData, EPostJsonOperations.UNSUBSCRIBE, action.getRequestContext());
		boolean success = (res == 200);
		// Observers first see Unregistered, carrying the error on failure, and the branch below
		// then settles the final state.
		setState(EPublicPushRegistrationState.Unregistered, success ? null : new RegistrationChannelError(getChannel(), res, PublicPushUtils.getErrorString(res)), action.getRequestContext());

		if (success) {
			AccountsLog.d(TAG, "unregisterAction - success");
			setState(EPublicPushRegistrationState.Unregistered, null, action.getRequestContext());
		} else {
			AccountsLog.d(TAG, "unregisterAction - failure, code: " + res);
			// Restores the previous state with the error attached, so the registration is not
			// treated as removed.
			setState(lastState, new RegistrationChannelError(getChannel(), res, PublicPushUtils.getErrorString(res)), action.getRequestContext());
			// Server error 1005: recreate the push account
			if(res == 1005) {
				accountData.set(EAccountSetting.ServingClusterUrl, "");
				AccountsLog.d(TAG, "registerAction - retrying account creation");
				createAction(new RegistrationAction(ERegistrationAction.Create, action.getRequestContext()));
			}
		}
	}

	/**
	 * Subscription status code 200 means Registered; any other code, or a missing or non-numeric
	 * one (which becomes -1), means RegisteredServerError. For example, text "Forbidden" with code
	 * "403" gives error code 403 and text "Forbidden [403]". Among service errors, only code 3001
	 * changes state.
	 */
	@Override
	protected void stateChangeAction(@NotNull RegistrationAction action) {

		Map<String, Object> data = ((StateChangeRegistrationAction) action).getData();
		final String event = (String) data.get(PUSH_EVENT_KEY);
		if( PUSH_SUBSCRIPTION_STATUS.equals(event)) {
			final String statusCodeStr = (String) data.get(PUSH_SUBSCRIPTION_STATUS_CODE_KEY);
			final String statusText = (String) data.get(PUSH_SUBSCRIPTION_STATUS_TEXT_KEY) + " [" + statusCodeStr + "]";
			AccountsLog.d(TAG, "stateChangeAction - " + event + ": " + statusText);
			int statusCode = -1;
			if( statusCodeStr != null) {
				try {
					statusCode = Integer.parseInt(statusCodeStr);
				} catch(NumberFormatException e) {}
			}

			if( statusCode == 200) {
				setState(EPublicPushRegistrationState.Registered, null, action.getRequestContext());
			}
			else {
				setState(EPublicPushRegistrationState.RegisteredServerError, new RegistrationChannelError(getChannel(), statusCode, statusText), action.getRequestContext());
			}
		} else if( PUSH_SERVICE_ERROR.equals(event)) {
			final String errorCodeStr = (String) data.get(PUSH_SERVICE_ERROR_CODE_KEY);
			final String errorText = (String) data.get(PUSH_SERVICE_ERROR_TEXT_KEY) + " [" + errorCodeStr + "] " + (String) data.get(PUSH_SERVICE_ERROR_CONTEXT_KEY);
			AccountsLog.d(TAG, "stateChangeAction - " + event + ": " + errorText);
			int errorCode = -1;
			if( errorCodeStr != null) {
				try {
					errorCode = Integer.parseInt(errorCodeStr);
				} catch(NumberFormatException e) {}
			}

			if( errorCode == 3001) {
				// RegistrationFailedServerError makes isCreated() false, so the next
				// registerAction recreates the server account before subscribing.
				setState(EPublicPushRegistrationState.RegistrationFailedServerError, new RegistrationChannelError(getChannel(), errorCode, errorText), action.getRequestContext());
			}
			else {
				AccountsLog.w(TAG, "stateChangeAction - ignored event! " + event + ": " + errorText);
			}
		}
	}

	/**
	 * Timeouts on state changes are ignored for this channel; status arrives through external
	 * events instead.
	 */
	@Override
	protected void stateChangeTimeout() {
		// do nothing
	}

	/**
	 * Returns the generated push id only when the TEST post returns 200, otherwise null.
	 */
	public String initiatePushTest(AccountData accountData, RegistrationRequestContext reason)
	{
		final String pushID = PublicPushUtils.getTestPushID();
		final String json = PublicPushUtils.buildJsonTestObject(accountData, mApplicationId, mPushToken, pushID);
		final int res = postJsonRequest(json, accountData, EPostJsonOperations.TEST, reason);
		return (res == 200) ? pushID : null;
	}

	/**
	 * Returns 200 on success and 400 when the push token or server URL is missing or a 200
	 * response can't be handled after MAX_ATTEMPTS. Otherwise it returns the code produced by
	 * handlePostFailure or handleServingUrlChange. It blocks the calling thread during the HTTP
	 * calls and the backoff sleep.
	 */
	private int postJsonRequest(String json, AccountData accountData, EPostJsonOperations operation, RegistrationRequestContext reason)
	{
		if(TextUtils.isEmpty(mPushToken)) {
			AccountsLog.e(TAG, "postJsonRequest - push token is null or empty");
			return 400;
		}
		
		// Unlike mPushServerUrl, the server URL is read fresh from Settings on each call.
		String url = Settings.get(mContextRef.get()).getStr(ESetting.PushServerUrl);
		if(TextUtils.isEmpty(url)) {
			AccountsLog.e(TAG, "postJsonRequest - push server url not configured");
			return 400;
		}

		// DELETE and UNSUBSCRIBE go to the account's serving cluster. When none is stored, the
		// fixed push URL is used; it is saved to the account only when the configured server
		// differs from it.
		if(operation == EPostJsonOperations.DELETE || operation == EPostJsonOperations.UNSUBSCRIBE)
		{
			url = accountData.getStr(EAccountSetting.ServingClusterUrl);
			if(TextUtils.isEmpty(url)) {
				if(!mPushServerUrl.equals("https://push.service.example/push")) {
					accountData.set(EAccountSetting.ServingClusterUrl, "https://push.service.example/push");
					url = "https://push.service.example/push";
				} else {
					url = mPushServerUrl;
				}
			}
			AccountsLog.d(TAG, "Using current serving URL = " + url);
		}

		int delayMs = BACKOFF_MILLI_SECONDS + RANDOM.nextInt(1000);
		int retry = 1;
		String name = accountData.getStr(EAccountSetting.AccountName);
		// The loop ends only by return; continue happens only after an exception while handling a
		// 200 response. Non-200 replies are not retried.
		while (true) {
			AccountsLog.d(TAG, "postJsonRequest - attempt #" + retry + " to " + operation.name() + " account: " + name);
			PublicPushUtils.PostResponse res = PublicPushUtils.post(url, mAuthorization, json, Settings.get(mContextRef.get()));
			AccountsLog.d(TAG, "postJsonRequest - result = " + res.responseCode + ": " + res.response);
			if (res.responseCode == 200) {
				// Only CREATE and SUBSCRIBE responses are inspected. A 200 for DELETE, UNSUBSCRIBE
				// or TEST counts as success at once.
				if ((operation == EPostJsonOperations.CREATE) || (operation == EPostJsonOperations.SUBSCRIBE)) {
					try {
						JSONObject j = new JSONObject(res.response);
						JSONObject obj = null;
						if(operation == EPostJsonOperations.CREATE) {
							obj = j.optJSONObject("accountRequest");
						}
						else {
							obj = j.optJSONObject("publicPushRequest");
						}
						if(obj == null) {
							return handlePostFailure(res.response, operation, accountData, reason);
						}
						// parseInt throws when errorCode isn't numeric, and that lands in the
						// catch below and causes a retry.
						if (obj.has("errorCode") && Integer.parseInt(obj.getString("errorCode")) != 0) {
							// some errors return 200 status in response
							AccountsLog.d(TAG, "postJsonRequest - errorCode != 0 in serer response");
							return handlePostFailure(res.response, operation, accountData, reason);
						} else {
							// Passing the stored URL lets handleServingUrlChange decide whether
							// the account must move clusters.
							if (obj.has("servingClusterURL")) {
								String servingClusterURL = obj.getString("servingClusterURL");
								final String currentServingClusterURL = accountData.getStr(EAccountSetting.ServingClusterUrl);
								AccountsLog.d(TAG, "postJsonRequest - serving URL in response = " + servingClusterURL + ", currentServingUrl = " + currentServingClusterURL);
								return handleServingUrlChange(currentServingClusterURL, servingClusterURL, operation, accountData, reason);
							} else {
								AccountsLog.d(TAG, "postJsonRequest - success");
								return 200;
							}
						}
					} catch (Exception e) {
						AccountsLog.e(TAG, "postJsonRequest - exception while handling response: " + e.toString());
						AccountsLog.e(TAG, "postJsonRequest - failed to " + operation.name() + " account: " + name + " , on attempt " + retry + "/" + MAX_ATTEMPTS);
						// retry is 1 on the first failure, so the loop sleeps and continues with
						// retry 2. A second failure returns 400. An interrupt restores the
						// interrupt flag and also returns 400.
						if (retry++ != MAX_ATTEMPTS) {
							try {
								Thread.sleep(delayMs);
								delayMs *= 2; // exponential backoff
								continue;
							} catch (InterruptedException ex) {
								Thread.currentThread().interrupt();
								AccountsLog.e(TAG, "postJsonRequest - interrupted");
							}
						}
						AccountsLog.e(TAG, "postJsonRequest - failure");
						return 400;
					}
				} else {
					AccountsLog.d(TAG, "postJsonRequest - success");
					return 200;
				}
			} else {
				return handlePostFailure(res.response, operation, accountData, reason);
			}
		}
	}

	/**
	 * Reads the server's errorCode from the error body: accountRequest for CREATE and DELETE,
	 * publicPushRequest for SUBSCRIBE and UNSUBSCRIBE, falling back to PushRequestError (the only
	 * object TEST can use). It returns 400 for an empty body, no error object, or any parse
	 * exception; getString also throws when errorText or errorContext is absent.
	 */
	private int handlePostFailure(String response, EPostJsonOperations operation, AccountData accountData, RegistrationRequestContext reason) {

		try {
			if (!TextUtils.isEmpty(response)) {

				JSONObject j = new JSONObject(response);
				JSONObject obj = null;

				if ( operation == EPostJsonOperations.CREATE) {
					AccountsLog.d(TAG, "updateAccount failure");
					obj = j.optJSONObject("accountRequest");

				} else if ( operation == EPostJsonOperations.DELETE) {
					AccountsLog.d(TAG, "deleteAccount failure");
					obj = j.optJSONObject("accountRequest");

				} else if ( operation == EPostJsonOperations.SUBSCRIBE) {
					AccountsLog.d(TAG, "subscribe failure");
					obj = j.optJSONObject("publicPushRequest");

				} else if ( operation == EPostJsonOperations.UNSUBSCRIBE) {
					AccountsLog.d(TAG, "unsubscribe failure");
					obj = j.optJSONObject("publicPushRequest");
				}

				if(obj == null) {
					obj = j.optJSONObject("PushRequestError");
				}
				if (obj != null) {

					String errorCodeStr = obj.getString("errorCode");
					AccountsLog.d(TAG, "handlePostFailure - error code = "+errorCodeStr + " msg = " + obj.getString("errorText") + " error context = " + obj.getString("errorContext"));
					int errorCode = Integer.parseInt(errorCodeStr);
					final String currentServingClusterURL = accountData.getStr(EAccountSetting.ServingClusterUrl);
					// For CREATE and SUBSCRIBE, an empty servingClusterURL in the reply, or no
					// such field while a URL is stored, triggers deleteAction. That clears the URL
					// and UUID and sets Deleted. deleteAction's own failure passes through here as
					// DELETE, which skips this branch, so it can't loop.
					if ( operation == EPostJsonOperations.CREATE || operation == EPostJsonOperations.SUBSCRIBE) {
						if (obj.has("servingClusterURL")) {
							final String servingClusterURL = obj.getString("servingClusterURL");
						
							AccountsLog.d(TAG, "Serving URL in response = " + servingClusterURL);
							if(TextUtils.isEmpty(servingClusterURL)) {
								deleteAction(new RegistrationAction(ERegistrationAction.Delete, reason));
							}
							else {
								// The server's error code is replaced by the outcome of the move,
								// so a successful migration makes the caller see 200.
								errorCode = handleServingUrlChange(currentServingClusterURL, servingClusterURL, operation, accountData, reason);
							}
						} else if (!TextUtils.isEmpty(currentServingClusterURL)) { 
							deleteAction(new RegistrationAction(ERegistrationAction.Delete, reason));
						}
					}
					return errorCode;
				}
			}
		} catch (Exception se) {
			AccountsLog.e(TAG, "handlePostFailure - exception: " + se.toString());
		}

		return 400;
	}

	/**
	 * Always stores the new URL first. A migration happens only when a different non-empty URL was
	 * stored. In that case the account is deleted on the old cluster (only if isCreated()),
	 * created on the new one, and for SUBSCRIBE subscribed there too. For example, stored A and
	 * reply B for CREATE gives a delete on A, a create on B, and 200; stored empty and reply B
	 * just stores B and returns 200.
	 */
	private int handleServingUrlChange(String currentServingClusterURL, String servingClusterURL, EPostJsonOperations operation, AccountData accountData, RegistrationRequestContext reason) {
		// Use new created serving cluster
		accountData.set(EAccountSetting.ServingClusterUrl, servingClusterURL);
		
		if (!(TextUtils.isEmpty(currentServingClusterURL) || servingClusterURL.equals(currentServingClusterURL))) {
			AccountsLog.d(TAG, "handleServingUrlChange - current serving URL is different from response");
			final boolean currentAccount = !accountData.getBool(EAccountSetting.PushUsesSingleInstance);
			if (isCreated()) {
				PublicPushUtils.PostResponse res = PublicPushUtils.post(currentServingClusterURL, mAuthorization, PublicPushUtils.buildJsonDeleteRequest(accountData, currentAccount), Settings.get(mContextRef.get()));
				// The delete result on the old cluster only affects logging; the migration
				// continues either way.
				if (res.responseCode == -1) {
					AccountsLog.w(TAG, "handleServingUrlChange - could not delete account form old serving cluster, code: " + res.responseCode);
				}
			}

			final PublicPushUtils.PostResponse res = PublicPushUtils.post(servingClusterURL, mAuthorization, PublicPushUtils.buildJsonCreateRequest(accountData, mApplicationId, Settings.get(mContextRef.get()), mContextRef.get()), Settings.get(mContextRef.get()));
			final int statusCode = res.responseCode;
			if( statusCode == 200) {
				if(operation == EPostJsonOperations.SUBSCRIBE) {
					final AccountData accountData2 = mAccountDataRef.get();
					final boolean enableTcpTls = Settings.get(mContextRef.get()).getBool(ESetting.EnableTcpTlsTransport);
					final int transportType = getTransportType(accountData);
					final boolean isDisableOverrideDomain = !accountData.getBool(EAccountSetting.VerifyTlsCert);
					final String json = PublicPushUtils.buildJsonSubscribeRequest(accountData2, mInstanceId,  mApplicationId, mPushToken, enableTcpTls, transportType, isDisableOverrideDomain);
					final PublicPushUtils.PostResponse res2 = PublicPushUtils.post(servingClusterURL, mAuthorization, json, Settings.get(mContextRef.get()));
					final int statusCode2 = res2.responseCode;
					// A failed subscribe on the new cluster returns its raw response code, leaving
					// the new URL stored.
					if( statusCode2 != 200) {
						return statusCode2;
					}					
				}
			} else {
				accountData.set(EAccountSetting.ServingClusterUrl, "");
				// Re-sets the current state only to report the error; through the override below,
				// a RegistrationFailed state also restarts the retry timer.
				setState(getState(), new RegistrationChannelError(getChannel(), res.responseCode, PublicPushUtils.getErrorString(res.responseCode)), reason);
				return 400;
			}
		}
		return 200;
	}

	/**
	 * Maps the account's SIP transport to the number the subscribe request expects: TCP gives 3,
	 * TLS gives 4, and UDP or any other value falls through to 2. A null account gives -1.
	 */
	private int getTransportType(AccountData accountData) {

		if( accountData != null) {
			switch((ESipTransportType) accountData.getEnum(EAccountSetting.SipTransport, ESipTransportType.class)) {
				case TCP:
					return 3;
				case TLS:
					return 4;
				case UDP:
					;
				default:
					return 2;
			}
		}
		return -1;
	}

	// Returns the string resource id of the first validation error, or -1 if the settings are valid
	private int validatePushSettings()
	{ 
		// Checks are reported in a fixed priority: incoming calls disabled, then TCP/TLS transport
		// while the global TCP/TLS switch is off, then IPv6 on either network, then a private IPv4
		// server. For example, with incoming calls off and IPv6 on, only the incoming-calls
		// message is returned.
		boolean error_private4 = false;
		final boolean pushServerInLAN = Settings.get(mContextRef.get()).getBool(ESetting.PushServerInLAN);

		// The private IPv4 check is skipped when the push server is marked as being in the LAN.
		if ( !pushServerInLAN ) {
			String domainBuf = mAccountDataRef.get().getStr(EAccountSetting.Domain);
			String proxyBuf = mAccountDataRef.get().getStr(EAccountSetting.SipProxy);
			// The address checked is SipProxy, else OutProxy, else Domain when neither proxy is
			// set.
			if(TextUtils.isEmpty(proxyBuf))
				proxyBuf = mAccountDataRef.get().getStr(EAccountSetting.OutProxy);

			if (!TextUtils.isEmpty(proxyBuf)) {
				error_private4 = Validator.isPrivateIpv4(proxyBuf);
			} else {
				error_private4 = Validator.isPrivateIpv4(domainBuf);
			}
		}
		else {
			error_private4 = false;
		}

		EIpVersionType wifiIPVersion = mAccountDataRef.get().getEnum(EAccountSetting.IpVersionTypeWifi, EIpVersionType.class);
		EIpVersionType mobileIPVersion = mAccountDataRef.get().getEnum(EAccountSetting.IpVersionTypeMobile, EIpVersionType.class);

		boolean error_ipv6 =  (wifiIPVersion == EIpVersionType.IPv6 || mobileIPVersion == EIpVersionType.IPv6);

		ESipTransportType sipTransport = mAccountDataRef.get().getEnum(EAccountSetting.SipTransport, ESipTransportType.class);

		// UDP and AUTO are always accepted; other transports are rejected only while the global
		// EnableTcpTlsTransport setting is false.
		boolean error_transportType = !Settings.get(mContextRef.get()).getBool(ESetting.EnableTcpTlsTransport) && (sipTransport != ESipTransportType.UDP && sipTransport != ESipTransportType.AUTO);

		boolean error_incomingDisabled = !mAccountDataRef.get().getBool(EAccountSetting.AllowIncomingCalls);

		int errStr;

		if(error_incomingDisabled)
		{
			errStr = R.string.tIncomingCallsDisabledNotSupportededForPush;
		}
		else if (error_transportType)
		{
			errStr = R.string.tBriaPushServiceCurrentlySupportsUDPTransportOnly;
		}
		else if (error_ipv6)
		{
			errStr = R.string.tBriaPushServiceCurrentlyDoesNotSupportIPv6SIPServers;
		}
		else if (error_private4)
		{
			errStr = R.string.tPrivateIPv4AddressNotSupportForPushDomain;
		}
		else
		{
			errStr = -1;
		}
		return errStr;
	}

	/**
	 * Fires once, on the Timer's own thread, and re-registers only if the channel is still
	 * RegistrationFailed when it runs.
	 */
	private class SubscribeRetryTimerTask extends TimerTask
	{

		@Override
		public void run() {
			if(getState() == EPublicPushRegistrationState.RegistrationFailed) {
				register(new RegistrationRequestContext(new RegistrationRequestContext.Origin("SubscribeRetryTimer")));
			}
		}
		
	}

	private void startSubscribeRetryTimer() {
		// Cancelling first ensures at most one pending retry; each start creates a new daemon
		// Timer thread.
		cancelSubscribeRetryTimer();
		mSubscribeRetryTimer = new Timer(true);
		mSubscribeRetryTimer.schedule(new SubscribeRetryTimerTask(), SUBSCRIBE_RETRY_DELAY_MS);
		AccountsLog.i(TAG, "123qwe startSubscribeRetryTimer - delay: " + SUBSCRIBE_RETRY_DELAY_MS);
	}

	private void cancelSubscribeRetryTimer() {		
		if(mSubscribeRetryTimer != null) {
			mSubscribeRetryTimer.cancel();
			mSubscribeRetryTimer = null;
			AccountsLog.i(TAG, "123qwe cancelSubscribeRetryTimer");
		}
	}

	/**
	 * After the base class records the state, RegistrationFailed either waits for connectivity
	 * through the weak network observer or, when a network exists, schedules the 5-minute retry.
	 * Any other state cancels only the timer; an attached observer stays until a connection fires
	 * it.
	 */
	@Override
	protected void setState(@NotNull IRegistrationChannelState state, IRegistrationChannelError error, RegistrationRequestContext context)
	{
		super.setState(state, error, context);
		if(state == EPublicPushRegistrationState.RegistrationFailed) {
			if( BriaGraph.INSTANCE.getNetworkModule().getConnectionType() == INetworkObserver.ENetworkType.NONE) {
				BriaGraph.INSTANCE.getNetworkModule().attachWeakObserver(mNetworkObserver);
			}
			else {
				startSubscribeRetryTimer();
			}
		}
		else {
			cancelSubscribeRetryTimer();
		}
	}

}
