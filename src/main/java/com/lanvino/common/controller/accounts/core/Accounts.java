/*
 * Keeps one process-wide registry of SIP accounts: persisted accounts held by an AccountsStorage
 * plus in-memory temporary accounts, and drives each account's registration manager through
 * create, update, enable, disable, delete, app background/foreground and shutdown events. Callers
 * obtain it with get(), then call initRegistration() once a SIP phone exists; only after that are
 * new or reloaded accounts handed to registration. Changes reach it from public API calls, from
 * settings changes read back through the storage, from per-account callbacks in mAccountObserver
 * and from push messages. It forwards them to change observers on the main thread and to state
 * observers. prepareShutdown() and the channel-state callback together wait until every
 * registration manager reports it is ready, then notify the listener and destroy the instance.
 */
package com.lanvino.common.controller.accounts.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter;
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilterWithTemporaryAccounts;
import com.lanvino.common.controller.accounts.core.mwi.IMwi;
import com.lanvino.common.controller.accounts.core.mwi.Mwi;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.accounts.core.registration.channels.RegistrationChannelFactory;
import com.lanvino.common.controller.accounts.core.utils.AccountsLog;
import com.lanvino.common.controller.push_old.PushMessageHelper;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.AccountTemplate;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.PushMessageDispatcher;
import com.lanvino.common.modules.android.BackgroundOrForegroundObservable;
import com.lanvino.common.modules.android.BackgroundOrForegroundState;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.internal.SetUtils;
import com.rendator.sdk.android.SipPhoneAndroid;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Every operation that touches both lists uses getAllAccounts, so temporary accounts receive the
 * same lifecycle calls as stored ones even though they are never written to settings.
 */
public final class Accounts implements IAccounts
{
    private final static String TAG = "Accounts";
    private final static boolean VERBOSE_LOGGING = true;

    /**
     * Guards creation and clearing of the singleton so get() and destroy() do not race on
     * Instance.
     */
    private static final Object InitializerLock = new Object();
    private static Accounts Instance;

    /**
     * Only the application context is kept, and only weakly, so the singleton does not hold an
     * activity alive; calls that dereference it assume the application is still running.
     */
    private WeakReference<Context> mContextRef;
    private WeakReference<SipPhoneAndroid> mSipPhoneAndroidRef;
    private WeakReference<ILicenseChecker> mLicenseCheckerRef;
    private AccountsStorage mStorage;
    private AccountsStateObservers mStateObservers;
    private AccountsChangeObservers mChangeObservers;

    private Mwi mMwi;

    /**
     * Temporary accounts get ids counting down from Integer.MAX_VALUE (see
     * createTemporaryAccount), which keeps them above the storage id range that getAccount(int)
     * checks first.
     */
    private List<Account> mTemporaryAccounts; //Not stored to Settings
    private Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while a shutdown requested by prepareShutdown is still waiting for
     * registration managers; cleared after the listener is called in onChannelStateChanged.
     */
    private IAccountsShutdownReadyListener mShutdownReadyListener;
    /**
     * Passed to each account's initRegistration so newly created accounts start in the current app
     * visibility state; updated by the background/foreground subscription.
     */
    private boolean mIsAppInBackground;
    private Disposable mPushMessageDisposable;
    private Disposable mTokenFetchDisposable;

    /**
     * The context from the first call builds the instance; contexts passed later are ignored until
     * destroy() clears Instance, after which the next call creates a fresh object.
     */
    public static IAccounts get(@NonNull Context context)
    {
        if (Instance == null)
        {
            synchronized (InitializerLock)
            {
                // Checked a second time under the lock because another thread may have created the
                // instance between the unlocked check and acquiring the lock.
                if (Instance == null)
                    Instance = new Accounts(context);
            }
        }
        return Instance;
    }

