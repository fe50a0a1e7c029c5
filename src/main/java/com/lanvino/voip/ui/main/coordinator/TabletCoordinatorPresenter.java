/*
 * Drives the tablet main screen's account box, presence, mute and audio-output buttons by turning
 * account, presence and call state into presenter events. Listeners registered on subscribe
 * (accounts, own presence) and on create (calls API) only call back into this presenter, which
 * refreshes state and fires an event carrying the new data. Account and button refreshes go
 * through offloadLightWork, so the view receives results only as ACCOUNT_INFO_UPDATED,
 * MUTE_BUTTON_UPDATED and OUTPUT_BUTTON_UPDATED events. Other public methods answer the view
 * directly from the shared graph singletons.
 */
package com.lanvino.voip.ui.main.coordinator;

import android.Manifest;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver;
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.CallInfo.ECallState;
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter;
import com.lanvino.common.controller.phone.callsapi.ICallsApi;
import com.lanvino.common.controller.presence.OwnPresence;
import com.lanvino.common.controller.presence.OwnPresenceManager;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.voip.BriaSipGraph;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.EAudioOutput;
import com.lanvino.voip.ui.main.dialer.AccountInfo;
import com.lanvino.voip.ui.main.im.ImStatusChangePresenter;
import com.lanvino.voip.ui.main.settings.accountselect.AccountSelectScreen;

import java.util.EnumSet;
import java.util.Set;

public class TabletCoordinatorPresenter extends AbstractMainCoordinatorPresenter {

	/**
	 * Any registration state change of any account rebuilds the whole account box; channel-level
	 * changes are ignored here.
	 */
	private IAccountsStateObserver mAccountsStateObserver = new IAccountsStateObserver() {

		@Override
		public void onStateChanged(@NonNull Account acc, @NonNull ERegistrationState newState) {
			updateAccountInfo();
		}

		@Override
		public void onChannelStateChanged(@NonNull Account acc, @NonNull AbstractRegistrationManager.RegistrationChannelId channelId,
				@NonNull IRegistrationChannelState newState) {
		}
	};

	/**
	 * Adding, removing or editing accounts can change the primary account and the selection flag,
	 * so the account box is rebuilt.
	 */
	private IAccountsChangeObserver mAccountsChangeObserver = new IAccountsChangeObserver() {
		@Override
		public void onAccountsChanged(AccountsChangeInfo info) {
			updateAccountInfo();
		}
	};

	private OwnPresenceManager.IObserver mSelfPresenceUpdateObserver = new OwnPresenceManager.IObserver() {
		@Override
		public void onPresenceUpdate(OwnPresence oldPresence, OwnPresence newPresence) {
			firePresenterEvent(Events.PRESENCE_UPDATED);
		}
	};

	/**
	 * Forwards calls API callbacks: microphone and output changes go to the presenter's button
	 * updaters, and any change of active call or an ended call becomes ACTIVE_CALL_CHANGED.
	 */
	private CallsApiAdapter mCallsApiListener = new CallsApiAdapter() {
		@Override
		public void onInputChanged(boolean microphoneIsMuted) {
			TabletCoordinatorPresenter.this.onInputChanged(microphoneIsMuted);
		}

		@Override
		public void onOutputChanged(@NonNull EPhoneAudioOutput output) {
			TabletCoordinatorPresenter.this.onOutputChanged(output);
		}

		@Override
		public void onActiveCallChanged(@NonNull CallInfo activeCall) {
			firePresenterEvent(Events.ACTIVE_CALL_CHANGED);
		}

		@Override
		public void onCallEnded(@NonNull CallInfo call, boolean lastCall) {
			firePresenterEvent(Events.ACTIVE_CALL_CHANGED);
		}
	};

	private ISettingsReader<ESetting> getSettings() { return BriaGraph.INSTANCE.getSettings(); }

	private IAccounts getAccounts() {
		return BriaGraph.INSTANCE.getAccounts();
	}

