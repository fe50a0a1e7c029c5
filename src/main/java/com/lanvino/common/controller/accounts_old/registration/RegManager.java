/*
 * Keeps one registration statechart per account id, creating each on first use, and runs SIP and
 * XMPP login, logout and SDK account setup and teardown through them. loginAccount compares the
 * settings the SDK account currently holds with freshly mapped settings. When they differ, it
 * disables and removes the old SDK account and statechart, so a new statechart is built before
 * login runs. newAccountSdk and newXmppAccountSdk build the SDK account, set the cellular
 * restriction from the global and per-account call settings, attach the statechart's handler and
 * store the account back in the statechart. Each statechart is given this manager as an argument,
 * and onRegStatusChanged passes status changes on to the observer supplied at construction.
 */
package com.lanvino.common.controller.accounts_old.registration;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.R;
import com.lanvino.common.controller.accounts_old.Account;
import com.lanvino.common.controller.accounts_old.AccountsFilter;
import com.lanvino.common.controller.accounts_old.EAccountStatus;
import com.lanvino.common.controller.accounts_old.IAccountsProvider;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.ENetworkInterfaceType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.network.NetworkData;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.controller.accounts.core.registration.channels.ChannelUtils;
import com.lanvino.common.sdkwrapper.TypeMapping;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.statecharts.StatechartException;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipAccountApi;
import com.rendator.sdk.SipConversationApi;
import com.rendator.sdk.XmppAccount;
import com.rendator.sdk.android.SipPhoneAndroid;
import com.rendator.sdk.pb.Conversation;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * Implements IRegStatusObserver so it can sit between the statecharts it creates and the outer
 * observer.
 */
public class RegManager implements IRegStatusObserver{

    private static final String LOG_TAG = "RegManager";

    /**
     * Held weakly, so get() can return null once the Context is collected; that null then reaches
     * the mapping calls and the statechart constructors unchanged.
     */
    private WeakReference<Context> mContextRef;
    private ISettings<ESetting> mSettings;
    private IAccountsProvider mAccountsProvider;
    private IRegStatusObserver mObserver;
    private final SipPhoneAndroid mSipPhoneAndroid;
    private final NetworkModule mNetworkModule;


    /**
     * Placeholder texts, replaced in the constructor by localized strings, or by "" when no
     * Context is given.
     */
    private String mMessageRestrictedNetwork = "Restricted Network : RegManager.java";
    private String mMessageNoNetwork = "No Network : RegManager.java";

    /**
     * Keyed by Account.getId(); entries are added only by getStatechart and removed only by
     * removeAccountSdk, which lets the next getStatechart call build a new statechart.
     */
    private HashMap<Integer, RegStatechartBase> mRegStatecharts = new HashMap<>();

    /**
     * Stores its collaborators, reads the two network messages once for later SIP statecharts, and
     * takes the network module from the shared graph.
     */
    public RegManager(
            Context context,
            SipPhoneAndroid sipPhone,
            IAccountsProvider provHelper,
            ISettings<ESetting> settings,
            IRegStatusObserver observer
                     ){
        mContextRef = new WeakReference<>(context);
        mSettings = settings;
        mAccountsProvider = provHelper;
        mObserver = observer;
        mSipPhoneAndroid = sipPhone;
        mMessageRestrictedNetwork = context == null ? "" : context.getString(R.string.tCellDataConnectionIsNotEnabled);
        mMessageNoNetwork = context != null ? context.getString(R.string.tNoDataNetworkAvailable) : "";
        // The same network module instance supplies the connection type, the Wi-Fi state and the
        // IPv6 interface used by login, SDK account creation and settings comparison.
        mNetworkModule = BriaGraph.INSTANCE.getNetworkModule();
    }

    @NonNull
    private SipPhoneAndroid getSdk() {
        return mSipPhoneAndroid;
    }