    /**
     * mAccountObserver and mSettingsObserver are field initializers, so they already exist when
     * this body runs and can be registered here.
     */
    private Accounts(@NonNull Context context)
    {
        AccountsLog.d(TAG, "ctor [start]");

        // Storage, Mwi and settings use the passed context directly; only the stored reference is
        // reduced to the application context.
        mContextRef = new WeakReference<>(context.getApplicationContext());

        mStorage = new AccountsStorage(Settings.get(context), context, () -> true);
        mTemporaryAccounts = new ArrayList<>();

        mStateObservers = new AccountsStateObservers();
        mChangeObservers = new AccountsChangeObservers();

        mMwi = new Mwi(context, mStorage);
        // Mwi registers as a change observer so it hears about added, removed and updated
        // accounts; destroy() detaches it before destroying it.
        mChangeObservers.attachObserver(mMwi);

        // Listens to the union of per-account settings and the registration channels' global
        // settings, so mSettingsObserver runs for either kind of change.
        Settings.get(context).attachWeakObserver(mSettingsObserver, SetUtils.union(mStorage.getAccountSettings(), RegistrationChannelFactory.getGlobalSettings()));

        // Starts fetching a push token right away if none is stored yet, so one is likely saved
        // before accounts register.
        fetchPushToken();

        // Visibility changes are delivered on the main thread and fan out to every account's
        // registration manager; the disposable is released in destroy().
        mBackgroundOrForegroundObservableDisposable = BackgroundOrForegroundObservable.INSTANCE.getObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(state -> {
                    if (state == BackgroundOrForegroundState.Background) {
                        onAppInBackground();
                    } else {
                        onAppInForeground();
                    }
                }, e -> {
                    // An error from the visibility stream is rethrown rather than swallowed, so it
                    // surfaces as a crash instead of silently stopping background tracking.
                    throw new RuntimeException(e);
                });

        AccountsLog.d(TAG, "ctor [end]");
    }

    /**
     * Must be called once the SIP phone exists; until then mSipPhoneAndroidRef is null and
     * createAccount, createTemporaryAccount and the settings observer skip registration for new
     * accounts, which this loop then picks up.
     */
    @SuppressLint("RxSubscribeOnError")
    public void initRegistration(@NonNull SipPhoneAndroid sipPhone, @NonNull ILicenseChecker licenseChecker, boolean isAppInBackground)
    {
        AccountsLog.d(TAG, "initRegistration [start]");

        mSipPhoneAndroidRef = new WeakReference<>(sipPhone);
        mLicenseCheckerRef = new WeakReference<>(licenseChecker);

        // Storage receives the checker too, presumably because which accounts it reads depends on
        // licensing; the reread below relies on that.
        mStorage.setLicenseChecker(licenseChecker);

        mIsAppInBackground = isAppInBackground;

        // If app is not licensed, read accounts again.
        if(!mLicenseCheckerRef.get().isLicensed())
        {
            // Any accounts added or removed by the reread are reported to change observers before
            // registration starts.
            AccountsChangeInfo changes = mStorage.readAccounts();
            if(changes.hasChanges())
            {
                fireOnAccountsChanged(changes);
            }
        }

        // Every account, stored and temporary, gets its registration wired to the phone and
        // mAccountObserver before onCreate, so callbacks from the manager already have a target.
        for(Account account : getAllAccounts())
        {
            account.initRegistration(sipPhone, mAccountObserver, mIsAppInBackground);
            account.getRegistrationManager().onCreate();
        }

        // Push messages are processed on a new thread, so processPushMessage runs off the main
        // thread and calls registration managers from there.
        mPushMessageDisposable = PushMessageDispatcher.INSTANCE.getObservable()
                .observeOn(Schedulers.newThread())
                .subscribe(this::processPushMessage);

        AccountsLog.d(TAG, "initRegistration [end]");
    }

    /**
     * Clears the singleton first so a later get() builds a new instance, then unregisters push,
     * Mwi and settings listeners.
     */
    public void destroy()
    {
        AccountsLog.d(TAG, "destroy [start]");

        // Only clears Instance if it still points here, so destroying an older instance cannot
        // discard a newer one.
        synchronized (InitializerLock)
        {
            if (Instance == this)
                Instance = null;
        }

        if(mPushMessageDisposable != null && !mPushMessageDisposable.isDisposed())
        {
            mPushMessageDisposable.dispose();
        }

        mChangeObservers.detachObserver(mMwi);
        mMwi.destroy();

        Settings.get(mContextRef.get()).detachObserver(mSettingsObserver);

        // If registrations are still active, each manager is asked to shut down; that is
        // asynchronous, and the readiness check in onChannelStateChanged does not run again for
        // this instance unless prepareShutdown set a listener.
        if(!isReadyToShutdown())
        {
            for(Account account : getAllAccounts())
            {
                if(account.getRegistrationManager() != null)
                    account.getRegistrationManager().onShutdown();
            }
        }

        if (mBackgroundOrForegroundObservableDisposable != null) {
            mBackgroundOrForegroundObservableDisposable.dispose();
        }

        AccountsLog.d(TAG, "destroy [end]");
    }

