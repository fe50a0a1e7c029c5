/*
 * Coordinates one account's registration channels: a SIP channel, at most one push channel (public
 * or legacy), and per-session tunnel channels created from push messages. Lifecycle entry points
 * such as create, enable, foreground, background and shutdown decide which channels to register.
 * Channel state callbacks then hand registration back and forth; for example, SIP is unregistered
 * once legacy push reports Registered. A daemon push timer performs the delayed switch from SIP to
 * push after the app goes to the background, and a second timer bounds a push test. The push mode,
 * computed from global and account settings, gates most of these paths.
 */
package com.lanvino.common.controller.accounts.core.registration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.R;
import com.lanvino.common.controller.accounts.IPushTestListener;
import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.accounts.core.registration.channels.legacy_push.ELegacyPushRegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.public_push.EPublicPushRegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.public_push.PublicPushRegistrationChannelImpl;
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.stretto_tunnel.EStrettoTunnelRegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.stretto_tunnel.StrettoTunnelRegistrationChannelImpl;
import com.lanvino.common.controller.accounts.core.registration.modules.calls.CallMonitor;
import com.lanvino.common.controller.accounts.core.registration.modules.calls.ICallMonitorObserver;
import com.lanvino.common.controller.accounts.core.registration.modules.mwi.MwiHandler;
import com.lanvino.common.controller.accounts.core.utils.AccountsLog;
import com.lanvino.common.controller.calllog.db.CallLogEntity;
import com.lanvino.common.controller.phone.CallLogHelper;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EPublicPushType;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.modules.android.IncomingCallWakeLock;
import com.lanvino.common.network.INetworkObserver;
import com.lanvino.common.network.NetworkModule;
import com.lanvino.common.util.ThreadExecutors;
import com.rendator.sdk.android.SipPhoneAndroid;

import io.reactivex.disposables.Disposable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;

/**
 * Adds push handling to the base registration manager. Most overrides call the super method first,
 * then act on the request context it returns, and pass that same context to every channel
 * operation they trigger.
 */
public class SipRegistrationManager extends AbstractRegistrationManager {
    private static final String TAG = "SipRegistrationManager";

    /**
     * Values stored in mPushMode. NONE keeps only SIP. LEGACY is chosen when push accounts are not
     * managed by the client. PUBLIC is chosen when they are, and its behaviour also depends on
     * mPublicPushType.
     */
    private static final int MODE_NONE = 0;
    private static final int MODE_LEGACY = 1;
    private static final int MODE_PUBLIC = 2;

    // Default delay times
    private static final int BACKGROUND_DELAY_MS = 5000;
    /**
     * Used when a push message arrives while the background handover timer is pending. The timer
     * is then restarted with this longer value, so the handover waits 10 s instead of the usual 5
     * s.
     */
    private static final int PUSH_DELAYED_START_MS = 10000;

    // Push test
    private static final int PUSH_TEST_DELAY_SECONDS = 16;
    /**
     * The push test timeout is PUSH_TEST_DELAY_SECONDS plus this value: 16 + (16 - 4) = 28
     * seconds, scheduled as 28000 ms.
     */
    private static final int PUSH_TEST_TO_SECONDS = PUSH_TEST_DELAY_SECONDS - 4;

    /**
     * Lists the allowed push mode values for lint checks; with SOURCE retention it has no effect
     * at run time.
     */
    @IntDef(value = {MODE_NONE, MODE_LEGACY, MODE_PUBLIC})
    @Retention(value = RetentionPolicy.SOURCE)
    public @interface PushMode {
    }

    /**
     * Supplies the current connection type, so tunnel invites can be dropped off Wi-Fi when
     * Wi-Fi-only registration is on.
     */
    private NetworkModule mNetworkModule;

    /**
     * Lock held by the public lifecycle and push message entry points so their channel changes do
     * not interleave. The timer tasks, channel callbacks and initiatePushTest run without taking
     * it.
     */
    private final Object mExternalCallsSyncObj = new Object();
    /**
     * Daemon timer and task that bound a push test. The task also carries the listener, the
     * expected test id and, once the test push arrives, the tunnel session id.
     */
    private Timer mPushTestTimer;
    private PushTestTimerTask mPushTestTimerTask;
    /**
     * One of the MODE_ constants, recomputed by setupPushMode on create and on relevant account or
     * global setting changes.
     */
    private int mPushMode;
    /**
     * Assigned only when the mode becomes PUBLIC. In other modes it keeps its previous value,
     * which starts as null.
     */
    private EPublicPushType mPublicPushType;
    /**
     * Pending background handover timer. startPushTimer sets it; cancelPushTimer clears it, and so
     * does the task itself when it runs.
     */
    private Timer mPushTimer;
    /**
     * Set once by onShutdown and not cleared in this class. After it is set, background,
     * foreground and push timer work return early.
     */
    private boolean mShutdownInProgress;
    /**
     * Both helpers receive every channel state change. The call monitor also reports call endings
     * through the observer below.
     */
    private MwiHandler mMwiHandler;
    private CallMonitor mCallMonitor;
    /**
     * Ending all calls restarts the 5 s push timer, so a background handover that was deferred
     * because of an ongoing call runs after the call.
     */
    private ICallMonitorObserver mCallMonitorObserver = new ICallMonitorObserver() {
        @Override
        public void onAllCallsEnded() {
            SipRegistrationManager.super.onAllCallsEnded();

            startPushTimer(BACKGROUND_DELAY_MS);
        }

        // When the last call on a tunnel channel ends, the tunnel is torn down after 500 ms on the
        // foreground executor. The foreground or background logic then runs again, so SIP and push
        // match the app's current visibility.
        @SuppressLint("CheckResult")
        @Override
        public void onAllCallsEndedForChannel(RegistrationChannelId channelId) {
            SipRegistrationManager.super.onAllCallsEndedForChannel(channelId);

            // Log out the Stretto tunnel after a short delay
            if (channelId.getChannel() == ERegistrationChannel.StrettoTunnel) {
                ThreadExecutors.scheduleForegroundWork(() -> {
                    AccountsLog.d(TAG, "Logging out stretto tunnel");
                    deleteStrettoTunnelChannel(
                            channelId, new RegistrationRequestContext(new RegistrationRequestContext.Origin("CallMonitorCallback")));

                    // onForeground re-registers channels according to the push mode, while
                    // onBackground only restarts the push timer.
                    if (mIsAppInBackground) {
                        onBackground();
                    } else {
                        onForeground();
                    }
                }, 500);
            }
        }
    };

