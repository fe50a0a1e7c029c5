/*
 * Turns change events from accounts, registration, the Mwi observer, the SsmController, selected
 * settings, own presence, buddy requests, the call log, IM data and remote sync into calls of
 * BadgeChangeListener.onBadgeInfoChanged, each naming the BadgeId whose badge should refresh. The
 * adapter stores no counts of its own, so the listener has to read current values itself when it
 * is notified. The constructor registers every observer and subscription. destroy() removes them
 * all and clears the listener, so it must be called once when the badges are no longer shown.
 */
package com.lanvino.common.uiframework.helpers.badges;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver;
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver;
import com.lanvino.common.controller.accounts.core.mwi.IMwiObserver;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.calllog.CallLogApi;
import com.lanvino.common.controller.contacts.buddy.BuddyRequests;
import com.lanvino.common.controller.im.IImData;
import com.lanvino.common.controller.presence.IBuddyRequestNumberObserver;
import com.lanvino.common.controller.presence.OwnPresence;
import com.lanvino.common.controller.presence.OwnPresenceManager;
import com.lanvino.common.controller.remotesync.ERemoteSyncState;
import com.lanvino.common.controller.remotesync.callhistory.RemoteSyncCallLogModule;
import com.lanvino.common.controller.remotesync.messaging.RemoteSyncMessagesModule;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.ssm.SsmController;
import com.lanvino.common.controller.ssm.SsmUpdate;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.Log;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;

