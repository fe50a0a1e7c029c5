/*
 * Keeps one SDK SIP account per channel in mSdkAccount and reports its life as channel states
 * through setState. Calls must come in order: until createAction has run, a register fails at once
 * and an unregister just reports Unregistered. A status event is not handled where it arrives; the
 * handler only checks that it belongs to the current account and queues it, and stateChangeAction
 * maps it later. Subclasses change the SDK settings through mapAccountSettings and the reported
 * states through channelState.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.sip;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.RegistrationRequestContext;
import com.lanvino.common.controller.accounts.core.registration.actions.RegistrationAction;
import com.lanvino.common.controller.accounts.core.registration.actions.StateChangeRegistrationAction;
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ChannelUtils;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelObserver;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.accounts.core.registration.channels.RegistrationChannelError;
import com.lanvino.common.controller.accounts.core.utils.AccountsLog;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.NetworkModule;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipAccountApi;
import com.rendator.sdk.SipConversationApi;
import com.rendator.sdk.android.SipPhoneAndroid;
import com.rendator.sdk.handler.SipAccountHandler;
import com.rendator.sdk.pb.Account;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The SIP registration of an account through an SDK SIP account. Create makes the SDK account from
 * the account's settings, register enables it and unregister disables it; the SDK reports the
 * outcome through status events, which are queued on the registration thread and become this
 * channel's states.
 */
public class SipRegistrationChannelImpl extends AbstractRegistrationChannel {

	private static final String TAG = "SipRegistrationChannelImpl";
	/**
	 * Key under which the raw SDK event travels in the action's data map from the handler to
	 * stateChangeAction; both sides must use this same key.
	 */
	private static final String SDK_MSG_KEY = "sdk_message";

	/**
	 * The global settings the SDK account and its conversations are made from.
	 */
	public static final Set<ESetting> GlobalSettings = EnumSet.of(
			ESetting.Qos, ESetting.QosSipDscpValue,
			ESetting.SIPPortStart, ESetting.SIPPortEnd,
			ESetting.SipCustomHeaders, ESetting.SipUserAgent, ESetting.SipUserAgentPrefix,
			ESetting.EncodeHashInUri, ESetting.PreferPAssertedIdentity, ESetting.EnableRegEventDeregistration,
			ESetting.FeatureTsmTunnel,
			ESetting.IncludePAssertedIdentity, ESetting.IncludePPreferredIdentity,
			ESetting.RTPPortAudioStart, ESetting.RTPPortAudioEnd, ESetting.RTPPortVideoStart, ESetting.RTPPortVideoEnd
	);

	/**
	 * Null before createAction and after removeSdkAccount. The handler compares event handles
	 * against this field to drop events of any other account.
	 */
	private SipAccount mSdkAccount;
	/**
	 * Set only when a registered event arrives and cleared together with the SDK account, so
	 * getData leaves the transport out until the first successful registration.
	 */
	private ESipTransportType mActualTransport;

	/**
	 * The start state is Unregistered rather than Created, and it goes through channelState, so a
	 * subclass such as the tunnel channel starts in its own matching constant.
	 */
	public SipRegistrationChannelImpl(@NonNull Context context, @NonNull SipPhoneAndroid sipPhone, @NonNull AccountData accountData,
									  @NonNull IRegistrationChannelObserver observer, String id) {
		super(context, sipPhone, accountData, observer, id);
		// A new channel has no SDK account yet.
		mState = channelState(ESipRegistrationState.Unregistered);
	}

	@Override
	public ERegistrationChannel getChannel() {
		return ERegistrationChannel.Sip;
	}

	@Override
	@NonNull
	public Map<ERegistrationChannelData, Object> getData() {
		Map<ERegistrationChannelData, Object> data = super.getData();
		// The SdkAccount entry is always put, even as null before createAction, while the
		// transport entry is added only once it is known.
		data.put(ERegistrationChannelData.SdkAccount, mSdkAccount);
		if (mActualTransport != null)
			data.put(ERegistrationChannelData.ActualSipTransportType, mActualTransport);
		return data;
	}

