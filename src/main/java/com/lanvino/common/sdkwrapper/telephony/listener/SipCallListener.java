/*
 * Fans each SDK conversation event out to handlers picked per event: every registered handler
 * whose filter accepts the event's conversation handle and type, the default handler only if none
 * did, and the global handler always. All fifteen callbacks funnel into dispatch and differ only
 * in the lambda that calls the same callback on each target. The filtered list is copy-on-write
 * and the two single handlers are volatile, so registration can run while events are dispatched.
 */
package com.lanvino.common.sdkwrapper.telephony.listener;

import com.lanvino.common.sdkwrapper.telephony.filter.SipCallEventFilter;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.handler.SipConversationHandler;
import com.rendator.sdk.pb.Conversation.ConversationEvents;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The conversation handler of one SDK account. Each event goes to the listeners whose filter
 * accepts it (the running telephony features); an event no filter accepts goes to the default
 * listener; every event also goes to the global listener.
 * Telephony features extend this class for their own handlers and override the events they wait
 * for.
 */
public class SipCallListener implements SipConversationHandler {

    /**
     * Pairs a handler with the filter that chooses its events. One handler can be registered
     * several times with different filters, and each pair is checked on its own.
     */
    private static final class FilteredListener {
        final SipConversationHandler handler;
        final SipCallEventFilter filter;

        FilteredListener(SipConversationHandler handler, SipCallEventFilter filter) {
            this.handler = handler;
            this.filter = filter;
        }
    }

    /**
     * Copy-on-write: loops walk a snapshot, so adding or removing during a loop never throws
     * ConcurrentModificationException.
     */
    private final List<FilteredListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * Fallback for events that no filtered listener accepts, for example events of a conversation
     * that no filter names.
     */
    private volatile SipConversationHandler mDefaultListener;
    private volatile SipConversationHandler mGlobalListener;

    /**
     * No duplicate check: the same handler added twice, with filters that both accept an event,
     * receives that event twice.
     */
    public void addConversationListener(SipConversationHandler handler, SipCallEventFilter filter) {
        mListeners.add(new FilteredListener(handler, filter));
    }

    public void removeConversationListener(SipConversationHandler handler) {
        // Removes every pair holding this very object, compared by identity, whatever its filter.
        // Calling remove inside the loop is allowed because the loop walks a snapshot.
        for (FilteredListener listener : mListeners) {
            if (listener.handler == handler) {
                mListeners.remove(listener);
            }
        }
    }

    /**
     * Replaces any earlier default handler; there is only ever one.
     */
    public void addDefaultConversationListener(SipConversationHandler handler) {
        mDefaultListener = handler;
    }

    public void removeDefaultConversationListener() {
        mDefaultListener = null;
    }

    public void addGlobalConversationListener(SipConversationHandler handler) {
        mGlobalListener = handler;
    }

    public void removeGlobalConversationListener() {
        mGlobalListener = null;
    }

    /**
     * Lets one dispatch method serve every event type; each override passes a lambda that calls
     * its own callback on the target.
     */
    private interface Delivery {
        void deliver(SipConversationHandler handler);
    }

    private void dispatch(SipConversation conversation, Object event, Delivery delivery) {
        // Targets are fixed before any handler runs, so a handler that registers or removes
        // listeners affects only later events.
        List<SipConversationHandler> targets = new ArrayList<>();
        for (FilteredListener listener : mListeners) {
            // Example: a ConversationEndedEvent of handle 7 passes a HoldFeatureFilter(7) but not
            // a HoldFeatureFilter(9).
            if (listener.filter.accept(conversation, event)) {
                targets.add(listener.handler);
            }
        }
        // Read once into a local so the null check and the add use the same handler, even if
        // another thread clears the field in between.
        SipConversationHandler defaultListener = mDefaultListener;
        if (targets.isEmpty() && defaultListener != null) {
            targets.add(defaultListener);
        }
        // The global handler is added whether or not another handler took the event, and always
        // last.
        SipConversationHandler globalListener = mGlobalListener;
        if (globalListener != null) {
            targets.add(globalListener);
        }
        // An exception thrown by one handler leaves the handlers after it without this event.
        for (SipConversationHandler handler : targets) {
            delivery.deliver(handler);
        }
    }

