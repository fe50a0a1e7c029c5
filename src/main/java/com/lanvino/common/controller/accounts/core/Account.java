/*
 * Account wraps an AccountData settings store and, once initRegistration has run, an
 * AbstractRegistrationManager that tracks registration state per channel. Nearly every query first
 * checks whether the registration manager exists. When it does not, the query logs and returns a
 * fallback such as Unregistered, an empty list, null or false; channel-state queries instead
 * return the state cached in AccountData. An inner observer forwards manager events to the
 * IAccountObserver and refreshes that cache on every channel change. All ISettingsReader reads
 * delegate to AccountData, and an account built without an ESetting reports itself as temporary.
 */
package com.lanvino.common.controller.accounts.core;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.accounts.IPushTestListener;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager.RegistrationChannelId;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.IRegistrationManagerObserver;
import com.lanvino.common.controller.accounts.core.registration.RegistrationManagerFactory;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelError;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.accounts.core.registration.channels.public_push.EPublicPushRegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.remote_sync.ERemoteSyncRegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp.EXmppRegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.xmpp_jsonproxy.EXmppProxyRegistrationState;
import com.lanvino.common.controller.accounts.core.utils.AccountsLog;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.Variant;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.xmpp.XmppAccountSdkObjects;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.XmppAccount;
import com.rendator.sdk.android.SipPhoneAndroid;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One registered or temporary account. Registration-dependent answers come from the manager, while
 * setting values always come from AccountData.
 */
public class Account implements ISettingsReader<EAccountSetting> {

	private static final String TAG = "Account";

	/**
	 * Account-level error set through setError. When present, getError returns it ahead of any
	 * error the registration manager reports.
	 */
	private IAccountError mError;
	/**
	 * Stays null until initRegistration runs, so every method that uses it checks for null first.
	 */
	private AbstractRegistrationManager mRegistrationManager;
	/**
	 * Held weakly so the account does not keep the Context alive; get() may therefore yield null
	 * by the time initRegistration passes it on.
	 */
	private WeakReference<Context> mContextRef;
	/**
	 * Null only for accounts built by the template-only constructor, which is exactly what
	 * isTemporary tests.
	 */
	private ESetting mSetting;
	private String mSettingOwner;
	private AccountData mAccountData;
	/**
	 * Assigned in initRegistration. The inner observer calls it without a null check, so manager
	 * callbacks depend on that assignment.
	 */
	private IAccountObserver mObserver;

	/**
	 * Adapter handed to the registration manager. Each callback passes Account.this so the outer
	 * observer knows which account changed.
	 */
	private IRegistrationManagerObserver mRegistrationManagerObserver = new IRegistrationManagerObserver() {
		@Override
		public void onStateChanged(@NonNull ERegistrationState state) {
			mObserver.onStateChanged(Account.this, state);
		}

		@Override
		public void onChannelStateChanged(@NonNull RegistrationChannelId channelId,
										  @NonNull IRegistrationChannelState channelState) {
			// Copies the manager's full channel-state map into AccountData before notifying. This
			// keeps the stored states current for getChannelState's fallback path.
			mAccountData.setRegistrationState(mRegistrationManager.getChannelStates());
			mObserver.onChannelStateChanged(Account.this, channelId, channelState);
		}

		@Override
		public void onUpdateRequested(Set<EAccountSetting> updatedSettings) {
			mObserver.onUpdateRequested(Account.this, updatedSettings);
		}
	};

	/**
	 * Shared base for the two package constructors that bind the account to a setting and owner;
	 * each then supplies its own AccountData.
	 */
	private Account(@NonNull Context context, @NonNull ESetting sett, @NonNull String settOwner) {
		mContextRef = new WeakReference<>(context);
		mSetting = sett;
		mSettingOwner = settOwner;
	}

	Account(@NonNull Context context, @NonNull ESetting sett, @NonNull String settOwner, @NonNull AccountData accountData) {
		this(context, sett, settOwner);
		mAccountData = accountData;
	}

	Account(@NonNull Context context, @NonNull ESetting sett, @NonNull String settOwner, @NonNull AccountTemplate accountTemplate) {
		this(context, sett, settOwner);
		mAccountData = new AccountData(accountTemplate);
	}

	/**
	 * Leaves mSetting and mSettingOwner null, so accounts made this way report isTemporary() as
	 * true.
	 */
	Account(@NonNull Context context, @NonNull AccountTemplate accountTemplate) {
		mContextRef = new WeakReference<>(context);
		mAccountData = new AccountData(accountTemplate);
	}

