/*
 * Runs a hierarchical state machine with the innermost active state in mActive. start, dispatch
 * and timer callbacks hold the statechart's lock and go through fire, which exits states up to the
 * transition's domain, enters states down to the target, then lets settle follow default,
 * completion and final-state transitions. enter schedules a timer per timed transition and exit
 * cancels them; a per-state entry count lets onTimeout drop stale timers. shutdown makes every
 * later call a no-op.
 */
package com.lanvino.common.util.statecharts;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The top state of a hierarchical state machine. start() enters it; dispatch() runs the
 * transition an event triggers in the active state or, when that state has none whose guard
 * accepts, in the nearest of its enclosing states that has one. dispatchAsynchron() and the
 * timed events run on the statechart's own thread, one at a time with the synchronous ones.
 */
public class Statechart extends HierarchicalState {

    @Nullable private final Context mAndroidContext;
    /**
     * Queued dispatches and timer callbacks run on this one thread, still under the statechart
     * lock.
     */
    private final ScheduledThreadPoolExecutor mExecutor;
    /** The active innermost state; null before start and after the end. */
    private State mActive;
    /**
     * Set only by shutdown and never cleared; every entry point checks it under the lock.
     */
    private boolean mShutdown;

    public Statechart(@Nullable Context context, String name, final boolean daemon) {
        super(context, name, null, null, null, null);
        mAndroidContext = context;
        final String threadName = "Statechart-" + name;
        mExecutor = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(runnable, threadName);
            thread.setDaemon(daemon);
            return thread;
        });
        // Timers cancelled by exit leave the executor queue at once instead of waiting out their
        // delay.
        mExecutor.setRemoveOnCancelPolicy(true);
    }

    @Nullable
    public Context getAndroidContext() {
        return mAndroidContext;
    }

    /** Enters the statechart and its start state. */
    public synchronized void start(Metadata data, Parameter param) {
        if (mShutdown) {
            return;
        }
        enter(this, data, param);
        settle(this, data, param);
    }

    /**
     * Runs the transition that the event triggers. Returns false when no transition of the
     * active state or its enclosing states has this event with a guard that accepts.
     */
    public synchronized boolean dispatch(Metadata data, Event event, Parameter param) {
        if (mShutdown || mActive == null) {
            return false;
        }
        // Searches outward from the innermost active state and fires the first match, so an inner
        // state's transition for an event wins; within a state, creation order decides, and
        // transitions without event never match here.
        for (State state = mActive; state != null; state = state.mParent) {
            for (Transition t : state.mTransitions) {
                if (t.mEvent != null && t.mEvent.equals(event) && (t.mGuard == null || t.mGuard.check(data, param))) {
                    fire(t, data, param);
                    return true;
                }
            }
        }
        return false;
    }

    /** Queues the event for the statechart's thread. */
    public void dispatchAsynchron(final Metadata data, final Event event, final Parameter param) {
        synchronized (this) {
            if (mShutdown) {
                return;
            }
        }
        // The lock is released before queuing; the queued dispatch takes it again and rechecks
        // shutdown and the active state when it runs.
        mExecutor.execute(() -> dispatch(data, event, param));
    }

    /** Stops the thread and the timers; the statechart takes no event after this. */
    public synchronized void shutdown() {
        mShutdown = true;
        mExecutor.shutdownNow();
    }

    private void fire(Transition t, Metadata data, Parameter param) {
        // The innermost composite state holding source and target strictly is not left; nor is
        // a composite source whose transition leads into one of its own substates.
        HierarchicalState domain = t.mSource.mParent;
        // Example: target B inside composite source A makes A the domain, so A stays active; a
        // self-transition keeps the parent as domain, so the source is exited and re-entered.
        if (t.mTarget != t.mSource && t.mTarget.isInside(t.mSource)) {
            domain = (HierarchicalState) t.mSource;
        }
        while (domain != null && !t.mTarget.isInside(domain)) {
            domain = domain.mParent;
        }
        // Exits from the innermost active state rather than from the source, innermost first; each
        // exit moves mActive one level up.
        for (State state = mActive; state != domain && state != null; state = state.mParent) {
            exit(state, data, param);
        }
        List<State> path = new ArrayList<>();
        for (State state = t.mTarget; state != domain && state != null; state = state.mParent) {
            path.add(0, state);
        }
        for (State state : path) {
            enter(state, data, param);
        }
        settle(t.mTarget, data, param);
    }

    /** Goes on from an entered state: into a composite's default substate, along a transition without event, or to the end. */
    private void settle(State state, Metadata data, Parameter param) {
        if (state instanceof HierarchicalState) {
            Transition t = ((HierarchicalState) state).getDefaultTransition(data, param);
            if (t != null) {
                fireInside(t, (HierarchicalState) state, data, param);
            }
        } else if (state instanceof FinalState) {
            // A final state directly under the statechart ends the run: the final state and the
            // statechart are both exited.
            HierarchicalState parent = state.mParent;
            if (parent instanceof Statechart) {
                exit(state, data, param);
                exit(parent, data, param);
                return;
            }
            // Otherwise the enclosing composite completes through its first eventless transition
            // that leads outside it and whose guard accepts; with none, the final state stays
            // active.
            for (Transition t : parent.mTransitions) {
                if (t.mEvent == null && !t.mTarget.isInside(parent) && (t.mGuard == null || t.mGuard.check(data, param))) {
                    fire(t, data, param);
                    return;
                }
            }
        } else {
            Transition t = state.getCompletionTransition(data, param);
            if (t != null) {
                fire(t, data, param);
            }
        }
    }

    /** Enters the default substate of an active composite state without leaving it. */
    private void fireInside(Transition t, HierarchicalState owner, Metadata data, Parameter param) {
        List<State> path = new ArrayList<>();
        for (State state = t.mTarget; state != owner && state != null; state = state.mParent) {
            path.add(0, state);
        }
        for (State state : path) {
            enter(state, data, param);
        }
        settle(t.mTarget, data, param);
    }

    private void enter(final State state, final Metadata data, final Parameter param) {
        mActive = state;
        final int entries = ++state.mEntries;
        if (state.mEntryAction != null) {
            state.mEntryAction.execute(data, param);
        }
        if (state.mDoAction != null) {
            state.mDoAction.execute(data, param);
        }
        // One timer per timed transition of the entered state, e.g. a 5000 ms timeout fires 5 s
        // after entry unless the state is exited first.
        for (final Transition t : state.mTransitions) {
            if (t.mEvent instanceof TimedEvent) {
                state.mTimers.add(mExecutor.schedule(() -> onTimeout(t, data, entries),
                        ((TimedEvent) t.mEvent).getTimeout(), TimeUnit.MILLISECONDS));
            }
        }
    }

    private void exit(State state, Metadata data, Parameter param) {
        for (ScheduledFuture<?> timer : state.mTimers) {
            // cancel(false) does not stop a callback already started; it waits for the lock and
            // onTimeout's check drops it.
            timer.cancel(false);
        }
        state.mTimers.clear();
        if (state.mExitAction != null) {
            state.mExitAction.execute(data, param);
        }
        mActive = state.mParent;
    }

    private synchronized void onTimeout(Transition t, Metadata data, int entries) {
        // A timer cancelled while this call waited for the lock finds its state left or entered anew.
        if (mShutdown || mActive == null || !mActive.isInside(t.mSource) || t.mSource.mEntries != entries) {
            return;
        }
        // Timers carry no parameter, so the guard gets null; a rejecting guard simply drops this
        // timeout.
        if (t.mGuard == null || t.mGuard.check(data, null)) {
            fire(t, data, null);
        }
    }
}
