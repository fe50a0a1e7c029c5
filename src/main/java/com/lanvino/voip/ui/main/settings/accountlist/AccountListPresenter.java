/*
 * Backs the account list settings screen. It owns an AccountListDataProvider and relays that
 * provider's position callbacks to the screen as presenter events. It also feeds account registry
 * change and state notifications into the provider and raises error and delete events. onCreate
 * builds the provider, attaches both registry observers and subscribes to the remote sync streams,
 * and onDestroy undoes each of these, so the two calls must bracket any use. Position-based
 * actions turn a list position into an Account through the item's id. A deleted account is kept in
 * mUndoAccount so revertUndoAccount can rebuild it from its template and saved settings until
 * forgetUndoAccount clears it.
 */
package com.lanvino.voip.ui.main.settings.accountlist;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Size;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.Accounts;
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.core.IAccountError;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver;
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.accounts.core.utils.AccountsLog;
import com.lanvino.common.controller.remotesync.ERemoteSyncState;
import com.lanvino.common.controller.remotesync.callhistory.RemoteSyncCallLogModule;
import com.lanvino.common.controller.remotesync.messaging.RemoteSyncMessagesModule;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.GuiVisibilityStore;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.core.types.AbstractSettingValue;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.datatypes.AccountListItemData;
import com.lanvino.voip.BriaSipGraph;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.accounts.AccountIcons;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.Map;

import kotlin.Pair;

public class AccountListPresenter extends AbstractPresenter implements AccountListDataProvider.IAccountListProviderListener {

    /**
     * Registry used for every lookup and action here; it is the same registry the provider
     * receives, and it stays null until onCreate.
     */
    private IAccounts mAccounts;
    private AccountListDataProvider mDataProvider;
    /**
     * Last account passed to deleteAccount, kept until forgetUndoAccount runs. While it is set, a
     * removal with its id raises ACCOUNT_DELETE_SUCCESS, and revertUndoAccount can recreate it.
     */
    private Account mUndoAccount;
    private NetworkModule mNetworkModule;
    /**
     * Subscription to the merged sync streams that trigger provider reloads; onDestroy disposes
     * it.
     */
    private Disposable syncDisposable;

    private ISettingsReader<ESetting> getSettings() {
        return BriaGraph.INSTANCE.getSettings();
    }

    private RemoteSyncMessagesModule getMessageSync() {
        return BriaGraph.INSTANCE.getRemoteSyncMessages();
    }

    private RemoteSyncCallLogModule getCallLogSync() {
        return BriaGraph.INSTANCE.getRemoteSyncCallLog();
    }

    private GuiVisibilityStore getGuiVisibilityStore() {
        return BriaGraph.INSTANCE.getGuiVisibilityStore();
    }

    private AccountIcons getAccountIcons() {
        return BriaSipGraph.INSTANCE.getAccountIcons();
    }

    /**
     * The provider is updated before the undo check, so the positions it reports are current when
     * the success event reaches the screen.
     */
    private IAccountsChangeObserver mAccountsChangeObserver = new IAccountsChangeObserver() {
        @Override
        public void onAccountsChanged(AccountsChangeInfo info) {
            mDataProvider.onAccountsChanged(info);

            // The account kept for undo has been removed
            if( mUndoAccount != null &&
                info.hasRemovedAccounts() && info.getRemovedAccounts().get(0).getId() == mUndoAccount.getId()) {
                // Only the first entry of the removed list is compared with the undo account's id.
                // The message carries the account name and is shown by the screen in its undo bar.
                String msg = getString(R.string.tAccList_YouDeletedAccount, mUndoAccount.getStr(EAccountSetting.AccountName) );
                firePresenterEvent(Events.ACCOUNT_DELETE_SUCCESS, msg);
            }
        }
    };

    private IAccountsStateObserver mAccountsStateObserver = new IAccountsStateObserver() {

        @Override
        public void onStateChanged(@NonNull Account account, @NonNull ERegistrationState state) {
            // The provider handles every state change; the error checks below only add events on
            // top of that.
            mDataProvider.onStateChanged(account, state);

            // An enable failure sends a message built from the account's error and data, and the
            // screen shows it as a toast.
            if(account.hasError() && account.getError().getSource() == IAccountError.EAccountErrorSource.ActionEnable) {
                firePresenterEvent(AccountListPresenter.Events.ACCOUNT_ENABLE_FAILURE, account.getError().getMessage(getContext(), account.getData()));

                // Refresh the list item of the account that failed to enable
                int itemsCount = mDataProvider.getItemsCount();
                // The observer receives an Account, not a position, so the list is scanned for the
                // item whose id matches. For example, account id 7 at index 2 fires
                // ACCOUNTS_CHANGED with [2]. The scan stops at the first match, and no event fires
                // if the account is not listed.
                for (int index = 0; index < itemsCount ; index++) {
                    AccountListItemData item = mDataProvider.getItemAt(index);
                    if(item.id == account.getId()) {
                        firePresenterEvent(AccountListPresenter.Events.ACCOUNTS_CHANGED, new int[]{index});
                        break;
                    }
                }
            }

            // Checked separately from the enable case; one error has a single source, so at most
            // one of the two failure events fires.
            if(account.hasError() && account.getError().getSource() == IAccountError.EAccountErrorSource.ActionDelete) {
                firePresenterEvent(AccountListPresenter.Events.ACCOUNT_DELETE_FAILURE, account.getError().getMessage(getContext(), account.getData()));
            }

        }

        @Override
        public void onChannelStateChanged(@NonNull Account account, @NonNull AbstractRegistrationManager.RegistrationChannelId rcId, @NonNull IRegistrationChannelState state) {
            mDataProvider.onChannelStateChanged(account, rcId, state);
        }

    };