    /**
     * Runs on the main thread from the visibility subscription; the flag is set before the loop so
     * accounts created later start in the same state.
     */
    private void onAppInBackground()
    {
        mIsAppInBackground = true;
        for(Account account : getAllAccounts())
        {
            if(account.getRegistrationManager() != null)
                account.getRegistrationManager().onAppInBackground();
        }
    }

    private void onAppInForeground()
    {
        mIsAppInBackground = false;
        for(Account account : getAllAccounts())
        {
            if(account.getRegistrationManager() != null)
                account.getRegistrationManager().onAppInForeground();
        }
    }

    /**
     * When the setting is on, a message is routed by its accountUUID to the first enabled SIP
     * account whose PushAccountUUID matches; otherwise only "gcmInvite" events are delivered, to
     * every enabled SIP account.
     */
    private void processPushMessage(Bundle data)
    {
        if(VERBOSE_LOGGING)
        {
            AccountsLog.d(TAG, "processPushMessage - contents: " + data.toString());
        }
        // Runs on the push thread and reads settings through the weakly held context.
        if(Settings.get(mContextRef.get()).getBool(ESetting.PushAccountsManagedByClient))
        {
            String uuid = data.getString("accountUUID");
            if(!TextUtils.isEmpty(uuid))
            {
                final String event = data.getString("event");
                for(Account a: getAllAccounts(AccountsFilter.ENABLED_SIP))
                {
                    // A "tunnelTest" event only matches temporary accounts; any other event
                    // matches stored or temporary accounts. For example, event "tunnelTest" with a
                    // matching stored account is skipped and the search continues.
                    if(uuid.equals(a.getStr(EAccountSetting.PushAccountUUID)) && !("tunnelTest".equals(event) && !a.isTemporary()))
                    {
                        a.getRegistrationManager().onPushMessage(data);
                        return;
                    }
                }
                // Reached when no enabled SIP account has the UUID, including the case where the
                // only match was a stored account receiving "tunnelTest".
                AccountsLog.w(TAG, "processPushMessage - account not found for UUID: " + uuid);
            }
            else
            {
                AccountsLog.w(TAG, "processPushMessage - account UUID not present in push message data");
            }
        }
        else {
            // Without client-managed push, messages carry no account routing, so an invite is
            // offered to every enabled SIP account.
            final String event = data.getString("event");
            if(event != null && "gcmInvite".equals(event)) {
                for(Account a: getAllAccounts(AccountsFilter.ENABLED_SIP))
                    a.getRegistrationManager().onPushMessage(data);
            }
        }
    }

    /**
     * Appends the temporary accounts to whatever list storage returns, so stored accounts come
     * first and temporaries last.
     */
    private List<Account> getAllAccounts()
    {
        List<Account> all = mStorage.getAccounts();
        all.addAll(mTemporaryAccounts);
        return all;
    }

    /**
     * Storage applies the filter to its own accounts; temporaries are filtered here one by one and
     * appended after them.
     */
    private List<Account> getAllAccounts(IAccountsFilter filter)
    {
        List<Account> all = mStorage.getAccounts(filter);
        for(Account a: mTemporaryAccounts)
            if(filter.pass(a))
                all.add(a);
        return all;
    }

    /**
     * Posts to the main looper, so state observers are called later on the main thread regardless
     * of which thread reported the state.
     */
    private void fireOnStateChanged(Account account, ERegistrationState newState)
    {
        try
        {
            mMainThreadHandler.post(() -> mStateObservers.onStateChanged(account, newState));
        }
        catch(Exception e)
        {
            AccountsLog.logAccountInfo(TAG, account, mContextRef.get());
            AccountsLog.e(TAG, "Fatal exception in onStateChanged observer - account: " + account.getStr(EAccountSetting.AccountName) + ", state: " + newState.name(), e);
            throw e;
        }
    }

    /**
     * Unlike the other two notifiers, this one calls channel-state observers directly on the
     * caller's thread before returning.
     */
    private void fireOnChannelStateChanged(Account account, AbstractRegistrationManager.RegistrationChannelId channelId, IRegistrationChannelState newState)
    {
        try
        {
            mStateObservers.onChannelStateChanged(account, channelId, newState);
        }
        catch(Exception e)
        {
            AccountsLog.e(TAG, "Fatal exception in onChannelStateChanged observer - account: " + account.getStr(EAccountSetting.AccountName) +
                ", channel: " + channelId.toString() + ", state: " + newState.getName(), e);
            AccountsLog.logAccountInfo(TAG, account, mContextRef.get());
            throw e;
        }
    }