    /**
     * Computes the push mode before the helpers are built. No channels are created here; that
     * happens in onCreate.
     */
    public SipRegistrationManager(@NonNull Context context, @NonNull SipPhoneAndroid sip,
            @NonNull IRegistrationManagerObserver observer, @NonNull AccountData data,
            boolean isAppInBackground) {
        super(context, sip, observer, data, isAppInBackground);

        setupPushMode();

        mMwiHandler = new MwiHandler(data, observer);
        mCallMonitor = new CallMonitor(data, mCallMonitorObserver);
        mNetworkModule = BriaGraph.INSTANCE.getNetworkModule();
    }

    /**
     * Push is off when the feature flag is off, the push server URL is empty, or the account has
     * not opted in. Otherwise the client-managed flag picks PUBLIC over LEGACY. For example,
     * feature on, URL set, account opted in and client-managed off gives MODE_LEGACY.
     */
    private void setupPushMode() {
        if (!Settings.get(mContextRef.get()).getBool(ESetting.FeaturePush)
                || TextUtils.isEmpty(Settings.get(mContextRef.get()).getStr(ESetting.PushServerUrl))
                || !mAccountDataRef.get().getBool(EAccountSetting.UsePushNotifications)) {
            mPushMode = MODE_NONE;
        } else if (Settings.get(mContextRef.get()).getBool(ESetting.PushAccountsManagedByClient)) {
            mPushMode = MODE_PUBLIC;
            // Read while SIP is registered in the foreground to decide whether the public push
            // channel stays registered too.
            mPublicPushType = mAccountDataRef.get().getEnum(EAccountSetting.PublicPushMode, EPublicPushType.class);
        } else {
            mPushMode = MODE_LEGACY;
        }
    }

    @Override
    protected void onChannelStateChanged(AbstractRegistrationChannel channel, RegistrationRequestContext req) {

        AccountsLog.d(TAG, "123qwe onChannelStateChanged - account: " + mAccountDataRef.get().getStr(EAccountSetting.AccountName) + " - channel: " + channel.getChannel().name()+ " - state: " + channel.getState().getName()+ " - origin: " + req.getOrigin().getName());

        // Call super
        super.onChannelStateChanged(channel, req);

        // Base handling has already run by this point. The rules below move other channels in
        // reaction to this one, and each reaction can trigger further state callbacks.
        IRegistrationChannelState state = channel.getState();

        // If Sip channel changes state, update any other channels
        if (channel.getChannel() == ERegistrationChannel.Sip) {
            // When SIP is registered and the type is DualPersistent, the public push channel is
            // registered alongside SIP. For other types it is unregistered only in the foreground,
            // so a background registration is left alone.
            if (state.getState() == ERegistrationState.Registered) {
                AccountsLog.d(TAG, "mPublicPushType = "+mPublicPushType);
                // This is what happens when Sip registers and we have push registration
                // Stretto Tunnel Registrations are still left as is

                // If we have Public channel, register / unregister it based on the following logic:
                // if Public Push Mode is set to DualPersistent, then channel is always registered
                // Otherwise, being in the foreground means the push channel is unregistered

                if (getChannelState(ERegistrationChannel.PublicPush) != null) {
                    if (mPublicPushType == EPublicPushType.DualPersistent) {
                        getChannel(ERegistrationChannel.PublicPush).register(req);
                    } else if (!mIsAppInBackground) {
                        getChannel(ERegistrationChannel.PublicPush).unregister(req);
                    }
                }

                // Processing legacy push channel
                IRegistrationChannelState pushState = getChannelState(ERegistrationChannel.LegacyPush);
                // The legacy push channel is unregistered only when it is registered and the app
                // is in the foreground; in the background both channels may stay registered.
                if (pushState != null && pushState == ELegacyPushRegistrationState.Registered) {
                    if(!mIsAppInBackground) {
                        // Sip is registered and we are in the foreground, unregister legacy push channel.
                        getChannel(ERegistrationChannel.LegacyPush).unregister(req);
                    }
                }
            }

          // if push channels change state, update SIP channel
        } else if (channel.getChannel() == ERegistrationChannel.LegacyPush) {
            // Legacy handover: as soon as legacy push is registered, SIP is unregistered. This is
            // how the push timer's legacy branch ends up dropping SIP.
            if (state.getState() == ERegistrationState.Registered) {
                getChannel(ERegistrationChannel.Sip).unregister(req);
            }
        } // if Public Push channel is back in created state while in the background, register it again
        else if (channel.getChannel() == ERegistrationChannel.PublicPush) {

            // A public push channel that falls back to Created is registered again, but only while
            // the account is enabled and the app is in the background.
            IRegistrationChannelState pushState = getChannelState(ERegistrationChannel.PublicPush);
            if (pushState != null && pushState == EPublicPushRegistrationState.Created
                    && mAccountDataRef.get().getBool(EAccountSetting.Enabled) && mIsAppInBackground) {
                getChannel(ERegistrationChannel.PublicPush).register(req);

            }

        } else if (channel.getChannel() == ERegistrationChannel.StrettoTunnel) {
            // Tunnel changes matter here only during a push test whose test push has already set
            // mSessionId; the tunnel with that id is the test tunnel. Registered reports success
            // and RegistrationFailed reports failure. In both cases the timeout is cancelled and
            // the tunnel removed before the listener is called. Other states are ignored and the
            // timeout keeps running.
            if (mPushTestTimerTask != null && mPushTestTimerTask.mSessionId != null) {
                // Check for push test related events
                if (mPushTestTimerTask.mSessionId.equals(channel.getId())) {
                    // This is a result of push test processing
                    AccountsLog.d(TAG, "Response received for Stretto test tunnel");
                    IRegistrationChannelState pushState = getChannelState(ERegistrationChannel.StrettoTunnel, channel.getId());
                    if (pushState != null) {
                        if (pushState == EStrettoTunnelRegistrationState.Registered) {
                            AccountsLog.d(TAG, "Tunnel test successful");
                            cancelPushTestTimer();
                            deleteStrettoTunnelChannel(new RegistrationChannelId(channel.getChannel(), channel.getId()), req);
                            mPushTestTimerTask.mPushTestListener.onPushTestStatus(true, "");
                        } else if (pushState == EStrettoTunnelRegistrationState.RegistrationFailed) {
                            AccountsLog.d(TAG, "Tunnel test failure");
                            cancelPushTestTimer();
                            deleteStrettoTunnelChannel(new RegistrationChannelId(channel.getChannel(), channel.getId()), req);
                            mPushTestTimerTask.mPushTestListener.onPushTestStatus(false, mContextRef.get().getString(R.string.tPushTestErrorDescription));
                        }
                    }
                }
            }
        }

        // notify subhandlers
        mMwiHandler.onChannelStateChanged(channel);
        // The helpers see the change after this class has issued its own follow-up requests for
        // other channels.
        mCallMonitor.onChannelStateChanged(channel);
    }

