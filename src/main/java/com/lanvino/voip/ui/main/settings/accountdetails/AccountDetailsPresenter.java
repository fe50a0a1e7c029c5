/*
 * Drives the settings screen for one account, which is either a new account filled from a named
 * template or an existing account being edited, and holds every edit in a pending transaction
 * until saveData or discardChanges. A caller first picks the mode with setCreateAccountMode or
 * setEditAccountMode. prepareData then requires a transaction and attaches account observers, and
 * the base presenter reads and writes preference values through the getXValue/updateXValue
 * overrides, all of which go through mTransaction. getPreferenceVisibility lays per-element rules
 * from licence features, global settings, call state and pending values over the template's
 * visibilities. Account, registration-channel and call listeners fire REFRESH so the screen
 * rebuilds, and saveData writes the result and clears all per-account state.
 */
package com.lanvino.voip.ui.main.settings.accountdetails;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.analytics.Analytics;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.Accounts;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver;
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.license.LicenseController;
import com.lanvino.common.controller.license.features.EFeature;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.DialPlan;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.ENatTravStrategy;
import com.lanvino.common.controller.settings.branding.ENetworkInterfaceType;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.controller.settings.gui.IGuiElement;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.NetworkData;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.settings.AbstractPreferencePresenter;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AccountDetailsPresenter extends AbstractPreferencePresenter
{
	/**
	 * Selected by setCreateAccountMode or setEditAccountMode; a null mode means no account is
	 * loaded, which is the case before selection, after a failed lookup, or after saveData or
	 * discardChanges.
	 */
	protected enum EMode
	{
		CreateAccount,
		EditAccount,
	}
	/**
	 * Presenter event types this presenter adds alongside the base presenter's own events.
	 */
	public enum Events implements IPresenterEventTypeEnum 
	{
		PUSH_TEST;
	}
	
	private static final String TAG = "AccountDetailsPresenter";
	
	private NetworkModule 					mNetworkModule;
	/**
	 * Handed to the base presenter by getSettingsThatInfluenceVisibilities. It includes account
	 * settings that getPreferenceVisibility reads from the transaction, such as IsIMPresence and
	 * NatTraversalStrategy. It also includes the calling-mode switches that
	 * updateCallingModeEntries uses to filter list entries.
	 */
	private Set<Object> 					mSettingsThatInfluenceVisibilities = new HashSet<>();
	/**
	 * Boolean traversal keys. updateBoolValue runs applyTraversalLogic only when the changed key
	 * is in this set.
	 */
	private EnumSet<EAccountSetting> 		mTraversalSettings = EnumSet.noneOf(EAccountSetting.class);
	/**
	 * In create mode this is a fresh object built from the template; in edit mode it is the
	 * account's own data. mAccountsChangeObserver replaces it when that account is updated.
	 */
	private AccountData						mAccountData;
	/**
	 * Set only by setCreateAccountMode. saveData copies it in create mode and clears it
	 * afterwards.
	 */
	private AccountTemplate 				mAccTemplate;
	/**
	 * Template visibilities: getVisibilitiesForAdd in create mode, getVisibilities in edit mode.
	 * They are returned by getVisibilities as the starting point for per-preference rules.
	 */
	private Map<EGuiElement, EGuiVisibility> mAccVisibilities;
	/**
	 * Pending edits. Every preference read and write in this class goes through it, and hasChanges
	 * reports whether it holds updates.
	 */
	private AccountData.Transaction			mTransaction;
	private EMode 							mMode;
	/**
	 * True while the calls API lists at least one call. It makes AccVideoEnabled read-only and is
	 * the state behind the mid-call check in validate.
	 */
	private boolean							mCallInProgress;

	/**
	 * Registered in onSubscribe and removed in onUnsubscribe. Both callbacks only recount calls,
	 * so the call details are unused.
	 */
	private CallsApiAdapter mCallsApiListener = new CallsApiAdapter() {
		@Override
		public void onNewCall(@NonNull CallInfo callInfo, boolean onlyCall) 
		{
			updateCallInProgress();
		}
		@Override
		public void onCallEnded(@NonNull CallInfo callInfo, boolean noCallsLeft) 
		{
			updateCallInProgress();
		}
	};
	
	/**
	 * Matches the shown account by id and stops at the first match. On a match it takes the
	 * account's fresh data and a transaction obtained from that data, then requests a refresh. It
	 * does nothing when no account is loaded.
	 */
	private IAccountsChangeObserver mAccountsChangeObserver = info -> {
		if (mAccountData != null) {
			for (Account account : info.getUpdatedAccounts()) {
				if (account.getId() == mAccountData.getId()) {
					mAccountData = account.getData();
					mTransaction = mAccountData.getTransaction();
					firePresenterEvent(AbstractPreferencePresenter.Events.REFRESH);
					break;
				}
			}
		}
	};
	/**
	 * Overall state changes are ignored; only channel state changes for the shown account cause a
	 * refresh. This lets the rows that depend on SIP registration, the balance rows and the push
	 * test, re-evaluate.
	 */
	private IAccountsStateObserver mAccountsStateObserver = new IAccountsStateObserver() {
		@Override
		public void onStateChanged(@NonNull Account account, @NonNull ERegistrationState state) {}
		@Override
		public void onChannelStateChanged(@NonNull Account account, @NonNull AbstractRegistrationManager.RegistrationChannelId channelId, @NonNull IRegistrationChannelState state) {
			if (mAccountData != null && account.getId() == mAccountData.getId()) {
				firePresenterEvent(AbstractPreferencePresenter.Events.REFRESH);
			}
		}
	};

	/**
	 * The accessors below fetch from the shared graph on every call instead of caching a
	 * reference.
	 */
	private Settings getSettings() {
		return BriaGraph.INSTANCE.getSettings();
	}

	private IAccounts getAccounts() {
		return BriaGraph.INSTANCE.getAccounts();
	}

	private LicenseController getLicenseController() {
		return BriaGraph.INSTANCE.getLicenseController();
	}

	private PhoneController getPhoneCtrl() {
		return BriaGraph.INSTANCE.getPhoneCtrl();
	}

	/**
	 * Fills the two fixed key sets. mCallInProgress is seeded from the current call list so it is
	 * valid before onSubscribe first runs updateCallInProgress.
	 */
	public AccountDetailsPresenter()
	{
		mSettingsThatInfluenceVisibilities.add(EAccountSetting.IsIMPresence);
		mSettingsThatInfluenceVisibilities.add(EAccountSetting.IsSMS);
		mSettingsThatInfluenceVisibilities.add(EAccountSetting.VideoEnabled);
		mSettingsThatInfluenceVisibilities.add(EAccountSetting.ShowPassword);
		mSettingsThatInfluenceVisibilities.add(EAccountSetting.NatTraversalStrategy);
		mSettingsThatInfluenceVisibilities.add(EAccountSetting.GenbandMobileDn);
		mSettingsThatInfluenceVisibilities.add(EAccountSetting.Disable3gCallAcc);
		mSettingsThatInfluenceVisibilities.add(EAccountSetting.GenbandAccEnableCMNone);
		mSettingsThatInfluenceVisibilities.add(EAccountSetting.GenbandAccEnableCMVoIP);
		mSettingsThatInfluenceVisibilities.add(EAccountSetting.GenbandAccEnableCMCS);
		mSettingsThatInfluenceVisibilities.add(EAccountSetting.GenbandAccEnableSingleStageDialing);
		mSettingsThatInfluenceVisibilities.add(EAccountSetting.GenbandAccEnableClickToCall);
		mSettingsThatInfluenceVisibilities.add(EAccountSetting.GenbandAccEnableCMPromptMe);
		mSettingsThatInfluenceVisibilities.add(EAccountSetting.RemoteSyncEnabled);
		mSettingsThatInfluenceVisibilities.add(EAccountSetting.UsePushNotifications);
		
		mTraversalSettings.add(EAccountSetting.RPortWifi);
		mTraversalSettings.add(EAccountSetting.RPortMobile);
		mTraversalSettings.add(EAccountSetting.ConnectionReuseWifi);
		mTraversalSettings.add(EAccountSetting.ConnectionReuseMobile);
		mTraversalSettings.add(EAccountSetting.UseStunSipWifi);
		mTraversalSettings.add(EAccountSetting.UseStunSipMobile);
		mTraversalSettings.add(EAccountSetting.UseDnsSrv);
		mTraversalSettings.add(EAccountSetting.StunTurnSrv);
		mTraversalSettings.add(EAccountSetting.TurnSrvUsername);
		mTraversalSettings.add(EAccountSetting.TurnSrvPassword);
		mTraversalSettings.add(EAccountSetting.UseStunWifi);
		mTraversalSettings.add(EAccountSetting.UseStunMobile);
		mTraversalSettings.add(EAccountSetting.UseIceWifi);
		mTraversalSettings.add(EAccountSetting.UseIceMobile);
		mTraversalSettings.add(EAccountSetting.UseTurnWifi);
		mTraversalSettings.add(EAccountSetting.UseTurnMobile);
		
		mCallInProgress = !BriaGraph.INSTANCE.getPhoneCtrl().getCallsApi().getCalls().isEmpty();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// updatePreferredNetworkInterfaceEntries uses this module, so list entries must not be
		// updated before onCreate has run.
		mNetworkModule = BriaGraph.INSTANCE.getNetworkModule();
	}

	@Override
	@MainThread
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected Set<Object> getSettingsThatInfluenceVisibilities() {
		return mSettingsThatInfluenceVisibilities;
	}

	/**
	 * Returns early when already in create mode with the same template name, so pending edits
	 * survive a repeated call. Otherwise it looks the template up by name and starts new data and
	 * a transaction from it. An unknown name clears all state, so a following prepareData throws.
	 */
	void setCreateAccountMode(String accTemplateName)
	{
		if (mAccTemplate != null && mAccTemplate.getName() != null &&
			mAccTemplate.getName().equals(accTemplateName) && mMode == EMode.CreateAccount)
			return;
		mAccTemplate = getSettings().getAccountTemplatesProvider().getAccountTemplateByName(accTemplateName);
		if (mAccTemplate != null)
		{
			mMode = EMode.CreateAccount;
			mAccountData = new AccountData (mAccTemplate);
			mTransaction = mAccountData.getTransaction();
			mAccVisibilities = mAccTemplate.getVisibilitiesForAdd();
		}
		else 
		{
			mMode = null;
			mAccountData = null;
			mTransaction = null;
			mAccVisibilities = null;
			Log.e(TAG, "setCreateAccountMode - account template not found, name: " + accTemplateName);
		}
	}
	
	/**
	 * Returns early when already editing the same account id, keeping the current transaction. An
	 * id with no account clears all state and logs, and prepareData will then throw.
	 */
	void setEditAccountMode(int accId)
	{
		if (mAccountData != null && mAccountData.getId() == accId && mMode == EMode.EditAccount)
			return;
		Account account = Accounts.get(getContext()).getAccount(accId);
		if (account != null)
		{
			mMode = EMode.EditAccount;
			mAccountData = account.getData();
			mTransaction = mAccountData.getTransaction();
			// Visibilities come from the template that the provider resolves for this account's
			// data, not from a template name.
			mAccVisibilities = getAccountTemplate(account.getData()).getVisibilities();
		}
		else 
		{
			mMode = null;
			mAccountData = null;
			mTransaction = null;
			mAccVisibilities = null;
			Log.e(TAG, "setEditAccountMode - account not found, id: " + accId);
		}
	}

	/**
	 * In edit mode this reloads visibilities from the stored account's template, so a saved change
	 * that resolves to another template is picked up. The account is looked up again by id and its
	 * result used directly, so the account must still exist.
	 */
	@Override
	public void resetPreferenceVisibilities()
	{
		super.resetPreferenceVisibilities();
		if (mAccountData != null && mMode != null && mMode == EMode.EditAccount)
			mAccVisibilities = getAccountTemplate(Accounts.get(getContext()).getAccount(mAccountData.getId()).getData()).getVisibilities();
	}

	public EMode getMode()
	{
		return mMode;
	}

	/**
	 * Fires REFRESH only when call presence flips. For example, the first call changes false to
	 * true and refreshes, but a second concurrent call leaves the flag true and fires nothing.
	 */
	private void updateCallInProgress()
	{
		boolean callInProgress = !getPhoneCtrl().getCallsApi().getCalls().isEmpty();
		if (callInProgress != mCallInProgress)
		{
			mCallInProgress = callInProgress;
			// update video config preference
			firePresenterEvent(AbstractPreferencePresenter.Events.REFRESH);
		}
	}

	/**
	 * Copies the account's template, overlays the pending transaction values onto the copy, and
	 * creates a temporary account from it. Unsaved edits therefore take part. The result is the
	 * temporary account's id boxed as Object, or -1 when creation returned no account.
	 */
	public Object getTestPushData() {
		AccountTemplate accTemplate = getAccountTemplate(mAccountData) ;
		
		AccountTemplate tempAcc = new AccountTemplate(accTemplate.getId(), accTemplate);
		// The template returned by copyValuesToTemplate is used from here on, not the one passed
		// in.
		tempAcc = mTransaction.copyValuesToTemplate(tempAcc);
		
		IAccounts.CreateAccountResult result = getAccounts().createTemporaryAccount(tempAcc);
		if (result.account != null) {
			return result.account.getId();
		} else {
			return -1;
		}
	}
	/**
	 * Recounts calls before adding the listener, so calls that started or ended while unsubscribed
	 * are reflected.
	 */
	@Override
	@MainThread
	protected void onSubscribe() {
		super.onSubscribe();
		
		updateCallInProgress();
		getPhoneCtrl().getCallsApi().addListener(mCallsApiListener);
	}
	@Override
	@MainThread
	protected void onUnsubscribe() {
		// The listener is removed before the base unsubscribe runs, mirroring the order used in
		// onSubscribe.
		getPhoneCtrl().getCallsApi().removeListener(mCallsApiListener);
		super.onUnsubscribe();
	}
	@Override
	protected Map<EGuiElement, EGuiVisibility> getVisibilities()
	{
		return mAccVisibilities;
	}

	/**
	 * Starts from the base visibility, which comes from the template map, and each branch
	 * overrides only for the elements it names. Branches that assign Enabled, such as client call
	 * control, meet-me, call blocking, wifi data and the balance rows, override even a template
	 * Hidden. The others can only hide the row or make it read-only.
	 */
	@Override
	protected EGuiVisibility getPreferenceVisibility(IGuiElement pref) 
	{
		EGuiVisibility vis = super.getPreferenceVisibility(pref);
		if (pref == EGuiElement.ImAndPresenceCateg || pref == EGuiElement.AccountIMPres)
		{
			if (!getLicenseController().checkFeature(EFeature.IMPS) || !getSettings().getBool(ESetting.ImPresence))
				vis = EGuiVisibility.Hidden;
		}
		else if (pref == EGuiElement.PresAgent || pref == EGuiElement.PublishRefresh || pref == EGuiElement.SubscribeRefresh)
		{
			if (!mTransaction.getBool(EAccountSetting.IsIMPresence))
				vis = EGuiVisibility.Hidden;
		}
		else if (pref == EGuiElement.SmsMessagingCateg || pref == EGuiElement.AccountSMS)
		{
			if (!getLicenseController().checkFeature(EFeature.IMPS) || !getSettings().getBool(ESetting.Sms))
				vis = EGuiVisibility.Hidden;
		}
		else if (pref == EGuiElement.SplitSMS)
		{
			if (!mTransaction.getBool(EAccountSetting.IsSMS))
				vis = EGuiVisibility.Hidden;
		}
		else if (pref == EGuiElement.VideoCallsCateg || pref == EGuiElement.AccVideoEnabled)
		{
			// Readonly during a call is applied first, so a missing Video licence or globally
			// disabled video still ends as Hidden.
			if (pref == EGuiElement.AccVideoEnabled && mCallInProgress)
				vis = EGuiVisibility.Readonly;
			if (!getLicenseController().checkFeature(EFeature.Video) || !getSettings().getBool(ESetting.VideoEnabled))
				vis = EGuiVisibility.Hidden;
		}
		else if (pref == EGuiElement.AlwaysOfferVideo || pref == EGuiElement.AutoSendVideo || pref == EGuiElement.AutoSpeakerOn)
		{
			// AutoSpeakerOn also needs eHandsetEarpiece among the available output devices;
			// without it the row is hidden even when video is on.
			if (!mTransaction.getBool(EAccountSetting.VideoEnabled))
				vis = EGuiVisibility.Hidden;
			else if (pref == EGuiElement.AutoSpeakerOn)
			{
				boolean hasEarpiece = false;
				EPhoneAudioOutput[] availableOutputDevices = getPhoneCtrl().getCallsApi().getAvailableOutputDevices();
				for (EPhoneAudioOutput device: availableOutputDevices)
				{
					if (device == EPhoneAudioOutput.eHandsetEarpiece)
					{
						hasEarpiece = true;
						break;
					}
				}
				if (!hasEarpiece)
					vis = EGuiVisibility.Hidden;
			}
		}
		else if (pref == EGuiElement.Disable3gCallsAcc)
		{
			// When global 3G calling is off, Xmpp accounts show the row read-only and every other
			// type hides it. When it is on, the base visibility stands.
			if (!getSettings().getBool(ESetting.Allow3gCall))
				vis = mTransaction.getEnum(EAccountSetting.Type, EAccountType.class) == EAccountType.Xmpp ? EGuiVisibility.Readonly : EGuiVisibility.Hidden;
		}
		else if (pref == EGuiElement.DisableVoipCallsAcc)
		{
			// Hidden when either global 3G or VoIP calling is off, or when this account already
			// disables 3G calls.
			if (!getSettings().getBool(ESetting.Allow3gCall) || !getSettings().getBool(ESetting.AllowVoipCalls)
					|| mTransaction.getBool(EAccountSetting.Disable3gCallAcc))
				vis = EGuiVisibility.Hidden;
		}
		else if (pref == EGuiElement.ShowPassword)
		{
			if (!getSettings().getBool(ESetting.FeatureShowPassword))
				vis = EGuiVisibility.Hidden;
		}
		else if (pref == EGuiElement.UsePushNotifications || pref == EGuiElement.ReachabilityCateg)
		{
			if (!getSettings().getBool(ESetting.FeaturePush) || TextUtils.isEmpty(getSettings().getStr(ESetting.PushServerUrl)))
				vis = EGuiVisibility.Hidden;
		}
		else if (pref == EGuiElement.AccountIMAPSyncEnabled || pref == EGuiElement.AccountIMAPSyncCateg)
		{
			if (!getSettings().getBool(ESetting.FeatureIMAPSync))
				vis = EGuiVisibility.Hidden;
		}
		else if (pref == EGuiElement.RemoteSyncCateg || pref == EGuiElement.RemoteSyncEnabled
				|| pref == EGuiElement.RemoteSyncServer || pref == EGuiElement.RemoteSyncPassword)
		{
			// Two independent checks apply here. The whole group is hidden when the feature flag
			// is off or the account lacks RemoteSyncSupported. Server and password are also hidden
			// while sync is disabled.
			if (!getSettings().getBool(ESetting.FeatureRemoteSync) || 
					!mTransaction.getBool(EAccountSetting.RemoteSyncSupported))
				vis = EGuiVisibility.Hidden;
			if (!mTransaction.getBool(EAccountSetting.RemoteSyncEnabled) && 
					(pref == EGuiElement.RemoteSyncServer || pref == EGuiElement.RemoteSyncPassword))
				vis = EGuiVisibility.Hidden;
		}
		else if (pref == EGuiElement.RPortWifi || pref == EGuiElement.RPortMobile 
				|| pref == EGuiElement.ConnReuseWifi || pref == EGuiElement.ConnReuseMobile 
				|| pref == EGuiElement.UseStunSipWifi || pref == EGuiElement.UseStunSipMobile
				|| pref == EGuiElement.UseDns || pref == EGuiElement.UseStunWifi
				|| pref == EGuiElement.UseStunMobile || pref == EGuiElement.UseIceWifi
				|| pref == EGuiElement.UseIceMobile || pref == EGuiElement.UseTurnWifi
				|| pref == EGuiElement.UseTurnMobile
				|| pref == EGuiElement.StunTurnServ || pref == EGuiElement.StunTurnUsername
				|| pref == EGuiElement.StunTurnPassword)
		{
			// Tsm hides all these rows. Any other non-Custom strategy turns Enabled into Readonly,
			// so with strategy Server a base Enabled becomes Readonly and a base Hidden stays
			// Hidden. Under Custom, only the server, username and password rows become read-only
			// while DNS SRV is on.
			ENatTravStrategy natTraversal = (ENatTravStrategy) mTransaction.getEnum(EAccountSetting.NatTraversalStrategy, ENatTravStrategy.class);
			if (natTraversal == ENatTravStrategy.Tsm)
			{
				vis = EGuiVisibility.Hidden;
			}
			else if (natTraversal != ENatTravStrategy.Custom && vis == EGuiVisibility.Enabled)
			{
				vis = EGuiVisibility.Readonly;
			}
			else if ((pref == EGuiElement.StunTurnServ || pref == EGuiElement.StunTurnUsername || pref == EGuiElement.StunTurnPassword)
					&& mTransaction.getBool(EAccountSetting.UseDnsSrv))
			{
				if (vis == EGuiVisibility.Enabled)
					vis = EGuiVisibility.Readonly;
			}
		}
		else if (pref == EGuiElement.TsmSrvAcc || pref == EGuiElement.TsmTransportAcc
				|| pref == EGuiElement.TscfMedTranAcc || pref == EGuiElement.TscfMedRedunFactAcc
				|| pref == EGuiElement.TscfMedUseLdBalanAcc || pref == EGuiElement.TscfUseNagleAcc)
		{
			// These tunnel rows follow the inverse rule: they are shown only when the pending
			// strategy is Tsm.
			ENatTravStrategy natTraversal = (ENatTravStrategy) mTransaction.getEnum(EAccountSetting.NatTraversalStrategy, ENatTravStrategy.class);
			if (natTraversal != ENatTravStrategy.Tsm)
			{
				vis = EGuiVisibility.Hidden;
			}
		}
		else if (pref == EGuiElement.MobileDN)
		{
			// The mobile number row is hidden once the account reports it as provisioned.
			if (mTransaction.getBool(EAccountSetting.GenbandMobileDnProvisioned))
				vis = EGuiVisibility.Hidden;
		}
		else if (pref == EGuiElement.ClientCallControlCateg || pref == EGuiElement.CallDisposition)
		{
			// Both this branch and the next compute visibility outright from the global feature
			// flag and a per-account switch, ignoring the template.
			boolean enabled = mTransaction.getBool(EAccountSetting.GenbandAccCCCDEnable);
			if (!getSettings().getBool(ESetting.FeatureGenband) || !enabled)
				vis = EGuiVisibility.Hidden;
			else vis = EGuiVisibility.Enabled;
		}
		else if (pref == EGuiElement.ChairmanPin || pref == EGuiElement.MeetMeConf)
		{
			boolean enabled = mTransaction.getBool(EAccountSetting.GenbandAccEnableMeetMeConference);
			if (!getSettings().getBool(ESetting.FeatureGenband) || !enabled)
				vis = EGuiVisibility.Hidden;
			else vis = EGuiVisibility.Enabled;
		}
		else if (pref == EGuiElement.CallNumberDispBlockingCateg || pref == EGuiElement.CallBlockingEnable)
		{
			// Starts Hidden and is enabled only when the flag and switch are on and the restrict
			// code starts with '*'. For example, "*67" enables the row, while "67" or an empty
			// code keeps it hidden.
			boolean enabled = mTransaction.getBool(EAccountSetting.GenbandAccEnableCallBlocking);
			vis = EGuiVisibility.Hidden;
			if (getSettings().getBool(ESetting.FeatureGenband) && enabled)
			{
				String restrictCode = mTransaction.getStr(EAccountSetting.GenbandAccClidRestrictCode);
				if (!TextUtils.isEmpty(restrictCode) && restrictCode.charAt(0) == '*')
					vis = EGuiVisibility.Enabled;
			}
		}
		else if (pref == EGuiElement.WifiDataNetworkCateg)
		{
			if (getSettings().getBool(ESetting.FeatureGenband) && mTransaction.getBool(EAccountSetting.GenbandAccEnableWifiCM))
				vis = EGuiVisibility.Enabled;
			else vis = EGuiVisibility.Hidden;
		}
		else if (pref == EGuiElement.PhytterSettings 
				|| pref == EGuiElement.PurchasePhytterPoints
				|| pref == EGuiElement.PhytterPoints)
		{
			// Hidden without a balance module. Otherwise the rows show only when the module
			// reports full airtime sharing for the stored account and the SIP channel is
			// Registered. The module's later feature check then forces Enabled regardless of both
			// conditions.
			if (BriaGraph.INSTANCE.getAccountBalanceModule() == null)
			{
				vis = EGuiVisibility.Hidden;
			} 
			else 
			{
				if (BriaGraph.INSTANCE.getAccountBalanceModule().isFullEnabledAirtimesharing(
						Accounts.get(getContext()).getAccount(mAccountData.getId()))) 
				{
					IRegistrationChannelState rcs = null;
					Map<ERegistrationChannel, IRegistrationChannelState> registrationState = mAccountData.getRegistrationState();
					if(registrationState != null)
					{
						rcs = registrationState.get(ERegistrationChannel.Sip);
					}
					
					if(rcs != null && rcs.getState() == ERegistrationState.Registered)
						vis = EGuiVisibility.Enabled;
					else
						vis = EGuiVisibility.Hidden;
				}
				else 
					vis = EGuiVisibility.Hidden;
				
				if (BriaGraph.INSTANCE.getAccountBalanceModule().isPhytterFeature())
					vis = EGuiVisibility.Enabled;
			}
		}
		else if (pref == EGuiElement.SelectPublicPushMode || pref == EGuiElement.NatEmulation || 
						pref == EGuiElement.SipProxy || pref == EGuiElement.PublicPushAutoSend180 || 
						pref == EGuiElement.PublicPushDisableHashToken || pref == EGuiElement.PublicPushDisableOverrideDomain || 
						pref == EGuiElement.PublicPushInsertRInstance || pref == EGuiElement.PublicPushTest || 
						pref == EGuiElement.PushAdvancedSettings || pref == EGuiElement.PublicPushRegistrationRefresh)
		{
			// The condition reduces to: hidden unless push is on for the account and
			// PushAccountsManagedByClient is set. The test row, when not hidden, stays read-only
			// until the SIP channel reports Registered.
			boolean pushOn = mTransaction.getBool(EAccountSetting.UsePushNotifications);
			if (!pushOn || (!getSettings().getBool(ESetting.PushAccountsManagedByClient) && mTransaction.getBool(EAccountSetting.UsePushNotifications)))
				vis = EGuiVisibility.Hidden;
			if (pref == EGuiElement.PublicPushTest && vis != EGuiVisibility.Hidden) {
				IRegistrationChannelState rcs = mAccountData.getRegistrationState().get(ERegistrationChannel.Sip);
				if (rcs == null || rcs.getState() != ERegistrationState.Registered)
					vis = EGuiVisibility.Readonly;
			}
		}
		
		return vis;
	}

	/**
	 * Adds one rule to the base validation: AccVideoEnabled cannot change while hasNoCalls is
	 * false, and the result then carries a localized message.
	 */
	@Override
	protected ValidateResult validate(IGuiElement preference, Object value)
	{
		ValidateResult res = super.validate(preference, value);
		if (preference instanceof EGuiElement)
		{
			EGuiElement element = (EGuiElement) preference;
			if (element == EGuiElement.AccVideoEnabled)
			{
				res.valid = hasNoCalls();
				if (!res.valid)
					res.message = getString(R.string.tPreferenceCannotSwitchDuringCall);
			}
		}
		return res;
	}

	/**
	 * Lists whose entries updateListPreferenceEntries rewrites at runtime, in addition to any the
	 * base presenter selects.
	 */
	@Override
	protected boolean shouldUpdateListPreferenceEntries(IGuiElement pref) 
	{
		return pref == EGuiElement.PreferredNetworkInterface 
				|| pref == EGuiElement.NatTravStrategy
				|| pref == EGuiElement.MobileDataCallingMode
				|| pref == EGuiElement.WifiCallingMode
				|| pref == EGuiElement.SipTransport
				|| super.shouldUpdateListPreferenceEntries(pref);
	}

	/**
	 * labels and values are parallel lists. Every helper removes at the same index from both so
	 * each label stays paired with its value.
	 */
	@Override
	protected void updateListPreferenceEntries(IGuiElement pref, AbstractList<String> labels, AbstractList<String> values) 
	{
		if (pref == EGuiElement.PreferredNetworkInterface)
		{
			updatePreferredNetworkInterfaceEntries(labels, values);
		}
		if (pref == EGuiElement.NatTravStrategy)
		{
			updateTraversalStrategyEntries(labels, values);
		}
		if (pref == EGuiElement.MobileDataCallingMode)
		{
			updateCallingModeEntries(labels, values, /*wifi mode?*/false);
		}
		if (pref == EGuiElement.WifiCallingMode)
		{
			updateCallingModeEntries(labels, values, /*wifi mode?*/true);
		}
		if (pref == EGuiElement.SipTransport)
		{
			updateSipTransportEntries(labels, values);
		}
	}

	/**
	 * DialPlanRules counts stored rules and gives 0 when no list is stored; other elements defer
	 * to the base count.
	 */
	@Override
	protected int getDynamicCount(IGuiElement pref) 
	{
		if (pref == EGuiElement.DialPlanRules)
		{
			List<?> rules = mTransaction.getList((EAccountSetting) pref.getSetting(), DialPlan.class);
			return rules == null ? 0 : rules.size();
		}
		else
		{
			return super.getDynamicCount(pref);
		}
	}
	
	/**
	 * Appends an empty DialPlan, creating the list when none exists, and writes the list back
	 * through set so the change lands in the transaction.
	 */
	@Override
	protected void addDynamicElement(IGuiElement pref) 
	{
		if (pref == EGuiElement.DialPlanRules)
		{
			List<DialPlan> rules = mTransaction.getList((EAccountSetting) pref.getSetting(), DialPlan.class);
			if (rules == null)
				rules = new ArrayList<>();
			rules.add(new DialPlan());
			mTransaction.set((EAccountSetting) pref.getSetting(), rules);
		}
	}
	
	/**
	 * Removes by position and writes back. Unlike addDynamicElement, this needs an existing list
	 * and a pos within range.
	 */
	@Override
	protected void removeDynamicElement(IGuiElement pref, int pos) 
	{
		if (pref == EGuiElement.DialPlanRules)
		{
			List<?> rules = mTransaction.getList((EAccountSetting) pref.getSetting(), DialPlan.class);
			rules.remove(pos);
			mTransaction.set((EAccountSetting) pref.getSetting(), rules);
		}
	}
	
	/**
	 * Needs a mode to have been selected; with no transaction it logs and throws. In edit mode
	 * with a balance module, the stored account's points are refreshed first so the Points row can
	 * show them.
	 */
	@Override
	protected void prepareData() 
	{
		if (mTransaction == null)
		{
			Log.e(TAG, "prepareData - account does not exists");
			throw new RuntimeException("AccountDetailsPresenter.prepareData - account does not exists");
		}
		if (mMode == EMode.EditAccount && BriaGraph.INSTANCE.getAccountBalanceModule() != null) {
			Accounts.get(getContext()).updateAccountPoints(Accounts.get(getContext()).getAccount(mAccountData.getId()));
		}
		
		// Observers are attached here and detached in saveData or discardChanges.
		Accounts.get(getContext()).attachChangeObserver(mAccountsChangeObserver);
		Accounts.get(getContext()).attachStateObserver(mAccountsStateObserver);
	}

	/**
	 * Points is formatted for display: an empty value gives the "not available" text, and any
	 * other value goes into the balance format. Other keys return the raw transaction string. Any
	 * exception, including a failed cast when the setting is not an account setting, is logged
	 * with the preference name and rethrown.
	 */
	@Override
	protected String getStringValue(IGuiElement pref) 
	{
		try
		{
			EAccountSetting key = (EAccountSetting) pref.getSetting();
			if (key == EAccountSetting.Points) {
				return mTransaction.getStr(EAccountSetting.Points).equals("") ? 
						getString(R.string.tBalanceNotAvailable) : 
						getString(R.string.tBalanceFormat, mTransaction.getStr(EAccountSetting.Points));
			} else {
				return mTransaction.getStr(key);
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "getStringValue - preference \"" + pref.getName() + "\" setting \"" + pref.getSetting(), e);
			throw e;
		}
	}

	@Override
	protected boolean getBoolValue(IGuiElement pref) 
	{
		try
		{
			EAccountSetting key = (EAccountSetting) pref.getSetting();
			return mTransaction.getBool(key);
		}
		catch(Exception e)
		{
			Log.e(TAG, "getBoolValue - preference \"" + pref.getName() + "\" setting \"" + pref.getSetting(), e);
			throw e;
		}
	}

	/**
	 * Only DialPlanRules yields an object, the rule at pos; every other element with a valid
	 * setting gets null. A null setting throws.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected Object getObjectValue(IGuiElement pref, int pos) 
	{
		EAccountSetting key = (EAccountSetting) pref.getSetting();
		if (key == null)
			throw new RuntimeException("Invalid acc setting object: " + pref.getName());
		
		Object obj = null;
		if (pref == EGuiElement.DialPlanRules)
			obj = mTransaction.getList(key, DialPlan.class).get(pos);
		
		return obj;
	}

	/**
	 * Writes the value, then lets the newly chosen traversal strategy adjust dependent settings in
	 * the transaction. The base update runs only after success because exceptions are rethrown.
	 */
	@Override
	protected void updateStringValue(IGuiElement pref, String value) 
	{
		try
		{
			EAccountSetting key = (EAccountSetting) pref.getSetting();
			mTransaction.set(key, value);

			if (key == EAccountSetting.NatTraversalStrategy)
			{
				((ENatTravStrategy) mTransaction.getEnum(EAccountSetting.NatTraversalStrategy, ENatTravStrategy.class)).applyStrategy(mTransaction, getSettings());
			}

		}
		catch(Exception e)
		{
			Log.e(TAG, "updateStringValue - preference \"" + pref.getName() + "\" setting \"" + pref.getSetting(), e);
			throw e;
		}
		super.updateStringValue(pref, value);
	}

	/**
	 * Traversal keys also go through applyTraversalLogic, which both adjusts related flags and
	 * refreshes the screen.
	 */
	@Override
	protected void updateBoolValue(IGuiElement pref, boolean value) 
	{
		try
		{
			EAccountSetting key = (EAccountSetting) pref.getSetting();
			mTransaction.set(key, Boolean.valueOf(value));

			if (mTraversalSettings.contains(key))
			{
				applyTraversalLogic(key);
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "updateBoolValue - preference \"" + pref.getName() + "\" setting \"" + pref.getSetting(), e);
			throw e;
		}
		super.updateBoolValue(pref, value);
	}

	/**
	 * Replaces the rule at pos by removing it and inserting the new one at the same index, then
	 * writes the list back.
	 */
	@Override
	protected void updateObjectValue(IGuiElement pref, int pos, Object val) 
	{
		EAccountSetting key = (EAccountSetting) pref.getSetting();
		if (key == null)
			throw new RuntimeException("Invalid acc setting object: " + pref.getName());
		
		if (pref == EGuiElement.DialPlanRules)
		{
			List<DialPlan> lst = mTransaction.getList(key, DialPlan.class);
			lst.remove(pos);
			lst.add(pos, (DialPlan) val);
			mTransaction.set(key, lst);
		}
	}

	/**
	 * Detaches both observers before writing. In edit mode, an account that no longer exists
	 * causes nothing to be saved. In create mode, the pending updates are applied to mAccountData,
	 * each account setting is copied onto a copy of the template, and a new account is created
	 * from that copy. All per-account state is cleared afterwards, so prepareData throws until a
	 * mode is set again.
	 */
	@Override
	protected void saveData() 
	{
		Accounts.get(getContext()).detachStateObserver(mAccountsStateObserver);
		Accounts.get(getContext()).detachChangeObserver(mAccountsChangeObserver);
		
		if (mMode == EMode.EditAccount)
		{
			Account account = Accounts.get(getContext()).getAccount(mAccountData.getId());
			if (account != null)
			{
				Accounts.get(getContext()).updateAccount(account, mTransaction);
			}
		}
		else if (mMode == EMode.CreateAccount)
		{
			AccountTemplate accTemplate = new AccountTemplate(mAccTemplate.getId(), mAccTemplate);
			mTransaction.applyUpdates();
			for (Map.Entry<EAccountSetting, AbstractSettingValue> entry: mAccountData.getAccountSettings().entrySet()) {
				accTemplate.set(entry.getKey(), entry.getValue());
			}
			Accounts.get(getContext()).createAccount(accTemplate);
		}
		mMode = null;
		mAccTemplate = null;
		mAccountData = null;
		mTransaction = null;
	}

	/**
	 * False when nothing is loaded, including after saveData or discardChanges.
	 */
	protected boolean hasChanges()
	{
		return mTransaction != null && mTransaction.hasUpdates();
	}

	/**
	 * Detaches the observers and drops all state without applying the transaction.
	 */
	protected void discardChanges()
	{
		Accounts.get(getContext()).detachStateObserver(mAccountsStateObserver);
		Accounts.get(getContext()).detachChangeObserver(mAccountsChangeObserver);
		mMode = null;
		mAccTemplate = null;
		mAccountData = null;
		mTransaction = null;
	}

	/**
	 * Reads the pending value, so an unsaved toggle takes effect immediately.
	 */
	boolean showPassword()
	{
		return mTransaction.getBool(EAccountSetting.ShowPassword);
	}

	/**
	 * True whenever the global feature flag is set, independent of the account.
	 */
	boolean moveSpecificFeaturesToRoot() 
	{
		return getSettings().getBool(ESetting.FeatureGenband);
	}

	/**
	 * Display label for the pending strategy; "" when the setting holds no strategy.
	 */
	String getTraversalStrategy()
	{
		return getTraversalStrategyName((ENatTravStrategy) mTransaction.getEnum(EAccountSetting.NatTraversalStrategy, ENatTravStrategy.class));
	}

	/**
	 * This and disableRemoteSync change only the pending value, then refresh so the server and
	 * password rows follow the new state.
	 */
	void enableRemoteSync()
	{
		mTransaction.set(EAccountSetting.RemoteSyncEnabled, Boolean.valueOf(true));
		firePresenterEvent(AbstractPreferencePresenter.Events.REFRESH);
	}

	void disableRemoteSync()
	{
		mTransaction.set(EAccountSetting.RemoteSyncEnabled, Boolean.valueOf(false));
		firePresenterEvent(AbstractPreferencePresenter.Events.REFRESH);
	}
	
	/**
	 * Accepting also sets BriaPushServiceAccepted, which makes showBriaPushServiceNotification
	 * return false from then on. Declining leaves that flag as it was. Each case sends its own
	 * analytics event before the push flag is written.
	 */
	void enableUsePushNotifications(boolean enable) 
	{
		if (enable) {
			mTransaction.set(EAccountSetting.BriaPushServiceAccepted, Boolean.valueOf(true));
			Analytics.send("accept_public_push_service");
		} else
			Analytics.send("decline_public_push_service");
		mTransaction.set(EAccountSetting.UsePushNotifications, Boolean.valueOf(enable));
		firePresenterEvent(AbstractPreferencePresenter.Events.REFRESH);
	}
	
	/**
	 * True only when the push feature is on, the account uses push, the service has not been
	 * accepted, and provisioning is off.
	 */
	boolean showBriaPushServiceNotification() 
	{
		return getSettings().getBool(ESetting.FeaturePush) && 
				mTransaction.getBool(EAccountSetting.UsePushNotifications) && 
				!mTransaction.getBool(EAccountSetting.BriaPushServiceAccepted) &&
				!getSettings().getBool(ESetting.FeatureProvisioning);		
	}
	
	/**
	 * Maps each strategy to its localized label; any strategy not listed falls back to the
	 * empty-preference text.
	 */
	private String getTraversalStrategyName(ENatTravStrategy value)
	{
		if(value == null)
			return "";
		switch(value)
		{
			case Application: 
				return getString(R.string.tTraversalEntriesApplicationManaged);
			case Tsm: 
				return getString(R.string.tTraversalEntriesTsmTunnel);
			case Server: 
				return getString(R.string.tTraversalEntriesServerManaged);
			case Custom: 
				return getString(R.string.tTraversalEntriesUserSpecified);
			default: return getString(R.string.tEmptyPreference);
		}
	}

	private void updatePreferredNetworkInterfaceEntries(AbstractList<String> labels, AbstractList<String> values) 
	{
		for (int i = 0 ; i < values.size(); i++)
		{
			if (ENetworkInterfaceType.Vpn.name().equals(values.get(i)))
			{
				NetworkData vpn = mNetworkModule.getVpnNetworkInterface(false);
				if (vpn != null)
					labels.set(i, labels.get(i) + " (" + vpn.name + ":" + vpn.getIp() + ")");
			}
			
		}
	}

	/**
	 * When the tunnel feature is off, the Tsm entry is removed from both lists.
	 */
	private void updateTraversalStrategyEntries(AbstractList<String> labels, AbstractList<String> values) 
	{
		if (!getSettings().getBool(ESetting.FeatureTsmTunnel))
		{
			for (int i = 0 ; i < values.size(); i++)
			{
				if (ENatTravStrategy.Tsm.name().equals(values.get(i)))
				{
					labels.remove(i);
					values.remove(i);
				}
			}
		}
		
	}

	/**
	 * Keeps mutually exclusive options apart, per network. Turning on SIP STUN clears rport and
	 * connection reuse, and turning on either of those clears SIP STUN. STUN, TURN and ICE exclude
	 * each other, so turning on UseTurnWifi clears UseStunWifi and UseIceWifi. Turning a flag off
	 * clears nothing here. After this, the strategy is made consistent and the screen refreshes.
	 */
	private void applyTraversalLogic(EAccountSetting key) 
	{
		if (key == EAccountSetting.UseStunSipWifi && mTransaction.getBool(key))
		{
			mTransaction.set(EAccountSetting.RPortWifi, false);
			mTransaction.set(EAccountSetting.ConnectionReuseWifi, false);
		}
		if (key == EAccountSetting.UseStunSipMobile && mTransaction.getBool(key))
		{
			mTransaction.set(EAccountSetting.RPortMobile, false);
			mTransaction.set(EAccountSetting.ConnectionReuseMobile, false);
		}
		if ((key == EAccountSetting.RPortWifi || key == EAccountSetting.ConnectionReuseWifi) 
				&& mTransaction.getBool(key))
		{
			mTransaction.set(EAccountSetting.UseStunSipWifi, false);
		}
		if ((key == EAccountSetting.RPortMobile || key == EAccountSetting.ConnectionReuseMobile) 
				&& mTransaction.getBool(key))
		{
			mTransaction.set(EAccountSetting.UseStunSipMobile, false);
		}
		
		if (key == EAccountSetting.UseStunWifi && mTransaction.getBool(key))
		{
			mTransaction.set(EAccountSetting.UseTurnWifi, false);
			mTransaction.set(EAccountSetting.UseIceWifi, false);
		}
		if (key == EAccountSetting.UseStunMobile && mTransaction.getBool(key))
		{
			mTransaction.set(EAccountSetting.UseTurnMobile, false);
			mTransaction.set(EAccountSetting.UseIceMobile, false);
		}
		if (key == EAccountSetting.UseTurnWifi && mTransaction.getBool(key))
		{
			mTransaction.set(EAccountSetting.UseStunWifi, false);
			mTransaction.set(EAccountSetting.UseIceWifi, false);
		}
		if (key == EAccountSetting.UseTurnMobile && mTransaction.getBool(key))
		{
			mTransaction.set(EAccountSetting.UseStunMobile, false);
			mTransaction.set(EAccountSetting.UseIceMobile, false);
		}
		if (key == EAccountSetting.UseIceWifi && mTransaction.getBool(key))
		{
			mTransaction.set(EAccountSetting.UseStunWifi, false);
			mTransaction.set(EAccountSetting.UseTurnWifi, false);
		}
		if (key == EAccountSetting.UseIceMobile && mTransaction.getBool(key))
		{
			mTransaction.set(EAccountSetting.UseStunMobile, false);
			mTransaction.set(EAccountSetting.UseTurnMobile, false);
		}
		mTransaction.ensureNatTraversalStrategyIsConsistent(getSettings());
		firePresenterEvent(AbstractPreferencePresenter.Events.REFRESH);
	}

	// calling mode values: 0 use default, 1 VoIP, 2 call server, 100 single stage dialing, 101 click to call, 200 prompt me
	private void updateCallingModeEntries(List<String> labels, List<String> values, boolean forWifi) 
	{
		// Lists are filtered only for wifi, or for mobile when 3G calling is allowed both by the
		// account and globally. Otherwise the entries and the stored default are left untouched.
		boolean allow3gCal = mTransaction.getAllow3gCallAcc(getContext()) && getSettings().getBool(ESetting.Allow3gCall);
		if (forWifi || allow3gCal)
		{
			for (int i = 0; i < values.size(); i++)
			{
				// A removal at index i shifts the next entry into slot i, so every later check
				// re-tests i < values.size() and may act on that shifted entry within the same
				// pass; the continue after a VoIP removal skips the remaining checks for this
				// index, and stepping i back first makes the loop re-test the entry that shifted into i.
				if(i < values.size() && Integer.toString(0).equals(values.get(i)) &&
						!mTransaction.getBool(EAccountSetting.GenbandAccEnableCMNone))
				{
					labels.remove(i);
					values.remove(i);
				}
				
				if(i < values.size() && Integer.toString(1).equals(values.get(i)))
				{
					if (!mAccountData.getAllowVoipCallAcc(getContext()))
					{
						labels.remove(i);
						values.remove(i);
						i--;
						continue;
					}
					else if (!mTransaction.getBool(EAccountSetting.GenbandAccEnableCMVoIP))
					{
						labels.remove(i);
						values.remove(i);
						i--;
						continue;
					}
					else if (!forWifi && !getSettings().getBool(ESetting.AllowVoipCalls) && getSettings().getBool(ESetting.Allow3gCall))
					{
						labels.remove(i);
						values.remove(i);
						i--;
						continue;
					}
				}
				
				if(i < values.size() && Integer.toString(2).equals(values.get(i)) && 
						!mTransaction.getBool(EAccountSetting.GenbandAccEnableCMCS))
				{
					labels.remove(i);
					values.remove(i);
				}
				if(i < values.size() && Integer.toString(100).equals(values.get(i)) && 
						!mTransaction.getBool(EAccountSetting.GenbandAccEnableSingleStageDialing))
				{
					labels.remove(i);
					values.remove(i);
				}
				if(i < values.size() && Integer.toString(101).equals(values.get(i)) && 
						!mTransaction.getBool(EAccountSetting.GenbandAccEnableClickToCall))
				{
					labels.remove(i);
					values.remove(i);
				}
			}
			
			// Prompt-me (200) is removed when fewer than three entries remain or its switch is
			// off. For example, entries 1 and 200 give size 2, so 200 is dropped.
			if ((labels.size() < 3 || !mTransaction.getBool(EAccountSetting.GenbandAccEnableCMPromptMe)))
			{
				for (int i = 0; i < values.size(); i++)
				{
					if (Integer.toString(200).equals(values.get(i)))
					{
						labels.remove(i);
						values.remove(i);
						break;
					}
				}
			}
			
			// If the stored mode was filtered out, the first remaining value in the order 200, 1,
			// 100, 101, 2, 0 is stored, or -1 when none remain. For example, stored 2 with the
			// call-server switch off and 1 still listed becomes 1.
			Integer def = forWifi ? 
					mTransaction.getInt(EAccountSetting.GenbandAccWifiCallingMode) : 
						mTransaction.getInt(EAccountSetting.GenbandMobileDataCallingMode);
			if(!values.contains(def.toString()))
			{
				Integer newDef = -1;
				if(values.contains(Integer.toString(200)))
					newDef = 200;
				else if(values.contains(Integer.toString(1)))
					newDef = 1;
				else if(values.contains(Integer.toString(100)))
					newDef = 100;
				else if(values.contains(Integer.toString(101)))
					newDef = 101;
				else if(values.contains(Integer.toString(2)))
					newDef = 2;
				else if(values.contains(Integer.toString(0)))
					newDef = 0;
				if (forWifi)
						mTransaction.set(EAccountSetting.GenbandAccWifiCallingMode, newDef);
				else 	mTransaction.set(EAccountSetting.GenbandMobileDataCallingMode, newDef);
			}
		}
	}
	

	/**
	 * When the flag is set, only the first TLS entry is removed from both lists.
	 */
	private void updateSipTransportEntries(final AbstractList<String> labels, final AbstractList<String> values) {
		if (getSettings().getBool(ESetting.FeatureHideSipTransportTLS)) {
			for (int i = 0; i < values.size(); i++) {
				if (ESipTransportType.TLS.name().equals(values.get(i))) {
					labels.remove(i);
					values.remove(i);
					break;
				}
			}
		}
	}

	/**
	 * The URL getters read global settings, while the username and password getters below read the
	 * pending transaction, so unsaved edits are returned.
	 */
	String getPhytterRegisterUrl()
	{
		return getSettings().getStr(ESetting.PhytterRegisterUrl);
	}
	
	String getPhytterSettingsUrl()
	{
		return getSettings().getStr(ESetting.PhytterSettingsUrl);
	}
	
	String getPhytterSettingsUsername()
	{
		return mTransaction.getStr(EAccountSetting.UserName);
	}
	
	String getPhytterSettingsPassword()
	{
		return mTransaction.getStr(EAccountSetting.Password);
	}
	
	String getPhytterPurchasePointsUrl()
	{
		return getSettings().getStr(ESetting.PhytterPurchasePointsUrl);
	}

	/**
	 * SmsApi accounts title the UserName row as a phone number; every other case uses the base
	 * title.
	 */
	@Override
	public String getPreferenceTitle(IGuiElement preference) {
		if (preference == EGuiElement.UserName && mAccountData.getType() == EAccountType.SmsApi) {
			return getContext().getString(R.string.tPhoneNumber);
		} else {
			return super.getPreferenceTitle(preference);
		}
	}

	/**
	 * Reads the loaded account data rather than the transaction, so only a stored
	 * ProvisioningDialPlan counts.
	 */
	protected boolean getProvisionDialPlan() {
		return !TextUtils.isEmpty(mAccountData.getStr(EAccountSetting.ProvisioningDialPlan));
	}

	/**
	 * Resolves the template from the account data through the settings' template provider.
	 */
	private AccountTemplate getAccountTemplate(AccountData data) {
		return Settings.get(getContext()).getAccountTemplatesProvider().getAccountTemplate(data);
	}
}