    /**
     * Changes are logged up front and observers get the same AccountsChangeInfo object later on
     * the main thread, so callers must not reuse or modify it after firing.
     */
    private void fireOnAccountsChanged(AccountsChangeInfo changeInfo)
    {
        changeInfo.logChanges();
        try
        {
            mMainThreadHandler.post(() -> mChangeObservers.onAccountsChanged(changeInfo));
        }
        catch(Exception e)
        {
            AccountsLog.e(TAG, "Fatal exception in onAccountsChanged observer", e);
            changeInfo.logChanges();
            for(Account account : getAccounts())
                AccountsLog.logAccountInfo(TAG, account, mContextRef.get());
            throw e;
        }
    }

    /**
     * Ids below the storage maximum are looked up in storage only; higher ids are searched among
     * temporaries. For example, Integer.MAX_VALUE finds the first temporary account created.
     */
    @Override
    @Nullable
    public Account getAccount(int accountId)
    {
        // An id inside the storage range never reaches the temporary list, even if storage has no
        // account with that id.
        if (accountId < mStorage.getMaxAccounts())
        {
            return mStorage.getAccount(accountId);
        }
        else
        {
            for (Account a: mTemporaryAccounts)
                if (a.getId() == accountId)
                    return a;
        }
        return null;
    }

    /**
     * Storage wins; temporaries are only searched when no stored account has this identifier.
     */
    @Override
    @Nullable
    public Account getAccount(String accountIdentifier)
    {
        Account a = mStorage.getAccount(accountIdentifier);
        if (a == null)
            for (Account tmpA: mTemporaryAccounts)
                if (tmpA.getIdentifier().equals(accountIdentifier))
                    return tmpA;
        return a;
    }

    @Override
    @Deprecated
    @Nullable
    public Account getAccountByNickname(String name)
    {
        Account a = mStorage.getAccountByNickname(name);
        if (a == null)
            for (Account tmpA: mTemporaryAccounts)
                if (tmpA.getNickname().equals(name))
                    return tmpA;
        return a;
    }

    @Override
    @Nullable
    public Account getPrimaryAccount()
    {
        return mStorage.getPrimaryAccount();
    }

    /**
     * Compared by id, so a different Account object for the primary account still counts as
     * primary.
     */
    @Override
    public boolean isPrimaryAccount(@NonNull Account account)
    {
        return mStorage.getPrimaryAccount() != null && account.getId() == mStorage.getPrimaryAccount().getId();
    }

    @Override
    public void setPrimaryAccount(@NonNull Account account)
    {
        if (account.isTemporary())
        {
            AccountsLog.e(TAG, "setPrimaryAccount() - temporary account can't be set as primary.");
            return;
        }

        if(Settings.get(mContextRef.get()).getBool(ESetting.FeatureDisableChangeDefaultAccount))
        {
            AccountsLog.e(TAG, "setPrimaryAccount() - changing of primary account is disabled.");
            return;
        }

        // The old primary is compared by reference after setting, so observers are notified only
        // when storage actually changed which object is primary.
        Account primaryAccountOld = mStorage.getPrimaryAccount();
        mStorage.setPrimaryAccount(account);
        if(mStorage.getPrimaryAccount() != primaryAccountOld)
        {
            AccountsChangeInfo changes = new AccountsChangeInfo();
            changes.primaryAccountChanged = true;
            fireOnAccountsChanged(changes);
        }
    }

    @Override
    @NonNull
    public List<Account> getAccounts()
    {
        return mStorage.getAccounts();
    }

    @Override
    @NonNull
    public List<Account> getAccounts(@NonNull IAccountsFilter filter)
    {
        // Only filters that implement the temporary-accounts interface see temporary accounts; all
        // others, and the unfiltered getAccounts(), return stored accounts only.
        if (filter instanceof IAccountsFilterWithTemporaryAccounts)
            return getAllAccounts(filter);
        return mStorage.getAccounts(filter);
    }

    /**
     * Returns the first account in the list order getAccounts(filter) produces, or null when none
     * passes.
     */
    @Override
    public Account getAccount(@NonNull IAccountsFilter filter)
    {
        List<Account> accounts = getAccounts(filter);
        if(accounts.isEmpty())
            return null;
        return accounts.get(0);
    }

