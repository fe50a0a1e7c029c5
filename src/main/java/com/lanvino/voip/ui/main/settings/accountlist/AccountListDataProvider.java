/*
 * Keeps the rows of the accounts list, one AccountListItemData per account built from IAccounts
 * and settings, and tells a listener which positions changed. reload rebuilds every row.
 * onAccountsChanged applies updates, removals, additions and then a primary change in that order,
 * after dropping temporary accounts. The registration callbacks refresh a single row in place.
 * Every read or change of mListItems after construction happens under mListItemsSyncObj, while the
 * listener is called outside the lock through a local copy of mListener. destroy nulls the
 * collaborators, after which onAccountsChanged returns early.
 */
package com.lanvino.voip.ui.main.settings.accountlist;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.core.IAccountError;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver;
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelError;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.remotesync.callhistory.RemoteSyncCallLogModule;
import com.lanvino.common.controller.remotesync.messaging.RemoteSyncMessagesModule;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.AccountListItemData;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.accounts.AccountIcons;

import io.reactivex.Observable;
import io.reactivex.functions.Predicate;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AccountListDataProvider implements ISimpleDataProvider<AccountListItemData>, IAccountsChangeObserver, IAccountsStateObserver {
    private static final String TAG = "AccountListDataProvider";

    /**
     * Held weakly so the provider does not keep the Context alive; getErrorMessage returns null
     * once it is gone.
     */
    private WeakReference<Context> mContextRef;

    /**
     * Guards mListItems only; listener calls are made after releasing it.
     */
    private final Object mListItemsSyncObj = new Object();

    private IAccounts               mAccounts;
    private ISettingsReader<ESetting> mSettingsC;
    private RemoteSyncMessagesModule mMessageSync;
    private RemoteSyncCallLogModule mCallLogSync;

    private IAccountListProviderListener mListener;
    @NonNull
    private final AccountIcons mAccountIcons;
    /**
     * Rows follow the order of mAccounts.getAccounts() at the last reload, and later additions are
     * appended at the end.
     */
    private List<AccountListItemData> mListItems;

    public AccountListDataProvider(@NonNull IAccountListProviderListener listener,
                                   @NonNull IAccounts accounts, @NonNull ISettingsReader<ESetting> settings,
                                   @NonNull RemoteSyncMessagesModule messageSync, @NonNull RemoteSyncCallLogModule callLogSync,
                                   Context context, @NonNull AccountIcons pAccountIcons) {
        mContextRef = new WeakReference<>(context);
        mAccounts = accounts;
        mSettingsC = settings;
        mMessageSync = messageSync;
        mCallLogSync = callLogSync;
        mListener = listener;
        mAccountIcons = pAccountIcons;

        mListItems = new ArrayList<>();
        // Fills the rows without notifying the listener, so the first read already sees every
        // account.
        reload(false);
    }

    @Override
    public int getItemsCount() {
        synchronized (mListItemsSyncObj) {
            return mListItems.size();
        }
    }

    @Override
    public AccountListItemData getItemAt(int index) {
        synchronized (mListItemsSyncObj) {
            // An index at or past the end yields null rather than an exception.
            return mListItems != null && index < mListItems.size() ? mListItems.get(index) : null;
        }
    }

    @Override
    public void onAccountsChanged(final AccountsChangeInfo changes) {
        if (mAccounts == null) {
            Log.w(TAG, "onAccountsChanged - already destroyed.");
            return;
        }
        // Filtering out temporary accounts
        Predicate<Account> pred = account -> account != null && !account.isTemporary();
        // fromIterable with no scheduler runs on the calling thread, so blockingGet returns the
        // filtered list synchronously.
        List<Account> updateAccounts = Observable.fromIterable(changes.getUpdatedAccounts()).filter(pred).toList().blockingGet();
        List<Account> removeAccounts = Observable.fromIterable(changes.getRemovedAccounts()).filter(pred).toList().blockingGet();
        List<Account> addAccounts = Observable.fromIterable(changes.getAddedAccounts()).filter(pred).toList().blockingGet();
        if (updateAccounts != null && !updateAccounts.isEmpty()) {
            List<AccountListItemData> dataList = new ArrayList<>();
            convertList(updateAccounts, dataList);

            int[] indices;
            synchronized (mListItemsSyncObj) {
                // Fresh items are matched through List.indexOf, that is by
                // AccountListItemData.equals, and -1 is returned where no row matches. Example:
                // updated accounts sitting in rows 2 and 0 give [2, 0], and row 2 is replaced by
                // dataList[0].
                indices = getItemIndices(dataList, mListItems);

                for (int i = 0; i < indices.length; i++) {
                    mListItems.set(indices[i], dataList.get(i));
                }
            }

            IAccountListProviderListener listener = mListener;
            if (listener != null) {
                listener.onAccountsChanged(indices);
            }
            Log.d(TAG, "Handled changed accounts, size: " + indices.length);
        }

        if (removeAccounts != null && !removeAccounts.isEmpty()) {
            List<AccountListItemData> dataList = new ArrayList<>();
            convertList(removeAccounts, dataList);

            int[] indices;
            synchronized (mListItemsSyncObj) {
                // Positions are taken, and the listener told, while the rows still exist, so they
                // refer to the list before removal. Example: rows [A, B, C] with B removed give
                // [1], and only then does the list become [A, C].
                indices = getItemIndices(dataList, mListItems);
            }
            IAccountListProviderListener listener = mListener;
            if (listener != null) {
                listener.onAccountsRemoved(indices);
            }

            synchronized (mListItemsSyncObj) {
                // removeAll also relies on equals to drop the old row objects that match the fresh
                // ones.
                mListItems.removeAll(dataList);
            }

            Log.d(TAG, "Handled removed accounts, size: " + indices.length);
        }

        if (addAccounts != null && !addAccounts.isEmpty()) {
            List<AccountListItemData> dataList = new ArrayList<>();
            convertList(addAccounts, dataList);

            int[] indices;
            synchronized (mListItemsSyncObj) {
                // Appended before the lookup, so positions are after the existing rows. Example: 3
                // rows plus 2 added give [3, 4].
                mListItems.addAll(dataList);
                indices = getItemIndices(dataList, mListItems);
            }

            IAccountListProviderListener listener = mListener;
            if (listener != null) {
                listener.onAccountsAdded(indices);
            }

            Log.d(TAG, "Handled added accounts, size: " + indices.length);
        }

        // The local primary is the first row whose isPrimary flag is set, which may already have
        // been refreshed by the update step above; the module primary comes from IAccounts.
        Account localPrimary = getLocalPrimaryAccount();
        Account modulePrimary = mAccounts.getPrimaryAccount();
        if (changes.isPrimaryAccountChanged()) {
            // -1 stands for no primary on either side.
            int newPrimaryId = modulePrimary == null ? -1 : modulePrimary.getId();
            int oldPrimaryId = localPrimary == null ? -1 : localPrimary.getId();

            int[] indices;
            List<AccountListItemData> dataList = new ArrayList<>();
            synchronized (mListItemsSyncObj) {
                for (int i = 0; i < mListItems.size(); i++) {
                    AccountListItemData data = mListItems.get(i);
                    // Every row's flag is recomputed, so only rows with the new primary id stay
                    // marked. Rows for the old and new primary are collected. Example: old id 4 in
                    // row 0 and new id 9 in row 2 give [0, 2]; the same id on both sides gives one
                    // index, and ids with no row give none.
                    data.isPrimary = data.id == newPrimaryId;

                    if (data.id == oldPrimaryId || data.id == newPrimaryId) {
                        dataList.add(data);
                    }
                }

                indices = getItemIndices(dataList, mListItems);
            }

            IAccountListProviderListener listener = mListener;
            if (listener != null) {
                listener.onPrimariesChanged(indices);
            }
            Log.d(TAG, "Handled primary account change, size: " + indices.length);
        }
    }

    @Override
    public void onStateChanged(@NonNull Account account, @NonNull ERegistrationState state) {
        onAccountStatusChanged(account);
    }

    @Override
    public void onChannelStateChanged(@NonNull Account account, @NonNull AbstractRegistrationManager.RegistrationChannelId channelId, @NonNull IRegistrationChannelState state) {
        onAccountStatusChanged(account);
    }

    /**
     * Refreshes the matching row object in place, so indexOf finds it again. An account with no
     * row, such as a filtered temporary one, yields an empty array that is still passed to the
     * listener.
     */
    public void onAccountStatusChanged(Account account) {
        List<AccountListItemData> dataList = new ArrayList<>();

        int[] indices;
        synchronized (mListItemsSyncObj) {
            for (int i = 0; i < mListItems.size(); i++) {
                AccountListItemData data = mListItems.get(i);
                if (data.id == account.getId()) {
                    updateListItem(data, account);
                    dataList.add(data);
                    break;
                }
            }
            indices = getItemIndices(dataList, mListItems);
        }
        IAccountListProviderListener listener = mListener;
        if (listener != null) {
            listener.onAccountsChanged(indices);
        }
    }

    //------------------------------------------------------------------------------
    //------------------------------Private------------------------------

    private void convertList(@NonNull List<Account> source, @NonNull List<AccountListItemData> target) {
        for (int i = 0; i < source.size(); i++) {
            // Placeholder values; updateListItem overwrites every field.
            AccountListItemData data = new AccountListItemData(-1, "", null, null, false, false, false, -1, -1, -1);
            updateListItem(data, source.get(i));
            target.add(data);
        }
    }

    /**
     * Hardwired accounts are marked not switchable, and isPrimary is asked of IAccounts, not taken
     * from the old row.
     */
    private void updateListItem(@NonNull AccountListItemData data, @NonNull Account source) {
        data.id = source.getId();
        data.name = source.getStr(EAccountSetting.AccountName);
        data.info = getAccountInfo(source);
        data.isPrimary = mAccounts.isPrimaryAccount(source);
        data.isSwitchable = !source.getBool(EAccountSetting.Hardwired);
        data.isSwitchedOn = source.getBool(EAccountSetting.Enabled);
        data.mainIcon = mAccountIcons.getAccountIcon(source);
        data.gcmIcon = mAccountIcons.getPushIcon(source, false);
        data.syncIcon = getSyncIcon(source);
        data.error = getErrorMessage(source);
    }

    /**
     * The result runs parallel to targetItems, each entry being that item's position in allItems
     * or -1.
     */
    private int[] getItemIndices(List<AccountListItemData> targetItems, List<AccountListItemData> allItems) {
        int[] indices = new int[targetItems.size()];
        for (int i = 0; i < targetItems.size(); i++) {
            indices[i] = allItems.indexOf(targetItems.get(i));
        }
        return indices;
    }

    @Nullable
    private Account getLocalPrimaryAccount() {
        for (int i = 0; i < getItemsCount(); i++) {
            AccountListItemData item = getItemAt(i);
            if (item != null && item.isPrimary)
                return mAccounts.getAccount(item.id);
        }
        return null;
    }

    @Nullable
    private String getAccountInfo(@NonNull Account pAccount) {
        String userName = pAccount.getStr(EAccountSetting.UserName);
        String domain = pAccount.getStr(EAccountSetting.Domain);
        String acctName = pAccount.getStr(EAccountSetting.AccountName);
        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(domain)) {
            if (mSettingsC.getBool(ESetting.ShowUriDomain)) {
                return userName + "@" + domain;
            } else {
                if (TextUtils.equals(userName, acctName)) {
                    return null;
                } else {
                    return userName;
                }
            }
        }
        return null;
    }

    @Nullable
    private String getErrorMessage(@NonNull Account pAccount) {
        if (!pAccount.isEnabled()) {
            return null;
        }
        if (mContextRef.get() == null) {
            Log.e(TAG, "getErrorMessage - context is null");
            return null;
        }
        if (pAccount.getType() == EAccountType.Sip) {
            List<IAccountError> errors = pAccount.getAllErrors();

            if (errors.isEmpty())
                return null;

            StringBuilder message = new StringBuilder();

            for (IAccountError error : errors) {
                if (message.length() > 0) {
                    message.append('\n');
                }

                if (error instanceof IRegistrationChannelError) {
                    final ERegistrationChannel channelId = ((IRegistrationChannelError) error).getChannel();

                    message.append(getChannelDisplayName(channelId));
                    message.append(": ");

                    message.append(error.getMessage(mContextRef.get(), pAccount.getData()));

                    if (channelId == ERegistrationChannel.PublicPush && error.getCode() != -1) {
                        message.append(" [");
                        message.append(error.getCode());
                        message.append("]");
                    }
                } else {
                    message.append(error.getMessage(mContextRef.get(), pAccount.getData()));
                }
            }
            return message.toString();
        }
        ERegistrationState state = pAccount.getState();
        switch (state) {
            case Unregistered:
            case RegistrationFailed:
                if (pAccount.getError() != null)
                    return pAccount.getError().getMessage(mContextRef.get(), pAccount.getData());
                break;
        }

        return null;
    }

    /**
     * Several channels share one label, and any channel not listed gives an empty string.
     */
    private String getChannelDisplayName(ERegistrationChannel channel) {
        switch (channel) {
            case Sip:
                return "SIP";

            case PublicPush:
            case LegacyPush:
            case XmppPush:
                return "Push";

            case Xmpp:
                return "XMPP";

            case StrettoTunnel:
            case XmppProxy:
                return "Tunnel";

            case RemoteSync:
                return "Sync";
        }

        return "";
    }

    @DrawableRes
    private int getSyncIcon(@NonNull Account pAccount) {
        if (!mSettingsC.getBool(ESetting.FeatureRemoteSync)) {
            return R.drawable.transparent;
        }

        if (pAccount.getType() == EAccountType.Sip && !mSettingsC.getBool(ESetting.UseCallHistoryStrettoSync)) {
            return R.drawable.transparent;
        }

        if ((pAccount.getType() == EAccountType.SmsApi || pAccount.getType() == EAccountType.Xmpp) &&
                !pAccount.getBool(EAccountSetting.RemoteSyncEnabled)) {
            return R.drawable.transparent;
        }
        if (!pAccount.isEnabled()) {
            return R.drawable.im_sync_status_disabled;
        }

        boolean syncStarted = pAccount.getType() == EAccountType.Sip ? mCallLogSync.isConnected(pAccount) : mMessageSync.isConnected(pAccount);
        return syncStarted ? R.drawable.im_sync_status_registred : R.drawable.im_sync_status_notregistred;
    }

    /**
     * Does nothing here; destroy still calls it.
     */
    @Override
    public void clean() {

    }

    //------------------------------------------------------------------------------
    //------------------------------Public------------------------------

    public void setListener(@Nullable IAccountListProviderListener pListener) {
        // Passing null stops all notifications, because each caller checks its local copy first.
        mListener = pListener;
    }

    public void reload(boolean pNotifyListener) {
        // Rebuilds every row from scratch under the lock; the constructor passes false so no
        // listener call happens during construction.
        synchronized (mListItemsSyncObj) {
            mListItems.clear();
            convertList(mAccounts.getAccounts(), mListItems);
        }
        IAccountListProviderListener listener = mListener;
        if (pNotifyListener && listener != null) {
            listener.onListInvalidated();
        }
    }

    public void destroy() {
        // After this, onAccountsChanged logs a warning and returns.
        mListener = null;
        mAccounts = null;
        mSettingsC = null;
        mMessageSync = null;
        mCallLogSync = null;

        clean();

        synchronized (mListItemsSyncObj) {
            mListItems.clear();
        }
    }

    //------------------------------------------------------------------------------
    //------------------------------IAccountListProviderListener------------------------------

    public interface IAccountListProviderListener {
        /**
         * Sent only by reload when asked to notify.
         */
        void onListInvalidated();

        /**
         * Positions refer to the list before the rows are removed.
         */
        void onAccountsRemoved(@NonNull int[] positions);

        /**
         * Positions refer to the list after the rows are appended.
         */
        void onAccountsAdded(@NonNull int[] positions);

        void onAccountsChanged(@NonNull int[] positions);

        /**
         * Carries the rows of the old and new primary, which can be fewer than two when they
         * coincide or have no row.
         */
        void onPrimariesChanged(@NonNull @Size(2) int[] positions);
    }
}
