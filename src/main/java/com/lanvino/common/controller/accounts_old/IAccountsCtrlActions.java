/*
 * The full interface of the legacy accounts controller. It covers lookups, changes that return an
 * EAccountResult, enabling and disabling, and the primary account. It also offers voicemail counts
 * over active or push-enabled accounts and per-account updates of push state. Read-only users can
 * be handed just getAccountsProvider(), and SMS work goes through getAccountsSmsApi().
 */
package com.lanvino.common.controller.accounts_old;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts_old.smsapi.IAccountsSmsApi;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccountType;

import java.util.List;

/**
 * What the legacy accounts controller offers: the accounts and their changes, enabling and
 * disabling, the primary account, voicemail counts and the push state of the accounts.
 */
public interface IAccountsCtrlActions {
    void reInit();
    void unregisterAllAccounts();
    @NonNull List<Account> getAccounts();
    @NonNull List<Account> getAccounts(IAccountsFilter _filter);
    @NonNull List<Account> getActiveAccounts(EAccountType... _accType);
    @NonNull List<Account> getActiveImAccountsForDomain(String _domain);
    Account getAccountForUserAndDomain(@NonNull String _userName, @NonNull String _domain, EAccountType _accType);
    Account getAccountForUserAtDomain(@NonNull String _userAtDomain, EAccountType _accType);
    List<Account> getEnabledAccounts(EAccountType... _accType);
    List<Account> getEnabledPushAccounts(EAccountType... _accType);
    List<Account> getAccountsWithActivePush(EAccountType... _accType);
    List<Account> getActiveAccountsWithEnabledSMS(EAccountType... _accType);
    List<Account> getPushRegistrationFailedAccounts(EAccountType... _accType);
    Account getAccount(String _nickname);
    Account getAccount(int _id);
    /**
     * Outcomes come back as EAccountResult values, not exceptions, and a failure such as
     * EmptyMandatoryField can carry the empty setting as its detail.
     */
    EAccountResult createAccount(AccountTemplate _newAccountTemplate);
    EAccountResult changeAccount(Account _changedAccount, boolean _reRegisterIfNeeded);
    EAccountResult removeAccount(Account _accountFromLogic);
    EAccountResult enableAccount(Account _internalAccountToEnable);
    /**
     * Unlike the other changes, disabling returns no result; the flag tells whether the user asked
     * for it.
     */
    void disableAccount(Account _internalAccountToDisable, boolean _disabledByUser);
    void disableAllAccounts();
    void enableAllAccounts();
    Account getPrimaryAccount();
    boolean isPrimaryAccount(Account _account);
    void setPrimaryAccount(Account _account);
    void updateAccountPoints(Account _account);
    void setAccountStatus(Account _account, EAccountStatus _accountStatus);
    /**
     * Voicemail counts are offered over two sets of accounts, active and push-enabled, each split
     * into MWI-subscribed and unsolicited messages.
     */
    int getVMCountForAllMwiSubscribedActiveAccounts();
    int getUnsolicitedVMCountForAllActiveAccounts();
    boolean isThereUnsolicitedVMForActiveAccounts();
    boolean isThereVMForActiveAccounts();
    int getCountOfNewMessagesForAllActiveAccounts();
    int getCountOfNewMessagesFor(@NonNull Account account);
    boolean isThereUnsolicitedVMForPushEnabledAccounts();
    boolean isThereVMForPushEnabledAccounts();
    int getVMCountForAllMwiSubscribedPushEnabledAccounts();
    int getUnsolicitedVMCountForAllPushEnabledAccounts();
    /**
     * Takes one account's counts as a VoiceMail, which names the account by nickname.
     */
    void updateMWIFromPush(VoiceMail mail);
    /**
     * Push state is set field by field per account; only this update can choose whether observers
     * are told.
     */
    void updateAccountPushState(Account account, boolean isPushActive, boolean sendStatusToObservers);
    void updateAccountPushCreatedState(Account account, boolean isPushAccountCreated);
    void updateAccountPushAccountUUID(Account account, String uuid);
    void updateAccountPushRegistrationFailureState(Account account, boolean isPushRegistrationFailure);
    void updateAccountPushServingClusterUrl(Account account, String servingClusterUrl, boolean fromTransitEvent);
    @NonNull IAccountsProvider getAccountsProvider();
    @NonNull IAccountsSmsApi getAccountsSmsApi();
    void registerSmsApiAcc(Account account);
}