    @MainThread
    @Override
    public void onCreate() {
        super.onCreate();
        // The provider gets this presenter as its listener, so its add, change, remove, primary
        // and invalidate callbacks come back through the methods below.
        mDataProvider = new AccountListDataProvider(this, Accounts.get(getContext().getApplicationContext()), getSettings(), getMessageSync(), getCallLogSync(), getContext().getApplicationContext(), getAccountIcons());
        mAccounts = Accounts.get(getContext().getApplicationContext());
        // Both observers call into mDataProvider, so they are attached only after the provider
        // exists.
        mAccounts.attachChangeObserver(mAccountsChangeObserver);
        mAccounts.attachStateObserver(mAccountsStateObserver);
        mNetworkModule = BriaGraph.INSTANCE.getNetworkModule();

        // Any emission from message or call log sync state, from their error streams, or from the
        // message sync account-set stream reloads the whole provider with true. The empty error
        // handler swallows a stream error instead of letting RxJava raise it.
        syncDisposable = Observable.merge(stateEvents(), errorEvents(), getMessageSync().getAccountSetEvent())
                .subscribe(o -> mDataProvider.reload(true), e -> {
                });
    }

    @Override
    public void onAccountsAdded(@NonNull int[] positions) {
        // Positions are passed on unchanged; the screen uses them as adapter positions.
        firePresenterEvent(Events.ACCOUNTS_ADDED, positions);
    }

    @Override
    public void onAccountsChanged(@NonNull int[] positions) {
        firePresenterEvent(Events.ACCOUNTS_CHANGED, positions);
    }

    @Override
    public void onAccountsRemoved(@NonNull int[] positions) {
        firePresenterEvent(Events.ACCOUNTS_REMOVED, positions);
    }

    @Override
    public void onPrimariesChanged(@NonNull @Size(2) int[] positions) {
        // The annotation requires exactly two positions in this array.
        firePresenterEvent(Events.ACCOUNT_PRIMARY_CHANGED, positions);
    }

    @Override
    public void onListInvalidated() {
        firePresenterEvent(Events.ACCOUNTS_INVALIDATED);
    }

    private Observable<ERemoteSyncState> stateEvents() {
        // Message and call log sync states arrive as one stream; the subscriber in onCreate
        // ignores the values and only reloads.
        return Observable.merge(getMessageSync().getState(), getCallLogSync().getState());
    }

    private Observable<Pair<String, String>> errorEvents() {
        return Observable.merge(getMessageSync().getError(), getCallLogSync().getError());
    }

    @NonNull
    public AccountListDataProvider getDataProvider() {
        return mDataProvider;
    }

    /**
     * All five conditions must hold: a non-empty name, SIP type, more than one account in the
     * registry, not already primary, and enabled and Registered. A single registered account gives
     * false. An unknown position also gives false.
     */
    public boolean canSetAsPrimary(int pos) {
        Account acct = getAccountAt(pos);
        if(acct == null) {
            return false;
        }
        boolean hasName = !TextUtils.isEmpty(acct.getStr(EAccountSetting.AccountName));
        boolean accountIsSip = acct.getType() == EAccountType.Sip;
        boolean moreThanOneAccount = mAccounts.getAccounts().size() > 1;
        boolean accountIsPrimary = acct.equals(mAccounts.getPrimaryAccount());
        boolean accountIsEnabledAndRegistered = acct.isEnabled() && (acct.getState() == ERegistrationState.Registered);
        return hasName && accountIsSip && moreThanOneAccount && !accountIsPrimary && accountIsEnabledAndRegistered;
    }

    /**
     * Returns false only for a provisioned-template account while FeatureHideDeleteProvAccount is
     * on, or for an unknown position; every other account can be deleted.
     */
    public boolean canDeleteAccount(int pos) {
        Account acct = getAccountAt(pos);
        if(acct == null) {
            return false;
        }
        return !(acct.getEnum(EAccountSetting.TemplateType, EAccTemplateType.class) == EAccTemplateType.Provisioned && getSettings().getBool(ESetting.FeatureHideDeleteProvAccount));
    }