	public boolean isTemporary() {
		return mSetting == null;
	}

	ESetting getSetting() {
		return mSetting;
	}

	String getSettingOwner() {
		return mSettingOwner;
	}

	/**
	 * mObserver is set before the manager is created, so any callback the manager fires during
	 * creation already has an observer to reach.
	 */
	void initRegistration(@NonNull SipPhoneAndroid sipPhone, @NonNull IAccountObserver observer, boolean isAppInBackground) {
		mObserver = observer;
		mRegistrationManager = RegistrationManagerFactory.createInstance(mContextRef.get(), sipPhone, mRegistrationManagerObserver, mAccountData, isAppInBackground);
	}

	AbstractRegistrationManager getRegistrationManager() {
		return  mRegistrationManager;
	}

	/**
	 * Before initRegistration, an account always reads as Unregistered.
	 */
	public ERegistrationState getState() {
		if(mRegistrationManager != null) {
			return mRegistrationManager.getState();
		} else {
			AccountsLog.w(TAG, "getState - registration not initialized");
			return ERegistrationState.Unregistered;
		}
	}

	@NonNull
	public String getStateString() {
		if(mRegistrationManager != null) {
			// Appends "channel: state, " for every entry, keeping the trailing separator. Two
			// channels give "Sip: A, Xmpp: B, ", and no channels give an empty string.
			String text = "";
			for(Map.Entry<ERegistrationChannel, IRegistrationChannelState> channelEntry : mRegistrationManager.getChannelStates().entrySet()) {
				ERegistrationChannel id = channelEntry.getKey();
				IRegistrationChannelState state = channelEntry.getValue();
				text += id + ": " + state + ", ";
			}
			return text;
		} else {
			// Returns a diagnostic message rather than a state listing, which is how the method
			// still meets its NonNull contract.
			return "getStateString - registration not initialized";
		}
	}

	@NonNull
	public IRegistrationChannelState getChannelState(@NonNull ERegistrationChannel channel) {
		// Resolution order is the manager's state, then the state stored in AccountData, then the
		// channel's default. The final null check also covers the manager returning null for a
		// channel it does not hold, so the result is never null.
		IRegistrationChannelState channelState;
		if(mRegistrationManager != null) {
			channelState = mRegistrationManager.getChannelState(channel);
		} else {
			channelState = mAccountData.getRegistrationState().get(channel);
			if(channelState != null) {
				AccountsLog.i(TAG, "getChannelState - registration not initialized, returning stored state");
			} else {
				AccountsLog.w(TAG, "getChannelState - registration not initialized, returning default state");
				channelState = channel.getDefaultState();
			}
		}
		if(channelState == null) {
			return channel.getDefaultState();
		} else {
			return channelState;
		}
	}

	@NonNull
	public IRegistrationChannelState getChannelState(ERegistrationChannel channel, String id) {
		IRegistrationChannelState channelState;
		if(mRegistrationManager != null) {
			channelState = mRegistrationManager.getChannelState(channel, id);
		} else {
			channelState = mAccountData.getRegistrationState().get(channel);
			if(channelState != null) {
				AccountsLog.i(TAG, "getChannelState - registration not initialized, returning stored state");
			} else {
				AccountsLog.w(TAG, "getChannelState - registration not initialized, returning default state");
				channelState = channel.getDefaultState();
			}
		}
		if(channelState == null) {
			return channel.getDefaultState();
		} else {
			return channelState;
		}
	}

	/**
	 * Unlike getChannelState, this does not substitute a default, so a null from the manager means
	 * the channel is absent. It is always false before initRegistration.
	 */
	public boolean channelExists(@NonNull ERegistrationChannel channel) {
		IRegistrationChannelState state = mRegistrationManager != null ? mRegistrationManager.getChannelState(channel) : null;
		return state != null;
	}

	public boolean channelExists(ERegistrationChannel channel, String id) {
		IRegistrationChannelState state = mRegistrationManager != null ? mRegistrationManager.getChannelState(channel, id) : null;
		return state != null;
	}

	@NonNull
	public List<RegistrationChannelId> getChannels() {
		if(mRegistrationManager != null) {
			return mRegistrationManager.getChannelIds();
		} else {
			AccountsLog.w(TAG, "getChannels - registration not initialized");
			return new ArrayList<>();
		}

	}

