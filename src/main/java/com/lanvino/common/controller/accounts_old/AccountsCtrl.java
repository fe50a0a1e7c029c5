/*
 * Keeps the app's list of accounts and its rules for enabling, disabling and registering them.
 * Accounts live in an AccountsPersister built over Settings in onStartCtrl, so every query and
 * change goes through it and comes back sorted by account type. Enabling checks licence, mandatory
 * fields, user/domain uniqueness and push limits before an account is marked enabled. Changes to
 * account or stack settings either reload the accounts or re-initialize the SIP stack, and both
 * are put off until no call is active. Registration status, voicemail (MWI) updates, push state
 * and HTTP-fetched points are stored back through the persister and then announced to
 * IAccountsCtrlObserver observers and to the AccountsProvider relay.
 */
package com.lanvino.common.controller.accounts_old;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.R;
import com.lanvino.common.analytics.BIAnalytics;
import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.accounts_old.smsapi.AccountSmsApi;
import com.lanvino.common.controller.accounts_old.smsapi.IAccountsSmsApi;
import com.lanvino.common.controller.accounts_old.smsapi.IAccountsSmsApiObserver;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.phone.adapter.PhoneObserverAdapter;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EIpVersionType;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.observers.IMwiObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.IRegistrationManagerObserver;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.http.HttpBasicUtility;
import com.lanvino.common.util.http.v2.CpcHttpConnection;
import com.lanvino.common.util.internal.SetUtils;
import com.rendator.sdk.SipAccount;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Acts as the accounts controller and its own actions interface, and listens to settings,
 * registration, MWI and network events. The settings observer is attached in onStartCtrl and
 * detached in onDetach. Most methods dereference mAccountsPersister, so they must not be called
 * before onStartCtrl has run.
 */