    /**
     * Destroying a tunnel channel restarts the 5 s push timer, so the background handover is tried
     * again once the tunnel is gone.
     */
    @Override
    protected void onChannelDestroyed(AbstractRegistrationChannel channel, RegistrationRequestContext req) {

        super.onChannelDestroyed(channel, req);

        if (channel.getChannel() == ERegistrationChannel.StrettoTunnel) {
            startPushTimer(BACKGROUND_DELAY_MS);
        }
    }

    @Override
    public boolean haveCall() {
        // Delegates to the call monitor, which tracks calls from the channel state changes
        // forwarded to it.
        return mCallMonitor.haveCall();
    }

    /**
     * Only changes to the push opt-in or the public push mode rebuild push state. The mode is
     * recomputed, push channels are created or deleted to match it, and then they are registered
     * or unregistered.
     */
    @Override
    public RegistrationRequestContext onUpdate(Set<EAccountSetting> data) {
        synchronized (mExternalCallsSyncObj) {
            RegistrationRequestContext req = super.onUpdate(data);
            if (data.contains(EAccountSetting.UsePushNotifications) || data.contains(EAccountSetting.PublicPushMode)) {

                setupPushMode();
                createPushChannels(req);
                updatePushChannels(req);
            }
            return req;
        }
    }

    /**
     * Performs the same rebuild as onUpdate, triggered by the global push feature flag, the
     * client-managed flag or the push server URL.
     */
    @Override
    @NonNull
    public RegistrationRequestContext onSettingsChanged(@NotNull Set<ESetting> data) {
        synchronized (mExternalCallsSyncObj) {
            RegistrationRequestContext req = super.onSettingsChanged(data);

            if (data.contains(ESetting.FeaturePush) ||
                    data.contains(ESetting.PushAccountsManagedByClient) ||
                    data.contains(ESetting.PushServerUrl)) {

                setupPushMode();
                createPushChannels(req);
                updatePushChannels(req);
            }

            return req;
        }
    }

    /**
     * Order matters here: push mode first, then push channels, then SIP. That way the SIP decision
     * below can read the public push channel's state.
     */
    @Override
    public RegistrationRequestContext onCreate() {
        synchronized (mExternalCallsSyncObj) {

            RegistrationRequestContext req = super.onCreate();
            setupPushMode();

            createPushChannels(req);
            updatePushChannels(req);

            // Create channel for Sip (it is always created)
            AccountsLog.d(TAG, "onCreate() - Creating SIP channel");
            getChannel(ERegistrationChannel.Sip).create(req);

            // Register channels if enabled
            if (mAccountDataRef.get().getBool(EAccountSetting.Enabled)) {
                // SIP is skipped only when the public push channel is already registered and the
                // app is in the background. A restart in the background with push registered
                // leaves SIP unregistered; in the foreground SIP is always registered.
                boolean isPushChannelRegistered = mPushMode == MODE_PUBLIC &&
                        getChannel(ERegistrationChannel.PublicPush).getState().getState() == ERegistrationState.Registered;
                AccountsLog.d(TAG, "123qwe onCreate() - push registered: " + isPushChannelRegistered + ", in background:"+mIsAppInBackground);
                if (!isPushChannelRegistered || !mIsAppInBackground) {
                    getChannel(ERegistrationChannel.Sip).register(req);
                }
            }

            // Schedule the background push handling
            startPushTimer(BACKGROUND_DELAY_MS);

            return req;
        }
    }

    /**
     * Makes the push channels match the mode: the channel for the current mode is created and the
     * other push channel is deleted. MODE_NONE deletes both, and deleting a channel that was never
     * created does nothing.
     */
    private void createPushChannels(RegistrationRequestContext req) {
        // Create channel for Push handler if enabled
        if (mPushMode == MODE_PUBLIC) {
            AccountsLog.d(TAG, "onCreate() - Creating public push channel");
            getChannel(ERegistrationChannel.PublicPush).create(req);
        } else {
            deletePublicPushChannel(req);
        }

        // Create channel for Legacy Push handler if enabled
        if (mPushMode == MODE_LEGACY) {
            AccountsLog.d(TAG, "onCreate() - Creating legacy push channel");
            getChannel(ERegistrationChannel.LegacyPush).create(req);
        } else {
            deleteLegacyPushChannel(req);
        }
    }

    /**
     * Acts only in public mode. An enabled DualPersistent account keeps the channel registered.
     * Otherwise the channel is unregistered in the foreground and left as is in the background,
     * where the push timer handles it.
     */
    private void updatePushChannels(RegistrationRequestContext req) {

        if (mPushMode == MODE_PUBLIC) {
            // If account is enabled and public push persistence mode is DualPersistent
            // Then we must keep public push channel registered;
            // Otherwise only if we are in the foreground
            if (mAccountDataRef.get().getBool(EAccountSetting.Enabled) && mPublicPushType == EPublicPushType.DualPersistent) {
                getChannel(ERegistrationChannel.PublicPush).register(req);
            } else if (!mIsAppInBackground) {
                getChannel(ERegistrationChannel.PublicPush).unregister(req);
            }
        }
    }

    /**
     * For an enabled account, registers SIP and then aligns public push. A public push channel
     * left in RegistrationFailedServerError is created again.
     */
    @Override
    public RegistrationRequestContext onEnable() {
        synchronized (mExternalCallsSyncObj) {
            RegistrationRequestContext req = super.onEnable();

            if (mAccountDataRef.get().getBool(EAccountSetting.Enabled)) {
                getChannel(ERegistrationChannel.Sip).register(req);


                // Make sure we have correct state of SIP / public push registrations
                updatePushChannels(req);

                if (mPushMode == MODE_PUBLIC
                        && channelExists(ERegistrationChannel.PublicPush)
                        && getChannel(ERegistrationChannel.PublicPush).getState() == EPublicPushRegistrationState.RegistrationFailedServerError) {
                    getChannel(ERegistrationChannel.PublicPush).create(req);
                }
            }
            return req;
        }
    }

    /**
     * Only unregisters. The channels stay in place, so onEnable can register them again.
     */
    @Override
    public RegistrationRequestContext onDisable() {
        synchronized (mExternalCallsSyncObj) {
            RegistrationRequestContext req = super.onDisable();

            // Unregister SIP channel for sure
            getChannel(ERegistrationChannel.Sip).unregister(req);

            // Unregister Push channels as needed (channels should not be deleted)
            if (mPushMode == MODE_PUBLIC && channelExists(ERegistrationChannel.PublicPush))
                getChannel(ERegistrationChannel.PublicPush).unregister(req);
            if (mPushMode == MODE_LEGACY && channelExists(ERegistrationChannel.LegacyPush))
                getChannel(ERegistrationChannel.LegacyPush).unregister(req);

            return req;
        }
    }

