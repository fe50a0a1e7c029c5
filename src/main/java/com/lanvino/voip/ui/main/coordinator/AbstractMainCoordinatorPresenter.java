/*
 * Acts as the app-wide lifecycle coordinator behind the main screen, turning controller callbacks
 * into `Events` values fired to the subscribed view through `firePresenterEvent`. `onCreate`
 * attaches observers for phone, accounts, license, settings and power, and `onDestroy` detaches
 * them. `onSubscribe` and `onUnsubscribe` attach the listeners that only matter while a view is
 * subscribed. `mPendingTask` holds a deferred action (sign-out, repeated shutdown, emergency dial)
 * that the view runs through `executePendingTask` after a dialog. `mPendingEmergencyCall` holds an
 * intent call that the accounts listener retries on registration changes. Shutdown runs through
 * `shutDown`, the accounts' `prepareShutdown` and `mShutdownListener`, with `mIsShutDownScheduled`
 * telling `onUnsubscribe` whether to kill the process.
 */
package com.lanvino.voip.ui.main.coordinator;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;
import android.support.annotation.StringRes;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.lanvino.common.BriaApplication;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.Accounts;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.accounts.core.IAccountsShutdownReadyListener;
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver;
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter;
import com.lanvino.common.controller.accounts.core.filters.AndFilter;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.billing.BillingCtrl;
import com.lanvino.common.controller.calllog.CallLogApi;
import com.lanvino.common.controller.collaboration.CollaborationController;
import com.lanvino.common.controller.collaboration.ICollaborationObserver;
import com.lanvino.common.controller.collaboration.utils.CollabObserverAdapter;
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventListener;
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType;
import com.lanvino.common.controller.im.IChatApi;
import com.lanvino.common.controller.im.IImData;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.ILicenseCtrlObserver;
import com.lanvino.common.controller.license.LicenseController;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.phone.CallIntentParseResult;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.phone.adapter.PhoneObserverAdapter;
import com.lanvino.common.controller.power.PowerCtrl;
import com.lanvino.common.controller.presence.OwnPresence;
import com.lanvino.common.controller.presence.OwnPresenceManager;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.provisioning.core.EProvisioningState;
import com.lanvino.common.controller.provisioning.core.IProvisioning;
import com.lanvino.common.controller.provisioning.core.IProvisioningObserver;
import com.lanvino.common.controller.provisioning.core.ProvisioningError;
import com.lanvino.common.controller.provisioning.core.ProvisioningRequest;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.RemoteDebugController;
import com.lanvino.common.controller.remotesync.callhistory.RemoteSyncCallLogModule;
import com.lanvino.common.controller.remotesync.messaging.RemoteSyncMessagesModule;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.EPushNagState;
import com.lanvino.common.controller.settings.branding.ProvisioningRequestInfo;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.controller.settings.gui.EGuiElement;
import com.lanvino.common.controller.ssm.SsmController;
import com.lanvino.common.customelements.internal.views.tabs.BadgeInfo;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.ui.util.EScreenSet;
import com.lanvino.common.uiframework.helpers.badges.BadgeId;
import com.lanvino.common.uiframework.helpers.badges.BadgeUpdateListenerAdapter;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.DeviceFeatures;
import com.lanvino.common.util.ISendLogObserver;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogUtils;
import com.lanvino.common.util.Optional;
import com.lanvino.common.util.SendLog;
import com.lanvino.common.util.Stopwatch;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.VerificationUtils;
import com.lanvino.voip.R;
import com.lanvino.voip.service.BriaVoipService;
import com.lanvino.voip.ui.call.CallActivity;
import com.lanvino.voip.ui.login.LoginActivity;
import com.lanvino.voip.ui.main.MainActivity;
import com.lanvino.voip.ui.shared.SplashActivity;

import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.hockeyapp.android.UpdateManager;

/**
 * - Auth flow (listeners for dispatching login activities to UI)
 * - Main App Lifecycle operations:
 * - Coordinated components initialization/verification/detaching when needed
 * - Checks for license/updates/debug mode and so on if applicable for this moment
 * - Controlling of organized shutdown process
 */
public abstract class AbstractMainCoordinatorPresenter extends AbstractPresenter implements ISettingsObserver, BadgeUpdateListenerAdapter.BadgeChangeListener, IRemoteDebugCtrlActions.HdaAppExitCommandListener {
    private static final String TAG = "PhoneCoordinatorPresent";
    /**
     * Only changes to these three settings reach onSettingsChanged; they are the same three that
     * checkIsChatAllowed reads, so the two must be kept in step.
     */
    private final Set<ESetting> mObservedSettings = EnumSet.of(ESetting.FeatureImps, ESetting.ImPresence, ESetting.Sms);

    /**
     * Deferred action that waits for user confirmation or a permission; set by signOut, shutDown
     * and tryEmergencyDial, run by executePendingTask and dropped by resetPendingTask.
     */
    private Runnable mPendingTask;
    /**
     * Cached result of checkIsChatAllowed, so that onSettingsChanged fires CHAT_VISIBILITY_CHANGED
     * only when the answer actually flips.
     */
    private boolean mIsChatAllowed;
    /**
     * Holds any intent-initiated call, not only emergency ones. attemptIntentCall sets it,
     * makeIntentCall clears it once the call is handled, and the accounts listener clears it when
     * registration fails for good.
     */
    private IntentCallInfo mPendingEmergencyCall;
    /**
     * True while a shutdown waits on accounts or on the view closing; onUnsubscribe kills the
     * process when it is set, and onSubscribe clears it.
     */
    private boolean mIsShutDownScheduled;
    private NetworkModule mNetworkModule;
    /**
     * Non-null only while a silent log send started by silentSendLog is in progress; every
     * terminal observer callback nulls it, and onDestroy cancels a send that is still running.
     */
    private SendLog mSendLog;
    /**
     * Created in onCreate and destroyed in onDestroy, so onDestroy relies on onCreate having run
     * first.
     */
    private BadgeUpdateListenerAdapter mBadgeListener;

    @Nullable
    private Disposable mAppRatingDisposable;
    @Nullable
    private Disposable mClearMissedCallsDisposable;

