/*
 * Registers an account with a remote sync server as a registration channel and reports the
 * connection's progress as channel states. A register action sets Connecting, builds sync data
 * from the account's server, password and type, gets a RemoteSync from the shared connection
 * manager and subscribes to its connection-state events. Those events are mapped onto channel
 * states on the manager's executor. An unregister action sets Disconnected and disconnects the
 * RemoteSync held in mRemoteSync. When RemoteSyncUtil.checkFeature() is false, both actions change
 * only the channel state. The create, delete, state-change and timeout hooks do nothing, and the
 * channel declares no account or global settings.
 */
package com.lanvino.common.controller.accounts.core.registration.channels.remote_sync;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.registration.RegistrationRequestContext;
import com.lanvino.common.controller.accounts.core.registration.actions.RegistrationAction;
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelObserver;
import com.lanvino.common.controller.remotesync.RemoteSyncData;
import com.lanvino.common.controller.remotesync.RemoteSyncKey;
import com.lanvino.common.controller.remotesync.RemoteSyncUtil;
import com.lanvino.common.controller.remotesync.connection.RemoteSync;
import com.lanvino.common.controller.remotesync.connection.RemoteSyncConnectionManager;
import com.lanvino.common.controller.remotesync.connection.RemoteSyncEventHandler;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;
import com.rendator.sdk.SipRemoteSyncApi;
import com.rendator.sdk.android.SipPhoneAndroid;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class RemoteSyncRegistrationChannelImpl extends AbstractRegistrationChannel {

    private static final String TAG = "SmsApiRegistrationChannelImpl";

    private final CompositeDisposable mCompositeDisposable;
    private SipRemoteSyncApi mRemoteSyncApi;

    public RemoteSyncRegistrationChannelImpl(@NonNull Context context,
                                             @NonNull SipPhoneAndroid sipPhone,
                                             @NonNull AccountData accountData,
                                             @NonNull IRegistrationChannelObserver channelObserver,
                                             String channelId) {
        super(context, sipPhone, accountData, channelObserver, channelId);
        // Fetched once per channel; every RemoteSync this channel creates is built on this API.
        mRemoteSyncApi = SipRemoteSyncApi.get(sipPhone);
        mCompositeDisposable = new CompositeDisposable();
        // A new channel starts Disconnected until a register action arrives.
        mState = ERemoteSyncRegistrationState.Disconnected;
    }

    /**
     * Empty, so the channel declares no global settings; one static instance is returned for every
     * channel object.
     */
    public static final Set<ESetting> GlobalSettings = EnumSet.noneOf(ESetting.class);

    /**
     * Set by registerAccount and replaced on each new register; unregisterAccount disconnects
     * whichever connection it holds at that moment.
     */
    private RemoteSync mRemoteSync;

    @Override
    public ERegistrationChannel getChannel() {
        return ERegistrationChannel.RemoteSync;
    }

    @Override
    @NonNull
    public Map<ERegistrationChannelData, Object> getData() {
        // Adds no remote-sync entries of its own to the base class map.
        return super.getData();
    }

    @Override
    @NonNull
    public Set<EAccountSetting> getAccountSettings() {
        // No per-account settings; a new empty set is built on each call.
        return EnumSet.noneOf(EAccountSetting.class);
    }

    @Override
    @NonNull
    public Set<ESetting> getGlobalSettings() {
        return GlobalSettings;
    }

    @Override
    protected void registerAction(@NotNull RegistrationAction action) {
        // Connecting is reported before the feature check in registerAccount runs, so with the
        // feature off the channel stays Connecting.
        setState(ERemoteSyncRegistrationState.Connecting, null, action.getRequestContext());
        // The request context is captured by the event subscription, so every later connection
        // state is reported against this request.
        registerAccount(mAccountDataRef.get(), action.getRequestContext());
    }

    @Override
    protected void unregisterAction(@NotNull RegistrationAction action) {
        // Disconnected is set at once, before the SDK has actually disconnected.
        setState(ERemoteSyncRegistrationState.Disconnected, null, action.getRequestContext());
        unregisterAccount(mAccountDataRef.get());
    }

    @Override
    protected void createAction(@NotNull RegistrationAction action) {

    }

    @Override
    protected void deleteAction(@NotNull RegistrationAction action) {

    }

    @Override
    protected void stateChangeAction(@NotNull RegistrationAction action) {

    }

    @Override
    protected void stateChangeTimeout() {

    }

    private void registerAccount(AccountData accountData, RegistrationRequestContext requestContext) {

        if (!RemoteSyncUtil.checkFeature()) {
            return;
        }

        String remoteSyncServer = accountData.getStr(EAccountSetting.RemoteSyncServer);
        String remoteSyncPassword = accountData.getStr(EAccountSetting.RemoteSyncPassword);
        // One key pairs the account type with the server address; the same key goes into the sync
        // data and to the connection manager.
        RemoteSyncKey remoteSyncKey = new RemoteSyncKey(accountData.getType(), remoteSyncServer);
        RemoteSyncData remoteSyncData = new RemoteSyncData(remoteSyncKey);

        // The set holds exactly one sync string, derived from this account.
        HashSet<String> accountSyncStrings = new HashSet<>();
        accountSyncStrings.add(RemoteSyncUtil.createAccountSyncString(accountData));
        remoteSyncData.setAccountSyncString(accountSyncStrings);
        remoteSyncData.accountType = accountData.getType();
        remoteSyncData.password = remoteSyncPassword;

        // Listening starts right after creation, so state events from this connection reach the
        // channel.
        mRemoteSync = RemoteSyncConnectionManager.INSTANCE.createRemoteSync(mRemoteSyncApi, remoteSyncKey, remoteSyncData);
        listenConnection(mRemoteSync, requestContext);
    }

    private void unregisterAccount(AccountData accountData) {

        if (!RemoteSyncUtil.checkFeature()) {
            return;
        }

        mRemoteSync.disconnect();
    }

    /**
     * Adds to mCompositeDisposable a subscription that turns SDK connection-state events into
     * channel states for the given request.
     */
    private void listenConnection(RemoteSync remoteSync, RegistrationRequestContext requestContext) {

        // Only connection-state events pass, and they are observed on the manager's executor, so
        // setState runs there rather than on the emitting thread.
        mCompositeDisposable.add(remoteSync.getObservable()
                .filter(handler -> handler instanceof RemoteSyncEventHandler.OnConnectionState)
                .observeOn(Schedulers.from(RemoteSyncConnectionManager.INSTANCE.getRemoteSyncExecutor()))
                .subscribe(handler -> {
                    if(handler instanceof RemoteSyncEventHandler.OnConnectionState) {
                        // Any code that matches none of the branches below leaves the channel
                        // state unchanged.
                        RemoteSyncEventHandler.OnConnectionState onConnectionState = (RemoteSyncEventHandler.OnConnectionState)handler;

                        // SDK connection state codes: 0 disconnected, 1 connecting, 2 connected, 3 failed
                        if(onConnectionState.getConnectionStateEvent().getCurrentState() == 2) {
                            setState(ERemoteSyncRegistrationState.Connected, null, requestContext);
                        } else if(onConnectionState.getConnectionStateEvent().getCurrentState() == 0) {
                            setState(ERemoteSyncRegistrationState.Disconnected, null, requestContext);
                        } else if(onConnectionState.getConnectionStateEvent().getCurrentState() == 1) {
                            setState(ERemoteSyncRegistrationState.Connecting, null, requestContext);
                        } else if(onConnectionState.getConnectionStateEvent().getCurrentState() == 3) {
                            setState(ERemoteSyncRegistrationState.ConnectionFailed, null, requestContext);
                        }
                    }
                }, e -> {
                    // An error only gets logged: the channel state is left as it was and, by
                    // RxJava rules, the subscription stops receiving events.
                    Log.e(TAG, "Throwable " + e.getMessage());
                }));
    }
}
