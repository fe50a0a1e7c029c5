/*
 * Base of every statechart node, holding its actions, outgoing transitions and timers. The
 * constructor links each state into its parent's child list, so a chart's tree is built by
 * constructing states top-down, each parent before its children. Navigation runs upward through
 * mParent: getStatechart finds the root, and isInside tests ancestry.
 */
package com.lanvino.common.util.statecharts;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

/**
 * A state of a statechart: its place in the hierarchy, its entry, do and exit actions and the
 * transitions that leave it.
 */
public abstract class State {

    final String mName;
    final HierarchicalState mParent;
    final Action mEntryAction;
    final Action mDoAction;
    final Action mExitAction;
    final List<Transition> mTransitions = new ArrayList<>();
    /** The timers of this state's timed transitions, running while the state is active. */
    final List<ScheduledFuture<?>> mTimers = new ArrayList<>();
    /** Counts the entries, so that a timer of an earlier stay in this state does nothing. */
    int mEntries;

    State(Context context, String name, HierarchicalState parent, Action entryAction, Action doAction, Action exitAction) {
        mName = name;
        mParent = parent;
        mEntryAction = entryAction;
        mDoAction = doAction;
        mExitAction = exitAction;
        // Children are listed in construction order; a null parent marks the root.
        if (parent != null) {
            parent.mChildren.add(this);
        }
    }

    Statechart getStatechart() {
        State state = this;
        while (state.mParent != null) {
            state = state.mParent;
        }
        // The root must be a Statechart; any other parentless state fails this cast.
        return (Statechart) state;
    }

    /** True if this state is the given state or lies inside it. */
    boolean isInside(State state) {
        // Example: for chart > A > B, B.isInside(A) and B.isInside(B) are true, and A.isInside(B)
        // is false.
        for (State s = this; s != null; s = s.mParent) {
            if (s == state) {
                return true;
            }
        }
        return false;
    }

    /** The first transition without event whose guard accepts, or null. */
    Transition getCompletionTransition(Metadata data, Parameter param) {
        for (Transition t : mTransitions) {
            // Transitions are tried in the order they were added, and guards after the first
            // accepting one are never called.
            if (t.mEvent == null && (t.mGuard == null || t.mGuard.check(data, param))) {
                return t;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return mName;
    }
}