    /**
     * Reuses the account's statechart unless its SDK account no longer matches the current
     * settings. In that case the SDK account is disabled and removed together with its statechart,
     * and a new statechart is obtained. Login then starts with the current connection type, and
     * its boolean result is returned.
     */
    public boolean loginAccount(Account account){
        Log.d(LOG_TAG, "login");
        //get existing statechart
        RegStatechartBase rs = getStatechart(account);
        if (rs != null){
            if(account.getType() == EAccountType.Sip)
            {
                Log.d(LOG_TAG, "logging in SIP");
                SipAccount sipAccount = ((SipRegStatechart)rs).getSdkAccount();
                // A null SDK account means none has been created yet, so there is nothing to
                // compare and the existing statechart is kept.
                if (sipAccount != null && haveSipSettingsChanged(account, sipAccount))
                {
                    Log.d(LOG_TAG, "Setting have changed, deleting old statechart");
                    // Disable runs first while the statechart still holds the SDK account;
                    // removeAccountSdk then shuts the statechart down and drops it from the map,
                    // so the getStatechart call below creates a fresh one.
                    disableAccountSdk(account);
                    removeAccountSdk(account);
                    rs = getStatechart(account);
                }
            }
            else if (account.getType() == EAccountType.Xmpp)
            {
                Log.d(LOG_TAG, "logging in XMPP");
                XmppAccount xmppAccount = ((XmppRegStatechart) rs).getSdkAccount();
                if (xmppAccount == null)
                {
                    Log.d(LOG_TAG, "SDK acc is null");
                }

                // Same rule as for SIP: with no SDK account yet, the statechart is kept as is.
                if (xmppAccount != null && haveXmppSettingsChanged(account, xmppAccount))
                {
                    Log.d(LOG_TAG, "Setting have changed, deleting old statechart");
                    disableAccountSdk(account);
                    removeAccountSdk(account);
                    rs = getStatechart(account);
                }
            }
        }
        // The connection type is read at login time, so a later network change does not affect
        // this call.
        boolean bRet = rs.login(mNetworkModule.getConnectionType());

        if (bRet)
        {
            Log.d(LOG_TAG, "login success");
        }
        else
        {
            Log.d(LOG_TAG, "login failure");
        }

        return bRet;
    }

    /**
     * Skipped when the account is already Unregistered; otherwise getStatechart is used, which
     * creates a statechart if the account has none.
     */
    public void logoutAccount(Account account){
        Log.d(LOG_TAG, "logout");
        if (account.getAccountStatus() != EAccountStatus.Unregistered){
            getStatechart(account).logout();
        }
    }

    /**
     * Only accounts the provider returns for the ENABLED filter are logged in; each login result
     * is ignored, so one failure does not stop the rest.
     */
    public void loginAllEnabledAccounts(){
        for (Account acc : mAccountsProvider.getAccounts(AccountsFilter.ENABLED)){
            loginAccount(acc);
        }
    }

    /**
     * Logs out every statechart in the map, whatever its account status, unlike logoutAccount; the
     * map entries are kept.
     */
    public void logoutAllAcounts(){
        for (RegStatechartBase base : mRegStatecharts.values())
            base.logout();
    }

    public ISettings<ESetting> getSettings(){
        return mSettings;
    }



    /**
     * True only when getVpnLocalIp finds a VPN-style interface with an address and the account's
     * preferred interface setting is anything other than Default.
     */
    boolean isVpnActive(Account account) {

        ENetworkInterfaceType preferredInterface = account.getEnum(EAccountSetting.PreferredNetworkInterfaceType, ENetworkInterfaceType.class);
        // User may have selected preferred interface in account settings,
        // but that interface might not be available. In this case, just use default
        return !TextUtils.isEmpty(getVpnLocalIp()) && preferredInterface != ENetworkInterfaceType.Default;
    }

