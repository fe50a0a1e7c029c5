/*
 * Keeps track of which conversations are active on each registration channel of one account and
 * tells an observer when a channel, and then the whole account, has no calls left.
 * onChannelStateChanged attaches the shared conversation handler to a Sip or StrettoTunnel
 * channel's SDK account when the channel reaches Created, and detaches it on Deleted. The
 * handler's new-conversation and ended events add and remove conversation handles in mCalls. These
 * are keyed by a channel id that getChannelId derives from the account's tunnel config. The
 * account data and observer are held weakly, so observer calls are skipped once it is collected.
 */
package com.lanvino.common.controller.accounts.core.registration.modules.calls;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData;
import com.lanvino.common.controller.accounts.core.registration.channels.sip.ESipRegistrationState;
import com.lanvino.common.controller.accounts.core.registration.channels.stretto_tunnel.EStrettoTunnelRegistrationState;
import com.lanvino.common.controller.accounts.core.utils.AccountsLog;
import com.rendator.sdk.SipAccount;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.SipConversationApi;
import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.pb.Account;
import com.rendator.sdk.pb.Conversation;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CallMonitor {
    private static final String TAG = "CallMonitor";

    /**
     * Held weakly so the monitor does not keep the account or observer alive.
     */
    private WeakReference<AccountData> mAccountDataRef;
    private WeakReference<ICallMonitorObserver> mObserverRef;

    /**
     * Channel id mapped to conversation handles. A key exists only while its set is non-empty,
     * because the ended handler removes a set as soon as it empties, which is why haveCall can
     * test the map alone.
     */
    private Map<AbstractRegistrationManager.RegistrationChannelId, Set<Integer>> mCalls = new HashMap<>();

    public CallMonitor(@NonNull AccountData accountData,
                       @NonNull ICallMonitorObserver observer) {
        mAccountDataRef = new WeakReference<>(accountData);
        mObserverRef = new WeakReference<>(observer);
    }

    public boolean haveCall() {
        return !mCalls.isEmpty();
    }

    public boolean haveCallForChannel(AbstractRegistrationManager.RegistrationChannelId channelId) {
        // A channel never seen, or one with an empty set, counts as having no call.
        return !(mCalls.get(channelId) == null || mCalls.get(channelId).isEmpty());
    }

    /**
     * Does nothing once the account data has been collected; other channel kinds and all other
     * states are ignored.
     */
    public void onChannelStateChanged(AbstractRegistrationChannel channel) {

        if(mAccountDataRef.get() == null) return;

        if(channel.getChannel() == ERegistrationChannel.Sip ||
                channel.getChannel() == ERegistrationChannel.StrettoTunnel) {

            // Without an SDK account there is nothing to attach the handler to.
            SipAccount account = (SipAccount) channel.getData().get(ERegistrationChannelData.SdkAccount);

            if (account == null) {
                return;
            }

            // The cast depends on the channel kind: tunnel channels report
            // EStrettoTunnelRegistrationState, SIP channels ESipRegistrationState.
            if(channel.getChannel() == ERegistrationChannel.StrettoTunnel) {

                EStrettoTunnelRegistrationState tunnelRegistrationState = (EStrettoTunnelRegistrationState)channel.getState();

                if(tunnelRegistrationState == EStrettoTunnelRegistrationState.Created) {
                    // The same handler instance serves every account, so events from all channels
                    // arrive here and are split apart by getChannelId.
                    SipConversationApi.get(account).addHandler(mHandler);
                }
                else if(tunnelRegistrationState == EStrettoTunnelRegistrationState.Deleted) {
                    SipConversationApi.get(account).removeHandler(mHandler);
                }

            } else {

                ESipRegistrationState registrationState = (ESipRegistrationState)channel.getState();

                if(registrationState == ESipRegistrationState.Created) {
                    SipConversationApi.get(account).addHandler(mHandler);
                } else if(registrationState == ESipRegistrationState.Deleted) {
                    SipConversationApi.get(account).removeHandler(mHandler);
                }
            }
        }
    }

    private SipConversationHandler.SipConversationHandlerAdapter mHandler= new SipConversationHandler.SipConversationHandlerAdapter() {
        @Override
        public void onConversationMediaChangeRequestEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationMediaChangeRequestEvent event) {

        }

        @Override
        public void onNewConversationEvent(SipConversation conversation, Conversation.ConversationEvents.NewConversationEvent event) {
            // Example: two conversations with handles 5 and 7 on a plain SIP account give mCalls
            // {(Sip, default id): {5, 7}}; a repeated handle leaves the set unchanged.
            AbstractRegistrationManager.RegistrationChannelId channelId = getChannelId(conversation);
            Set<Integer> calls = mCalls.get(channelId);
            if(calls == null) {
                calls = new HashSet<>();
                mCalls.put(channelId, calls);
            }
            calls.add(conversation.handle());
        }

        @Override
        public void onConversationEndedEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationEndedEvent event) {
            // Continuing the example: ending 5 leaves {7}; ending 7 empties the set, fires
            // onAllCallsEndedForChannel, removes the key and, with the map now empty, fires
            // onAllCallsEnded, always in that order.
            AbstractRegistrationManager.RegistrationChannelId channelId = getChannelId(conversation);
            Set<Integer> calls = mCalls.get(channelId);
            if(calls != null) {
                calls.remove(conversation.handle());
                if(calls.isEmpty()) {
                    if(mObserverRef.get() != null) mObserverRef.get().onAllCallsEndedForChannel(channelId);
                    mCalls.remove(channelId);
                    if(mCalls.isEmpty() && mObserverRef.get() != null) mObserverRef.get().onAllCallsEnded();
                }
            }
            else {
                // An end event for an unknown channel is only logged; an unknown handle on a known
                // channel is silently ignored by remove.
                AccountsLog.w(CallMonitor.TAG, "onConversationEndedEvent - conversation " + conversation.handle() + " does not exists for channel " + channelId.toString());
            }
        }

        @Override
        public void onConversationStateChangeRequestEvent(SipConversation conversation, Conversation.ConversationEvents.ConversationStateChangeRequestEvent event) {

        }

        @Override
        public void onRedirectRequestEvent(SipConversation conversation, Conversation.ConversationEvents.RedirectRequestEvent event) {

        }

        @Override
        public void onTargetChangeRequestEvent(SipConversation conversation, Conversation.ConversationEvents.TargetChangeRequestEvent event) {

        }

        @Override
        public void onTransferRequestEvent(SipConversation conversation, Conversation.ConversationEvents.TransferRequestEvent event) {

        }
    };

    /**
     * Stretto tunnel accounts are keyed by their tunnel session id; every other account gets
     * channel Sip with the same default id, so their calls share one entry.
     */
    private AbstractRegistrationManager.RegistrationChannelId getChannelId(SipConversation conversation) {
        SipAccount account = conversation.getApi().getAccount();

        ERegistrationChannel channel = ERegistrationChannel.Sip;
        String channelId = "";

        Account.TunnelConfig tunnelConfig = account.getSettings().getTunnelConfig();
        // tunnel type 1 is the Stretto tunnel
        if(tunnelConfig != null && tunnelConfig.getTunnelType() == 1) {
            channel = ERegistrationChannel.StrettoTunnel;
            channelId = tunnelConfig.getStrettoTunnelSessionID();
        }

        return new AbstractRegistrationManager.RegistrationChannelId(channel, channelId);
    }

}