	private ImStatusChangePresenter.EditabilityDecider getImStatusChangePresenterEditabilityDecider() {
		return BriaSipGraph.INSTANCE.getImStatusChangePresenterEditabilityDecider();
	}

	private OwnPresenceManager getOwnPresenceManager() {
        return BriaGraph.INSTANCE.getOwnPresenceManager();
	}

	private PhoneController getPhoneCtrl() {
        return BriaGraph.INSTANCE.getPhoneCtrl();
	}

	/**
	 * Account and presence observers live only while a view is subscribed; onUnsubscribe must
	 * detach the same three instances.
	 */
	@MainThread
	@Override
	protected void onSubscribe() {
		super.onSubscribe();
		getAccounts().attachStateObserver(mAccountsStateObserver);
		getAccounts().attachChangeObserver(mAccountsChangeObserver);
		getOwnPresenceManager().getObservable().attachWeakObserver(mSelfPresenceUpdateObserver);
	}

	@MainThread
	@Override
	protected void onUnsubscribe() {
		super.onUnsubscribe();
		getAccounts().detachChangeObserver(mAccountsChangeObserver);
		getAccounts().detachStateObserver(mAccountsStateObserver);
		getOwnPresenceManager().getObservable().detachObserver(mSelfPresenceUpdateObserver);
	}

	//
	// LIFECYCLE
	//

