/*
 * Computes voicemail (MWI) counts and yes/no flags over SIP accounts held in AccountsStorage, and
 * passes account setting changes on to MWI observers. The MwiSubscription flag splits each
 * account: subscribed accounts give solicited counts, the others give unsolicited ones. Most count
 * helpers also require a non-empty VMNumber and a NewVMCount above -1. Account sets come from
 * storage filters: registered plus registering SIP accounts, all SIP accounts, enabled accounts,
 * or accounts with a registered push or tunnel channel. The combined count methods first run the
 * yes/no checks, then sum counts, and return -1 when a subscribed account shows waiting mail with
 * no positive count.
 */
package com.lanvino.common.controller.accounts.core.mwi;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.R;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.core.AccountsStorage;
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.internal.SetUtils;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class Mwi implements IMwi, IAccountsChangeObserver {
    private final static String TAG = Mwi.class.getSimpleName();
    /**
     * A change to any of these settings counts as an MWI change in onAccountsChanged.
     */
    private final static Set<EAccountSetting> sMwiSettings = EnumSet.of(EAccountSetting.NewVMCount, EAccountSetting.SavedVMCount, EAccountSetting.MwiWaitingMsg);

    private AccountsStorage mStorage;
    /**
     * Held weakly and read only to fetch the localized tYes string in the isThere... checks.
     */
    private WeakReference<Context> mContextRef;
    private MwiObservers mObservers;

    public Mwi(final Context context,
               final AccountsStorage storage) {
        mContextRef = new WeakReference<>(context);
        mStorage = storage;
        mObservers = new MwiObservers();
    }

    @Override
    public void attachObserver(IMwiObserver observer) {
        mObservers.attachObserver(observer);
    }

    @Override
    public void detachObserver(IMwiObserver observer) {
        mObservers.detachObserver(observer);
    }

    @Override
    public void onAccountsChanged(AccountsChangeInfo eventInfo) {
        if (eventInfo.hasUpdatedAccounts()) {

            for (Account modifiedAccount : eventInfo.getUpdatedAccounts()) {
                // Observers are notified once per updated account whose changed settings include
                // at least one entry of sMwiSettings. Accounts with only unrelated setting changes
                // are skipped.
                if (!SetUtils.intersection(
                        sMwiSettings
                        , eventInfo.getChangedSettings(modifiedAccount)
                ).isEmpty()) {
                    mObservers.onMwiCountChanged(modifiedAccount);
                }
            }
        }
    }

    @Override
    public int getUnsolicitedVMCountForAllActiveAccounts() {
        int msgsCount = 0;
        final List<Account> activeAccounts = getActiveAccounts(EAccountType.Sip);
        // Registered and registering are separate states, so no account is added twice. addAll
        // needs the list returned by getAccounts to accept additions.
        activeAccounts.addAll(getRegisteringAccounts(EAccountType.Sip));

        for (Account account : activeAccounts) {
            msgsCount += getUnsolicitedVMCountFor(account);
        }

        return msgsCount;
    }

    /**
     * Only accounts without MwiSubscription contribute. A NewVMCount below 0 or an empty VMNumber
     * gives 0.
     */
    private int getUnsolicitedVMCountFor(@NonNull final Account account) {
        if (account.getBool(EAccountSetting.MwiSubscription)) {
            return 0;
        }

        if (account.getInt(EAccountSetting.NewVMCount) > -1 && !TextUtils.isEmpty(account.getStr(EAccountSetting.VMNumber))) {
            return account.getInt(EAccountSetting.NewVMCount);
        }
        return 0;
    }

    @Override
    public int getVMCountForAllMwiSubscribedAccounts() {
        int messages = 0;
        // Covers every SIP account regardless of registration state, and unlike
        // getVMCountForMwiSubscribedFor it does not require a VMNumber.
        final List<Account> accounts = mStorage.getAccounts(AccountsFilter.SIP);
        for (Account account : accounts) {
            if (account.getBool(EAccountSetting.MwiSubscription)) {
                if (account.getInt(EAccountSetting.NewVMCount) > -1) {
                    messages += account.getInt(EAccountSetting.NewVMCount);
                }
            }
        }
        return messages;
    }

    @Override
    public int getVMCountForAllMwiSubscribedActiveAccounts() {
        int messages = 0;
        final List<Account> activeAccounts = getActiveAccounts(EAccountType.Sip);
        activeAccounts.addAll(getRegisteringAccounts(EAccountType.Sip));
        for (Account account : activeAccounts) {
            messages += getVMCountForMwiSubscribedFor(account);
        }
        return messages;
    }

    @Override
    public boolean isThereUnsolicitedVMForActiveAccounts() {
        List<Account> activeAccounts = getActiveAccounts(EAccountType.Sip);
        activeAccounts.addAll(getRegisteringAccounts(EAccountType.Sip));
        for (Account account : activeAccounts) {
            if (isThereUnsolicitedVMFor(account)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unsolicited waiting mail means: not subscribed, a VM number is set, and either NewVMCount is
     * positive or MwiWaitingMsg equals, ignoring case, the localized tYes string or the literal
     * "yes".
     */
    private boolean isThereUnsolicitedVMFor(@NonNull Account account) {
        String yes = mContextRef.get().getString(R.string.tYes);
        return !(account.getBool(EAccountSetting.MwiSubscription))
                && (
                (account.getInt(EAccountSetting.NewVMCount) > 0)
                        || (account.getStr(EAccountSetting.MwiWaitingMsg).equalsIgnoreCase(yes)
                        || account.getStr(EAccountSetting.MwiWaitingMsg).equalsIgnoreCase("yes")))
                && (!TextUtils.isEmpty(account.getStr(EAccountSetting.VMNumber)));
    }

    @Override
    public boolean isThereVMForActiveAccounts() {
        final List<Account> activeAccounts = getActiveAccounts(EAccountType.Sip);
        activeAccounts.addAll(getRegisteringAccounts(EAccountType.Sip));
        for (Account account : activeAccounts) {
            if (isThereVMFor(account)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test as isThereUnsolicitedVMFor with the subscription condition reversed.
     */
    private boolean isThereVMFor(@NonNull Account account) {
        String yes = mContextRef.get().getString(R.string.tYes);
        return (account.getBool(EAccountSetting.MwiSubscription))
                && (
                (account.getInt(EAccountSetting.NewVMCount) > 0)
                        || (account.getStr(EAccountSetting.MwiWaitingMsg).equalsIgnoreCase(yes)
                        || account.getStr(EAccountSetting.MwiWaitingMsg).equalsIgnoreCase("yes")))
                && (!TextUtils.isEmpty(account.getStr(EAccountSetting.VMNumber)));
    }

    @Override
    public boolean isThereVM() {
        final List<Account> accounts = mStorage.getAccounts(AccountsFilter.SIP);
        boolean anyAccountWithMsg = false;
        for (Account account : accounts) {
            // Scans every SIP account regardless of registration state and does not require a VM
            // number. The loop continues after a match, and the result is whether any account
            // matched.
            String yes = mContextRef.get().getString(R.string.tYes);
            if ((account.getBool(EAccountSetting.MwiSubscription)) && ((account.getInt(EAccountSetting.NewVMCount) > 0)
                    || (account.getStr(EAccountSetting.MwiWaitingMsg).equalsIgnoreCase(yes)
                    || account.getStr(EAccountSetting.MwiWaitingMsg).equalsIgnoreCase("yes")))) {
                anyAccountWithMsg = true;
            }
        }
        return anyAccountWithMsg;
    }

    /**
     * Gets number of VMs for active and push enabled SIP accounts
     *
     * @return -1 if vm present, count is unknown, but MWI status is 'yes'
     * 0 if cant acquire MWI status
     * >0 if VM count is known
     */
    @Override
    public int getCountOfNewMessagesForAllActiveAccounts() {
        // All four checks run up front. A -1 result is possible only through anyAccountWithVM,
        // which looks at registered and registering accounts, not at push-only ones.
        final boolean anyAccountWithVM = isThereVMForActiveAccounts();
        final boolean anyAccountWithUnsolicitedVM = isThereUnsolicitedVMForActiveAccounts();
        final boolean anyPushAccountWithVM = isThereVMForPushEnabledAccounts();
        final boolean anyPushAccountWithUnsolicitedVM = isThereUnsolicitedVMForPushEnabledAccounts();

        // Push-registered accounts are added on top of the active ones. An account that is both
        // active and push-registered is counted once in this sum. Example: one registered account
        // with 3 messages and an active push channel gives 3.
        if (anyAccountWithVM || anyAccountWithUnsolicitedVM || anyPushAccountWithVM || anyPushAccountWithUnsolicitedVM) {
            int messages = getVMCountForAllMwiSubscribedActiveAccounts();
            int unsolicitedMessages = getUnsolicitedVMCountForAllActiveAccounts();

            if (anyPushAccountWithVM || anyPushAccountWithUnsolicitedVM) {
                for (Account account : getAccountsWithActivePush(EAccountType.Sip)) {
                    // Push accounts that are registered or registering were already summed above,
                    // so only the remaining push accounts are added here.
                    if (account.getState() != ERegistrationState.Registered
                            && account.getState() != ERegistrationState.Registering) {
                        messages += getVMCountForMwiSubscribedFor(account);
                        unsolicitedMessages += getUnsolicitedVMCountFor(account);
                    }
                }
            }

            // Neither sum can be negative, so these three branches together return the total
            // whenever it is positive. Example: messages 2 and unsolicitedMessages 3 give 5;
            // messages 0 and unsolicitedMessages 3 give 3.
            if (messages > 0 && unsolicitedMessages > 0) { //solicited and unsolicited
                return messages + unsolicitedMessages;
            }

            if (messages > 0) { //solicited
                return messages;
            }

            if (unsolicitedMessages > 0) { //unsolicited
                return unsolicitedMessages;
            }

            // Reached when some flag was set but both sums are 0, e.g. a registered subscribed
            // account with MwiWaitingMsg "yes" and NewVMCount 0. A case with only unsolicited
            // flags falls through to 0.
            if (anyAccountWithVM) { //solicited where vm count is unknown
                return -1;
            }

        }
        return 0;
    }

    /**
     * MWI notification for account
     * @param account the account to count voicemails for
     * @return -1 if vm present, count is unknown, but MWI status is 'yes'
     * 0 if cant acquire MWI status
     * >0 if voicemail count is known per account
     */
    @Override
    public int getCountOfNewMessagesFor(@NonNull final Account account) {
        // Same decision as the all-accounts version, applied to one account with no
        // registration-state filter. Here -1 means the account is subscribed and shows waiting
        // mail while both counts are 0.
        final boolean anyAccountWithVM = isThereVMFor(account);
        final boolean anyAccountWithUnsolicitedVM = isThereUnsolicitedVMFor(account);
        if (anyAccountWithVM || anyAccountWithUnsolicitedVM) {
            int messages = getVMCountForMwiSubscribedFor(account);
            int unsolicitedMessages = getUnsolicitedVMCountFor(account);

            if (messages > 0 && unsolicitedMessages > 0) { //solicited and unsolicited
                return messages + unsolicitedMessages;
            }

            if (messages > 0) { //solicited
                return messages;
            }

            if (unsolicitedMessages > 0) { //unsolicited
                return unsolicitedMessages;
            }

            if (anyAccountWithVM) { //solicited where vm count is unknown
                return -1;
            }
        }
        return 0;
    }

    @Override
    public boolean isThereUnsolicitedVMForPushEnabledAccounts() {
        // Push accounts are chosen by channel state only, so this set can overlap with the
        // registered and registering accounts.
        List<Account> pushEnabled = getAccountsWithActivePush(EAccountType.Sip);

        for (Account account : pushEnabled) {
            if (isThereUnsolicitedVMFor(account)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isThereVMForPushEnabledAccounts() {
        List<Account> pushEnabled = getAccountsWithActivePush(EAccountType.Sip);

        for (Account account : pushEnabled) {
            if (isThereVMFor(account)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getVMCountForAllMwiSubscribedPushEnabledAccounts() {
        int messages = 0;
        List<Account> pushEnabled = getAccountsWithActivePush(EAccountType.Sip);
        for (Account account : pushEnabled) {
            messages += getVMCountForMwiSubscribedFor(account);
        }
        return messages;
    }

    @Override
    public int getUnsolicitedVMCountForAllPushEnabledAccounts() {
        int messages = 0;
        List<Account> pushEnabled = getAccountsWithActivePush(EAccountType.Sip);
        for (Account account : pushEnabled) {
            messages += getUnsolicitedVMCountFor(account);
        }
        return messages;

    }

    @Nullable
    @Override
    public String getVoicemailNumber() {

        Account account = null;

        // Takes the first account in storage order whose VMNumber is non-blank after trimming. If
        // none has one, it falls back to the primary account, and returns null when that account
        // is missing or its number is empty.
        List<Account> accounts = mStorage.getAccounts();
        for (Account acc : accounts) {
            if (acc.getStr(EAccountSetting.VMNumber) != null && !acc.getStr(EAccountSetting.VMNumber).trim().isEmpty()) {
                account = acc;
                break;
            }
        }

        if (account == null) {
            account = mStorage.getPrimaryAccount();
        }

        if (account != null) {
            final String vmNumber = account.getStr(EAccountSetting.VMNumber);
            if (!TextUtils.isEmpty(vmNumber)) {
                return vmNumber;
            }
        }
        return null;
    }

    @Override
    public int getTotalVMCount() {
        int messages = 0;
        // Sums over enabled accounts of every type, regardless of subscription or registration
        // state.
        for (Account account : getAccountsForTotalVmCount()) {
            if (account.getInt(EAccountSetting.NewVMCount) > -1 && !TextUtils.isEmpty(account.getStr(EAccountSetting.VMNumber))) {
                messages += account.getInt(EAccountSetting.NewVMCount);
            }
        }
        return messages;
    }

    private List<Account> getAccountsForTotalVmCount() {
        return mStorage.getAccounts(AccountsFilter.ENABLED);
    }

    /**
     * Subscribed counterpart of getUnsolicitedVMCountFor, with the same NewVMCount and VMNumber
     * conditions.
     */
    private int getVMCountForMwiSubscribedFor(@NonNull final Account account) {
        if (account.getBool(EAccountSetting.MwiSubscription)) {
            if (account.getInt(EAccountSetting.NewVMCount) > -1 && !TextUtils.isEmpty(account.getStr(EAccountSetting.VMNumber))) {
                return account.getInt(EAccountSetting.NewVMCount);
            }
        }
        return 0;
    }

    @NonNull
    private List<Account> getActiveAccounts(EAccountType... types) {
        // The varargs types are gathered into an EnumSet once per call; the filter lambda then
        // tests membership for each account. In this class only EAccountType.Sip is passed.
        EnumSet<EAccountType> accountTypes = EnumSet.noneOf(EAccountType.class);
        Collections.addAll(accountTypes, types);

        return mStorage.getAccounts(account -> {
            return accountTypes.contains(account.getType())
                    && account.getState() == ERegistrationState.Registered;
        });
    }

    @NonNull
    private List<Account> getRegisteringAccounts(EAccountType... types)
    {
        EnumSet<EAccountType> accountTypes = EnumSet.noneOf(EAccountType.class);
        Collections.addAll(accountTypes, types);

        return mStorage.getAccounts(account -> {
            return accountTypes.contains(account.getType())
                    && account.getState() == ERegistrationState.Registering;
        });
    }

    /**
     * An account qualifies when its type was requested and any of the PublicPush, LegacyPush or
     * StrettoTunnel channels is Registered, whatever the account's own registration state.
     */
    @NonNull
    public List<Account> getAccountsWithActivePush(EAccountType... types) {

        EnumSet<EAccountType> accountTypes = EnumSet.noneOf(EAccountType.class);
        Collections.addAll(accountTypes, types);

      return mStorage.getAccounts(account -> {
            IRegistrationChannelState publicPushChannelRegistrationState = account.getChannelState(ERegistrationChannel.PublicPush);
            IRegistrationChannelState proprietaryPushChannelRegistrationState = account.getChannelState(ERegistrationChannel.LegacyPush);
            IRegistrationChannelState stretoTunnelChannel = account.getChannelState(ERegistrationChannel.StrettoTunnel);

            return accountTypes.contains(account.getType()) &&
                (
                    (publicPushChannelRegistrationState.getState() == ERegistrationState.Registered)
                         || (proprietaryPushChannelRegistrationState.getState() == ERegistrationState.Registered)
                         || (stretoTunnelChannel.getState() == ERegistrationState.Registered)
                );
        });


    }

    /**
     * The body is empty, so calling it changes nothing.
     */
    public void destroy() {
    }
}