	/**
	 * True when the states the manager reports for the StrettoTunnel channel type include
	 * Registered. One registered tunnel among several is enough.
	 */
	public boolean isStrettoTunnelAccountEnabled() {
		if(mRegistrationManager != null) {
			return mRegistrationManager.getChannelStates(ERegistrationChannel.StrettoTunnel).contains(ERegistrationState.Registered);
		} else {
			AccountsLog.w(TAG, "isStrettoTunnelAccountEnabled - registration not initialized");
			return false;
		}
	}

	/**
	 * The account's own error wins; otherwise the manager's error is used; before initialisation
	 * with no own error, the result is null.
	 */
	public IAccountError getError() {
		if(mError != null) {
			return mError;
		} else if(mRegistrationManager != null) {
			return mRegistrationManager.getError();
		} else {
			return null;
		}
	}

	public boolean hasError() {
		return getError() != null;
	}

	/**
	 * Reads only the account-level error and ignores whatever the registration manager reports.
	 */
	IAccountError getErrorInternal() {
		return mError;
	}

	boolean hasErrorInternal() {
		return getErrorInternal() != null;
	}

	public void setError(IAccountError error) {
		mError = error;
	}

	public IRegistrationChannelError getError(ERegistrationChannel channel) {
		if(mRegistrationManager != null) {
			return mRegistrationManager.getError(channel);
		} else {
			AccountsLog.w(TAG, "getError - registration not initialized");
			return null;
		}
	}

	public IRegistrationChannelError getError(ERegistrationChannel channel, String id) {
		if(mRegistrationManager != null) {
			return mRegistrationManager.getError(channel, id);
		} else {
			AccountsLog.w(TAG, "getError - registration not initialized");
			return null;
		}
	}

	/**
	 * Lists the account-level error first, then one entry per channel with an error, in
	 * getChannels order. The list is empty when there are none or the manager does not exist.
	 */
	@NonNull
	public List<IAccountError> getAllErrors() {
		List<IAccountError> errors = new ArrayList<>();
		if(getErrorInternal() != null) {
			errors.add(getErrorInternal());
		}

		for(RegistrationChannelId channelId : getChannels()) {
			IRegistrationChannelError error = getError(channelId.getChannel(), channelId.getId());
			if(error != null) {
				errors.add(error);
			}
		}

		return errors;
	}

	public Map<ERegistrationChannelData, Object> getChannelData(ERegistrationChannel channel) {
		if(mRegistrationManager == null) {
			return null;
		} else {
			return mRegistrationManager.getChannelData(channel);
		}
	}

	public Map<ERegistrationChannelData, Object> getChannelData(ERegistrationChannel channel, String id) {
		if(mRegistrationManager == null) {
			return null;
		} else {
			return mRegistrationManager.getChannelData(channel, id);
		}
	}

	/**
	 * Priority is a registered SIP account, then a registered Stretto account, then any SIP
	 * account, then any Stretto account, else null.
	 */
	public SipAccount getSdkSipAccount() {
		if(mRegistrationManager == null) {
			return null;
		} else {
			// getChannelState never returns null, so the getState() call further down cannot fail
			// on this value.
			IRegistrationChannelState sipChannelState = getChannelState(ERegistrationChannel.Sip);

			SipAccount stdSipAcc = (SipAccount)getSdkAccount(ERegistrationChannel.Sip, "");

			// finding first Stretto registered or any Stretto account if no one is registered
			String idForChannelType;
			SipAccount strettoAccount = null;
			IRegistrationChannelState strettoState = null;
			List<String> ids = mRegistrationManager.getIdsForChannelType(ERegistrationChannel.StrettoTunnel);
			// The loop stops at the first Stretto id whose account is Registered; otherwise it
			// keeps the last id that had an account. With ids [a, b], a Unregistered and b
			// Registered, b is chosen. If both are Unregistered, b is still kept.
			for(Iterator<String> it = ids.iterator(); it.hasNext(); ) {
				idForChannelType = it.next();
				if(getSdkAccount(ERegistrationChannel.StrettoTunnel, idForChannelType) != null) {
					strettoState = getChannelState(ERegistrationChannel.StrettoTunnel, idForChannelType);
					strettoAccount = (SipAccount)getSdkAccount(ERegistrationChannel.StrettoTunnel, idForChannelType);
					if(strettoState.getState() == ERegistrationState.Registered) {
						break;
					}
				}
			}

			// giving priority to registered account
			if(stdSipAcc != null && sipChannelState.getState() == ERegistrationState.Registered) {
				return stdSipAcc;
			} else if(strettoAccount != null && strettoState.getState() == ERegistrationState.Registered){
				return  strettoAccount;
			} else if(stdSipAcc != null) {
				return stdSipAcc;
			} else if(strettoAccount != null){
				return strettoAccount;
			} else {
				return null;
			}
		}
	}