    /**
     * Deletes every channel, push channels before SIP, and disposes any pending call log write so
     * its subscriber callbacks no longer run.
     */
    @Override
    public RegistrationRequestContext onDelete() {
        synchronized (mExternalCallsSyncObj) {
            RegistrationRequestContext req = super.onDelete();

            AccountData accData = mAccountDataRef.get();
            // The account data may already be gone, so the identifier used for logging falls back
            // to the text null.
            String str = accData == null ? "null" :accData.getIdentifier();
            AccountsLog.d(TAG, "onDelete [start] " + str);

            // Delete each of the channels
            deleteLegacyPushChannel(req);
            deletePublicPushChannel(req);
            deleteSipChannel(req);

            if (mCallLogDisposable!= null && !mCallLogDisposable.isDisposed()) {
                mCallLogDisposable.dispose();
            }

            AccountsLog.d(TAG, "onDelete [end] " + str );

            return req;
        }
    }

    @Override
    public RegistrationRequestContext onShutdown() {
        synchronized (mExternalCallsSyncObj) {
            // Repeated calls return right after the base shutdown, because mShutdownInProgress
            // stays set once the first call sets it.
            RegistrationRequestContext req = super.onShutdown();

            // Delete the SIP channel; keep the push channel registered for enabled accounts
            // unless push should be disabled on exit.
            if (mShutdownInProgress) {
                return req;
            }

            mShutdownInProgress = true;

            // For an enabled account, the push channel stays registered after exit unless
            // DisablePushOnExit is set, in which case it is unregistered. A disabled account's
            // push channel is deleted. The push timer is cancelled first so its task cannot
            // re-register channels during shutdown.
            boolean shouldDisableOnExit =
                    Settings.get(mContextRef.get()).getBool(ESetting.DisablePushOnExit);

            //check push channel first
            if (mPushMode == MODE_PUBLIC) {
                cancelPushTimer();
                if (mAccountDataRef.get().getBool(EAccountSetting.Enabled)) {
                    if(shouldDisableOnExit) {
                        getChannel(ERegistrationChannel.PublicPush).unregister(req);
                    } else {
                        getChannel(ERegistrationChannel.PublicPush).register(req);
                    }
                } else {
                    deletePublicPushChannel(req);
                }
            } else if (mPushMode == MODE_LEGACY) {
                cancelPushTimer();
                if (mAccountDataRef.get().getBool(EAccountSetting.Enabled)) {
                    if(shouldDisableOnExit) {
                        getChannel(ERegistrationChannel.LegacyPush).unregister(req);
                    } else {
                        getChannel(ERegistrationChannel.LegacyPush).register(req);
                    }
                } else {
                    deleteLegacyPushChannel(req);
                }
            }

            // Delete Sip
            deleteSipChannel(req);

            return req;
        }
    }