	@Override
	public void onCreate() {
		super.onCreate();
		getPhoneCtrl().getCallsApi().addListener(mCallsApiListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getPhoneCtrl().getCallsApi().removeListener(mCallsApiListener);
	}

	//
	// BUTTONS VISIBILITY
	//

	public boolean isVoiceMailVisible() {
		return !getSettings().getBool(ESetting.FeatureHideVoiceMailButton);
	}

	/**
	 * A tunnel-enabled account is shown as registered without consulting its SIP channel.
	 */
	private ERegistrationState getSipState(Account account) {
		if (account.isStrettoTunnelAccountEnabled()) {
			return ERegistrationState.Registered;
		}
		return account.getChannelState(ERegistrationChannel.Sip).getState();
	}

	/**
	 * Picks the push channel by account type: SIP prefers PublicPush over LegacyPush, XMPP uses
	 * XmppPush, and any account without a matching channel counts as Unregistered.
	 */
	private ERegistrationState getPushState(Account account) {
		ERegistrationState pushState;
		switch (account.getType()) {
			case Sip:
				if (account.channelExists(ERegistrationChannel.PublicPush)) {
					pushState = account.getChannelState(ERegistrationChannel.PublicPush).getState();
				} else if (account.channelExists(ERegistrationChannel.LegacyPush)) {
					pushState = account.getChannelState(ERegistrationChannel.LegacyPush).getState();
				} else {
					pushState = ERegistrationState.Unregistered;
				}
				break;
			case Xmpp:
				if (account.channelExists(ERegistrationChannel.XmppPush)) {
					pushState = account.getChannelState(ERegistrationChannel.XmppPush).getState();
				} else {
					pushState = ERegistrationState.Unregistered;
				}
				break;
			case SmsApi:
				pushState = ERegistrationState.Unregistered;
				break;
			default:
				pushState = ERegistrationState.Unregistered;
		}
		return pushState;
	}

	//
	// ACCOUNT INFO box
	//

	public void updateAccountInfo() {
		offloadLightWork(() -> {
			AccountInfo accountInfo = new AccountInfo();
			Account account;

			account = getAccounts().getPrimaryAccount();
			// With no primary account the name is empty and the text tells apart "no accounts at
			// all" from "accounts exist but primary is disabled"; no push icon is set in this
			// branch.
			if (account == null) {

				accountInfo.accountName = "";
				if (getAccounts().getAccounts().isEmpty()) {
					accountInfo.accountStatus = getString(R.string.tNoActiveAccount);
				} else {
					accountInfo.accountStatus = getString(R.string.tPrimaryAccountDisabled);
				}
				accountInfo.accountStatusIconResId = R.drawable.account_status_disabled;

			} else { // Primary account exists

				accountInfo.accountName = account.getStr(EAccountSetting.AccountName);

				ERegistrationState sipState = getSipState(account);
				ERegistrationState pushState = getPushState(account);

				// Maps the SIP state to icon and text: Unregistering and Unregistered both read as
				// disabled, Registering as trying, Registered as registered or outbound-only, and
				// every other state as failed.
				switch(sipState) {
					case Unregistering:
					case Unregistered:
						accountInfo.accountStatusIconResId = R.drawable.account_status_disabled;
						accountInfo.accountStatus = getString(R.string.tPrimaryAccountDisabled);
						break;
					case Registering:
						accountInfo.accountStatusIconResId = R.drawable.account_status_trying_to_register;
						accountInfo.accountStatus = getString(R.string.tPrimaryAccountTryingToRegister);
						break;
					case Registered:
						// Outbound-only keeps the outgoing icon, but the text is upgraded to
						// "registered" as soon as any active SIP account reports a full Registered
						// SIP channel.
						if (account.getChannelState(ERegistrationChannel.Sip) == ESipRegistrationState.RegisteredOutboundOnly) {
							accountInfo.accountStatusIconResId = R.drawable.account_status_registred_outgoing;
							accountInfo.accountStatus = getString(R.string.tPrimaryAccountRegisteredOutbound);
							for (Account acc : getAccounts().getAccounts(AccountsFilter.ACTIVE_SIP)) {
								if (acc.getChannelState(ERegistrationChannel.Sip) == ESipRegistrationState.Registered) {
									accountInfo.accountStatus = getString(R.string.tPrimaryAccountRegistered);
									break;
								}
							}
						} else {
							accountInfo.accountStatusIconResId = R.drawable.account_status_registred;
							accountInfo.accountStatus = getString(R.string.tPrimaryAccountRegistered);
						}
					    break;
					default: // everything else to handle here is an error
						accountInfo.accountStatusIconResId = R.drawable.account_status_registration_failed;
						accountInfo.accountStatus = getString(R.string.tPrimaryAccountRegistrationFailed);
				}

				if (TextUtils.isEmpty(getSettings().getStr(ESetting.PushServerUrl))) {
					accountInfo.accountPushIconResId = R.drawable.transparent;
				}

				// Push icon depends on the account being enabled with push notifications on; only
				// a RegistrationFailed push state shows the error icon, so Unregistered or
				// Registering push still shows the registered push icon.
				if (account.isEnabled() && account.getBool(EAccountSetting.UsePushNotifications)) {
					if (pushState == ERegistrationState.RegistrationFailed) {
						accountInfo.accountPushIconResId = R.drawable.account_status_error_push;
					} else {
						accountInfo.accountPushIconResId = R.drawable.account_status_registred_push;
					}
				} else {
					accountInfo.accountPushIconResId = R.drawable.account_status_disabled_push;
				}
			}

			// Selection needs more than one account overall and more than one enabled SIP account;
			// e.g. three accounts with one enabled SIP account gives false.
			accountInfo.isAccountSelectionPossible = false;
			if (getAccounts().getAccounts().size() > 1) {
				if (getAccounts().getAccounts(AccountsFilter.ENABLED_SIP).size() > 1) {
					accountInfo.isAccountSelectionPossible = true;
				}
			}

			firePresenterEvent(Events.ACCOUNT_INFO_UPDATED, accountInfo);
		});
	}

	//
	// PRESENCE BUTTON
	//

	public boolean isPresenceChangingPossible() {
		ImStatusChangePresenter.EditingIsPossible ret = getImStatusChangePresenterEditabilityDecider().canChangeAnything();
		switch(ret) {
			case Yes:
				return true;
			case No_AcccountMissing:
				Toast.makeText(getContext(), R.string.tPresenceCannotBeChanged, Toast.LENGTH_LONG).show();
				break;
			case No_FeatureMissing:
				break;
		}
		return false;
	}

	/**
	 * Returns 0 when the ImPresence setting is off, so callers must treat 0 as "no icon".
	 */
	public int getPresenceIcon() {
		return getSettings().getBool(ESetting.ImPresence) ? getOwnPresenceManager().getPresence().getStatus().getIconResourceId() : 0;
	}

	//
	// ACCOUNT SELECTION
	//

	/** True if fewer than two SIP accounts are enabled */
	public boolean lessThanTwoSipAccounts() {
		IAccounts accounts = getAccounts();
		return accounts.getAccounts(AccountsFilter.ENABLED_SIP).size() < 2;
	}

	/**
	 * Bundle sized for its two keys; ACCOUNT_ID is -1 when there is no primary account, and the
	 * filter limits the picker to active SIP accounts.
	 */
	public Bundle getAccountSelectData() {
		IAccounts accounts = getAccounts();
		Account primaryAccount = accounts.getPrimaryAccount();
		Bundle accountData = new Bundle(2);
		accountData.putInt("ACCOUNT_FILTER", AccountSelectScreen.FILTER_SIP_ACTIVE);
		accountData.putInt("ACCOUNT_ID", primaryAccount != null ? primaryAccount.getId() : -1);
		return accountData;
	}

	/**
	 * An id that no longer maps to an account is ignored and the primary account stays unchanged.
	 */
	public void finishAccountSelection(int accountId) {
		IAccounts accounts = getAccounts();
		Account newPrimary = accounts.getAccount(accountId);
		if(newPrimary != null) {
			accounts.setPrimaryAccount(newPrimary);
		}
	}

	//
	// MUTE BUTTON
	//

	public void toggleMuteState() {
		if(getCallsApi().getActiveCall() != null){
			if (PermissionHandler.checkPermission(getContext(), Manifest.permission.RECORD_AUDIO)) {
				if(isMicMuted()) {
					getCallsApi().setMicMuteState(false);
				}else{
					getCallsApi().setMicMuteState(true);
				}
			} else {
				requestOnePermission(Manifest.permission.RECORD_AUDIO, 113, getString(R.string.tPermissionMicrophone));
			}
		}
	}

	/**
	 * Reports muted when microphone permission is missing, even if the phone controller says the
	 * microphone is live.
	 */
	protected boolean isMicMuted() {
		boolean holdPermission = PermissionHandler.checkPermission(getContext(), Manifest.permission.RECORD_AUDIO);
		return getPhoneCtrl().isMicrophoneMuted() || !holdPermission;
	}

	//
	// OUTPUT BUTTON
	//

	public ICallsApi getCallsApi(){
		return getPhoneCtrl().getCallsApi();
	}

	/**
	 * Counts the raw device array, so duplicates are counted here but collapse in
	 * getSupportedOutputDevices.
	 */
	public int countOutputDevices() { return getCallsApi().getAvailableOutputDevices().length; }

	public void toggleSpeaker(){
		getCallsApi().toggleSpeaker();
	}

	/**
	 * EnumSet keeps one entry per EAudioOutput, so two phone outputs mapping to the same value
	 * count once.
	 */
	public EnumSet<EAudioOutput> getSupportedOutputDevices() {
		EPhoneAudioOutput[] supportedOutputDevices = getCallsApi().getAvailableOutputDevices();
		EnumSet<EAudioOutput> outputs = EnumSet.noneOf(EAudioOutput.class);
		for(EPhoneAudioOutput outputDevice : supportedOutputDevices){
			outputs.add(EAudioOutput.findByMediaInfo(outputDevice));
		}
		return outputs;
	}

	public EAudioOutput getActiveOutputDevice() {
		return EAudioOutput.findByMediaInfo(getCallsApi().getOutputDevice());
	}

	//
	// MUTE AND OUTPUT BUTTONS UPDATE
	//

	public void onInputChanged(boolean microphoneIsMuted) {

		if(ClientConfig.get().isDebugMode()) {
			debug("Media info changed: microphoneIsMuted is " + microphoneIsMuted);
		}

		updateMuteButton();
	}

	/**
	 * Both buttons are refreshed because the mute button's state is rebuilt from the active call
	 * on each update.
	 */
	public void onOutputChanged(@NonNull EPhoneAudioOutput audioOutput) {

		if(ClientConfig.get().isDebugMode()) {
			debug("Output is " + audioOutput);
		}

		updateMuteButton();
		updateOutputButton();
	}

	/**
	 * Event payload: first is true while the active call is OUTGOING or ACTIVE, second is the
	 * current muted state from isMicMuted.
	 */
	public void updateMuteButton() {
		offloadLightWork(() -> {
			CallInfo callInfo = getCallsApi().getActiveCall();

			boolean deviceOnCall = callInfo != null
					&& (callInfo.getState() == ECallState.OUTGOING || callInfo.getState() == ECallState.ACTIVE);
			Pair<Boolean, Boolean> muteData = new Pair<>(deviceOnCall, isMicMuted());

			firePresenterEvent(Events.MUTE_BUTTON_UPDATED, muteData);
		});
	}

	/**
	 * Event payload: first says whether the output button is usable, second is the icon to draw.
	 */
	public void updateOutputButton() {
		offloadLightWork(() -> {
			Pair<Boolean, Drawable> outputData = new Pair<>(getAudioOutputState(), getAudioOutputIcon());
			firePresenterEvent(Events.OUTPUT_BUTTON_UPDATED, outputData);
		});
	}

	@NonNull
	private Drawable getAudioOutputIcon() {
		Set<EAudioOutput> outputDevices = getSupportedOutputDevices();
		EAudioOutput outputDevice = getActiveOutputDevice();

		boolean supportSpeakerOutput = outputDevices.contains(EAudioOutput.SPEAKER);

		if (outputDevices.size() <= 1) {
			return EAudioOutput.SPEAKER.loadContrastIcon(getContext(), ESetting.ColorNavBar, BriaGraph.INSTANCE.getColoring(), getSettings());
		} else if (outputDevices.size() == 2 && supportSpeakerOutput) {
			boolean speakerSelected = outputDevice == EAudioOutput.SPEAKER;
			// With speaker and earpiece only, the icon always shows the speaker: e.g. active
			// earpiece gives the speaker contrast icon, active speaker the speaker plain icon.
			if (outputDevices.contains(EAudioOutput.EARPIECE)) {
				outputDevice = EAudioOutput.SPEAKER;
			}
			if (speakerSelected) {
				return outputDevice.loadPlainIcon(getContext(), ESetting.ColorSelection, BriaGraph.INSTANCE.getColoring(), getSettings());
			} else {
				return outputDevice.loadContrastIcon(getContext(), ESetting.ColorNavBar, BriaGraph.INSTANCE.getColoring(), getSettings());
			}
		} else {
			return outputDevice.loadContrastSpinnerIcon(getContext(), ESetting.ColorNavBar, BriaGraph.INSTANCE.getColoring(), getSettings());
		}
	}

	/**
	 * Enabled only when more than one output device exists and the active call is OUTGOING or
	 * ACTIVE.
	 */
	private boolean getAudioOutputState() {
		boolean multipleOutputDevicesAvailable = countOutputDevices() > 1;

		CallInfo callInfo = getCallsApi().getActiveCall();
		boolean deviceOnCall = callInfo != null
				&& (callInfo.getState() == ECallState.OUTGOING || callInfo.getState() == ECallState.ACTIVE);

		return multipleOutputDevicesAvailable && deviceOnCall;
	}

	public void setOutputDevice(EPhoneAudioOutput output) {
		getCallsApi().setOutputDevice(output,true);
	}

	/**
	 * A call still reported in ENDED state counts as no call.
	 */
	public boolean isNotInCall() {
		CallInfo callInfo = getCallsApi().getActiveCall();
		return callInfo == null || callInfo.getState() == ECallState.ENDED;
	}

	/**
	 * Reads the interval through Settings.get with the presenter's context rather than through the
	 * graph settings reader.
	 */
	public int getAccountBalanceTimeInterval() {
		return Settings.get(getContext()).getInt(ESetting.AccountBalanceTimeInterval);
	}

	Account getPrimaryAccount() {
		return getAccounts().getPrimaryAccount();
	}
}