    /**
     * Creates and configures the SIP SDK account. The order is: settings mapping, cellular
     * restriction, statechart handler, default conversation settings, default account settings,
     * per-transport settings, applySettings. The returned account is also stored in the
     * statechart, so later enable, disable and comparison calls find it.
     */
    public SipAccount newAccountSdk(Account account){
        Log.d(LOG_TAG, "123qwe newAccountSdk");
        //net data may be null if account is added during airplane mode
        NetworkData ipv6Data = mNetworkModule.getIpv6NetworkInterface();
        // Null when there is no IPv6 interface; the address is also passed to the mapping only on
        // Wi-Fi, so on cellular the mapping gets null.
        String ipv6Address = ipv6Data != null ? ipv6Data.getIpv6() : null;
        // add account to sdk
        com.rendator.sdk.pb.Account.AccountSettings sdkAccSettings =
                TypeMapping.mapAccountSettings(mContextRef.get(),
                                               account,
                                               getSettings(),
                                               true,
                                               isVpnActive(account),
                                               mNetworkModule.isWifiConnected() ? ipv6Address : null,
                                               null,
                                               null);
        // The account is created through the SDK API bound to this manager's phone instance.
        SipAccount sdkAcc = SipAccountApi.get(getSdk()).newAccount(sdkAccSettings);

        //Remove any cellular restriction (2 = cellular, 1 = wifi),
        //we'll have our own logic for setting restrictions
        sdkAcc.removeRestrictedNetwork(2);

        // Cellular is restricted when either the global Allow3gCall setting or the account's own
        // flag is false; e.g. global true and account false gives a restriction, both true leaves
        // none. Removing the restriction first makes the result depend only on these two flags.
        boolean bAllow3gCalls = getSettings().getBool(ESetting.Allow3gCall);

        boolean bAllow3gCallsAcc = account.getAllow3gCallAcc(mContextRef.get());
        if(!bAllow3gCalls || !bAllow3gCallsAcc)
        {
            sdkAcc.addRestrictedNetwork(2);
        }
        // Creates the SIP statechart here if the account has none, so the handler below always
        // belongs to the statechart that later stores this SDK account.
        SipRegStatechart statechart = (SipRegStatechart) getStatechart(account);
        Log.d(LOG_TAG, "statechart = " + statechart);
        sdkAcc.addHandler(statechart.getSipAccountHandler());
        // Conversation defaults are mapped with the same VPN state as the account settings.
        Conversation.ConversationSettings sdkConvSettings = ChannelUtils.mapConversationSettings(account, getSettings(), true, isVpnActive(account));
        SipConversationApi.get(sdkAcc).setDefaultSettings(sdkConvSettings);
        // set all common settings to make sure sdk uses proper source port
        sdkAcc.configureDefaultAccountSettings(sdkAccSettings);

        // Transport 1 gets the Wi-Fi mapping built above, with the IPv6 address; transport 2 gets
        // a second mapping with the fourth argument false and no IPv6 address.
        // haveSipSettingsChanged later reads back the transport that matches the current network.
        sdkAcc.configureTransportAccountSettings(sdkAccSettings, 1);
        com.rendator.sdk.pb.Account.AccountSettings cellularAccSettings = TypeMapping.mapAccountSettings(mContextRef.get(), account, getSettings(), false, isVpnActive(account), null, null, null);
        sdkAcc.configureTransportAccountSettings(cellularAccSettings, 2);

        // apply settings needed to create local contact for account
        sdkAcc.applySettings();
        // Until this runs, enable, disable and settings comparison treat the statechart as having
        // no SDK account.
        statechart.setSdkAccount(sdkAcc);

        return sdkAcc;
    }

    /**
     * Builds the XMPP SDK account from settings mapped with the current Wi-Fi state. The cellular
     * restriction is on if the global Allow3gCall setting, the account's 3G call flag or its VoIP
     * call flag is false. It then attaches the statechart's handler, applies the settings and
     * stores the account in the statechart.
     */
    public XmppAccount newXmppAccountSdk(Account account){

        XmppRegStatechart statechart = (XmppRegStatechart) getStatechart(account);
        com.rendator.sdk.pb.Xmpp.XmppAccountSettings xmppAccSettings = ChannelUtils.mapXmppAccountSettings(account, mNetworkModule.isWifiConnected());
        XmppAccount sdkAcc = XmppAccount.create(getSdk(), xmppAccSettings);

        // Read only for the log line below; it has no effect on the restriction.
        INetworkObserver.ENetworkType eNetworkType = mNetworkModule.getConnectionType();
        boolean bAllow3gCalls = getSettings().getBool(ESetting.Allow3gCall);
        boolean bAllow3gCallsAcc = account.getAllow3gCallAcc(mContextRef.get());
        boolean bAllowVoipCallsAcc = account.getAllowVoipCallAcc(mContextRef.get());

        Log.d(LOG_TAG, "eNetworkType: " + eNetworkType + " bAllow3gCalls: " + bAllow3gCalls + " bAllow3gCallsAcc: " + bAllow3gCallsAcc + " allowVoipCallAcc: " + bAllowVoipCallsAcc + " handle = " + sdkAcc.handle());

        // 2 = cellular network
        sdkAcc.setNetworkRestriction(2, false);

        // Example: global true, account 3G true, account VoIP false turns the restriction on; with
        // all three true the restriction stays off, as set just above.
        if(!bAllow3gCalls || !bAllow3gCallsAcc || !bAllowVoipCallsAcc)
        {
            sdkAcc.setNetworkRestriction(2, true);
        }

        // The handler is attached before ApplySettings, so the statechart is already listening
        // when the account applies its settings.
        sdkAcc.addHandler(statechart.getXmppAccountHandler());

        sdkAcc.ApplySettings();
        // apply settings needed to create local contact for account
        statechart.setSdkAccount(sdkAcc);

        return sdkAcc;
    }

