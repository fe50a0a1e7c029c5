/*
 * Reuses the whole SIP channel and changes two hooks: mapAccountSettings adds a tunnel config to
 * the SDK settings, and channelState reports tunnel states instead of SIP ones. The URL, session
 * id and test flag are plain fields read when createAction runs, so the setters must be called
 * before create. A later change reaches the SDK only through another create.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.stretto_tunnel;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.registration.actions.RegistrationAction;
import com.lanvino.common.controller.accounts.core.registration.channels.ChannelUtils;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelObserver;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.sip.SipRegistrationChannelImpl;
import com.lanvino.common.controller.accounts.core.utils.AccountsLog;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.rendator.sdk.android.SipPhoneAndroid;
import com.rendator.sdk.pb.Account;

/**
 * A SIP registration through the Stretto tunnel the push server opened for one call session (or
 * for a push test). It is the SIP channel with the account's SDK settings sent through the
 * tunnel; there is one such channel per session id.
 */
public class StrettoTunnelRegistrationChannelImpl extends SipRegistrationChannelImpl {

	private static final String TAG = "StrettoTunnelRegistrationChannelImpl";
	/** Stretto tunnel type of the SDK tunnel configuration. */
	private static final int TUNNEL_TYPE_STRETTO = 1;

	/**
	 * Null until its setter is called; mapAccountSettings passes the URL and the session id to the
	 * tunnel config without any check.
	 */
	private String mStrettoTunnelUrl;
	private String mSessionId;
	private boolean mTestTunnel;

	public StrettoTunnelRegistrationChannelImpl(@NonNull Context context, @NonNull SipPhoneAndroid sipPhone, @NonNull AccountData accountData,
												@NonNull IRegistrationChannelObserver observer, String id) {
		super(context, sipPhone, accountData, observer, id);
	}

	public void setStrettoTunnelUrl(String url) {
		mStrettoTunnelUrl = url;
	}

	public void setSessionId(String sessionId) {
		mSessionId = sessionId;
	}

	/**
	 * A test tunnel only proves the push path works; it takes no call.
	 */
	public void setTestTunnel(boolean testTunnel) {
		mTestTunnel = testTunnel;
	}

	@Override
	protected void createAction(@NonNull RegistrationAction action) {
		AccountsLog.d(TAG, "createAction - " + (mTestTunnel ? "test tunnel " : "tunnel ") + mSessionId);
		// Only adds a log line. The SIP create does all the work, including the call to the
		// mapAccountSettings override below.
		super.createAction(action);
	}

	@Override
	public ERegistrationChannel getChannel() {
		return ERegistrationChannel.StrettoTunnel;
	}

	@Override
	protected Account.AccountSettings mapAccountSettings(Context context, AccountData accountData, Settings settings, boolean wifi) {
		// This is the SIP channel's mapping with the last flag set to true. The tunnel config is
		// then set on the same object before it goes back to createAction.
		Account.AccountSettings accountSettings = ChannelUtils.mapSipAccountSettings(context, accountData, settings, wifi, false, null,
				accountData.getStr(EAccountSetting.Password), true);
		accountSettings.setTunnelConfig(new Account.TunnelConfig()
				.setUseTunnel(true)
				.setTunnelType(TUNNEL_TYPE_STRETTO)
				.setServer(mStrettoTunnelUrl)
				.setStrettoTunnelSessionID(mSessionId));
		return accountSettings;
	}

	/**
	 * The tunnel states follow the SIP ones; registered outbound only counts as registered and an
	 * unregistration by the server as unregistered.
	 */
	@Override
	protected IRegistrationChannelState channelState(ESipRegistrationState state) {
		// The two SIP states with no tunnel twin are mapped by hand, and every other state goes by
		// name. A SIP state added without a same-named tunnel constant would make valueOf throw
		// IllegalArgumentException.
		switch (state) {
			case RegisteredOutboundOnly:
				return EStrettoTunnelRegistrationState.Registered;
			case UnregisteredByRegevent:
				return EStrettoTunnelRegistrationState.Unregistered;
			default:
				return EStrettoTunnelRegistrationState.valueOf(state.name());
		}
	}
}
