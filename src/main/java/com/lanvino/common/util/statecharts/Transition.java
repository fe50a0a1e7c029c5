/*
 * Holds the two ends, event and guard that Statechart reads when dispatching and settling; the
 * constructor checks the source kind and registers the transition with its source.
 */
package com.lanvino.common.util.statecharts;

/**
 * A transition from a source to a target state, triggered by an event (none: taken as soon as
 * the source is entered or completed) when its guard accepts. It leaves every state up to the
 * innermost composite state holding both ends and enters every state down to the target.
 */
public class Transition {

    final State mSource;
    final State mTarget;
    final Event mEvent;
    final Guard mGuard;

    public Transition(State source, State target) throws StatechartException {
        this(source, target, null, null);
    }

    public Transition(State source, State target, Event event) throws StatechartException {
        this(source, target, event, null);
    }

    public Transition(State source, State target, Event event, Guard guard) throws StatechartException {
        if (source instanceof FinalState) {
            // Checked before anything is stored, so a rejected transition is never registered.
            throw new StatechartException("A transition cannot leave the final state " + source);
        }
        if (source instanceof PseudoState && event != null) {
            throw new StatechartException("The start state " + source + " is left by a transition without event only");
        }
        mSource = source;
        mTarget = target;
        mEvent = event;
        mGuard = guard;
        // Registration happens in the constructor, so creation order is the order in which a
        // state's transitions are tried and the first accepting one fires.
        source.mTransitions.add(this);
    }

    @Override
    public String toString() {
        return mSource + " -> " + mTarget + (mEvent != null ? " on " + mEvent : "");
    }
}