    /**
     * A statechart must already be in the map for this account id, because the cast and the
     * shutdown call use it directly. For SIP, the handler is detached, the account is removed from
     * the SDK and the statechart's reference is cleared. For XMPP, the handler is detached and the
     * reference is cleared.
     */
    public void removeAccountSdk(Account account){
        Log.d(LOG_TAG, "123qwe removeAccountSdk");
        //check if account is in map
        RegStatechartBase statechart = mRegStatecharts.get(account.getId());
        if (account.getType() == EAccountType.Sip)
        {
            SipRegStatechart sipRegStatechart = (SipRegStatechart) statechart;
            SipAccount sipAccount = sipRegStatechart.getSdkAccount();
            if (sipAccount != null){
                sipAccount.removeHandler(sipRegStatechart.getSipAccountHandler());
                SipAccountApi.get(getSdk()).removeAccount(sipAccount);
                sipRegStatechart.setSdkAccount(null);
                Log.d(LOG_TAG, "123qwe removeAccountSdk shutdown");
            } else {
                Log.d(LOG_TAG, "123qwe removeAccountSdk - SipAccount not found");
            }
        }

        if (account.getType() == EAccountType.Xmpp)
        {
            XmppRegStatechart xmppRegStatechart = (XmppRegStatechart) statechart;
            XmppAccount xmppAccount = xmppRegStatechart.getSdkAccount();
            if (xmppAccount != null){
                xmppAccount.removeHandler(xmppRegStatechart.getXmppAccountHandler());
                xmppRegStatechart.setSdkAccount(null);
                Log.d(LOG_TAG, "123qwe removeAccountSdk shutdown");
            } else {
                Log.d(LOG_TAG, "123qwe removeAccountSdk - XmppAccount not found");
            }
        }

        // Runs for every account type after the SDK cleanup; removing the map entry last lets the
        // next getStatechart call build a new statechart.
        statechart.shutdown();
        mRegStatecharts.remove(account.getId());
    }

    /**
     * Enables the SDK account held by the statechart; if none exists it only logs, so
     * newAccountSdk or newXmppAccountSdk must have run for the enable to take effect.
     * getStatechart creates a statechart if the account has none.
     */
    public void enableAccountSdk(Account account){
        Log.d(LOG_TAG, "123qwe enableAccountSdk");

        if (account.getType() == EAccountType.Sip)
        {
            //get existing account
            SipRegStatechart sipRegStatechart = (SipRegStatechart) getStatechart(account);
            SipAccount sipAccount = sipRegStatechart.getSdkAccount();
            if (sipAccount != null){
                sipAccount.enable();
            } else {
                Log.d(LOG_TAG, "123qwe enableAccountSdk - SipAccount not found");
            }
        }

        else if (account.getType() == EAccountType.Xmpp)
        {
            //get existing account
            XmppRegStatechart xmppRegStatechart = (XmppRegStatechart) getStatechart(account);
            XmppAccount xmppAccount = xmppRegStatechart.getSdkAccount();
            if (xmppAccount != null){
                xmppAccount.enable();
            } else {
                Log.d(LOG_TAG, "123qwe enableAccountSdk - XmppAccount not found");
            }
        }
        else
        {
            Log.e(LOG_TAG,"enableAccountSdk - Invalid account type");
        }
    }
    