	@Override
	@NonNull
	public Set<EAccountSetting> getAccountSettings() {
		// A new EnumSet is built on every call, so a caller may change the returned set without
		// touching this channel.
		return EnumSet.of(
				EAccountSetting.UserName, EAccountSetting.AuthName, EAccountSetting.Password, EAccountSetting.DisplayName,
				EAccountSetting.Domain, EAccountSetting.OutProxy, EAccountSetting.AuthRealm, EAccountSetting.AlwaysRouteViaOutboundProxy,
				EAccountSetting.AllowIncomingCalls, EAccountSetting.SipTransport, EAccountSetting.SSlTransport, EAccountSetting.VerifyTlsCert,
				EAccountSetting.RegInterval, EAccountSetting.RegIntervalMobile, EAccountSetting.KeepAliveWifi, EAccountSetting.KeepAlive3G,
				EAccountSetting.RPortWifi, EAccountSetting.RPortMobile, EAccountSetting.ConnectionReuseWifi, EAccountSetting.ConnectionReuseMobile,
				EAccountSetting.IpVersionTypeWifi, EAccountSetting.IpVersionTypeMobile, EAccountSetting.EnableNat64SupportWifi, EAccountSetting.EnableNat64SupportMobile,
				EAccountSetting.PassiveSessionTimer, EAccountSetting.UseRinstance, EAccountSetting.UseInstanceId, EAccountSetting.EnableIMS,
				EAccountSetting.CustomDns1, EAccountSetting.CustomDns2, EAccountSetting.CustomDns3, EAccountSetting.CustomDns4,
				EAccountSetting.CapabilityList, EAccountSetting.CertPublicKeysRequired, EAccountSetting.CertPublicKeysAccepted,
				EAccountSetting.MTLSClientPrivateKeyPEM, EAccountSetting.MTLSClientCertificatePEM, EAccountSetting.UseMethodParamInReferTo,
				EAccountSetting.UseTsmAcc, EAccountSetting.TsmSrvAcc, EAccountSetting.TsmTransportAcc, EAccountSetting.TscfMediaTransportAcc,
				EAccountSetting.TscfMediaRedundancyFactorAcc, EAccountSetting.TscfUseNagleAcc, EAccountSetting.TscfMediaUseBalancingAcc
		);
	}

	@Override
	@NonNull
	public Set<ESetting> getGlobalSettings() {
		return GlobalSettings;
	}

	/**
	 * One handler instance serves the whole channel, so it can be added to each new SDK account
	 * and removed again by the same reference in removeSdkAccount.
	 */
	private final SipAccountHandler mSipAccountHandler = new SipAccountHandler.SipAccountHandlerAdapter() {
		@Override
		public void onSipAccountStatusChangedEvent(SipAccount sipAccount, Account.AccountEvents.AccountStatusChangedEvent event) {
			AccountsLog.d(TAG, "onSipAccountStatusChangedEvent - status: " + ChannelUtils.getSdkAccountStatusStr(event.getAccountStatus())
					+ " reason: " + ChannelUtils.getSdkAccountReasonStr(event.getAccountReason()) + " handle: " + sipAccount.handle());

			// Events of an SDK account this channel no longer has are dropped.
			if (mSdkAccount == null || mSdkAccount.handle() != sipAccount.handle())
				return;

			// The event is wrapped as a state change action keyed by SDK_MSG_KEY and tagged with
			// an SDKCallback origin, so stateChangeAction can find it and observers can tell it
			// from a user request.
			Map<String, Object> data = new HashMap<>();
			data.put(SDK_MSG_KEY, event);
			mRegistrationThread.put(new StateChangeRegistrationAction(data, new RegistrationRequestContext(new RegistrationRequestContext.Origin("SDKCallback"))));
		}
	};

	@Override
	protected void createAction(@NonNull RegistrationAction action) {
		Context context = mContextRef.get();
		AccountData accountData = mAccountDataRef.get();
		SipPhoneAndroid sipPhone = mSipPhoneAndroidRef.get();
		// If any of the three references has come back empty, the create is dropped with only a
		// log, and the state and any old SDK account stay as they were.
		if (context == null || accountData == null || sipPhone == null) {
			AccountsLog.w(TAG, "createAction - account is gone");
			return;
		}
		// A second create replaces the SDK account.
		if (mSdkAccount != null)
			removeSdkAccount(sipPhone);

		AccountsLog.d(TAG, "Creating SIP account " + accountData.getStr(EAccountSetting.AccountName));

		// The Wi-Fi and VPN state is read once, at create time, and passed to the settings
		// mapping. A later network change reaches the SDK account only through another
		// createAction.
		NetworkModule networkModule = BriaGraph.INSTANCE.getNetworkModule();
		boolean wifi = networkModule.isWifiConnected();
		boolean vpn = networkModule.getVpnNetworkInterface(false) != null;
		Settings settings = Settings.get(context);

		// mapAccountSettings is the subclass hook: the tunnel channel adds its tunnel config there
		// before the SDK account is made from the result.
		Account.AccountSettings accountSettings = mapAccountSettings(context, accountData, settings, wifi);

		mSdkAccount = SipAccountApi.get(sipPhone).newAccount(accountSettings);
		// The handler comes first so no status event of the new account is missed.
		mSdkAccount.addHandler(mSipAccountHandler);
		SipConversationApi.get(mSdkAccount).setDefaultSettings(ChannelUtils.mapConversationSettings(accountData, settings, wifi, vpn));
		mSdkAccount.applySettings();

		// Created counts as coarse Unregistered, because the account exists but is not enabled;
		// registerAction must follow to enable it.
		setState(channelState(ESipRegistrationState.Created), null, action.getRequestContext());
	}

	@Override
	protected void deleteAction(@NonNull RegistrationAction action) {
		// Without an SDK account a delete does nothing and reports no state, so repeated deletes
		// are no-ops.
		if (mSdkAccount == null)
			return;
		// Deleted is told while the SDK account still exists, so observers can let go of it.
		setState(channelState(ESipRegistrationState.Deleted), null, action.getRequestContext());
		// If the phone reference has been cleared, removeSdkAccount only detaches the handler and
		// clears the fields, without asking the SDK to remove the account.
		removeSdkAccount(mSipPhoneAndroidRef.get());
	}