	@Nullable
	public XmppAccount getSdkXmppAccount() {
		if(mRegistrationManager == null) {
			return null;
		} else {
			// The plain Xmpp channel is checked first, and XmppProxy is used only when it holds no
			// SDK account.
			Object xmppAcc = mRegistrationManager.getChannelData(ERegistrationChannel.Xmpp, "").get(ERegistrationChannelData.SdkAccount);

			if(xmppAcc != null) {
				return (XmppAccount)xmppAcc;
			}
			xmppAcc = mRegistrationManager.getChannelData(ERegistrationChannel.XmppProxy, "").get(ERegistrationChannelData.SdkAccount);

			if(xmppAcc != null) {
				return (XmppAccount)xmppAcc;
			} else {
				return null;
			}
		}

	}

	@Nullable
	public XmppAccountSdkObjects getSdkXmppObjects() {
		if(mRegistrationManager == null) {
			return null;
		} else {
			// Same Xmpp-then-XmppProxy order as getSdkXmppAccount, but reading the stored SDK
			// objects entry instead of the account.
			Object objects = mRegistrationManager.getChannelData(ERegistrationChannel.Xmpp, "").get(ERegistrationChannelData.XmppSdkObjects);

			if(objects != null) {
				return (XmppAccountSdkObjects)objects;
			}
			objects = mRegistrationManager.getChannelData(ERegistrationChannel.XmppProxy, "").get(ERegistrationChannelData.XmppSdkObjects);

			if(objects != null) {
				return (XmppAccountSdkObjects)objects;
			} else {
				return null;
			}
		}

	}

	/**
	 * Compares state objects directly against each channel's Registered constant. Either the
	 * direct Xmpp channel or the proxy being registered is enough.
	 */
	public boolean canPerformXmppOperations() {
		return mRegistrationManager != null &&
				(mRegistrationManager.getChannelState(ERegistrationChannel.Xmpp) == EXmppRegistrationState.Registered ||
				 mRegistrationManager.getChannelState(ERegistrationChannel.XmppProxy) == EXmppProxyRegistrationState.Registered);
	}

	/**
	 * Returns null both when there is no manager (getChannelData gives null) and when the channel
	 * holds no SDK account.
	 */
	private Object getSdkAccount(ERegistrationChannel channel, String id) {
		Map<ERegistrationChannelData, Object> data = getChannelData(channel, id);
		return data != null ? data.get(ERegistrationChannelData.SdkAccount) : null;
	}



	public EAccountType getType(){
		return mAccountData.getType();
	}

	public int getId() {
		return mAccountData.getId();
	}

	public String getIdentifier() {
		return mAccountData.getIdentifier();
	}

	/**
	 * Returns short name built from it's global id.
	 * @return name "acc_id"
	 */
	@Deprecated
	public String getNickname() {
		// An id of 7 yields "acc_7".
		return "acc_" + getId();
	}

	public AccountData getData(){
		return mAccountData;
	}

	/**
	 * Copies only the settings from aData; this account keeps its own AccountData instance and
	 * stored registration states.
	 */
	void setData(AccountData aData){
		mAccountData.setAccountSettings(aData.getAccountSettings());
	}

	public boolean haveCall() {
		if(mRegistrationManager != null) {
			return mRegistrationManager.haveCall();
		} else {
			return false;
		}
	}

	public boolean isEnabled(){
		return getBool(EAccountSetting.Enabled);
	}

	/**
	 * Each account type is judged by one channel: SIP and XMPP need Registered, while SmsApi needs
	 * RemoteSync Connected. Any other type is never active.
	 */
	public boolean isActive() {
		if(getType() == EAccountType.Sip) {
			return getChannelState(ERegistrationChannel.Sip) == ESipRegistrationState.Registered;
		} else if(getType() == EAccountType.Xmpp) {
			return getChannelState(ERegistrationChannel.Xmpp) == EXmppRegistrationState.Registered;
		} else if(getType() == EAccountType.SmsApi) {
			return getChannelState(ERegistrationChannel.RemoteSync) == ERemoteSyncRegistrationState.Connected;
		} else {
			return false;
		}
	}