    @Override
    public void onNewConversationEvent(SipConversation conversation, ConversationEvents.NewConversationEvent event) {
        dispatch(conversation, event, h -> h.onNewConversationEvent(conversation, event));
    }

    @Override
    public void onConversationStateChangedEvent(SipConversation conversation, ConversationEvents.ConversationStateChangedEvent event) {
        dispatch(conversation, event, h -> h.onConversationStateChangedEvent(conversation, event));
    }

    @Override
    public void onConversationStateChangeRequestEvent(SipConversation conversation, ConversationEvents.ConversationStateChangeRequestEvent event) {
        dispatch(conversation, event, h -> h.onConversationStateChangeRequestEvent(conversation, event));
    }

    @Override
    public void onConversationEndedEvent(SipConversation conversation, ConversationEvents.ConversationEndedEvent event) {
        dispatch(conversation, event, h -> h.onConversationEndedEvent(conversation, event));
    }

    @Override
    public void onConversationMediaChangedEvent(SipConversation conversation, ConversationEvents.ConversationMediaChangedEvent event) {
        dispatch(conversation, event, h -> h.onConversationMediaChangedEvent(conversation, event));
    }

    @Override
    public void onConversationMediaChangeRequestEvent(SipConversation conversation, ConversationEvents.ConversationMediaChangeRequestEvent event) {
        dispatch(conversation, event, h -> h.onConversationMediaChangeRequestEvent(conversation, event));
    }

    @Override
    public void onConversationStatisticsUpdatedEvent(SipConversation conversation, ConversationEvents.ConversationStatisticsUpdatedEvent event) {
        dispatch(conversation, event, h -> h.onConversationStatisticsUpdatedEvent(conversation, event));
    }

    @Override
    public void onTransferProgressEvent(SipConversation conversation, ConversationEvents.TransferProgressEvent event) {
        dispatch(conversation, event, h -> h.onTransferProgressEvent(conversation, event));
    }

    @Override
    public void onTransferRequestEvent(SipConversation conversation, ConversationEvents.TransferRequestEvent event) {
        dispatch(conversation, event, h -> h.onTransferRequestEvent(conversation, event));
    }

    @Override
    public void onRedirectRequestEvent(SipConversation conversation, ConversationEvents.RedirectRequestEvent event) {
        dispatch(conversation, event, h -> h.onRedirectRequestEvent(conversation, event));
    }

    @Override
    public void onTargetChangeRequestEvent(SipConversation conversation, ConversationEvents.TargetChangeRequestEvent event) {
        dispatch(conversation, event, h -> h.onTargetChangeRequestEvent(conversation, event));
    }

    @Override
    public void onHangupRequestEvent(SipConversation conversation, ConversationEvents.HangupRequestEvent event) {
        dispatch(conversation, event, h -> h.onHangupRequestEvent(conversation, event));
    }

    @Override
    public void onConversationAdornmentEvent(SipConversation conversation, ConversationEvents.ConversationAdornmentEvent event) {
        dispatch(conversation, event, h -> h.onConversationAdornmentEvent(conversation, event));
    }

    @Override
    public void onBroadsoftTalkEvent(SipConversation conversation, ConversationEvents.BroadsoftTalkEvent event) {
        dispatch(conversation, event, h -> h.onBroadsoftTalkEvent(conversation, event));
    }

    @Override
    public void onBroadsoftHoldEvent(SipConversation conversation, ConversationEvents.BroadsoftHoldEvent event) {
        dispatch(conversation, event, h -> h.onBroadsoftHoldEvent(conversation, event));
    }
}