    /**
     * SIP must be Unregistered. When DisablePushOnExit is set, each existing push channel must be
     * Unregistered; otherwise it must be Registered or RegistrationFailed. A missing channel or a
     * null state counts as ready. For example, with the flag off and public push in any other
     * state, this returns false.
     */
    @Override
    public boolean isReadyToShutdown() {

        if(channelExists(ERegistrationChannel.Sip)) {
            ESipRegistrationState state = (ESipRegistrationState) getChannelState(ERegistrationChannel.Sip);
            if (state != null && state.getState() != ERegistrationState.Unregistered) {
                return false;
            }
        }

        // With MODE_NONE, push channels are not checked at all.
        if(mPushMode != MODE_NONE) {
            boolean shouldDisableOnExit =
                    Settings.get(mContextRef.get()).getBool(ESetting.DisablePushOnExit);

            if (channelExists(ERegistrationChannel.PublicPush)) {
                EPublicPushRegistrationState state = (EPublicPushRegistrationState) getChannelState(ERegistrationChannel.PublicPush);
                if(shouldDisableOnExit) {
                    if (state != null && state.getState() != ERegistrationState.Unregistered) {
                        return false;
                    }
                } else {
                    if (state != null && state.getState() != ERegistrationState.Registered) {
                        if(state.getState() != ERegistrationState.RegistrationFailed) {
                            return false;
                        }
                    }
                }
            }

            if (channelExists(ERegistrationChannel.LegacyPush)) {
                ELegacyPushRegistrationState state = (ELegacyPushRegistrationState) getChannelState(ERegistrationChannel.LegacyPush);
                if(shouldDisableOnExit) {
                    if (state != null && state.getState() != ERegistrationState.Unregistered) {
                        return false;
                    }
                } else {
                    if (state != null && state.getState() != ERegistrationState.Registered) {
                        if(state.getState() != ERegistrationState.RegistrationFailed) {
                            return false;
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * The background flag is set after the base call, and nothing else happens after a shutdown.
     * Otherwise the switch from SIP to push is delayed 5 s through the push timer instead of being
     * done here.
     */
    @Override
    public RegistrationRequestContext onBackground() {
        synchronized (mExternalCallsSyncObj) {
            RegistrationRequestContext ctx = super.onBackground();
            mIsAppInBackground = true;

            if (mShutdownInProgress) {
                return ctx;
            }

            if (mPushMode != MODE_NONE) {
                startPushTimer(BACKGROUND_DELAY_MS);
            }
            return ctx;
        }
    }

    /**
     * Cancels any pending background handover, then restores SIP for an enabled account according
     * to the push mode.
     */
    @Override
    public RegistrationRequestContext onForeground() {
        synchronized (mExternalCallsSyncObj) {
            RegistrationRequestContext req = super.onForeground();
            mIsAppInBackground = false;

            if (mShutdownInProgress) {
                return req;
            }

            // Reset Push Timer
            cancelPushTimer();

            // Make sure we have a SIP registration
            if (mAccountDataRef.get().getBool(EAccountSetting.Enabled)) {

                //Get current push channel
                AbstractRegistrationChannel pushChannel = null;
                // With MODE_NONE no push channel is picked, so nothing below runs and SIP is not
                // registered from this method.
                if (mPushMode == MODE_PUBLIC) {
                    pushChannel = getChannel(ERegistrationChannel.PublicPush);
                } else if (mPushMode == MODE_LEGACY) {
                    pushChannel = getChannel(ERegistrationChannel.LegacyPush);
                }

                if (pushChannel != null) {
                    if (mPushMode == MODE_PUBLIC) {
                        boolean isRegisterSip = true;  // default is true, unless overwritten
                        // Push is unregistered only when the manager has no tunnel channel ids.
                        boolean isUnregisterPush =
                                getIdsForChannelType(ERegistrationChannel.StrettoTunnel).isEmpty();  // Do not unregister when there is any tunneling going on
                        EPublicPushType pushPersistence = mAccountDataRef.get()
                                .getEnum(EAccountSetting.PublicPushMode, EPublicPushType.class);
                        // The account's public push mode is read fresh here, while the
                        // DualPersistent check uses the cached mPublicPushType. For Dual types,
                        // SIP is always registered and push is kept only for DualPersistent. For
                        // any other type, both steps follow the tunnel check. Example:
                        // DualAlternate with no tunnels registers SIP and unregisters push; a
                        // non-Dual type with an active tunnel does neither.
                        if (pushPersistence == EPublicPushType.DualAlternate
                                || pushPersistence == EPublicPushType.DualPersistent) {
                            if (mPublicPushType == EPublicPushType.DualPersistent) {
                                isUnregisterPush = false;  // Keep push even if foreground
                            }
                        } else {
                            isRegisterSip = isUnregisterPush;
                        }

                        if (isRegisterSip) {
                            getChannel(ERegistrationChannel.Sip).register(req);
                        }
                        if (isUnregisterPush) {
                            pushChannel.unregister(req);
                        }
                    } else {
                        // Legacy mode unregisters push and registers SIP without further checks.
                        pushChannel.unregister(req);
                        getChannel(ERegistrationChannel.Sip).register(req);
                    }
                }
            }
            return req;
        }
    }

    /**
     * Messages with a non-empty cpc value, or with no event, are ignored. Otherwise the wake lock
     * is held while the event is dispatched by name.
     */
    @Override
    public RegistrationRequestContext onPushMessage(Bundle data) {
        synchronized (mExternalCallsSyncObj) {
            RegistrationRequestContext req = super.onPushMessage(data);
            boolean timerSet = false;
            if (TextUtils.isEmpty(data.getString("cpc"))) {
                String event = data.getString("event");
                AccountsLog.d(TAG, "onPushMessage - event: " + event);
                if (event != null) {

                    try {
                         // cancelPushTimer returns true only if a handover was pending; in that
                         // case the timer is restarted with the 10 s delay after processing. For
                         // example, a keep-alive arriving 2 s into the 5 s wait moves the handover
                         // to 10 s from now. If no timer was pending, none is started.
                         acquireWakeLock();

                        // reset push timer to do housekeeping
                        timerSet = cancelPushTimer();

                        // Process push message
                        if ("tunnelInvite".equals(event)) {
                            processTunnelInvitePush(data, req);
                        } else if ("pushKeepAlive".equals(event)) {
                            processKeepAlivePush(data, req);
                        } else if ("tunnelNotify".equals(event)) {
                            mMwiHandler.onPushMessage(data);
                        } else if ("cancel".equals(event)) {
                            processTunnelCancel(data, req);
                        } else if ("subscriptionStatus".equals(event)) {
                            processSubscriptionStatus(data, req);
                        } else if ("serviceError".equals(event)) {
                            processServiceError(data, req);
                        } else if ("tunnelTest".equals(event)) {
                            processTunnelTest(data, req);
                        } else if ("gcmInvite".equals(event)) {
                            processGcmInvitePush(data, req);
                        } else {
                            AccountsLog.d(TAG, "onPushMessage - unhandled push message");
                        }

                        // reschedule push timer
                        if (timerSet) {
                            startPushTimer(PUSH_DELAYED_START_MS);
                        }
                    } finally {
                        // For tunnelInvite the wake lock is not released when this method returns.
                        // Every other event releases it here, even if processing threw.
                        if (!"tunnelInvite".equals(event)) {
                            releaseWakeLock();
                        }
                    }
                }
            }

            return req;
        }
    }

    /**
     * Runs on the heavy-work executor without the lock. The public push channel sends the test and
     * returns an id, or null on failure; on null the listener fails at once, otherwise the 28 s
     * timeout starts. The listener is therefore called from worker or timer threads.
     */
    @Override
    public void initiatePushTest(final IPushTestListener listener) {
        final RegistrationRequestContext req = new RegistrationRequestContext(new RegistrationRequestContext.Origin("PushTest"));
        ThreadExecutors.scheduleHeavyWork(() -> {
            PublicPushRegistrationChannelImpl channel = (PublicPushRegistrationChannelImpl) getChannel(ERegistrationChannel.PublicPush);
            String testID = channel.initiatePushTest(mAccountDataRef.get(), req);
            if (testID != null) {
                AccountsLog.d(TAG, "Push test command successfully sent");
                startPushTestTimer(PUSH_TEST_DELAY_SECONDS + PUSH_TEST_TO_SECONDS, listener, testID);
            } else {
                AccountsLog.d(TAG, "Push test command send failure");
                listener.onPushTestStatus(false, mContextRef.get().getString(R.string.tPushTestErrorDescription));
            }
        });
    }

    /**
     * Uses the same teardown order as the other channel helpers (unregister, delete, destroy).
     * Unlike the push helpers, it does not first check that the channel exists.
     */
    private void deleteSipChannel(RegistrationRequestContext req) {
        getChannel(ERegistrationChannel.Sip).unregister(req);
        getChannel(ERegistrationChannel.Sip).delete(req);
        getChannel(ERegistrationChannel.Sip).destroy(req);
    }

    /**
     * Does nothing unless both the channel and its state exist. It cancels the push timer so the
     * legacy branch of the timer task cannot register the removed channel.
     */
    private void deleteLegacyPushChannel(RegistrationRequestContext req) {
        if (getChannel(ERegistrationChannel.LegacyPush) != null &&
                getChannelState(ERegistrationChannel.LegacyPush) != null) {
            cancelPushTimer();
            getChannel(ERegistrationChannel.LegacyPush).unregister(req);
            getChannel(ERegistrationChannel.LegacyPush).delete(req);
            getChannel(ERegistrationChannel.LegacyPush).destroy(req);
        }
    }

    /**
     * Same as the legacy helper, except that the delete step is skipped for temporary accounts;
     * the channel is still unregistered and destroyed.
     */
    private void deletePublicPushChannel(RegistrationRequestContext req) {
        if (getChannel(ERegistrationChannel.PublicPush) != null &&
                getChannelState(ERegistrationChannel.PublicPush) != null) {
            cancelPushTimer();
            getChannel(ERegistrationChannel.PublicPush).unregister(req);
            if (!mAccountDataRef.get().isTemporary()) {
                getChannel(ERegistrationChannel.PublicPush).delete(req);
            }
            getChannel(ERegistrationChannel.PublicPush).destroy(req);
        }
    }

    /**
     * Tears down one tunnel by session id, then removes its id from the manager so later lookups
     * for that session no longer find it. Nothing happens if no such channel exists.
     */
    private void deleteStrettoTunnelChannel(RegistrationChannelId channelId, RegistrationRequestContext req) {
        AbstractRegistrationChannel channel = getChannel(ERegistrationChannel.StrettoTunnel, channelId.getId());
        if (channel != null) {
            channel.unregister(req);
            channel.delete(req);
            channel.destroy(req);
            removeChannel(channelId);
        }
    }

    /**
     * Replaces any running test timer and task, so only the newest test can time out. The task
     * carries the listener and the test id that processTunnelTest matches against.
     */
    private void startPushTestTimer(int seconds, IPushTestListener listener, String testID) {
        cancelPushTestTimer();
        mPushTestTimer = new Timer(true);
        if (mPushTestTimerTask != null)
            mPushTestTimerTask.cancel();
        mPushTestTimerTask = new PushTestTimerTask(listener, testID);
        mPushTestTimer.schedule(mPushTestTimerTask, seconds * 1000);
        AccountsLog.i(TAG, "Starting push test timer with delay " + seconds);
    }

    /**
     * Cancelling the Timer also drops its scheduled task. mPushTestTimerTask itself is kept, so
     * later tunnel results can still reach its listener.
     */
    private void cancelPushTestTimer() {
        if (mPushTestTimer != null) {
            mPushTestTimer.cancel();
            mPushTestTimer = null;
            AccountsLog.i(TAG, "Canceling push test timer.");
        }
    }

    /**
     * Always cancels the previous timer first, so at most one handover is pending and the latest
     * delay wins. Each start creates a new daemon Timer thread.
     */
    private void startPushTimer(int delay) {
        cancelPushTimer();
        mPushTimer = new Timer(true);
        mPushTimer.schedule(new PushTimerTask(), delay);
        AccountsLog.i(TAG, "Starting push timer with delay " + delay);
    }

    /**
     * Returns whether a timer was pending; onPushMessage uses this to decide whether to
     * reschedule.
     */
    private boolean cancelPushTimer() {
        if (mPushTimer != null) {
            mPushTimer.cancel();
            mPushTimer = null;
            AccountsLog.i(TAG, "Canceling push timer.");
            return true;
        }
        return false;
    }

    /**
     * Keeps the processor awake while a push message is processed; onPushMessage pairs it with
     * releaseWakeLock.
     */
    private void acquireWakeLock() {
        IncomingCallWakeLock.INSTANCE.turnProcessorUpToEleven(mContextRef.get(), false);
    }

    private void releaseWakeLock() {
        IncomingCallWakeLock.INSTANCE.releaseWakeLock();
    }
      
    /**
     * Creates and registers one tunnel channel per call session from an invite push. This happens
     * only after the Wi-Fi-only check, the public push setting check, and the account UUID and
     * serving cluster checks.
     */
    private void processTunnelInvitePush(Bundle pushMessage, RegistrationRequestContext req) {

        AccountsLog.d(TAG, "processTunnelInvitePush");

        // Ignore if wifi only setting is on and we are not on a wifi connection
        if (Settings.get(mContextRef.get()).getBool(ESetting.FeatureWifiOnlyRegistration) && mNetworkModule.getConnectionType() != INetworkObserver.ENetworkType.WIFI) {
            return;
        }

        // Handle public push notifications
        // get fields

        String callee = pushMessage.getString("callee");
        String caller = pushMessage.getString("caller");
        String sessionid = pushMessage.getString("sessionId");
        String tunnelurl = pushMessage.getString("tunnelURL");


        // sanityCheck requires public push to be on, and both the account UUID and the serving
        // cluster URL to match the account.
        if (!sanityCheck(pushMessage.getString("accountUUID"), pushMessage.getString("servingClusterURL"))) {
            AccountsLog.e(TAG, "Push notification sanity check failure");
            return;
        }

        AccountsLog.d(TAG, "processTunnelInvitePush: Call from "
                + caller + " to " + callee +
                " sessionid = " + sessionid +
                " tunnelURL = " + tunnelurl);

        AccountsLog.d(TAG, "Current connection type = " + mNetworkModule.getConnectionType());

        // The SIP state is only logged; the tunnel is created whether or not SIP is registered.
        ESipRegistrationState state = (ESipRegistrationState) getChannelState(ERegistrationChannel.Sip);
        boolean isRegistered = state != null && state == ESipRegistrationState.Registered;

        AccountsLog.d(TAG, "processTunnelInvitePush acc - " +
                mAccountDataRef.get().getStr(EAccountSetting.AccountName) +
                " username - " + mAccountDataRef.get().getStr(EAccountSetting.UserName) +
                " domain - " + mAccountDataRef.get().getStr(EAccountSetting.Domain) +
                " SIP registered - " + isRegistered);

        // A repeated invite for a session that already has a tunnel channel is dropped here.
        if (channelExists(ERegistrationChannel.StrettoTunnel, sessionid)) {
            AccountsLog.e(TAG, "Duplicate call, sessionid " + sessionid + " has already been handled");
            return;
        }

        // The tunnel URL and session id are set on the channel before it is created and registered
        // below.
        StrettoTunnelRegistrationChannelImpl channel =
                (StrettoTunnelRegistrationChannelImpl)getChannel(ERegistrationChannel.StrettoTunnel, sessionid);
        channel.setStrettoTunnelUrl(tunnelurl);
        channel.setSessionId(sessionid);

        // Create channel and register it
        getChannel(ERegistrationChannel.StrettoTunnel, sessionid).create(req);
        getChannel(ERegistrationChannel.StrettoTunnel, sessionid).register(req);
    }

    /**
     * Tears down the session's tunnel if it exists. Once the checks pass, it always writes a
     * missed-call entry, even if no tunnel was found; a missing session id is looked up as an
     * empty string.
     */
    private void processTunnelCancel(Bundle pushMessage, RegistrationRequestContext req) {

        AccountsLog.d(TAG, "processTunnelCancel");

        // Get fields
        String accountUUID = pushMessage.getString("accountUUID");
        String servingClusterURL = pushMessage.getString("servingClusterURL");

        String sessionid = pushMessage.getString("sessionId", "");
        String caller = pushMessage.getString("caller");

        if (!sanityCheck(accountUUID, servingClusterURL)) {
            AccountsLog.e(TAG, "Push notification sanity check failure");
            return;
        }

        AccountsLog.d(TAG, "processTunnelCancel, sessionId: " + sessionid);
        // If we have the channel, remove it

        if (channelExists(ERegistrationChannel.StrettoTunnel, sessionid)) {
            StrettoTunnelRegistrationChannelImpl channel =
                        (StrettoTunnelRegistrationChannelImpl) getChannel(ERegistrationChannel.StrettoTunnel, sessionid);

            channel.unregister(req);
            channel.delete(req);
            channel.destroy(req);            
            removeChannel(new RegistrationChannelId(ERegistrationChannel.StrettoTunnel, sessionid));
        }

        // Generate a missed call in call log
        generateCallLog(caller);

    }

    /**
     * Unlike the tunnel events, this has no settings or account checks. It brings up SIP and
     * unregisters the legacy push channel.
     */
    private void processGcmInvitePush(Bundle pushMessage, RegistrationRequestContext req) {
        AccountsLog.d(TAG, "processGcmInvitePush");

        getChannel(ERegistrationChannel.Sip).create(req);
        getChannel(ERegistrationChannel.Sip).register(req);
        getChannel(ERegistrationChannel.LegacyPush).unregister(req);
    }

    /**
     * Acts only when public push is on. A matching account UUID from the serving cluster
     * re-registers the public push channel; a matching UUID from another cluster is ignored. A
     * different or missing UUID deletes the public push channel.
     */
    private void processKeepAlivePush(Bundle pushMessage, RegistrationRequestContext req) {
        AccountsLog.d(TAG, "processKeepAlivePush");

        // Handle public keep alive push notifications
        String accountUUID = pushMessage.getString("accountUUID");

        if (isPublicPushOn()) {
            AccountsLog.d(TAG, "accountUUID = " + mAccountDataRef.get().getStr(EAccountSetting.PushAccountUUID) +
                         "; account UUID in push msg = " + accountUUID);

            if (accountUUIDsMatch(accountUUID)) {
                if (!servingClusterUrlsMatch(pushMessage.getString("servingClusterURL"))) {
                    AccountsLog.e(TAG, "Push keep alive from non-serving server url");
                    return;
                }
                getChannel(ERegistrationChannel.PublicPush).register(req);
            } else {
                deletePublicPushChannel(req);
            }
        }
    }

    /**
     * After the sanity check, the whole bundle is passed to the public push channel. The status
     * fields are read only for logging.
     */
    private void processSubscriptionStatus(Bundle pushMessage, RegistrationRequestContext req) {
        AccountsLog.d(TAG, "processSubscriptionStatus");

        String accountUUID = pushMessage.getString("accountUUID");
        if (!sanityCheck(accountUUID, pushMessage.getString("servingClusterURL"))) {
            AccountsLog.e(TAG, "Push notification sanity check failure");
            return;
        }

        // Log the status and let the public push channel handle it
        String statusCode = pushMessage.getString("statusCode");
        String statusText = pushMessage.getString("statusText");

        AccountsLog.d(TAG, "Subscription status reported for " +
                mAccountDataRef.get().getStr(EAccountSetting.AccountName) +
                " code = " + statusCode + " text = " + statusText);

        getChannel(ERegistrationChannel.PublicPush).handleExternalEvent(req, pushMessage);
    }

    /**
     * Same pattern as subscription status: check, log the error fields, then pass the bundle to
     * the public push channel.
     */
    private void processServiceError(Bundle pushMessage, RegistrationRequestContext req) {
        AccountsLog.d(TAG, "processServiceError");
        if (!sanityCheck(pushMessage.getString("accountUUID"), pushMessage.getString("servingClusterURL"))) {
            AccountsLog.e(TAG, "Push notification sanity check failure");
            return;
        }

        // Log the error and let the public push channel handle it
        String errorCode = pushMessage.getString("errorCode");
        String errorMsg = pushMessage.getString("errorText");

        AccountsLog.d(TAG, "Service error reported for " +
                mAccountDataRef.get().getStr(EAccountSetting.AccountName) +
                " error code = " + errorCode + " error msg = " + errorMsg);

        getChannel(ERegistrationChannel.PublicPush).handleExternalEvent(req, pushMessage);
    }

    /**
     * Missing fields default to empty strings. The test push must match the account UUID and, if a
     * test is pending, its test id. A tunnel flagged as a test tunnel is then created for the
     * session. With no pending test, the message is dropped after the account check.
     */
    private void processTunnelTest(Bundle pushMessage, RegistrationRequestContext req) {

        AccountsLog.d(TAG, "processTunnelTest");

        String sessionId = pushMessage.getString("sessionId", "");
        String accountUUID = pushMessage.getString("accountUUID", "");
        String tunnelURL = pushMessage.getString("tunnelURL", "");
        pushMessage.getString("servingClusterURL");
        String msgId = pushMessage.getString("testPushID", "");

        if (!isPublicPushOn()) {
            AccountsLog.e(TAG, "Received public push notification when the setting is turned off");
            return;
        }

        if (!accountUUIDsMatch(accountUUID)) {
            AccountsLog.e(TAG, "Push test has invalid account id");

            if (mPushTestTimerTask != null) {
                mPushTestTimerTask.mPushTestListener.onPushTestStatus(false, "Test error: invalid account id");
            }
            return;
        }

        if (mPushTestTimerTask != null) {
            if (msgId.equals(mPushTestTimerTask.mTestPushId)) {
                // Got notification of push
                AccountsLog.d(TAG, "Got a push notification for push test - " + msgId + " sessionId = " + sessionId);
            } else {
                AccountsLog.e(TAG, "Got a push test notification for an invalid test id");
                mPushTestTimerTask.mPushTestListener.onPushTestStatus(false, "Test error: invalid test id");
                return;
            }

            // Recorded before the tunnel registers, so onChannelStateChanged can recognise that
            // tunnel's state changes as the test result.
            mPushTestTimerTask.mSessionId = sessionId;

            StrettoTunnelRegistrationChannelImpl channel =
                    (StrettoTunnelRegistrationChannelImpl) getChannel(ERegistrationChannel.StrettoTunnel, sessionId);

            channel.setStrettoTunnelUrl(tunnelURL);
            channel.setSessionId(sessionId);
            channel.setTestTunnel(true); // this is a test tunnel

            // Create channel and register it
            channel.create(req);
            getChannel(ERegistrationChannel.StrettoTunnel, sessionId).register(req);
        }
    }

    /**
     * Checks only the two global flags. Unlike setupPushMode, it ignores the push server URL and
     * the account's opt-in.
     */
    private boolean isPublicPushOn() {
        return Settings.get(mContextRef.get()).getBool(ESetting.FeaturePush)
                && Settings.get(mContextRef.get()).getBool(ESetting.PushAccountsManagedByClient);
    }

    /**
     * A null UUID never matches. Otherwise the message UUID must exactly equal the account's
     * stored push UUID.
     */
    private boolean accountUUIDsMatch(String pushmessageAccountUUID) {

        // Check for the account UUID, must match
        String actualAccountUUID = mAccountDataRef.get().getStr(EAccountSetting.PushAccountUUID);

        AccountsLog.d(TAG, "accountUUID = " + actualAccountUUID + "; checking against account UUID = " + pushmessageAccountUUID);
        if (pushmessageAccountUUID == null || !pushmessageAccountUUID.equals(actualAccountUUID)) {
            return false;
        }
        return true;
    }

    /**
     * Both URLs must be non-empty and equal; for example, an empty stored URL rejects every
     * message.
     */
    private boolean servingClusterUrlsMatch(String pushmessageServingClusterURL) {

        String actualServingClusterURL = mAccountDataRef.get().getStr(EAccountSetting.ServingClusterUrl);

        AccountsLog.d(TAG, "Current serving serverurl = " + actualServingClusterURL
                + ", checking against url = " + pushmessageServingClusterURL);

        return !(TextUtils.isEmpty(pushmessageServingClusterURL) || TextUtils.isEmpty(actualServingClusterURL)) && pushmessageServingClusterURL.equals(actualServingClusterURL);
    }

    /**
     * Runs the checks in order and stops at the first failure: push on, then account UUID, then
     * serving cluster URL.
     */
    private boolean sanityCheck(String pushmessageAccountUUID, String pushmessageServingClusterURL) {

        if (!isPublicPushOn()) {
            AccountsLog.e(TAG, "Received public push notification when the setting is turned off");
            return false;
        }

        if (!accountUUIDsMatch(pushmessageAccountUUID)) {
            AccountsLog.e(TAG, "Push test has invalid account id");
            return false;
        }

        if (!servingClusterUrlsMatch(pushmessageServingClusterURL)) {
            AccountsLog.e(TAG, "Push test from non-serving server url");
            return false;
        }
        return true;
    }

    /**
     * Holds the latest call log write so onDelete can dispose it. It is assigned on the light-work
     * executor thread.
     */
    @Nullable
    private Disposable mCallLogDisposable;

    /**
     * Strips everything from ;tag onward; for example, a caller of 100;tag=7 becomes 100. A ;tag
     * at index 0 is kept, because inx must be above zero. The entry is built and stored on the
     * light-work executor, and a false return from scheduling is only logged.
     */
    private void generateCallLog(String caller) {
        // Caller may have additional information, we must strip it out
        int inx = caller.indexOf(";tag");
        if (inx > 0) {
            caller = caller.substring(0, inx);
        }

        final String callerFinal = caller;

        boolean acquired = ThreadExecutors.scheduleLightWork(() -> {
            CallLogHelper callLogHelper = new CallLogHelper(mContextRef.get(),
                    BriaGraph.INSTANCE.getSettings(),
                    BriaGraph.INSTANCE.getAccounts(),
                    BriaGraph.INSTANCE.getCallLogApi(),
                    BriaGraph.INSTANCE.getCollaborationController(),
                    BriaGraph.INSTANCE.getPhoneCtrl());
            CallLogEntity callLogEntity = callLogHelper.generateMissedCallLogEntity(mAccountDataRef.get(), callerFinal);

            mCallLogDisposable = BriaGraph.INSTANCE.getCallLogApi().put(callLogEntity, true)
                    .subscribe(id -> AccountsLog.d(TAG, "New call log successfully added, id = " + id),
                            error -> AccountsLog.d(TAG, "CallLogApi error", error));

        });

        if (!acquired) {
            AccountsLog.e(TAG, "generateCallLog: unable to offload call log generation");
        }
    }

    /**
     * Runs only if no result arrived before the timeout, and reports the timeout failure from the
     * timer thread. While a test is pending, its fields let the push test and tunnel handlers
     * match the test id and session id.
     */
    private class PushTestTimerTask extends TimerTask {

        private final IPushTestListener mPushTestListener;
        private final String mTestPushId;
        private String mSessionId;

        PushTestTimerTask(IPushTestListener listener, String testPushId) {
            mPushTestListener = listener;
            mTestPushId = testPushId;
        }

        @Override
        public void run() {
            AccountsLog.d(TAG, "Timeout waiting for Push test to complete");
            mPushTestListener.onPushTestStatus(false, mContextRef.get().getString(R.string.tPushTestFailureTimeout));
        }
    }

    /**
     * Background handover, run on the timer thread without the lock. It clears mPushTimer first,
     * so cancelPushTimer then reports nothing pending. It does nothing after shutdown, in the
     * foreground, or for a disabled account.
     */
    private class PushTimerTask extends TimerTask {

        @Override
        public void run() {
            mPushTimer = null;

            if (mShutdownInProgress) {
                AccountsLog.d(TAG, "Shutdown in progress, ignoring background action");
                return;
            }

            if (!mIsAppInBackground) {
                AccountsLog.d(TAG, "App is not in the background");
                return;
            }

            RegistrationRequestContext req = new RegistrationRequestContext(new RegistrationRequestContext.Origin("PushTimerTask"));
            boolean unregisterSip = true;
            boolean registerPublicPush = true;

            if (mAccountDataRef.get().getBool(EAccountSetting.Enabled)) {
                if (mPushMode == MODE_PUBLIC) {

                    // Check if there a call in place, if so, we need to defer sip unregister until call ends
                    if (mCallMonitor.haveCall()) {
                        // With a call in progress, nothing changes here; onAllCallsEnded restarts
                        // the timer so the handover runs after the call.
                        AccountsLog.d(TAG, "Ongoing call, deferring push registration till the call ends");
                        unregisterSip = false;
                        registerPublicPush = false;
                    }

                    if (unregisterSip) {
                        // Unregister SIP
                        getChannel(ERegistrationChannel.Sip).unregister(req);
                    }

                    if (registerPublicPush) {
                        // We want to force re-registration, so issue unregister first
                        getChannel(ERegistrationChannel.PublicPush).unregister(req);
                        getChannel(ERegistrationChannel.PublicPush).register(req);
                    }
                } else if (mPushMode == MODE_LEGACY) {
                    // Legacy mode only registers push. SIP is dropped later, when the legacy
                    // channel reports Registered in onChannelStateChanged.
                    getChannel(ERegistrationChannel.LegacyPush).register(req);
                }
            }
        }
    }

}
