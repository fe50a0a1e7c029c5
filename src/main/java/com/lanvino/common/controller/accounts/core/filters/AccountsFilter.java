/*
 * Builds account predicates (IAccountsFilter) that select accounts by type, enabled flag,
 * activity, registration channel state, user and domain, or the SDK account object bound to them.
 * Plain predicates sit in static fields and are combined with AndFilter, OrFilter and NotFilter.
 * Parameterized ones are factory methods that return lambdas capturing their arguments. The two
 * FROM_SDK factories return IAccountsFilterWithTemporaryAccounts and match by comparing SDK
 * handles stored in an account's per-channel data map.
 */
package com.lanvino.common.controller.accounts.core.filters;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.XmppAccount;

import java.util.Map;

public class AccountsFilter {

    // Keep in this order! Otherwise - initializing enums in a mess
    public static IAccountsFilter ALL = account -> true;
    public static IAccountsFilter SIP = account -> account.getType() == EAccountType.Sip;
    public static IAccountsFilter XMPP = account -> account.getType() == EAccountType.Xmpp;
    public static IAccountsFilter SMSAPI = account -> account.getType() == EAccountType.SmsApi;
    public static IAccountsFilter ENABLED = account -> account.getBool(EAccountSetting.Enabled);
    public static IAccountsFilter ENABLED_SIP = AndFilter.get(SIP, ENABLED);
    public static IAccountsFilter ENABLED_XMPP = AndFilter.get(XMPP, ENABLED);
    /**
     * The third operand is an inline predicate, so this passes only XMPP accounts that are enabled
     * and also have UsePushNotifications set.
     */
    public static IAccountsFilter ENABLED_XMPP_PUSH = AndFilter.get(XMPP, ENABLED, account -> account.getBool(EAccountSetting.UsePushNotifications));
    public static IAccountsFilter ENABLED_SMSAPI = AndFilter.get(SMSAPI, ENABLED);
    public static IAccountsFilter ACTIVE = Account::isActive;
    public static IAccountsFilter ACTIVE_XMPP = AndFilter.get(XMPP, ACTIVE);
    public static IAccountsFilter ACTIVE_SMSAPI = AndFilter.get(SMSAPI, ACTIVE);
    /**
     * The OR makes any active account with the IsIMPresence flag pass as well, so a SIP account
     * flagged for IM presence counts alongside active XMPP accounts.
     */
    public static IAccountsFilter ACTIVE_IM = AndFilter.get(ACTIVE, OrFilter.get(XMPP, account -> account.getBool(EAccountSetting.IsIMPresence)));
    public static IAccountsFilter HARDWIRED = account -> account.getBool(EAccountSetting.Hardwired);
    public static IAccountsFilter ACTIVE_IM_NO_HARDWIRED = AndFilter.get(ACTIVE_IM, NotFilter.get(HARDWIRED));
    /**
     * Active accounts pass when they either carry the IsSMS flag or are of SMS-API type.
     */
    public static IAccountsFilter ACTIVE_SMS = AndFilter.get(ACTIVE, OrFilter.get(account -> account.getBool(EAccountSetting.IsSMS), SMSAPI));
    /**
     * Looks only at the XmppProxy channel's registration state; account type and the enabled flag
     * are not checked.
     */
    public static IAccountsFilter ACTIVE_XMPP_PUSH = account -> account.getChannelState(ERegistrationChannel.XmppProxy).getState() == ERegistrationState.Registered;
    public static IAccountsFilter ACTIVE_SIP = account -> account.getChannelState(ERegistrationChannel.Sip).getState() == ERegistrationState.Registered;

    /**
     * Matches accounts whose Domain setting begins with the given domain, after cutting the domain
     * at its last colon. Example: "pbx:5060" becomes "pbx", which matches account domains "pbx"
     * and also "pbx2", because the test is a prefix match.
     */
    public static IAccountsFilter DOMAIN(@NonNull final String domain) {
        return account -> {

            String domainWithoutPort = domain;

            // Only the text from the last colon on is removed, and a domain without a colon is
            // used whole.
            if (domain.contains(":"))
            {
                //remove port
                domainWithoutPort = domain.substring(0, domain.lastIndexOf(":"));
            }

            String accountDomain = account.getStr(EAccountSetting.Domain);
            return accountDomain.startsWith(domainWithoutPort);
        };
    }

    /**
     * An account must pass every test: the exact account type, Enabled set, a UserName equal to
     * userName (case-sensitive), and the same port-stripped prefix domain test as DOMAIN. The
     * checks return false at the first mismatch.
     */
    public static IAccountsFilter USER_AND_DOMAIN(@NonNull final String userName,
                                                  @NonNull final String domain,
                                                  EAccountType type) {
        return account -> {
            if (account.getType() != type) return false;
            if (!account.getBool(EAccountSetting.Enabled)) return false;
            if (!account.getStr(EAccountSetting.UserName).equals(userName)) return false;
            String domainWithoutPort = domain;

            if (domain.contains(":"))
            {
                //remove port
                domainWithoutPort = domain.substring(0, domain.lastIndexOf(":"));
            }

            String accountDomain = account.getStr(EAccountSetting.Domain);
            return accountDomain.startsWith(domainWithoutPort);
        };
    }

