/*
 * Runs one collaboration session against the conference SDK: a single VCCS account, a monitored
 * conference, and at most one scheduled conference waiting behind it. A start request creates the
 * conference and enables the account. The account tracker reacts to REGISTERED by querying the
 * conference list. onConferenceListUpdated copies the server details and runs mPendingAction,
 * which subscribes directly or first fetches connection info. A successful subscription creates a
 * direct SIP account, and mAccountsListener dials the bridge once that account registers. Leaving
 * hangs up the call, then unsubscribes, disables the account and removes it on UNREGISTERED;
 * onStackManagerInitialized must run first because every SDK wrapper is null until then.
 */
package com.lanvino.common.controller.collaboration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.util.SparseArray;

import com.lanvino.common.R;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState;
import com.lanvino.common.controller.collaboration.account.EAccountState;
import com.lanvino.common.controller.collaboration.account.SimpleVccsAccount;
import com.lanvino.common.controller.collaboration.rx.api.CollabAccountsSdkApi;
import com.lanvino.common.controller.collaboration.rx.api.ConferenceEntityManager;
import com.lanvino.common.controller.collaboration.rx.api.ISipVccsConferenceApi;
import com.lanvino.common.controller.collaboration.rx.api.ReactiveCollabApi;
import com.lanvino.common.controller.collaboration.rx.entities.LinkInfo;
import com.lanvino.common.controller.collaboration.rx.entities.SubscriptionRequest;
import com.lanvino.common.controller.collaboration.rx.exceptions.CollabConferenceFailure;
import com.lanvino.common.controller.collaboration.rx.impl.CollabAccountsSdkApiImpl;
import com.lanvino.common.controller.collaboration.rx.impl.ConferenceEntityManagerImpl;
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager;
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager.Diff;
import com.lanvino.common.controller.collaboration.rx.impl.ReactiveCollabApiImpl;
import com.lanvino.common.controller.collaboration.rx.impl.SipVccsConferenceApiImpl;
import com.lanvino.common.controller.collaboration.utils.CollabXmppChatInfo;
import com.lanvino.common.controller.collaboration.utils.ScreenShareConfig;
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference;
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType;
import com.lanvino.common.controller.coordinatedevents.ICoordinatedEventAggregatorPublishSide;
import com.lanvino.common.controller.im.IChatApi;
import com.lanvino.common.controller.im.v2.Jid;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter;
import com.lanvino.common.controller.phone.callsapi.ICallsApiListener;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Preconditions;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.reactive.impl.SchedulerProviderProduction;
import com.rendator.sdk.SipAccountApi;
import com.rendator.sdk.SipVccsAccountApi;
import com.rendator.sdk.SipVccsConferenceApi;
import com.rendator.sdk.handler.SipVccsConferenceHandler;
import com.rendator.sdk.pb.VccsConference.ConferenceDetails;
import com.rendator.sdk.pb.VccsConference.ConferenceListChange;
import com.rendator.sdk.pb.VccsConference.OnConferenceListUpdated;
import com.rendator.sdk.pb.VccsConference.OnConferenceModeUpdated;
import com.rendator.sdk.pb.VccsConference.OnMixerOptionsCommandFailure;
import com.rendator.sdk.pb.VccsConference.OnParticipantListUpdated;
import com.rendator.sdk.pb.VccsConference.OnQueryConferenceConfig;
import com.rendator.sdk.pb.VccsConference.OnQueryConferenceConfigFailure;
import com.rendator.sdk.pb.VccsConference.OnQueryConferenceListFailure;
import com.rendator.sdk.pb.VccsConference.OnScreenShareCommandFailure;
import com.rendator.sdk.pb.VccsConference.OnScreenShareConfigChanged;
import com.rendator.sdk.pb.VccsConference.OnSetConferenceConfigFailure;
import com.rendator.sdk.pb.VccsConference.OnUnsubscribe;
import com.rendator.sdk.pb.VccsConference.OnUnsubscribeFailure;
import com.rendator.sdk.pb.VccsConference.OnVoiceActivityChanged;
import com.rendator.sdk.pb.VccsConference.OnXMPPAccountInfo;
import com.rendator.sdk.pb.VccsConference.OnXMPPAccountInfoFailure;
import com.rendator.sdk.pb.VccsConference.ParticipantListChange;
import com.rendator.sdk.pb.VccsConference.ParticipantStatus;
import com.rendator.sdk.pb.VccsConference.ScreenShareConfigEvent;
import com.rendator.sdk.pb.VccsConference.ScreenSharingInfo;
import com.rendator.sdk.pb.VccsConference.SubscribeEvent;
import com.rendator.sdk.pb.VccsConference.VideoLayout;
import com.rendator.sdk.pb.VccsConference.XMPPAccountInfoEvent;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

import static com.lanvino.common.controller.collaboration.account.EAccountState.REGISTERED;
import static com.lanvino.common.controller.collaboration.account.EAccountState.UNREGISTERED;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

/**
 * Implements the collaboration actions and also listens to network changes so an active screen
 * share can be refreshed or marked inactive. Apart from dispose, none of the shared fields are
 * synchronized, so they are read and written from whichever thread each callback arrives on.
 */
public class CollaborationController implements ICollaborationActions, INetworkObserver {

    public static final String COLLAB_ACCOUNT_NAME = "Collab SIP";
    /**
     * The three error tokens are matched with contains() against the server's failure reason text,
     * so a reason that merely includes the token also matches.
     */
    private static final String ERROR_PIN_REQUIRED = "PIN_REQUIRED";
    private static final String ERROR_CONFERENCE_LOCKED = "CONFERENCE_LOCKED";
    private static final String ERROR_CONFERENCE_NOT_FOUND = "CONFERENCE_NOT_FOUND";
    private static final String TAG = "CollaborationController";

    private final Context mContext;
    private IPhoneCtrlEvents mPhoneC;
    private Settings mSettingsC;
    private IAccounts mAccountsC;

    private CollabAccountsSdkApi mAccountsApi;
    private SipVccsConferenceApi mVccsConferenceApi_old;
    private ISipVccsConferenceApi mVccsConferenceApi_rx;
    private Disposable mSubscribeConferenceDisposable;
    private Disposable mUnsubscribeConferenceDisposable;
    private Disposable mAccountTrackerDisposable;
    private Disposable mConferenceConnectionInfoDisposable;
    private Disposable mKickParticipantDisposable;
    private Disposable mMuteParticipantDisposable;
    private Disposable mMuteOthersParticipantDisposable;
    private Disposable mChimeDisposable;
    private Disposable mLockConferenceDisposable;
    private Disposable mRecordingCallDisposable;
    private Disposable mSetVideoLayoutDisposable;
    private Disposable mSetVideoFloorDisposable;
    private Disposable mLockBridgeMuteDisposable;
    private Disposable mNetworkRecordingDisposable;
    private Disposable mScreenSharePresenterDisposable;
    private Disposable mXmppAccountInfoDisposable;
    private Disposable mInitCollabChatDisposable;

    private CollabXmppChatInfo mCollabXmppChatInfo;
    /**
     * Latest voice-activity event for each participant handle; a newer event for the same handle
     * replaces the older one, and the whole map is emptied only in destroy.
     */
    private SparseArray<OnVoiceActivityChanged> mVoiceActivityChanges;

    /**
     * Observers are notified through notifyObserver; every fire* helper below funnels into this
     * delegate.
     */
    private SyncObservableDelegate<ICollaborationObserver> mObservers = new SyncObservableDelegate<>();
    /**
     * A Boolean rather than a primitive: it stays null until the first enable, and
     * isCollabStatusConnecting treats null as false. It becomes true in enableCollabAccount and
     * false in disableCollabAccount or when the conference call appears in onNewCall.
     */
    private Boolean mCollabConnecting;

    /**
     * Non-null from enableCollabAccount until removeAccount; it is always written through
     * setVccsAccount so observers hear about the connection change.
     */
    @Nullable
    private SimpleVccsAccount mVccsAccount;
    /**
     * The conference being joined or attended; once getDetails() is non-null, a new start request
     * is queued in mScheduledConference instead of replacing it.
     */
    @Nullable
    private SimpleVccsConference mMonitoredConference;
    /**
     * Promoted to the monitored conference in onPersistentAccountUnregistered after the old
     * account has been removed, and dropped when there was no monitored conference at all.
     */
    @Nullable
    private SimpleVccsConference mScheduledConference;
    /**
     * Created by the first screen-share config event and nulled on unsubscribe, on unsubscribe
     * failure, or when the presenter disappears from the participant list.
     */
    @Nullable
    private ScreenShareConfig mScreenshareConfig;

    /**
     * One-shot step run with the conference details on the next conference list update and then
     * cleared; there is one slot, so a later assignment replaces any step not yet run.
     */
    @Nullable
    private Consumer<ConferenceDetails> mPendingAction;
    private NetworkModule mNetworkModule;

    private ReactiveCollabApi mRxApi;

    private ConferenceEntityManager mEntityManager;

    /**
     * Start requests closer together than this many milliseconds are dropped as a double tap.
     */
    private static final long DOUBLE_TAP_START_TIMEOUT = 4000L;
    /**
     * Initialized to construction time, so a start request within the first 4000 ms after
     * construction is also treated as a double tap.
     */
    private long mLastStartRequest = System.currentTimeMillis();
    /**
     * Recording command deferred by setRecordingCall until a moderator is present;
     * setLocalRecording runs it and clears it.
     */
    private Runnable mPendingActiveConference;
    private final ICoordinatedEventAggregatorPublishSide mCoordinatedEventAggregatorPublishSide;
    /**
     * Fetched from the graph on each call instead of being held in a field.
     */
    private IChatApi getChatApi() {
        return BriaGraph.INSTANCE.getChatApi();
    }

    /**
     * The network observer is always attached, but the calls and accounts listeners are only added
     * when the collaboration feature flag is on at construction time; destroy removes them
     * unconditionally.
     */
    public CollaborationController(@NonNull Context context,
                                   Settings settings,
                                   IAccounts accounts,
                                   IPhoneCtrlEvents phone,
                                   NetworkModule networkModule,
                                   ICoordinatedEventAggregatorPublishSide coordinatedEventAggregatorPublishSide) {
        mContext = context;
        mPhoneC = phone;
        mSettingsC = settings;
        mAccountsC = accounts;
        mCoordinatedEventAggregatorPublishSide = coordinatedEventAggregatorPublishSide;
        mVoiceActivityChanges = new SparseArray<>();
        mNetworkModule = networkModule;
        mNetworkModule.attachWeakObserver(this);
        
        if(isCollabFeatureEnabled()) {
            mPhoneC.getCallsApi().addListener(mCallsApiListener);
            mAccountsC.attachStateObserver(mAccountsListener);
        }
    }