    @Override
    @NonNull
    public CreateAccountResult createAccount(@NonNull AccountTemplate template)
    {
        // The result is built from the first added account even when an error is present, so
        // storage is expected to put an entry in addedAccounts in that case too.
        AccountsChangeInfo changes = mStorage.createAccount(template);
        // Registration only starts if initRegistration has already stored a phone; otherwise the
        // account is registered by the loop in initRegistration.
        CreateAccountResult result = new CreateAccountResult(changes.addedAccounts.get(0), changes.error);

        if(!changes.hasError())
        {
            Account account = changes.addedAccounts.get(0);
            if(mSipPhoneAndroidRef != null)
            {
                account.initRegistration(mSipPhoneAndroidRef.get(), mAccountObserver, mIsAppInBackground);
                account.getRegistrationManager().onCreate();
            }

            fireOnAccountsChanged(changes);
        }

        return result;
    }

    @Override
    @NonNull
    public CreateAccountResult createTemporaryAccount(@NonNull AccountTemplate template) {
        AccountsChangeInfo changes = new AccountsChangeInfo();
        // Picks one below the lowest existing temporary id. Tracing it: no temporaries gives
        // MAX_VALUE; with MAX_VALUE and MAX_VALUE-1 present the result is MAX_VALUE-2. Deleted ids
        // are reused only if they fall below the current minimum.
        int id = Integer.MAX_VALUE;
        for (Account tmp: mTemporaryAccounts)
            if (id >= tmp.getId())
                id = tmp.getId() - 1;
        // The account is added to the list before registration starts, so lookups by id or
        // identifier find it from inside the manager's callbacks.
        Account newAcc = new Account(mContextRef.get(), template);
        newAcc.getData().set(EAccountSetting.Id, id);
        mTemporaryAccounts.add(newAcc);

        // The change set is freshly created with nothing set, so this branch always runs for
        // temporary accounts.
        if(!changes.hasError())
        {
            Account account = newAcc;
            if(mSipPhoneAndroidRef != null)
            {
                account.initRegistration(mSipPhoneAndroidRef.get(), mAccountObserver, mIsAppInBackground);
                account.getRegistrationManager().onCreate();
            }
            changes.addedAccounts.add(account);
            fireOnAccountsChanged(changes);
        }
        return new CreateAccountResult(newAcc, changes.error);
    }


    @Override
    public void updateAccount(@NonNull Account account, @NonNull AccountData.Transaction transaction)
    {
        AccountsChangeInfo changes;

        // Temporary accounts apply the transaction in memory; stored accounts go through storage,
        // which also validates and persists.
        if (account.isTemporary())
        {
            changes = new AccountsChangeInfo();
            // The transaction may carry a different Id; for a temporary account that is treated as
            // an unknown account and nothing is applied.
            if( account.getId() != transaction.getInt(EAccountSetting.Id)) {
                changes.error = new AccountError(EAccountError.AccountNotFound, IAccountError.EAccountErrorSource.ActionUpdate);
            } else {
                Set<EAccountSetting> updated = transaction.applyUpdates();
                if (!updated.isEmpty())
                    changes.updatedAccounts.put(account, updated);
            }
        }
        else
            changes = mStorage.updateAccount(account, transaction, IAccountError.EAccountErrorSource.ActionUpdate);

        if(changes.hasError())
        {
            AccountsLog.e(TAG, "updateAccount - error: " + changes.error.getMessage(mContextRef.get(), account.getData()));
        }
        else if(changes.hasUpdatedAccounts())
        {
            // An account that is in an internal error state and ended up disabled is stopped
            // instead of being updated with the new settings.
            if(account.hasErrorInternal() && !account.getBool(EAccountSetting.Enabled))
            {
                if(account.getRegistrationManager() != null)
                    account.getRegistrationManager().onDisable();
            }
            else
            {
                // Only the settings that actually changed for this account are passed on, so the
                // manager can decide whether re-registration is needed.
                Set<EAccountSetting> changedSettings = changes.getChangedSettings(account);
                if(account.getRegistrationManager() != null)
                    account.getRegistrationManager().onUpdate(changedSettings);
            }

            fireOnAccountsChanged(changes);
        }
        else
        {
            AccountsLog.d(TAG, "updateAccount - no changes");
        }
    }