	/**
	 * Only SIP accounts can report push registration, and either the public or the legacy push
	 * channel being Registered counts.
	 */
	public boolean isPushRegistered(){
		if(getType() == EAccountType.Sip) {
			return getChannelState(ERegistrationChannel.PublicPush).getState() == ERegistrationState.Registered ||
					getChannelState(ERegistrationChannel.LegacyPush).getState() == ERegistrationState.Registered;
		} else if(getType() == EAccountType.Xmpp) {
			return false;
		} else if(getType() == EAccountType.SmsApi) {
			return false;
		} else {
			AccountsLog.w(TAG, "isPushRegistered - account type " + getType() + " is not handled");
			return false;
		}
	}

	public boolean testPush(IPushTestListener aPushTestListener) {
		// Get push state

		EPublicPushRegistrationState pushState;
		// With count starting at 10, the loop polls at most ten times at 200 ms each. That blocks
		// the calling thread for up to about two seconds.
		int count = 10;

		// get push account state, wait for 2 seconds for it to be updated into state machine
		do {
			try {
				// An interrupt only cuts this sleep short; polling continues with the next state
				// check.
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
			// The cast assumes the PublicPush channel's state, including its default, is an
			// EPublicPushRegistrationState.
			pushState = (EPublicPushRegistrationState) getChannelState(ERegistrationChannel.PublicPush);
		} while ( --count > 0 &&
				 (pushState == EPublicPushRegistrationState.Deleted ||
				  pushState == EPublicPushRegistrationState.CreationFailed ||
				  pushState == EPublicPushRegistrationState.RegistrationFailed));

		// The state is rechecked because the loop also ends when the attempts run out. In that
		// case a push state still in a failed state makes the test return false without starting.
		if (pushState == EPublicPushRegistrationState.Deleted ||
			pushState == EPublicPushRegistrationState.CreationFailed ||
			pushState == EPublicPushRegistrationState.RegistrationFailed) {
			AccountsLog.e(TAG, "Push account not created");
			return false;
		}

		// Even with a usable push state, there is no manager to start the test on before
		// initRegistration, so the result is false.
		if(mRegistrationManager != null) {
			mRegistrationManager.initiatePushTest(aPushTestListener);
		} else {
			return false;
		}

		// True means only that the test was started; its outcome arrives later through
		// aPushTestListener.
		return true;
	}




	// **** ISettingsReader implementation ****
	@Override
	public String getStr(@NonNull EAccountSetting code) {
		// Every ISettingsReader read below goes straight to AccountData, so values reflect the
		// latest settings copied in by setData.
		return mAccountData.getStr(code);
	}

	@Override
	public int getInt(@NonNull EAccountSetting code) {
		return mAccountData.getInt(code);
	}

	@Override
	public long getLong(@NonNull EAccountSetting code) {
		return mAccountData.getLong(code);
	}

	@Override
	public float getFloat(@NonNull EAccountSetting code) {
		return mAccountData.getFloat(code);
	}

	@Override
	public boolean getBool(@NonNull EAccountSetting code) {
		return mAccountData.getBool(code);
	}

	@Override
	public Variant getVar(@NonNull EAccountSetting code) {
		return mAccountData.getVar(code);
	}

	@Override
	public Variant getVar(@NonNull EAccountSetting code, Variant defVal) {
		return mAccountData.getVar(code, defVal);
	}

	@Override
	public <T extends Enum<?>> T getEnum(@NonNull EAccountSetting code, Type type) {
		return mAccountData.getEnum(code, type);
	}

	@Override
	public <T> T[] getArray(@NonNull EAccountSetting code, Type type) {
		return mAccountData.getArray(code, type);
	}

	@Override
	public <T> T[] getArray(@NonNull EAccountSetting code, T[] defVal) {
		return mAccountData.getArray(code, defVal);
	}

	@Override
	public <T> List<T> getList(@NonNull EAccountSetting code, Type type) {
		return mAccountData.getList(code, type);
	}

	@Override
	public <T> List<T> getList(@NonNull EAccountSetting code, List<T> defVal) {
		return mAccountData.getList(code, defVal);
	}

	@Override
	public <K, V> Map<K, V> getMap(@NonNull EAccountSetting code, Type keyType, Type valueType) {
		return mAccountData.getMap(code, keyType, valueType);
	}

	@Override
	public <K, V> Map<K, V> getMap(@NonNull EAccountSetting code, Map<K, V> defVal) {
		return mAccountData.getMap(code, defVal);
	}

	@Override
	public AbstractSettingValue getSettingValue(@NonNull EAccountSetting code) {
		return mAccountData.getSettingValue(code);
	}

	@Override
	public <T> T getObject(@NonNull EAccountSetting code, Class<T> type) {
		return mAccountData.getObject(code, type);
	}

}