	/**
	 * The SDK settings of the account; the password goes in as the shared secret.
	 */
	protected Account.AccountSettings mapAccountSettings(Context context, AccountData accountData, Settings settings, boolean wifi) {
		// The tunnel subclass calls the same mapping with the last flag set to true and then adds
		// its tunnel config, so a change here does not carry over to it.
		return ChannelUtils.mapSipAccountSettings(context, accountData, settings, wifi, false, null,
				accountData.getStr(EAccountSetting.Password), false);
	}

	/**
	 * The state of this channel for a SIP state.
	 */
	protected IRegistrationChannelState channelState(ESipRegistrationState state) {
		// Returns the state unchanged here. Every setState in this class goes through this method,
		// the constructor's included, so one override changes every state the channel reports.
		return state;
	}

	private void removeSdkAccount(SipPhoneAndroid sipPhone) {
		// The handler is detached first, so the old account's later events do not reach it; even
		// if one did, the handle check would drop it once mSdkAccount is null.
		mSdkAccount.removeHandler(mSipAccountHandler);
		if (sipPhone != null)
			SipAccountApi.get(sipPhone).removeAccount(mSdkAccount);
		mSdkAccount = null;
		mActualTransport = null;
	}

	@Override
	protected void registerAction(@NonNull RegistrationAction action) {
		if (mSdkAccount == null) {
			// A register before create fails at once with code -1 instead of waiting for the SDK.
			setState(channelState(ESipRegistrationState.RegistrationFailed), new RegistrationChannelError(getChannel(), -1, "SIP account not created"), action.getRequestContext());
			return;
		}
		AccountsLog.d(TAG, "Registering SIP account " + mAccountDataRef.get().getStr(EAccountSetting.AccountName));
		// Registering is reported before enable, so the state is already set when the SDK's event
		// comes back. If the state is still Registering when stateChangeTimeout runs, it becomes
		// RegistrationFailed.
		setState(channelState(ESipRegistrationState.Registering), null, action.getRequestContext());
		mSdkAccount.enable();
	}

	@Override
	protected void unregisterAction(@NonNull RegistrationAction action) {
		if (mSdkAccount == null) {
			// With no SDK account there is nothing to disable, so the channel reports Unregistered
			// straight away and no SDK event follows.
			setState(channelState(ESipRegistrationState.Unregistered), null, action.getRequestContext());
			return;
		}
		setState(channelState(ESipRegistrationState.Unregistering), null, action.getRequestContext());
		mSdkAccount.disable();
	}

	@Override
	protected void stateChangeAction(@NonNull RegistrationAction action) {
		// This expects the StateChangeRegistrationAction built by mSipAccountHandler, whose data
		// holds the SDK event under SDK_MSG_KEY.
		Account.AccountEvents.AccountStatusChangedEvent event =
				(Account.AccountEvents.AccountStatusChangedEvent) ((StateChangeRegistrationAction) action).getData().get(SDK_MSG_KEY);

		// ChannelUtils turns the SDK status and reason into one SIP state, which channelState may
		// then map again for a subclass.
		ESipRegistrationState state = ChannelUtils.mapSdkStateToSipChannelState(event.getAccountStatus(), event.getAccountReason());

		// The transport is read only on success, so after a later failure or unregistration
		// getData still shows the last successful transport until the SDK account is removed.
		if (state == ESipRegistrationState.Registered || state == ESipRegistrationState.RegisteredOutboundOnly)
			mActualTransport = ESipTransportType.mapFromSdkValue(event.getTransportType());

		// A failure carries the SDK's reason as its code and text.
		RegistrationChannelError error = state == ESipRegistrationState.RegistrationFailed
				? new RegistrationChannelError(getChannel(), event.getAccountReason(), ChannelUtils.getSdkAccountReasonStr(event.getAccountReason()))
				: null;
		// Only RegistrationFailed carries an error: an SDK reason r gives an error with code r and
		// the text ChannelUtils gives for r. Every other state is set with a null error.
		setState(channelState(state), error, action.getRequestContext());
	}

	/**
	 * Registering that takes too long fails; unregistering that takes too long ends unregistered.
	 */
	@Override
	protected void stateChangeTimeout() {
		RegistrationRequestContext requestContext = new RegistrationRequestContext(new RegistrationRequestContext.Origin("StateChangeTimeout"));
		// Only the coarse state is checked, so every SIP state that maps to Registering or
		// Unregistering is covered, and in any other state the timeout does nothing. Both timeouts
		// use code 1, while a register without an SDK account uses -1.
		if (mState.getState() == ERegistrationState.Registering) {
			setState(channelState(ESipRegistrationState.RegistrationFailed), new RegistrationChannelError(getChannel(), 1, "Internal timeout, register is taking too long"), requestContext);
		} else if (mState.getState() == ERegistrationState.Unregistering) {
			setState(channelState(ESipRegistrationState.Unregistered), new RegistrationChannelError(getChannel(), 1, "Internal timeout, un-register is taking too long"), requestContext);
		}
	}
}