    /**
     * Observers learn of a failed delete through a state change carrying the error; a successful
     * delete stops registration first and then reports the removal.
     */
    @Override
    public void deleteAccount(@NonNull Account account)
    {
        AccountsChangeInfo changes;

        if (account.isTemporary())
        {
            changes = new AccountsChangeInfo();
            // Removes every temporary entry with the same identifier; i is stepped back after each
            // removal because the next element shifts into index i.
            for (int i = 0; i < mTemporaryAccounts.size(); i++)
            {
                if (mTemporaryAccounts.get(i).getIdentifier().equals(account.getIdentifier()))
                {
                    mTemporaryAccounts.remove(i);
                    i--;
                }
            }
            // The account is reported as removed even if no entry matched, so the branch below
            // still stops its registration.
            changes.removedAccounts.add(account);
        }
        else
        {
            changes = mStorage.deleteAccount(account);
        }

        if(changes.hasError())
        {
            AccountsLog.e(TAG, "deleteAccount - error: " + changes.error.getMessage(mContextRef.get(), account.getData()));
            account.setError(changes.error);
            fireOnStateChanged(account, account.getState());
        }
        else if(changes.hasRemovedAccounts())
        {
            if(account.getRegistrationManager() != null)
                account.getRegistrationManager().onDelete();

            fireOnAccountsChanged(changes);
        }
    }

    @Override
    public void enableAccount(@NonNull Account account)
    {
        // The Enabled flag is set through a transaction so that stored accounts are validated and
        // persisted by storage, while temporaries only apply it in memory.
        AccountsChangeInfo changes;

        AccountData.Transaction transaction = account.getData().getTransaction();
        transaction.set(EAccountSetting.Enabled, true);

        if (account.isTemporary())
        {
            changes = new AccountsChangeInfo();
            Set<EAccountSetting> updated = transaction.applyUpdates();
            if (!updated.isEmpty())
                changes.updatedAccounts.put(account, updated);
        }
        else
        {
            changes = mStorage.updateAccount(account, transaction, IAccountError.EAccountErrorSource.ActionEnable);
        }

        // An error is stored on the account and surfaced as a state change; an existing internal
        // error is also surfaced as a state change instead of starting registration.
        if(changes.hasError())
        {
            AccountsLog.e(TAG, "enableAccount - error: " + changes.error.getMessage(mContextRef.get(), account.getData()));
            account.setError(changes.error);
            fireOnStateChanged(account, account.getState());
        }
        else if(account.hasErrorInternal())
        {
            fireOnStateChanged(account, account.getState());
        }
        else if(account.getBool(EAccountSetting.Enabled))
        {
            if(account.getRegistrationManager() != null)
                account.getRegistrationManager().onEnable();
        }

        // Runs in every branch, including after an error, with whatever the change set holds.
        fireOnAccountsChanged(changes);
    }

    @Override
    public void disableAccount(@NonNull Account account)
    {
        AccountsChangeInfo changes;

        AccountData.Transaction transaction = account.getData().getTransaction();
        transaction.set(EAccountSetting.Enabled, false);

        if (account.isTemporary())
        {
            changes = new AccountsChangeInfo();
            Set<EAccountSetting> updated = transaction.applyUpdates();
            if (!updated.isEmpty())
                changes.updatedAccounts.put(account, updated);
        }
        else
        {
            changes = mStorage.updateAccount(account, transaction, IAccountError.EAccountErrorSource.ActionDisable);
        }

        // Unlike enableAccount, an error here is only logged and is not stored on the account.
        if(changes.hasError())
        {
            AccountsLog.e(TAG, "disableAccount - error: " + changes.error.getMessage(mContextRef.get(), account.getData()));
        }
        else if(account.hasErrorInternal())
        {
            fireOnStateChanged(account, account.getState());
        }
        else if(!account.getBool(EAccountSetting.Enabled))
        {
            if(account.getRegistrationManager() != null)
                account.getRegistrationManager().onDisable();
        }

        fireOnAccountsChanged(changes);
    }

    /**
     * Goes through enableAccount per account, so each one fires its own change notification.
     */
    @Override
    public void enableAllAccounts()
    {
        for(Account account : getAllAccounts())
            enableAccount(account);
    }

    @Override
    public void disableAllAccounts()
    {
        for(Account account : getAllAccounts())
            disableAccount(account);
    }

    @Override
    public void attachStateObserver(@NonNull IAccountsStateObserver observer)
    {
        mStateObservers.attachObserver(observer);
    }

    @Override
    public void detachStateObserver(@NonNull IAccountsStateObserver observer)
    {
        mStateObservers.detachObserver(observer);
    }

    @Override
    public void attachChangeObserver(@NonNull IAccountsChangeObserver observer)
    {
        mChangeObservers.attachObserver(observer);
    }

    @Override
    public void detachChangeObserver(@NonNull IAccountsChangeObserver observer)
    {
        mChangeObservers.detachObserver(observer);
    }

    @Override
    public IMwi getMwi() {
        return mMwi;
    }