    /**
     * Splits on "@" each time the filter runs and hands the first two parts to USER_AND_DOMAIN.
     * Input without "@" never matches. Example: "100@pbx:5060" gives user "100" and domain
     * "pbx:5060"; anything after a second "@" is ignored.
     */
    public static IAccountsFilter USER_AT_DOMAIN(@NonNull final String userAtDomain,
                                                  EAccountType type) {
        return account -> {
            String[] userAtDomainSplit = userAtDomain.split("@");
            if(userAtDomainSplit.length > 1)
                return USER_AND_DOMAIN(userAtDomainSplit[0], userAtDomainSplit[1], type)
                        .pass(account);
            return false;
        };
    }

    /**
     * SIP accounts pass when enabled with push notifications, and also need AllowIncomingCalls
     * when withIncomingCalls is true. XMPP accounts need only enabled plus push. Every other type
     * returns false.
     */
    public static IAccountsFilter PUSH_ENABLED(final boolean withIncomingCalls) {
        return account -> {
            boolean isEnabledWithPush = account.isEnabled() &&  account.getBool(EAccountSetting.UsePushNotifications) ;
            if (account.getType() == EAccountType.Sip)
                return withIncomingCalls ? isEnabledWithPush && account.getBool(EAccountSetting.AllowIncomingCalls) : isEnabledWithPush;
            else if (account.getType() == EAccountType.Xmpp)
                return isEnabledWithPush;
            return false;
        };
    }

    /**
     * The SDK account's tunnel config picks which channel data to read. Tunnel type 1 selects the
     * StrettoTunnel channel keyed by the tunnel session ID; otherwise the Sip channel with an
     * empty instance id is read. A match requires that channel's stored SdkAccount to have a
     * handle equal (by ==) to the given account's.
     */
    public static IAccountsFilterWithTemporaryAccounts FROM_SDK_SIP_ACCOUNT(final SipAccount aAccount) {
        return account -> {
            String channelInstanceId = "";
            ERegistrationChannel registrationChannel = ERegistrationChannel.Sip;

            com.rendator.sdk.pb.Account.TunnelConfig cfg = aAccount.getSettings().getTunnelConfig();
            // tunnel type 1 is the Stretto tunnel
            if (cfg != null && cfg.getTunnelType() == 1) {
                channelInstanceId = cfg.getStrettoTunnelSessionID();
                registrationChannel = ERegistrationChannel.StrettoTunnel;
            }
            Map<ERegistrationChannelData, Object> accountID
                    = account.getChannelData(registrationChannel, channelInstanceId);
            if (accountID != null && accountID.get(ERegistrationChannelData.SdkAccount) != null)
                return ((SipAccount)accountID.get(ERegistrationChannelData.SdkAccount)).handle() == aAccount.handle();
            return false;
        };
    }

    /**
     * Unwraps the SDK handle to an int and delegates to the overload below.
     */
    public static IAccountsFilterWithTemporaryAccounts FROM_SDK_XMPP_ACCOUNT(final XmppAccount aAccount) {
        return FROM_SDK_XMPP_ACCOUNT(aAccount.handle().get());
    }

    /**
     * Checks the SDK account stored under the Xmpp channel first. If its handle does not match, it
     * checks the one under XmppProxy; both lookups use an empty instance id. Returns false when
     * neither channel holds an SDK account.
     */
    public static IAccountsFilterWithTemporaryAccounts FROM_SDK_XMPP_ACCOUNT(final int aAccountHandle) {
        return account -> {
            Map<ERegistrationChannelData, Object> accountID
                    = account.getChannelData(ERegistrationChannel.Xmpp, "");
            if (accountID != null && accountID.get(ERegistrationChannelData.SdkAccount) != null
                    && ((XmppAccount) accountID.get(ERegistrationChannelData.SdkAccount)).handle().get() == aAccountHandle) {
                return true;
            }

            accountID = account.getChannelData(ERegistrationChannel.XmppProxy, "");

            if (accountID != null && accountID.get(ERegistrationChannelData.SdkAccount) != null)
                return ((XmppAccount) accountID.get(ERegistrationChannelData.SdkAccount)).handle().get() == aAccountHandle;

            return false;
        };
    }

    /**
     * True when either the PublicPush or LegacyPush channel is Registered. The StrettoTunnel
     * channel is not considered here, unlike Mwi.getAccountsWithActivePush, and the account type
     * is not checked.
     */
    public static IAccountsFilter SIP_ACTIVE_PUSH = account -> {
        IRegistrationChannelState publicPushChannelRegistrationState = account.getChannelState(ERegistrationChannel.PublicPush);
        IRegistrationChannelState proprietaryPushChannelRegistrationState = account.getChannelState(ERegistrationChannel.LegacyPush);
        return (publicPushChannelRegistrationState.getState() == ERegistrationState.Registered) ||
                (proprietaryPushChannelRegistrationState.getState() == ERegistrationState.Registered);
    };

    /**
     * Counterpart of SIP_ACTIVE_PUSH for RegistrationFailed: an account passes if either push
     * channel failed, even while the other one is registered.
     */
    public static IAccountsFilter SIP_FAILED_PUSH = account -> {
        IRegistrationChannelState publicPushChannelRegistrationState = account.getChannelState(ERegistrationChannel.PublicPush);
        IRegistrationChannelState proprietaryPushChannelRegistrationState = account.getChannelState(ERegistrationChannel.LegacyPush);
        return (publicPushChannelRegistrationState.getState() == ERegistrationState.RegistrationFailed) ||
                (proprietaryPushChannelRegistrationState.getState() == ERegistrationState.RegistrationFailed);
    };


}