    /**
     * Registered with the coordinated event aggregator in onSubscribe and removed in
     * onUnsubscribe, so these events reach the presenter only while a view is subscribed.
     */
    private CoordinatedEventListener mCoordinatedEventListener = new CoordinatedEventListener() {

        @Override
        public void onCoordinatedEvent(CoordinatedEventType eventType, @Nullable Bundle data) {
            Log.d(TAG, "Received event " + eventType + ". Data: " + data);

            // Each listed event type maps to a dedicated presenter event or action; any other type
            // is forwarded unchanged as COORDINATED_EVENT with a Pair of the type and its bundle.
            switch (eventType) {
                case GENBAND_REQUEST_DIALOG:
                    firePresenterEvent(Events.FIRE_TO_CALL_MODE_SCREEN, data);
                    break;
                case GENBAND_REQUEST_MOBILE_DN:
                    firePresenterEvent(Events.GENBAND_REQUEST_MOBILE_DN, data);
                    break;

                case SHOW_TOAST_EVENT:
                    // A toast needs a bundle; a bundle without the key still fires a toast, with
                    // an empty string.
                    if (data != null)
                        firePresenterEvent(Events.SHOW_TOAST, data.getString("SHOW_TOAST_KEY", ""));
                    break;
                case COORDINATED_RUNTIME_BRANDING:
                    firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tBrandingComplete));
                    break;
                case DND_PRIORITY_PERMISSION_REQUIRED:

                    // The service instance can be absent, so the call UI is only shown when get()
                    // returns one.
                    BriaVoipService service = BriaVoipService.get();
                    if(service!=null){
                        service.showCallUi("DND_STATE_CHANGED");
                    }
                    break;
                case COORDINATED_SUBSCRIPTION_STATE_CHANGED:
                    // May fire START_WIZARD_ACTIVITY and CLOSE_ACTIVITY when subscription
                    // licensing now reports the app as unlicensed.
                    checkSubscription();
                    break;
                case COLLAB_PIN_REQUIRED:
                    firePresenterEvent(Events.PIN_REQUIRED_DIALOG);
                    break;
                default:
                    firePresenterEvent(Events.COORDINATED_EVENT, new Pair<>(eventType, data));
                    break;
            }
        }
    };

    /**
     * Both license failures surface to the user only as a toast; this observer triggers no
     * shutdown.
     */
    private ILicenseCtrlObserver mLicenseObserver = new ILicenseCtrlObserver() {
        @Override
        public void onLicenseNotAllowed() {
            String msg = getString(R.string.tLicenseErrorGeneric);
            firePresenterEvent(Events.SHOW_TOAST, msg);
        }

        @Override
        public void onSdkLicenseValidateFailure(String error, String description) {
            // The toast text is the error and its description joined by a colon, e.g. "E1:
            // expired".
            firePresenterEvent(Events.SHOW_TOAST, error + ": " + description);
        }
    };

    /**
     * Attached in onCreate only when LogoutWhenCharging is on; the view reacts to
     * POWER_STATE_CHANGED, and the pass-throughs near the end of the class read and cancel the
     * scheduled logout.
     */
    private PowerCtrl.IObserver mPowerObserver = new PowerCtrl.IObserver() {
        @Override
        public void onPowerConnectionStateChanged(boolean connected) {
            firePresenterEvent(Events.POWER_STATE_CHANGED);
        }
    };
    /**
     * Phone events that need UI: the audio-fix offer, the fallback to native dialing, and the end
     * of all calls.
     */
    private PhoneObserverAdapter mPhoneListener = new PhoneObserverAdapter() {
        @Override
        public void onNoAudioFix(CallData call, INetworkObserver.ENetworkType type) {
            super.onNoAudioFix(call, type);
            // A null call still produces the event, with an empty account name.
            String accountName = call != null ? call.getAccountNickname() : "";
            // The view reads these two keys to offer the audio fix for the given account and
            // network type.
            Bundle data = new Bundle(2);
            data.putString("KEY_AUDIO_FIX_ACCOUNT", accountName);
            data.putSerializable("KEY_AUDIO_FIX_NETWORK", type);
            firePresenterEvent(Events.NO_AUDIO_FIX, data);
        }

        @Override
        public void onFallbackCallToNative(String url) {
            super.onFallbackCallToNative(url);
            firePresenterEvent(Events.NO_VOIP_CONNECTION, url);
        }

        @Override
        public void onPhoneStateChanged(IPhoneCtrlEvents.EPhoneState state) {
            // Idle alone does not count as dropped while a collaboration connection exists,
            // because the conference is still considered running.
            if (state == IPhoneCtrlEvents.EPhoneState.eIdle && !getCollaborationController().hasVccsConnection()) {
                firePresenterEvent(Events.CALLS_DROPPED);
            }
        }
    };

    /**
     * Runs once the accounts are ready for shutdown. Clearing the flag first stops onUnsubscribe
     * from posting a second kill when the activity goes away.
     */
    private IAccountsShutdownReadyListener mShutdownListener = () -> {
        setShutDownScheduled(false);
        post(this::killApplication);
    };
    /**
     * Only channel-level changes matter here: they retry or abandon the pending intent call held
     * in mPendingEmergencyCall. Account-level state changes are ignored.
     */
    private IAccountsStateObserver mAccountsListener = new IAccountsStateObserver() {
        @Override
        public void onStateChanged(@NonNull Account acc, @NonNull ERegistrationState state) {
        }

        @Override
        public void onChannelStateChanged(@NonNull Account acc, @NonNull AbstractRegistrationManager.RegistrationChannelId chan_id, @NonNull IRegistrationChannelState state) {
            Log.d(TAG, "onAccountStatusChanged: acc status = " + acc.getState().toString());

            // Reads the field once into a local; with no pending intent call there is nothing to
            // retry.
            IntentCallInfo info = mPendingEmergencyCall;
            if (info == null)
                return;

            // Count of enabled SIP accounts, used below to decide whether a registration failure
            // means no account can dial.
            int primarySipAccountsCount = getAccounts().getAccounts(AccountsFilter.ENABLED_SIP).size();
            // Dialing is retried only when both the account and its SIP channel are registered,
            // and only if no account was requested or the requested nickname matches this account.
            // makeIntentCall clears the pending call when it succeeds.
            if (acc.getState() == ERegistrationState.Registered) {
                IRegistrationChannelState chanState = acc.getChannelState(ERegistrationChannel.Sip);
                if (chanState.getState() == ERegistrationState.Registered) {

                    if (info.parseResult.getHasValue()) {
                        String accountToBeUsed = info.parseResult.getValue().getAccountName();
                        if (TextUtils.isEmpty(accountToBeUsed)) {
                            makeIntentCall(false);
                        } else {
                            if (accountToBeUsed.equals(acc.getNickname())) {
                                makeIntentCall(false);
                            }
                        }
                    }
                }
            } else
            if (acc.getState() == ERegistrationState.RegistrationFailed || acc.getState() == ERegistrationState.Unregistered) {

                if (info.parseResult.getHasValue()) {
                    String accountToBeUsed = info.parseResult.getValue().getAccountName();
                    if (TextUtils.isEmpty(accountToBeUsed)) {
                        // With one enabled SIP account, its failure ends the attempt. With
                        // several, the attempt ends only when every enabled SIP account is
                        // RegistrationFailed. Example: A failed and B Unregistered leaves
                        // isAllRegFailed false, so the call stays pending.
                        if (primarySipAccountsCount == 1) {
                            Log.e(TAG, "PrimarySIP account failed to register, unable to dial out");
                            mPendingEmergencyCall = null;
                            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tNoActiveSipAccount));

                        } else if (primarySipAccountsCount > 1) {
                            boolean isAllRegFailed = true;
                            Collection<Account> accounts = getAccounts().getAccounts(AccountsFilter.ENABLED_SIP);
                            for (Account account : accounts) {
                                if (account.getState() != ERegistrationState.RegistrationFailed) {
                                    isAllRegFailed = false;
                                    break;
                                }
                            }

                            if (isAllRegFailed) {
                                Log.e(TAG, "All SIP accounts failed to register, unable to dial out");
                                mPendingEmergencyCall = null;
                                firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tNoActiveSipAccount));
                            }
                        }
                    } else {
                        // The explicitly requested account failed, so the call is dropped with an
                        // account-specific message.
                        if (accountToBeUsed.equals(acc.getNickname())) {
                            Log.e(TAG, "Account to be used failed to register, unable to dial out");
                            mPendingEmergencyCall = null;
                            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tAccountRegistrationFailed));
                        }
                    }
                }
            }
        }
    };
    /**
     * Attached in onSubscribe only when FeatureProvisioning is on, and detached in onDestroy.
     */
    private IProvisioningObserver mProvisioningCtrlObserver = new IProvisioningObserver() {
        @Override
        public void onProvisioningStateChanged() {

            // On logout, either every app datum is wiped through the package manager or the view
            // is told to return to login, depending on FeatureWarningDialogAndWipeOnLogout.
            if (getProvisioning().getLoginState() == EProvisioningState.LoggedOut) {
                boolean hasFeature = Settings.get(getContext()).getBool(ESetting.FeatureWarningDialogAndWipeOnLogout);
                if (hasFeature) {
                    Log.i(TAG, "Handle wipe data ");
                    MdmUtils.wipeAllDataWithPackageManager(getContext());
                } else {
                    firePresenterEvent(Events.LOGGED_OUT);
                }
            }
        }

        @Override
        public void onProvisioningError(ProvisioningError error) {
        }
    };
    /**
     * Each terminal outcome nulls mSendLog so onDestroy has nothing to cancel; success also turns
     * off the auto-send flag that onCreate checks before sending.
     */
    private ISendLogObserver mSendLogObserver = new ISendLogObserver() {
        @Override
        public void onSendLogSuccess(String customError) {
            Log.d(TAG, "onSendLogSuccess()");
            Utils.setAutoSendLog(getContext(), false);
            mSendLog = null;
        }

        @Override
        public void onSendLogFailed() {
            // The no-argument failure callback is routed through the success path.
            onSendLogSuccess(null);
        }

        @Override
        public void onSendLogFailed(String customError) {
            Log.d(TAG, "onSendLogFailed()");
            mSendLog = null;
        }

        @Override
        public void onSendLogCanceled() {
            Log.d(TAG, "onSendLogCanceled()");
            mSendLog = null;
        }

        @Override
        public void onSendLogArchiveCreated() {
            // An intermediate step; the send is still running, so mSendLog is kept.
            Log.d(TAG, "onSendLogArchiveCreated()");
        }

        @Override
        public void onSendLogArchiveCreationFailed() {
            Log.d(TAG, "onSendLogArchiveCreationFailed()");
            mSendLog = null;
        }
    };
    /**
     * Turns collaboration errors into toasts; attached in onSubscribe and detached in
     * onUnsubscribe.
     */
    private ICollaborationObserver mCollabObserver = new CollabObserverAdapter() {
        @Override
        public void onCollabError(@StringRes int error) {
            firePresenterEvent(Events.SHOW_TOAST, getString(error));
        }

        @Override
        public void onCollabCallError(@NonNull BriaError error) {
            firePresenterEvent(Events.SHOW_TOAST, error.getDescription());
        }

        @Override
        public void OnCollabSubscribeFail(@NonNull String message) {
            firePresenterEvent(Events.SHOW_TOAST, message);
        }

        @Override
        public void onCollabKillActivity() {
            // A request to kill the collaboration activity is reported to the view in the same way
            // as the end of all calls.
            firePresenterEvent(Events.CALLS_DROPPED);
        }
    };

    /**
     * These accessors look up BriaGraph.INSTANCE on every call instead of caching the controllers
     * in fields.
     */
    private Settings getSettings() { return BriaGraph.INSTANCE.getSettings();}
    private IAccounts getAccounts() {
        return BriaGraph.INSTANCE.getAccounts();
    }
    private DeviceFeatures getdDeviceFeatures() {
        return BriaGraph.INSTANCE.getDeviceFeatures();
    }
    private CallLogApi getCallLogApi() {
        return BriaGraph.INSTANCE.getCallLogApi();
    }
    private OwnPresenceManager getOwnPresenceManager() {
        return BriaGraph.INSTANCE.getOwnPresenceManager();
    }
    private IChatApi getChatApi(){
        return BriaGraph.INSTANCE.getChatApi();
    }
    private IImData getImData(){
        return BriaGraph.INSTANCE.getImData();
    }
    private PowerCtrl getPowerCtrl(){
        return BriaGraph.INSTANCE.getPowerCtrl();
    }
    private SsmController getSsmController() {
        return BriaGraph.INSTANCE.getSsmController();
    }
    private CollaborationController getCollaborationController() {
        return BriaGraph.INSTANCE.getCollaborationController();
    }
    private IProvisioning getProvisioning() {
        return BriaGraph.INSTANCE.getProvisioning();
    }
    private RemoteSyncMessagesModule getMessageSync() {
        return BriaGraph.INSTANCE.getRemoteSyncMessages();
    }
    private RemoteSyncCallLogModule getCallLogSync() {
        return BriaGraph.INSTANCE.getRemoteSyncCallLog();
    }
    private BillingCtrl getBillingCtrl() {
        return BriaGraph.INSTANCE.getBillingCtrl();
    }
    private LicenseController getLicenseController() {
        return BriaGraph.INSTANCE.getLicenseController();
    }
    private PhoneController getPhoneCtrl(){
        return BriaGraph.INSTANCE.getPhoneCtrl();
    }
    private RemoteDebugController getRemoteDebugController(){ return BriaGraph.INSTANCE.getRemoteDebugController(); }

    public AbstractMainCoordinatorPresenter() {
        super();
    }

    @Override
    @MainThread
    public void onCreate() {
        super.onCreate();

        // Attach global listeners
        getPhoneCtrl().getObservable().attachWeakObserver(mPhoneListener);
        Accounts.get(getContext()).attachStateObserver(mAccountsListener);
        getLicenseController().getObservable().attachWeakObserver(mLicenseObserver);
        getSettings().attachWeakObserver(this, mObservedSettings);

        // The power observer exists only when logout-on-charging was enabled at creation time.
        if(getSettings().getBool(ESetting.LogoutWhenCharging))
            getPowerCtrl().getObservable().attachWeakObserver(mPowerObserver);

        // Aggregates badge sources (accounts, buddy requests, call log, presence, IM, service
        // messages) and calls back onBadgeInfoChanged.
        mBadgeListener = new BadgeUpdateListenerAdapter(this, getSettings(), getAccounts(), BriaGraph.INSTANCE.getBuddyRequests(), getCallLogApi(), getOwnPresenceManager(),getImData(),getSsmController());

        // Seeds the cached chat flag so the first settings change is compared with the real
        // starting value.
        mIsChatAllowed = checkIsChatAllowed();

        // Location tracking is needed only when the phone controller adds GPS headers to calls.
        if (getPhoneCtrl().isAddGpsHeaderEnabled())
            getPhoneCtrl().connectLocationTracker();

        // Routes the remote exit command to onHdaAppExitCommand, which runs a non-interactive
        // shutdown.
        if (getSettings().getBool(ESetting.FeatureRemoteDebug))
            getRemoteDebugController().setHdaAppExitCommandListener(this);
        Context context = getContext();
        // The silent log send applies only to the generic build and the two named beta brands, and
        // only while the auto-send flag is set.
        boolean isBetaFlavor = Utils.Brands.isGeneric(context) ||
                Utils.Brands.isBrand(context, "Bria-Beta") ||
                Utils.Brands.isBrand(context, "BriaStretto-Beta");
        if (isBetaFlavor && Utils.checkAutoSendLog(context)) {
            silentSendLog(getContext().getApplicationContext());
        }
        // isPushDialogRequired reads this module, so shutdown checks depend on onCreate having
        // run.
        mNetworkModule = BriaGraph.INSTANCE.getNetworkModule();
        // Each emission of the rating observable asks the view for the review prompt; stream
        // errors are passed to CrashInDebug.
        mAppRatingDisposable = BriaGraph.INSTANCE
            .getGoodReviewDriver()
            .getShowAppRatingDialogObservable()
            .subscribe(o -> firePresenterEvent(Events.SHOW_GOOD_REVIEW_PROMPT),
                e -> CrashInDebug.with(TAG, e));
    }

    @Override
    public void onSettingsChanged(Set<ESetting> changed) {
        // A null set is logged and ignored rather than treated as "everything changed".
        if (changed == null) {
            Log.e(TAG, "Changed settings are null");
            return;
        }

        // Recomputed only for the three chat-related settings. Example: FeatureImps true,
        // ImPresence false and Sms false gives false; turning Sms on gives true, so the flag flips
        // and CHAT_VISIBILITY_CHANGED fires once.
        if (changed.contains(ESetting.FeatureImps) || changed.contains(ESetting.ImPresence) || changed.contains(ESetting.Sms)) {
            if (mIsChatAllowed != checkIsChatAllowed()) {
                Log.i(TAG, "Changed chat visibility");
                mIsChatAllowed = !mIsChatAllowed;
                firePresenterEvent(Events.CHAT_VISIBILITY_CHANGED);
            }
        }
    }

    @Override
    public void onBadgeInfoChanged(BadgeId badgeId) {
        firePresenterEvent(Events.BADGE_INFO_CHANGED, badgeId);
    }

    @Nullable
    public BadgeInfo getTabBadgeInfo(@NonNull EScreenSet tab) {
        switch (tab) {
            case DIALER:
                // createTextBadge turns a count of -1 into the short voicemail label, caps large
                // counts at "9+" and hides zero.
                return createTextBadge(getAccounts().getMwi().getCountOfNewMessagesForAllActiveAccounts());
            case CONTACTS:
                return createTextBadge(BriaGraph.INSTANCE.getBuddyRequests().getNewRequestsCount());
            case HISTORY:
                // Blocks until the call log stream emits its first value, falling back to 0 if it
                // completes empty.
                return createTextBadge(getCountOfUnreadMissedCalls());
            case CHAT:
                // Unread counts from both IM sources are added; any unread chat takes precedence
                // over the do-not-disturb label, and with neither, createTextBadge(0) yields no
                // badge.
                int count = getImData().getNumberOfChatsWithUnreadMessages()
                        + getImData().getChatRepo().getNumberOfChatsWithUnreadMessages();
                if (count > 0) {
                    return createTextBadge(count);
                }
                OwnPresence ownPresence = getOwnPresenceManager().getPresence();
                if (ownPresence != null && ownPresence.getStatus() == EPresenceStatus.DoNotDisturb) {
                    return new BadgeInfo(getString(R.string.pr_status_dnd));
                }
                return createTextBadge(0);
            case SETTINGS:
                // Badge text priority: the call-forwarding label when forwarding is on with a
                // non-empty number, otherwise "!" for an unread announcement when simplified
                // service messages are enabled.
                String text = null;
                if (getSettings().getBool(ESetting.ForwardCalls) && !getSettings().getStr(ESetting.ForwardToNumber).isEmpty()) {
                    text = getString(R.string.tForwardCallsShort);
                } else if (getSsmController().areSimplifiedServiceMessagesEnabled() && !getSsmController().isAnnouncementRead()) {
                    text = "!";
                }

                Drawable icon = null;
                if (getSettings().getBool(ESetting.FeatureRemoteSync)) {

                    // IM sync counts as disconnected only if sync accounts exist and not all are
                    // connected; call sync counts only when call history sync is enabled.
                    boolean imSyncDisconnected = getMessageSync().enabledSyncAccountsPresent() && !getMessageSync().areAllAccountsConnected();
                    boolean callsSyncDisconnected = getSettings().getBool(ESetting.UseCallHistoryStrettoSync) && !getCallLogSync().areAllAccountsConnected();

                    if (imSyncDisconnected || callsSyncDisconnected) {
                        icon = getResources().getDrawable(R.drawable.ic_tab_im_sync_indicator);
                    }
                }

                // Either part can be null; the badge is omitted only when both text and icon are
                // missing.
                return (text != null || icon != null) ? new BadgeInfo(text, icon) : null;
            default:
                return null;
        }
    }

    @Nullable
    private BadgeInfo createTextBadge(int count) {
        if (count > 9)
            return new BadgeInfo("9+");
        if (count == 0)
            return null;
        if (count == -1) {
            return new BadgeInfo(getString(R.string.tVoicemailShort));
        } else
            return new BadgeInfo(String.valueOf(count));
    }

    /**
     * Chat requires IMPS plus at least one of presence or SMS.
     */
    private boolean checkIsChatAllowed() {
        boolean isImpsEnabled = getSettings().getBool(ESetting.FeatureImps);
        boolean isPresenceEnabled = getSettings().getBool(ESetting.ImPresence);
        boolean isSmsEnabled = getSettings().getBool(ESetting.Sms);

        return isImpsEnabled && (isPresenceEnabled || isSmsEnabled);
    }

    /**
     * Reads the settings fresh instead of returning the cached mIsChatAllowed.
     */
    public boolean isChatAllowed() {
        return checkIsChatAllowed();
    }

    /**
     * Starts from the logout element's GUI visibility. With login options on, provisioning forces
     * true and no provisioning forces false; with options off, visibility decides.
     * ShowLogOutOnSettingsAndSystemMenu makes the result true regardless.
     */
    public boolean isLogOutAllowed() {
        boolean result = ClientConfig.get().getGuiVisibility(EGuiElement.ProvisionLogout) != EGuiVisibility.Hidden;
        boolean featureProvisioning = getSettings().getBool(ESetting.FeatureProvisioning);
        boolean allowLoginOption = getSettings().getBool(ESetting.FeatureProvisioningLoginOptions);

        if (featureProvisioning && allowLoginOption)
            result = true;
        else if (!featureProvisioning && allowLoginOption)
            result = false;
        return getSettings().getBool(ESetting.ShowLogOutOnSettingsAndSystemMenu) || result;
    }

    /**
     * Allowed for logged-in runtime-branded builds, or at any time in debug mode.
     */
    public boolean isClearDataAllowed() {
        boolean isRuntimeBrandingEnabled = getSettings().getBool(ESetting.FeatureRuntimeBranding);
        boolean isLoggedIn = getProvisioning().getLoginState() == EProvisioningState.LoggedIn;
        return (isRuntimeBrandingEnabled && isLoggedIn) || ClientConfig.get().isDebugMode();
    }

    /**
     * Runs "pm clear" on this package through a shell; an IOException is only logged, and the
     * toast and the exit two seconds later happen either way.
     */
    public void clearData() {
        // clears all of the app's data
        try {
            final String packageName = getContext().getPackageName();
            Runtime.getRuntime().exec("pm clear " + packageName);
        } catch (IOException e) {
            Log.e(TAG, "The clear command failed.", e);
        }

        String wipedMessage = getString(R.string.tWipedMessage);

        Toast.makeText(getContext(), wipedMessage, Toast.LENGTH_LONG).show();

        post(() -> System.exit(0), 2000);
    }

    @Nullable
    public IScreenEnum verifyComponents(@NonNull AppCompatActivity context, @NonNull @Size(4) IScreenEnum[] screens) {
        boolean licenseOk = VerificationUtils.checkLicense(
                context,
                R.string.tMainActivityLicenceExpired,
                R.string.tMainActivityTrialExpired,
                () -> shutDown(false, true));
        if (!licenseOk) {
            Log.e(TAG, "onCreate: License invalid");
            return null;
        }

        boolean billingOk = VerificationUtils.checkBilling(context);
        debug("Billing allowed: " + billingOk);

        boolean grabOk = VerificationUtils.checkCallGrab(context, R.string.tGrabNativeCallPrompt);
        debug("Call grab possible: " + grabOk);

        IScreenEnum next = VerificationUtils.checkCrashes(context, screens);
        debug("Next screen: " + next.name() + ", not using it yet..");

        return next;
    }

    /**
     * The update manager is unregistered only for a trial license with update checks enabled;
     * pending service message operations are always cancelled.
     */
    public void detachComponents() {
        boolean useHockeyApp = Utils.Build.isHockeyAppEnabled(getContext());
        boolean isTrial = LicenseUtil.getAppBaseLicenseType(getContext()) == EBaseLicenseType.eTrial;

        if (useHockeyApp && isTrial) {
            UpdateManager.unregister();
        }
        getSsmController().cancelAllOperations();
    }

    /**
     * Sets the flag before asking accounts to prepare, so an onUnsubscribe in between still kills
     * the process; mShutdownListener clears the flag and kills once accounts are ready.
     */
    public void prepareShutdown() {
        setShutDownScheduled(true);
        getAccounts().prepareShutdown(mShutdownListener, true);
    }

    /**
     * Reading the field into a local lets a task install a successor. Example: a repeated shutDown
     * pass that still sees calls stores a new lambda in mPendingTask; it differs from the task
     * just run, so it is kept.
     */
    public void executePendingTask() {
        Log.d(TAG, "executePendingTask:");
        Runnable task = mPendingTask;
        if (task != null) {
            task.run();
            // the task may have replaced the pending task while running
            if (task == mPendingTask) {
                Log.d(TAG, "Same Task, clearing it");
                mPendingTask = null;
            } else
                Log.d(TAG, "Different Task, leaving it");
            Log.d(TAG, "Task was executed successfully");
        } else
            Log.d(TAG, "No pending task");
    }

    public void resetPendingTask() {
        Log.d(TAG, "resetPendingTask");
        mPendingTask = null;
    }

    /**
     * With a call or a started conference, signOut stores itself as the pending task and asks the
     * view to confirm dropping calls; after confirmation executePendingTask runs signOut again.
     */
    void signOut() {
        if (hasActiveCalls() || hasStartedConference()) {
            mPendingTask = this::signOut;
            firePresenterEvent(Events.CALL_DROP_DIALOG_REQUIRED);
        } else {
            // Onboarding builds with wipe-on-logout first show a warning dialog; otherwise logout
            // runs at once and the stored username and password are cleared.
            if (Settings.get(getContext()).getBool(ESetting.FeatureOnboarding)
                    && Settings.get(getContext()).getBool(ESetting.FeatureWarningDialogAndWipeOnLogout)) { 

                firePresenterEvent(Events.WARNING_DIALOG_AND_WIPE_ON_LOGOUT);
            } else {
                logOut();
                BriaGraph.INSTANCE.getOnboardingCtrl().handleClearUsernameAndPassword(); 
            }
        }
    }

    /**
     * The provisioning observer, when attached, then either wipes data or fires LOGGED_OUT.
     */
    void logOut() {
        getProvisioning().logOut();
    }

    /**
     * User-initiated exit: interactive, first pass.
     */
    public void shutDown() {
        shutDown(true, true);
    }

    /**
     * interactive asks the user about calls and push; non-interactive drops calls itself and
     * waits. initial is true only on the first pass, so calls are hung up once.
     */
    private void shutDown(final boolean interactive, boolean initial) {
        Log.d(TAG, "shutDown:  interactive = " + interactive + ", firstTime = " + initial);

        // Later passes keep the same mode but pass initial=false, so retries wait without dropping
        // calls again.
        Runnable repeatedShutdown = () -> shutDown(interactive, false);

        if (interactive) {
            if (hasActiveCalls()) {
                mPendingTask = repeatedShutdown;
                firePresenterEvent(Events.CALL_DROP_DIALOG_REQUIRED);
                return;
            } else {
                // Push accounts need a clean unregister before exit. DisablePushOnExit skips the
                // dialog and goes straight to the accounts shutdown; otherwise the view's dialog
                // result decides what follows.
                if (isPushDialogRequired()) {
                    if (getSettings().getBool(ESetting.DisablePushOnExit)) {
                        Log.d(TAG, "Exit without displaying push dialog");
                        setShutDownScheduled(true);
                        getAccounts().prepareShutdown(mShutdownListener, true);
                    } else {
                        //just fire dialog event and wait for its results
                        firePresenterEvent(Events.PUSH_DIALOG_REQUIRED);
                    }
                    return;
                } else {
                    // nothing to do after dialog is confirmed, killing immediately
                }
            }
        } else {
            //non-interactive shutdown mode, for immediate quit or HDA command
            if (hasActiveCalls()) {
                //progress dialog created etc.
                if (mObserver != null) {
                    // With a view attached, a progress dialog is shown and the retry is stored as
                    // the pending task; with no view, the retry is posted every 1000 ms until the
                    // call count reaches zero.
                    mPendingTask = repeatedShutdown;
                    firePresenterEvent(Events.PROGRESS_DIALOG_REQUIRED);
                } else {
                    Log.d(TAG, "Coordinator screen was unsubscribed from its presenter, reruns itself again every second until call(s) will be dropped.");
                    post(repeatedShutdown, 1000);
                }
                if (initial)
                    dropCalls();
                //check again
                return;
            } else {
                // The user is only informed; the kill waits for mShutdownListener after the
                // accounts finish their shutdown preparation.
                if (isPushDialogRequired()) {
                    //in non-interactive shutdown we inform user about push account registration and add delay before shutdown
                    firePresenterEvent(Events.PUSH_REGISTERING_DIALOG_REQUIRED);
                    setShutDownScheduled(true);
                    getAccounts().prepareShutdown(mShutdownListener, true);
                    return; //delay
                } else {
                    //nothing to do, killing immediately
                }
            }
        }

        // With a view, setting the flag before CLOSE_ACTIVITY makes onUnsubscribe kill the process
        // 150 ms after the screen goes away; with no view, the kill is posted after 100 ms.
        if (mObserver != null) {
            setShutDownScheduled(true);
            firePresenterEvent(Events.CLOSE_ACTIVITY);
        } else {
            // no screen is subscribed, kill the application shortly
            post(this::killApplication, 100);
        }
    }

    /**
     * Schedules SplashActivity 3.5 s ahead with an RTC alarm, then exits the process. If no
     * AlarmManager is returned, nothing happens and the app keeps running.
     */
    public void restart() {
        AlarmManager alarmMgr = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        if (alarmMgr != null) {
            Intent intent = new Intent(getContext(), SplashActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            Log.d(TAG, "Start SplashActivity from restart");
            alarmMgr.set(AlarmManager.RTC, System.currentTimeMillis() + 3500L, pendingIntent);
            System.exit(0);
        }
    }

    /**
     * True only when push is enabled, a network is present, a push server URL is set, and at least
     * one SIP account matches the push-enabled filter.
     */
    private boolean isPushDialogRequired() {
        if (getSettings().getBool(ESetting.FeaturePush)
                && mNetworkModule.getConnectionType() != INetworkObserver.ENetworkType.NONE
                && !TextUtils.isEmpty(getSettings().getStr(ESetting.PushServerUrl))) {

            Collection<Account> activePushAccounts = getAccounts().getAccounts(
                    AndFilter.get(AccountsFilter.SIP,
                            AccountsFilter.PUSH_ENABLED(getSettings().getBool(ESetting.PushAccountsManagedByClient))));

            if (!activePushAccounts.isEmpty())
                return true;
        }
        return false;
    }

    /**
     * Posts to the main queue and lets the application object tear itself down.
     */
    private void killApplication() {
        post(() -> ((BriaApplication) getContext().getApplicationContext()).die());
    }

    /**
     * true sends SIGKILL to this process; false uses killProcess on the same pid.
     */
    public void forceStop(boolean sendKillSignal){
        if(sendKillSignal){
            android.os.Process.sendSignal(android.os.Process.myPid(), android.os.Process.SIGNAL_KILL);
        }else{
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Toggles strict mode; turning it on passes the four main activity classes to ClientConfig.
     */
    public void toggleStrictMode() {
        if (!ClientConfig.get().isStrictMode()) {
            Log.i(TAG, "Strict mode turning on...");
            ClientConfig.get().enableStrictMode(new Class[]{
                    MainActivity.class,
                    LoginActivity.class,
                    SplashActivity.class,
                    CallActivity.class,
            });
        } else {
            Log.i(TAG, "Strict mode turning off...");
            ClientConfig.get().disableStrictMode();
        }
    }

    public boolean hasActiveCalls() {
        return getPhoneCtrl().getCallCount() > 0;
    }

    /**
     * True when a conference is being monitored but is not yet live.
     */
    public boolean hasStartedConference() {
        return getCollaborationController().getMonitoredConference() != null && !getCollaborationController().isConferenceLive();

    }

    public boolean equalsVccsLink(String link) {
        return getCollaborationController().equalsVccsLink(link);
    }

    public boolean hasConferenceCall() {
        return getCollaborationController().hasConferenceCall();
    }

    /**
     * Order matters: a live conference is left before plain calls are hung up. With nothing to
     * drop, CALLS_DROPPED fires at once; otherwise it arrives later from the phone or
     * collaboration observer.
     */
    public void dropCalls() {
        if (isConferenceLive())
            getCollaborationController().leaveConference();
        else if(hasActiveCalls())
            getPhoneCtrl().hangupAll();
        else if(hasStartedConference())
            getCollaborationController().leaveConference();
        else
            firePresenterEvent(Events.CALLS_DROPPED);
    }

    private boolean isConferenceLive() {
        return getCollaborationController().isConferenceLive();
    }

    /**
     * Replaces any earlier pending intent call. The call prompt appears only with URL handler
     * options on, telephony present, and either no provisioning or a logged-in state; otherwise
     * the call is made at once.
     */
    public void attemptIntentCall(@Nullable IntentCallInfo callInfo) {
        mPendingEmergencyCall = callInfo;

        boolean showCallPrompt = getSettings().getBool(ESetting.ShowUrlHandlerOptions) &&
                getdDeviceFeatures().getHasTelephony() && (!getSettings().getBool(ESetting.FeatureProvisioning) ||
                        getProvisioning().getLoginState() == EProvisioningState.LoggedIn);
        if (showCallPrompt) {
            firePresenterEvent(AbstractMainCoordinatorPresenter.Events.CALL_PROMPT_REQUIRED);
        } else {
            makeIntentCall(false);
        }
    }

    /**
     * forceEmergencyCall sends the number to the native dialer even when it is not in the
     * emergency list.
     */
    public void makeIntentCall(boolean forceEmergencyCall) {
        if (mPendingEmergencyCall == null) {
            Log.e(TAG, "Cannot make call with null call info");
            return;
        }

        // Runs on every attempt, including retries triggered by the accounts listener.
        if (mPendingEmergencyCall.clearMissedCalls)
            clearMissedCalls();

        // A parse result without a clean number dials nothing; the app is just opened.
        if (mPendingEmergencyCall.parseResult.getHasValue() && mPendingEmergencyCall.parseResult.getValue().getCleanNumber() != null) {
            boolean dialedEmergencyNumber = tryEmergencyDial(mPendingEmergencyCall, forceEmergencyCall);

            boolean dialedNormal = false;
            if (!dialedEmergencyNumber) {
                dialedNormal = tryNormalDial(mPendingEmergencyCall);
            }

            // The call is cleared only when handled; tryNormalDial returns false while accounts
            // are still registering, leaving the call for the accounts listener to retry.
            if (dialedEmergencyNumber || dialedNormal) {
                mPendingEmergencyCall = null;
            } else {
                Log.d(TAG, "Account not registered yet, will dial out when it gets registered");
                //Do nothing
                //Events.SHOW_TOAST is already fired
            }
        } //else no number specified, just open the app
    }

    /**
     * Disposes the previous request so only the latest mark-all-read subscription stays alive.
     */
    public void clearMissedCalls() {
        dispose(mClearMissedCallsDisposable);

        mClearMissedCallsDisposable = getCallLogApi()
                .markAllRead(true)
                .subscribe(ignored -> {}, throwable ->
                        Log.e(TAG, "CallLogApi error", throwable)
                );
    }

    /**
     * Blocking read used for the HISTORY badge; 0 if the stream completes without emitting.
     */
    private int getCountOfUnreadMissedCalls() {
        return getCallLogApi()
                .getCountOfUnreadMissedCalls()
                .blockingFirst(0);
    }

    /**
     * Returns true when the number is treated as an emergency, even if dialing still waits for the
     * CALL_PHONE permission; the dial is stored in mPendingTask so the permission result can run
     * it.
     */
    private boolean tryEmergencyDial(@NonNull IntentCallInfo callInfo, boolean forceEmergencyCall) {
        if (callInfo != null) {
            if (!callInfo.parseResult.getHasValue()) {
                Log.w(TAG, "parseResult missing");
                return false;
            }

            String number = callInfo.parseResult.getValue().getCleanNumber();

            Log.i(TAG, "Attempting Intent-initiated call to number " + number);

            List<String> emergencyNumberList = getSettings().getList(ESetting.EmergencyNumbers, String.class);
            boolean capabilitiesRequireEmergencyCalling = getSettings().getBool(ESetting.EmergencyNumbersFiltering)
                    && Validator.isEmergencyNumber(emergencyNumberList, number);
            boolean emergencyNumber = Validator.isEmergencyNumber(emergencyNumberList, number);
            // An emergency is a number matching the configured emergency list, or a forced call.
            if (capabilitiesRequireEmergencyCalling || emergencyNumber || forceEmergencyCall) {
                mPendingTask = () -> {
                    PhoneController.directCallToNativeDialer(getContext(), number, true);
                    firePresenterEvent(Events.CLOSE_ACTIVITY);
                    Log.i(TAG, "Emergency number directed to native: " + number);
                };
                boolean hasTelephony = getdDeviceFeatures().getHasTelephony();
                // Without telephony the task runs immediately, since the permission prompt applies
                // only to devices that have telephony.
                if (hasTelephony && !PermissionHandler.checkPermission(getContext(), Manifest.permission.CALL_PHONE)) {
                    firePresenterEvent(Events.EMERGENCY_PHONE_PERMISSION);
                    debug("Emergency permission required, waiting for user...");
                } else {
                    executePendingTask();
                }

                return true;
            }
            return false;
        }

        Log.w(TAG, "callInfo is null");
        return false;
    }

    /**
     * true means handled (dialed, or abandoned with a toast); false means wait for registration.
     * makeIntentCall keeps the call pending only on false.
     */
    private boolean tryNormalDial(@NonNull IntentCallInfo callInfo) {
        if (callInfo != null && callInfo.parseResult.getHasValue()) {
            String number = callInfo.parseResult.getValue().getCleanNumber();
            String accountToBeUsed = callInfo.parseResult.getValue().getAccountName();
            String displayName = callInfo.parseResult.getValue().getDisplayName();


            boolean dial = callInfo.parseResult.getValue().isDialRequested();
            boolean video = callInfo.parseResult.getValue().isVideoRequested();

            Account primaryAccount = getAccounts().getPrimaryAccount();
            Account accountToBeUsedToDial = getAccounts().getAccountByNickname(accountToBeUsed);
            int primarySipAccountsCount = getAccounts().getAccounts(AccountsFilter.ENABLED_SIP).size();

            // An account is unavailable when it is missing, not registered, or its SIP channel is
            // not registered.
            boolean primaryAccountNotAvailable = primaryAccount == null
                    || ((primaryAccount.getState() != ERegistrationState.Registered) ||         // Check Account Registration
                    (primaryAccount.getChannelState(ERegistrationChannel.Sip).getState() != ERegistrationState.Registered)); // "Check SIP channel is registered "

            boolean accountToBeUsedNotAvailable = accountToBeUsedToDial == null
                    || ((accountToBeUsedToDial.getState() != ERegistrationState.Registered) ||         // Check Account Registration
                    (accountToBeUsedToDial.getChannelState(ERegistrationChannel.Sip).getState() != ERegistrationState.Registered)); // "Check SIP channel is registered "

            // Dialing is blocked only when neither the primary account nor the requested account
            // can be used.
            boolean areAllEnabledAccountsNotAvailable = primaryAccountNotAvailable && accountToBeUsedNotAvailable;

            // The dialer opens prefilled when dialing was not requested, no usable account exists,
            // or no SIP account is enabled; the branches below then decide whether to retry.
            if (!dial || areAllEnabledAccountsNotAvailable || primarySipAccountsCount == 0) {
                firePresenterEvent(Events.GO_TO_DIALER, number);

                // No enabled SIP accounts, or a disabled requested account, cannot recover through
                // registration, so the call counts as handled.
                if (primarySipAccountsCount == 0 || (accountToBeUsedToDial != null && !accountToBeUsedToDial.isEnabled())) {
                    // Case of no active SIP accounts or not active account specified
                    firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tPrimaryAccountDisabled));
                    return true;
                }

                else if (areAllEnabledAccountsNotAvailable) {
                    // Case of no registered account to dial with
                    firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tPrimaryAccountTryingToRegister));
                    return false;
                } else {
                    Log.d(TAG, "dial param is missing to dial out");
                    return true;
                }
            } else {
                // The primary account wins whenever it is available, even if another account was
                // requested. Example: primary unregistered and "work" registered, so "work" dials.
                String accountToUse = primaryAccountNotAvailable ? accountToBeUsedToDial.getNickname() : primaryAccount.getNickname();

                // A failed video or audio call shows the controller's last error, but the call
                // still counts as handled.
                if (video) {
                    if (!getPhoneCtrl().callVideo(number, accountToUse, displayName)) {
                        BriaError error = getPhoneCtrl().getLastError();
                        firePresenterEvent(Events.SHOW_TOAST, error.getDescription());
                    }
                } else {
                    if (!getPhoneCtrl().call(number, accountToUse, displayName, CallData.ECallType.Generic)) {
                        //error dialing call to sip
                        BriaError error = getPhoneCtrl().getLastError();
                        firePresenterEvent(Events.SHOW_TOAST, error.getDescription());

                    }
                }
                return true;
            }
        } else {
            Log.e(TAG, "tryNormalDial - CallInfo is invalid or null");
            return false;
        }
    }

    public void fallbackCallToNative(String number) {
        getPhoneCtrl().dialNative(number, false);
    }

    @Override
    @MainThread
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array, as from a cancelled request, is ignored.
        if(grantResults.length > 0) {
            switch (requestCode){
                case 106:
                case 107:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        getPhoneCtrl().dialNative();
                    }
                    break;
                case 120:
                    getPhoneCtrl().microphonePermissionResult(requestCode, permissions, grantResults);
                    break;
            }
        }
    }

    /**
     * The audio-fix methods pass straight through to the phone controller.
     */
    public boolean tryToFixAudio(@NonNull INetworkObserver.ENetworkType type) {
        return getPhoneCtrl().tryToFixAudio(type);
    }

    public void stopFixingAudio(@NonNull String account, @NonNull INetworkObserver.ENetworkType type) {
        getPhoneCtrl().doNotFixAudio(type, account);
    }

    public void revertAudioFix() {
        getPhoneCtrl().revertFixAudio();
    }

    /**
     * Collaboration disabled leads to an error toast. With checkAlienCallExist and an existing
     * conference call, the view is asked to confirm, receiving the action and URI in a bundle.
     * Otherwise collaboration starts, and an unparseable link shows a toast.
     */
    public void tryToJoinConference(@NonNull String action, @NonNull Uri link, boolean checkAlienCallExist) {
        if (!getSettings().getBool(ESetting.CollaborationEnabled)) {
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tCollab_Error_InvalidAccount));
        } else if (checkAlienCallExist && getCollaborationController().hasConferenceCall()) {
            Bundle params = new Bundle(2);
            params.putString("KEY_VCCS_INTENT_ACTION", action);
            params.putParcelable("KEY_VCCS_INTENT_URI", link);

            firePresenterEvent(Events.REQUEST_VCCS_PROMPT, params);
        } else {
            boolean hasStarted = getCollaborationController().startCollaboration(link);

            if (!hasStarted) {
                String msg = getString(R.string.tCollab_CannotParseLink);
                firePresenterEvent(Events.SHOW_TOAST, msg);
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    @MainThread
    protected void onSubscribe() {
        // Attaches the listeners that depend on a subscribed view, then runs the launch checks:
        // subscription, popups, service messages, data collection and the push reminder.
        super.onSubscribe();

        BriaGraph.INSTANCE.getCoordinatedEventAggregatorListenerSide().setCoordinatedEventListener(mCoordinatedEventListener);
        getCollaborationController().getObservable().attachWeakObserver(mCollabObserver);

        // A view subscribing during a pending shutdown shows settings and the push-registering
        // dialog. Clearing the flag means a later onUnsubscribe will not kill the app.
        if (mIsShutDownScheduled) {
            firePresenterEvent(Events.GO_TO_SETTINGS);
            firePresenterEvent(Events.PUSH_REGISTERING_DIALOG_REQUIRED);
        }
        setShutDownScheduled(false);

        checkSubscription();

        boolean hasProvisioning = getSettings().getBool(ESetting.FeatureProvisioning);
        if (hasProvisioning) {
            getProvisioning().attachObserver(mProvisioningCtrlObserver);
        }

        // With provisioning, the popup appears only right after login: within 1000 ms of the last
        // successful login request, and -1 means no such login. Example: login 400 ms ago shows
        // it; 5 s ago does not.
        boolean showPopUp = getSettings().getBool(ESetting.FeatureEmergencyPopUp) || getSettings().getBool(ESetting.FeatureWebPopUp);
        if (showPopUp) {
            if (hasProvisioning) {
                long lastSuccessLoginTimeMillis = getLastSuccessLoginTimeMillis();

                boolean needShow = lastSuccessLoginTimeMillis != -1 && (System.currentTimeMillis() - lastSuccessLoginTimeMillis < 1000);
                if (needShow) {
                    showEmergencyPopUp();
                }
            } else {
                showEmergencyPopUp();
            }
        }


        getSsmController().scheduleCheck();

        boolean businessIntelligence = getSettings().getBool(ESetting.FeatureBusinessIntel);
        // The data collection dialog is shown only outside debug mode, with business intelligence
        // enabled, the screen not yet completed, and a logged-in user.
        if (!ClientConfig.get().isDebugMode() && businessIntelligence && !getSettings().getBool(ESetting.DataCollectionScreenComplete) && getProvisioning().getLoginState() == EProvisioningState.LoggedIn) {
            firePresenterEvent(Events.FIRE_DATA_COLLECTION_DIALOG);
        }

        checkPushNag();
    }

    @Override
    @MainThread
    protected void onUnsubscribe() {
        super.onUnsubscribe();

        // Mirrors onSubscribe's registrations; the provisioning observer stays attached until
        // onDestroy.
        BriaGraph.INSTANCE.getCoordinatedEventAggregatorListenerSide().removeCoordinatedEventListener(mCoordinatedEventListener);
        getCollaborationController().getObservable().detachObserver(mCollabObserver);

        // A scheduled shutdown completes once the screen detaches; the flag is cleared first so
        // the kill is posted only once.
        if (mIsShutDownScheduled) {
            // UI was alive waiting for some active condition
            setShutDownScheduled(false);
            post(() -> killApplication(), 150);
        }
    }

    public void setShutDownScheduled(boolean status) {
        mIsShutDownScheduled = status;
    }

    @Override
    @MainThread
    public void onDestroy() {
        // Mirrors onCreate's attachments, then cancels any running log send and disposes both Rx
        // subscriptions.
        super.onDestroy();

        //Detaching listeners
        getPhoneCtrl().getObservable().detachObserver(mPhoneListener);
        Accounts.get(getContext()).detachStateObserver(mAccountsListener);
        getLicenseController().getObservable().detachObserver(mLicenseObserver);
        getSettings().detachObserver(this);
        getProvisioning().detachObserver(mProvisioningCtrlObserver);

        if(getSettings().getBool(ESetting.LogoutWhenCharging))
            getPowerCtrl().getObservable().detachObserver(mPowerObserver);

        mBadgeListener.destroy();

        if (getSettings().getBool(ESetting.FeatureAddGpsSipHeader))
            getPhoneCtrl().disconnectLocationTracker();

        if (getSettings().getBool(ESetting.FeatureRemoteDebug))
            getRemoteDebugController().setHdaAppExitCommandListener(null);

        SendLog sendLog = mSendLog;
        if (sendLog != null) {
            sendLog.cancel();
        }

        dispose(mAppRatingDisposable);
        dispose(mClearMissedCallsDisposable);
    }

    /**
     * Requires ShowDlgPopUp. Tablets get their own message when CheckDeviceType is on, and an
     * empty message shows nothing.
     */
    private void showEmergencyPopUp() {
        if (!getSettings().getBool(ESetting.ShowDlgPopUp)) {
            return;
        }

        String msg = getResources().getString(R.string.tDialogMsgAfterLoggedIn);

        if (getSettings().getBool(ESetting.CheckDeviceType) && !Utils.System.isSmartPhoneDevice(getContext())) {
            msg = getResources().getString(R.string.tDialogMsgAfterLoggedInTablet);
        }

        if (TextUtils.isEmpty(msg)) {
            return;
        }

        String title = getResources().getString(R.string.tDialogTitleAfterLoggedIn);
        firePresenterEvent(Events.SHOW_EMERGENCY_MESSAGE, new String[]{title, msg});

        // For once-only dialogs, disabling ShowDlgPopUp stops later subscriptions from showing it
        // again.
        if (getSettings().getBool(ESetting.ShowDlgOnceAfterProvLoggedin)) {
            getSettings().set(ESetting.ShowDlgPopUp, false);
        }
    }

    /**
     * True when provisioning is enabled and the state is anything other than LoggedIn.
     */
    public boolean isLoginRequired() {
        boolean featureProvision = getSettings().getBool(ESetting.FeatureProvisioning);
        boolean loggedOut = getProvisioning().getLoginState() != EProvisioningState.LoggedIn;
        return featureProvision && loggedOut;
    }

    /**
     * @return true if silence is requested, false otherwise
     */
    public boolean silenceRingtone() {
        // Check incoming call
        CallData activeCall = getPhoneCtrl().getActiveCall();
        // Only a ringing call, incoming or early, mutes the ringtone; a connected or held call
        // returns false.
        if (activeCall != null
                && (activeCall.getCallState() == ICallStateObserver.ECallStates.STATE_INCOMING
                || activeCall.getCallState() == ICallStateObserver.ECallStates.STATE_EARLY)) {
            getPhoneCtrl().muteRingtone();
            return true;
        }
        return false;
    }

    /**
     * Acts only under subscription licensing with no valid license. A user who subscribed before
     * stays in the app; anyone else is sent to the wizard and this activity closes.
     */
    private void checkSubscription() {
        boolean isSubscriptionLicensing = getBillingCtrl().isSubscriptionLicensingEnabled();
        if (isSubscriptionLicensing && !getLicenseController().isLicensed()) {
            boolean alreadySubscribed = getSettings().getBool(ESetting.BillingWasSubscribed);
            if (alreadySubscribed) {
                Log.d(TAG, "checkSubscription: BillingWasSubscribed");
            } else {
                firePresenterEvent(Events.START_WIZARD_ACTIVITY);
                firePresenterEvent(Events.CLOSE_ACTIVITY);
            }
        }
    }

    /**
     * The push reminder runs only if push nag is enabled and some SIP account lacks push.
     * PendingNextLaunch becomes Pending without a dialog on this launch. Pending shows the dialog,
     * and ResponseLater shows it once the stored time has passed.
     */
    private void checkPushNag() {
        if (getSettings().getBool(ESetting.FeaturePushNag) && getPushNagAccountCandidate() != null) {
            EPushNagState state = (EPushNagState) getSettings().getEnum(ESetting.PushNagState, EPushNagState.class);

            if (state == EPushNagState.PendingNextLaunch) {
                getSettings().set(ESetting.PushNagState, EPushNagState.Pending);
            } else if (state == EPushNagState.Pending
                    || (state == EPushNagState.ResponseLater
                    && System.currentTimeMillis() > getSettings().getLong(ESetting.PushNagLaterTime))) {
                firePresenterEvent(Events.SHOW_PUSH_NAG_DIALOG);
            }
        }
    }

    public Account getPushNagAccountCandidate() {
        // If at least one SIP account is enabled for Push,
        // do not show Push Nag dialog.
        // Otherwise, get first SIP account and show dialog for it.
        Account candidate = null;
        // Returns null when no SIP accounts exist; otherwise the first account in iteration order.
        for (Account account : getAccounts().getAccounts(AccountsFilter.SIP)) {
            boolean pushEnabled = account.getBool(EAccountSetting.UsePushNotifications);
            if (pushEnabled) {
                candidate = null;
                break;
            }

            if (candidate == null) {
                candidate = account;
            }
        }

        return candidate;
    }

    /**
     * ResponseLater also stores now plus one day, so checkPushNag shows the reminder again about
     * 24 hours later.
     */
    public void setPushNagState(EPushNagState state){
        getSettings().set(ESetting.PushNagState, state);

        if(state == EPushNagState.ResponseLater){
            getSettings().set(ESetting.PushNagLaterTime, System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    public void onHdaAppExitCommand() {
        shutDown(false, true);
    }

    /**
     * Writes 0 to the provisioning login expiration setting.
     */
    public void revokeGracePeriod() {
        getSettings().set(ESetting.ProvisioningLoginExpiration, 0);
    }

    /**
     * The logout-when-charging helpers pass through to PowerCtrl and the interval setting.
     */
    public boolean isLogoutScheduled(){
        return getPowerCtrl().isLogoutScheduled();
    }

    public int getLogoutTimeInterval(){
        return getSettings().getInt(ESetting.LogoutWhenChargingTimeInterval);
    }

    public void cancelLogout(){
        getPowerCtrl().cancelLogout();
    }

    /**
     * Returns -1 when no request is stored, the last request was not a login, or it has no success
     * timestamp.
     */
    private long getLastSuccessLoginTimeMillis() {
        ProvisioningRequestInfo info = getSettings().getObject(ESetting.ProvisioningLastSuccessRequest, ProvisioningRequestInfo.class);

        long result = -1;
        if (info != null) {
            if (info.type == ProvisioningRequest.ERequestType.Login && info.stateTimestamps.containsKey(ProvisioningRequest.ERequestState.FinishedSuccess)) {
                result = info.stateTimestamps.get(ProvisioningRequest.ERequestState.FinishedSuccess);
            }
        }

        return result;
    }

    /**
     * Placeholder user and domain stand in when there is no primary account. Both log files are
     * closed before the send starts, and the stopwatch times the whole setup.
     */
    private void silentSendLog(Context context) {
        Stopwatch sw = new Stopwatch("silentSendLog");
        LogUtils.logGeneralInfo(context);

        Account primaryAccount = getAccounts().getPrimaryAccount();
        String userName;
        String domain;
        if (primaryAccount == null) {
            userName = "default";
            domain = "domain";
        } else {
            userName = primaryAccount.getStr(EAccountSetting.UserName);
            domain = primaryAccount.getStr(EAccountSetting.Domain);
        }

        String httpUserAgent = getSettings().getStr(ESetting.HttpUserAgent);
        mSendLog = new SendLog(context, userName, domain, httpUserAgent, false, false, false);

        mSendLog.setObserver(mSendLogObserver);

        Log.closeFile();
        Log.closeSimplifiedFile();

        mSendLog.sendLog();

        sw.stop();
    }

    /**
     * A conference call already using the same link just brings up the call UI; any other link
     * goes through tryToJoinConference with the confirmation check on.
     */
    public void handleVccsIntent(String action, Uri link) {
        if (hasConferenceCall() && equalsVccsLink(link.toString())) {
            BriaVoipService.get().showCallUi("COLLABORATION_CALL_ORIGIN");
        } else {
            tryToJoinConference(action, link, true);
        }
    }

    // -------------------------------------------------------------------------
    // INNER CLASSES
    // -------------------------------------------------------------------------

    public enum Events implements IPresenterEventTypeEnum {
        /**
         * Event types passed to firePresenterEvent; the subscribed view decides how each one is
         * shown or acted on.
         */
        SHOW_TOAST,
        SHOW_EMERGENCY_MESSAGE,
        CLOSE_ACTIVITY,
        COORDINATED_EVENT,
        CALL_DROP_DIALOG_REQUIRED,
        CALLS_DROPPED,
        LOGGED_OUT,
        CALL_PROMPT_REQUIRED,
        EMERGENCY_PHONE_PERMISSION,
        GO_TO_DIALER,
        GO_TO_PREMIUM,
        GO_TO_SETTINGS,
        REQUEST_VCCS_PROMPT,
        NO_AUDIO_FIX,
        SHOW_GOOD_REVIEW_PROMPT,
        NO_VOIP_CONNECTION,
        CHAT_VISIBILITY_CHANGED,
        BADGE_INFO_CHANGED,
        PUSH_DIALOG_REQUIRED,
        PUSH_REGISTERING_DIALOG_REQUIRED,
        PROGRESS_DIALOG_REQUIRED,
        PRESENCE_UPDATED,
        ACCOUNT_INFO_UPDATED,
        OUTPUT_BUTTON_UPDATED,
        MUTE_BUTTON_UPDATED,
        ACTIVE_CALL_CHANGED,
        FIRE_TO_CALL_MODE_SCREEN,
        GENBAND_REQUEST_MOBILE_DN,
        START_WIZARD_ACTIVITY,
        PUSH_ALERT_DIALOG,
        PIN_REQUIRED_DIALOG,
        POWER_STATE_CHANGED,
        FIRE_DATA_COLLECTION_DIALOG,
        SHOW_PUSH_NAG_DIALOG,
        WARNING_DIALOG_AND_WIPE_ON_LOGOUT
    }

    /**
     * Immutable-by-convention holder for an intent call; makeIntentCall and the accounts listener
     * read its package-private fields directly.
     */
    public static final class IntentCallInfo {

        /*
         * Get a call intent parse result containing:
         * - number
         * - display name(optional)
         * - account name(optional)
         * - boolean flag to enable/disable dialing (optional)
         */
        @NonNull
        Optional<CallIntentParseResult> parseResult;
        /**
         * When true, makeIntentCall marks the call log as read before dialing.
         */
        boolean clearMissedCalls;

        public IntentCallInfo(@NonNull Optional<CallIntentParseResult> parseResult,boolean clearMissedCalls) {
            this.parseResult = parseResult;
            this.clearMissedCalls = clearMissedCalls;
        }
    }
}