    /**
     * Returns whether every manager is already idle. If not, the listener is kept and managers are
     * told to shut down; onChannelStateChanged later calls the listener once all are ready and
     * then destroys this instance.
     */
    @Override
    public boolean prepareShutdown(IAccountsShutdownReadyListener readyListener, boolean callNowIfReady)
    {
        boolean ready = isReadyToShutdown();
        AccountsLog.d(TAG, "prepareShutdown - ready: " + ready);

        if(ready)
        {
            if(callNowIfReady)
                readyListener.onReadyToShutdown();
        }
        else
        {
            // A second call while a shutdown is pending only replaces the listener; managers are
            // not asked to shut down again and the earlier listener is never called.
            if(mShutdownReadyListener != null)
                mShutdownReadyListener = readyListener;
            else
            {
                mShutdownReadyListener = readyListener;

                for(Account account : getAllAccounts())
                {
                    if(account.getRegistrationManager() != null)
                        account.getRegistrationManager().onShutdown();
                }
            }
        }

        return ready;
    }

    /**
     * Accounts without a registration manager are skipped, so with no managers at all the answer
     * is true; the loop stops at the first manager that is not ready.
     */
    private boolean isReadyToShutdown()
    {
        boolean ready = true;

        for(Account account : getAllAccounts())
        {
            if(account.getRegistrationManager() == null)
                continue;

            ready = account.getRegistrationManager().isReadyToShutdown();
            if(!ready)
                break;
        }

        return ready;
    }

    /**
     * Does nothing when a token is already stored. Otherwise any fetch still in flight is disposed
     * before a new one starts, so only one fetch saves its result.
     */
    @SuppressLint("RxSubscribeOnError")
    private void fetchPushToken() {
        if (TextUtils.isEmpty(PushMessageHelper.getPushToken(mContextRef.get()))) {
            if (mTokenFetchDisposable != null && !mTokenFetchDisposable.isDisposed()) {
                mTokenFetchDisposable.dispose();
            }

            // From the main thread the fetch is moved to the IO scheduler; from another thread it
            // is subscribed on that thread. The token is saved on the main thread either way.
            if (AndroidUtils.isThisMainThread()) {
                mTokenFetchDisposable = PushMessageHelper.fetchPushToken(mContextRef.get())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(token -> PushMessageHelper.savePushToken(mContextRef.get(), token));
            } else {
                mTokenFetchDisposable = PushMessageHelper.fetchPushToken(mContextRef.get())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(token -> PushMessageHelper.savePushToken(mContextRef.get(), token));
            }
        }
    }

    /**
     * Assigned once in the constructor and disposed in destroy().
     */
    private final Disposable mBackgroundOrForegroundObservableDisposable;

    @Override
    @SuppressLint({"RxLeakedSubscription","RxSubscribeOnError","CheckResult"})
    public void updateAccountPoints(Account account){
        if(BriaGraph.INSTANCE.getAccountBalanceModule() != null && BriaGraph.INSTANCE.getAccountBalanceModule().isFullEnabledAirtimesharing(account)){
            BriaGraph.INSTANCE.getAccountBalanceModule().getAirTimeSharingObservable(account)
                    .subscribe((data, throwable) -> {
                        if (throwable != null) {
                            AccountsLog.e(TAG, "updateAccountPoints - error: " + throwable.getMessage());
                            return;
                        }
                // After the module stores the points, an empty transaction is saved so storage
                // reports the account as changed and observers refresh.
                BriaGraph.INSTANCE.getAccountBalanceModule().storeAccountPoints(account, data.getAmount(), data.getCurrency());
                        fireOnAccountsChanged(mStorage.updateAccount(account, account.getData().getTransaction(), IAccountError.EAccountErrorSource.ActionUpdate));
                    });
        }else if(Objects.requireNonNull(BriaGraph.INSTANCE.getAccountBalanceModule()).isPhytterFeature()){
            BriaGraph.INSTANCE.getAccountBalanceModule()
                    .getPhytterObservable(account)
                    .subscribe((points) -> {
                        AccountData.Transaction transaction = account.getData().getTransaction();
                        transaction.set(EAccountSetting.Points, points);

                        fireOnAccountsChanged(mStorage.updateAccount(account, transaction, IAccountError.EAccountErrorSource.ActionUpdate));
                    });
        }
    }