    /**
     * Mirror of enableAccountSdk. loginAccount calls it before removeAccountSdk so the old SDK
     * account is disabled before it is detached.
     */
    public void disableAccountSdk(Account account){
        Log.d(LOG_TAG, "123qwe disableAccountSdk");

        if (account.getType() == EAccountType.Sip)
        {
            //get existing account
            SipRegStatechart sipRegStatechart = (SipRegStatechart) getStatechart(account);
            SipAccount sipAccount = sipRegStatechart.getSdkAccount();
            if (sipAccount != null){
                sipAccount.disable();
            } else {
                Log.d(LOG_TAG, "123qwe disableAccountSdk - SipAccount not found");
            }
        }

        else if (account.getType() == EAccountType.Xmpp)
        {
            //get existing account
            XmppRegStatechart xmppRegStatechart = (XmppRegStatechart) getStatechart(account);
            XmppAccount xmppAccount = xmppRegStatechart.getSdkAccount();
            if (xmppAccount != null){
                xmppAccount.disable();
            } else {
                Log.d(LOG_TAG, "123qwe disableAccountSdk - XmppAccount not found");
            }
        }
        else
        {
            Log.e(LOG_TAG,"disableAccountSdk - Invalid account type");
        }
    }
    
    /**
     * Unlike enable and disable, there is no null check: the statechart must already hold an SDK
     * account. Account types other than SIP and XMPP are ignored.
     */
    public void addHandler(Account account) {
        if (account.getType() == EAccountType.Sip) {
            SipRegStatechart sipRegStatechart = (SipRegStatechart) getStatechart(account);
            SipAccount sipAccount = sipRegStatechart.getSdkAccount();
            sipAccount.addHandler(sipRegStatechart.getSipAccountHandler());
        }
        else if (account.getType() == EAccountType.Xmpp) {
            XmppRegStatechart xmppRegStatechart = (XmppRegStatechart) getStatechart(account);
            XmppAccount xmppAccount = xmppRegStatechart.getSdkAccount();
            xmppAccount.addHandler(xmppRegStatechart.getXmppAccountHandler());
        }
    }
    
    /**
     * Counterpart of addHandler with the same rule: the statechart must already hold an SDK
     * account.
     */
    public void removeHandler(Account account) {
        if (account.getType() == EAccountType.Sip) {
            SipRegStatechart sipRegStatechart = (SipRegStatechart) getStatechart(account);
            SipAccount sipAccount = sipRegStatechart.getSdkAccount();
            sipAccount.removeHandler(sipRegStatechart.getSipAccountHandler());
        }
        else if (account.getType() == EAccountType.Xmpp) {
            XmppRegStatechart xmppRegStatechart = (XmppRegStatechart) getStatechart(account);
            XmppAccount xmppAccount = xmppRegStatechart.getSdkAccount();
            xmppAccount.removeHandler(xmppRegStatechart.getXmppAccountHandler());
        }
    }

    /**
     * Returns the mapped statechart, or creates one for a SIP or XMPP account and stores it under
     * the account id. For any other type it logs and returns null without changing the map. Only
     * the SIP statechart receives the SDK instance and the two network messages.
     */
    private RegStatechartBase getStatechart(Account account){
        //try to get statechart from map
        RegStatechartBase statechart = mRegStatecharts.get(account.getId());
        if (statechart == null){
            if(account.getType() == EAccountType.Sip){
                //statechart is not in map -> create it
                try {
                    statechart = new SipRegStatechart(
                            mContextRef.get(),
                            getSdk(),
                            this,
                            account,
                            this,
                            mMessageRestrictedNetwork,
                            mMessageNoNetwork
                    );
                }
                catch (StatechartException e) { }
            }

            else if(account.getType() == EAccountType.Xmpp)
            {
                try{
                    statechart = new XmppRegStatechart(
                            mContextRef.get(),
                            this,
                            account,
                            this
                    );
                }
                catch (StatechartException e){}

            }
            else
            {
                Log.e(LOG_TAG,"getStatechart - unknown account type: " + account.getType());
                return null;
            }


            mRegStatecharts.put(account.getId(), statechart);
        }
        return statechart;
    }