    public String getAccountDebugInfo(int pos) {
        Account acct = getAccountAt(pos);
        if(acct == null) {
            // An unknown position yields an empty string rather than null, so the dialog can still
            // set it as its message.
            return "";
        }
        return AccountsLog.getAccountInfo(acct, getContext());
    }

    /**
     * accountId is passed straight to IAccounts.getAccount, the same call that getAccountAt makes
     * with an item id, and not through the list position lookup.
     */
    public void setAccountEnabled(int accountId, boolean enabled) {
        // An id the registry does not know is ignored.
        Account acct = mAccounts.getAccount(accountId);
        if(acct != null) {
            if (enabled) {
                mAccounts.enableAccount(acct);
            } else {
                mAccounts.disableAccount(acct);
            }
        }
    }

    public void deleteAccount(int pos) {
        // The field is overwritten even when the position is unknown, which sets it to null and
        // drops any earlier pending undo. Success comes later through the change observer and
        // failure through the state observer.
        mUndoAccount = getAccountAt(pos);
        if(mUndoAccount != null) {
            mAccounts.deleteAccount(mUndoAccount);
        }
    }

    public void setPrimary(int pos) {
        Account acct = getAccountAt(pos);
        if(acct != null) {
            mAccounts.setPrimaryAccount(acct);
        }
    }

    /*
     * Clears saved instance of account to be deleted.
     */
    public void forgetUndoAccount() {
        mUndoAccount = null;
    }

    /**
     * Builds a new template that carries the original template's id, copies the saved settings
     * onto it and creates a new account from it. The undo state is cleared in every case, so a
     * second call does nothing.
     */
    public void revertUndoAccount() {
        if(mUndoAccount != null) {
            // Recreate the deleted account from its template and saved settings
            AccountTemplate template = new AccountTemplate( getAccountTemplate(mUndoAccount.getData()).getId(), getAccountTemplate(mUndoAccount.getData()) );

            // Each saved account setting overrides the template's value key by key, so the
            // recreated account gets its earlier values.
            for( Map.Entry<EAccountSetting, AbstractSettingValue> setting: mUndoAccount.getData().getAccountSettings().entrySet() ) {
                template.set(setting.getKey(), setting.getValue());
            }

            mAccounts.createAccount(template);
        }
        forgetUndoAccount();
    }


    @MainThread
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the pending undo first, then detaches the observers, destroys the provider and
        // disposes the sync subscription so no reload reaches the destroyed provider.
        forgetUndoAccount();
        mAccounts.detachStateObserver(mAccountsStateObserver);
        mAccounts.detachChangeObserver(mAccountsChangeObserver);
        mDataProvider.destroy();
        syncDisposable.dispose();
    }

    /**
     * Maps position to item, then item id to Account. It returns null when the position has no
     * item or the registry has no account with that id.
     */
    private Account getAccountAt(int pos) {
        AccountListItemData item = getDataProvider().getItemAt(pos);
        if (item != null) {
            return mAccounts.getAccount(item.id);
        } else {
            return null;
        }
    }

    /**
     * Details are shown unless the account's template hides the root account preference screen or
     * the account is hardwired. accountId is passed to IAccounts.getAccount; the screen passes
     * an item id here.
     */
    public boolean showAccountDetails(int accountId) {
        Account account = mAccounts.getAccount(accountId);
        if (account != null) {
            // A missing visibility entry comes back as null, which is not Hidden, so details stay
            // available.
            EGuiVisibility guiVis = getAccountTemplate(account.getData()).getVisibilities().get(EGuiElement.RootAccountPrefScreen);
            if (guiVis != EGuiVisibility.Hidden) {
                if (!account.getBool(EAccountSetting.Hardwired)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean shouldShowAddButton() {
        // The same rule applies to the add button: it is hidden only when its entry is explicitly
        // Hidden.
        return getGuiVisibilityStore().getGuiVisibilities().get(EGuiElement.AddAccountButton) != EGuiVisibility.Hidden;
    }

    private AccountTemplate getAccountTemplate(AccountData data) {
        // The template is resolved from the settings on each call; nothing is cached here.
        return Settings.get(getContext()).getAccountTemplatesProvider().getAccountTemplate(data);
    }

    /**
     * ACCOUNTS_ADDED, ACCOUNTS_REMOVED, ACCOUNTS_CHANGED and ACCOUNT_PRIMARY_CHANGED carry int[]
     * positions. ACCOUNTS_INVALIDATED carries no data. ACCOUNT_DELETE_SUCCESS,
     * ACCOUNT_DELETE_FAILURE and ACCOUNT_ENABLE_FAILURE carry a String message.
     */
    public enum Events implements IPresenterEventTypeEnum {
        ACCOUNTS_ADDED,
        ACCOUNTS_REMOVED,
        ACCOUNTS_CHANGED,
        ACCOUNT_PRIMARY_CHANGED,
        ACCOUNTS_INVALIDATED,
        ACCOUNT_DELETE_SUCCESS,
        ACCOUNT_DELETE_FAILURE,
        ACCOUNT_ENABLE_FAILURE,
    }
}