    /**
     * Builds the SDK wrappers from the stack's phone object: the reactive conference API wraps the
     * same callback-style API kept in mVccsConferenceApi_old, and mRxApi combines the accounts
     * API, conference API and entity manager. It then replaces any previous account tracker
     * subscription.
     */
    public void onStackManagerInitialized(@NonNull final SipStackManager manager) {
        mAccountsApi = new CollabAccountsSdkApiImpl(SipVccsAccountApi.get(manager.getSipPhone()));
        mVccsConferenceApi_old = SipVccsConferenceApi.get(manager.getSipPhone());
        mVccsConferenceApi_rx = new SipVccsConferenceApiImpl(mVccsConferenceApi_old);
        mEntityManager = new ConferenceEntityManagerImpl(mContext, mSettingsC, mAccountsC,
                SipAccountApi.get(manager.getSipPhone()), manager.getSipPhone());
        mRxApi = new ReactiveCollabApiImpl(mAccountsApi,
                mVccsConferenceApi_rx, mEntityManager, new SchedulerProviderProduction());

        Log.d(TAG, "VCCS conference API is " + (mVccsConferenceApi_old == null ? "" : "not ") + "null.");
        dispose(mAccountTrackerDisposable);
        // On an upstream error the current account is removed (id -1 when none exists) and
        // observers are told, then retry() resubscribes, so one tracker keeps running across
        // errors. The debounce passes only the last event of a burst whose gaps are under 250 ms:
        // REGISTERING followed 100 ms later by REGISTERED delivers only REGISTERED, on the main
        // thread.
        mAccountTrackerDisposable = mAccountsApi.observeAccounts().doOnError(e -> {
            Log.w(TAG, "Debug: Collab account error: " + e.getMessage(), e);
            if (mVccsAccount != null) {
                Log.w(TAG, "Debug: Current account state is " + mVccsAccount.getState());
            }
            removeAccount(mVccsAccount == null ? -1 : mVccsAccount.getId());
            fireOnCollabError(R.string.tCollab_Error_ConnectionIssues);
        }).retry().doOnNext(event -> {
            Log.d(TAG, "Debug: Collab account " + event.getVccsAccountHandle() + " state changed: " + EAccountState.findState(event.getNewState()));
        }).debounce(250L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(event -> {
            EAccountState state = EAccountState.findState(event.getNewState());
            Log.i(TAG, "Debug: Collab account " + event.getVccsAccountHandle() + " state is now " + state);
            // Events for any other account handle are ignored; only REGISTERED and UNREGISTERED
            // move the session forward, and the new state is stored first because the handlers
            // below read it.
            if (mVccsAccount != null && mVccsAccount.getId() == event.getVccsAccountHandle()) {
                mVccsAccount.setState(state);
                if (state == EAccountState.REGISTERED) {
                    onPersistentAccountRegistered();
                } else if (state == EAccountState.UNREGISTERED) {
                    onPersistentAccountUnregistered();
                }
            }
        }, e -> {
            Log.e(TAG, "Debug: Collab unknown error: " + e.getMessage(), e);
        });
    }

    /**
     * Returns reactive APIs for various management tasks.
     *
     * @return an instance of {@link ReactiveCollabApi}
     */
    @NonNull
    @Override
    public ReactiveCollabApi rx() {
        // Assigned in onStackManagerInitialized, so it is null before the stack is initialized.
        return mRxApi;
    }

    /**
     * Attaches the conference listener for the account and then asks for the conference list,
     * whose reply arrives in onConferenceListUpdated. If the monitored conference already has
     * details, as after a re-registration, the pending step is replaced by a resubscribe that uses
     * the fresh details; a fresh start keeps the step set by startCollaboration.
     */
    private void onPersistentAccountRegistered() {
        Preconditions.checkNotNull(mVccsAccount, "Account cannot be null at this point");
        final int accountId = mVccsAccount.getId();
        Log.d(TAG, "onPersistentAccountRegistered: mVccsConferenceApi.addHandler accID= " + accountId);
        mVccsConferenceApi_old.addHandler(accountId, mConferenceListener);
        if (mMonitoredConference == null) {
            Log.d(TAG, "onPersistentAccountRegistered: mMonitoredConference == null ");
        } else if (mMonitoredConference.getDetails() != null) {
            mPendingAction = details -> {
                mMonitoredConference.setUnsubscribed(false);
                mMonitoredConference.setDetails(details);
                subscribeToConference();
            };
        }
        // The handler is added before this query so the list reply for this account has a listener
        // to reach.
        mVccsConferenceApi_old.QueryConferenceList(accountId);
    }

    /**
     * Three outcomes: with no monitored conference the account is removed and the schedule
     * dropped. A still-subscribed conference on the same web socket URL is left forcibly, and the
     * unsubscribe chain later disables the already-unregistered account, which re-enters here with
     * the conference marked unsubscribed. Otherwise the account is removed and any scheduled
     * conference is started.
     */
    private void onPersistentAccountUnregistered() {
        Preconditions.checkNotNull(mVccsAccount, "Account cannot be null at this point");

        final int accountId = mVccsAccount == null ? -1 : mVccsAccount.getId();
        mCollabXmppChatInfo = null;
        if (mMonitoredConference == null) {
            Log.w(TAG, "No conference available to leave");
            removeAccount(accountId);
            mScheduledConference = null;
            return;
        } else if (mMonitoredConference.getWebSocketURL().equals(mVccsAccount.getWebSocketURL())
                && ! mMonitoredConference.isUnsubscribed()) {
            Log.d(TAG, "Forcing conference unsubscribe, account unregistered " + mMonitoredConference);
            // Forced leave skips the hang-up stage and goes straight to the unsubscribe request
            // with its 1000 ms timeout.
            leaveConference(true);
            return;
        }

        mVccsConferenceApi_old.removeHandler(accountId, mConferenceListener);
        // While a conference call exists and there is no network connection, only the handler is
        // removed; the account, the monitored conference and the schedule stay as they are.
        if (getConferenceCall() != null
                && mNetworkModule.getConnectionType() == ENetworkType.NONE) {
            Log.d(TAG, "Connection lost during call, not disconnecting collab account yet..");
            return;
        }

        Log.d(TAG, "Removing account " + mVccsAccount);
        removeAccount(accountId);

        // removeAccount has just cleared mVccsAccount, so establishConference creates a brand-new
        // account for the promoted conference.
        mMonitoredConference = mScheduledConference;
        mScheduledConference = null;
        if (mMonitoredConference == null) {
            Log.d(TAG, "No other scheduled conferences");
            fireOnCollabEnded();
        } else {
            Log.d(TAG, "There is a scheduled conference: " + mMonitoredConference.toString());
            establishConference(mMonitoredConference);
        }
    }

    /**
     * Subscribes with the account id, bridge SIP, subscription code and PIN from the monitored
     * conference. On success it stores the returned handle, creates the direct SIP account whose
     * registration triggers the bridge dial, reports a PIN success when a PIN was used, and for
     * hosts queries the conference config. The previous subscribe disposable is overwritten, not
     * disposed.
     */
    private void subscribeToConference() {
        Preconditions.checkNotNull(mVccsConferenceApi_old, "Cannot invoke this when VCCS API is unavailable");
        Preconditions.checkNotNull(mMonitoredConference, "Cannot invoke this when there is no conference");
        Preconditions.checkNotNull(mVccsAccount, "Cannot invoke this when there is no account");

        Log.d(TAG, "collab subscribeToConference");

        SubscriptionRequest subscriptionRequest =
                mEntityManager.createSubscriptionRequest(
                        mVccsAccount.getId(),
                        mMonitoredConference.getBridgeSip(),
                        mMonitoredConference.getSubscriptionCode(),
                        mMonitoredConference.getPin(),
                        4
                );

        mSubscribeConferenceDisposable = mVccsConferenceApi_rx.subscribe(subscriptionRequest).subscribe(holder -> {
            Preconditions.checkNotNull(mVccsConferenceApi_old, "Conference API is not available");
            Log.d(TAG, "onSubscribe");
            // A handle of -1 is treated as an invalid subscription, like a missing conference.
            int conferenceHandle = holder.getData().getVccsConferenceHandle();
            int vccsAccountHandle = holder.getAccountId();
            if (mVccsAccount == null) {
                Log.w(TAG, "Cannot find account with ID " + vccsAccountHandle);
                fireOnCollabError(R.string.tCollab_Error_ConferenceSubscription);
                return;
            } else if (conferenceHandle == -1 || mMonitoredConference == null) {
                Log.w(TAG, "Conference is invalid: " + conferenceHandle + ", value is " + mMonitoredConference);
                fireOnCollabError(R.string.tCollab_Error_InvalidConference);
                return;
            } else {
                Log.d(TAG, "Subscribed to conference with ID " + conferenceHandle);
            }
            // The handle is used as the id for now; onConferenceListUpdated later overwrites both
            // with details.getId().
            mMonitoredConference.setHandle(conferenceHandle);
            mMonitoredConference.setId(conferenceHandle);

            // On a resubscribe, for example a PIN retry, an existing direct account is kept so it
            // is not created a second time.
            Integer directNumberAccountId = mVccsAccount.getDirectAccountId();
            boolean accountExists = directNumberAccountId != null && mAccountsC.getAccount(directNumberAccountId) != null;
            if (accountExists) {
                Log.w(TAG, "Direct account already created, not creating again");
            } else {
                Log.i(TAG, "Direct account not created yet, creating...");
                // create direct-number sip account
                SubscribeEvent subscribeEvent = holder.getData();
                mVccsAccount.setDirectNumber(subscribeEvent.getDirectSIPAddress());
                Integer sipAccountId = mEntityManager.createDirectSipAccount(subscribeEvent.getDirectSIPProvisioning());
                // A null id means the direct account could not be created, so there is nothing to
                // dial and the conference is left.
                if (sipAccountId == null) {
                    leaveConference();
                    return;
                }
                mVccsAccount.setDirectAccountId(sipAccountId);
                Log.d(TAG, "Sip AccNickName is set on mAccount");
            }

            // Success is reported only when a non-empty PIN was sent.
            String pin = mMonitoredConference.getPin();
            if (!TextUtils.isEmpty(pin)) {
                fireOnPinSubscriptionSuccess(pin);
            }

            // Only hosts query the config; the reply sets the Dropbox and auto-record flags in
            // onQueryConferenceConfig.
            if (mMonitoredConference.isHost()) {
                mVccsConferenceApi_old.queryConferenceConfig(mVccsAccount != null ? mVccsAccount.getId() : -1, mMonitoredConference.getHandle());
            }
        }, e -> {
            if (e instanceof CollabConferenceFailure) {
                final String failureReason = ((CollabConferenceFailure) e).getFailureReason();
                Log.e(TAG, "Failed to subscribe to conference. Reason: " + failureReason);
                String errorReason = (" Reason: " + failureReason).replace("_", " ");
                String pin = mMonitoredConference == null ? "" : mMonitoredConference.getPin();
                if (failureReason.contains(ERROR_PIN_REQUIRED)) {
                    fireOnPinSubscriptionFailed(pin);
                } else if (failureReason.contains(ERROR_CONFERENCE_LOCKED)) {
                    if (!pin.isEmpty()) {
                        fireOnConferenceLockedSubscribeFailed();
                    } else {
                        fireOnCollabError(R.string.tCollab_ConferenceIsClosedForAdditionalParticipants);
                    }
                    fireOnConferenceIsLocked();
                    leaveConference();
                } else {
                    fireOnCollabSubscribeFail(mContext.getString(R.string.tCollab_Error_SubscriptionFailed) + errorReason);
                    leaveConference();
                }
            } else {
                Log.e(TAG, "message:", e);
            }
        });
    }


    /**
     * Stores the PIN and runs the same subscription again; the reply goes through the success or
     * PIN-failure paths of subscribeToConference.
     */
    @Override
    public void sendPinAuthentication(String pin) {
        Preconditions.checkNotNull(mMonitoredConference, "Cannot invoke this when there is no conference");

        mMonitoredConference.setPin(pin);
        subscribeToConference();
    }

    /**
     * Returns false when collaboration is unavailable, there is no network, or the link cannot be
     * parsed. A repeat within the double-tap window returns true because the earlier request is
     * still in progress. Without a URI the user's own conference is created and subscribed
     * directly once details arrive; with a link, connection info is fetched first to decide host
     * status and PIN need.
     */
    @Override
    public boolean startCollaboration(@Nullable Uri uri) {
        if (!isCollabAvailable()) {
            Log.e(TAG, "startCollaboration: Collab not configured, ignoring request..");
            return false;
        } else if (mNetworkModule.getConnectionType() == ENetworkType.NONE) {
            fireOnCollabError(R.string.tCollab_Error_NetworkError);
            return false;
        }
        // With mLastStartRequest at t, a request at t+3000 ms is ignored and one at t+4001 ms
        // proceeds and moves the mark to that time.
        if (System.currentTimeMillis() - mLastStartRequest <= DOUBLE_TAP_START_TIMEOUT) {
            Log.w(TAG, "Start request posted too quickly, ignoring..");
            return true;
        }
        mLastStartRequest = System.currentTimeMillis();

        final SimpleVccsConference conference;
        if (uri == null) {
            conference = mEntityManager.createConference(null);
            mPendingAction = (details) -> subscribeToConference();
        } else {
            final SipVccsAccountApi.CrackVCCSURLResult crackVCCSURLResult = parseLink(uri.toString());
            // A link is usable only when parsing yields a non-empty subscription code.
            if (crackVCCSURLResult != null && !crackVCCSURLResult.outSubscriptionCode.isEmpty()) {
                final LinkInfo link = new LinkInfo(
                        uri.toString(), crackVCCSURLResult);
                conference = mEntityManager.createConference(link);

                // Runs after onConferenceListUpdated has copied details.getId() into the
                // conference, so the host conference id recorded here is the server's id.
                mPendingAction = details -> {
                    if (mVccsAccount != null && mMonitoredConference != null) {
                        mMonitoredConference.setHostConferenceId(mMonitoredConference.getId());
                        getConferenceConnectionInfo(mVccsAccount.getId(), mMonitoredConference.getSubscriptionCode());
                    } else {
                        leaveConference();
                    }
                };
            } else {
                Log.e(TAG, "Cracking URL failed for " + uri);
                return false;
            }
        }

        establishConference(conference);
        return true;
    }

    /**
     * A monitored conference without details is simply replaced; one with details keeps running
     * while the new one waits as scheduled. Then: with no account a new one is created and
     * enabled; with a still-subscribed conference it is left, and the resulting unregistration
     * promotes the scheduled one; otherwise the account is disabled directly.
     */
    private void establishConference(@NonNull SimpleVccsConference conference) {
        if (mMonitoredConference == null || mMonitoredConference.getDetails() == null) {
            mMonitoredConference = conference;
        } else {
            mScheduledConference = conference;
        }

        if (mVccsAccount == null) {
            Log.d(TAG, "Connecting new VCCS account, no previous account available");
            SimpleVccsAccount account = mEntityManager.createCollabAccount(conference);
            enableCollabAccount(account);
        } else if (! mMonitoredConference.isUnsubscribed()) {
            Log.d(TAG, "Dropping the active conference due to a new one");
            leaveConference();
        } else {
            Log.d(TAG, "Disabling old account due to new conference");
            disableCollabAccount();
        }
    }

    @Nullable
    @Override
    public SipVccsAccountApi.CrackVCCSURLResult parseLink(@Nullable String link) {
        // An empty or null link returns null without calling the SDK.
        return TextUtils.isEmpty(link) ? null : mAccountsApi.parseUrl(link);
    }

    /**
     * The SDK account is created only when none exists; otherwise the existing id gets the new
     * settings. setVccsAccount runs before createAccount, so observers see the connection before
     * the id is assigned, and enabling only starts registration, which the account tracker reports
     * later.
     */
    private void enableCollabAccount(@NonNull SimpleVccsAccount account) {
        int accountId;
        if (mVccsAccount == null) {
            setVccsAccount(account);
            accountId = mAccountsApi.createAccount();
            mVccsAccount.setId(accountId);
        } else {
            accountId = mVccsAccount.getId();
        }

        final boolean updateDidSucceed = mAccountsApi.updateAccount(accountId, account.getSdkSettings());
        // An update failure stops here before the account is enabled and before the connecting
        // flag is set.
        Preconditions.checkState(updateDidSucceed, "Account update failed");

        mAccountsApi.enableAccount(accountId, true);
        mCollabConnecting = true;
    }

    /**
     * An account already in UNREGISTERED is handled here at once through
     * onPersistentAccountUnregistered instead of being disabled in the SDK; the forceUnsubscribe
     * path relies on this to finish a leave after the account dropped.
     */
    private void disableCollabAccount() {
        if (mVccsAccount == null) {
            Log.w(TAG, "Disconnect collab account: no account available");
            return;
        } else if (mVccsAccount.getState() == UNREGISTERED) {
            Log.w(TAG, "Disconnect collab account: account already unregistered");
            onPersistentAccountUnregistered();
            return;
        }
        mAccountsApi.disableAccount(mVccsAccount.getId(), true);
        mCollabConnecting = false;
    }

    /**
     * Removes the SDK handlers and account, then the direct SIP account if one was created, clears
     * mVccsAccount (observers hear false) and asks observers to close the call screen. The tracker
     * error path calls it with -1 when there is no account.
     */
    private void removeAccount(int accountId) {
        mVccsConferenceApi_old.removeAllHandlers(accountId);
        boolean accountDeleted = mAccountsApi.deleteAccount(accountId);
        Log.d(TAG, (accountDeleted ? "Removed " : "Failed to remove") + "VCCS account " + accountId);

        if( mVccsAccount != null && mVccsAccount.getDirectAccountId() != null){
            Log.d(TAG, "Removing Collab SIP account, id: " + mVccsAccount.getDirectAccountId());
            mEntityManager.removeSipAccount(mVccsAccount.getDirectAccountId());
        }
        setVccsAccount(null);
        fireKillCallActivity();
    }

    private void setVccsAccount(@Nullable SimpleVccsAccount account) {
        mVccsAccount = account;
        fireOnVccsConnectionChanged(account != null);
    }

    @Nullable
    @Override
    public SimpleVccsConference getMonitoredConference() {
        return mMonitoredConference;
    }

    /**
     * An unknown call id yields false.
     */
    @Override
    public boolean isConferenceCall(int callId) {
        CallData callData = mPhoneC.getCall(callId);
        return callData != null && isConferenceCall(callData);
    }

    /**
     * Compares the conference SIP address with the call's remote user and domain, and the call
     * must also be a VCCS call. Example: an address "1234" has no '@', so for a call whose remote
     * domain is D it becomes "1234@D", which must equal getRemoteUserWithDomain(). Without details
     * or an address the answer is false.
     */
    @Override
    public boolean isConferenceCall(@NonNull CallData callData) {
        boolean isEqual = false;
        if (mMonitoredConference != null && mMonitoredConference.getDetails() != null) {
            if (mMonitoredConference.getDetails().getSipAddress() != null) {
                String remote = mMonitoredConference.getDetails().getSipAddress();
                if (!remote.contains("@")) { // No domain? Append one
                    remote += "@" + callData.getRemoteDomain();
                }
                isEqual = remote.equals(callData.getRemoteUserWithDomain()) && callData.isVccsCall();
            }
        }
        return isEqual;
    }



    /**
     * Scans a copy of the call list and returns the first call that matches the monitored
     * conference, or null.
     */
    @Nullable
    @Override
    public CallData getConferenceCall() {
        // TODO: Instead of iterating through the call list each time, keep the call in a
        // monitored field and make sure it is updated properly on call signaling events
        for (CallData call : mPhoneC.getCallListCopy()) {
            if (isConferenceCall(call)) {
                return call;
            }
        }
        return null;
    }

    @Override
    public boolean hasConferenceCall() {
        return getConferenceCall() != null;
    }

    @Override
    public boolean hasVccsConnection() {
        return mVccsAccount != null;
    }

    @Override
    public boolean isCollabStatusConnecting() {
        return Boolean.TRUE.equals(mCollabConnecting);
    }

    @Override
    public CollabXmppChatInfo getConferenceChatInfo() {
        return mCollabXmppChatInfo;
    }

    @Override
    public SparseArray<OnVoiceActivityChanged> getVoiceActivityChangeList() {
        return mVoiceActivityChanges;
    }

    /**
     * Substring test of the link against the subscription code: code "abc" matches any link
     * containing "abc", and with no monitored conference the empty code makes the result false.
     */
    @Override
    public boolean equalsVccsLink(String link) {
        final String subscriptionCode  = mMonitoredConference != null ? mMonitoredConference.getSubscriptionCode() : "";
        return !subscriptionCode.isEmpty() && link.contains(subscriptionCode);
    }

    /**
     * Self state comes from the static ParticipantManager, which updateParticipants keeps current.
     */
    @Override
    public boolean hasAssignedVideoFloor() {
        ParticipantStatus self = ParticipantManager.getSelf();
        return self != null && self.getHasVideoFloor();
    }

    /**
     * Needs both conference details and a screen-share config; the active flag alone is not
     * enough.
     */
    @Override
    public boolean isScreenshareActive() {
        if (mMonitoredConference == null || mMonitoredConference.getDetails() == null
                || mScreenshareConfig == null) {
            return false;
        }

        return mScreenshareConfig.isActive();
    }

    /**
     * False without details, and false when collaboration is available but no participant is
     * known. Otherwise the conference is live only when the server says so and at least one
     * moderator is present.
     */
    @Override
    public boolean isConferenceLive() {
        if (mMonitoredConference == null || mMonitoredConference.getDetails() == null) {
            return false;
        }

        // without participants the conference
        // is not considered live
        if (isCollabAvailable() && ParticipantManager.isEmpty()) {
            return false;
        }

        return mMonitoredConference.getDetails().getIsConferenceLive()
                && ParticipantManager.getHasModerators();
    }

    /**
     * Returns null unless there are details and an active config; the URL is the alternative link
     * when one exists, otherwise the main link with a display name appended.
     */
    @Override
    public String getScreenshareUrl() {
        if (mMonitoredConference == null || mMonitoredConference.getDetails() == null
                || mScreenshareConfig == null || !mScreenshareConfig.isActive()) {
            return null;
        }

        return mScreenshareConfig.getUrl();
    }

    @Override
    public ScreenShareConfig GetScreenShareConfig() {
        return mScreenshareConfig;
    }

    /**
     * Needs both conference details and a screen-share config before reporting whether an
     * alternative link exists.
     */
    @Override
    public boolean isAlternativeScreenshareAvailable() {
        if (   mMonitoredConference == null
            || mMonitoredConference.getDetails() == null
            || mScreenshareConfig == null) {
            return false;
        }

        return mScreenshareConfig.hasAlternativeUrl();
    }

    /**
     * Mutes or unmutes the local participant. Each guard (no joined conference, self unknown,
     * account not registered) reports the same mute-failure error and stops. The request errors
     * are only logged here, and the request shares mMuteParticipantDisposable with
     * muteParticipant.
     */
    @Override
    @SuppressLint("RxSubscribeOnError")
    public void networkMute(final boolean mute) {
        Preconditions.checkNotNull(mVccsConferenceApi_old, "Conference API is not available");
        if (mMonitoredConference == null || mMonitoredConference.getDetails() == null) {
            fireOnCollabError(R.string.tCollab_Error_ConferenceNetworkMuteFailure);
            Log.w(TAG, "No active conference available");
            return;
        }

        final ParticipantStatus self = ParticipantManager.getSelf();
        if (self == null) {
            fireOnCollabError(R.string.tCollab_Error_ConferenceNetworkMuteFailure);
            Log.w(TAG, "Cannot find the currently active participant");
            return;
        }

        if (mVccsAccount == null || mVccsAccount.getState() != REGISTERED) {
            fireOnCollabError(R.string.tCollab_Error_ConferenceNetworkMuteFailure);
            Log.w(TAG, "Cannot use this account to network mute: " + mVccsAccount);
            return;
        }
        // Disposing the previous request keeps only the latest mute command in flight.
        dispose(mMuteParticipantDisposable);
        mMuteParticipantDisposable = mVccsConferenceApi_rx.muteParticipant(mVccsAccount.getId(),
                mMonitoredConference.getHandle(), self.getParticipantNumber(), mute)
                .doOnError(e -> Log.e(TAG, "Mute participant failed. Reason: " + e))
                .subscribe();
    }

    /**
     * Mutes any participant by number; it requires an account and does not check registration. On
     * failure the self mute event is fired so the UI re-reads the real state from
     * ParticipantManager.
     */
    @Override
    public void muteParticipant(final boolean mute, final int participantNumber) {
        Preconditions.checkNotNull(mVccsAccount, "VCCS account cannot be null at this point");
        if (mMonitoredConference == null || mMonitoredConference.getDetails() == null) {
            Log.w(TAG, "No active conference available");
            return;
        }
        dispose(mMuteParticipantDisposable);
        mMuteParticipantDisposable = mVccsConferenceApi_rx.muteParticipant(mVccsAccount.getId(), mMonitoredConference.getHandle(), participantNumber, mute)
                .subscribe(() -> {}, e -> {
                    fireOnCollabError(R.string.tCollab_Error_ConferenceNetworkMuteFailure);
                    //refresh UI
                    fireOnSelfNetworkMuteChanged();
                    Log.e(TAG, "Mute participant failed. Reason: " + e);
                });
    }


    @Override
    public boolean isNetworkMuted() {
        ParticipantStatus self = ParticipantManager.getSelf();
        return self != null && self.getIsMuted();
    }

    /**
     * Acts only when the calls API reports that recording can be stopped, and stores the local
     * flag first. A host, or anyone in a live conference, sends the command at once; otherwise it
     * is kept in mPendingActiveConference with the participant number captured now, and runs when
     * moderators appear.
     */
    @Override
    public void setRecordingCall(final boolean isRecording) {
        Preconditions.checkNotNull(mVccsConferenceApi_old, "Conference API is not available");
        if (mMonitoredConference == null || mMonitoredConference.getDetails() == null) {
            Log.w(TAG, "No active conference available");
            return;
        }

        final ParticipantStatus self = ParticipantManager.getSelf();
        if (self == null) {
            Log.w(TAG, "Cannot find the currently active participant");
            return;
        }

        if (mVccsAccount == null || mVccsAccount.getState() != REGISTERED) {
            Log.w(TAG, "Cannot use this account to set call recording: " + mVccsAccount);
            return;
        }

        if (mPhoneC.getCallsApi().canStopRecording()) {
            mMonitoredConference.setLocalRecording(isRecording);
            dispose(mRecordingCallDisposable);
            if (mMonitoredConference.isHost() || isConferenceLive()) {
                mRecordingCallDisposable = mVccsConferenceApi_rx.setParticipantRecording(mVccsAccount.getId(),
                        mMonitoredConference.getHandle(), self.getParticipantNumber(), isRecording)
                        .subscribe(() -> {}, e -> {
                            Log.w(TAG, "Call recording failed. Reason: " + e);
                            fireOnCollabError(R.string.tCollab_Error_CallRecording);
                        });
            } else {
                mPendingActiveConference = () -> mRecordingCallDisposable = mVccsConferenceApi_rx.setParticipantRecording(mVccsAccount.getId(),
                        mMonitoredConference.getHandle(), self.getParticipantNumber(), isRecording)
                        .subscribe(() -> {}, e -> {
                            Log.w(TAG, "Call recording failed. Reason: " + e);
                            fireOnCollabError(R.string.tCollab_Error_CallRecording);
                        });
            }
        }
    }

    /**
     * Log text for one participant, or "null".
     */
    private static String debug(ParticipantStatus ps){
        return ps == null ? "null" : "id: " + ps.getUserId() + " call status: " + ps.getCallStatus() + " " + ps.getXmppUsername() + " " + ps.getDisplayName();
    }

    /**
     * Concatenates entries each prefixed by ", ": two statuses give ", id: … , id: …", an empty
     * list gives "" and null gives "null".
     */
    private static String debug(List<ParticipantStatus> statuses) {
        if (statuses == null) {
            return "null";
        }
        String log = "";
        for (ParticipantStatus ps : statuses) {
            log += ", " + debug(ps);
        }
        return log;
    }

    /**
     * Null statuses recompute the diff from ParticipantManager's current state, which is how
     * presenter and screen-share changes refresh the list. A new list is reported only when
     * details exist and the socket participant number is not -1; otherwise joined, left and
     * updated lists are reported. Self changes refresh mute state, a moderator arriving runs the
     * deferred recording, and a presenter leaving clears the screen share.
     */
    private void updateParticipants(@Nullable List<ParticipantStatus> statuses) {
        Log.d(TAG, "Statuses: " + debug(statuses));
        ConferenceDetails details = mMonitoredConference == null ? null : mMonitoredConference.getDetails();
        Diff diff = ParticipantManager.updateParticipants(statuses, details);
        Log.d(TAG, "Participants list diff calculated: " + diff);
        Log.d(TAG, "Left: " + debug(diff.getLeft()));

        Log.i(TAG, "updateParticipants: SocketParticipantNumber = " + (details != null ? details.getSocketParticipantNumber() : -1));

        if (diff.isNewList()) {
            if (details != null && details.getSocketParticipantNumber() != -1) {
                fireOnNewParticipantList(diff.getJoined());
            }
        } else {
            fireOnParticipantListChanged(diff.getJoined(), diff.getLeft(), diff.getUpdated());
        }
        if (diff.isSelfChanged()) {
            ParticipantStatus self = ParticipantManager.getSelf();
            fireOnSelfNetworkMuteChanged();

            if (self != null && self.getCallStatus() == 3) {
                // Self has been disconnected from conference without any operation
                // stemming from user interaction. This means kick or ban
                leaveGroupChat();
                fireOnSelfKicked();
            }
        }
        if (diff.getHasSelfJustJoined()) {
            fireOnSelfJoinedConference();
        }
        if (diff.getModeratorsChanged()) {
            if (ParticipantManager.getHasModerators()) {
                Log.d(TAG, "updateParticipants: host has joined the conference");
                setLocalRecording();
            } else {
                Log.d(TAG, "updateParticipants: host has left the conference");
            }
        }
        // Presenter changes are ignored while no screen-share config exists; losing the presenter
        // drops the config and announces that sharing stopped.
        if (diff.isPresenterChanged() && mScreenshareConfig != null) {
            if (ParticipantManager.getPresenter() == null) {
                mScreenshareConfig = null;
                fireOnPresenterInfoChanged();
                fireOnScreenshareStopped();
            } else {
                fireOnPresenterInfoChanged();
            }
        }
    }

    /**
     * The deferred recording runs only when local recording is on; otherwise it stays pending for
     * a later moderator change.
     */
    private void setLocalRecording() {
        if(mMonitoredConference == null){
            return;
        }

        if(mPendingActiveConference != null && mMonitoredConference.getLocalRecording()){
            Log.d(TAG, "Executing host is in conference");
            mPendingActiveConference.run();
            Log.d(TAG, "host is in conference action executed");
            mPendingActiveConference = null;
        }
    }

    /**
     * Reached from the SDK's unsubscribe callback, the 1000 ms leave timer and onCallEnded, and it
     * cancels that timer first. The unsubscribed flag makes repeat calls return early. Otherwise
     * it clears participants and screen share, marks the conference unsubscribed and disables the
     * account. The handle is used only for logging, and 0 is the handler's return value.
     */
    private int forceUnsubscribe(@Nullable OnUnsubscribe event) {
        Preconditions.checkNotNull(mVccsConferenceApi_old, "Conference API is not available");
        dispose(mUnsubscribeConferenceDisposable);
        final int vccsAccountHandle = event == null ? (mVccsAccount == null ? -1 : mVccsAccount.getId()) : event.getVccsAccountHandle();

        if (mVccsAccount == null) {
            Log.w(TAG, "Unsubscribed from conference with no active account");
        } else {
            Log.d(TAG, "Unsubscribed from conference with account " + mVccsAccount.getDisplayName());
        }
        if (mMonitoredConference == null) {
            Log.w(TAG, "Conference is null in #onUnsubscribe()");
            return 0;
        } else if (mMonitoredConference.isUnsubscribed()) {
            Log.w(TAG, "Conference is already unsubscribed!");
            return 0;
        }
        ParticipantManager.clear(true);
        mScreenshareConfig = null;
        mMonitoredConference.setUnsubscribed(true);
        Log.d(TAG, "Conference unsubscribed for " + (mVccsAccount == null ? "NULL" : mVccsAccount.getUsername()));
        Log.d(TAG, "Disabling VCCS account " + vccsAccountHandle);
        disableCollabAccount();
        return 0;
    }

    /**
     * Only a moderator may change this: without a moderator self or an account the -1 sentinel
     * skips the request. The local flag is set before the request and request errors are not
     * handled here.
     */
    @Override
    @SuppressLint("RxSubscribeOnError")
    public void setMuteAllParticipant(boolean isMute) {
        final ParticipantStatus self = ParticipantManager.getSelf();
        int accountId = self != null && self.getIsModerator() && mVccsAccount != null ?
                mVccsAccount.getId() : -1;
        if (mMonitoredConference != null && accountId != -1) {
            mMonitoredConference.setMuteAllParticipant(isMute);
            dispose(mMuteOthersParticipantDisposable);
            mMuteOthersParticipantDisposable = mVccsConferenceApi_rx.setMuteOthers(accountId, mMonitoredConference.getHandle(), isMute).subscribe();
        }
    }

    @Override
    public boolean isMuteAllParticipants() {
        return mMonitoredConference != null && mMonitoredConference.isMuteAllParticipant();
    }

    /**
     * Same moderator gate and -1 sentinel as mute-all; the local lock flag is set before the
     * request is sent.
     */
    @Override
    @SuppressLint("RxSubscribeOnError")
    public void setLockBridgeMute(boolean isLock) {
        final ParticipantStatus self = ParticipantManager.getSelf();
        int accountId = self != null && self.getIsModerator() && mVccsAccount != null ?
                mVccsAccount.getId() : -1;
        if (mMonitoredConference != null && accountId != -1) {
            mMonitoredConference.setLockBridgeMute(isLock);
            dispose(mLockBridgeMuteDisposable);
            mLockBridgeMuteDisposable = mVccsConferenceApi_rx.setMuteLock(accountId, mMonitoredConference.getHandle(), isLock).subscribe();
        }
    }

    @Override
    public boolean isLockBridgeMute() {
        return mMonitoredConference != null && mMonitoredConference.isLockBridgeMute();
    }

    @Override
    public boolean isChimeActive() {
        return mMonitoredConference != null && mMonitoredConference.isChime();
    }

    /**
     * No moderator check here. The local flag is set first, and the next list update overwrites it
     * with entry tone AND exit tone from the server.
     */
    @Override
    @SuppressLint("RxSubscribeOnError")
    public void setChime(boolean isChime) {
        if (mMonitoredConference != null && mVccsAccount != null) {
            mMonitoredConference.setChime(isChime);
            dispose(mChimeDisposable);
            mChimeDisposable = mVccsConferenceApi_rx.setChimeStatus(mVccsAccount.getId(), mMonitoredConference.getHandle(), isChime).subscribe();
        }
    }

    /**
     * -1 means there is no monitored conference.
     */
    @Override
    public int getVideoLayout() {
        return mMonitoredConference != null ? mMonitoredConference.getVideoLayout() : -1;
    }

    /**
     * Does not change the local flag; onConferenceListUpdated updates it and fires the change
     * event when the server's recording state differs.
     */
    @Override
    @SuppressLint("RxSubscribeOnError")
    public void setNetworkRecording(final boolean networkRecording) {
        if (mMonitoredConference != null && mVccsAccount != null) {
            dispose(mNetworkRecordingDisposable);
            mNetworkRecordingDisposable = mVccsConferenceApi_rx.setNetworkRecording(mVccsAccount.getId(), mMonitoredConference.getHandle(), networkRecording)
                    .subscribe(() -> {}, e -> Log.e(TAG, "Set network recording failed. Reason: " + e.getMessage()));
        }
    }

    @Override
    public boolean getNetworkRecordingStatus() {
        return mMonitoredConference != null && mMonitoredConference.isNetworkRecording();
    }

    /**
     * Stores the layout's numeric value locally before asking the server.
     */
    @Override
    public void setVideoLayout(VideoLayout videoLayout) {
        if (mMonitoredConference != null && mVccsAccount != null) {
            mMonitoredConference.setVideoLayout(videoLayout.getValue());
            dispose(mSetVideoLayoutDisposable);
            mSetVideoLayoutDisposable = mVccsConferenceApi_rx.setVideoLayout(mVccsAccount.getId(),
                    mMonitoredConference.getHandle(), videoLayout)
                    .subscribe(() -> {}, e -> Log.e(TAG, "Mixer options command failed. Reason: " + e));
        }
    }

    @Override
    public boolean isConferenceLocked() {
        return mMonitoredConference != null && mMonitoredConference.isConferenceLock();
    }

    @Override
    @SuppressLint("RxSubscribeOnError")
    public void setLockConference(boolean lock) {
        if (mMonitoredConference != null && mVccsAccount != null) {
            mMonitoredConference.setConferenceLock(lock);
            dispose(mLockConferenceDisposable);
            mLockConferenceDisposable = mVccsConferenceApi_rx.setParticipantsLock(mVccsAccount.getId(),
                    mMonitoredConference.getHandle(), lock)
                    .subscribe(() -> {}, e -> Log.e(TAG, "Set lock conference failed. Reason: " + e));
        }
    }

    /**
     * On success the participant named in the reply becomes the presenter, the participant diff is
     * recomputed so presenter changes are reported, and observers are told.
     */
    @Override
    @SuppressLint("RxSubscribeOnError")
    public void setScreenSharePresenter(final int participantHandle) {
        if (mMonitoredConference != null && mVccsAccount != null) {
            dispose(mScreenSharePresenterDisposable);
            mScreenSharePresenterDisposable = mVccsConferenceApi_rx.setScreenSharePresenter(mVccsAccount.getId(),
                    mMonitoredConference.getHandle(), participantHandle)
                    .subscribe(holder -> {
                        Log.d(TAG, "onSetScreensharePresenter: " + holder.getData());
                        ParticipantStatus presenter = ParticipantManager.findById(holder.getData().getVccsConferenceParticipantHandle());
                        ParticipantManager.setPresenter(presenter);
                        updateParticipants(null);
                        fireOnPresenterInfoChanged();
                    }, e -> Log.e(TAG, "Screen share command failed. Reason: " + e.getCause()));
        }
    }

    @Override
    public void setVideoFloor(final int participantHandle) {
        if (mMonitoredConference != null && mVccsAccount != null) {
            dispose(mSetVideoFloorDisposable);
            mSetVideoFloorDisposable = mVccsConferenceApi_rx.setVideoFloorParticipant(mVccsAccount.getId(),
                    mMonitoredConference.getHandle(), participantHandle)
                    .subscribe(() -> {}, e -> Log.e(TAG, "Mixer options command failed. Reason: " + e));
        }
    }

    /**
     * Errors are only logged; any removal shows up through the participant list updates.
     */
    @Override
    public void kickParticipant(final int participantHandle) {
        if (mMonitoredConference != null && mVccsAccount != null) {
            mKickParticipantDisposable = mVccsConferenceApi_rx.kickParticipant(mVccsAccount.getId(), mMonitoredConference.getHandle(), participantHandle)
                    .subscribe(() -> {}, e -> Log.e(TAG, "Kick participant failed. Reason: ", e));
        }
    }

	/**
	 * Runs in two stages. When not forced and a conference call is still up, only the call is hung
	 * up, and onCallEnded then continues the leave. Forced or with no call, a subscribed
	 * conference is unsubscribed by bridge number, or, without details yet, the leave is deferred
	 * to the next list update. A 1000 ms timer then calls forceUnsubscribe if no reply has done
	 * so, and the chat is left. Returns false when nothing applied.
	 */
	@SuppressLint("RxSubscribeOnError")
    private boolean leaveConference(final boolean force) {
		CallData conferenceCall = getConferenceCall();

		if (! force && conferenceCall != null
                && conferenceCall.getCallState() != ICallStateObserver.ECallStates.STATE_DISCONNECTED) {
			Log.d(TAG, "leaveConference: Dropping call " + conferenceCall);
			mPhoneC.getCallsApi().hangup(conferenceCall.getCallId());
			return true;
		}

		if (mVccsConferenceApi_old != null && mVccsAccount != null && mMonitoredConference != null && ! mMonitoredConference.isUnsubscribed()) {
			Log.d(TAG, "leaveConference: Unsubscribing from conference " + mMonitoredConference);
			if (mMonitoredConference.getDetails() != null) {
				String bridgeNumber = String.valueOf(mMonitoredConference.getDetails().getBridgeNumber());
				mVccsConferenceApi_old.Unsubscribe(mVccsAccount.getId(), bridgeNumber);
			} else {
				mPendingAction = details -> leaveConference();
			}

			// Unsubscription timeout
			dispose(mUnsubscribeConferenceDisposable);
			// Observable.timer emits on RxJava's computation scheduler, so forceUnsubscribe from
			// this path runs off the main thread.
			mUnsubscribeConferenceDisposable = Observable.timer(1000, MILLISECONDS)
					.subscribe(l -> forceUnsubscribe(null));
            leaveGroupChat();
			return true;
		}
		Log.d(TAG, "leaveConference: Conditions not met, skipping leave command");
		return false;
	}

    /**
     * Persistent rooms require both the feature and the user setting; those rooms are deleted,
     * others are only left. mCollabXmppChatInfo is not cleared here.
     */
    private void leaveGroupChat(){
        if(mCollabXmppChatInfo == null){
            return;
        }

        boolean isPersistentChatRoom = mSettingsC.getBool(ESetting.PersistentChatRoomsEnabled) && mSettingsC.getBool(ESetting.FeaturePersistentChatRooms);
        if (isPersistentChatRoom) {
            getChatApi().getChatRoomApi().deleteCollabChatRoom(
                    Jid.Companion.fromString(mCollabXmppChatInfo.getChatRoomJid())
            );
        } else {
            getChatApi().leaveGroupChat(mCollabXmppChatInfo.getChatRoomJid());
        }
    }

    @Override
    public boolean leaveConference() {
        return leaveConference(false);
    }

    /**
     * Dials the conference address when no account is given, or the direct number otherwise, using
     * that account's nickname. The called flag prevents a second dial for the same conference, and
     * a repeat registration counts as success. The destination must be a valid user name or phone
     * number, and video is used when both video settings are on. Any failure reports an error and
     * leaves.
     */
    private void dialConference(Account sipAccount) {
        Preconditions.checkNotNull(mVccsAccount, "Collab account cannot be null at this point");
        if (mMonitoredConference == null || mMonitoredConference.getDetails() == null) {
            Log.w(TAG, "Local conference info is missing");
            fireOnCollabError(R.string.tCollab_Error_ConferenceUpdateInvalid);
            return;
        }

        boolean success;
        final String destination = sipAccount == null ? mMonitoredConference.getDetails().getSipAddress() : mVccsAccount.getDirectNumber();
        CallData activeCall = mPhoneC.getActiveCall();
        Log.d(TAG, "Attempting to call " + destination + ". Currently active call is: '" + (activeCall == null ? "" : activeCall.getRemoteUserWithDomain()) + "'");

        final boolean sipCallNeeded = ! mMonitoredConference.isCalled();
        if (Validator.isValidUserName(destination) || Validator.isValidPhoneNumber(destination)) {
            if (sipCallNeeded) {
                if (mSettingsC.getBool(ESetting.FeatureVideo) && mSettingsC.getBool(ESetting.VideoEnabled)) {
                    success = mPhoneC.callVideo(destination, sipAccount == null ? "" : sipAccount.getNickname(), true);
                } else {
                    success = mPhoneC.call(destination, sipAccount == null ? "" : sipAccount.getNickname(),
                            "", CallData.ECallType.Generic, true);
                }
                mMonitoredConference.setCalled(success);
            } else {
                success = true;
                Log.w(TAG, "Bridge already called, not calling again..");
            }

            // The direct number is cleared after each attempt, whether or not a call was placed.
            mVccsAccount.setDirectNumber("");
            if (success) {
                Log.d(TAG, "Successfully finished bridge call task for: " + destination);
            } else {
                Log.e(TAG, "Failed to call bridge: " + destination);
                fireOnCollabCallError(mPhoneC.getLastError());
                leaveConference();
            }
        } else {
            Log.e(TAG, "Invalid bridge number: " + destination);
            fireOnCollabError(R.string.tCollab_Error_ConferenceCallInvalidNumber);
            Log.e(TAG, "Failed to call bridge: " + destination);
            leaveConference();
        }
    }

    /**
     * Appends "?displayName=" with the primary account's display name, or with a fixed prefix plus
     * a random number from 0 to 999 when there is no primary account. Example: URL U and display
     * name N give "U?displayName=N".
     */
    private String addDisplayNameToUrl(@NonNull String screenShareUrl) {
        final Account primaryAccount = mEntityManager.findPrimaryAccount();
        final String displayName = "Imposter_" + new Random().nextInt(1000);
        return screenShareUrl + "?displayName=" + (primaryAccount != null
                ? primaryAccount.getStr(EAccountSetting.DisplayName)
                : displayName);
    }

    /**
     * The conference is treated as hosted by this user when its bridge SIP equals the bridge in
     * the reply. A non-host that needs a PIN is marked, observers are told and a coordinated event
     * is published, and the flow waits for sendPinAuthentication; otherwise it subscribes at once.
     * A collab failure leaves the conference, and CONFERENCE_NOT_FOUND also reports a connection
     * failure.
     */
    private void getConferenceConnectionInfo(int accountId, String subscriptionCode) {
        dispose(mConferenceConnectionInfoDisposable);
        mConferenceConnectionInfoDisposable = mVccsConferenceApi_rx.getConferenceConnectionInfo(accountId, subscriptionCode)
                .subscribe(holder -> {
                    Preconditions.checkNotNull(mMonitoredConference, "Cannot invoke this when there is no conference");
                    mMonitoredConference.setHost(Objects.equals(mMonitoredConference.getBridgeSip(), holder.getData().getBridge()));
                    if (holder.getData().getPinRequired() && !mMonitoredConference.isHost()) {
                        mMonitoredConference.setPinRequired(true);
                        fireonPinRequired();
                        mCoordinatedEventAggregatorPublishSide.sendCoordinatedEvent(CoordinatedEventType.COLLAB_PIN_REQUIRED, null);
                    } else {
                        subscribeToConference();
                    }
                }, e -> {
                    if (e instanceof CollabConferenceFailure) {
                        final String failureReason = ((CollabConferenceFailure) e).getFailureReason();
                        Log.e(TAG, "Conference connection info failed. Reason: " + failureReason);
                        if (failureReason.contains(ERROR_CONFERENCE_NOT_FOUND)) {
                            fireOnCollabConnectionFailed();
                        }
                        leaveConference();
                    } else {
                        Log.e(TAG, "message:", e);
                    }
                });
    }

    /**
     * Reconnecting only re-announces an active screen share so observers reload it.
     */
    @Override
    public void onNetworkConnected(@NotNull ENetworkType networkType, @NotNull EMobileType mobileType) {
        if (mScreenshareConfig != null && mScreenshareConfig.isActive()) {
            fireOnScreenshareUpdate();
        }
    }

    @Override
    public void onNetworkDisconnected() {
        if (mScreenshareConfig != null && mScreenshareConfig.isActive()) {
            // The config is marked inactive with an empty URL and no alternative link, but the
            // presenter handle is kept.
            mScreenshareConfig.updateValues(false, "", false, mScreenshareConfig.getPresenterHandle());
            fireOnScreenshareUpdate();
        }
    }

    /**
     * Watches only the SIP channel of the direct account created after subscription. Registration,
     * including outbound-only, dials the bridge. A failed registration forgets and deletes the
     * direct account and then leaves the conference.
     */
    private final IAccountsStateObserver mAccountsListener = new IAccountsStateObserver() {
        @Override
        public void onStateChanged(@NonNull final Account account, @NonNull final ERegistrationState state) {
            // Need this just to implement
        }

        @Override // IAccountsStateObserver
        public void onChannelStateChanged(@NonNull final Account account,
                                          @NonNull final AbstractRegistrationManager.RegistrationChannelId id,
                                          @NonNull final IRegistrationChannelState state) {
            if (mVccsAccount == null) {
                return;
            }

            final Integer vccsSipAccountId = mVccsAccount.getDirectAccountId();
            if (vccsSipAccountId == null || account.getId() != vccsSipAccountId || id.getChannel() != ERegistrationChannel.Sip) {
                return;
            }

            Log.d(TAG, "onChannelStateChanged Collab: Direct account status changed: " + state);

            if( state == ESipRegistrationState.Registered || state == ESipRegistrationState.RegisteredOutboundOnly){
                dialConference(account);
            } else if(account.getState() == ERegistrationState.RegistrationFailed){
                Log.e(TAG, "Direct account registration failed");
                mVccsAccount.setDirectAccountId(null);
                mVccsAccount.setDirectNumber("");
                mAccountsC.deleteAccount(account);
                leaveConference();
            }
        }
    };

    /**
     * Calls listener: the new-call path ends the connecting state and requests XMPP chat info once
     * the conference call appears, and the end path decides how to finish the session.
     */
    private final ICallsApiListener mCallsApiListener = new CallsApiAdapter() {
        @Override
        @SuppressLint("RxSubscribeOnError")
        public void onNewCall(@NonNull CallInfo callInfo, boolean onlyCall) {
            if (!isCollabAvailable()) {
                Log.d(TAG, "Not VCCS-capable, ignoring..");
                return;
            }

            if (mVccsAccount == null || mMonitoredConference == null || mMonitoredConference.getDetails() == null) {
                Log.w(TAG, "No conference active, cannot end subscription");
                return;
            }

            // The XMPP info reply arrives in onXMPPAccountInfo, which starts the conference chat.
            if (isConferenceCall(callInfo.getCallId())) {
                mCollabConnecting = false;
                dispose(mXmppAccountInfoDisposable);
                mXmppAccountInfoDisposable = mVccsConferenceApi_rx.getXmppAccountInfo(
                        mVccsAccount == null ? -1 : mVccsAccount.getId(), mMonitoredConference.getHandle(), false)
                        .subscribe();
            }
        }

        // Acts only on VCCS calls while a joined conference exists, and only when the ended call
        // is the current conference call. A non-host whose account is no longer registered is
        // reported as kicked and force-unsubscribed. A registered account stops recording and
        // leaves forcibly. An unregistered host is force-unsubscribed without the kick event.
        @Override
        public void onCallEnded(@NonNull final CallInfo callInfo, boolean lastCall) {
            if (!isCollabAvailable()) {
                Log.d(TAG, "Not VCCS-capable, ignoring..");
                return;
            } else if (!callInfo.isVccsCall()) {
                return;
            }

            if(mVccsAccount == null || mMonitoredConference == null || mMonitoredConference.getDetails() == null){
                Log.w(TAG, "No conference active, cannot end subscription");
                return;
            }

            final CallData conferenceCall = getConferenceCall();
            Log.d(TAG, "onCallEnded: Conference call = " + conferenceCall + ", endedCall = " + callInfo);
            Log.d(TAG, "onCallEnded: VccsAccount State = " + mVccsAccount.getState());

            if (conferenceCall != null && callInfo.getCallId() == conferenceCall.getCallId()) {
                if( mVccsAccount.getState() != EAccountState.REGISTERED  && ! mMonitoredConference.isHost()  ) {
                    Log.d(TAG, "onCallEnded: host removed you from the conference");
                    fireOnSelfKicked();
                    Log.d(TAG, "onCallEnded: vccs acc state is not registered,call force unsubscribe");
                    forceUnsubscribe(null);
                } else if ( mVccsAccount.getState() == EAccountState.REGISTERED  ) {
                    setRecordingCall(false);
                    leaveConference(true);
                } else {
                    Log.d(TAG, "onCallEnded: vccs acc state is not registered,call force unsubscribe");
                    forceUnsubscribe(null);
                }
            }
        }
    };

    /**
     * SDK callbacks for the VCCS account; onPersistentAccountRegistered adds it and removeAccount
     * or onPersistentAccountUnregistered remove it. Each callback returns 0.
     */
    private final SipVccsConferenceHandler mConferenceListener = new SipVccsConferenceHandler.SipVccsConferenceAdapter() {
        @Override
        public int onUnsubscribe(SipVccsConferenceApi api, OnUnsubscribe event) {
            return forceUnsubscribe(event);
        }

        // Even when the server refuses, the conference is cleaned up locally just as in
        // forceUnsubscribe. A later timer call then returns early because the conference is
        // already marked unsubscribed.
        @Override
        public int onUnsubscribeFailure(SipVccsConferenceApi api, OnUnsubscribeFailure event) {
            Preconditions.checkNotNull(mVccsConferenceApi_old, "Conference API is not available");
            Log.e(TAG, "Failed to unsubscribe from conference. Reason: " + event.getUnsubscribeFailureReason());
            if (ClientConfig.get().isDebugMode()) {
                fireOnCollabError(R.string.tCollab_Error_UnsubscriptionFailed);
            }
            if (mVccsAccount == null) {
                Log.w(TAG, "Unsubscribe failed from conference with no active account");
            } else {
                Log.d(TAG, "Unsubscribe failed from conference with account " + mVccsAccount.getDisplayName());
            }
            if (mMonitoredConference == null) {
                Log.w(TAG, "Conference is null in #onUnsubscribeFailure()");
                return 0;
            }
            ParticipantManager.clear(true);
            mScreenshareConfig = null;
            mMonitoredConference.setUnsubscribed(true);
            Log.d(TAG, "Disabling account, conference unsubscribe failed for " + (mVccsAccount == null ? "NULL" : mVccsAccount.getUsername()));
            if (mVccsAccount != null) {
                disableCollabAccount();
            }
            return 0;
        }

        // Updates for other account handles are ignored. An empty list either ends the session (no
        // conference), retries through connection info when login is not required, or reports an
        // error. Otherwise the matching entry's details are copied into the conference, the
        // pending step runs once with them, and a subscribed conference with details is announced
        // with its participants refreshed.
        @Override
        public int onConferenceListUpdated(SipVccsConferenceApi api, OnConferenceListUpdated event) {
            int accountId = event.getVccsAccountHandle();
            List<ConferenceListChange> conferenceListChange = event.getConferenceListUpdatedEvent().getConferenceListChange();

            if (mVccsAccount == null) {

                CrashInDebug.with(TAG, "Account ["+ accountId + "] is null");

                Log.w(TAG, "Cannot find account with ID " + accountId);
                fireOnCollabError(R.string.tCollab_Error_ConferenceUpdateInvalid);
                return 0;
            } else if (mVccsAccount.getId() != accountId) {
                Log.d(TAG, "Ignoring conference list update for account " + accountId);
                return 0;
            } else if (conferenceListChange == null || conferenceListChange.isEmpty()) {
                Log.w(TAG, "No conference changes from server");
                if (mMonitoredConference == null) {
                    fireOnCollabError(R.string.tCollab_Error_ConferenceUpdateInvalid);
                    disableCollabAccount();
                } else if (! mVccsAccount.getIsLoginRequired()) {
                    Log.w(TAG, "trying to subscribe conference hosted on different server environment");
                    getConferenceConnectionInfo(mVccsAccount.getId(), mMonitoredConference.getSubscriptionCode());
                } else {
                    fireOnCollabError(R.string.tCollab_Error_ConferenceUpdateInvalid);
                }
                return 0;
            }

            // Picks the first entry, in server order, where this user is socket moderator or the
            // id equals the monitored id; blockingFirst(null) gives null when none match. Example:
            // [A id 5 not moderator, B id 7 moderator] with monitored id 5 picks A.
            ConferenceListChange changedConference = Observable.fromIterable(conferenceListChange)
                    .filter(elem -> elem.getConferenceDetails().getSocketModerator() || (mMonitoredConference != null && elem.getConferenceDetails().getId() == mMonitoredConference.getId()))
                    .blockingFirst(null);
            ConferenceDetails details = changedConference == null ? null : changedConference.getConferenceDetails();
            if (details == null) {
                Log.e(TAG, "Conference details are not available from server");
                fireOnCollabError(R.string.tCollab_Error_ConferenceUpdateInvalid);
                leaveConference();
                return 0;
            }

            if(mMonitoredConference != null){
                // Details are copied before the pending step runs so that step sees the server's
                // id, handle and bridge.
                mMonitoredConference.setDetails(details);
                mMonitoredConference.setId(details.getId());
                mMonitoredConference.setHandle(details.getId());
                mMonitoredConference.setBridgeSip(details.getBridgeNumber());
                mMonitoredConference.setVideoLayout(details.getCurrentVideoLayout());
                mMonitoredConference.setConferenceLock(details.getParticipantLocked());
                // Chime is on only when both entry and exit tones are on.
                mMonitoredConference.setChime(details.getEntryTone() && details.getExitTone());
                mMonitoredConference.setHost(details.getSocketModerator());
                mMonitoredConference.setIsModerated(details.getHosted());
                mMonitoredConference.setHostInConference(details.getHostInConference());

                // The recording event fires only when the server value differs from the local one.
                if(mMonitoredConference.isNetworkRecording() != details.getisRecording()) {
                    mMonitoredConference.setIsNetworkRecording(details.getisRecording());
                    fireOnNetworkRecordingChanged(details.getisRecording());
                }
            }

            Log.d(TAG, "Executing pending action");
            // An exception from the step is rethrown as a RuntimeException before the slot is
            // cleared, so the step would stay pending.
            if(mPendingAction != null) {
                try {
                    mPendingAction.accept(details);
                    Log.d(TAG, "Pending action executed");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                mPendingAction = null;
            }

            // The host flow can reach here without a monitored conference, in which case only the
            // pending step ran.
            if (mMonitoredConference == null) {
                Log.d(TAG, "Conference is null in host scenario, skipping updates");
                return 0;
            }

            if (mMonitoredConference.isUnsubscribed()) {
                Log.i(TAG, "Conference is already unsubscribed");
            } else if (mMonitoredConference.getDetails() == null) {
                Log.w(TAG, "Matching conference not found");
                fireOnCollabError(R.string.tCollab_Error_ConferenceChangesZero);
            } else {
                Log.d(TAG, "Conference match found");
                fireOnConferenceChanged(mMonitoredConference);
                Log.d(TAG, "Updating participants...");
                updateParticipants(mMonitoredConference.getDetails().getParticipiants());
                Log.d(TAG, "Participants updated!");
            }
            return 0;
        }

        @Override
        public int onQueryConferenceListFailure(SipVccsConferenceApi api, OnQueryConferenceListFailure event) {
            Log.e(TAG, "Failed to get conference list update. Reason: " + event.getOnQueryConferenceListFailureReason());
            fireOnCollabError(R.string.tCollab_Error_ConferenceUpdateFailed);
            return 0;
        }

        // The event must carry the monitored conference's handle, and an empty change list is
        // reported as an error. Otherwise the statuses are extracted and go through
        // updateParticipants as a change, not as a new list.
        @Override
        public int onParticipantListUpdated(SipVccsConferenceApi api, OnParticipantListUpdated event) {
            Log.d(TAG, "Participant list updated! Changes: " + event.getParticipantListUpdatedEvent().getParticipantListChangeCount());
            final int vccsConferenceHandle = event.getVccsConferenceHandle();
            if(mMonitoredConference == null || vccsConferenceHandle != mMonitoredConference.getHandle()) {
                Log.w(TAG, "Participant conference mismatch");
                fireOnCollabError(R.string.tCollab_Error_ConferenceUpdateParticipants);
                return 0;
            }

            List<ParticipantListChange> participantListChangeList = event.getParticipantListUpdatedEvent().getParticipantListUpdatedEvent();
            if( participantListChangeList.isEmpty() ){
                Log.w(TAG, "Participants updated, changes value is " + participantListChangeList);
                fireOnCollabError(R.string.tCollab_Error_ConferenceUpdateParticipants);
                return 0;
            }

            List<ParticipantStatus> statuses = new ArrayList<>();
            for(ParticipantListChange pa : participantListChangeList) {
                statuses.add(pa.getParticipantStatus());
            }
            updateParticipants(statuses);
            return 0;
        }

        @Override
        public int onScreenShareConfigChanged(SipVccsConferenceApi api, OnScreenShareConfigChanged event) {
            ScreenShareConfigEvent screenShareConfigEvent = event.getScreenShareConfigEvent();

            Log.d(TAG, "onScreenshareConfigChanged: " + event.getScreenShareURL());
            String alternativeLink = "";
            // When several entries are named "alternativeLink", the last one wins.
            for (ScreenSharingInfo screenSharingInfo : screenShareConfigEvent.getScreenSharingInfoList()) {
                if (screenSharingInfo.getName().equals("alternativeLink")) {
                    alternativeLink = screenSharingInfo.getValue();
                }
                Log.d(TAG, "Name: " + screenSharingInfo.getName() + " Value: " + screenSharingInfo.getValue());
            }

            final String mainLink = addDisplayNameToUrl(screenShareConfigEvent.getScreenShareURL());
            Log.d(TAG, "Screenshare mainLink: " + mainLink);

            // The alternative link takes priority over the main link when it is non-empty.
            String screenSharingUrl = TextUtils.isEmpty(alternativeLink) ? mainLink : alternativeLink;
            Log.d(TAG, "Screenshare url: " + screenSharingUrl);
            int participantHandle = screenShareConfigEvent.getVccsConferenceParticipantHandle();
            boolean active = screenShareConfigEvent.getScreenShareActive();
            boolean hasAlternativeUrl = !TextUtils.isEmpty(alternativeLink);

            // A new config always refreshes participants; an existing one is compared with a copy
            // taken before the update and refreshes only when something changed.
            if (mScreenshareConfig == null) {
                mScreenshareConfig = new ScreenShareConfig(active, screenSharingUrl, hasAlternativeUrl, participantHandle);
                updateParticipants(null);
            } else {
                ScreenShareConfig oldConfig = new ScreenShareConfig(mScreenshareConfig);
                mScreenshareConfig.updateValues(active, screenSharingUrl, hasAlternativeUrl, participantHandle);
                if (! oldConfig.equals(mScreenshareConfig)) {
                    Log.i(TAG, "Updated screen share config instance, now it's @" + Integer.toHexString(mScreenshareConfig.hashCode()));
                    updateParticipants(null);
                }
            }
            Log.d(TAG, "Screenshare participant Handle: " + participantHandle);
            Log.d(TAG, "Screenshare Active: " + active);
            // Started or stopped is announced on every config event, even if nothing changed.
            if (mScreenshareConfig != null && mScreenshareConfig.isActive()) {
                Log.d(TAG, "Screenshare Started");
                fireOnScreenshareStarted(mScreenshareConfig.getUrl());
            } else {
                Log.d(TAG, "Screenshare Stopped");
                fireOnScreenshareStopped();
            }
            fireOnPresenterInfoChanged();
            return 0;
        }

        @Override
        public int onScreenShareCommandFailure(SipVccsConferenceApi api, OnScreenShareCommandFailure event) {
            Log.e(TAG, "Screen share command failed. Reason: " + event.getVccsConferenceParticipantFailureReason());
            return 0;
        }

        @Override
        public int onMixerOptionsCommandFailure(SipVccsConferenceApi api, OnMixerOptionsCommandFailure event) {
            Log.e(TAG, "Mixer options command failed. Reason: " + event.getSubscribeFailureReason());
            return 0;
        }

        // Dropbox is considered connected when the config's token is non-empty.
        @Override
        public int onQueryConferenceConfig(SipVccsConferenceApi api, OnQueryConferenceConfig event) {
            if (mMonitoredConference != null && event.getConferenceConfigEvent() != null) {
                String box = event.getConferenceConfigEvent().getDropBoxToken();
                mMonitoredConference.setHasDropBox( !box.isEmpty() );
                mMonitoredConference.setIsAutoRecording(event.getConferenceConfigEvent().getAutoRecord());
            }
            return 0;
        }

        @Override
        public int onQueryConferenceConfigFailure(SipVccsConferenceApi api, OnQueryConferenceConfigFailure event) {
            Log.e(TAG, "Query Conference Config failed. Reason: " + event.getOnQueryConferenceConfigFailureReason());
            return 0;
        }

        // Debug builds throw. Otherwise the account is disabled only when no conference call is
        // running.
        @Override
        public int onSetConferenceConfigFailure(SipVccsConferenceApi api, OnSetConferenceConfigFailure event) {
            if(ClientConfig.get().isDebugMode()){
                throw new IllegalStateException(event.getOnSetConferenceConfigFailureReason());
            }
            Log.e(TAG, "Set conference config failed. Reason: " + event.getOnSetConferenceConfigFailureReason());
            // disable the account when no conference call is active
            if (getConferenceCall() == null) {
                disableCollabAccount();
            }
            return 0;
        }

        // Without a chat account the chat info is cleared. Otherwise the chat is started and the
        // info is stored only after initCollabChat succeeds, so the log line at the end shows the
        // value stored before, unless that call emits at once.
        @Override
        public int onXMPPAccountInfo(SipVccsConferenceApi api, OnXMPPAccountInfo event) {
            XMPPAccountInfoEvent xMPPAccountInfoEvent = event.getXMPPAccountInfoEvent();

            final Account account = mEntityManager.getXmppChatAccount();
            if (account == null) {
                mCollabXmppChatInfo = null;
                Log.w(TAG, "No valid XMPP account for chat");
            } else {
                final CollabXmppChatInfo chatInfo = new CollabXmppChatInfo(xMPPAccountInfoEvent.getDomain(),
                        xMPPAccountInfoEvent.getProxy(), xMPPAccountInfoEvent.getPort(),
                        xMPPAccountInfoEvent.getChatRoomJid(), xMPPAccountInfoEvent.getUserName(), xMPPAccountInfoEvent.getPassword());
                mInitCollabChatDisposable = getChatApi().initCollabChat(
                        chatInfo.getChatRoomJid(), chatInfo.getUsername(), chatInfo.getPassword(), account)
                        .subscribe(l -> {
                            mCollabXmppChatInfo = chatInfo;
                            fireOnCollabChatStarted();
                        },
                        e -> Log.i(TAG, "onXMPPAccountInfo: Error" + e.getMessage()));
                Log.i(TAG, "onXMPPAccountInfo: " + mCollabXmppChatInfo);
            }
            return 0;
        }

        @Override
        public int onXMPPAccountInfoFailure(SipVccsConferenceApi api, OnXMPPAccountInfoFailure event) {
            Log.e(TAG, "XMPP failure. Reason: " + event.getOnXMPPAccountInfoFailureReason());
            fireOnCollabError(R.string.tCollab_Error_XmppConnection);
            return 0;
        }

        // Keeps only the newest event per participant handle before notifying observers.
        @Override
        public int onVoiceActivityChanged(SipVccsConferenceApi api, OnVoiceActivityChanged event) {
            final int participantHandle = event.getVccsConferenceParticipantHandle();
            mVoiceActivityChanges.put(participantHandle, event);
            fireOnParticipantVoiceActivityChanged(event);
            return 0;
        }

        @Override
        public int onConferenceModeUpdated(SipVccsConferenceApi api, OnConferenceModeUpdated event) {
            Log.d(TAG, "onConferenceModeUpdated: " + event.toString());
            return 0;
        }
    };

    private void fireOnVccsConnectionChanged(final boolean hasVcssConnection) {
        notifyObserver(observer -> observer.onVccsConnectionChanged(hasVcssConnection));
    }

    private void fireOnConferenceChanged(@NonNull final SimpleVccsConference conference) {
        notifyObserver(observer -> observer.onConferenceChanged(conference));
    }

    private void fireOnParticipantListChanged(@NonNull final List<ParticipantStatus> newParticipants,
                                              @NonNull final List<ParticipantStatus> removedParticipant,
                                              @NonNull final List<ParticipantStatus> updatedParticipants) {
        // Reported only while a conference call exists and at least one list is non-empty;
        // observers get copies of the lists.
        if (getConferenceCall() != null && (!newParticipants.isEmpty() || !removedParticipant.isEmpty() || !updatedParticipants.isEmpty())) {
            notifyObserver(observer -> observer.onParticipantListChanged(new ArrayList<>(newParticipants),
                    new ArrayList<>(removedParticipant), new ArrayList<>(updatedParticipants)));
        }
    }

    private void fireOnNewParticipantList(@NonNull final List<ParticipantStatus> newParticipantList) {
        // Observers receive a copy so they cannot change the diff's list.
        notifyObserver(observer -> observer.onNewParticipantList(new ArrayList<>(newParticipantList)));
    }

    private void fireOnCollabError(@StringRes final int errorStringResId) {
        notifyObserver(observer -> observer.onCollabError(errorStringResId));
    }

    private void fireOnCollabCallError(final BriaError error) {
        notifyObserver(observer -> observer.onCollabCallError(error));
    }

    private void fireOnCollabSubscribeFail(@NonNull final String message) {
        notifyObserver(observer -> observer.OnCollabSubscribeFail(message));
    }

    private void fireOnCollabConnectionFailed() {
        notifyObserver(ICollaborationObserver::OnCollabConnectionFailed);
    }

    private void fireOnCollabEnded() {
        notifyObserver(ICollaborationObserver::onCollabEnded);
    }

    private void fireOnScreenshareStarted(final String url) {
        notifyObserver(observer -> observer.onScreenshareStarted(url));
    }

    private void fireOnScreenshareStopped() {
        notifyObserver(ICollaborationObserver::onScreenshareStopped);
    }
    private void fireOnScreenshareUpdate() {
        notifyObserver(ICollaborationObserver::onScreenshareUpdate);
    }
    private void fireOnPresenterInfoChanged() {
        notifyObserver(ICollaborationObserver::onPresenterInfoChanged);
    }

    private void fireOnSelfKicked() {
        notifyObserver(ICollaborationObserver::onSelfKicked);
    }

    private void fireOnSelfJoinedConference() {
        notifyObserver(ICollaborationObserver::onSelfJoinedConference);
    }

    private void fireOnSelfNetworkMuteChanged() {
        notifyObserver(ICollaborationObserver::onSelfNetworkMuteChanged);
    }

    private void fireOnCollabChatStarted() {
        notifyObserver(ICollaborationObserver::onCollabChatStarted);
    }

    private void fireOnParticipantVoiceActivityChanged(@NonNull final OnVoiceActivityChanged event) {
        notifyObserver(observer -> observer.onParticipantVoiceActivityChanged(event));
    }

    private void fireOnPinSubscriptionFailed(@NonNull final String pin) {
        notifyObserver(observer -> observer.onPinSubscriptionFailed(pin));
    }

    private void fireOnPinSubscriptionSuccess(@NonNull final String pin) {
        notifyObserver(observer -> observer.onPinSubscriptionSuccess(pin));
    }

    private void fireOnConferenceLockedSubscribeFailed() {
        notifyObserver(ICollaborationObserver::onConferenceLockedSubscribeFailed);
    }

    private void fireOnNetworkRecordingChanged(boolean isRecording){
        notifyObserver(observer -> observer.onNetworkRecordingChanged(isRecording));
    }

    private void fireOnConferenceIsLocked() {
        notifyObserver(ICollaborationObserver::onConferenceIsLocked);
    }

    private void fireonPinRequired() {
        notifyObserver(ICollaborationObserver::onPinRequired);
    }

    private void fireKillCallActivity() {
        notifyObserver(ICollaborationObserver::onCollabKillActivity);
    }

    /**
     * Feature flag only; isCollabAvailable adds the SDK and user-setting checks.
     */
    private boolean isCollabFeatureEnabled() {
        return mSettingsC.getBool(ESetting.FeatureCollaboration);
    }

    /**
     * True only when the feature flag is on, the stack has been initialized, and the user setting
     * enables collaboration.
     */
    @Override
    public boolean isCollabAvailable() {
        return isCollabFeatureEnabled()
                && mVccsConferenceApi_old != null
                && mSettingsC.getBool(ESetting.CollaborationEnabled);
    }

    /**
     * Synchronized on the controller because the timer path can call it from another thread; null
     * or already-disposed handles are skipped.
     */
    private synchronized void dispose(@Nullable Disposable disposable) {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * Leaves the conference, which with a live call only hangs up, disables the account and
     * disposes every request and the tracker. It then disconnects the reactive API, clears
     * participants and voice activity, removes both listeners and drops conference and chat state.
     * The network observer stays attached.
     */
    public void destroy() {
        leaveConference();
        disableCollabAccount();
        dispose(mAccountTrackerDisposable);
        dispose(mUnsubscribeConferenceDisposable);
        dispose(mConferenceConnectionInfoDisposable);
        dispose(mSubscribeConferenceDisposable);
        dispose(mKickParticipantDisposable);
        dispose(mMuteParticipantDisposable);
        dispose(mMuteOthersParticipantDisposable);
        dispose(mChimeDisposable);
        dispose(mLockConferenceDisposable);
        dispose(mRecordingCallDisposable);
        dispose(mSetVideoLayoutDisposable);
        dispose(mSetVideoFloorDisposable);
        dispose(mLockBridgeMuteDisposable);
        dispose(mNetworkRecordingDisposable);
        dispose(mScreenSharePresenterDisposable);
        dispose(mXmppAccountInfoDisposable);
        dispose(mInitCollabChatDisposable);
        if (mRxApi != null) {
            mRxApi.disconnectAll();
        }
        ParticipantManager.clear(true);
        mVoiceActivityChanges.clear();
        mPhoneC.getCallsApi().removeListener(mCallsApiListener);
        mAccountsC.detachStateObserver(mAccountsListener);
        mMonitoredConference = null;
        mScheduledConference = null;
        mCollabXmppChatInfo = null;
    }

    /**
     * Every fire* helper passes through here to the synchronized observer delegate.
     */
    private void notifyObserver(INotificationAction<ICollaborationObserver> action) {
        mObservers.notifyObservers(action);
    }

    /**
     * Observers register through this delegate to receive the fire* notifications.
     */
    public IObservable<ICollaborationObserver> getObservable() {
        return mObservers;
    }
}