    /**
     * Scans the network interfaces for a display name starting with ppp, tun, tap or l2t, and
     * returns the first non-loopback address that Utils turns into non-empty text. It returns ""
     * when nothing matches, when the interface list is null, or on SocketException.
     */
    private String getVpnLocalIp() {
        String ipAddress = "";
        try {
            final Enumeration<NetworkInterface> niEnum = NetworkInterface.getNetworkInterfaces();

            if (niEnum != null) {
                while (niEnum.hasMoreElements()) {
                    final NetworkInterface networkInterface = niEnum.nextElement();
                    final String shortName = networkInterface.getDisplayName();
                    // Names shorter than three characters are skipped, so the substring below
                    // always has three characters to take.
                    if (shortName != null && shortName.length() >= 3) {
                        // Example: "tun0" gives "tun" and matches; "wlan0" gives "wla" and does
                        // not.
                        final String shName = shortName.substring(0, 3);
                        if (shName.equals("ppp") || shName.equals("tun") || shName.equals("tap") || shName.equals("l2t")) {
                            final Enumeration<InetAddress> inetEnum = networkInterface.getInetAddresses();
                            while (inetEnum.hasMoreElements()) {
                                final InetAddress inetAddress = inetEnum.nextElement();
                                if (!inetAddress.isLoopbackAddress()) {
                                    ipAddress = Utils.getIpAddressAsText(inetAddress.getAddress());
                                    if (!TextUtils.isEmpty(ipAddress)) {
                                        return ipAddress;
                                    } else {
                                        // An empty conversion result does not end the search; the
                                        // remaining addresses and interfaces are still checked.
                                        Log.w(LOG_TAG, "Faild to get IP address from byte array");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (SocketException e) {
            Log.e(LOG_TAG, e.toString());
        }

        return "";
    }

    /** Compare current account with the transport account of the current network.
     * We'll assume that the same settings have been applied for each transport and perofrm test on one only
     * (we touch only one transport at a time)
     *
     * @return true if have changed, false otherwise
     */
    private boolean haveSipSettingsChanged(Account account, SipAccount sipAccount){
        // The mapping must use the same arguments as the Wi-Fi mapping in newAccountSdk; otherwise
        // every login would see a difference and recreate the SDK account.
        NetworkData ipv6Data = mNetworkModule.getIpv6NetworkInterface();
        String ipv6String = ipv6Data != null ? ipv6Data.getIpv6() : null;
        com.rendator.sdk.pb.Account.AccountSettings mapped =
                TypeMapping.mapAccountSettings(mContextRef.get(),
                                               account,
                                               getSettings(),
                                               true,
                                               isVpnActive(account),
                                               mNetworkModule.isWifiConnected() ? ipv6String : null,
                                               null,
                                               null);

        // Reads transport 1 on Wi-Fi and 2 otherwise, which matches how newAccountSdk configured
        // each transport.
        com.rendator.sdk.pb.Account.AccountSettings transportSettings = sipAccount.getSettings(mNetworkModule.isWifiConnected() ?
                                                                                                         1 : 2);


        // No stored settings on that transport count as a change, as does any mismatch in the
        // compared fields.
        return (transportSettings == null || !accountSettingsCompare(transportSettings, mapped));
    }

    /**
     * Compares only the fields listed, returning false at the first difference; strings are
     * compared with Utils.equals and other values with !=. Fields not checked here never cause the
     * account to be recreated.
     */
    private boolean accountSettingsCompare(com.rendator.sdk.pb.Account.AccountSettings settings,
                                           com.rendator.sdk.pb.Account.AccountSettings mapped){
        if (settings.getUseOutbound() != mapped.getUseOutbound()) return false;
        if (!Utils.equals(settings.getAuthUsername(), mapped.getAuthUsername())) return false;
        if (!Utils.equals(settings.getUsername(), mapped.getUsername())) return false;
        if (!Utils.equals(settings.getDisplayName(), mapped.getDisplayName())) return false;
        if (!Utils.equals(settings.getDomain(), mapped.getDomain())) return false;
        if (!Utils.equals(settings.getOutboundProxy(), mapped.getOutboundProxy())) return false;
        if (!Utils.equals(settings.getPassword(), mapped.getPassword())) return false;

        if (settings.getRegistrationIntervalSeconds() != mapped.getRegistrationIntervalSeconds()) return false;
        if (settings.getUseOutbound() != mapped.getUseOutbound()) return false;
        if (settings.getUseImsAuthHeader() != mapped.getUseImsAuthHeader()) return false;
        if (settings.getSipTransportType() != mapped.getSipTransportType()) return false;
        if (settings.getUdpKeepAliveTime() != mapped.getUdpKeepAliveTime()) return false;
        if (settings.getTcpKeepAliveTime() != mapped.getTcpKeepAliveTime()) return false;
        if (settings.getIgnoreCertVerification() != mapped.getIgnoreCertVerification()) return false;
        if (settings.getSessionTimerMode() != mapped.getSessionTimerMode()) return false;
        if (settings.getSessionTimerMode() != mapped.getSessionTimerMode()) return false;
        if (!Utils.equals(settings.getSourceAddress(), mapped.getSourceAddress())) return false;
        if (settings.getUseMethodParamInReferTo() != mapped.getUseMethodParamInReferTo()) return false;
        if (settings.getSSLVersion() != mapped.getSSLVersion()) return false;
        if (settings.getIpVersion() != mapped.getIpVersion()) return false;

        return true;
    }

    /**
     * Maps the settings with the same Wi-Fi flag that newXmppAccountSdk uses. Null current
     * settings, or any mismatch, count as changed.
     */
    private boolean haveXmppSettingsChanged(Account account, XmppAccount xmppAccount){
        com.rendator.sdk.pb.Xmpp.XmppAccountSettings mapped = ChannelUtils.mapXmppAccountSettings(account, mNetworkModule.isWifiConnected());
        com.rendator.sdk.pb.Xmpp.XmppAccountSettings currentsettings = xmppAccount.getSettings();
        if (currentsettings == null)
        {
            Log.d(LOG_TAG, "currentsettings = null");
        }
        if (currentsettings != null && xmppAccountSettingsCompare(currentsettings, mapped))
        {
            return false;
        }
        Log.d(LOG_TAG, "xmpp settings have changed");
        return true;
    }

    /**
     * Compares the listed fields of the nano messages plus the XMPP IP version; returns false at
     * the first difference.
     */
    private boolean xmppAccountSettingsCompare(com.rendator.sdk.pb.Xmpp.XmppAccountSettings settings,
                                           com.rendator.sdk.pb.Xmpp.XmppAccountSettings mapped){
        if (!Utils.equals(settings.getNano().username, mapped.getNano().username)) return false;
        if (!Utils.equals(settings.getNano().domain, mapped.getNano().domain)) return false;
        if (settings.getNano().port != mapped.getNano().port) return false;
        if (!Utils.equals(settings.getNano().password, mapped.getNano().password)) return false;
        if (settings.getNano().ignoreCertVerification != mapped.getNano().ignoreCertVerification) return false;
        if (!Utils.equals(settings.getNano().proxy, mapped.getNano().proxy)) return false;
        if (!Utils.equals(settings.getNano().resource, mapped.getNano().resource)) return false;
        if (settings.getNano().usePingKeepAlive != mapped.getNano().usePingKeepAlive) return false;
        if (settings.getNano().keepAliveTime != mapped.getNano().keepAliveTime) return false;
        if (settings.getNano().priority != mapped.getNano().priority) return false;
        if (settings.getXmppIpVersion() != mapped.getXmppIpVersion()) return false;
        Log.d(LOG_TAG,"returning true");

        return true;
    }

    /**
     * Passes the status on to the observer given at construction; if that observer was null, the
     * change is dropped.
     */
    @Override
    public void onRegStatusChanged(Account account, EAccountStatus status, SdkRegInfo sdkRegInfo) {
        IRegStatusObserver observer = mObserver;
        if (observer != null){
            observer.onRegStatusChanged(account, status, sdkRegInfo);
        }
    }
}