public class BadgeUpdateListenerAdapter implements IAccountsChangeObserver, IAccountsStateObserver,
        SsmController.IObserver, ISettingsObserver, IMwiObserver {

    /**
     * Tag used only by the IM error logger; the call log error handler passes the same text as a
     * literal.
     */
    private static final String TAG = "BadgeUpdateListenerAdapter";

    /**
     * Not final because destroy() sets it to null after all sources are detached.
     */
    private BadgeChangeListener mListener;

    @NotNull
    private final Settings mSettings;
    private final IAccounts mAccounts;
    private final BuddyRequests mBuddyRequests;
    private final OwnPresenceManager mOwnPresenceManager;
    @Nullable
    private final IImData mImData;
    private final SsmController mSsmController;

    @Nullable
    private Disposable mCountOfUnreadMissedCallsDisposable;
    @Nullable
    private Disposable mImDataChangedDisposable;

    /**
     * Filter passed to attachWeakObserver so that onSettingsChanged hears only these four
     * settings: two map to SETTINGS and two map to CHAT.
     */
    private final Set<ESetting> mObservedSettings = EnumSet.of(ESetting.ForwardCalls,
            ESetting.ForwardToNumber, ESetting.ImPresence, ESetting.Sms);

    /**
     * callLogApi is used only for the missed-calls subscription and is not stored; a null imData
     * skips the chat data subscription entirely.
     */
    public BadgeUpdateListenerAdapter(@NonNull BadgeChangeListener listener,
                                      Settings settings,
                                      IAccounts accounts,
                                      BuddyRequests buddyRequests,
                                      CallLogApi callLogApi,
                                      OwnPresenceManager ownPresenceManager,
                                      @Nullable IImData imData,
                                      SsmController ssmController) {
        mListener = listener;
        mSettings = settings;
        mAccounts = accounts;
        mBuddyRequests = buddyRequests;
        mOwnPresenceManager = ownPresenceManager;
        mImData = imData;
        mSsmController = ssmController;

        mAccounts.attachChangeObserver(this);
        mAccounts.attachStateObserver(this);
        mAccounts.getMwi().attachObserver(this);

        // Both observers are held in fields of this object, so they stay reachable for as long as
        // the adapter does even though they are attached as weak observers.
        mOwnPresenceManager.getObservable().attachWeakObserver(mSelfPresenceUpdateObserver);
        mBuddyRequests.getBuddyRequestNumberObservable().attachWeakObserver(mBuddyRequestNumberObserver);

        mSsmController.getObservable().attachWeakObserver(this);

        // The emitted count itself is ignored; each emission only signals that HISTORY should
        // refresh, and errors go to onCountOfUnreadMissedCallsError.
        mCountOfUnreadMissedCallsDisposable =
                callLogApi.getCountOfUnreadMissedCalls().subscribe(
                integer -> mListener.onBadgeInfoChanged(BadgeId.HISTORY), this::onCountOfUnreadMissedCallsError);

        mSettings.attachWeakObserver(this, mObservedSettings);

        if (mImData != null) {
            // Five chat sources are merged and sampled every 500 ms on the computation scheduler,
            // so a burst of, say, 20 changes within one window yields a single CHAT call, and a
            // window with no change yields none. Because of observeOn(io), the listener is called
            // on an io thread, not the main thread.
            mImDataChangedDisposable = mImData.getObservableOnDataChanged()
                    .mergeWith(mImData.getChatRepo().getDataChangedObservable())
                    .mergeWith(mImData.getObservableOnCounterChanged())
                    .mergeWith(mImData.getChatRepo().getGetChatCounterObservable())
                    .mergeWith(mImData.getChatRepo().getChatRepoReloadedObservable())
                    .sample(500, TimeUnit.MILLISECONDS, Schedulers.computation())
                    .observeOn(Schedulers.io())
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .subscribe(integer -> mListener.onBadgeInfoChanged(BadgeId.CHAT),
                            throwable -> Log.e(TAG, "Throwable: " + throwable.getMessage()));
        }
        // Assigned last, after the other sources are wired; the subscriptions use mListener, which
        // is already set.
        this.syncDisposable = setupRemoteSyncObservers();
    }

    /**
     * Undoes every registration made in the constructor; the listener is cleared only after all
     * sources are detached and disposed.
     */
    public void destroy() {
        mAccounts.detachStateObserver(this);
        mAccounts.detachChangeObserver(this);
        mAccounts.getMwi().detachObserver(this);

        mOwnPresenceManager.getObservable().detachObserver(mSelfPresenceUpdateObserver);
        mBuddyRequests.getBuddyRequestNumberObservable().detachObserver(mBuddyRequestNumberObserver);
        mSsmController.getObservable().detachObserver(this);
        mSettings.detachObserver(this);

        // Goes through the null-checked helper because this disposable is null when no IM data was
        // given.
        dispose(mImDataChangedDisposable);
        dispose(mCountOfUnreadMissedCallsDisposable);

        syncDisposable.dispose();
        mListener = null;
    }

    @Override
    public void onAccountsChanged(AccountsChangeInfo info) {
        // Any account change may alter the settings badge, whatever the change info holds.
        mListener.onBadgeInfoChanged(BadgeId.SETTINGS);
    }

    @Override
    public void onChannelStateChanged(@NonNull Account account, @NonNull AbstractRegistrationManager.RegistrationChannelId channel, @NonNull IRegistrationChannelState state) {
        // do nothing
    }

    @Override
    public void onStateChanged(@NonNull Account account, @NonNull ERegistrationState state) {
        // A registration state change affects both the phone badge and the settings badge, so both
        // are refreshed in this order.
        mListener.onBadgeInfoChanged(BadgeId.PHONE);
        mListener.onBadgeInfoChanged(BadgeId.SETTINGS);
    }

    @Override
    public void onMwiCountChanged(Account account) {
        mListener.onBadgeInfoChanged(BadgeId.PHONE);
    }

    @Override
    public void onSsmUpdate(SsmUpdate update) {
        mListener.onBadgeInfoChanged(BadgeId.SETTINGS);
    }

    @Override
    public void onSettingsChanged(Set<ESetting> set) {
        // Both checks run independently; for example, a set of {ForwardCalls, Sms} triggers
        // SETTINGS and then CHAT.
        if (set.contains(ESetting.ForwardCalls) || set.contains(ESetting.ForwardToNumber)) {
            mListener.onBadgeInfoChanged(BadgeId.SETTINGS);
        }
        if (set.contains(ESetting.ImPresence) || set.contains(ESetting.Sms)) {
            mListener.onBadgeInfoChanged(BadgeId.CHAT);
        }
    }

    public interface BadgeChangeListener {
        void onBadgeInfoChanged(BadgeId id);
    }

    /**
     * Looked up from BriaGraph.INSTANCE on each call rather than passed into the constructor.
     */
    private RemoteSyncMessagesModule getMessageSync() {
        return BriaGraph.INSTANCE.getRemoteSyncMessages();
    }

    private RemoteSyncCallLogModule getCallLogSync() {
        return BriaGraph.INSTANCE.getRemoteSyncCallLog();
    }

    /**
     * Set once in the constructor from setupRemoteSyncObservers and disposed in destroy().
     */
    private CompositeDisposable syncDisposable;

    /**
     * Builds two subscriptions. State changes, errors and account-set events from both sync
     * modules refresh SETTINGS; message sync completion refreshes CHAT. The empty error consumers
     * keep stream errors from reaching RxJava's global error handler.
     */
    private CompositeDisposable setupRemoteSyncObservers() {
        CompositeDisposable disposable = new CompositeDisposable();
        disposable.addAll(
                Observable
                        .merge(syncStateChanges(), syncStateErrors(), getMessageSync().getAccountSetEvent())
                        .subscribe(pair -> mListener.onBadgeInfoChanged(BadgeId.SETTINGS), e -> {
                        }),
                getMessageSync()
                        .getSynced()
                        .subscribe(o -> mListener.onBadgeInfoChanged(BadgeId.CHAT), e -> {
                        })
        );

        return disposable;
    }

    private Observable<ERemoteSyncState> syncStateChanges() {
        // Emissions from the call log and message sync modules are merged; only the fact of an
        // emission is used, not the state value.
        return Observable.merge(getCallLogSync().getState(), getMessageSync().getState());
    }

    private Observable<Pair<String, String>> syncStateErrors() {
        // Each error arrives as a pair of strings whose contents are ignored here.
        return Observable.merge(getCallLogSync().getError(), getMessageSync().getError());
    }

    private OwnPresenceManager.IObserver mSelfPresenceUpdateObserver = new OwnPresenceManager.IObserver() {
        @Override
        public void onPresenceUpdate(OwnPresence oldPresence,
                                     OwnPresence newPresence) {
            // Own presence changes refresh CHAT regardless of the old and new presence values.
            mListener.onBadgeInfoChanged(BadgeId.CHAT);
        }
    };

    /**
     * Only the fact of a change is used; the new and total request counts are ignored.
     */
    private IBuddyRequestNumberObserver mBuddyRequestNumberObserver = new IBuddyRequestNumberObserver() {
        @Override
        public void onBuddyRequestNumberChanged(int newRequestCount, int allRequestsCount) {
            mListener.onBadgeInfoChanged(BadgeId.CONTACTS);
        }
    };

    private void onCountOfUnreadMissedCallsError(Throwable t) {
        // Logs with the throwable attached; after an error, the missed-calls stream sends no
        // further HISTORY updates.
        Log.e("BadgeUpdateListenerAdapter", "CallLogApi error", t);
    }

    /**
     * Null-safe because the IM subscription exists only when IM data was supplied.
     */
    private void dispose(@Nullable Disposable disposable) {
        if (disposable != null) {
            disposable.dispose();
        }
    }
}