public class AccountsCtrl extends RCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions>
        implements IAccountsCtrlActions, ISettingsObserver, IRegistrationManagerObserver, IMwiObserver,
        INetworkObserver {

    private static final String    LOG_TAG = "AccountsCtrl";
    /**
     * True between onReadyCtrl and onDestroyCtrl; unregisterAllAccounts checks it before doing
     * anything.
     */
    private boolean                 mReady;
    private boolean                 mAppIsInBackground;
    /**
     * Created in onStartCtrl and the only source of Account instances here. Methods that change an
     * account look up the stored instance by id and persist it with updateAccount.
     * getPrimaryAccount and isPrimaryAccount are the only methods that guard against it still
     * being null.
     */
    private AccountsPersister       mAccountsPersister;
    /**
     * Set in onStartCtrl and read to get the current connection type in hasCellularIssue,
     * disableAccountInternal and onAccountStatusChanged.
     */
    private NetworkModule           mNetworkModule;
    /**
     * Settings source taken from BriaGraph in onStartCtrl; it supplies both the global feature
     * flags and the store behind mAccountsPersister.
     */
    private Settings                mSettingsCtrl;
    /**
     * List of all settings that can affect any account ({@link #AccountSettings},
     * {@link #SettingsThatRequireSipStackReInit}).
     */
    private final Set<ESetting>    mObservedSettings = SetUtils.union(AccountSettings,
            SettingsThatRequireSipStackReInit);
    /**
     * Written only by onSettingsChanged while a call is active and cleared by
     * mPhoneListenerApplyChanges once it has been applied. A second reload during the same call
     * replaces the earlier value, so only the latest reload result is applied.
     */
    private AccountsChangeInfo      mPendingChanges; // If changes were received during a call - changes will be applied after that call ends

    /**
     * Holds the two nickname settings and the account slots Account0 to Account25.
     * isAccountSettingChanged tests a change batch against this set, and any hit makes
     * onSettingsChanged reload every account from the persister.
     */
    public static final Set<ESetting> AccountSettings = EnumSet.of(
            ESetting.PrimaryAccountNickname,
            ESetting.RcsAccountNickname,
            ESetting.Account0, ESetting.Account1, ESetting.Account2, ESetting.Account3, ESetting.Account4,ESetting.Account5,
            ESetting.Account6, ESetting.Account7, ESetting.Account8, ESetting.Account9, ESetting.Account10,
            ESetting.Account11, ESetting.Account12, ESetting.Account13, ESetting.Account14, ESetting.Account15, ESetting.Account16,
            ESetting.Account17, ESetting.Account18, ESetting.Account19, ESetting.Account20, ESetting.Account21, ESetting.Account22,
            ESetting.Account23, ESetting.Account24, ESetting.Account25);

    /**
     * Sip stack must be re-initialized on these settings change (if available)
     */
    public static final Set<ESetting> SettingsThatRequireSipStackReInit = EnumSet.of(
            ESetting.Allow3gCall,
            ESetting.ImPresence,
            ESetting.EncodeHashInUri,
            ESetting.PlaybackStream,
            ESetting.ECAudioEffect,
            ESetting.NSAudioEffect,
            ESetting.ForceSoftwareAEC,
            ESetting.ForceSoftwareNS,
            ESetting.ForceSoftwareAGC,
            ESetting.SipT1Timeout,
            ESetting.SipT2Timeout,
            ESetting.SipT4Timeout,
            ESetting.SipTDTimeout,
            ESetting.RTPPortStart,
            ESetting.RTPPortVideoStart,
            ESetting.RTPPortVideoEnd,
            ESetting.RTPPortAudioStart,
            ESetting.RTPPortAudioEnd,
            ESetting.SIPPortStart,
            ESetting.SIPPortEnd,
            ESetting.ForceAudioTrackApi,
            ESetting.PlayMusicOnHold,
            ESetting.NativeCallInterruption,
            ESetting.TelephonyCodecPayloadType,
            ESetting.QosRtpDscpValue,
            ESetting.QosSipDscpValue,
            ESetting.Qos,
            ESetting.AuthenticationServerBaseUrl,
            ESetting.OrchestrationServerBaseUrl
    );

    /**
     * Created lazily by getAccountsProvider; onDestroyCtrl calls destroy on it so it stops
     * listening to this controller.
     */
    private AccountsProvider        mAccountsProvider;
    /**
     * Created lazily by getAccountsSmsApi, which fireOnAccountsSmsApiConnection calls, so SmsApi
     * notifications work even before anyone asks for the API.
     */
    private AccountSmsApi           mAccountsSmsApi = null;
    
        /**
         * Only stores the context through the base class; settings, persister and network module
         * are obtained later in onStartCtrl.
         */
        public AccountsCtrl( @NonNull Context _ctx ) {
		super(_ctx);
	}

	@Override
	public void onStartCtrl() {
		super.onStartCtrl();
		
		// The persister is built over this Settings instance, and the observer attached next calls
		// into the persister, so these two steps must stay in this order.
		mSettingsCtrl = BriaGraph.INSTANCE.getSettings();
		mAccountsPersister = new AccountsPersister(mSettingsCtrl);
		
		attachSettingsObserver();
        mNetworkModule = BriaGraph.INSTANCE.getNetworkModule();
	}

	@Override
	public void onReadyCtrl() {
		// The ready flag is set only after the base class has finished its own ready step.
		super.onReadyCtrl();
		mReady = true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this no settings change reaches onSettingsChanged until onStartCtrl attaches the
        // observer again.
        detachSettingsObserver();
    }

    @Override
	public void onDestroyCtrl() {
		super.onDestroyCtrl();
		Log.d(LOG_TAG, "shutdown()");
        mReady = false;
        // Detaching the provider here stops it from receiving controller events after shutdown;
        // the provider is not recreated unless getAccountsProvider is called again.
        if (mAccountsProvider != null) mAccountsProvider.destroy();
	}

    /**
     * Returns true only when there is no registered XMPP account, at least one registered SIP
     * account, and every registered SIP account has UsePushNotifications on. For example, two
     * registered SIP accounts where one has push off give false, and no registered accounts at all
     * also give false.
     */
    private boolean canDisableBackgroundSupport() {
        if (getActiveAccounts(EAccountType.Xmpp).isEmpty()) {
            List<Account> sips = getActiveAccounts(EAccountType.Sip);
            if (!sips.isEmpty()) {
                boolean allPush = true;
                for (Account acc : sips) {
                    if (!acc.getBool(EAccountSetting.UsePushNotifications)) {
                        allPush = false;
                        break;
                    }
                }
                if (allPush) return true;
            }
        }
        return false;
    }

    /**
     * Background support is always turned back on in the foreground, but only when the stack
     * manager exists.
     */
    public void onAppInForeground() {
        if (getStackManager() != null) {
            getStackManager().enableBackgroundingSupport();
        }
    }

    /**
     * Support is dropped only when push can stand in for every registered account; otherwise the
     * stack keeps background support.
     */
    public void onAppInBackground() {
        if (getStackManager() != null && canDisableBackgroundSupport()) {
            getStackManager().disableBackgroundingSupport();
        }
    }
    
    @Override
    public void onStackManagerInitialized(@NonNull SipStackManager stackManager) {
        // The video controller is re-initialized each time a new stack manager is handed to this
        // controller.
        super.onStackManagerInitialized(stackManager);
        BriaGraph.INSTANCE.getVideoController().reInit();
    }

    @Override
    public void reInit() {

        // With a licence and an existing stack manager, the stack is re-initialized; without a
        // licence every enabled account is disabled instead.
        if(BriaGraph.INSTANCE.getLicenseController().isLicensed())
        {
            SipStackManager stackManager = getStackManager();
            if (stackManager != null) {
                List<Account> newAccounts = getAccounts(AccountsFilter.SIP);
                stackManager.reInitialize();
            }
        }
        else
        {
            disableAllAccounts();
        }
    }

    @Override
    public void unregisterAllAccounts() {
        Log.d(LOG_TAG, "unregisterAllAccounts() called.");
        if (mReady) {


        }
    }

    /* ********************************************************************************* */
    /* ***************************** Domain specific methods ***************************** */
    /* ********************************************************************************* */

    @Override
    public
    @NonNull
    List<Account> getAccounts() {
        // Sorted in place by sortAccounts, so the list handed back is ordered by account type and
        // keeps the persister's order within each type.
        List<Account> accounts = mAccountsPersister.getAccounts();
        sortAccounts(accounts);
        return accounts;
    }
    
    @Override
    public
    @NonNull
    List<Account> getAccounts(IAccountsFilter _filter) {
        // Same as getAccounts but only accounts that pass _filter are kept before sorting.
        List<Account> accounts = mAccountsPersister.getAccounts(_filter);
        sortAccounts(accounts);
        return accounts;
    }

    @Override
    public
    @NonNull
    List<Account> getActiveAccounts(final EAccountType... _accType) {
        // The varargs are copied into an EnumSet for fast lookup; called with no types, the set is
        // empty and no account passes.
        final EnumSet<EAccountType> accTypes = EnumSet.noneOf(EAccountType.class);
        Collections.addAll(accTypes, _accType);

        List<Account> accounts = mAccountsPersister.getAccounts(new IAccountsFilter() {
            @Override
            public boolean pass(@NonNull Account _account) {
            	// An account counts as active only if its type was requested and its status
            	// reports registered.
            	boolean statusOK = accTypes.contains(_account.getType()) && _account.getAccountStatus().isRegistered();
                
                if(mSettingsCtrl.getBool(ESetting.PushAccountsManagedByClient)) {
                    if (getStackManager() != null) {
                        _account.getType();
                    }
                }
                return statusOK;
            }
        });
        sortAccounts(accounts);
        return accounts;
    }

    @Override
    public
    @NonNull
    List<Account> getActiveImAccountsForDomain(final String _domain) {
        // Matches registered SIP accounts whose Domain equals _domain exactly (case-sensitive
        // equals) and that have IsIMPresence on.
        List<Account> accounts = mAccountsPersister.getAccounts(new IAccountsFilter() {
            @Override
            public boolean pass(@NonNull Account _account) {
                return _account.getType() == EAccountType.Sip
                        && _account.getStr(EAccountSetting.Domain).equals(_domain)
                        && _account.getAccountStatus().isRegistered()
                        && (_account.getBool(EAccountSetting.IsIMPresence) || _account.getType() == EAccountType.Xmpp);
            }
        });
        sortAccounts(accounts);
        return accounts;
    }

    @Override
    public Account getAccountForUserAndDomain(
            @NonNull   final String _userName,
            @NonNull   final String _domain,
            final EAccountType _accType) {

        // Returns the first stored account the filter accepts; it must have the requested type, be
        // enabled and have an exactly equal UserName.
        return mAccountsPersister.getAccount(new IAccountsFilter() {
            @Override
            public boolean pass(@NonNull Account _account) {

                if (_account.getType() != _accType) {
                    return false;
                }

                if (_account.getAccountStatus().isEnabled()
                        && _account.getStr(EAccountSetting.UserName).equals(_userName)) {
                    // Return true if the account domain starts with _domain.
                    // If domain contains a port, then the port needs to be removed before comparison
                    String domain;
                    // Only the part after the last colon is cut, so "abc:5060" becomes "abc" while
                    // a domain with no colon is used as given.
                    if (!_domain.contains(":")) {
                        domain = _domain;
                    } else {
                        domain = _domain.substring(0, _domain.lastIndexOf(":"));
                    }

                    // This is a prefix test, so the account domain "abc:5061" also matches the
                    // stripped value "abc".
                    return _account.getStr(EAccountSetting.Domain).startsWith(domain);
                }

                return false;
            }
        });
    }
    
    @Override
    public Account getAccountForUserAtDomain(
    		@NonNull   final String _userAtDomain,
    		final EAccountType _accType) {
    	// Splits on every '@': "u1@abc" gives user "u1" and domain "abc", while "u1@abc@x" uses
    	// only the first two pieces. Input without '@' yields a single piece and the method
    	// returns null.
    	String [] userName_domain = _userAtDomain.split("@");
    	if (userName_domain.length>1){
    		String sUserName = userName_domain[0];
    		String sDomain = userName_domain[1];
    		return getAccountForUserAndDomain(sUserName, sDomain, _accType);
    	} else{
    		return null;
    	}
    }

    @Override
    public List<Account> getEnabledAccounts(final EAccountType... _accType) {
        // Calling this without a licence disables every enabled account first, as a side effect,
        // before the query runs.
        if ( !BriaGraph.INSTANCE.getLicenseController().isLicensed() ) { //If not licensed - disable all accounts
            disableAllAccounts();
        }
        final EnumSet<EAccountType> accTypes = EnumSet.noneOf(EAccountType.class);
        for(int i=0; i<_accType.length;++i){
            accTypes.add(_accType[i]);
        }
        List<Account> accounts = mAccountsPersister.getAccounts(new IAccountsFilter() {
            @Override
            public boolean pass(@NonNull Account _account) {
                // Enabled here means the account's own enabled flag, not a registered status.
                return accTypes.contains(_account.getType())  && _account.isEnabled();
            }
        });
        sortAccounts(accounts);
        // Push checks run only for SIP accounts that use push, have accepted the push service, and
        // only while push is on globally, managed by the client and given a non-empty server URL.
        // Failing accounts are marked in memory only; nothing is persisted here.
        for (Account account : accounts) {
            if (mSettingsCtrl.getBool(ESetting.FeaturePush)
                    && account.getBool(EAccountSetting.UsePushNotifications)
                    && account.getBool(EAccountSetting.BriaPushServiceAccepted)
                    && mSettingsCtrl.getBool(ESetting.PushAccountsManagedByClient)
                    && !mSettingsCtrl.getStr(ESetting.PushServerUrl).isEmpty()
                    && (account.getType() == EAccountType.Sip))
                applyPushEnableValidations(account);
        }
        return accounts;
    }

    /**
     * Checks accounts for features, that might not be supported by Push Service.
     * In case of errors error message and error state will be set.
     * IPv6, Transport, IncomingCalls, Private IPv4 Addresses.
     *
     * @param account {@link Account} that should be validated
     */
    private void applyPushEnableValidations(Account account) {
        // Runs four independent checks, and each failing check overwrites the error message, so
        // the last failing one wins. For example, a private IPv4 domain with incoming calls off
        // ends with the incoming-calls message. Any failure sets the status to RegistrationFailed;
        // if all pass, the account is left untouched.
        int errorMessage = -1;
        boolean failure = false;
        if (Validator.isPrivateIpv4(account.getStr(EAccountSetting.Domain))) {
            errorMessage = R.string.tPrivateIPv4AddressNotSupportForPushDomain;
            failure = true;
        }
        EIpVersionType wifi = account.getEnum(EAccountSetting.IpVersionTypeWifi, EIpVersionType.class);
        EIpVersionType mobile = account.getEnum(EAccountSetting.IpVersionTypeMobile, EIpVersionType.class);
        if (wifi == EIpVersionType.IPv6 || mobile == EIpVersionType.IPv6) {
            errorMessage = R.string.tBriaPushServiceCurrentlyDoesNotSupportIPv6SIPServers;
            failure = true;
        }

        ESipTransportType transport = account.getEnum(EAccountSetting.SipTransport, ESipTransportType.class);
        // TCP/TLS transports fail this check only while EnableTcpTlsTransport is off; UDP and AUTO
        // always pass.
        if (!mSettingsCtrl.getBool(ESetting.EnableTcpTlsTransport)
                && !(transport == ESipTransportType.UDP || transport == ESipTransportType.AUTO)) {
            errorMessage = R.string.tBriaPushServiceCurrentlySupportsUDPTransportOnly;
            failure = true;
        }
        if (!account.getBool(EAccountSetting.AllowIncomingCalls)) {
            errorMessage = R.string.tIncomingCallsDisabledNotSupportededForPush;
            failure = true;
        }

        // -1 is the "no failure" value, since valid string resource ids are never -1.
        if (errorMessage != -1)
            account.setRegistrationErrorMessage(LocalString.getExtStr(getContext(), errorMessage));
        if (failure)
            account.setAccountStatus(EAccountStatus.RegistrationFailed);
    }
    
    @Override
    public List<Account> getEnabledPushAccounts(final EAccountType... _accType) {
        // Keeps enabled accounts of the requested types that use push notifications. SIP accounts
        // must also allow incoming calls when push is managed by the client, and any type other
        // than SIP or XMPP is always rejected.
        final EnumSet<EAccountType> accTypes = EnumSet.noneOf(EAccountType.class);
        Collections.addAll(accTypes, _accType);

        List<Account> accounts = mAccountsPersister.getAccounts(new IAccountsFilter() {
            @Override
            public boolean pass(@NonNull Account _account) {
                boolean result = accTypes.contains(_account.getType());
                result = result && _account.isEnabled();
                result = result && _account.getBool(EAccountSetting.UsePushNotifications);
                if (_account.getType() == EAccountType.Sip) {
                    if(mSettingsCtrl.getBool(ESetting.PushAccountsManagedByClient)){
                        result = result && _account.getBool(EAccountSetting.AllowIncomingCalls);     
                    }
                } else if (_account.getType() != EAccountType.Xmpp) {
                    result = false;
                }
                
                return result;
            }
        });
        sortAccounts(accounts);
        return accounts;
    }
    
    @Override
    public List<Account> getAccountsWithActivePush(final EAccountType... _accType) {
        // Keeps accounts whose push is active and that are either disabled or have their tunnel
        // account enabled, which are the accounts counted separately in the voicemail methods.
        final EnumSet<EAccountType> accTypes = EnumSet.noneOf(EAccountType.class);
        Collections.addAll(accTypes, _accType);

        List<Account> accounts = mAccountsPersister.getAccounts(new IAccountsFilter() {
            @Override
            public boolean pass(@NonNull Account _account) {
                boolean result = accTypes.contains(_account.getType());
                result = result && (!_account.isEnabled() || _account.isStrettoTunnelAccountEnabled());
                result = result && _account.getBool(EAccountSetting.IsPushActive);

                return result;
            }
        });
        sortAccounts(accounts);
        return accounts;
    }

    @Override
    public List<Account> getActiveAccountsWithEnabledSMS(EAccountType... _accType) {
        // Keeps registered accounts of the requested types that either have IsSMS set or are of
        // type SmsApi.
        final EnumSet<EAccountType> accTypes = EnumSet.noneOf(EAccountType.class);
        for(int i=0; i<_accType.length;++i){
            accTypes.add(_accType[i]);
        }
        List<Account> accounts = mAccountsPersister.getAccounts(new IAccountsFilter() {
            @Override
            public boolean pass(@NonNull Account _account) {
                return accTypes.contains(_account.getType()) && _account.getAccountStatus().isRegistered()
                            && (_account.getBool(EAccountSetting.IsSMS) || _account.getType() == EAccountType.SmsApi);
            }
        });
        sortAccounts(accounts);
        return accounts;
    }

    @Override
    public List<Account> getPushRegistrationFailedAccounts(final EAccountType... _accType) {
        // Returns nothing unless push is managed by the client; otherwise keeps disabled accounts
        // of the requested types that use push and are flagged with a push registration failure.
        final EnumSet<EAccountType> accTypes = EnumSet.noneOf(EAccountType.class);
        Collections.addAll(accTypes, _accType);

        List<Account> accounts = mAccountsPersister.getAccounts(new IAccountsFilter() {
            @Override
            public boolean pass(@NonNull Account _account) {
                boolean result = true;
                if (!mSettingsCtrl.getBool(ESetting.PushAccountsManagedByClient))
                    result = false;
                result = result && accTypes.contains(_account.getType());
                result = result && !_account.isEnabled();
                result = result && _account.getBool(EAccountSetting.UsePushNotifications);
                result = result && _account.getBool(EAccountSetting.IsPushRegistrationFailure);
                return result;
            }
        });
        sortAccounts(accounts);
        return accounts;
    }
    

    @Override
    public Account getAccount(String _nickname) {
        // Lookup by nickname is delegated to the persister; a missing nickname yields whatever the
        // persister returns for it.
        return mAccountsPersister.getAccount(_nickname);
    }
    
    @Override
    public Account getAccount(int _id) {
        return mAccountsPersister.getAccount(_id);
    }
    
    @Override
    public EAccountResult createAccount(AccountTemplate _newAccountTemplate) {
        Log.d(LOG_TAG, "createAccount(AccountTemplate newAccountTemplate) called.");
        AccountsChangeInfo result = mAccountsPersister.addAccount(_newAccountTemplate);
        if (result.result != EAccountResult.Success) {
            return result.getResult();
        }

        // The first added account is taken as the new one; this relies on a successful add
        // reporting it in addedAccounts.
        Account newAccount = result.addedAccounts.get(0);

        // Post configuration work
        fireOnAccountsChanged(result);
        if (_newAccountTemplate.getAutoEnable()) {
            enableAccountInternal(newAccount);
        }

        if (result.isPrimaryAccountChanged()) {
            fireOnPrimaryAccountChanged(mAccountsPersister.getPrimaryAccount());
        }
        EAccountResult.Success.setResultDetails(newAccount.getStr(EAccountSetting.Nickname));
        return EAccountResult.Success;
    }
    
    @Override
    public EAccountResult changeAccount(Account _changedAccount, boolean _reRegisterIfNeeded) {
        Log.d(LOG_TAG, "changeAccount(Account changedAccount) called. " + _reRegisterIfNeeded);

        // Read before updateAccount runs, so any change the persister makes to the flag does not
        // affect the decision below.
        boolean isReregisterRequired = _changedAccount.isReregisterRequired();
        AccountsChangeInfo result = mAccountsPersister.updateAccount(_changedAccount);
        if (result.result != EAccountResult.Success) {
            return result.getResult();
        }
        // Post configuration work
        if (!result.updatedAccounts.isEmpty()) {
            fireOnAccountsChanged(result);
        
            if (_reRegisterIfNeeded) {
                if (_changedAccount.isEnabled()) {
                    if(isReregisterRequired) {
                        reRegisterAccount(_changedAccount);
                    }
                }
            }
        }
        if (result.isPrimaryAccountChanged()) {
            fireOnPrimaryAccountChanged(mAccountsPersister.getPrimaryAccount());
        }

        return EAccountResult.Success;
    }
    
    @Override
    public EAccountResult removeAccount(Account _accountFromLogic) {
        Log.d(LOG_TAG, "removeAccount(Account accountToRemove) called.");

        // Check if account has calls
        ArrayList<CallData> calls = BriaGraph.INSTANCE.getPhoneCtrl().getCallsForAccount(_accountFromLogic.getStr(EAccountSetting.Nickname));
        if (calls != null && calls.size() != 0) {
            return EAccountResult.CallInProgress;
        }

        AccountsChangeInfo result = mAccountsPersister.removeAccount(_accountFromLogic);
        if (result.result != EAccountResult.Success) {
            return result.getResult();
        }

        // Remove account from SIP UA
        Account accountToDisable = result.removedAccounts.get(0);

        if (accountToDisable.getAccountStatus().isEnabled()) {
            disableAccountInternal(accountToDisable);
        }

        // Post configuration work
        fireOnAccountsChanged(result);
        if (result.isPrimaryAccountChanged()) {
            fireOnPrimaryAccountChanged(mAccountsPersister.getPrimaryAccount());
        }

        return EAccountResult.Success;
    }
    
    private boolean hasCellularIssue(Account account) {
        // Returns true when there is no network at all, or when on mobile data either the global
        // Allow3gCall setting or the account's own 3G permission is off. For example, mobile with
        // the global flag on and the account flag off gives true.
        ENetworkType networkType = mNetworkModule.getConnectionType();
        final boolean cellDataIsEnabledForSip = mSettingsCtrl.getBool(ESetting.Allow3gCall);
        final boolean cellDataIsEnabledForAccount = account.getAllow3gCallAcc(getContext());
    	return (networkType == ENetworkType.NONE)||(networkType == ENetworkType.MOBILE && (!cellDataIsEnabledForSip || !cellDataIsEnabledForAccount));
    }
    
    @Override
    public EAccountResult enableAccount(Account _internalAccountToEnable) {
        Log.d(LOG_TAG, "enableAccount(Account accountToEnable) - account.Nickname = " + _internalAccountToEnable.getStr(EAccountSetting.Nickname));

        // Get account instance 
        Account existingAccount = mAccountsPersister.getAccount(_internalAccountToEnable.getId());
        if (existingAccount == null) {
            Log.e(LOG_TAG, "enableAccount - account not found ( id: " + _internalAccountToEnable.getId() + " )");
            return EAccountResult.NotFound;
        }
        
        // Cell data check
    	if(!mSettingsCtrl.getBool(ESetting.PushAccountsManagedByClient)) {
            if(!existingAccount.getBool(EAccountSetting.IsPushActive) && hasCellularIssue(existingAccount)) {
                Log.e(LOG_TAG, "enableAccount - Cell data not enabled");
                return EAccountResult.CellDataNotEnabled;
            }
    	}

        // Enable account
        EAccountResult result = enableAccountInternal(existingAccount);
        if (result == EAccountResult.Success) {
            AccountsChangeInfo changeStatus = mAccountsPersister.updateAccount(existingAccount);
            if (changeStatus.isPrimaryAccountChanged()) {
                fireOnPrimaryAccountChanged(mAccountsPersister.getPrimaryAccount());
            }
        }

        return result;
    }
    
    @Override
    public void disableAccount(Account _internalAccountToDisable, boolean _disabledByUser) {
        Log.d(LOG_TAG, "disableAccount(Account accountToDisable) called.");
        
        // Get account instance 
        Account existingAccount = mAccountsPersister.getAccount(_internalAccountToDisable.getId());
        if (existingAccount == null) {
            Log.e(LOG_TAG, "disableAccount - account not found ( id: " + _internalAccountToDisable.getId() + " )");
            return;
        }
        
        // Disable account on SUA Interface
        if (_internalAccountToDisable.isEnabled()) {
            // disabledByUser== true; enabledBefore==false else (internal disabling) enabledBefore==true 
            _internalAccountToDisable.set(EAccountSetting.EnabledBefore, !_disabledByUser);
        }
        AccountsChangeInfo changeStatus = disableAccountInternal(existingAccount);

        // Post configuration work
        if (changeStatus.isPrimaryAccountChanged()) {
            fireOnPrimaryAccountChanged(mAccountsPersister.getPrimaryAccount());
        }
    }
    
    @Override
    public void disableAllAccounts() {
        Log.d(LOG_TAG, "disableAllAccounts() called.");
        
        List<Account> accounts = mAccountsPersister.getAccounts();
                
        for (Account account : accounts) {
            if (account.getAccountStatus().isEnabled()) {
                disableAccountInternal(account);
            }
        }
    }

    @Override
    public void enableAllAccounts(){
        Log.d(LOG_TAG, "enableAllAccounts() called.");

        List<Account> accounts = mAccountsPersister.getAccounts();

        for (Account account : accounts) {
            if (!account.getAccountStatus().isEnabled()) {
                enableAccountInternal(account);
            }
        }
    }

    @Override
    public Account getPrimaryAccount() {
        if (mAccountsPersister == null)
            return null;
        return mAccountsPersister.getPrimaryAccount();
    }
    
    @Override
    public boolean isPrimaryAccount(Account _account) {
        if (mAccountsPersister == null)
            return false;
        // Compares by id, so a different Account object for the same stored account still counts
        // as primary.
        return (mAccountsPersister.getPrimaryAccount() != null && _account.getId() == mAccountsPersister.getPrimaryAccount().getId());
    }

    @Override
    public void setPrimaryAccount(Account _account) {
        // When FeatureDisableChangeDefaultAccount is set, the call is logged and ignored with no
        // event.
        if (mSettingsCtrl.getBool(ESetting.FeatureDisableChangeDefaultAccount)) {
            Log.e(LOG_TAG, "setPrimaryAccount() - changing of primary account is disabled.");
            return;
        }
        // Observers are told only when the persister reports that the primary account actually
        // changed.
        boolean changed = mAccountsPersister.setPrimaryAccount(_account);
        if (changed) {
            fireOnPrimaryAccountChanged(mAccountsPersister.getPrimaryAccount());
        }
    }
    
    @Override
    public void updateAccountPoints(Account _account) {
        
        Account existingAccount = mAccountsPersister.getAccount(_account.getId());
        if (existingAccount == null) {
            return;
        }
        
        // Start async task which runs the HTTP task which fetches the info from the network
        UpdateAccountPointsAsyncTask newTask = new UpdateAccountPointsAsyncTask();
        Account[] params = new Account[1];
        params[0] = existingAccount;
        newTask.execute(params);
            
    }
    
    @Override
    public void setAccountStatus(Account _account, EAccountStatus _accountStatus) {
        _account.setAccountStatus(_accountStatus);
        fireOnAccountStatusChanged(_account, false);
    }
    
    @Override
    public int getVMCountForAllMwiSubscribedActiveAccounts() {
        List<Account> activeAccounts = getActiveAccounts(EAccountType.Sip);
        activeAccounts.addAll(getRegisteringAccounts(EAccountType.Sip));
        int sum = 0;
        for (Account account : activeAccounts) {
            sum += getVMCountForMwiSubscribedFor(account);
        }
        
        return sum;
    }

    /**
     * Counts only MWI-subscribed accounts with a voicemail number and a known count; a count of -1
     * means unknown and contributes 0, while 3 contributes 3.
     */
    private int getVMCountForMwiSubscribedFor(@NonNull final Account account){
        if (account.getBool(EAccountSetting.MwiSubscription)
                && account.getInt(EAccountSetting.NewVMCount) > -1
                && !TextUtils.isEmpty(account.getStr(EAccountSetting.VMNumber))) {

            return account.getInt(EAccountSetting.NewVMCount);
        }
        return 0;
    }

    /**
     * Returns accounts of the requested types whose status is exactly TryingToRegister, sorted by
     * type.
     */
    private List<Account> getRegisteringAccounts(final EAccountType... _accType){
        final EnumSet<EAccountType> accTypes = EnumSet.noneOf(EAccountType.class);
        Collections.addAll(accTypes, _accType);

        List <Account> accounts = mAccountsPersister.getAccounts(new IAccountsFilter() {
            @Override
            public boolean pass(@NonNull Account _account) {
                boolean result = accTypes.contains(_account.getType());
                result = result && _account.getAccountStatus() == EAccountStatus.TryingToRegister;

                return result;
            }
        });
        sortAccounts(accounts);

        return accounts;
    }
    
    @Override
    public int getUnsolicitedVMCountForAllActiveAccounts() {
        List<Account> activeAccounts = getActiveAccounts(EAccountType.Sip);
        activeAccounts.addAll(getRegisteringAccounts(EAccountType.Sip));
        int sum = 0;
        for (Account account : activeAccounts) {
            sum += getUnsolicitedVMCountFor(account);
        }
        
        return sum;
    }

    /**
     * Mirror of getVMCountForMwiSubscribedFor for accounts with MwiSubscription off.
     */
    private int getUnsolicitedVMCountFor(@NonNull final Account account){
        if (!account.getBool(EAccountSetting.MwiSubscription)
                && account.getInt(EAccountSetting.NewVMCount) > -1
                && !TextUtils.isEmpty(account.getStr(EAccountSetting.VMNumber))) {

            return account.getInt(EAccountSetting.NewVMCount);
        }
        return 0;
    }
    
    @Override
    public boolean isThereUnsolicitedVMForActiveAccounts() {
        List<Account> activeAccounts = getActiveAccounts(EAccountType.Sip);
        activeAccounts.addAll(getRegisteringAccounts(EAccountType.Sip));
        for (Account account : activeAccounts) {
            if (isThereUnsolicitedVMFor(account))
                return true;
        }
        return false;
    }

    /**
     * Mail is waiting when the count is above 0 or MwiWaitingMsg equals the localized "yes" or the
     * literal "yes", ignoring case; the account must not be MWI-subscribed and must have a
     * voicemail number.
     */
    private boolean isThereUnsolicitedVMFor(@NonNull final Account account){
        String yesStr = "";
        if(getContext()!=null)
        	yesStr = getContext().getString(R.string.tYes);
        return !account.getBool(EAccountSetting.MwiSubscription)
                && (account.getInt(EAccountSetting.NewVMCount)>0 || account.getStr(EAccountSetting.MwiWaitingMsg).equalsIgnoreCase(yesStr)|| account.getStr(EAccountSetting.MwiWaitingMsg).equalsIgnoreCase("yes"))
                && !TextUtils.isEmpty(account.getStr(EAccountSetting.VMNumber));
    }

    
    @Override 
    public boolean isThereVMForActiveAccounts(){
        List<Account> activeAccounts = getActiveAccounts(EAccountType.Sip);
        activeAccounts.addAll(getRegisteringAccounts(EAccountType.Sip));
        for (Account account : activeAccounts) {
            if (isThereVMFor(account))
                return true;
        }
        return false;
    }

    /**
     * Same test as isThereUnsolicitedVMFor but for accounts with MwiSubscription on.
     */
    private boolean isThereVMFor(@NonNull final Account account){
        String yesStr = "";
        if(getContext()!=null)
        	yesStr = getContext().getString(R.string.tYes);
        return account.getBool(EAccountSetting.MwiSubscription) && (account.getInt(EAccountSetting.NewVMCount)>0 || account.getStr(EAccountSetting.MwiWaitingMsg).equalsIgnoreCase(yesStr)|| account.getStr(EAccountSetting.MwiWaitingMsg).equalsIgnoreCase("yes")) && !TextUtils.isEmpty(account.getStr(EAccountSetting.VMNumber));
    }

    @Override 
    public int getCountOfNewMessagesForAllActiveAccounts(){
        int countUnheard = 0;
        boolean isThereVMForActiveAccounts = isThereVMForActiveAccounts();
        boolean isThereUnsolicitedVMForActiveAccounts = isThereUnsolicitedVMForActiveAccounts();
        boolean isThereVMForPushEnabledAccounts = isThereVMForPushEnabledAccounts();
        boolean isThereUnsolicitedVMForPushEnabledAccounts = isThereUnsolicitedVMForPushEnabledAccounts();
        
        if(isThereVMForActiveAccounts || isThereUnsolicitedVMForActiveAccounts || isThereVMForPushEnabledAccounts || isThereUnsolicitedVMForPushEnabledAccounts){
            int vm_subscribed_count = getVMCountForAllMwiSubscribedActiveAccounts();
            int vm_unsolicited_count = getUnsolicitedVMCountForAllActiveAccounts();
            if(isThereVMForPushEnabledAccounts || isThereUnsolicitedVMForPushEnabledAccounts){
                vm_subscribed_count += getVMCountForAllMwiSubscribedPushEnabledAccounts();
                vm_unsolicited_count += getUnsolicitedVMCountForAllPushEnabledAccounts();
            }
            
            // Each count is a sum of non-negative values, so these branches together give
            // subscribed plus unsolicited whenever either is positive.
            if(vm_subscribed_count > 0 && vm_unsolicited_count > 0){
                countUnheard = vm_subscribed_count + vm_unsolicited_count;
            } else if (vm_subscribed_count > 0){
                countUnheard = vm_subscribed_count;
            } else if(vm_unsolicited_count > 0){
                countUnheard = vm_unsolicited_count;
            } else if(isThereVMForActiveAccounts){
                /* 
                 * this case: 
                 * Mwi response contains yes, but there is no message count,
                 * so -1 signals waiting voice mail without a number
                 */ 
                
                countUnheard = -1; 
            } 
        }
        return countUnheard;
    }

    @Override
    public int getCountOfNewMessagesFor(@NonNull final Account account){
        int countUnheard = 0;
        boolean isThereVMFor = isThereVMFor(account);
        boolean isThereUnsolicitedVMFor = isThereUnsolicitedVMFor(account);
        
        if(isThereVMFor || isThereUnsolicitedVMFor){
            int vm_subscribed_count = getVMCountForMwiSubscribedFor(account);
            int vm_unsolicited_count = getUnsolicitedVMCountFor(account);
            
            if(vm_subscribed_count > 0 && vm_unsolicited_count > 0){
                countUnheard = vm_subscribed_count + vm_unsolicited_count;
            } else if (vm_subscribed_count > 0){
                countUnheard = vm_subscribed_count;
            } else if(vm_unsolicited_count > 0){
                countUnheard = vm_unsolicited_count;
            } else if(isThereVMFor){
                /* 
                 * this case: 
                 * Mwi response contains yes, but there is no message count,
                 * so -1 signals waiting voice mail without a number
                 */ 
                
                countUnheard = -1; 
            }
        }
        return countUnheard;
    }
    
    @Override
    public boolean isThereUnsolicitedVMForPushEnabledAccounts() {
        List<Account> pushEnabledAccounts = getAccountsWithActivePush(EAccountType.Sip);
        
        for (Account account : pushEnabledAccounts) {
            if (isThereUnsolicitedVMFor(account))
                return true;
        }
        return false;
    }
    
    @Override
    public boolean isThereVMForPushEnabledAccounts() {
        List<Account> pushEnabledAccounts = getAccountsWithActivePush(EAccountType.Sip);
        
        for (Account account : pushEnabledAccounts) {
            if (isThereVMFor(account))
                return true;
        }
        return false;
    }
    
    @Override
    public int getVMCountForAllMwiSubscribedPushEnabledAccounts() {
        List<Account> pushEnabledAccounts = getAccountsWithActivePush(EAccountType.Sip);
        int sum = 0;

        for (Account account : pushEnabledAccounts) {
            sum += getVMCountForMwiSubscribedFor(account);
        }
        return sum;
    }
    
    @Override
    public int getUnsolicitedVMCountForAllPushEnabledAccounts() {
        List<Account> pushEnabledAccounts = getAccountsWithActivePush(EAccountType.Sip);
        int sum = 0;

        for (Account account : pushEnabledAccounts) {
            sum += getUnsolicitedVMCountFor(account);
        }
        return sum;
    }
    
/* ***************************** Observer handlers ***************************** */
    
    @Override
    public void onMwiChange(VoiceMail voiceMailInfo) {
        Log.d(LOG_TAG, "onMwiChange: " + voiceMailInfo._newMessageCount);

        String newAccountNickname = voiceMailInfo.getAccountNickname();
        Account storedAccount = mAccountsPersister.getAccount(newAccountNickname);
        if (storedAccount != null) {

            int oldNewVMCount = storedAccount.getInt(EAccountSetting.NewVMCount);
            int oldSavedVMCount = storedAccount.getInt(EAccountSetting.SavedVMCount);
            String oldMwiWaitingMsg = storedAccount.getStr(EAccountSetting.MwiWaitingMsg);

            int newVMCount = voiceMailInfo.getNewMessageCount();
            int savedVMCount = voiceMailInfo.getSavedMessageCount();
            String newMwiWaitingMsg = voiceMailInfo.getMwiWaitingMsg();

            // Check with mwiWaitingMsg handles a case where subsequent voiceMsgs
            // are zero when following a yes. In this case, the VM count is not updated
            // correctly.
            boolean isMWIChanged = oldMwiWaitingMsg != null && newMwiWaitingMsg != null && !oldMwiWaitingMsg.equalsIgnoreCase(voiceMailInfo.getMwiWaitingMsg());
            if(oldNewVMCount != newVMCount || oldSavedVMCount != savedVMCount || isMWIChanged){
                storedAccount.set(EAccountSetting.NewVMCount, voiceMailInfo.getNewMessageCount());
                storedAccount.set(EAccountSetting.SavedVMCount, voiceMailInfo.getSavedMessageCount());
                storedAccount.set(EAccountSetting.MwiWaitingMsg, voiceMailInfo.getMwiWaitingMsg());

                AccountsChangeInfo changeInfo = mAccountsPersister.updateAccount(storedAccount);
                fireOnAccountVMNumberChanged(voiceMailInfo);
            }
        } else {
            Log.e(LOG_TAG, "onMwiChange - account \"" + newAccountNickname + "\" not found!");
        }
    }

    @Override
    public void updateMWIFromPush(VoiceMail mail) {
        onMwiChange(mail);
    }

    
/* ***************************** Internal helpers ***************************** */
    
    private void sortAccounts(List<Account> _list){
        Collections.sort(_list, new Comparator<Account>() {
            @Override
            public int compare(Account a1, Account a2) {
                if(a1 == null || a2 == null || a1.getType() == null || a2.getType() == null)
                    return 0;
                return a1.getType().compareTo(a2.getType());
            }
        });
    }
    
    private void attachSettingsObserver() {
        // Registered as a weak observer for the settings in mObservedSettings only; the settings
        // side does not keep this controller alive.
        mSettingsCtrl.attachWeakObserver(this, mObservedSettings);
    }
    
    private void detachSettingsObserver() {
        mSettingsCtrl.detachObserver(this);
    }
    
    /**
     * Runs its checks in a fixed order and returns at the first failure. Missing mandatory fields,
     * a duplicate user/domain and a missing licence disable the account; the push checks return
     * without touching it. An XMPP account needs ImPresence. A SIP account may lack only its
     * password, and only when AllowEmptySIPPassword is set. On success, the error fields are
     * cleared and the status change is announced, but nothing is persisted here.
     */
    private EAccountResult enableAccountInternal(Account accountToEnable) {
        Log.d(LOG_TAG, "enableAccountInternal() - account.Nickname = " + accountToEnable.getStr(EAccountSetting.Nickname));

        // Check impres settings
        if (accountToEnable.getType() == EAccountType.Xmpp && 
            !mSettingsCtrl.getBool(ESetting.ImPresence)) {
            return EAccountResult.ImpsNotEnabled;
        }
        
        // Check mandatory fields
        EAccountSetting emptySetting = accountToEnable.getMissingMandatoryField();
        boolean allowsEmptySipPassword = mSettingsCtrl.getBool(ESetting.AllowEmptySIPPassword);
        if (emptySetting != null && !(accountToEnable.getType() == EAccountType.Sip && emptySetting == EAccountSetting.Password && allowsEmptySipPassword)) {
            // The missing field is stored on the shared EmptyMandatoryField constant so callers
            // can read which one it was.
            EAccountResult.EmptyMandatoryField.setResultDetails(emptySetting);
            disableAccountInternal(accountToEnable);
            return EAccountResult.EmptyMandatoryField;
        }
        
        // Check uniqueness of account (user + domain). Note: UC uses user name as a phone number. 
        List<Account> allAccounts = mAccountsPersister.getAccounts();

        for (Account account : allAccounts) {

            // Another enabled account for the same user and domain blocks this one; the id test
            // keeps an account from matching itself.
            if (account.isEnabled() && account.getId() != accountToEnable.getId() && account.isMatching(accountToEnable)) {
                disableAccountInternal(accountToEnable);
                return EAccountResult.NotUniqueUserDomain;
            }
        }

        // Check push account settings.
        if (accountToEnable.getBool(EAccountSetting.UsePushNotifications)
                && mSettingsCtrl.getBool(ESetting.PushAccountsManagedByClient)
                && !mSettingsCtrl.getStr(ESetting.PushServerUrl).isEmpty()
                && (accountToEnable.getType() == EAccountType.Sip)) { // Only SIP accounts may be push accounts
            // The outbound proxy is the address tested for a private IPv4 range; if it is empty,
            // the Domain value is tested instead.
            final String domain = accountToEnable.getStr(EAccountSetting.OutProxy);
            if (Validator.isPrivateIpv4(TextUtils.isEmpty(domain) ? accountToEnable.getStr(EAccountSetting.Domain) : domain)) {
                Log.d(LOG_TAG, "Private IP");
                return EAccountResult.BriaPushServicePrivateIPv4;
            }

            EIpVersionType wifi = accountToEnable.getEnum(EAccountSetting.IpVersionTypeWifi, EIpVersionType.class);
            EIpVersionType mobile = accountToEnable.getEnum(EAccountSetting.IpVersionTypeMobile, EIpVersionType.class);
            if (wifi == EIpVersionType.IPv6 || mobile == EIpVersionType.IPv6) {
                return EAccountResult.BriaPushServiceFailedIPv6;
            }
            ESipTransportType transport = accountToEnable.getEnum(EAccountSetting.SipTransport, ESipTransportType.class);
            if (!mSettingsCtrl.getBool(ESetting.EnableTcpTlsTransport) && !(transport == ESipTransportType.UDP || transport == ESipTransportType.AUTO)) {
                return EAccountResult.BriaPushServiceFailedUDP;
            }
            if (!accountToEnable.getBool(EAccountSetting.AllowIncomingCalls)) {
                return EAccountResult.BriaPushServiceIncomingCallsDisabled;
            }
        }

        // The account is marked enabled before the licence and stack checks, which is why the
        // failing branches below must call disableAccountInternal.
        accountToEnable.enable();

        if( BriaGraph.INSTANCE.getLicenseController().isLicensed() ){
            // Add account to SUA Interface
            if (accountToEnable.getType() == EAccountType.Sip) {
                Log.e(LOG_TAG, "enableAccountInternal() - loginAccount in registration manager failed: " + -1);
            } else if (accountToEnable.getType() == EAccountType.Xmpp && getStackManager() == null) {
                // An XMPP account needs an existing stack manager; without one it is given error
                // code 100 and a message, then disabled.
                accountToEnable.setRegistrationErrorCode(100);
                accountToEnable.setRegistrationErrorMessage("SipStackManager not initialized");

                disableAccountInternal(accountToEnable);
                return EAccountResult.NotFound;
            } else if (accountToEnable.getType() == EAccountType.SmsApi) {
                // Enabling an SmsApi account notifies SMS API observers of the connection.
                fireOnAccountsSmsApiConnection();
            }
        }
        else{ 
            disableAccountInternal(accountToEnable);
            return EAccountResult.LicenseCheckFailed;
        }
        
        // Change status internally and model
        accountToEnable.setRegistrationErrorCode(0);
        accountToEnable.setRegistrationErrorMessage(""); //clean error message, because status disabled won't be delivered by SUA after calling loginAccount
        

        // Post configuration work
        fireOnAccountStatusChanged(accountToEnable, false);
        
        return EAccountResult.Success;
    }

    /**
     * Disables the account and persists it, then marks it Disabled directly if no stack manager
     * exists. The error message depends on licence state: without a licence it is a subscription
     * message when subscription licensing is on, otherwise a no-network or generic licence
     * message. With a licence it is cleared. Returns the persister's change info so callers can
     * check for a primary-account change.
     */
    private AccountsChangeInfo disableAccountInternal(Account _accountToDisable) {
        Log.d(LOG_TAG, "disableAccount() accountNickname=="
                + _accountToDisable.getStr(EAccountSetting.Nickname));

        _accountToDisable.disable();
        AccountsChangeInfo result = mAccountsPersister.updateAccount(_accountToDisable);

        // Disable account on SUA Interface
        disableAccountInSuaInterface(_accountToDisable);

        if (!BriaGraph.INSTANCE.getLicenseController().isLicensed()) {
            _accountToDisable.setRegistrationErrorCode(0);
            if(BriaGraph.INSTANCE.getBillingCtrl().isSubscriptionLicensingEnabled()){ 
                _accountToDisable.setRegistrationErrorMessage(getContext().getString(R.string.tLicenseVerificationDidNotPassSubscription));
            } else { 
                _accountToDisable.setRegistrationErrorCode(0);
                if(mNetworkModule.getConnectionType() == ENetworkType.NONE){
                    _accountToDisable.setRegistrationErrorMessage(getContext().getString(R.string.tLicenseVerificationDidNotPassNoNetwork));
                } else {
                    _accountToDisable.setRegistrationErrorMessage(getContext().getString(R.string.tLicenseVerificationDidNotPass));
                }
            }
        }
        else {
            _accountToDisable.setRegistrationErrorCode(0);
            _accountToDisable.setRegistrationErrorMessage(""); //clean error message, because status disabled won't be delivered by SUA.
        }

        // SmsApi accounts also notify SMS API observers, matching the notice sent when such an
        // account is enabled.
        if (_accountToDisable.getType() == EAccountType.SmsApi) {
            fireOnAccountsSmsApiConnection();
        }

        // Post configuration work
        fireOnAccountStatusChanged(_accountToDisable, false);

        return result;
    }

    /**
     * With no stack manager, no registration event will report the disable, so the status is set
     * and announced here.
     */
    private void disableAccountInSuaInterface(Account _accountToDisable) {
        if ( getStackManager() == null ){
            _accountToDisable.setAccountStatus(EAccountStatus.Disabled);
            fireOnAccountStatusChanged( _accountToDisable, false );
        }
    }

    // Registration is posted to the main looper with a short delay
    private void registerAccount(final Account account) {
        final SipStackManager sip = getStackManager();

        Handler handler = new Handler(Looper.getMainLooper());
        // The check runs 50 ms later on the main thread. Unlike enableAccountInternal it does not
        // stop at the first failure: every failing check overwrites result, so the last one wins.
        // Failures are reported through onAccountsChanged with the result set and the account
        // listed as updated; success announces only a status change.
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        EAccountResult result = EAccountResult.Success;

                        // Check mandatory fields
                        final EAccountSetting emptySetting = account.getMissingMandatoryField();
                        final boolean allowsEmptySipPassword = mSettingsCtrl.getBool(ESetting.AllowEmptySIPPassword);
                        if (emptySetting != null && !(account.getType() == EAccountType.Sip && emptySetting == EAccountSetting.Password && allowsEmptySipPassword)) {
                            EAccountResult.EmptyMandatoryField.setResultDetails(emptySetting);
                            disableAccountInternal(account);
                            result = EAccountResult.EmptyMandatoryField;
                        }

                        // Check uniqueness of account (user + domain). Note: UC uses user name as a phone number.
                        List<Account> allAccounts = mAccountsPersister.getAccounts();

                        // The loop does not break, so several matching accounts each disable this
                        // one again but leave the same result.
                        for (Account acc : allAccounts) {
                            if (acc.isEnabled() && acc.getId() != account.getId() && acc.isMatching(account)) {
                                disableAccountInternal(account);
                                result = EAccountResult.NotUniqueUserDomain;
                            }
                        }

                        // Check push account settings.
                        if (account.getBool(EAccountSetting.UsePushNotifications)
                                && mSettingsCtrl.getBool(ESetting.PushAccountsManagedByClient)
                                && !mSettingsCtrl.getStr(ESetting.PushServerUrl).isEmpty()
                                && (account.getType() == EAccountType.Sip)) {
                            // Here only Domain is tested for a private IPv4 range, and the error
                            // message is stored on the account before moving on to the next check.
                            if (Validator.isPrivateIpv4(account.getStr(EAccountSetting.Domain))) {
                                account.setRegistrationErrorMessage(LocalString.getExtStr(getContext(), R.string.tPrivateIPv4AddressNotSupportForPushDomain));
                                result = EAccountResult.BriaPushServicePrivateIPv4;
                            }

                            EIpVersionType wifi = account.getEnum(EAccountSetting.IpVersionTypeWifi, EIpVersionType.class);
                            EIpVersionType mobile = account.getEnum(EAccountSetting.IpVersionTypeMobile, EIpVersionType.class);
                            if (wifi == EIpVersionType.IPv6 || mobile == EIpVersionType.IPv6) {
                                account.setRegistrationErrorMessage(LocalString.getExtStr(getContext(), R.string.tBriaPushServiceCurrentlyDoesNotSupportIPv6SIPServers));
                                result = EAccountResult.BriaPushServiceFailedIPv6;
                            }

                            ESipTransportType transport = account.getEnum(EAccountSetting.SipTransport, ESipTransportType.class);
                            if (!mSettingsCtrl.getBool(ESetting.EnableTcpTlsTransport) && !(transport == ESipTransportType.UDP || transport == ESipTransportType.AUTO)) {
                                account.setRegistrationErrorMessage(LocalString.getExtStr(getContext(), R.string.tBriaPushServiceCurrentlySupportsUDPTransportOnly));
                                result = EAccountResult.BriaPushServiceFailedUDP;
                            }
                            if (!account.getBool(EAccountSetting.AllowIncomingCalls)) {
                                account.setRegistrationErrorMessage(LocalString.getExtStr(getContext(), R.string.tIncomingCallsDisabledNotSupportededForPush));
                                result = EAccountResult.BriaPushServiceIncomingCallsDisabled;
                            }
                        }

                        final ILicenseCtrlActions licenseCtrl = BriaGraph.INSTANCE.getLicenseController();
                        if (result == EAccountResult.Success) {
                            if (licenseCtrl.isLicensed()) {
                                String errorMessage = "";
                                // Add account to SUA Interface
                                if (account.getType() == EAccountType.Sip) {
                                    Log.e(LOG_TAG, "enableAccountInternal() - loginAccount in registeration manager failed: " + -1);
                                } else if (account.getType() == EAccountType.Xmpp) {
                                    account.setRegistrationErrorCode(100);
                                    errorMessage = "SipStackManager not initialized";
                                    result = EAccountResult.NotFound;
                                }
                                if (result != EAccountResult.NotFound)
                                    account.setRegistrationErrorCode(0);

                                account.setRegistrationErrorMessage(errorMessage);

                                // Post configuration work
                                fireOnAccountStatusChanged(account, false);
                                result = EAccountResult.Success;
                            } else {
                                // Without a licence the account is disabled and the failure is
                                // reported through the error notification below.
                                disableAccountInternal(account);
                                result = EAccountResult.LicenseCheckFailed;
                            }
                        }
                        if (result != EAccountResult.Success) {
                            // A new change record carries the failing result and this account, so
                            // observers can tell which account failed and why.
                            AccountsChangeInfo errorNotifInfo = new AccountsChangeInfo();
                            errorNotifInfo.result = result;
                            errorNotifInfo.updatedAccounts.add(account);
                            fireOnAccountsChanged(errorNotifInfo);
                            return;
                        }
                        return;
                    }
                }, 50);
    }
    
    private void unRegisterAccount(Account account) {

    }

    /**
     * Unregistering runs before the delayed registration is posted, so both act in that order.
     */
    private void reRegisterAccount(Account account) {
        unRegisterAccount(account);
        registerAccount(account);
    }
    
    private void fireOnAccountsChanged( AccountsChangeInfo info ){
        notifyObserver(new INotificationAction<IAccountsCtrlObserver>() {
            @Override
            public void execute(IAccountsCtrlObserver observer) {
                // The change info is captured by the anonymous class, so all observers receive the
                // same object.
                observer.onAccountsChanged( info );
            }
        });
    }
    
    private void fireOnPrimaryAccountChanged(final Account account) {
        // A null primary account produces no event, so callers can pass the persister's result
        // without checking it.
        if (account == null) {
            return;
        }
        
        notifyObserver(new INotificationAction<IAccountsCtrlObserver>() {
            @Override
            public void execute(IAccountsCtrlObserver observer) {
                observer.onPrimaryAccountChanged(account);
            }
        });
    }
    
    private void fireOnAccountStatusChanged(final Account account, final boolean imStatusChanged) {
        notifyObserver(new INotificationAction<IAccountsCtrlObserver>() {
            @Override
            public void execute(IAccountsCtrlObserver observer) {
                observer.onAccountStatusChanged(account, imStatusChanged);
            }
        });
    }

    private void fireOnAccountVMNumberChanged(final VoiceMail voiceMailInfo) {
        notifyObserver(new INotificationAction<IAccountsCtrlObserver>() {
            @Override
            public void execute(IAccountsCtrlObserver observer) {
                observer.onAccountVMNumberChanged(voiceMailInfo);
            }
        });
    }

    private void fireOnAccountsSmsApiConnection() {
        // getAccountsSmsApi creates the SMS API on first use, so this call never dereferences a
        // null field.
        getAccountsSmsApi().notifyObserver(new INotificationAction<IAccountsSmsApiObserver>() {
            @Override
            public void execute(IAccountsSmsApiObserver observer) {
                observer.onAccountConnection();
            }
        });
    }
    
    /**
     * Returns true when any account-slot or nickname setting is in the changed set.
     */
    private boolean isAccountSettingChanged(Set<ESetting> changedSettings){
        for(ESetting setting: AccountSettings){
            if(changedSettings.contains(setting)){
                return true;
            }
        }
        
        return false;
    }