    /**
     * Receives callbacks from every account's registration manager, wired in through
     * initRegistration, and turns them into storage updates and observer notifications.
     */
    private IAccountObserver mAccountObserver = new IAccountObserver()
    {
        @Override
        public void onUpdateRequested(Account account, Set<EAccountSetting> updatedSettings)
        {
            // The account's in-memory state is written back to storage first; observers are only
            // notified when the manager names at least one changed setting.
            mStorage.updateAccountInternal(account);

            if(updatedSettings != null && !updatedSettings.isEmpty())
            {
                AccountsChangeInfo changes = new AccountsChangeInfo();
                changes.updatedAccounts.put(account, updatedSettings);
                fireOnAccountsChanged(changes);
            }
        }

        @Override
        public void onStateChanged(@NonNull Account account, @NonNull ERegistrationState state)
        {
            fireOnStateChanged(account, state);
        }

        @Override
        public void onChannelStateChanged(@NonNull Account account, @NonNull AbstractRegistrationManager.RegistrationChannelId channelId, @NonNull IRegistrationChannelState state)
        {
            // Storage is updated and channel observers notified before the shutdown check, so
            // observers see the final channel state before the instance is destroyed.
            mStorage.updateAccountInternal(account);
            fireOnChannelStateChanged(account, channelId, state);

            // Locks on the observer object, which is shared by all accounts, so two channel
            // callbacks cannot both find the listener set and call it twice.
            synchronized (this)
            {
                if(mShutdownReadyListener != null && isReadyToShutdown())
                {
                    AccountsLog.d(TAG, "onChannelStateChanged - Ready for shutdown");
                    mShutdownReadyListener.onReadyToShutdown();
                    mShutdownReadyListener = null;

                    destroy();
                }
            }

            // With the points feature on, a SIP channel reaching Registered fetches points; any
            // other SIP channel state clears them to an empty string and saves that through
            // storage.
            if(BriaGraph.INSTANCE.getAccountBalanceModule() != null && BriaGraph.INSTANCE.getAccountBalanceModule().isPhytterFeature() && state.getChannel() == ERegistrationChannel.Sip) {
                if(state.getState() == ERegistrationState.Registered) {
                    updateAccountPoints(account);
                } else {
                    AccountData.Transaction transaction = account.getData().getTransaction();
                    transaction.set(EAccountSetting.Points, "");

                    AccountsChangeInfo changes = mStorage.updateAccount(account, transaction, IAccountError.EAccountErrorSource.ActionUpdate);
                    fireOnAccountsChanged(changes);
                }

            }


        }
    };

    /**
     * Held in a field so the registration made in the constructor and the detach in destroy() both
     * refer to the same object.
     */
    private ISettingsObserver mSettingsObserver = new ISettingsObserver()
    {
        @Override public void onSettingsChanged(Set<ESetting> changes)
        {
            if (changes.contains(ESetting.PushAccountsManagedByClient))
                fetchPushToken();

            AccountsChangeInfo accountChanges = null;
            // Accounts are reread only when an account-related setting is among the changes; added
            // accounts get registration only after initRegistration has stored a phone.
            if (mStorage.isAccountSettingChanged(changes))
            {
                accountChanges = mStorage.readAccounts();
                if (accountChanges.hasChanges())
                {
                    if (accountChanges.hasAddedAccounts())
                    {
                        for (Account account: accountChanges.getAddedAccounts())
                        {
                            if (mSipPhoneAndroidRef != null)
                            {
                                account.initRegistration(mSipPhoneAndroidRef.get(), mAccountObserver, mIsAppInBackground);
                                account.getRegistrationManager().onCreate();
                            }
                        }
                    }
                    if (accountChanges.hasRemovedAccounts())
                    {
                        for (Account account: accountChanges.getRemovedAccounts())
                        {
                            if(account.getRegistrationManager() != null)
                                account.getRegistrationManager().onDelete();
                        }
                    }
                    if (accountChanges.hasUpdatedAccounts())
                    {
                        for (Account account: accountChanges.getUpdatedAccounts())
                        {
                            if(account.getRegistrationManager() != null)
                                account.getRegistrationManager().onUpdate(accountChanges.getChangedSettings(account));
                        }
                    }
                    fireOnAccountsChanged(accountChanges);
                }
            }

            // If accounts were reread, only updated accounts get the raw settings; otherwise every
            // stored account does. Temporaries are always appended, so each of them sees every
            // settings change.
            List<Account> changedAccounts = accountChanges != null ? accountChanges.getUpdatedAccounts() : mStorage.getAccounts();
            changedAccounts.addAll(mTemporaryAccounts);
            for (Account a: changedAccounts)
            {
                if(a.getRegistrationManager() != null)
                    a.getRegistrationManager().onSettingsChanged(changes);
            }
        }
    };
}