/* ********************************************************************************* */
/* **************************** Async tasks ******************************************/
/* ********************************************************************************* */

    private class UpdateAccountPointsAsyncTask extends AsyncTask<Account, Void, Account> {
        
        @Override
        protected Account doInBackground(Account... accounts) {
            
            Account account = accounts[0];
            String points = getPhytterPoints(account.getStr(EAccountSetting.UserName), account.getStr(EAccountSetting.Password));
            account.set(EAccountSetting.Points, points);
            return account;
        }
        
        @Override
        protected void onPostExecute(Account account) {
            AccountsChangeInfo accountsChange = mAccountsPersister.updateAccount(account);
            fireOnAccountsChanged(accountsChange);
        }
    }
    
/* ********************************************************************************* */
/* ***************************** Events handling requests ************************** */
/* ********************************************************************************* */

	@Override
	public void onSettingsChanged(Set<ESetting> _changedSettings) {
        // Builds a comma-separated list of changed setting names for the log line below; it has no
        // other use.
        String str = "";
        for( ESetting s: _changedSettings ){
        	if(!str.equals("")){
            	str += ", ";
            }
            str += s.getName();
        }
		Log.d(LOG_TAG, "Changed account settings: " + str);
		
        if( isAccountSettingChanged(_changedSettings) ){ // App started or upgraded. Or account configured over HTTP provisioning, BMS.
            Log.d(LOG_TAG, "123qwe Account settings changed in application upgrade process or during provisioning.");
            AccountsChangeInfo change = mAccountsPersister.reloadAccounts();
            PhoneController pc = BriaGraph.INSTANCE.getPhoneCtrl();
            if(pc != null){
                if( pc.getCallCount() == 0 ){
                    applyChanges(change);
                }else{
                    Log.d(LOG_TAG, "Call is in progress, scheduling account settings update after call ends.");
                    mPendingChanges = change;
                    // Detaching before attaching leaves exactly one registration even if several
                    // changes arrive during the same call.
                    pc.getObservable().detachObserver(mPhoneListenerApplyChanges);
                    pc.getObservable().attachWeakObserver(mPhoneListenerApplyChanges);

                }
            }
        }else{
            boolean needToReInitSipStack = false;
            // One matching setting is enough to require a stack re-init, so the loop stops at the
            // first hit.
            for(ESetting setting: _changedSettings){
                if(SettingsThatRequireSipStackReInit.contains(setting)){
                    needToReInitSipStack = true;
                	break;
                }
            }
            
            // sip stack re-init should be done on COMMON settings change only after call ends
            if(needToReInitSipStack){
                PhoneController pc = BriaGraph.INSTANCE.getPhoneCtrl();
                if(pc != null){
                    if(pc.getCallCount() == 0 ){
                        Log.d(LOG_TAG, "Settings that require reinit changed. Calling reinit.");
                        reInit();
                    }else{
                        Log.d(LOG_TAG, "Settings that require reinit changed. Scheduling reinit after call.");
                        // Same detach-then-attach pattern as for pending changes, so a burst of
                        // changes during one call triggers a single deferred reInit.
                        pc.getObservable().detachObserver(mPhoneListenerReinit);
                        pc.getObservable().attachWeakObserver(mPhoneListenerReinit);
                    }
                }
            }
        }
	}
	
	/**
	 * Listener that is attached when reinit cannot be done immediately because
	 * current call is active.
	 * After call ends, reinit is called and listener is detached
	 */
	private final PhoneObserverAdapter mPhoneListenerReinit = new PhoneObserverAdapter(){
        @Override
       	public void onPhoneStateChanged( IPhoneCtrlEvents.EPhoneState state ){
            PhoneController pc = BriaGraph.INSTANCE.getPhoneCtrl();
    		if( pc.getCallCount() == 0 ){
    			pc.getObservable().detachObserver(this);
    			Log.d(LOG_TAG, "Call ended, executing scheduled re-init.");
                reInit();
    		}
    	}
    };
    
    /**
     * Changes are detected during a call, and saved in mPendingChanges; after call is ended, listener is attached 
     * and detached after call is ended, and changes are applied.
     */
    private final PhoneObserverAdapter mPhoneListenerApplyChanges = new PhoneObserverAdapter() {
        @Override
        public void onPhoneStateChanged( IPhoneCtrlEvents.EPhoneState state ){
            PhoneController pc = BriaGraph.INSTANCE.getPhoneCtrl();
            if( pc.getCallCount() == 0 ){
                pc.getObservable().detachObserver(this);
                Log.d(LOG_TAG, "Call ended, applying pending changes.");
                if(mPendingChanges != null){
                    AccountsCtrl.this.applyChanges(mPendingChanges);
                    mPendingChanges = null;
                }
            }
        }
    };
    
    /**
     * Registers newly added enabled accounts, unregisters removed enabled ones and re-registers
     * changed enabled ones, then announces the change set. The primary-account event is checked on
     * its own, so it can fire even when the change set has nothing else in it.
     */
    private void applyChanges(@NonNull AccountsChangeInfo change){
        if(change.hasChanges()){
            if(change.hasAddedAccounts()){
                for(Account acc: change.getAddedAccounts()){
                    if(acc.isEnabled()){
                        registerAccount(acc);
                    }
                }
            }
            if(change.hasRemovedAccounts()){
                for(Account acc: change.getRemovedAccounts()){
                    if(acc.isEnabled()){
                        unRegisterAccount(acc);
                    }
                }
            }
            if(change.hasUpdatedAccounts()){
                for(Account acc: change.getChangedAccounts()){
                    if(acc.isEnabled()){
                        reRegisterAccount(acc);
                    }
                }
            }
            fireOnAccountsChanged(change);
        }
        
        if(change.isPrimaryAccountChanged()){
            fireOnPrimaryAccountChanged(mAccountsPersister.getPrimaryAccount());
        }
    }

	/**
	 * Handles a registration status report for an account. Reports are dropped when the account is
	 * no longer stored, when registration finishes after a deregister, or when the report would
	 * switch the account between enabled and disabled. Otherwise it updates points, sends
	 * analytics, applies the 403/408 fallbacks, stores status, error and cleared MWI data on the
	 * stored instance, persists it and notifies observers.
	 */
	public void onAccountStatusChanged(Account existingAccount, SipAccount sipAccount, EAccountStatus _newStatus, int _statusType, int _errorCode, String _errorMessage) {
		Log.d(LOG_TAG, "onAccountStatusChanged() - " +
                " accountNickname=" + existingAccount.getStr(EAccountSetting.UserName) + " " + existingAccount.getStr(EAccountSetting.Nickname) +
                "; oldAccountStatus=" + existingAccount.getAccountStatus() + "; newAccountStatus=" + _newStatus + 
                "; errorCode=" + _errorCode + "; errorMessage=" + _errorMessage);
		
        // Get account instance 
        final Account existingAccountViaSua = mAccountsPersister.getAccount(existingAccount.getId());
        if (existingAccountViaSua == null) {
            Log.e(LOG_TAG, "onAccountStatusChanged() - internal account instance not found ( nickname: " + 
            		existingAccount.getStr(EAccountSetting.Nickname) + ", id: " + existingAccount.getId() + " )");
            return;
        }
        
        // Uses the caller's instance status: once it is Deregistered, only an Unregistered report
        // is accepted.
        if (existingAccount.getAccountStatus() == EAccountStatus.Deregistered && _newStatus != EAccountStatus.Unregistered) {
            // The register finishes after deregister. It's "race condition", just ignore the status
            Log.e(LOG_TAG, "onAccountStatusChanged() - race condition. Register happened after deregister. Ignore it");
            return;
        }

        // Enabling and disabling are handled by enableAccountInternal and disableAccountInternal;
        // Deregistered is the one status allowed to cross that line here.
        if ( existingAccountViaSua.getAccountStatus().isEnabled() != _newStatus.isEnabled() && _newStatus != EAccountStatus.Deregistered){
        	// This should never happen, changing status from enabled <-> disabled == adding/removing account is done in a another place. 
        	Log.e(LOG_TAG, "onAccountStatusChanged() - this case is not expected, accountNickname="+ existingAccount.getStr(EAccountSetting.Nickname) + 
        			"; oldAccountStatus=" + existingAccount.getAccountStatus() +
        			", newAccountStatus="+_newStatus+" ;Changing status from Enabled to Disabled (and vice versa) should not be done calling this f-on");
        	return;
        }
        
        // Points apply only when FeatureAccountPoints is on and the account comes from a Branded
        // or Provisioned template. Registering starts a background fetch; any other status clears
        // the stored points at once.
        if (mSettingsCtrl.getBool(ESetting.FeatureAccountPoints) && 
        	(existingAccount.getEnum(EAccountSetting.TemplateType, EAccTemplateType.class)==EAccTemplateType.Branded ||
        	 existingAccount.getEnum(EAccountSetting.TemplateType, EAccTemplateType.class)==EAccTemplateType.Provisioned )) {

            if (_newStatus == EAccountStatus.Registered || _newStatus == EAccountStatus.RegisteredOutboundOnly) { 
            	
                // schedule an account point update in a separate thread
            	Log.d(LOG_TAG, "onAccountStatusChanged() - scheduleAccountForPointsUpdate");
                updateAccountPoints(existingAccount);
                
            } else {            
            	// clean points
            	existingAccountViaSua.set(EAccountSetting.Points, "");
            	AccountsChangeInfo changeStatus = mAccountsPersister.updateAccount(existingAccountViaSua);
            	fireOnAccountsChanged(changeStatus);
            }
        }
        
        if (_newStatus == EAccountStatus.Registered) {
            // SeenRegistered is written once, on the first successful registration, and saved
            // without re-registering; the 408 fallback below checks it.
            if (!existingAccount.getBool(EAccountSetting.SeenRegistered)) {
                existingAccount.set(EAccountSetting.SeenRegistered, true);
                // Silent change because IpVersion changes registration process.
                changeAccount(existingAccount, false);
            }
            if (mSettingsCtrl.getBool(ESetting.FeaturePush) && 
                    mSettingsCtrl.getBool(ESetting.PushRegistered) &&
                    mSettingsCtrl.getBool(ESetting.PushAccountsManagedByClient)) {
            }
        } 
        
        
        // Analytics are sent only for Registered, RegistrationFailed and Disabled. The type maps
        // "Sip" to SIP with its transport and "Xmpp" to XMPP; any other type is reported as PUSH.
        if (_newStatus == EAccountStatus.Registered ||
            _newStatus == EAccountStatus.RegistrationFailed    || 
            _newStatus == EAccountStatus.Disabled)
        {
        	//BI: Report account info and status
        	AbstractSettingValue accName = existingAccount.getSettingValue(EAccountSetting.UserName);
            AbstractSettingValue accDomain = existingAccount.getSettingValue(EAccountSetting.Domain);
        	AbstractSettingValue accType = existingAccount.getSettingValue(EAccountSetting.Type);
            
       		Bundle accountInfo = new Bundle();
       		accountInfo.putString("accountName", accName.toString());
       		accountInfo.putString("accountDomain", accDomain.toString());
       		
       		if (accType.toString().contentEquals("Sip")){
       			accountInfo.putString("accountType", "SIP"); 
       			ESipTransportType sipTransport = existingAccount.getEnum(EAccountSetting.SipTransport,ESipTransportType.class);
       			accountInfo.putString("transport", sipTransport.toString());
       		}	
       		else if (accType.toString().contentEquals("Xmpp")){
       			accountInfo.putString("accountType", "XMPP");
       		}
			else {
                accountInfo.putString("accountType", "PUSH");
			}
       		String bPushEnabled = "false";
       		if (existingAccount.getBool(EAccountSetting.UsePushNotifications))
       			bPushEnabled = "true";
       		accountInfo.putString("pushEnabled", bPushEnabled);
            BIAnalytics.get().reportAccountInfo(accountInfo);
            
            String sAccStatus;
            if (_newStatus == EAccountStatus.Registered) {
                sAccStatus = "REGISTERED";
            } else if (_newStatus == EAccountStatus.Disabled) {
            	sAccStatus = "DISABLED";
            } else if (_newStatus == EAccountStatus.RegistrationFailed) {
                sAccStatus = "FAILURE";
            } else {
            	sAccStatus = "ENABLED";
			}
            accountInfo.putString("accountStatus", sAccStatus);
         	BIAnalytics.get().reportAccountStatus(accName.toString(), sAccStatus);
         	      
         	// The push status is keyed by the numeric account id, not by the nickname.
         	final String accountId = String.valueOf(existingAccount.getId());
         	BIAnalytics.get().reportPushStatus(accountId, bPushEnabled);
        }

        // A 403 on an account using single registration turns that option off and saves it.
        if (_newStatus == EAccountStatus.RegistrationFailed) {
        	if (_errorCode == 403 && existingAccount.getBool(EAccountSetting.SingleReg)) {
        		existingAccount.set(EAccountSetting.SingleReg, false);
        		changeAccount(existingAccount, false);
        		Log.d(LOG_TAG, "Trying with single register off before disabling account");
        	}
        	
        	// A 408 on an account that has never registered turns off the global-IP option for the
        	// current network type only, WIFI or MOBILE, and saves it.
        	if (_errorCode == 408 && !existingAccount.getBool(EAccountSetting.SeenRegistered)) {
        		if (mNetworkModule.getConnectionType() == ENetworkType.WIFI) {
        			if (existingAccount.getBool(EAccountSetting.GlobalIP)) {
        				existingAccount.set(EAccountSetting.GlobalIP, false);
        				changeAccount(existingAccount, false);
        			}
        		} else if (mNetworkModule.getConnectionType() == ENetworkType.MOBILE) {
        			if (existingAccount.getBool(EAccountSetting.GlobalIP3G)) { 
        				existingAccount.set(EAccountSetting.GlobalIP3G, false);
        				changeAccount(existingAccount, false);
        			}
				}
        	}
        }
        
        // Change status internally and model
        existingAccountViaSua.setAccountStatus(_newStatus);
        
        // Store error code and status description
        existingAccountViaSua.setRegistrationErrorCode(_errorCode);
        // ensure correct IMPS status string handling, while SIP service is transition 
        Log.e(LOG_TAG, "raw error1: "+_errorCode+"|"+_errorMessage);
        // SIP error messages are turned into readable strings, except the no-data-network message,
        // which is already readable.
        if (getContext().getString(R.string.tNoDataNetworkAvailable).equals(_errorMessage) == false
	        	&& existingAccount.getType() == EAccountType.Sip)
        {
        	_errorMessage = Utils.Text.getSIPErrorString(getContext(), _errorCode, _errorMessage);
		}
        Log.e(LOG_TAG, "raw error2: "+_errorMessage);
        

        // Keep the previous error message when the new one is missing, "null" or contains the 801 code
        if( _errorMessage != null && _errorMessage.toString().compareTo("null") != 0 && !_errorMessage.contains("801") ) {
            existingAccountViaSua.setRegistrationErrorMessage(_errorMessage);
        }
        
        // if status is Unregistered || Disabled than clear MWI data for all
        if ( _newStatus == EAccountStatus.Unregistered ||
                _newStatus == EAccountStatus.Disabled  )
        {
            // Clearing the counts here means the voicemail totals stop counting an account once it
            // is unregistered or disabled.
            existingAccountViaSua.set(EAccountSetting.NewVMCount, 0);
            existingAccountViaSua.set(EAccountSetting.SavedVMCount, 0);
            existingAccountViaSua.set(EAccountSetting.MwiWaitingMsg, "");
            
        }
        
        // The stored instance is persisted once, after all status, error and MWI fields are set.
        AccountsChangeInfo changeStatus = mAccountsPersister.updateAccount(existingAccountViaSua);
        
        boolean forceUpdate = false;
        getStackManager();
        Log.d(LOG_TAG, "isPushTunnel = " + forceUpdate);
        
        // Post configuration work
        fireOnAccountStatusChanged(existingAccountViaSua, false);
        if (changeStatus.isPrimaryAccountChanged()) {
            fireOnPrimaryAccountChanged(mAccountsPersister.getPrimaryAccount());
        }
	}

	/**
	 * Sends a form POST with username and password only when a user name is given; otherwise the
	 * POST has no body. Both connect and read time out after 10 seconds. A non-200 status or any
	 * exception returns an empty string, and the connection is closed in every case.
	 */
	public String getPhytterPoints(String userName, String password) {
        String ret = "";
        String serverUrl = mSettingsCtrl.getStr(ESetting.PhytterBalanceUrl);

        Log.d(LOG_TAG, "getPhytterPoints() called, Phytter server URL = " + serverUrl);
        
        CpcHttpConnection conn = null;
        try {
            URL url = new URL(serverUrl);

            String query = null;
            if( !TextUtils.isEmpty(userName)){
            	HashMap<String,String> requestParams = new HashMap<String,String>(2);
            	requestParams.put("username", userName);
                requestParams.put("password", password);
                query = HttpBasicUtility.getQuery(requestParams);
            }
            
            conn = Factories.getHttpClientFactory().newHttpConnection(url);

            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);
            conn.setDoInput(true);
            if(query != null){
            	conn.setDoOutput(true);
            	conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");
                HttpBasicUtility.writeToOutputStream(conn.getOutputStream(), query);
            }

            conn.connect();

            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Log.e(LOG_TAG, "getPhytterPoints() - Unable to connect to server, status code = " + status);
                return ret;
            }

            ret = readPhytterPoints(conn.getInputStream()); 

        } catch (Exception e) {
            Log.e(LOG_TAG, "getPhytterPoints() - Error performing HTTP POST request", e);
        } finally {
			if (conn != null) {
				conn.disconnect();
			}
        }

        return ret;
    }
   
    /**
     * Reads only the first line and parses it as an integer, so "0042" becomes "42". A missing
     * line, extra text or spaces cause a NumberFormatException and an empty result.
     */
    private String readPhytterPoints(InputStream _input) {
        String ret = "";
        
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(_input));

            // Read number
            String phytterPoints = reader.readLine();
            int balance = Integer.parseInt(phytterPoints);
            ret = Integer.toString(balance);
        } catch (IOException ioException) {
            Log.e(LOG_TAG,"readPhytterPoints - Error reading phytter points balance form server", ioException);
            ret = "";
        } catch (NumberFormatException nf) {
           Log.e(LOG_TAG,"readPhytterPoints - Error parsing phytter points to integer", nf);
            ret = "";
        }
        
        Log.d(LOG_TAG, "readPhytterPoints() result = " + ret);
        
        return ret;
    }

    @Override
    public void onNetworkDisconnected() {
    }

    @Override
    public void onNetworkConnected(@NotNull ENetworkType networkType, @NotNull EMobileType mobileType) {
        // Each new connection re-applies the Wi-Fi-only registration rule with the new network
        // type.
        updateAccountsState(networkType);
    }
    
    /**
     * Acts only when FeatureWifiOnlyRegistration is on: Wi-Fi enables all accounts and any other
     * network type disables them all.
     */
    private void updateAccountsState(ENetworkType networkType) {
        final boolean wifiOnlyReg = mSettingsCtrl.getBool(ESetting.FeatureWifiOnlyRegistration);
        if (wifiOnlyReg) {
            if (networkType == ENetworkType.WIFI)
                enableAllAccounts();
            else 
                disableAllAccounts();
        }
    }

    @Override
    public void updateAccountPushState(Account account, boolean isPushActive, boolean sendStatusToObservers) { 
        Account storedAccount = mAccountsPersister.getAccount(account.getId());
        if(storedAccount != null) {
            storedAccount.set(EAccountSetting.IsPushActive, isPushActive);
            AccountsChangeInfo accountsChange = mAccountsPersister.updateAccount(storedAccount);
            if(sendStatusToObservers) {
                fireOnAccountStatusChanged(storedAccount, false);
            } 
        } else {
            Log.d(LOG_TAG, "updateAccountPushState - account \"" + account.getStr(EAccountSetting.Nickname) + "\" not found!");
        }
    }
    
    @Override
    public void updateAccountPushCreatedState(Account account, boolean isPushAccountCreated) {
        Account storedAccount = mAccountsPersister.getAccount(account.getId());
        if(storedAccount != null) {
            storedAccount.set(EAccountSetting.PushAccountCreated, isPushAccountCreated);
            AccountsChangeInfo accountsChange = mAccountsPersister.updateAccount(storedAccount);
        } else {
            Log.e(LOG_TAG, "updateAccountPushCreatedState - account \"" + account.getStr(EAccountSetting.Nickname) + "\" not found!");
        }
    }

    @Override
    public void updateAccountPushAccountUUID(Account account, String uuid) {
        Account storedAccount = mAccountsPersister.getAccount(account.getId());
        if(storedAccount != null) {
            storedAccount.set(EAccountSetting.PushAccountUUID, uuid);
            AccountsChangeInfo accountsChange = mAccountsPersister.updateAccount(storedAccount);
        } else {
            Log.e(LOG_TAG, "updateAccountPushAccountUUID - account \"" + account.getStr(EAccountSetting.Nickname) + "\" not found!");
        }
    }
    
    @Override
    public void updateAccountPushRegistrationFailureState(Account account, boolean isPushRegistrationFailure) {
        Account storedAccount = mAccountsPersister.getAccount(account.getId());
        if(storedAccount != null) {
            storedAccount.set(EAccountSetting.IsPushRegistrationFailure, isPushRegistrationFailure);
            AccountsChangeInfo accountsChange = mAccountsPersister.updateAccount(storedAccount);
        } else {
            Log.e(LOG_TAG, "updateAccountPushRegistrationFailureState - account \"" + account.getStr(EAccountSetting.Nickname) + "\" not found!");
        }
    }
    
    @Override
    public void updateAccountPushServingClusterUrl(Account account, String servingClusterUrl, boolean fromTransitEvent) {
        Account storedAccount = mAccountsPersister.getAccount(account.getId());
        if(storedAccount != null) {
            Log.d(LOG_TAG, "setting server cluster url to " + servingClusterUrl);

            // The old URL must be read before the set call below overwrites it, so the analytics
            // event can report the move from old to new.
            if(fromTransitEvent) { 
                String oldServingClusterUrl = storedAccount.getStr(EAccountSetting.ServingClusterUrl);
                final String accountId = String.valueOf(storedAccount.getId());
                BIAnalytics.get().reportPushServerTransit(accountId, oldServingClusterUrl, servingClusterUrl);
            }

            storedAccount.set(EAccountSetting.ServingClusterUrl, servingClusterUrl);
            AccountsChangeInfo accountsChange = mAccountsPersister.updateAccount(storedAccount);
        } else {
            Log.e(LOG_TAG, "updateAccountPushServingClusterUrl - account \"" + account.getStr(EAccountSetting.Nickname) + "\" not found!");
        }
    }

    @Override
    public IAccountsCtrlActions getEvents() {
        // The controller is its own actions interface.
        return this;
    }
    
    @Override
    public @NonNull
    IAccountsProvider getAccountsProvider() {
        // Created on first call; the provider's constructor attaches it to this controller, so it
        // starts receiving events from that moment.
        if (mAccountsProvider == null) {
            mAccountsProvider = new AccountsProvider();
        }

        return mAccountsProvider;
    }
    
    @Override
    public @NonNull IAccountsSmsApi getAccountsSmsApi() {
        // Created on first use; the same instance is returned afterwards.
        if (mAccountsSmsApi == null) {
            mAccountsSmsApi = new AccountSmsApi();
        } 
        return mAccountsSmsApi;
    }
    
    @Override
    public void registerSmsApiAcc(Account account) {
        // Registering an SmsApi account only notifies SMS API observers of a connection.
        fireOnAccountsSmsApiConnection();
    }

    @Override
    public void onAccountStatusChanged(com.lanvino.common.controller.accounts.core.Account account, SipAccount sipAccount,
            EAccountStatus newStatus, int statusType, int errorCode, String errorMessage) {
    }

    /**
     * Special provider for other controllers that need to know about accounts state or changes.
     */
    class AccountsProvider implements IObservable<IAccountsProviderObserver>, IAccountsProvider, IAccountsCtrlObserver {

        /**
         * Holds this provider's own observers, separate from those of the controller.
         */
        private SyncObservableDelegate<IAccountsProviderObserver> mObservableAdapter =
                new SyncObservableDelegate<>();


        /**
         * Attached weakly; it stays alive because the controller keeps it in mAccountsProvider.
         */
        AccountsProvider() {
            AccountsCtrl.this.attachWeakObserver(this);
        }

        @Override
        public @NonNull List<Account> getAccounts(@NonNull IAccountsFilter filter) {
            return AccountsCtrl.this.getAccounts(filter);
        }

        /**
         * Called from onDestroyCtrl so the controller stops delivering events to this provider.
         */
        void destroy() {
            AccountsCtrl.this.detachObserver(this);
        }

        @Override
        public void onAccountStatusChanged(final Account account, boolean imStatusChanged) {
            notifyObserver(new INotificationAction<IAccountsProviderObserver>() {
                @Override
                public void execute(IAccountsProviderObserver observer) {
                    // The IM status flag is dropped; provider observers get only the account.
                    observer.onAccountStatusChanged(account);
                }
            });
        }

        @Override
        public void onAccountVMNumberChanged(VoiceMail voiceMailInfo) {
        }

        @Override
        public void onPrimaryAccountChanged(final Account account) {
            notifyObserver(new INotificationAction<IAccountsProviderObserver>() {
                @Override
                public void execute(IAccountsProviderObserver observer) {
                    // A fresh change record is built inside execute, so each observer receives its
                    // own object with only primaryAccountChanged set.
                    AccountsChangeInfo ai = new AccountsChangeInfo();
                    ai.primaryAccountChanged = true;
                    observer.onAccountsChanged(ai);
                }
            });
        }

        @Override
        public void onAccountsChanged(final AccountsChangeInfo changes) {
            notifyObserver(new INotificationAction<IAccountsProviderObserver>() {
                @Override
                public void execute(IAccountsProviderObserver observer) {
                    observer.onAccountsChanged(changes);
                }
            });
        }

        @Override
        public void attachWeakObserver(@NonNull IAccountsProviderObserver newObserver) {
            mObservableAdapter.attachWeakObserver(newObserver);
        }

        @Override
        public void detachObserver(@NonNull IAccountsProviderObserver observerToRemove) {
            mObservableAdapter.detachObserver(observerToRemove);
        }

        private void notifyObserver(INotificationAction<IAccountsProviderObserver> notificationAction) {
            mObservableAdapter.notifyObservers(notificationAction);
        }

    }
}
